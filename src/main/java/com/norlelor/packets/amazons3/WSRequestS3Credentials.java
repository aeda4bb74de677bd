/*
 * Requests upload credentials with packet type 40. On a successful reply it collects four string
 * fields (40 to 43) into one S3Credentials object, which callers then read through the getter.
 */
package com.norlelor.packets.amazons3;

import com.velvaTra.amazonS3.S3Credentials;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSRequestS3Credentials extends WSPacket {

  private S3Credentials s3Credentials;

  public WSRequestS3Credentials(OnWSResponseListener callback) {
    super(Byte.valueOf((byte) 40), callback);
  }

  @Override
  public void onResponse() {
    if (isSuccess()) {
      String policy = getResponseField(String.class, (byte) 40);
      String signature = getResponseField(String.class, (byte) 41);
      String awsBucketName = getResponseField(String.class, (byte) 42);
      String imageIdentifier = getResponseField(String.class, (byte) 43);
      s3Credentials = new S3Credentials(policy, signature, awsBucketName, imageIdentifier);
    }
  }

  /**
   * Returns null until onResponse has handled a successful reply, so read it only after the
   * response callback.
   */
  public S3Credentials getS3Credentials() {
    return s3Credentials;
  }
}
