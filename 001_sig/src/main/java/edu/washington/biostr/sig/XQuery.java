/*
 * Reads the paths of the XML document and its schema from a files.xml resource once, when the
 * class loads, and answers XQuery requests against that document. The static block joins the
 * trimmed text of each Document or Schema child of the root into FILE and SCHEMA. doXQuery then
 * gets the shared engine for that pair of paths and reloads the document if it has changed. It
 * runs the query and returns the serialized result as a UTF-8 string.
 */
package edu.washington.biostr.sig;

import edu.washington.biostr.sig.sws.XQueryEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XQuery {
  public final static String FILE;
  public final static String SCHEMA;
  
  static {
    // These stay empty if any of the caught exceptions is thrown, so FILE and SCHEMA are always
    // assigned.
    String file = "";
    String schema = "";
    try {
      // The name is resolved against this class's package, so the resource is
      // edu/washington/biostr/sig/files.xml, the same entry that Install writes into the WAR.
      URL url = XQuery.class.getResource("files.xml");
      DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
      Document doc = fac.newDocumentBuilder().parse(url.openStream());
      Element element = doc.getDocumentElement();
      NodeList children = element.getChildNodes();
      for (int i = 0; i < children.getLength() ; i++) {
        Node n = children.item(i);
        // Only direct children of the root element are read. If an element's text is split into
        // several text nodes, each piece is trimmed and appended in order.
        if ( n.getNodeName().equals("Document")) {
          NodeList textChildren = n.getChildNodes();
          for (int j = 0; j < textChildren.getLength(); j++) {
            if ( textChildren.item(j).getNodeType() == Node.TEXT_NODE) {
              file += textChildren.item(j).getNodeValue().trim();
            }
          }
        } else if ( n.getNodeName().equals("Schema")) {
          NodeList textChildren = n.getChildNodes();
          for (int j = 0; j < textChildren.getLength(); j++) {
            if ( textChildren.item(j).getNodeType() == Node.TEXT_NODE) {
              schema += textChildren.item(j).getNodeValue().trim();
            }
          }
        }
      }
    } catch (DOMException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    }
    FILE = file;
    SCHEMA = schema;
    System.out.println("FILE: " + FILE);
    System.out.println("SCHEMA: " + SCHEMA);
  }
  
  public static String doXQuery(String query) {
    try {
      XQueryEngine queryEngine = XQueryEngine.getEngine(FILE, SCHEMA);
      // This reloads the document only when its last-modified time is later than the engine's last
      // load.
      queryEngine.update();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamResult result = new StreamResult(out);
      queryEngine.doXQuery(query, result);
      return out.toString("UTF-8");
    } catch (RuntimeException e) {
      // Runtime exceptions pass through unchanged, while checked ones such as IOException are
      // wrapped in IllegalArgumentException, so callers only ever see unchecked exceptions.
      throw e;
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }
}
