/*
 * Runs WhatsApp Web inside a hidden WebView and links it to a LocalWhatsAppWorker so the app can
 * send text and PDF messages from the owner's own account. Every plugin method and worker callback
 * posts its body to the main looper, so all fields are read and written on one thread. A
 * `generation` counter is bumped each time the tenant context is torn down. Delayed tasks, page
 * callbacks and the message listener capture it and drop their work once it changes. Control runs
 * from configure and the worker's authorized state to createView, which injects the runtime script
 * on page load. Page messages then pass through receive to the worker, and worker commands return
 * through executeCommand to the page. Every state change ends in publish, which sends a snapshot
 * to JS listeners.
 */
package app.dortaza.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Exposed to JavaScript under the plugin name DortazaWhatsApp.
 */
@CapacitorPlugin(name = "DortazaWhatsApp")
public class DortazaWhatsAppPlugin extends Plugin {
  /**
   * Serialises all state access and WebView calls onto the UI thread. WebView requires the UI
   * thread, and no field here is synchronised.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private SharedPreferences prefs;
  private WebView webView;
  private FrameLayout host;
  private LocalWhatsAppWorker worker;
  private Profile profile;
  /**
   * A random UUID persisted in prefs and folded into every profile name and scope key, so separate
   * installations never share a profile name.
   */
  private String installationId;
  /**
   * Source of the bundled runtime.js asset. It is read lazily, once, in createView and re-injected
   * after every allowed page load.
   */
  private String runtime;
  /**
   * One of disconnected, unsupported, starting, connecting, qr, authenticated, ready, error or
   * paused.
   */
  private String status = "disconnected";
  private String errorCode;
  private String tenantId;
  private String userId;
  private String phone;
  private String qr;
  private String pairingCode;
  /**
   * Correlates a page reply with the pending pairingCall. Replies carrying any other requestId are
   * ignored.
   */
  private String pairingRequestId;
  /**
   * At most one pairing call is held at a time. While it is set, requestPairingCode rejects with
   * BUSY.
   */
  private PluginCall pairingCall;
  private String pairingExpiresAt;
  private String pairingErrorCode;
  /**
   * Epoch millis at which pairingCode stops being published; 0 when no code is held.
   */
  private long pairingUntil;
  private String profileName;
  /**
   * Session id last reported by the worker. Worker commands must carry the same value to be
   * executed.
   */
  private String runtimeSessionId;
  /**
   * Holds only workerStatus, workerError, queuePending and queueUncertain copied from the worker,
   * for snapshot and the uncertain checks.
   */
  private JSONObject workerState = new JSONObject();
  private long generation;
  private boolean supported;
  private boolean enabled;
  private boolean owner;
  private boolean authorized;
  private boolean foreground;
  /**
   * True from disconnect until finishDisconnect's completion callback. While set, connect and
   * further disconnects fail and page events other than localLogout are dropped.
   */
  private boolean disconnecting;
  /**
   * Set directly rather than posted, so publish and the message listener stop at once, even before
   * the posted teardown runs.
   */
  private boolean destroyed;

