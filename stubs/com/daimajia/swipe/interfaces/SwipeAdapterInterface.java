// Stand-in for daimajia's SwipeAdapterInterface (library not served): where a row's SwipeLayout is found.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {
    int getSwipeLayoutResourceId(int position);
}
