package app.dortaza.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * Joins the page runtime to the app's backend queue. It registers this device's worker with the
 * owner's token (the credential is kept in WhatsAppWorkerVault), opens a runtime session, takes
 * text and pdf commands one at a time while the page is ready, and posts their results and the
 * page's inbound messages back. All network work runs on the worker's own thread; callbacks come
 * from it. An `epoch` counter is bumped by configure, start and stop, so work begun under an
 * earlier one is dropped.
 */
final class LocalWhatsAppWorker {
  interface Callbacks {
    void execute(JSONObject command);

    void changed(JSONObject state);
  }

  private static final long POLL_MS = 1000;
  private final Callbacks callbacks;
  private final WhatsAppWorkerVault vault;
  private final String backendUrl;
  private final HandlerThread thread = new HandlerThread("LocalWhatsAppWorker");
  private final Handler handler;
  /**
   * Results and inbound messages waiting to be posted, each as {path suffix, body}. A failed post
   * stays here for the next tick.
   */
  private final ArrayDeque<Object[]> outbox = new ArrayDeque<>();
  private Runnable ticker;
  private long epoch;
  private String tenantId;
  private String userId;
  private String token;
  /**
   * The vault key of the configured tenant and user.
   */
  private String scope;
  private boolean owner;
  private boolean running;
  private String runtimeSessionId;
  /**
   * The credential read from the vault or given by the backend, kept for the session.
   */
  private JSONObject credential;
  /**
   * True while the page last reported ready; commands are taken only then.
   */
  private boolean pageReady;
  /**
   * requestId of the command handed to the page and not yet answered.
   */
  private String inFlight;
  /**
   * Set by an ambiguous result: the page may or may not have sent it, so no further command is
   * taken until a new session.
   */
  private boolean ambiguous;
  private String workerStatus = "stopped";
  private String workerError;
  private int queuePending;
  private int queueUncertain;
  private String reported;

