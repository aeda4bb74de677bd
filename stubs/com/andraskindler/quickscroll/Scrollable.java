// Stand-in for andraskindler's Scrollable (library not served): what a list adapter tells its QuickScroll.
package com.andraskindler.quickscroll;

public interface Scrollable {
    /** The text shown while the finger is over childPosition. */
    String getIndicatorForPosition(int childPosition, int groupPosition);

    /** The list position to jump to for childPosition. */
    int getScrollPosition(int childPosition, int groupPosition);
}
