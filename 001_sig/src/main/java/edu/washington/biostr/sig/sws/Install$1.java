/*
 * Declares an empty package-private class with no members or behaviour.
 */
package edu.washington.biostr.sig.sws;

class Install$1 {}
