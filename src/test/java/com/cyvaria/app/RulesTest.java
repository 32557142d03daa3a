package com.cyvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: link reduction, server binding and the version block. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private static final String SERVER = BuildConfig.DEFAULT_SERVER_URL;
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = SessionStore.prefs(app);

  @Test public void notificationPathKeepsKnownViewsWithCheckedIds() {
    assertEquals("/?view=channels&game=g1&post=p2",
      SessionStore.notificationPath(app, SERVER + "/?post=p2&game=g1&view=channels"));
    assertEquals("/?view=channels&game=g1", SessionStore.notificationPath(app, "/?view=channels&game=g1"));
    assertEquals("/?view=community&group=g_1", SessionStore.notificationPath(app, "/?view=community&group=g_1"));
    assertEquals("/?view=feedback&ticket=a-1", SessionStore.notificationPath(app, "/?view=feedback&ticket=a-1"));
    String[] refused = { null, "/?view=feedback&ticket=" + "a".repeat(2048), "//evil.example/?view=feedback&ticket=a",
      "view=feedback&ticket=a", "https://evil.example/?view=feedback&ticket=a", "http://localhost/?view=feedback&ticket=a",
      SERVER + "/other?view=feedback&ticket=a", SERVER + "/?view=feedback&ticket=a#top",
      "/?view=feedback&ticket=a&ticket=b", "/?view=feedback&ticket=a&extra=1", "/?view=feedback&ticket=bad%20id",
      "/?view=channels&post=p2", "/?view=channels&game=g1&post=", "/?view=community", "/?view=admin" };
    for (String raw : refused) {
      assertEquals(String.valueOf(raw), "/?view=notifications", SessionStore.notificationPath(app, raw));
    }
  }

  @Test public void bindingKeepsTheSameOriginAndCarriesItsUpdateKeys() {
    String spelled = SERVER.toUpperCase() + "/";
    prefs.edit().putString("server", spelled).putString("token", "token-1")
      .putString("updatePolicy:" + spelled, "{\"message\":\"m\"}").putString("updateBlockedServer", spelled).commit();
    assertFalse(SessionStore.bindOfficialServer(app));
    assertEquals(SERVER, prefs.getString("server", ""));
    assertEquals("token-1", SessionStore.token(app));
    assertEquals("{\"message\":\"m\"}", prefs.getString("updatePolicy:" + SERVER, ""));
    assertEquals(SERVER, prefs.getString("updateBlockedServer", ""));
    // A policy already under the canonical key wins over the carried one.
    prefs.edit().putString("server", spelled).putString("updatePolicy:" + SERVER, "{\"message\":\"new\"}").commit();
    SessionStore.bindOfficialServer(app);
    assertEquals("{\"message\":\"new\"}", prefs.getString("updatePolicy:" + SERVER, ""));
    // Another origin leaves the session void until the web reset is completed.
    prefs.edit().putString("server", "https://old.example").commit();
    assertTrue(SessionStore.bindOfficialServer(app));
    assertTrue(SessionStore.bindOfficialServer(app));
    assertEquals("", SessionStore.token(app));
    SessionStore.completeWebReset(app);
    assertFalse(SessionStore.bindOfficialServer(app));
  }

  @Test public void blockHoldsForThisServerAndTheRefusedVersionOnly() {
    assertFalse(UpdateManager.blocked(app));
    UpdateManager.requireUpgrade(app);
    assertTrue(UpdateManager.blocked(app));
    prefs.edit().putString("updateBlockedServer", "https://old.example").commit();
    assertFalse(UpdateManager.blocked(app));
    // A newer build than the refused one lifts the block.
    prefs.edit().putString("updateBlockedServer", SERVER)
      .putInt("updateBlockedVersion", BuildConfig.VERSION_CODE - 1).commit();
    assertFalse(UpdateManager.blocked(app));
  }
}
