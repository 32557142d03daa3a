package com.cyvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvaria.stub.StubServer;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** One test for each thing the app does; those that need the server run against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private static final String SERVER = BuildConfig.DEFAULT_SERVER_URL;
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ServiceController<?>> services = new ArrayList<>();
  private HttpsServer server;

  @After public void stop() throws Exception {
    for (ServiceController<?> service : services) service.destroy();
    awaitThreadsGone("cyvaria-notification-connection");
    awaitThreadsGone("cyvaria-push-verification");
    if (server != null) server.stop(0);
  }

  @Test public void pushStartsOnlyWithConsent() {
    login("player");
    app.onCreate();
    assertTrue(ShadowLog.getLogsForTag("PushManager").isEmpty());
    SessionStore.prefs(app).edit().putBoolean("getuiConsent", true).commit();
    app.onCreate();
    assertEquals(1, ShadowLog.getLogsForTag("PushManager").size());
  }

  @Test public void anotherOriginIsWipedAndTheServerShown() {
    SessionStore.prefs(app).edit().putString("server", "https://old.example").putString("token", "old").commit();
    CookieManager.getInstance().setCookie(SERVER, "sid=old");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertFalse(SessionStore.prefs(app).contains("token"));
    assertNull(CookieManager.getInstance().getCookie(SERVER));
    assertFalse(SessionStore.bindOfficialServer(app));
    WebView web = web(activity);
    assertEquals(SERVER + "/", shadowOf(web).getLastLoadedUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, SERVER + "/?view=notifications"));
    assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/help"));
    Intent outside = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://elsewhere.example/help", outside.getDataString());
  }

  @Test public void pageHandsOverTheSession() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.Bridge page = bridge(activity);
    ShadowApplication shadow = shadowOf(app);
    page.setSession("token-1", "player");
    page.setNotifications(true);
    page.setPushConsent(true);
    assertEquals("token-1", SessionStore.token(app));
    assertTrue(SessionStore.enabled(app));
    assertTrue(SessionStore.prefs(app).getBoolean("getuiConsent", false));
    assertEquals(NotificationConnectionService.class.getName(),
      shadow.getNextStartedService().getComponent().getClassName());
    assertEquals("{\"active\":false,\"connected\":false}", page.connectionState());
    while (shadow.getNextStoppedService() != null) {
      // Drains the stops from before the session.
    }
    page.setSession("", null);
    assertEquals("", SessionStore.token(app));
    assertFalse(SessionStore.enabled(app));
    assertNotNull(shadow.getNextStoppedService());
  }

  @Test public void eachNewItemIsPostedThenTheCursorMoves() throws Exception {
    serve(8, "[{\"id\":1,\"type\":\"ticket_reply\",\"title\":\"工单\",\"body\":\"细节\",\"url\":\"/?view=feedback&ticket=t1\"},"
      + "{\"id\":2,\"type\":\"community\",\"title\":\"新帖子\",\"body\":\"小组有新帖子\",\"url\":\"/?view=community&group=g1\"}]");
    login("player");
    start(null);
    await(() -> "2".equals(SessionStore.prefs(app).getString("cursor", "")));
    Notification ticket = notices().getNotification(noticeId("1"));
    assertEquals("游伴 · 客服新回复", ticket.extras.getString(Notification.EXTRA_TITLE));
    Notification post = notices().getNotification(noticeId("2"));
    assertEquals("新帖子", post.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("/?view=community&group=g1",
      shadowOf(post.contentIntent).getSavedIntent().getStringExtra("notification_path"));
  }

  @Test public void stopFromTheOngoingNotice() {
    login("admin");
    ServiceController<NotificationConnectionService> running = start(null);
    Notification notice = shadowOf(running.get()).getLastForegroundNotification();
    Intent stop = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
    ServiceController<NotificationConnectionService> stopped = start(stop);
    assertFalse(SessionStore.enabled(app));
    assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
  }

  @Test public void refusedVersionBlocksUntilUpdated() throws Exception {
    serve(9, "[{\"id\":1,\"type\":\"community\",\"title\":\"新帖子\",\"body\":\"正文\"}]");
    login("admin");
    SessionStore.prefs(app).edit().putBoolean("getuiConsent", true).commit();
    start(null);
    await(() -> notices().getNotification(7002) != null);
    assertTrue(UpdateManager.blocked(app));
    assertEquals("请更新到新版",
      new JSONObject(SessionStore.prefs(app).getString("updatePolicy:" + SERVER, "{}")).getString("message"));
    // While blocked, the service, push checks and the push start stay off.
    assertTrue(shadowOf(start(null).get()).isStoppedBySelf());
    push().onReceiveMessageData(app, new GTTransmitMessage("{\"id\":1}".getBytes(StandardCharsets.UTF_8)));
    awaitThreadsGone("cyvaria-push-verification");
    assertNull(notices().getNotification(noticeId("1")));
    app.onCreate();
    assertTrue(ShadowLog.getLogsForTag("PushManager").isEmpty());
    Intent tap = shadowOf(notices().getNotification(7002).contentIntent).getSavedIntent();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("请更新到新版", shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://localhost/cyvaria.apk", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void refusedCredentialsEndTheSession() throws Exception {
    serve(8, "[]");
    login("admin");
    SessionStore.prefs(app).edit().putString("token", "revoked").commit();
    ServiceController<NotificationConnectionService> service = start(null);
    await(() -> !SessionStore.enabled(app));
    assertFalse(SessionStore.prefs(app).contains("token"));
    await(() -> shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void pushClientIdReachesThePage() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    push().onReceiveClientId(app, "cid-42");
    assertEquals("cid-42", bridge(activity).pushClientId());
  }

  @Test public void pushShowsOnlyIdsTheServerConfirms() throws Exception {
    serve(8, "[{\"id\":5,\"type\":\"community\",\"title\":\"新帖子\",\"body\":\"正文\"}]");
    login("admin");
    for (String payload : new String[] { "{\"id\":6}", "not json", "{\"id\":0}" }) {
      push().onReceiveMessageData(app, new GTTransmitMessage(payload.getBytes(StandardCharsets.UTF_8)));
      awaitThreadsGone("cyvaria-push-verification");
    }
    assertTrue(notices().getAllNotifications().isEmpty());
    push().onReceiveMessageData(app, new GTTransmitMessage("{\"id\":5}".getBytes(StandardCharsets.UTF_8)));
    await(() -> notices().getNotification(noticeId("5")) != null);
    SessionStore.prefs(app).edit().putBoolean("notifications", false).commit();
    app.getSystemService(NotificationManager.class).cancelAll();
    push().onReceiveMessageData(app, new GTTransmitMessage("{\"id\":5}".getBytes(StandardCharsets.UTF_8)));
    awaitThreadsGone("cyvaria-push-verification");
    assertTrue(notices().getAllNotifications().isEmpty());
  }

  @Test public void pushTapOpensAKnownView() {
    String messageUrl = SERVER + "/?view=community&group=g1";
    push().onNotificationMessageClicked(app, new GTNotificationMessage("{\"url\":\"/?view=feedback&ticket=t1\"}", messageUrl));
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("/?view=feedback&ticket=t1", open.getStringExtra("notification_path"));
    push().onNotificationMessageClicked(app, new GTNotificationMessage("not json", messageUrl));
    assertEquals("/?view=community&group=g1", shadowOf(app).getNextStartedActivity().getStringExtra("notification_path"));
    push().onNotificationMessageClicked(app, new GTNotificationMessage(null, "https://elsewhere.example/?view=feedback&ticket=t1"));
    assertEquals("/?view=notifications", shadowOf(app).getNextStartedActivity().getStringExtra("notification_path"));
  }

  @Test public void notificationTapLoadsItsPath() {
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, tap("/?view=channels&game=g1&post=p2")).setup();
    assertEquals(SERVER + "/?view=channels&game=g1&post=p2", shadowOf(web(screen.get())).getLastLoadedUrl());
    screen.newIntent(tap("/?view=feedback&ticket=t9"));
    assertEquals(SERVER + "/?view=feedback&ticket=t9", shadowOf(web(screen.get())).getLastLoadedUrl());
  }

  @Test public void manageOpensTheSystemSettings() {
    Intent manage = new Intent(app, MainActivity.class).putExtra("notification_settings", true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, manage).setup().get();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test public void serverAddressCheck() {
    assertEquals("https://cyvaria.example:8443", SessionStore.normalizeServer(" HTTPS://Cyvaria.Example:8443/ "));
    assertTrue(OfficialServerPolicy.sameOrigin("https://CYVARIA.example/", "https://cyvaria.example"));
    assertFalse(OfficialServerPolicy.sameOrigin("https://cyvaria.example", "https://cyvaria.example:444"));
    assertFalse(OfficialServerPolicy.sameOrigin("http://cyvaria.example", "http://cyvaria.example"));
    assertFalse(OfficialServerPolicy.sameOrigin("", ""));
    assertEquals("请输入服务器 HTTPS 地址。", refusal(null));
    for (String refused : new String[] { "", "http://cyvaria.example", "https://user@cyvaria.example",
      "https://cyvaria.example/app", "https://cyvaria.example/?a=1", "https://cyvaria.example/#top",
      "https://cyvaria.example:0", "https://cyvaria.example:70000" }) {
      assertEquals(refused, "请输入完整 HTTPS 域名地址，不含账号、路径、查询参数或片段。", refusal(refused));
    }
  }

  private static String refusal(String raw) {
    try {
      return "accepted " + SessionStore.normalizeServer(raw);
    } catch (IllegalArgumentException refused) {
      return refused.getMessage();
    }
  }

  private void login(String role) {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    SessionStore.prefs(app).edit().putString("server", SERVER).putString("token", "token-1")
      .putString("role", role).putBoolean("notifications", true).commit();
  }

  private void serve(int minVersionCode, String notifications) throws Exception {
    Path data = Files.createTempFile("stub-server", ".json");
    data.toFile().deleteOnExit();
    Files.writeString(data, "{\"token\":\"token-1\",\"minVersionCode\":" + minVersionCode
      + ",\"update\":{\"message\":\"请更新到新版\",\"url\":\"https://localhost/cyvaria.apk\"},"
      + "\"notifications\":" + notifications + "}");
    server = StubServer.start(Uri.parse(SERVER).getPort(), data, Path.of(System.getProperty("stub.keystore")));
  }

  private ServiceController<NotificationConnectionService> start(Intent intent) {
    ServiceController<NotificationConnectionService> service =
      Robolectric.buildService(NotificationConnectionService.class, intent).create().startCommand(0, 1);
    services.add(service);
    return service;
  }

  private CyvariaPushIntentService push() {
    return Robolectric.buildService(CyvariaPushIntentService.class).create().get();
  }

  private Intent tap(String path) {
    return new Intent(app, MainActivity.class).putExtra("open_notifications", true).putExtra("notification_path", path);
  }

  private ShadowNotificationManager notices() {
    return shadowOf(app.getSystemService(NotificationManager.class));
  }

  private static int noticeId(String id) {
    return (id.hashCode() & 0x3fffffff) + 10000;
  }

  private static WebView web(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static MainActivity.Bridge bridge(MainActivity activity) {
    return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("CyvariaApp");
  }

  /** Checks again every 50 ms, for at most 20 s. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int round = 0; round < 400 && !condition.getAsBoolean(); round++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  private static void awaitThreadsGone(String name) throws InterruptedException {
    await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> name.equals(thread.getName())));
  }
}
