/*
 * Single-method callback that receives one string result.
 */
package com.pelvitix;

public interface StringCallback {
    
    public void onResult(String result);
}
