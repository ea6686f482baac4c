/*
 * Declares no members; DXQProcessor uses Saxon's own Configuration instead.
 */
package edu.washington.biostr.sig.dxq.config;

public class Configuration {
    
}
