/*
 * Writes a two-item query to a temporary file, runs DXQTestApp.main on its path with standard
 * output captured, and compares the printed text.
 */
package edu.washington.biostr.sig.dxq;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DXQTestAppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsTheResultOfTheQueryFile() throws Exception {
        File query = folder.newFile("query.xq");
        Files.write(query.toPath(), "for $i in (1, 2)\nreturn <i>{$i * 10}</i>\n".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush puts every print into the buffer before it is read, and the finally block
        // restores the real stream even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            DXQTestApp.main(new String[] {query.getPath()});
        } finally {
            System.setOut(stdout);
        }
        String expected = "\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<i>10</i>\n<i>20</i>\n\n";
        // Line separators are turned into \n so the expected text holds on any platform: a blank
        // line, the declaration, one element per item, then a blank line.
        assertEquals(expected, out.toString().replace(System.lineSeparator(), "\n"));
    }
}
