/*
 * Runs small queries through DXQProcessor's string, stream and list entry points against an
 * in-memory document and compares the serialized results. These include indentation of three
 * spaces per level, PRIVATE queries that take no document, and rejection of an unknown group
 * number.
 */
package edu.washington.biostr.sig.dxq;

import static org.junit.Assert.assertEquals;

import edu.washington.biostr.sig.dxq.exception.UserGroupException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import org.junit.Test;

public class DXQProcessorTest {
    private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    private final DXQProcessor dxq = new DXQProcessor();

    /**
     * Returns a fresh stream on each call, since a stream consumed by one execution can't be read
     * again.
     */
    private static InputStream document() {
        return new ByteArrayInputStream("<a><b>x</b><b>y</b></a>".getBytes());
    }

    @Test
    public void queryOverAContextDocument() throws Exception {
        String query = "<r>{for $b in //b return <c>{string($b)}</c>}</r>";
        String expected = DECLARATION + "<r>\n   <c>x</c>\n   <c>y</c>\n</r>";
        assertEquals(expected, dxq.string_ExecuteQuery(query, document(), DXQProcessor.PUBLIC));
        // The stream form is compared through toString, so it must render exactly the same text as
        // the string form.
        assertEquals(expected, dxq.stream_ExecuteQuery(query, document(), DXQProcessor.PUBLIC).toString());
    }

    @Test
    public void privateImportsItsOwnModule() throws Exception {
        assertEquals(DECLARATION + "<n>3</n>", dxq.string_ExecuteQuery("<n>{1 + 2}</n>", DXQProcessor.PRIVATE));
    }

    @Test
    public void listReturnsTheItems() throws Exception {
        assertEquals(Arrays.asList("x", "y"), dxq.list_ExecuteQuery("for $b in //b return string($b)", document(), DXQProcessor.PUBLIC));
    }

    @Test(expected = UserGroupException.class)
    public void unknownUserGroupThrows() throws Exception {
        dxq.string_ExecuteQuery("1", 2);
    }

    @Test
    public void nullPropertiesKeepThePreviousCalls() throws Exception {
        Properties text = new Properties();
        text.setProperty(OutputKeys.METHOD, "text");
        // The first call sets text output, so the result is bare text with no declaration.
        assertEquals("x", dxq.string_ExecuteQuery("string(//b[1])", document(), DXQProcessor.PUBLIC, text));
        // Passing null still yields bare text, so null keeps the earlier call's output properties
        // rather than restoring the defaults.
        assertEquals("y", dxq.string_ExecuteQuery("string(//b[2])", document(), DXQProcessor.PUBLIC, null));
    }
}
