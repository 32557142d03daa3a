package com.cyvaria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The version block: the server answers 426 to a version below its minimum, and this client then
 * stays off that server until a newer build is installed.
 */
final class UpdateManager {
  private UpdateManager() {}
  /**
   * The server compares these with its minimum version.
   */
  static void headers(HttpURLConnection connection) {
    connection.setRequestProperty("X-Client-Platform", "android");
    connection.setRequestProperty("X-Client-Version", String.valueOf(BuildConfig.VERSION_CODE));
  }
  static void requireUpgrade(Context context) {
    SessionStore.prefs(context).edit()
      .putString("updateBlockedServer", SessionStore.server(context))
      .putInt("updateBlockedVersion", BuildConfig.VERSION_CODE).apply();
  }
  /**
   * The refused version is stored, so installing a newer build lifts the block.
   */
  static boolean blocked(Context context) {
    android.content.SharedPreferences prefs = SessionStore.prefs(context);
    return prefs.getInt("updateBlockedVersion", -1) == BuildConfig.VERSION_CODE
      && OfficialServerPolicy.sameOrigin(prefs.getString("updateBlockedServer", ""), SessionStore.server(context));
  }
  /**
   * Shows the stored policy of this server; without one, the text of notice 7002.
   */
  static void showDialog(Activity activity) {
    JSONObject policy;
    try {
      policy = new JSONObject(SessionStore.prefs(activity)
        .getString("updatePolicy:" + SessionStore.server(activity), "{}"));
    } catch (Exception ignored) {
      policy = new JSONObject();
    }
    String url = policy.optString("url", "");
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
      .setTitle(NotificationConnectionService.UPDATE_TITLE)
      .setMessage(policy.optString("message", NotificationConnectionService.UPDATE_TEXT))
      .setNegativeButton("关闭", null);
    if (!url.isEmpty()) {
      dialog.setPositiveButton("下载更新", (shown, which) ->
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }
    dialog.show();
  }
}
