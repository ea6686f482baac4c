package edu.washington.biostr.sig.dxq;

import edu.washington.biostr.sig.dxq.exception.UserGroupException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

/**
 * Runs XQuery queries with the DXQ and CONV modules imported for the given user group
 * and returns the results as a stream, a string or a list.
*/
public class DXQProcessor {

    /**
     * props is static, so every DXQProcessor instance serializes with the last non-null Properties
     * passed in, until another non-null set replaces it.
     */
    private static Properties props = new Properties();
    /**
     * Used by the overloads that take no Properties: XML output, indented.
     */
    private static Properties defaultProps = new Properties();

    /**
     * User-group codes accepted by generateDXQImportStatement. Any other value raises
     * UserGroupException before anything is compiled.
     */
    public final static int PUBLIC = 0;
    public final static int PRIVATE = 1;

    static {
        defaultProps.setProperty(OutputKeys.METHOD, "xml");
        defaultProps.setProperty(OutputKeys.INDENT, "yes");
    }

    /**
     * public method to execute supplied query
     * @param query - XQuery
     * @return OutputStream
     */
     public OutputStream stream_ExecuteQuery(String query, int DXQ_InitializationType) throws XPathException, UserGroupException {
         return stream_ExecuteQuery(query, null, DXQ_InitializationType, defaultProps);
     }


     public OutputStream stream_ExecuteQuery(String query, InputStream in, int DXQ_InitializationType) throws XPathException, UserGroupException {
         return stream_ExecuteQuery(query, in, DXQ_InitializationType, defaultProps);
     }

     public OutputStream stream_ExecuteQuery(String query, int DXQ_InitializationType, Properties outputProps) throws XPathException, UserGroupException {
         return stream_ExecuteQuery(query, null, DXQ_InitializationType, outputProps);
     }


     /**
      * @param context - the document to apply as the context
      * @param query - XQuery
      * @return OutputStream
     */
     public OutputStream stream_ExecuteQuery(String query, InputStream context, int DXQ_InitializationType, Properties outputProps) throws XPathException, UserGroupException {
         // null keeps the output properties of the previous call; this call serializes with the
         // ones it read here, whatever another thread sets meanwhile
         synchronized (DXQProcessor.class) {
             if (outputProps!=null)
                 props = outputProps;
             outputProps = props;
         }

         // The two module imports go in front of the user query so it can use the dxq and conv
         // prefixes. XQuery allows a version declaration only at the very start, so the query
         // cannot begin with one.
         String full_query = generateDXQImportStatement(DXQ_InitializationType) +
                 generateConvImportStatement() + query;

         ByteArrayOutputStream result = new ByteArrayOutputStream();

         // Each call builds a new Configuration, so no compiled query or parsed document is shared
         // between calls.
         Configuration config = new Configuration();
         StaticQueryContext qc = new StaticQueryContext(config);
         XQueryExpression exp = qc.compileQuery(full_query);
         DynamicQueryContext dc = new DynamicQueryContext(config);


         //try to apply some context to result
         if (context!=null) {
             // The context document is built through the same static context, so it shares the
             // Configuration the query was compiled with.
             DocumentInfo documentInfo = qc.buildDocument(new StreamSource(context));
             dc.setContextItem(documentInfo);
         }

         SequenceIterator si = exp.iterator(dc);
         // The whole serialized result is held in memory.
         QueryResult.serializeSequence(si, config, result, outputProps);

         return result;
     }


    /**
     * @param query - XQuery
     * @return String
    */
    public String string_ExecuteQuery(String query) throws XPathException, UserGroupException {
        return string_ExecuteQuery(query, null, PUBLIC, defaultProps);
    }

    /**
     * @param query - XQuery
     * @return String
    */
    public String string_ExecuteQuery(String query, int DXQ_InitializationType) throws XPathException, UserGroupException {
        return string_ExecuteQuery(query, null, DXQ_InitializationType, defaultProps);
    }


    /**
     * @param query - XQuery
     * @return String
    */
    public String string_ExecuteQuery(String query, InputStream in, int DXQ_InitializationType) throws XPathException, UserGroupException{
        return string_ExecuteQuery(query, in, DXQ_InitializationType, defaultProps);
    }


