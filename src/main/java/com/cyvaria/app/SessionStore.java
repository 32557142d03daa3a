/*
 * Holds the session in one private preferences file and ties it to the built-in server URL. token
 * and enabled report a session only while the stored server has the built-in origin and no web
 * reset is pending, and bindOfficialServer is what rewrites the stored server, wiping everything
 * when the origin changed. normalizeServer checks a typed address, while trusted and
 * notificationPath check notification links against the built-in origin and rebuild them into a
 * small set of in-app views.
 */
package com.cyvaria.app;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

final class SessionStore {
  /**
   * Set when the stored server's origin was replaced; while it is set, token and enabled report no
   * session until completeWebReset removes it.
   */
  private static final String WEB_RESET = "officialOriginNeedsWebReset";
  private SessionStore() {}
  static android.content.SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("cyvaria_session", Context.MODE_PRIVATE);
  }
  static String server(Context context) {
    // Returns the built-in URL whatever the preferences hold; the stored value only feeds the
    // origin check below.
    return BuildConfig.DEFAULT_SERVER_URL;
  }
  private static boolean officialSession(Context context) {
    android.content.SharedPreferences prefs = prefs(context);
    return OfficialServerPolicy.sameOrigin(prefs.getString("server", ""), BuildConfig.DEFAULT_SERVER_URL)
      && !prefs.getBoolean(WEB_RESET, false);
  }
  static String token(Context context) {
    return officialSession(context) ? prefs(context).getString("token", "") : "";
  }
  static boolean enabled(Context context) {
    return officialSession(context) && prefs(context).getBoolean("notifications", false);
  }
  /**
   * Returns whether a web reset is pending. A stored server of another origin, including none,
   * wipes every key, token included; the same origin written differently is rewritten, carrying
   * its update policy and block entry over to the new key. commit writes synchronously, so callers
   * see the result.
   */
  static synchronized boolean bindOfficialServer(Context context) {
    android.content.SharedPreferences prefs = prefs(context);
    String old = prefs.getString("server", "");
    if (!OfficialServerPolicy.sameOrigin(old, BuildConfig.DEFAULT_SERVER_URL)) {
      prefs.edit().clear()
        .putString("server", BuildConfig.DEFAULT_SERVER_URL)
        .putBoolean(WEB_RESET, true)
        .commit();
      return true;
    }
    if (!old.equals(BuildConfig.DEFAULT_SERVER_URL)) {
      android.content.SharedPreferences.Editor editor = prefs.edit()
        .putString("server", BuildConfig.DEFAULT_SERVER_URL);
      String oldPolicy = prefs.getString("updatePolicy:" + old, "");
      if (!oldPolicy.isEmpty()
        && !prefs.contains("updatePolicy:" + BuildConfig.DEFAULT_SERVER_URL)) {
        editor.putString("updatePolicy:" + BuildConfig.DEFAULT_SERVER_URL, oldPolicy);
      }
      if (OfficialServerPolicy.sameOrigin(
        prefs.getString("updateBlockedServer", ""), BuildConfig.DEFAULT_SERVER_URL)) {
        editor.putString("updateBlockedServer", BuildConfig.DEFAULT_SERVER_URL);
      }
      editor.commit();
    }
    return prefs.getBoolean(WEB_RESET, false);
  }
  static void completeWebReset(Context context) {
    prefs(context).edit().remove(WEB_RESET).commit();
  }
  static void clear(Context context) {
    // Keeps the server, update data and reset flag; the worker and push path stop because
    // enabled() turns false.
    prefs(context).edit().remove("token").remove("role").remove("cursor")
      .putBoolean("notifications", false).apply();
  }
  static String normalizeServer(String raw) {
    if (raw == null) throw new IllegalArgumentException("请输入服务器 HTTPS 地址。");
    Uri uri = Uri.parse(raw.trim());
    String path = uri.getPath();
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
      || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
      || uri.getHost().contains(" ")
      || (path != null && !path.isEmpty() && !"/".equals(path))
      || uri.getPort() < -1 || uri.getPort() > 65535 || uri.getPort() == 0) {
      throw new IllegalArgumentException("请输入完整 HTTPS 域名地址，不含账号、路径、查询参数或片段。");
    }
    return "https://" + uri.getEncodedAuthority().toLowerCase(Locale.ROOT);
  }
  static boolean trusted(Context context, Uri uri) {
    try {
      Uri origin = Uri.parse(server(context));
      int uriPort = uri.getPort() == -1 ? 443 : uri.getPort();
      int originPort = origin.getPort() == -1 ? 443 : origin.getPort();
      return "https".equalsIgnoreCase(uri.getScheme()) && origin.getHost() != null
        && origin.getHost().equalsIgnoreCase(uri.getHost()) && uriPort == originPort
        && uri.getUserInfo() == null;
    } catch (Exception ignored) { return false; }
  }

  // Reduces a notification link to a known in-app view with validated ids.
  static String notificationPath(Context context, String rawUrl) {
    String fallback = "/?view=notifications";
    try {
      // A null link or one longer than 2048 characters goes straight to the notifications view.
      if (rawUrl == null || rawUrl.length() > 2048) return fallback;
      Uri raw = Uri.parse(rawUrl);
      // Relative links are rebuilt on the built-in server, keeping their query, path and fragment,
      // so both kinds pass the same checks.
      Uri uri = raw.isAbsolute() ? raw : Uri.parse(server(context) + "/").buildUpon()
        .encodedQuery(raw.getEncodedQuery()).encodedPath(raw.getEncodedPath())
        .fragment(raw.getFragment()).build();
      // A relative link must start with "/?", as in "/?view=community&group=g1"; a "//host/..."
      // form carries an authority and is rejected.
      if (!raw.isAbsolute() && (!rawUrl.startsWith("/?") || raw.getAuthority() != null)) {
        return fallback;
      }
      if (!trusted(context, uri) || !"/".equals(uri.getPath()) || uri.getFragment() != null) {
        return fallback;
      }
      java.util.Set<String> names = uri.getQueryParameterNames();
      for (String name : names) {
        // A repeated name such as view=a&view=b makes the link ambiguous and sends it to the
        // fallback.
        if (uri.getQueryParameters(name).size() != 1) return fallback;
      }

      String view = uri.getQueryParameter("view");
      String[] allowed;
      // Each view requires its id parameter; post is optional and only for channels.
      if ("channels".equals(view)) {
        if (!validNotificationId(uri.getQueryParameter("game"))
          || (names.contains("post") && !validNotificationId(uri.getQueryParameter("post")))) {
          return fallback;
        }
        allowed = new String[] { "view", "game", "post" };
      } else if ("community".equals(view)) {
        if (!validNotificationId(uri.getQueryParameter("group"))) return fallback;
        allowed = new String[] { "view", "group" };
      } else if ("feedback".equals(view)) {
        if (!validNotificationId(uri.getQueryParameter("ticket"))) return fallback;
        allowed = new String[] { "view", "ticket" };
      } else if ("notifications".equals(view)) {
        allowed = new String[] { "view" };
      } else {
        return fallback;
      }
      // Any parameter outside the view's list rejects the whole link.
      if (!java.util.Arrays.asList(allowed).containsAll(names)) return fallback;

      Uri.Builder builder = new Uri.Builder().path("/");
      for (String name : allowed) {
        String value = uri.getQueryParameter(name);
        if (value != null) builder.appendQueryParameter(name, value);
      }
      return builder.build().toString();
    } catch (Exception ignored) {
      return fallback;
    }
  }

  private static boolean validNotificationId(String value) {
    // One to 128 letters, digits, underscores or hyphens.
    return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
  }
}
