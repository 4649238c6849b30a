/*
 * Drives the plugin through AppDriver with the backend running and the known token "owner-token".
 * The tests cover configure and connect refusals, building the hidden view, how page states and
 * messages turn into the status, the pairing-code flow with its timeouts and cancellation, stop,
 * disconnect with its profile handling, and the activity lifecycle. Each test reads answers by
 * callback id and the latest stateChanged data through AppDriver.
 */
package app.dortaza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import androidx.webkit.WebMessageCompat;

import dortaza.stubs.WebViewStandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  private static final String TOKEN = "owner-token";

  /**
   * This returns null for error answers, which carry "error" instead of "data".
   */
  private static JSONObject data(JSONObject answer) {
    return answer.optJSONObject("data");
  }

  private static JSONObject state(String status) throws Exception {
    return new JSONObject().put("type", "state").put("status", status);
  }

  /**
   * Formats a UTC timestamp fromNow milliseconds past the wall clock. AppDriver.waitFor moves only
   * the looper timers and leaves this clock alone.
   */
  private static String expiry(long fromNow) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(System.currentTimeMillis() + fromNow));
  }

  /**
   * Takes the first quoted string of 36 lowercase hex digits and dashes in the script, which is
   * the form of a UUID. The test fails when the script has none.
   */
  private static String requestId(String script) {
    Matcher matcher = Pattern.compile("\"([0-9a-f-]{36})\"").matcher(script);
    assertTrue(script, matcher.find());
    return matcher.group(1);
  }

  @Test
  public void configureGetStateAndHide() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      // Without a token, configure fails with OWNER_REQUIRED even though owner is true.
      JSONObject refused = app.call("configure", new JSONObject().put("tenantId", "t1").put("userId", "u1").put("owner", true));
      assertEquals("OWNER_REQUIRED", refused.getJSONObject("error").getString("message"));
      JSONObject configured = data(app.call("configure", new JSONObject().put("tenantId", "t1").put("userId", "u1").put("token", TOKEN).put("owner", true)));
      assertEquals("t1", configured.getString("tenantId"));
      assertEquals("disconnected", configured.getString("status"));
      JSONObject current = data(app.call("getState", new JSONObject()));
      assertEquals("t1", current.getString("tenantId"));
      // hide answers with the same state that getState returned.
      assertEquals(current.toString(), data(app.call("hide", new JSONObject())).toString());
    }
  }

  @Test
  public void connectBuildsTheHiddenViewAndInjectsTheRuntime() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      // Calling connect before configure is refused in the same way as a configure without a
      // token.
      assertEquals("OWNER_REQUIRED", app.call("connect", new JSONObject()).getJSONObject("error").getString("message"));
      app.connect(TOKEN);
      String installation = app.activity.getSharedPreferences("dortaza.whatsapp.local", 0).getString("installation", null);
      // The first profile set uses index 0 together with the tenant, the user and this
      // installation's identifier.
      assertEquals(LocalWhatsAppPolicy.profileName("t1", "u1", installation, 0), WebViewStandIn.profilesSet.get(0));
      assertEquals("https://web.whatsapp.com/", shadowOf(app.pageView()).getLastLoadedUrl());
      assertTrue(app.pageView().getSettings().getJavaScriptEnabled());
      assertTrue(app.lastScript().startsWith("if (!window.WPP) {"));
      assertTrue(app.lastScript().contains("window.DortazaWA = {"));
      // The status stays "connecting" because the page has not reported any state yet. Even so,
      // authorized is already true once connect has settled.
      assertEquals("connecting", app.state().getString("status"));
      assertTrue(app.state().getBoolean("authorized"));
    }
  }

  @Test
  public void pageStatesBecomeTheStatusAndBadMessagesAreDropped() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      app.connect(TOKEN);
      app.page(state("qr").put("qr", "2@qrtext"));
      assertEquals("qr", app.state().getString("status"));
      assertEquals("2@qrtext", app.state().getString("qr"));
      // This is the answer count before the three messages that follow, none of which may add an
      // event.
      int events = app.answers.size();
      app.page(state("sleeping"));
      // This message comes from a different origin, so it is dropped.
      WebViewStandIn.listeners.get(app.pageView()).get("DortazaWhatsApp").onPostMessage(app.pageView(),
        new WebMessageCompat(state("ready").toString()), Uri.parse("https://evil.example"), true, null);
      // This message comes from a frame that is not the main frame (isMainFrame is false), so it
      // is also dropped.
      WebViewStandIn.listeners.get(app.pageView()).get("DortazaWhatsApp").onPostMessage(app.pageView(),
        new WebMessageCompat(state("ready").toString()), Uri.parse("https://web.whatsapp.com"), false, null);
      assertEquals(events, app.answers.size());
      app.page(state("ready").put("phone", "4915112345678"));
      assertEquals("ready", app.state().getString("status"));
      assertEquals("4915112345678", app.state().getString("phone"));
      // Moving to the ready state drops the earlier qr text.
      assertFalse(app.state().has("qr"));
    }
  }

  @Test
  public void pairingCodeIsCheckedPublishedAndCleared() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      app.connect(TOKEN);
      app.page(state("qr").put("qr", "2@qrtext"));
      // A phone number that is too short is answered successfully, with pairingErrorCode in the
      // data rather than an error.
      assertEquals("INVALID_PHONE", data(app.call("requestPairingCode", new JSONObject().put("phone", "12"))).getString("pairingErrorCode"));
      final String pending = app.request("requestPairingCode", new JSONObject().put("phone", "+49 (151) 123-45678"));
      assertNull(app.answer(pending));
      // Formatting characters are removed from the number before it is placed into the page
      // script.
      assertTrue(app.lastScript().contains("pairingCode(\"4915112345678\""));
      final String first = requestId(app.lastScript());
      // While one request is still open, a second request is refused with BUSY as an error.
      assertEquals("BUSY", app.call("requestPairingCode", new JSONObject().put("phone", "4915112345678")).getJSONObject("error").getString("message"));
      // An expiry beyond 65 s is refused.
      app.page(new JSONObject().put("type", "pairingCode").put("requestId", first).put("code", "ab12cd34").put("expiresAt", expiry(70_000)));
      // The first call, which was still open, settles with the error code here.
      assertEquals("PAIRING_UNAVAILABLE", data(app.answer(pending)).getString("pairingErrorCode"));

      String id = app.request("requestPairingCode", new JSONObject().put("phone", "4915112345678"));
      app.page(new JSONObject().put("type", "pairingCode").put("requestId", requestId(app.lastScript())).put("code", "ab12cd34").put("expiresAt", expiry(1000)));
      JSONObject issued = data(app.answer(id));
      // The code is returned in upper case.
      assertEquals("AB12CD34", issued.getString("pairingCode"));
      assertTrue(issued.has("pairingExpiresAt"));
      // The expiry is 1000 ms ahead on the wall clock, so the test sleeps for real and then
      // advances the loopers so a timer can remove the code from the state.
      Thread.sleep(1100);
      app.waitFor(1100);
      assertFalse(app.state().has("pairingCode"));

      id = app.request("requestPairingCode", new JSONObject().put("phone", "4915112345678"));
      app.page(new JSONObject().put("type", "pairingCode").put("requestId", requestId(app.lastScript())).put("errorCode", "RATE_LIMITED"));
      assertEquals("RATE_LIMITED", data(app.answer(id)).getString("pairingErrorCode"));

      id = app.request("requestPairingCode", new JSONObject().put("phone", "4915112345678"));
      // If the page never answers, the open call settles after the loopers advance 35 s.
      app.waitFor(35_000);
      assertEquals("PAIRING_TIMEOUT", data(app.answer(id)).getString("pairingErrorCode"));
    }
  }

  @Test
  public void cancelPairingCodeSettlesWithThePageAnswer() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      app.connect(TOKEN);
      app.page(state("qr"));
      final String request = app.request("requestPairingCode", new JSONObject().put("phone", "4915112345678"));
      final String cancel = app.request("cancelPairingCode", new JSONObject());
      // Cancelling settles the open request at once without a code. The cancel call itself stays
      // open until the page confirms.
      assertFalse(data(app.answer(request)).has("pairingCode"));
      assertNull(app.answer(cancel));
      assertTrue(app.lastScript().contains("window.DortazaWA.cancelPairingCode(id)"));
      app.page(new JSONObject().put("type", "pairingCode").put("requestId", requestId(app.lastScript())).put("ok", true));
      // The confirmed cancel answers with the current state, which is still "qr".
      assertEquals("qr", data(app.answer(cancel)).getString("status"));
    }
  }

  @Test
  public void stopTearsTheContextDown() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      app.connect(TOKEN);
      JSONObject stopped = data(app.call("stop", new JSONObject()));
      assertEquals("disconnected", stopped.getString("status"));
      // stop clears the configured tenant and removes the hidden view.
      assertFalse(stopped.has("tenantId"));
      assertNull(app.pageView());
    }
  }

  @Test
  public void disconnectLogsOutWipesTheProfileAndRetiresIt() throws Exception {
    String first;
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      app.connect(TOKEN);
      first = WebViewStandIn.profilesSet.get(0);
      app.call("disconnect", new JSONObject());
      assertTrue(app.lastScript().contains("window.DortazaWA.logout()"));
      // Once the page confirms the logout, the profile is wiped and the worker is removed from the
      // backend.
      app.page(new JSONObject().put("type", "localLogout").put("ok", true));
      assertEquals("disconnected", app.state().getString("status"));
      assertFalse(app.state().has("errorCode"));
      assertEquals(first, WebViewStandIn.profilesWiped.get(0));
      assertTrue(app.backend.log.stream().anyMatch(line -> line.startsWith("DELETE /whatsapp/workers/")));

      app.connect(TOKEN);
      // Reconnecting after a disconnect sets a profile name that differs from the first one.
      assertFalse(first.equals(WebViewStandIn.profilesSet.get(1)));
      app.call("disconnect", new JSONObject());
      // This time the page never answers the logout, so after 8000 ms of looper time the state
      // carries DISCONNECT_INCOMPLETE.
      app.waitFor(8000);
      assertEquals("DISCONNECT_INCOMPLETE", app.state().getString("errorCode"));
      app.lifecycle("destroy");
    }
    try (AppDriver next = new AppDriver(false)) {
      // A later start of the app deletes the first profile.
      assertTrue(WebViewStandIn.profilesDeleted.contains(first));
    }
  }

  @Test
  public void pauseResumeAndDestroy() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      app.connect(TOKEN);
      app.lifecycle("pause");
      // Pausing stops the worker, and resuming opens a new authorized session that is idle.
      assertEquals("paused", app.state().getString("status"));
      assertEquals("stopped", app.state().getString("workerStatus"));
      app.lifecycle("resume");
      assertTrue(app.state().getBoolean("authorized"));
      assertEquals("idle", app.state().getString("workerStatus"));
      int events = app.answers.size();
      app.lifecycle("destroy");
      app.waitFor(2000);
      // After destroy, 2000 ms of looper time passes without any new event, so the worker and the
      // plugin no longer send anything.
      assertEquals(events, app.answers.size());
    }
  }
}
