/*
 * Serves the schema of the configured document in answer to GET and POST, with a Last-Modified
 * header taken from the shared engine. The engine is obtained in the constructor from the same
 * cache that XQuery uses. A document without a schema gets a 404 response.
 */
package edu.washington.biostr.sig.sws;

import edu.washington.biostr.sig.XQuery;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Schema extends HttpServlet implements Servlet {
  XQueryEngine engine;
  public Schema() {
    try {
      // getEngine caches engines by document path, so this servlet shares its engine with
      // XQuerylet and XQuery.
      engine = XQueryEngine.getEngine(XQuery.FILE, XQuery.SCHEMA);
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalStateException(e);
    }
  }

  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    this.doPost(request, response);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      InputStream schema = engine.getSchema();
      // The header carries the engine's document load time, not the schema's own modification
      // time.
      response.setDateHeader("Last-Modified", engine.getLastModified());
      response.setCharacterEncoding("UTF-8");
      response.setContentType("text/xml");
      Helper.streamFile(schema, response.getOutputStream());
      schema.close();
      response.getOutputStream().close();
    } catch (FileNotFoundException e) {
      // getSchema throws FileNotFoundException when no schema was configured; other IOExceptions
      // propagate to the container.
      response.sendError(HttpServletResponse.SC_NOT_FOUND, 
          "This file has no schema.");
    }
  }
  
  /**
   * Unlike XQuerylet, this does not call update first, so the value changes only after some other
   * caller reloads the document.
   */
  protected long getLastModified(HttpServletRequest request) {
    return engine.getLastModified();
  }
}
