/*
 * Plain mutable holder for a start offset, a length and a text string, with no checks between
 * them.
 */
package com.pelvitix;

final class ValueHolder {
    
    public int start;
    
    public int length;
    
    public String text;

}
