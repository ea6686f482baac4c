package edu.washington.biostr.sig.sws;

import edu.washington.biostr.sig.XQuery;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamResult;

/**
 * A servlet that will take an XQuery remote command and return the results.
 * It uses a special file to get the current XML Document to query from.
 */
public class XQuerylet extends HttpServlet implements Servlet {
  XQueryEngine engine;
	/**
	 * Creates an XQuerylet based on the configured file to query.
	 */
	public XQuerylet() {
	  try {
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
    response.setCharacterEncoding("UTF-8");
    response.setContentType("text/xml");
    System.err.println("Query");
    System.err.println(request.getParameter("query"));
    System.err.println("End Query");
    engine.doXQuery(request.getParameter("query"), new StreamResult(response.getWriter()));
    response.getWriter().close();
  }
  
  protected long getLastModified(HttpServletRequest request) {
    try {
      engine.update();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return engine.getLastModified();
  }
}
