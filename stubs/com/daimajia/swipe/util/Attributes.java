// Stand-in for daimajia's swipe Attributes (library not served): the open mode of a swipe list.
package com.daimajia.swipe.util;

public class Attributes {
    /** Single: at most one row is open; opening one closes the others. */
    public enum Mode { Single }
}
