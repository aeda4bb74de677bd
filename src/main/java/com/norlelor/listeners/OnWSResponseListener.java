/*
 * Callback that WSPacket invokes with itself once a reply is processed, on the main looper when
 * one exists.
 */
package com.norlelor.listeners;

import com.norlelor.packets.WSPacket;

public interface OnWSResponseListener<T extends WSPacket> {
  void onWSResponse(T response);
}
