package edu.washington.biostr.sig.sws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * Provides an interface for easily implementing and changing 
 * the XQuery engine (which by default is Saxon) 
 */
public abstract class XQueryEngine {
  /**
   * A regular expression that matches any string literal,
   * that is a sequence of characters surrounded by matching
   * quotes and not counting duplicate quote marks as an end.
   */
  public final static String XQUERY_STRING = "(\"([^\"]|(\"\"))*?\")|('([^']|(''))*?')";
  
  /**
   * A regular expression that matches any string of characters
   * that doesn't include a semicolon or a string literal.
   */
  private static final String NON_SEMI_COLON = "([^;\"']|((\"([^\"]|(\"\"))*?\")|('([^']|(''))*?')))*";
  
  /**
   * A regular expression that matches a version pragma.
   */
  public static final String XQUERY_PRAGMA = "\\s*xquery\\s+version" + NON_SEMI_COLON +  ";";
  
  /**
   * A regular expression that matches a module import statement.
   */
  public static final String IMPORT_PRAGMA = "\\s*import\\s+" + NON_SEMI_COLON + ";";
  
  /**
   * A regular expression that matches a namespace or variable declaration pragma.
   */
  public static final String DECLARE_PRAGMA = "\\s*declare\\s+" + NON_SEMI_COLON + ";";
  
  /**
   * A regular expression that matches a version pragma, 
   * a module import, or a declaration.
   */
  public static final String PRAGMA_REGEXP = "(" + XQUERY_PRAGMA + ")|(" + IMPORT_PRAGMA + ")|(" + DECLARE_PRAGMA + ")";
  
  /**
   * A compiled pattern based on Pragma Regular Expression 
   */
  public Pattern p = Pattern.compile(PRAGMA_REGEXP);
  
  int print_id = (int) (System.currentTimeMillis() % 10000);

  final static Map<String, XQueryEngine> engines = new HashMap<String, XQueryEngine>();
  
  /**
   * gets the XQuery Engine for the given xml document, keeping track of
   * previous versions.
   * @param root the fully qualified path of the file, or the relative 
   *        path on the classpath.
   * @param schema the fully qualified path of the schema, the relative
   *        path on the classpath, or an empty string if there is none.
   * @return the XQueryEngine for that file
   * @throws IOException if unable to find the file
   */
  public static synchronized XQueryEngine getEngine(String root, String schema) throws IOException {
    XQueryEngine engine = engines.get(root);
    if (engine == null) {
      URL u ;
      try {
        u = new URL(root);
      } catch (MalformedURLException e) {
        u = XQueryEngine.class.getClassLoader().getResource(root);
      }
     
      URL uschema;
      try {
        if (schema.length() == 0) {
          uschema = null;
        } else {
          uschema = new URL(schema);
        }
      } catch (MalformedURLException e) {
        uschema = XQueryEngine.class.getClassLoader().getResource(schema);
      }
      
      
      engine = new SaxonEngine(u, uschema);
      engines.put(root, engine);
    }
    return engine;
  }
  
  
  private volatile long lastModified = -1;
  private URL file;
  

  /**
   * Creates a new XQuery Engine.
   * @param file the xml file to get results from
   */
  public XQueryEngine(URL file) {
    this.file = file;
  }
  
  /**
   * Updates the root based on new versions of the file.
   * @throws IOException 
   */
  public void update() throws IOException {
    if (hasChanged()) {
      setRoot(new StreamSource(new BufferedInputStream(getFile().openStream())));
    }
  }
  
  /**
   * Returns the location of the document.
   * @return the location of the document.
   */
  public URL getFile() {
    return file;
  }
  
  protected boolean hasChanged() throws IOException {
    if ( file == null)
      return false;
    
    URLConnection connection = file.openConnection();
    long lastModified = connection.getLastModified();
    if (lastModified != 0) {
      // reading the date opened the document, so close it again
      connection.getInputStream().close();
    }
    return lastModified > this.lastModified;
  }
  
  
  /**
   * Sets the root of this document so that future queries
   * will use it.
   * @param root XML Document 
   * @throws IllegalArgumentException if the document doesn't 
   *     precompile correctly.
   */
  protected abstract void setMyRoot(Source root) throws IllegalArgumentException;
  
  
  /**
   * Changes the root, and sets the modification date to now.
   * @param source the new root of the document, the lastModified
   *               date will be set to be new Date ( )
   */
  public final synchronized void setRoot(Source source) throws IllegalArgumentException {
    setMyRoot(source);
    lastModified = System.currentTimeMillis();
  }
  
  /**
   * Does an xquery, writing the results to the Result. 
   * @param query the query to perform, it can have xquery pragmas at the top
   * @param out the place to write the results to.
   */
  public abstract void doXQuery(String query, Result out) throws IllegalArgumentException;

  
  /**
   * Returns the schema for this document or throws an IOException
   * if no schema is found
   */
  public abstract InputStream getSchema() throws IOException;

  /**
   * The date that this document was last modified.
   * Return -1 if unknown.
   * @return the date that this document was last modified
   *         or -1 if unknown.
   */
  public long getLastModified() {
    return lastModified;
  }
  
  
  /**
   * Takes a query and splits it into a string of Pragmas and 
   * the rest of the query
   * @param query the question to ask the XQuery engine
   * @return the question broken by the pragmas and the rest of 
   *    the query.
   */
  public String [] split(String query) {
    Matcher m = p.matcher(query);
    int end = 0;
    // the prolog ends at the first text that is neither a pragma, white space nor a comment
    while (m.find()
        && query.substring(end, m.start()).replaceAll("(?s)\\(:.*?:\\)", "").trim().length() == 0) {
      end = m.end();
    }
    
    String pragma = query.substring(0, end);
    String body = query.substring(end);
    
    return new String [] {pragma, body};
    
  }

  

}
