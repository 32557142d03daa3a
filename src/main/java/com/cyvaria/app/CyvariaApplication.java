/*
 * Initializes the push SDK at startup only if an app id is set, consent is stored, notifications
 * are enabled and permitted, and updates don't block.
 */
package com.cyvaria.app;

import android.app.Application;

import com.igexin.sdk.PushManager;

public final class CyvariaApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    if (!BuildConfig.GETUI_APP_ID.isEmpty()
      && SessionStore.prefs(this).getBoolean("getuiConsent", false)
      && SessionStore.enabled(this)
      && !UpdateManager.blocked(this)
      && NotificationConnectionService.permitted(this)) {
      PushManager.getInstance().initialize(this);
    }
  }
}