  LocalWhatsAppWorker(Context context, Callbacks callbacks) {
    this.callbacks = callbacks;
    vault = new WhatsAppWorkerVault(context);
    backendUrl = CapConfig.loadDefault(context).getPluginConfiguration("DortazaWhatsApp").getString("backendUrl", "");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  synchronized void configure(String tenantId, String userId, boolean owner, String token) {
    end("stopped");
    this.tenantId = tenantId;
    this.userId = userId;
    this.owner = owner;
    this.token = token;
    scope = WhatsAppWorkerVault.scope(tenantId, userId);
    queuePending = 0;
    queueUncertain = 0;
  }

  /**
   * Does nothing while already running, so a second start never opens a second session.
   */
  synchronized void start() {
    if (running || !owner || tenantId == null) return;
    end("stopped");
    running = true;
    final long runEpoch = epoch;
    ticker = () -> tick(runEpoch);
    handler.post(ticker);
  }

  /**
   * Ends the session at once, so isAuthorizedContext fails before the stopped state arrives.
   */
  void stop() {
    synchronized (this) {
      end("stopped");
    }
    handler.post(this::report);
  }

  /**
   * Unregisters this device's worker from the backend and clears its credential. The local
   * credential is cleared even when the backend can't be reached.
   */
  void disconnect() {
    final String scope;
    synchronized (this) {
      if (tenantId == null) return;
      scope = this.scope;
    }
    handler.post(() -> {
      try {
        JSONObject credential = vault.read(scope);
        if (credential.has("workerId")) {
          request("DELETE", "/whatsapp/workers/" + credential.getString("workerId"), "Worker " + credential.getString("secret"), null);
        }
      } catch (Exception ignored) {
      } finally {
        vault.clear(scope);
      }
    });
  }

  void close() {
    stop();
    thread.quitSafely();
  }

  synchronized boolean isAuthorizedContext(String tenantId, String userId, String runtimeSessionId) {
    return running && this.runtimeSessionId != null && this.runtimeSessionId.equals(runtimeSessionId) &&
      this.tenantId.equals(tenantId) && this.userId.equals(userId);
  }

  void onRuntimeState(JSONObject state) {
    synchronized (this) {
      pageReady = "ready".equals(state.optString("status"));
    }
    kick();
  }

  void onRuntimeMessage(JSONObject message) {
    synchronized (this) {
      if (runtimeSessionId == null) return;
      outbox.add(new Object[] { "inbound", message });
    }
    kick();
  }

  /**
   * Takes the page's (or the plugin's) answer to the command in flight; answers to any other
   * requestId are dropped.
   */
  void onRuntimeResult(JSONObject result) {
    synchronized (this) {
      if (inFlight == null || !inFlight.equals(result.optString("requestId"))) return;
      try {
        outbox.add(new Object[] { "results", new JSONObject()
          .put("requestId", inFlight)
          .put("ok", result.optBoolean("ok", false))
          .put("errorCode", result.optString("errorCode", null))
          .put("ambiguous", result.optBoolean("ambiguous", false)) });
      } catch (Exception ignored) {
      }
    }
    kick();
  }

  synchronized void onRuntimeLogOut() {
    pageReady = false;
  }

  /**
   * Leaves the current session under the lock: a new epoch, nothing in flight, nothing queued.
   */
  private void end(String status) {
    epoch++;
    running = false;
    runtimeSessionId = null;
    credential = null;
    pageReady = false;
    inFlight = null;
    ambiguous = false;
    outbox.clear();
    workerStatus = status;
    workerError = null;
  }

  /**
   * The status while the backend answers: uncertain with a command in flight or after an ambiguous
   * result, idle otherwise.
   */
  private String steadyStatus() {
    return ambiguous || inFlight != null ? "uncertain" : "idle";
  }

  private synchronized void kick() {
    if (ticker == null || !running) return;
    handler.removeCallbacks(ticker);
    handler.post(ticker);
  }

  /**
   * One step of the run, on the worker's thread: register, open the session, post what the outbox
   * holds, or take the next command. The next tick follows after POLL_MS.
   */
  private void tick(long runEpoch) {
    final String scope;
    final String bearer;
    final String sessionId;
    final Object[] out;
    final boolean take;
    final String tenant;
    final String user;
    JSONObject credential;
    synchronized (this) {
      if (runEpoch != epoch || !running) return;
      scope = this.scope;
      bearer = token;
      sessionId = runtimeSessionId;
      out = outbox.peek();
      take = pageReady && inFlight == null && !ambiguous;
      tenant = tenantId;
      user = userId;
      credential = this.credential;
    }
    try {
      final JSONObject identity = new JSONObject().put("tenantId", tenant).put("userId", user);
      if (credential == null) {
        try {
          credential = vault.read(scope);
        } catch (Exception unreadable) {
          vault.clear(scope);
          credential = new JSONObject();
        }
        if (!credential.has("secret")) {
          JSONObject registered = request("POST", "/whatsapp/workers", "Bearer " + bearer, identity);
          credential = new JSONObject().put("workerId", registered.getString("workerId")).put("secret", registered.getString("secret"));
          vault.write(scope, credential);
        }
        synchronized (this) {
          if (runEpoch != epoch) return;
          this.credential = credential;
        }
      }
      final String worker = "Worker " + credential.getString("secret");
      if (sessionId == null) {
        JSONObject session = request("POST", "/whatsapp/sessions", worker, identity);
        synchronized (this) {
          if (runEpoch != epoch) return;
          runtimeSessionId = session.getString("runtimeSessionId");
          queuePending = session.optInt("queuePending", 0);
          workerStatus = steadyStatus();
          workerError = null;
        }
      } else if (out != null) {
        JSONObject answer = request("POST", "/whatsapp/sessions/" + sessionId + "/" + out[0], worker, (JSONObject) out[1]);
        synchronized (this) {
          if (runEpoch != epoch) return;
          outbox.remove(out);
          if ("results".equals(out[0])) {
            inFlight = null;
            if (((JSONObject) out[1]).optBoolean("ambiguous")) {
              ambiguous = true;
              queueUncertain++;
            }
            if (answer != null) queuePending = answer.optInt("queuePending", queuePending);
          }
          workerStatus = steadyStatus();
          workerError = null;
        }
      } else if (take) {
        JSONObject next = request("POST", "/whatsapp/sessions/" + sessionId + "/next", worker, new JSONObject());
        JSONObject command = null;
        synchronized (this) {
          if (runEpoch != epoch) return;
          queuePending = next == null ? 0 : next.optInt("queuePending", 0);
          if (next != null) {
            command = new JSONObject(next.getJSONObject("command").toString())
              .put("_tenantId", tenant)
              .put("_userId", user)
              .put("_runtimeSessionId", sessionId);
            inFlight = command.optString("requestId");
          }
          workerStatus = steadyStatus();
          workerError = null;
        }
        report();
        if (command != null) callbacks.execute(command);
      } else {
        synchronized (this) {
          // An earlier error is over once the backend answers again.
          if (runEpoch == epoch && "error".equals(workerStatus)) workerStatus = steadyStatus();
        }
      }
    } catch (SecurityException refused) {
      // The backend refused the token or the credential: it is not tried again.
      vault.clear(scope);
      synchronized (this) {
        if (runEpoch != epoch) return;
        end("session_expired");
      }
    } catch (Exception unreachable) {
      synchronized (this) {
        if (runEpoch != epoch) return;
        workerStatus = "error";
        final String message = String.valueOf(unreachable.getMessage());
        workerError = message.startsWith("BACKEND_") ? message : "BACKEND_UNREACHABLE";
      }
    }
    report();
    synchronized (this) {
      if (runEpoch == epoch && running) handler.postDelayed(ticker, POLL_MS);
    }
  }

  /**
   * Sends the state through changed, only when it differs from the last one sent.
   */
  private void report() {
    final JSONObject state = new JSONObject();
    synchronized (this) {
      try {
        state
          .put("tenantId", tenantId)
          .put("userId", userId)
          .put("authorized", running && runtimeSessionId != null)
          .put("runtimeSessionId", runtimeSessionId)
          .put("workerStatus", workerStatus)
          .put("workerError", workerError)
          .put("queuePending", queuePending)
          .put("queueUncertain", queueUncertain);
      } catch (Exception ignored) {
      }
      final String text = state.toString();
      if (text.equals(reported)) return;
      reported = text;
    }
    callbacks.changed(state);
  }

  /**
   * Sends one JSON request to the backend. 204 answers null; 401 and 403 throw SecurityException;
   * any other failure throws with a BACKEND_ message.
   */
  private JSONObject request(String method, String path, String authorization, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl + path).openConnection();
    try {
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(15_000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Authorization", authorization);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      final int code = connection.getResponseCode();
      if (code == 401 || code == 403) throw new SecurityException("REFUSED");
      if (code == 204) return null;
      if (code / 100 != 2) throw new IOException("BACKEND_HTTP_" + code);
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        final String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
      }
    } finally {
      connection.disconnect();
    }
  }
}
