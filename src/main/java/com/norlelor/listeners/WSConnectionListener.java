/*
 * Single hook for reacting once the connection reports successful authentication.
 */
package com.norlelor.listeners;

public interface WSConnectionListener {
    void onAuthenticated();
}
