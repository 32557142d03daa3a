// Stand-in for the push SDK's data message: the payload that the app's server pushed.
package com.igexin.sdk.message;

public final class GTTransmitMessage {
  private final byte[] payload;

  public GTTransmitMessage(byte[] payload) {
    this.payload = payload;
  }

  public byte[] getPayload() {
    return payload;
  }
}
