/*
 * Requests a URL for one key by sending the key as parameter 43; on a successful reply it keeps
 * field 44 of the response as the URL.
 */
package com.norlelor.packets.amazons3;

import android.os.Handler;

import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSRequestSignedUrl extends WSPacket {

  private String awsKey;
  private String awsUrl;

  public WSRequestSignedUrl(String awsKey, OnWSResponseListener callback) {
    super(Byte.valueOf((byte) 41), callback);
    this.awsKey = awsKey;
  }

  @Override
  public void addSubParams() {
    addRequestParam((byte) 43, awsKey);
  }

  @Override
  public void onResponse() {
    if (isSuccess()) {
      awsUrl = getResponseField(String.class, (byte) 44);
    }
  }

  /**
   * Overrides the base handler lookup with null for this packet.
   */
  @Override
  public Handler getHandler() {
    return null;
  }

  /**
   * Returns null until a successful reply has been handled.
   */
  public String getAwsUrl() {
    return awsUrl;
  }
}
