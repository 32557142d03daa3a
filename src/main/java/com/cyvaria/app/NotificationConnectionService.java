/*
 * Keeps a foreground service long-polling the server for notifications and posts each returned
 * item as a message notification. onStartCommand checks the session and permission, shows the
 * ongoing connection notice and starts at most one worker thread, which runs poll until the
 * session, the permission or the running flag goes away; onDestroy and the end of poll share that
 * flag under the instance lock. The read cursor lives in the session preferences, so progress
 * survives restarts. receivePush is a separate static path: it confirms a pushed message id with
 * one non-waiting poll request before showing it, and shares showMessage with the worker.
 */
package com.cyvaria.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationConnectionService extends Service {
  /**
   * Channel id for the low-importance ongoing notice; MESSAGES is the high-importance channel used
   * for both message and update notices.
   */
  static final String CONNECTION = "cyvaria_connection";
  static final String MESSAGES = "cyvaria_messages";
  static final String STOP = "com.cyvaria.app.STOP_NOTIFICATIONS";
  // Notice 7002's text; the update dialog repeats it when the server sent no policy.
  static final String UPDATE_TITLE = "游伴客户端需要更新";
  static final String UPDATE_TEXT = "服务器已停用当前版本，请打开游伴更新后继续使用。";
  /**
   * True while a worker owns the poll loop; set by the compareAndSet in onStartCommand and cleared
   * either at the end of poll or in onDestroy.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Static, so across all instances at most one push verification runs at a time; a push arriving
   * meanwhile is dropped, not queued.
   */
  private static final AtomicBoolean checkingPush = new AtomicBoolean(false);
  /**
   * Volatile so onDestroy on the main thread can disconnect the worker's current request and
   * unblock its read.
   */
  private volatile HttpURLConnection connection;
  private Thread worker;
  // The id of the latest start command, so an ending worker's stop passes over a later start.
  private int lastStart;
  /**
   * Static status flags: active from a start until the worker or onDestroy resets it, connected
   * from a 200 response until the next failure or stop.
   */
  static volatile boolean active = false;
  static volatile boolean connected = false;

  static boolean permitted(Context context) {
    // Before Android 13 there is no runtime permission to check, so only the app-level
    // notification switch counts; from 13 on both must hold.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
      && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  /**
   * Creating a channel whose id already exists keeps the user's settings for it, so this is called
   * before every post, including from static paths that may run without the service.
   */
  static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(MESSAGES, "游伴新消息", NotificationManager.IMPORTANCE_HIGH));
    manager.createNotificationChannel(new NotificationChannel(CONNECTION, "后台消息连接", NotificationManager.IMPORTANCE_LOW));
  }

  @Override public void onCreate() {
    super.onCreate();
    channels(this);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The notice's stop button lands here; turning the notifications preference off makes
    // enabled() false, so later starts, pushes and the running loop all stop too.
    if (intent != null && STOP.equals(intent.getAction())) {
      SessionStore.prefs(this).edit().putBoolean("notifications", false).apply();
      stopSelf();
      return START_NOT_STICKY;
    }
    // Any missing precondition stops the service at once; START_NOT_STICKY keeps the system from
    // recreating it after it is killed.
    if (!SessionStore.enabled(this) || SessionStore.token(this).isEmpty()
      || SessionStore.server(this).isEmpty() || !permitted(this) || UpdateManager.blocked(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Request codes 1 and 2 keep the two PendingIntents distinct; FLAG_UPDATE_CURRENT refreshes
    // their extras on each start.
    PendingIntent open = PendingIntent.getActivity(this, 1,
      new Intent(this, MainActivity.class)
        .putExtra("notification_settings", true)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent pause = PendingIntent.getService(this, 2,
      new Intent(this, NotificationConnectionService.class).setAction(STOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notice = new Notification.Builder(this, CONNECTION)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("游伴 · 后台消息连接")
      .setContentText("后台连接已启用，网络异常会重连；点此管理")
      .setContentIntent(open).setOngoing(true).setShowWhen(false)
      .setCategory(Notification.CATEGORY_SERVICE)
      .addAction(new Notification.Action.Builder(null, "停止连接", pause).build()).build();
    // Android 14 and later need a foreground service type at this call; earlier versions use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(3001, notice, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(3001, notice);
    }
    // Repeated start commands only refresh the notice; a worker is created once until running is
    // cleared. The lock keeps this apart from an ending worker's reset at the end of poll.
    synchronized (this) {
      active = true;
      lastStart = startId;
      if (running.compareAndSet(false, true)) {
        worker = new Thread(this::poll, "cyvaria-notification-connection");
        worker.start();
      }
    }
    return START_NOT_STICKY;
  }

  private void poll() {
    // Retry delay in milliseconds, reset to 2 s after every successful response.
    int delay = 2000;
    // enabled() is read on every turn, so switching notifications off or losing the session ends
    // the loop after the current request.
    while (running.get() && SessionStore.enabled(this)) {
      String token = SessionStore.token(this);
      String server = SessionStore.server(this);
      if (token.isEmpty() || server.isEmpty() || !permitted(this)) break;
      try {
        // Defaults to "0" on a first run or after clear(); the server returns items after it along
        // with the next cursor.
        String cursor = SessionStore.prefs(this).getString("cursor", "0");
        URL url = new URL(server + "/api/notifications/poll?after="
          + URLEncoder.encode(cursor, "UTF-8") + "&wait=25");
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Redirects are not followed, so a 3xx status reaches the non-200 branch and is retried
        // with backoff.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(35000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        UpdateManager.headers(connection);
        int status = connection.getResponseCode();
        // 426 means this version is refused: the update policy from the error body is stored per
        // server for the update dialog, the update notice is posted and the loop ends without
        // retrying.
        if (status == 426) {
          UpdateManager.requireUpgrade(this);
          connected = false;
          try {
            // A missing or unparsable error body is ignored so the update notice is still shown.
            JSONObject body = new JSONObject(read(connection.getErrorStream()));
            JSONObject policy = body.optJSONObject("update");
            if (policy != null) {
              SessionStore.prefs(this).edit()
                .putString("updatePolicy:" + server, policy.toString()).apply();
            }
          } catch (Exception ignored) {
          }
          showUpdateRequired();
          break;
        }
        // 401 or 403 drops the token, role and cursor and turns notifications off; the loop then
        // exits.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
          SessionStore.clear(this);
          break;
        }
        // Every other status is thrown into the catch below and so gets the same backoff as a
        // network error.
        if (status != HttpURLConnection.HTTP_OK) throw new java.io.IOException("Notification connection not ready");
        JSONObject body = new JSONObject(read(connection.getInputStream()));
        connected = true;
        // The session changed while waiting; poll again with the current one.
        if (!token.equals(SessionStore.token(this)) || !server.equals(SessionStore.server(this))) {
          continue;
        }
        JSONArray list = body.optJSONArray("notifications");
        if (list != null) {
          // Stops mid-list if the service is being destroyed; the cursor is still advanced below.
          for (int index = 0; index < list.length() && running.get(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item != null) showMessage(this, item);
          }
        }
        // When the body has no cursor the old one is kept, so the next request asks from the same
        // point.
        SessionStore.prefs(this).edit().putString("cursor",
          body.optString("cursor", cursor)).apply();
        delay = 2000;
      } catch (Exception ignored) {
        connected = false;
        if (!running.get()) break;
        try {
          // The current delay is slept before doubling, so successive failures wait 2, 4, 8 and 16
          // s, then 30 s each time.
          Thread.sleep(delay);
        } catch (InterruptedException interrupted) {
          // onDestroy interrupts the worker, which ends the loop during a backoff sleep.
          break;
        }
        // Back off exponentially after failures, up to 30 seconds.
        delay = Math.min(delay * 2, 30000);
      } finally {
        // Runs on every exit from the try, including continue and break; the local copy matters
        // because onDestroy may disconnect the same connection concurrently.
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        connection = null;
      }
    }
    // When the loop ended by itself the flags are reset and the service stops itself; after
    // onDestroy cleared running, that already happened and a newer instance may own the flags. A
    // start command comes wholly before this (its id is the one stopped) or after it (it finds
    // running cleared, starts a worker, and its later id makes this stop do nothing).
    synchronized (this) {
      if (running.getAndSet(false)) {
        active = false;
        connected = false;
        stopSelf(lastStart);
      }
    }
  }

  static void receivePush(Context context, byte[] rawPayload) {
    // Payloads over 16 KB, or arriving while notifications are off or not permitted, are ignored
    // without any network call.
    if (rawPayload == null || rawPayload.length > 16384 || !SessionStore.enabled(context) || !permitted(context)) return;
    long messageId;
    try {
      messageId = new JSONObject(new String(rawPayload, StandardCharsets.UTF_8)).getLong("id");
      // The payload must be JSON whose id is a positive long; anything else is dropped.
      if (messageId <= 0L) return;
    } catch (Exception ignored) {
      return;
    }
    // Only one verification at a time; the flag must be released on every path from here on.
    if (!checkingPush.compareAndSet(false, true)) return;
    // The application context outlives the caller, since the check runs on its own thread.
    Context appContext = context.getApplicationContext();
    String token = SessionStore.token(appContext);
    String server = SessionStore.server(appContext);
    if (token.isEmpty() || server.isEmpty() || UpdateManager.blocked(appContext)) {
      // Released here because the thread whose finally would release it is never started.
      checkingPush.set(false);
      return;
    }
    // Confirm the pushed id with the server before showing anything.
    new Thread(() -> {
      HttpURLConnection http = null;
      try {
        // Asking for items after id minus one with no wait returns at once; for a pushed id of 42
        // the request uses after=41, and only the item whose id is exactly 42 is shown.
        URL url = new URL(server + "/api/notifications/poll?after=" +
          (messageId - 1L) + "&wait=0");
        http = (HttpURLConnection) url.openConnection();
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(15000);
        http.setReadTimeout(15000);
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setRequestProperty("Accept", "application/json");
        UpdateManager.headers(http);
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        JSONObject body = new JSONObject(read(http.getInputStream()));
        JSONArray list = body.optJSONArray("notifications");
        // The session may have changed during the request; results from the old one are discarded.
        if (list == null || !token.equals(SessionStore.token(appContext)) || !server.equals(SessionStore.server(appContext))) return;
        for (int index = 0; index < list.length(); index++) {
          JSONObject item = list.optJSONObject(index);
          if (item != null && item.optLong("id", 0L) == messageId) {
            showMessage(appContext, item);
            return;
          }
        }
      } catch (Exception ignored) {
      } finally {
        if (http != null) http.disconnect();
        // Released after every outcome of the thread, including errors and non-200 responses.
        checkingPush.set(false);
      }
    }, "cyvaria-push-verification").start();
  }

  /**
   * Static synchronized, so the poll worker and a push verification thread never post at the same
   * time.
   */
  private static synchronized void showMessage(Context context, JSONObject item) {
    // Checked again because permission or settings may have changed while the request was running.
    if (!permitted(context) || !SessionStore.enabled(context)) return;
    channels(context);
    String id = item.optString("id", "");
    // The id drives both the PendingIntent request code and the notification id, so items without
    // one are skipped.
    if (id.isEmpty()) return;
    String type = item.optString("type", "");
    String title = item.optString("title", "游伴新消息");
    String body = item.optString("body", "有新的游戏与客服消息，打开查看。");
    // For the player role, ticket and reply items get fixed wording in place of the server's title
    // and body.
    if ("player".equals(SessionStore.prefs(context).getString("role", ""))
      && (type.contains("ticket") || type.contains("reply"))) {
      title = "游伴 · 客服新回复";
      body = "你的问题有新的进展，请打开游伴查看。";
    }
    // A request code per message id keeps each notification's extras separate under
    // FLAG_UPDATE_CURRENT.
    PendingIntent open = PendingIntent.getActivity(context, id.hashCode(),
      new Intent(context, MainActivity.class)
        .putExtra("open_notifications", true)
        .putExtra("notification_path", SessionStore.notificationPath(context, item.optString("url", null)))
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification message = new Notification.Builder(context, MESSAGES)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title.length() > 80 ? title.substring(0, 80) : title)
      .setContentText(body.length() > 200 ? body.substring(0, 200) : body)
      .setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(open)
      .setCategory(Notification.CATEGORY_MESSAGE).build();
    context.getSystemService(NotificationManager.class)
      .notify((id.hashCode() & 0x3fffffff) + 10000, message);
  }

  /**
   * Posted from the worker after a 426; the tap opens the app asking it to check for updates.
   */
  private void showUpdateRequired() {
    if (!permitted(this)) return;
    PendingIntent open = PendingIntent.getActivity(this, 7002,
      new Intent(this, MainActivity.class)
        .putExtra("check_updates", true)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // A fixed id, so repeated 426 responses replace one notice instead of stacking.
    getSystemService(NotificationManager.class).notify(7002, new Notification.Builder(this, MESSAGES)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(UPDATE_TITLE)
      .setContentText(UPDATE_TEXT)
      .setContentIntent(open).setAutoCancel(true).build());
  }

  /**
   * Reads the whole stream as UTF-8 and closes it; more than 1 MB in total fails before the
   * overflowing chunk is written.
   */
  private static String read(java.io.InputStream raw) throws Exception {
    try (java.io.InputStream stream = raw; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        if (out.size() + count > 1024 * 1024) throw new java.io.IOException("Response too large");
        out.write(buffer, 0, count);
      }
      return out.toString("UTF-8");
    }
  }

  @Override public void onDestroy() {
    // Clearing running first makes poll's catch break and its closing block skip the reset and
    // stop, which this method already does.
    running.set(false);
    active = false;
    connected = false;
    HttpURLConnection current = connection;
    // Disconnecting unblocks a read that could wait up to 35 s, and the interrupt ends a backoff
    // sleep.
    if (current != null) current.disconnect();
    Thread thread = worker;
    if (thread != null) thread.interrupt();
    // Passing true also removes the ongoing connection notice.
    stopForeground(true);
    super.onDestroy();
  }

  /**
   * Started only; binding is not supported.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
