/*
 * Runs XQuery with Saxon against a document tree that is built once at construction and rebuilt on
 * each setRoot. The tree is held in a volatile field, so each query reads whichever tree was set
 * last. Each doXQuery compiles the query afresh with extra declarations placed between its prolog
 * and body. It binds the document to an external variable and writes unindented XML to the given
 * Result. getSchema opens the schema URL, or throws FileNotFoundException when none was given.
 */
package edu.washington.biostr.sig.sws;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

public class SaxonEngine extends XQueryEngine {
  /**
   * One Configuration is shared by every static and dynamic context this engine creates.
   */
  private Configuration config = new Configuration();
  
  private volatile DocumentInfo doc;
  private Properties props = new Properties();
  private URL schema; 
  
  public SaxonEngine(URL file, URL schema) throws IOException {
    super(file);
    // This is set before the first document is built or any query compiled, so queries cannot call
    // external functions.
    config.setAllowExternalFunctions(false);
    props.setProperty(OutputKeys.METHOD, "xml");
    props.setProperty(OutputKeys.INDENT, "no"); 
    // setRoot also records the load time as lastModified, which the servlets send back to clients.
    setRoot(new StreamSource(file.openStream()));
    this.schema = schema;
  }

  @Override
  public void setMyRoot(Source source) throws IllegalArgumentException {
    try {
      long time = System.currentTimeMillis();
      StaticQueryContext staticContext = new StaticQueryContext(config);
      // Replacing the reference in one step lets queries already running keep the old tree while
      // new ones see the new tree.
      doc  = staticContext.buildDocument(source);
      System.out.println("Load document " + (System.currentTimeMillis() - time));
    } catch (XPathException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public void doXQuery(String query, Result out) throws IllegalArgumentException {
    try {
      long time = System.currentTimeMillis();
      System.out.println("Issue Query " + new Date(time));
      DynamicQueryContext dynamicContext = new DynamicQueryContext(config);
      StaticQueryContext staticContext = new StaticQueryContext(config);

      // The declarations must follow the query's own prolog, because a version declaration has to
      // come first. For example, with 'xquery version "1.0"; for $x in $root return $x', they are
      // inserted after the version line.
      String [] myquery = this.split(query);
      // the document is bound to an external variable and exposed as $root and $pv
      String queryStr = 
         myquery[0] + "\n" +
          "declare variable $long_dumb_not_care_name as node() external;\n" +
          "declare variable $root as node()* := $long_dumb_not_care_name/node();\n" +
          "declare variable $pv as node()* := $root;\n" +
          myquery[1];

      XQueryExpression queryExpr = staticContext.compileQuery(queryStr);
      // The document node is bound here; $root and $pv both evaluate to its child nodes.
      dynamicContext.setParameter("long_dumb_not_care_name", doc);
      System.out.println("Prepare Query " + (System.currentTimeMillis() - time));
      queryExpr.run(dynamicContext, out, props);  
      System.out.println("Query " + (System.currentTimeMillis() - time));
    } catch (XPathException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  public InputStream getSchema() throws IOException {
    if (schema != null) {
      return schema.openStream();
    }
    throw new FileNotFoundException("No schema file");
  }
}
