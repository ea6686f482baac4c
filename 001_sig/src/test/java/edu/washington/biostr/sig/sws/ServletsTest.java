/*
 * A single server is started before all tests and stopped after them. Besides the class-mapped
 * servlets, a hand-built Schema whose engine has an empty schema name is mounted at /noschema.
 * Every test sends a plain GET and checks status and body: query output, the served schema, the
 * 404 text, and whether descriptors stay open in the resources folder.
 */
package edu.washington.biostr.sig.sws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** XQuerylet and Schema in an embedded Jetty on loopback, with files.xml from the test class path. */
public class ServletsTest {
  private static Server server;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the operating system pick a free port, which is read back once the server has
    // started.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(XQuerylet.class, "/xquery");
    context.addServlet(Schema.class, "/schema");
    // Built as an instance rather than mapped by class so its engine can be set directly to one
    // with an empty schema name, which is expected to produce a 404.
    Schema noSchema = new Schema();
    String document = XQueryEngine.class.getClassLoader().getResource("document.xml").toString();
    noSchema.engine = XQueryEngine.getEngine(document, "");
    context.addServlet(new ServletHolder(noSchema), "/noschema");
    server.setHandler(context);
    server.start();
    // The bound port is only known after start, so base must be built here.
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  private static String query(String query) throws Exception {
    // The query is URL-encoded so quotes, dollar signs and spaces reach the servlet intact.
    return get("/xquery?query=" + URLEncoder.encode(query, "UTF-8"), 200);
  }

  private static String get(String path, int status) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    assertEquals(status, connection.getResponseCode());
    // HttpURLConnection throws from getInputStream on error statuses, so error bodies are read
    // from getErrorStream instead.
    InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Helper.streamFile(in, out);
    return out.toString("UTF-8");
  }

  @Test
  public void queryOverRootAnswersXml() throws Exception {
    String result = query("for $b in $root/book where $b/@year < 2000 return $b/title");
    // Only the book dated before 2000 matches, and the body is the UTF-8 declaration directly
    // followed by the element, with no whitespace between.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><title>Alpha</title>", result);
  }

  @Test
  public void declareNamespaceStaysInTheProlog() throws Exception {
    String result = query("declare namespace x = \"urn:x\";\n<x:n>{count($pv/book)}</x:n>");
    // The namespace declaration has to stay ahead of the body, so the element comes out with its
    // xmlns binding and a count of 2 books under $pv.
    assertTrue(result, result.endsWith("<x:n xmlns:x=\"urn:x\">2</x:n>"));
  }

  @Test
  public void schemaIsServed() throws Exception {
    assertTrue(get("/schema", 200).contains("<xs:element name=\"library\"/>"));
  }

  @Test
  public void noSchemaAnswers404() throws Exception {
    assertTrue(get("/noschema", 404).contains("This file has no schema."));
  }

  @Test
  public void getsLeaveTheFilesClosed() throws Exception {
    Path descriptors = Paths.get("/proc/self/fd");
    // Lists this process's open descriptors; the test is skipped where /proc/self/fd does not
    // exist.
    assumeTrue(Files.isDirectory(descriptors));
    Path folder = new File(XQueryEngine.class.getClassLoader().getResource("document.xml").toURI()).toPath().getParent();
    // Five rounds of each request, so a stream left open per request would show up as descriptors.
    for (int i = 0; i < 5; i++) {
      query("1");
      get("/schema", 200);
    }
    int open = 0;
    try (DirectoryStream<Path> links = Files.newDirectoryStream(descriptors)) {
      for (Path link : links) {
        // Counts only descriptors whose link target sits directly in the folder that holds
        // document.xml.
        if (Files.isSymbolicLink(link) && folder.equals(Files.readSymbolicLink(link).getParent())) {
          open++;
        }
      }
    }
    assertEquals(0, open);
  }
}
