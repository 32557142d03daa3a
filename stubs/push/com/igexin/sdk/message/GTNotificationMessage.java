// Stand-in for the push SDK's notification message: its payload and the URL it was sent with.
package com.igexin.sdk.message;

public final class GTNotificationMessage {
  private final String payload;
  private final String url;

  public GTNotificationMessage(String payload, String url) {
    this.payload = payload;
    this.url = url;
  }

  public String getPayload() {
    return payload;
  }

  public String getUrl() {
    return url;
  }
}
