// Stand-in for the push SDK's PushManager: the real push cloud can't be had here. initialize only
// logs that the SDK would start now.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public final class PushManager {
  private static final PushManager INSTANCE = new PushManager();

  public static PushManager getInstance() {
    return INSTANCE;
  }

  public void initialize(Context context) {
    Log.i("PushManager", "initialize " + context.getPackageName());
  }
}
