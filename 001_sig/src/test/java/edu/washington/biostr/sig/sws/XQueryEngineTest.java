/*
 * Checks XQueryEngine.split, which returns prolog and body as a two-element array. The leading
 * declarations go to the first element up to the semicolon ending the last of them. Semicolons
 * inside string literals don't end a declaration, and a query with no prolog yields an empty first
 * element.
 */
package edu.washington.biostr.sig.sws;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class XQueryEngineTest {
  private final XQueryEngine engine;

  public XQueryEngineTest() throws Exception {
    engine = XQueryEngine.getEngine("document.xml", "schema.xsd");
  }

  @Test
  public void everyPragmaAtTheTopGoesToTheProlog() {
    String prolog = "xquery version \"1.0\";\n"
        + "import module namespace m = \"urn:m\" at \"m.xq\";\n"
        + "declare namespace a = \"urn:a\";";
    assertArrayEquals(new String [] {prolog, "\n<a:b/>"}, engine.split(prolog + "\n<a:b/>"));
  }

  @Test
  public void aSemicolonInAStringLiteralDoesNotEndThePragma() {
    String prolog = "declare variable $s := \"a;b\";";
    assertArrayEquals(new String [] {prolog, " concat($s, ';')"}, engine.split(prolog + " concat($s, ';')"));
  }

  @Test
  public void aBodyWithNoPrologIsKeptWhole() {
    String query = "for $b in $root/book return $b/@year";
    assertArrayEquals(new String [] {"", query}, engine.split(query));
  }
}