    /**
     * @param query - XQuery
     * @param outputProps - Output properties to pass to the serializer
     * @return String
    */
    public String string_ExecuteQuery(String query, int DXQ_InitializationType, Properties outputProps) throws XPathException,UserGroupException {
        return string_ExecuteQuery(query, null, DXQ_InitializationType, outputProps);
    }

    /**
     * @param query - XQuery
     * @param context - InputStream people can read in as a context before running the XQuery
     *
     * @return String
    */
    public String string_ExecuteQuery(String query, InputStream context, int DXQ_InitializationType, Properties outputProps) throws XPathException, UserGroupException{
        // The serializer writes UTF-8 unless the output properties name another encoding.
        return ((ByteArrayOutputStream) stream_ExecuteQuery(query, context, DXQ_InitializationType, outputProps))
                .toString(StandardCharsets.UTF_8);
    }

    /**
     * @param query - XQuery
     * @return List - the items of the query result
     *
    */
    public List list_ExecuteQuery(String query, int DXQ_InitializationType) throws XPathException, UserGroupException{
        return list_ExecuteQuery(query, null, DXQ_InitializationType);
    }
    
    /**
     * Returns the evaluated items themselves rather than serialized text, so no output properties
     * apply. The shared props are left untouched.
     */
    public List list_ExecuteQuery(String query, InputStream context, int DXQ_InitializationType) throws XPathException, UserGroupException{
        String full_query = generateDXQImportStatement(DXQ_InitializationType) +
                generateConvImportStatement() + query;

        Configuration config = new Configuration();
        StaticQueryContext qc = new StaticQueryContext(config);
        XQueryExpression exp = qc.compileQuery(full_query);
        DynamicQueryContext dc = new DynamicQueryContext(config);

        //try to apply some context to result
        if (context!=null) {
            DocumentInfo documentInfo = qc.buildDocument(new StreamSource(context));
            dc.setContextItem(documentInfo);
        }

        return exp.evaluate(dc);
    }


    /**
     * Generates the XQuery to import the requested/correct DXQ file.  Query is processed before execution.
     * @param DXQ_InitializationType The correct type (private/public) to load
     * @return the import statement for the DXQ module
     */
    private String generateDXQImportStatement(int DXQ_InitializationType) throws UserGroupException {
        String dxqFileName, dxqImportStatement;
        if (DXQ_InitializationType == PUBLIC)
            dxqFileName = "dxq_public.xq";
        else if (DXQ_InitializationType == PRIVATE)
            dxqFileName = "dxq_private.xq";
        else
            throw new UserGroupException("Unknown user group specified");


        URL file = null;
        try {
            // getResource resolves the bare file name against this class's package, so the .xq
            // modules must sit beside DXQProcessor.class. A ClassNotFoundException is only
            // printed; file stays null and the check below throws.
            Class c = Class.forName("edu.washington.biostr.sig.dxq.DXQProcessor");
            file = c.getResource(dxqFileName);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        if (file==null)
            throw new UserGroupException("dxqFileName not found");

        // The resolved resource URL becomes the module location, so the module is loaded from
        // wherever the class path placed it.
        dxqImportStatement = "import module namespace dxq = \"http://sig.biostr.washington.edu/dxq/\" at \"" +
                file +
                "\";\n";


        return dxqImportStatement;
    }

    /**
     * Generates the XQuery to import the requested/correct CONV file.  Query is processed before execution.
     * @return the import statement for the CONV module
     */
    private String generateConvImportStatement() throws UserGroupException {
        
        URL file = null;
        try {
            Class c = Class.forName("edu.washington.biostr.sig.dxq.DXQProcessor");
            // Loaded the same way as the DXQ module, from this class's package.
            file = c.getResource("conv.xq");
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        if (file==null)
            throw new UserGroupException("conv.xq not found");
        

        return "import module namespace conv = \"http://sig.biostr.washington.edu/dxq/conv/\" at \"" +
                file +
                "\";\n";
    }

}
