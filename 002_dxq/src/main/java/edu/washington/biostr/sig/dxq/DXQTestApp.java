/*
 * Reads the XQuery text from the file named by the first argument, runs it with the public DXQ
 * module imports, and prints the serialized result.
 */
package edu.washington.biostr.sig.dxq;

import edu.washington.biostr.sig.dxq.exception.UserGroupException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import net.sf.saxon.trans.XPathException;

public class DXQTestApp {

    public static void main(String args[]) {
        StringBuilder query = new StringBuilder();
        String qFile = args[0];
            try (BufferedReader br = new BufferedReader(new FileReader(qFile))) {
                String sCurrentLine = null;
                // readLine strips line endings, so each line gets a newline back to keep adjacent
                // lines from running together.
                while ((sCurrentLine = br.readLine()) != null) {
                    query.append(sCurrentLine);
                    query.append("\n");
                }
            } catch (FileNotFoundException e) {
                // After a read failure the trace is printed and the query still runs with whatever
                // text was read, possibly none.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        DXQProcessor dxq = new DXQProcessor();

        try {

            OutputStream result = dxq.stream_ExecuteQuery(query.toString(), DXQProcessor.PUBLIC);
            System.err.println("\n\nresult: ");
            System.out.println("\n" + result + "\n");

        } catch (XPathException e) {
            e.printStackTrace();
        } catch (UserGroupException e) {
            e.printStackTrace();
        }
    }
}
