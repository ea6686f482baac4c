/*
 * Runs a year filter through XQuery.doXQuery and expects output ending in a declaration followed
 * by the one title Beta.
 */
package edu.washington.biostr.sig;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XQueryTest {
  @Test
  public void queriesTheDocumentNamedByFilesXml() {
    String result = XQuery.doXQuery("for $b in $root/book where $b/@year > 2000 return $b/title");
    assertTrue(result, result.endsWith("?><title>Beta</title>"));
  }
}
