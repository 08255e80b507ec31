/*
 * Checked exception that carries only a message string.
 */
package com.pelvitix;

public final class PluginException extends Exception {
    
    public PluginException(String errMsg) {
        super(errMsg);
    }
}
