package app.dortaza.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.CapConfig;

import dortaza.stubs.AndroidKeyStoreStandIn;
import dortaza.stubs.BackendStandIn;
import dortaza.stubs.WebViewStandIn;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts MainActivity as Android does, with the stand-ins, and plays the other parts: the app's web
 * page (plugin calls through Capacitor's bridge, as its JS sends them), the WhatsApp Web page
 * (messages and page loads of the hidden WebView) and the backend's own side. Used by the start
 * and the tests.
 */
final class AppDriver implements AutoCloseable {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /** The backend stand-in at the configured address, or null when it was not started. */
  final BackendStandIn backend;
  /** Every message the bridge sent back to the web page; stateChanged events carry callbackId "events". */
  final List<JSONObject> answers = new ArrayList<>();
  private int calls;
  private final JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
    @Override
    public void postMessage(String message) {
      try {
        answers.add(new JSONObject(message));
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }

    @Override
    public void postMessage(byte[] message) {}
  };

  AppDriver(boolean withBackend, String... tokens) throws Exception {
    AndroidKeyStoreStandIn.install();
    WebViewStandIn.reset();
    if (withBackend) {
      URI url = URI.create(CapConfig.loadDefault(RuntimeEnvironment.getApplication())
        .getPluginConfiguration("DortazaWhatsApp").getString("backendUrl"));
      backend = new BackendStandIn(url.getHost(), url.getPort(), tokens);
    } else {
      backend = null;
    }
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    send("events", "addListener", new JSONObject().put("eventName", "stateChanged"));
  }

  /** Calls a plugin method as the web page does and returns its answer, or null while it is open. */
  JSONObject call(String method, JSONObject options) throws Exception {
    return answer(request(method, options));
  }

  /** Calls a plugin method as the web page does and returns the call's callback id. */
  String request(String method, JSONObject options) throws Exception {
    final String id = "c" + (++calls);
    send(id, method, options);
    return id;
  }

  /** Configures tenant t1, user u1 with this token, connects and loads WhatsApp Web once there is a view. */
  void connect(String token) throws Exception {
    call("configure", new JSONObject().put("tenantId", "t1").put("userId", "u1").put("token", token).put("owner", true));
    call("connect", new JSONObject());
    if (pageView() != null) load("https://web.whatsapp.com/");
  }

  /** The last script evaluated in the hidden page. */
  String lastScript() {
    return (String) WebViewStandIn.scripts.get(WebViewStandIn.scripts.size() - 1)[1];
  }

  /** The latest answer to the call with this callback id, or null. */
  JSONObject answer(String id) {
    for (int i = answers.size() - 1; i >= 0; i--) {
      if (id.equals(answers.get(i).optString("callbackId"))) return answers.get(i);
    }
    return null;
  }

  /** The data of the latest stateChanged event. */
  JSONObject state() {
    return answer("events").optJSONObject("data");
  }

  private void send(String id, String method, JSONObject options) throws Exception {
    WebViewStandIn.listeners.get(bridgeView()).get("androidBridge").onPostMessage(bridgeView(),
      new WebMessageCompat(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "DortazaWhatsApp")
        .put("methodName", method).put("options", options).toString()),
      Uri.parse("https://localhost"), true, reply);
    settle();
  }

  WebView bridgeView() {
    return activity.getBridge().getWebView();
  }

  /** The hidden WhatsApp Web view, or null when the plugin has none. */
  WebView pageView() {
    for (Map.Entry<WebView, Map<String, WebViewCompat.WebMessageListener>> entry : WebViewStandIn.listeners.entrySet()) {
      if (entry.getValue().containsKey("DortazaWhatsApp")) return entry.getKey();
    }
    return null;
  }

  /** Posts a message as the WhatsApp Web page does, from its main frame. */
  void page(JSONObject message) {
    WebViewStandIn.listeners.get(pageView()).get("DortazaWhatsApp").onPostMessage(pageView(), new WebMessageCompat(message.toString()),
      Uri.parse("https://web.whatsapp.com"), true, reply);
    settle();
  }

  /** The hidden WebView's page-started and page-finished callbacks for this URL. */
  void load(String url) {
    final WebView view = pageView();
    final WebViewClient client = shadowOf(view).getWebViewClient();
    client.onPageStarted(view, url, null);
    settle();
    client.onPageFinished(view, url);
    settle();
  }

  void lifecycle(String step) {
    if ("pause".equals(step)) controller.pause();
    else if ("resume".equals(step)) controller.resume();
    else if ("destroy".equals(step)) controller.pause().stop().destroy();
    else throw new IllegalArgumentException(step);
    settle();
  }

  /** Dispatches window insets to the content view and returns what its children get. */
  WindowInsetsCompat insets(Insets system, Insets keyboard, boolean keyboardVisible) {
    final View content = activity.findViewById(android.R.id.content);
    final WindowInsetsCompat result = ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), system)
      .setInsets(WindowInsetsCompat.Type.ime(), keyboard)
      .setVisible(WindowInsetsCompat.Type.ime(), keyboardVisible)
      .build());
    settle();
    return result;
  }

  /** Moves Android's clock (the loopers' timers; the wall clock is not moved). */
  void waitFor(long millis) {
    for (long step = 0; step < millis; step += 100) {
      ShadowLooper.idleMainLooper(Math.min(100, millis - step), TimeUnit.MILLISECONDS);
      settle();
    }
  }

  /** Runs every looper until none has work due: plugin threads, the worker's and the main one. */
  void settle() {
    for (int quiet = 0; quiet < 2; ) {
      boolean idle = true;
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        idle &= shadowOf(looper).isIdle();
        if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
      quiet = idle ? quiet + 1 : 0;
    }
  }

  @Override
  public void close() {
    if (backend != null) backend.close();
  }
}
