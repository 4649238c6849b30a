/*
 * Drives the WhatsApp worker end to end under Robolectric through AppDriver and checks what
 * reaches the page, the backend and the app state. Commands queued on the backend become scripts
 * evaluated in the page, and page messages posted back become results and inbound messages at the
 * backend. A refused token and an unreachable backend each end in a distinct error state. The last
 * test reads the vault's SharedPreferences envelopes directly.
 */
package app.dortaza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import dortaza.stubs.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
  /**
   * The token AppDriver's backend is started with; connecting with another one is refused.
   */
  private static final String TOKEN = "owner-token";

  private static JSONObject command(String requestId, String kind) throws Exception {
    // Every command targets the same phone, so each test only adds the fields of its kind.
    return new JSONObject().put("requestId", requestId).put("kind", kind).put("phone", "4915187654321");
  }

  /** Lets the worker take the next queued command and returns the script it became in the page. */
  private static String next(AppDriver app, JSONObject command) throws Exception {
    app.backend.enqueue(command);
    app.waitFor(1000);
    return app.lastScript();
  }

  @Test
  public void queuedTextAndPdfReachThePageAndTheirResultsTheBackend() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      app.connect(TOKEN);
      app.page(new JSONObject().put("type", "state").put("status", "ready").put("phone", "4915112345678"));
      String text = next(app, command("r1", "text").put("text", "Your order has shipped"));
      assertEquals("window.DortazaWA&&window.DortazaWA.command({\"requestId\":\"r1\",\"kind\":\"text\",\"phone\":\"4915187654321\",\"text\":\"Your order has shipped\"});", text);
      // A command handed to the page has no result yet, so the worker reports uncertain until one
      // is posted.
      assertEquals("uncertain", app.state().getString("workerStatus"));
      app.page(new JSONObject().put("type", "result").put("requestId", "r1").put("ok", true));
      String pdf = next(app, command("r2", "pdf").put("base64", "JVBERi0xLjQK").put("filename", "invoice.pdf"));
      assertTrue(pdf.contains("\"base64\":\"JVBERi0xLjQK\"") && pdf.contains("\"filename\":\"invoice.pdf\""));
      app.page(new JSONObject().put("type", "result").put("requestId", "r2").put("ok", true));
      // The video kind never gets a page result, yet the backend still receives r3 as
      // INVALID_COMMAND.
      next(app, command("r3", "video"));
      next(app, command("r4", "text").put("text", "Paid"));
      // After this ambiguous failure the worker is expected to stay uncertain with one uncertain
      // queue item, while r1 and r2 succeeded and r3 was refused.
      app.page(new JSONObject().put("type", "result").put("requestId", "r4").put("errorCode", "SEND_FAILED").put("ambiguous", true));
      // Every result carries ok and ambiguous and carries errorCode only on failure, in the order
      // the commands were queued.
      assertEquals("[{\"requestId\":\"r1\",\"ok\":true,\"ambiguous\":false}, {\"requestId\":\"r2\",\"ok\":true,\"ambiguous\":false}, "
        + "{\"requestId\":\"r3\",\"ok\":false,\"errorCode\":\"INVALID_COMMAND\",\"ambiguous\":false}, "
        + "{\"requestId\":\"r4\",\"ok\":false,\"errorCode\":\"SEND_FAILED\",\"ambiguous\":true}]", app.backend.results.toString());
      assertEquals("uncertain", app.state().getString("workerStatus"));
      assertEquals(1, app.state().getInt("queueUncertain"));
    }
  }

  @Test
  public void inboundMessagesReachTheBackend() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      app.connect(TOKEN);
      app.page(new JSONObject().put("type", "state").put("status", "ready"));
      app.page(new JSONObject().put("type", "inbound").put("phone", "4915100000000").put("text", "thanks"));
      assertEquals("thanks", app.backend.inbound.get(0).getString("text"));
    }
  }

  @Test
  public void refusedTokenEndsInAuthRequired() throws Exception {
    try (AppDriver app = new AppDriver(true, TOKEN)) {
      // A token the backend does not accept ends in error with AUTH_REQUIRED and session_expired
      // rather than a network error.
      app.connect("someone-elses-token");
      assertEquals("error", app.state().getString("status"));
      assertEquals("AUTH_REQUIRED", app.state().getString("errorCode"));
      assertEquals("session_expired", app.state().getString("workerStatus"));
    }
  }

  @Test
  public void unreachableBackendEndsInNetwork() throws Exception {
    try (AppDriver app = new AppDriver(false)) {
      app.connect(TOKEN);
      assertEquals("NETWORK", app.state().getString("errorCode"));
      assertEquals("BACKEND_UNREACHABLE", app.state().getString("workerError"));
    }
  }

  @Test
  public void vaultReadsWhatItWroteAndRefusesAlteredOrCopiedEnvelopes() throws Exception {
    // The vault needs an AndroidKeyStore provider, which install registers once per JVM.
    AndroidKeyStoreStandIn.install();
    WhatsAppWorkerVault vault = new WhatsAppWorkerVault(RuntimeEnvironment.getApplication());
    String scope = WhatsAppWorkerVault.scope("t1", "u1");
    vault.write(scope, new JSONObject().put("workerId", "w1").put("secret", "s1"));
    assertEquals("s1", vault.read(scope).getString("secret"));
    SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("dortaza_whatsapp_worker", 0);
    String envelope = preferences.getString(scope, null);
    // The stored envelope must not contain the secret as plain text.
    assertFalse(envelope.contains("s1"));
    String other = WhatsAppWorkerVault.scope("t1", "u2");
    // The same envelope stored under another user's scope must fail to read, so it is bound to the
    // scope it was written for.
    preferences.edit().putString(other, envelope).commit();
    assertThrows(Exception.class, () -> vault.read(other));
    JSONObject altered = new JSONObject(envelope);
    String data = altered.getString("data");
    // Swaps the first character of data between A and B, so the altered envelope always differs
    // and reading it must fail.
    altered.put("data", (data.charAt(0) == 'A' ? "B" : "A") + data.substring(1));
    preferences.edit().putString(scope, altered.toString()).commit();
    assertThrows(Exception.class, () -> vault.read(scope));
  }
}