  @Override
  public void load() {
    prefs = getContext().getSharedPreferences("dortaza.whatsapp.local", Context.MODE_PRIVATE);
    installationId = prefs.getString("installation", null);
    // Generates a fresh id when none is stored or LocalWhatsAppPolicy.identifier rejects the
    // stored one.
    if (!LocalWhatsAppPolicy.identifier(installationId)) {
      installationId = UUID.randomUUID().toString();
      prefs.edit().putString("installation", installationId).apply();
    }
    // All three WebView features are needed. When any is missing, configure and connect report
    // unsupported and createView never builds a view.
    supported =
        WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE) &&
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
        WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA);
    // Worker callbacks may arrive on any thread, so both hop onto main before touching state.
    worker =
        new LocalWhatsAppWorker(
            getContext(),
            new LocalWhatsAppWorker.Callbacks() {
              @Override
              public void execute(JSONObject command) {
                main.post(() -> executeCommand(command));
              }

              @Override
              public void changed(JSONObject state) {
                main.post(() -> workerChanged(state));
              }
            });
    // Posted so that cleanup of profiles retired by earlier disconnects runs on the main thread
    // after load returns.
    main.post(this::deleteRetiredProfiles);
  }

  @PluginMethod
  public void configure(PluginCall call) {
    main.post(
        () -> {
          final String nextTenant = call.getString("tenantId");
          final String nextUser = call.getString("userId");
          final String token = call.getString("token");
          if (
              !LocalWhatsAppPolicy.identifier(nextTenant) ||
              !LocalWhatsAppPolicy.identifier(nextUser) ||
              token == null ||
              token.trim().isEmpty() ||
              token.length() > 8192 ||
              !Boolean.TRUE.equals(call.getBoolean("owner"))
          ) {
            call.reject("OWNER_REQUIRED");
            return;
          }
          // Tears down any previous scope first and bumps generation, so callbacks and timers from
          // the previous tenant cannot affect the new one.
          stopContext();
          tenantId = nextTenant;
          userId = nextUser;
          owner = true;
          authorized = false;
          // The revision-0 profile name stays stable for a tenant, user and installation, so it
          // keys the persisted revision and enabled flags.
          final String scopeKey = scopeKey();
          // The revision grows by one on each finished disconnect. After two disconnects it is 2,
          // so the profile name changes and the next view starts with empty storage.
          final int revision = prefs.getInt("revision." + scopeKey, 0);
          profileName = LocalWhatsAppPolicy.profileName(tenantId, userId, installationId, revision);
          enabled = prefs.getBoolean("enabled." + scopeKey, false);
          status = supported ? "disconnected" : "unsupported";
          errorCode = supported ? null : "WEBVIEW_UNSUPPORTED";
          // authorized stays false here. The view is only created once the worker reports an
          // authorized state through workerChanged.
          worker.configure(tenantId, userId, true, token);
          // Starts automatically only when the user enabled it earlier and the app is in the
          // foreground; otherwise it waits for connect or resume.
          if (enabled && supported && foreground) {
            status = "starting";
            worker.start();
          }
          publish();
          call.resolve(snapshot());
        });
  }

  @PluginMethod
  public void getState(PluginCall call) {
    main.post(() -> call.resolve(snapshot()));
  }

  @PluginMethod
  public void connect(PluginCall call) {
    main.post(
        () -> {
          if (!owner || tenantId == null) {
            call.reject("OWNER_REQUIRED");
            return;
          }
          if (!supported) {
            status = "unsupported";
            errorCode = "WEBVIEW_UNSUPPORTED";
            publish();
            call.resolve(snapshot());
            return;
          }
          // Refuses while a disconnect's logout and storage wipe are still pending.
          if (disconnecting) {
            call.reject("FAILED");
            return;
          }
          // An existing view is discarded unless it is ready and the worker is not uncertain. For
          // example, status qr with a view means it is replaced, while status ready with
          // workerStatus idle keeps it.
          final boolean replaceRuntime =
              webView != null &&
              (!"ready".equals(status) || "uncertain".equals(workerState.optString("workerStatus")));
          // Besides resetting the code, this also resolves any pending pairing call with the
          // current snapshot.
          clearPairing();
          enabled = true;
          errorCode = null;
          // Persisting the flag makes a later configure for this scope start on its own.
          prefs.edit().putBoolean("enabled." + scopeKey(), true).apply();
          if (replaceRuntime) {
            worker.stop();
            authorized = false;
            destroyView();
          }
          // Only the worker is started here. The view itself appears later, when workerChanged
          // sees the authorized state.
          if (foreground && (!authorized || webView == null)) {
            status = "starting";
            worker.start();
          }
          publish();
          call.resolve(snapshot());
        });
  }

  @PluginMethod
  public void hide(PluginCall call) {
    main.post(() -> call.resolve(snapshot()));
  }

  @PluginMethod
  public void requestPairingCode(PluginCall call) {
    main.post(() -> {
      if (!owner || tenantId == null) {
        call.reject("OWNER_REQUIRED");
        return;
      }
      final String raw = call.getString("phone", "").trim();
      // Removes whitespace, parentheses and hyphens, then one leading plus. For example, "+7 (912)
      // 345-67-89" becomes "79123456789", which is 11 digits.
      final String digits = raw.replaceAll("[\\s()-]", "").replaceFirst("^\\+", "");
      // Checked before phone validation, so even an invalid number is rejected as BUSY while
      // another request is outstanding.
      if (pairingCall != null) {
        call.reject("BUSY");
        return;
      }
      // An invalid number resolves rather than rejects; the caller reads pairingErrorCode from the
      // snapshot.
      if (digits.length() < 8 || !LocalWhatsAppPolicy.validPhone(digits)) {
        clearPairing();
        pairingErrorCode = "INVALID_PHONE";
        publish();
        call.resolve(snapshot());
        return;
      }
      // Pairing is refused once past the qr stage or when the page is off the allowed URL. This
      // branch keeps any code already issued.
      if (!pairingAllowed() || webView == null || !LocalWhatsAppPolicy.allowedPage(webView.getUrl())) {
        pairingErrorCode = "NOT_READY";
        publish();
        call.resolve(snapshot());
        return;
      }
      clearPairing();
      // The call stays open until settlePairing resolves it, either from the page's reply in
      // receive or from pairingTimeout.
      pairingCall = call;
      final String requestId = UUID.randomUUID().toString();
      pairingRequestId = requestId;
      qr = null;
      // JSONObject.quote makes both arguments JS string literals. When the page API is missing,
      // the script posts NOT_READY with the same requestId, so receive settles the call at once.
      webView.evaluateJavascript(
          "(function(){if(window.DortazaWA)window.DortazaWA.pairingCode(" +
              JSONObject.quote(digits) + "," + JSONObject.quote(requestId) +
              ");else window.DortazaWhatsApp.postMessage(JSON.stringify({type:'pairingCode',requestId:" +
              JSONObject.quote(requestId) + ",errorCode:'NOT_READY'}))})()",
          null);
      // Fallback in case the page never answers.
      pairingTimeout(generation, requestId);
      publish();
    });
  }

  @PluginMethod
  public void cancelPairingCode(PluginCall call) {
    main.post(() -> {
      if (!owner || tenantId == null) {
        call.reject("OWNER_REQUIRED");
        return;
      }
      clearPairing();
      if (!pairingAllowed() || webView == null || !LocalWhatsAppPolicy.allowedPage(webView.getUrl())) {
        call.resolve(snapshot());
        return;
      }
      pairingCall = call;
      final String requestId = UUID.randomUUID().toString();
      pairingRequestId = requestId;
      // Both a missing API and a rejected promise become a pairingCode message with this
      // requestId. The page's result fields are merged in, so ok:true reaches receive.
      webView.evaluateJavascript(
          "(function(){var id=" + JSONObject.quote(requestId) +
              ";Promise.resolve().then(function(){if(!window.DortazaWA)return {errorCode:'NOT_READY'};return window.DortazaWA.cancelPairingCode(id)})" +
              ".then(function(result){window.DortazaWhatsApp.postMessage(JSON.stringify(Object.assign({type:'pairingCode',requestId:id},result)))}," +
              "function(){window.DortazaWhatsApp.postMessage(JSON.stringify({type:'pairingCode',requestId:id,errorCode:'PAIRING_UNAVAILABLE'}))})})()",
          null);
      pairingTimeout(generation, requestId);
      publish();
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    main.post(
        () -> {
          stopContext();
          call.resolve(snapshot());
        });
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    main.post(
        () -> {
          if (!owner || tenantId == null) {
            call.reject("OWNER_REQUIRED");
            return;
          }
          if (disconnecting) {
            call.reject("FAILED");
            return;
          }
          // Set first so that concurrent connect or disconnect calls fail until cleanup finishes.
          disconnecting = true;
          enabled = false;
          clearPairing();
          qr = null;
          prefs.edit().putBoolean("enabled." + scopeKey(), false).apply();
          worker.stop();
          worker.disconnect();
          final long cleanupGeneration = generation;
          // Logs out inside the page only when the view is on an allowed page. Otherwise it
          // finishes at once with loggedOut false, which reports DISCONNECT_INCOMPLETE.
          if (webView != null && LocalWhatsAppPolicy.allowedPage(webView.getUrl())) {
            webView.evaluateJavascript(
                "(function(){Promise.resolve().then(function(){if(!window.DortazaWA)throw Error();return window.DortazaWA.logout()})" +
                    ".then(function(){window.DortazaWhatsApp.postMessage(JSON.stringify({type:'localLogout',ok:true}))}," +
                    "function(){window.DortazaWhatsApp.postMessage(JSON.stringify({type:'localLogout',ok:false}))})})()",
                null);
          } else {
            finishDisconnect(false, cleanupGeneration);
          }
          // Watchdog: if no localLogout message arrives within 8000 ms, cleanup finishes as
          // incomplete. A stopContext in between changes generation and cancels it.
          main.postDelayed(
              () -> {
                if (disconnecting && generation == cleanupGeneration) {
                  finishDisconnect(false, cleanupGeneration);
                }
              },
              8000);
          call.resolve(snapshot());
        });
  }

  /**
   * Ignores states for a different tenant or user, such as ones queued before a reconfigure. It
   * accepts authorized=true only when the worker confirms the reported runtime session.
   */
  private void workerChanged(JSONObject state) {
    if (destroyed || tenantId == null || !tenantId.equals(state.optString("tenantId")) || !userId.equals(state.optString("userId"))) {
      return;
    }
    final boolean nextAuthorized = state.optBoolean("authorized", false);
    if (
      nextAuthorized &&
      !worker.isAuthorizedContext(tenantId, userId, state.optString("runtimeSessionId"))
    ) {
      return;
    }
    // Copies just these keys so that snapshot can expose worker progress; other fields of the
    // state stay private.
    for (String key : new String[] { "workerStatus", "workerError", "queuePending", "queueUncertain" }) {
      if (state.has(key)) {
        try {
          workerState.put(key, state.get(key));
        } catch (Exception ignored) {
        }
      }
    }
    authorized = nextAuthorized;
    // Kept to detect a new runtime session on an existing view.
    final String previousRuntime = runtimeSessionId;
    runtimeSessionId = state.optString("runtimeSessionId", "");
    final String workerStatus = state.optString("workerStatus", "");
    // An expired session drops the view and reports AUTH_REQUIRED instead of retrying.
    if ("session_expired".equals(workerStatus)) {
      authorized = false;
      destroyView();
      status = "error";
      errorCode = "AUTH_REQUIRED";
    } else if (authorized && enabled && foreground && !disconnecting) {
      // With no view, one is built. When the view exists but the worker's session id changed, the
      // runtime is re-injected so the page serves the new session.
      if (webView == null) {
        createView();
      } else if (!runtimeSessionId.equals(previousRuntime)) {
        restoreRuntime(generation);
      }
    } else if ("error".equals(workerStatus) && webView == null) {
      status = "error";
      errorCode = "NETWORK";
    }
    publish();
  }

  private void createView() {
    // Every precondition is rechecked because this runs from asynchronous worker state.
    if (!supported || !owner || !authorized || !foreground || !enabled || destroyed) return;
    final long capturedGeneration = generation;
    try {
      // Reads the asset once, capped at 4 MiB; going past the cap throws into the catch below and
      // reports RUNTIME_UNAVAILABLE.
      if (runtime == null) {
        try (InputStream input = getContext().getAssets().open("whatsapp/runtime.js");
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > 4 * 1024 * 1024) throw new IllegalStateException();
            output.write(buffer, 0, read);
          }
          runtime = new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
      }
      final FrameLayout content = getActivity().findViewById(android.R.id.content);
      host = new FrameLayout(getContext());
      webView = new WebView(getContext());
      // The profile is set before any load, so cookies and storage live under the
      // scope-and-revision profile name.
      WebViewCompat.setProfile(webView, profileName);
      profile = WebViewCompat.getProfile(webView);

      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setMediaPlaybackRequiresUserGesture(true);
      settings.setSupportMultipleWindows(false);
      settings.setJavaScriptCanOpenWindowsAutomatically(false);
      // Keeps the real Chrome version but reports a desktop Linux platform. For example,
      // "...Chrome/120.0.6099.43 Mobile Safari/537.36" becomes "Mozilla/5.0 (X11; Linux x86_64)
      // ... Chrome/120.0.6099.43 Safari/537.36". Without a Chrome token the agent is left
      // unchanged.
      Matcher chrome = Pattern.compile("Chrome/([0-9.]+)").matcher(settings.getUserAgentString());
      if (chrome.find()) {
        settings.setUserAgentString(
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" +
                chrome.group(1) +
                " Safari/537.36");
      }
      webView.setWebChromeClient(
          new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
              // Every page permission request, such as camera or microphone, is refused.
              request.deny();
            }
          });
      webView.setDownloadListener((url, agent, disposition, mime, size) -> {});
      WebViewCompat.addWebMessageListener(
          webView,
          "DortazaWhatsApp",
          Collections.singleton("https://web.whatsapp.com"),
          (view, message, sourceOrigin, mainFrame, reply) -> {
            // Drops messages after destroy, from subframes or disallowed origins, from a replaced
            // view or an older generation, or after the view has left the allowed page.
            if (destroyed || !mainFrame || !LocalWhatsAppPolicy.allowedPage(sourceOrigin.toString())) return;
            if (view != webView || capturedGeneration != generation || !LocalWhatsAppPolicy.allowedPage(view.getUrl())) return;
            try {
              final String data = message.getData();
              // Payloads over 16384 characters or with malformed JSON are silently dropped.
              if (data != null && data.length() <= 16384) receive(new JSONObject(data), capturedGeneration);
            } catch (Exception ignored) {
            }
          });
      webView.setWebViewClient(
          new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
              // Callbacks from a replaced view or an older generation do nothing.
              if (view == webView && capturedGeneration == generation) {
                if (!LocalWhatsAppPolicy.allowedPage(url)) {
                  failedView("WEBVIEW_ERROR", capturedGeneration);
                  return;
                }
                // A new page load discards the injected runtime, so phone, QR and pairing are
                // reset and the worker is told the page is connecting.
                status = "connecting";
                phone = null;
                qr = null;
                clearPairing();
                try {
                  worker.onRuntimeState(new JSONObject().put("status", "connecting"));
                } catch (Exception ignored) {
                }
                publish();
              }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
              // Returning true cancels the load. Only main-frame navigation off the allowed pages
              // is blocked; subframes pass.
              return request.isForMainFrame() &&
                  !LocalWhatsAppPolicy.allowedPage(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              // Overload used by older WebView versions; it has no frame information, so every
              // disallowed URL is blocked.
              return !LocalWhatsAppPolicy.allowedPage(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
              // https, blob and data pass through except for the hosts backend.example and
              // localhost. Any other scheme or host gets an empty 403 response.
              String scheme = request.getUrl().getScheme();
              String host = request.getUrl().getHost();
              if (
                ("https".equalsIgnoreCase(scheme) ||
                  "blob".equalsIgnoreCase(scheme) ||
                  "data".equalsIgnoreCase(scheme)) &&
                !"backend.example".equalsIgnoreCase(host) &&
                !"localhost".equalsIgnoreCase(host)
              ) return null;
              return new WebResourceResponse(
                  "text/plain",
                  "UTF-8",
                  403,
                  "Blocked",
                  Collections.emptyMap(),
                  new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
              // Injects the runtime after each finished load of an allowed page. restoreRuntime
              // drops it when the generation is stale.
              if (view == webView && LocalWhatsAppPolicy.allowedPage(url))
                restoreRuntime(capturedGeneration);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
              // Certificate errors are never accepted; the load is cancelled and the view fails.
              handler.cancel();
              if (view == webView) failedView("WEBVIEW_ERROR", capturedGeneration);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
              // Failed subresources are tolerated; only a main-frame error is fatal.
              if (view == webView && request.isForMainFrame()) {
                failedView("WEBVIEW_ERROR", capturedGeneration);
              }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
              if (view == webView) failedView("WEBVIEW_ERROR", capturedGeneration);
              // Returning true keeps the app process alive after the renderer dies; failedView
              // then destroys the dead view.
              return true;
            }
          });
      // The WebView is intentionally invisible and passive: it takes no
      // touch or focus and is hidden from accessibility.
      host.setAlpha(0f);
      host.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      host.setFocusable(false);
      host.setClickable(false);
      webView.setEnabled(false);
      webView.setFocusable(false);
      webView.setFocusableInTouchMode(false);
      webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      host.addView(
          webView,
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      // Index 0 places the transparent host beneath the app's own content.
      content.addView(
          host,
          0,
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      status = "connecting";
      errorCode = null;
      webView.loadUrl("https://web.whatsapp.com/");
    } catch (Exception ignored) {
      // Any failure, such as a missing asset, a non-FrameLayout root or a profile error, ends
      // here. The worker is stopped so it does not wait on a view that never came.
      destroyView();
      status = "error";
      errorCode = "RUNTIME_UNAVAILABLE";
      worker.stop();
    }
    publish();
  }

  private void restoreRuntime(long capturedGeneration) {
    // Every reason receive or executeCommand would drop work is also checked here before
    // injecting.
    if (capturedGeneration != generation || destroyed || !foreground || !authorized ||
        !owner || !enabled || disconnecting || webView == null || runtime == null ||
        !LocalWhatsAppPolicy.allowedPage(webView.getUrl())) return;
    // The appended snippet posts the page's current status as a state message right after
    // injection, so native state syncs without waiting for a change.
    webView.evaluateJavascript(runtime +
        "\n;(function(){if(window.DortazaWA)window.DortazaWhatsApp.postMessage(JSON.stringify(Object.assign({type:'state'},window.DortazaWA.status())))})()",
        null);
  }

  private void receive(JSONObject event, long capturedGeneration) {
    if (capturedGeneration != generation || tenantId == null) return;
    final String type = event.optString("type");
    // Handled even while disconnecting, since this is the reply disconnect waits for.
    if ("localLogout".equals(type) && disconnecting) {
      finishDisconnect(event.optBoolean("ok", false), capturedGeneration);
      return;
    }
    if (disconnecting || !owner || !authorized || !enabled || !foreground) {
      return;
    }
    if ("state".equals(type)) {
      final String nextStatus = event.optString("status");
      // Unknown statuses are ignored and keep the previous state.
      if (!Arrays.asList("connecting", "qr", "authenticated", "ready", "error", "disconnected").contains(nextStatus)) return;
      status = nextStatus;
      final String receivedPhone = event.optString("phone", null);
      phone = LocalWhatsAppPolicy.validPhone(receivedPhone) ? receivedPhone : null;
      // QR text is kept only in the qr status and is capped at 4096 characters; error codes are
      // capped at 80.
      qr = "qr".equals(status) ? bounded(event.optString("qr", null), 4096) : null;
      errorCode = event.has("errorCode") ? bounded(event.optString("errorCode"), 80) : null;
      // Once the page moves past qr, for example to authenticated, any pairing code is cleared and
      // its call settled.
      if (!pairingAllowed()) clearPairing();
      worker.onRuntimeState(event);
      publish();
    } else if ("pairingCode".equals(type) && pairingRequestId != null &&
        pairingRequestId.equals(event.optString("requestId")) && pairingAllowed()) {
      final String rawCode = event.optString("code", "");
      // Accepts exactly 8 alphanumerics, uppercased; "ab12cd34" becomes "AB12CD34". Anything else
      // becomes "" and fails the check below.
      final String code =
          rawCode.matches("[A-Za-z0-9]{8}") ? rawCode.toUpperCase(Locale.ROOT) : "";
      final long expiresAtValue = parseExpiry(event.optString("expiresAt"));
      // ok:true comes from a successful cancel; it clears only the error.
      if (event.optBoolean("ok", false)) {
        pairingErrorCode = null;
      } else if (code.matches("[A-Z0-9]{8}") && expiresAtValue > System.currentTimeMillis() &&
          expiresAtValue <= System.currentTimeMillis() + 65_000) {
        pairingCode = code;
        pairingUntil = expiresAtValue;
        pairingExpiresAt = event.optString("expiresAt");
        pairingErrorCode = null;
        qr = null;
        // Clears the code at expiry. The pairingUntil comparison means that after a newer code
        // arrives, only that code's timer can clear it. Math.max keeps the delay positive.
        main.postDelayed(() -> {
          if (pairingUntil == expiresAtValue && System.currentTimeMillis() >= expiresAtValue) {
            pairingCode = null;
            pairingExpiresAt = null;
            pairingUntil = 0L;
            publish();
          }
        }, Math.max(1, expiresAtValue - System.currentTimeMillis()));
      } else {
        pairingErrorCode =
            event.has("errorCode") ? bounded(event.optString("errorCode"), 80) : "PAIRING_UNAVAILABLE";
      }
      // Resolves the pending request or cancel call with the updated snapshot.
      settlePairing();
      publish();
    } else if ("inbound".equals(type)) {
      worker.onRuntimeMessage(event);
    } else if ("result".equals(type)) {
      worker.onRuntimeResult(event);
    }
  }

  private void executeCommand(JSONObject command) {
    final String requestId = command.optString("requestId");
    // Executes only in a ready, foreground, authorized context whose tenant, user and runtime
    // session all match the command. Any mismatch reports STALE_CONTEXT to the worker.
    if (!foreground || !authorized || !enabled || disconnecting || webView == null ||
        !"ready".equals(status) || !tenantId.equals(command.optString("_tenantId")) ||
        !userId.equals(command.optString("_userId")) ||
        runtimeSessionId == null ||
        !runtimeSessionId.equals(command.optString("_runtimeSessionId")) ||
        !worker.isAuthorizedContext(tenantId, userId, runtimeSessionId) ||
        !LocalWhatsAppPolicy.allowedPage(webView.getUrl())) {
      resultRejected(requestId, "STALE_CONTEXT");
      return;
    }
    try {
      String kind = command.optString("kind");
      // Only pdf and text kinds are allowed, and both the phone and requestId must pass policy.
      if (!Arrays.asList("pdf", "text").contains(kind) ||
          !LocalWhatsAppPolicy.validPhone(command.optString("phone")) ||
          !LocalWhatsAppPolicy.identifier(requestId)) {
        throw new IllegalArgumentException();
      }
      // Copies only whitelisted fields, so underscore-prefixed context fields never reach the
      // page.
      JSONObject safe = new JSONObject();
      for (String key : new String[] {
        "requestId", "kind", "phone", "base64", "filename", "text"
      }) {
        if (command.has(key)) safe.put(key, command.get(key));
      }
      // Caps base64 at 24 MiB of characters and text at 4000; breaking either reports
      // INVALID_COMMAND.
      if (
        safe.optString("base64", "").length() > 24 * 1024 * 1024 ||
        safe.optString("text", "").length() > 4000
      ) throw new IllegalArgumentException();
      // JSON permits U+2028 and U+2029 unescaped, but older JS engines treat them as line breaks
      // inside source text.
      String escaped =
          safe.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
      webView.evaluateJavascript("window.DortazaWA&&window.DortazaWA.command(" + escaped + ");", null);
    } catch (Exception ignored) {
      resultRejected(requestId, "INVALID_COMMAND");
    }
  }

  /**
   * ambiguous=false tells the worker the command was never passed to the page.
   */
  private void resultRejected(String requestId, String errorCode) {
    try {
      worker.onRuntimeResult(
          new JSONObject()
              .put("requestId", requestId)
              .put("errorCode", errorCode)
              .put("ambiguous", false));
    } catch (Exception ignored) {
    }
  }

  /**
   * Ignored for a stale generation. The worker is stopped before the view goes, so no command
   * targets the destroyed view.
   */
  private void failedView(String nextErrorCode, long capturedGeneration) {
    if (capturedGeneration != generation) return;
    worker.stop();
    destroyView();
    status = "error";
    errorCode = nextErrorCode;
    publish();
  }

  private void finishDisconnect(boolean loggedOut, long capturedGeneration) {
    // Both the page reply and the watchdog may call this; the guard lets only the first one
    // through.
    if (!disconnecting || capturedGeneration != generation) return;
    worker.onRuntimeLogOut();
    // Captured before destroyView clears the profile fields.
    Profile oldProfile = profile;
    String oldProfileName = profileName;
    destroyView();
    authorized = false;
    phone = null;
    qr = null;
    final String key = scopeKey();
    // Bumping the revision gives the next view a fresh profile name. The old name is recorded so
    // deleteRetiredProfiles removes it on the next load.
    final int nextRevision = prefs.getInt("revision." + key, 0) + 1;
    prefs.edit().putInt("revision." + key, nextRevision).apply();
    profileName = LocalWhatsAppPolicy.profileName(tenantId, userId, installationId, nextRevision);
    retireProfile(oldProfileName);
    // Settles the disconnect only if no stopContext has intervened. Without a confirmed page
    // logout, it reports DISCONNECT_INCOMPLETE.
    Runnable done = () -> {
      if (capturedGeneration != generation) return;
      disconnecting = false;
      status = "disconnected";
      errorCode = loggedOut ? null : "DISCONNECT_INCOMPLETE";
      publish();
    };
    if (oldProfile != null && supported) {
      try {
        // Wipes the old profile's storage asynchronously with done as the callback; if the call
        // throws, done runs right away.
        WebStorageCompat.deleteBrowsingData(oldProfile.getWebStorage(), done);
      } catch (Exception ignored) {
        done.run();
      }
    } else {
      done.run();
    }
  }

  private void retireProfile(String name) {
    // Only names with the plugin's own prefix are recorded.
    if (name == null || !name.startsWith("dortaza-wa-")) return;
    // Copied before changing, rather than editing the set returned by prefs.
    Set<String> retired = new HashSet<>(prefs.getStringSet("retired", Collections.emptySet()));
    retired.add(name);
    prefs.edit().putStringSet("retired", retired).apply();
  }

  private void deleteRetiredProfiles() {
    if (!supported) return;
    Set<String> retired = new HashSet<>(prefs.getStringSet("retired", Collections.emptySet()));
    // Iterates over a copy so removal is safe. Profiles that fail to delete stay in the set for
    // the next load.
    for (String name : new HashSet<>(retired)) {
      if (!name.startsWith("dortaza-wa-")) continue;
      try {
        ProfileStore.getInstance().deleteProfile(name);
        retired.remove(name);
      } catch (Exception ignored) {
      }
    }
    prefs.edit().putStringSet("retired", retired).apply();
  }

  /**
   * Pairing applies only before the account is linked, while the status is starting, connecting or
   * qr, and in a fully active, foreground context.
   */
  private boolean pairingAllowed() {
    return foreground && authorized && owner && enabled && !disconnecting &&
        Arrays.asList("starting", "connecting", "qr").contains(status);
  }

  private void pairingTimeout(long capturedGeneration, String requestId) {
    // After 35 s, reports PAIRING_TIMEOUT only if the same request is still outstanding in the
    // same generation.
    main.postDelayed(() -> {
      if (capturedGeneration == generation && requestId.equals(pairingRequestId)) {
        pairingErrorCode = "PAIRING_TIMEOUT";
        settlePairing();
        publish();
      }
    }, 35_000);
  }

  private void settlePairing() {
    // The fields are cleared before resolving, so the call is resolved at most once and the
    // snapshot shows no pending request.
    final PluginCall call = pairingCall;
    pairingCall = null;
    pairingRequestId = null;
    if (call != null) call.resolve(snapshot());
  }

  private void clearPairing() {
    // Resets the displayed pairing data, then settles any open call with the cleared state.
    pairingCode = null;
    pairingExpiresAt = null;
    pairingUntil = 0;
    pairingErrorCode = null;
    settlePairing();
  }

  private static long parseExpiry(String value) {
    try {
      // Only millisecond UTC timestamps ending in Z are accepted; offsets or missing milliseconds
      // return 0. Non-lenient parsing rejects out-of-range fields such as month 13, and a null
      // input throws and also returns 0. A result of 0 always fails the future-expiry check.
      if (!value.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z")) {
        return 0;
      }
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      format.setLenient(false);
      Date date = format.parse(value);
      return date == null ? 0 : date.getTime();
    } catch (Exception ignored) {
      return 0;
    }
  }

  private void destroyView() {
    clearPairing();
    qr = null;
    if (host != null && host.getParent() instanceof ViewGroup) {
      ((ViewGroup) host.getParent()).removeView(host);
    }
    // The field is nulled before destroy, so callbacks from the old view fail every view ==
    // webView check.
    WebView oldWeb = webView;
    webView = null;
    if (oldWeb != null) {
      oldWeb.stopLoading();
      try {
        // The listener is removed before destroy so no late message reaches receive.
        WebViewCompat.removeWebMessageListener(oldWeb, "DortazaWhatsApp");
      } catch (Exception ignored) {
      }
      oldWeb.destroy();
    }
    host = null;
    profile = null;
  }

  private void stopContext() {
    // Invalidates every task and callback captured under the previous generation.
    generation++;
    owner = false;
    authorized = false;
    enabled = false;
    // Guarded because handleOnDestroy may run before the worker exists.
    if (worker != null) worker.stop();
    destroyView();
    disconnecting = false;
    tenantId = null;
    userId = null;
    profileName = null;
    runtimeSessionId = null;
    phone = null;
    qr = null;
    errorCode = null;
    workerState = new JSONObject();
    status = "disconnected";
    publish();
  }

  @Override
  protected void handleOnPause() {
    main.post(
        () -> {
          foreground = false;
          authorized = false;
          clearPairing();
          qr = null;
          if (worker != null) worker.stop();
          // A runtime with an unconfirmed in-flight step is dropped rather
          // than kept alive for a later acknowledgement.
          if ("uncertain".equals(workerState.optString("workerStatus"))) {
            destroyView();
          }
          if (webView != null) webView.onPause();
          // Reports paused only for an enabled scope; otherwise the current status is kept.
          if (enabled) status = "paused";
          publish();
        });
  }

  @Override
  protected void handleOnResume() {
    main.post(
        () -> {
          foreground = true;
          if (webView != null) webView.onResume();
          if (owner && enabled && supported && !disconnecting) {
            status = "starting";
            worker.start();
          }
          publish();
        });
  }

  @Override
  protected void handleOnDestroy() {
    // Set synchronously; the posted teardown runs afterwards.
    destroyed = true;
    main.post(
        () -> {
          stopContext();
          if (worker != null) worker.close();
        });
  }

  private String scopeKey() {
    // Revision 0 keeps the key constant across disconnects for the same tenant, user and
    // installation.
    return LocalWhatsAppPolicy.profileName(tenantId, userId, installationId, 0);
  }

  private static String bounded(String value, int maximum) {
    // Truncates; for example, a 100-character error code keeps its first 80 characters.
    if (value == null) return null;
    return value.substring(0, Math.min(maximum, value.length()));
  }

  private JSObject snapshot() {
    JSObject result = new JSObject();
    result.put("supported", supported);
    result.put("status", status);
    result.put("tenantId", tenantId);
    result.put("userId", userId);
    result.put("authorized", authorized);
    if (phone != null) result.put("phone", phone);
    if (errorCode != null) result.put("errorCode", errorCode);
    // Pairing fields are exposed only while pairing is allowed, and a code only until pairingUntil
    // passes.
    if (pairingAllowed()) {
      if (qr != null) result.put("qr", qr);
      if (pairingCode != null && pairingUntil > System.currentTimeMillis()) {
        result.put("pairingCode", pairingCode);
        result.put("pairingExpiresAt", pairingExpiresAt);
      }
      if (pairingErrorCode != null) result.put("pairingErrorCode", pairingErrorCode);
    }
    for (String key : new String[] {
      "workerStatus", "workerError", "queuePending", "queueUncertain"
    }) {
      if (workerState.has(key)) result.put(key, workerState.opt(key));
    }
    return result;
  }

  private void publish() {
    // Listeners receive the same shape that plugin calls resolve with.
    if (!destroyed) notifyListeners("stateChanged", snapshot());
  }
}
