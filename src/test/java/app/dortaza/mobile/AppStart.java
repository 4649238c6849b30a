/*
 * Reads a script of JSON lines, hands each step to AppDriver by the one key it holds (call, page,
 * load, enqueue, lifecycle, wait or insets), and after the driver starts and after every step
 * prints whatever has newly appeared. The printing works through three counters that only move
 * forward, so each answer, page script and backend request is printed once. A step with no known
 * key ends the run with an exception.
 */
package app.dortaza.mobile;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import dortaza.stubs.WebViewStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): runs MainActivity under Robolectric with the stand-ins and plays the JSON
 * lines of the file named by -Dscript, one step each, printing every plugin answer, stateChanged
 * event, script evaluated in the page (cut short) and request the backend stand-in got. The
 * backend stand-in knows the tokens named by -Dtokens (default "owner-token").
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /**
   * These are cursors into AppDriver.answers, WebViewStandIn.scripts and the backend log. Each
   * print call moves them to the current end of their list, so earlier entries are never printed
   * again.
   */
  private int answers;
  private int scripts;
  private int requests;

  @Test
  public void run() throws Exception {
    // The tokens are split on commas, so a value of "a,b" gives the backend two known tokens.
    // Passing true always starts the backend, which print depends on when it reads
    // app.backend.log.
    try (AppDriver app = new AppDriver(true, System.getProperty("tokens", "owner-token").split(","))) {
      print(app);
      // Blank lines are skipped. Any other line must be a single JSON object, or the JSONObject
      // constructor throws and the run stops.
      for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
        if (line.trim().isEmpty()) continue;
        System.out.println("> " + line);
        JSONObject step = new JSONObject(line);
        // A call step without "options" sends an empty object. Its answer is not used here,
        // because print shows it from the answers list.
        if (step.has("call")) app.call(step.getString("call"), step.optJSONObject("options") == null ? new JSONObject() : step.getJSONObject("options"));
        else if (step.has("page")) app.page(step.getJSONObject("page"));
        else if (step.has("load")) app.load(step.getString("load"));
        else if (step.has("enqueue")) app.backend.enqueue(step.getJSONObject("enqueue"));
        else if (step.has("lifecycle")) app.lifecycle(step.getString("lifecycle"));
        else if (step.has("wait")) app.waitFor(step.getLong("wait"));
        else if (step.has("insets")) {
          JSONObject insets = step.getJSONObject("insets");
          // A missing "system" or "ime" array becomes Insets.NONE, and a missing imeVisible counts
          // as false.
          WindowInsetsCompat children = app.insets(insets(insets.optJSONArray("system")), insets(insets.optJSONArray("ime")), insets.optBoolean("imeVisible"));
          View content = app.activity.findViewById(android.R.id.content);
          System.out.println("padding: " + content.getPaddingLeft() + "," + content.getPaddingTop() + "," + content.getPaddingRight() + ","
            + content.getPaddingBottom() + "; children get " + children.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime()));
        } else throw new IllegalArgumentException("Unknown step: " + line);
        // This print runs after every step, including the insets step that has already printed its
        // padding.
        print(app);
      }
    }
  }

  /**
   * The four entries are read as left, top, right, bottom. For example, [10,24,12,48] gives
   * Insets.of(10, 24, 12, 48).
   */
  private static Insets insets(JSONArray edges) throws Exception {
    return edges == null ? Insets.NONE : Insets.of(edges.getInt(0), edges.getInt(1), edges.getInt(2), edges.getInt(3));
  }

  private void print(AppDriver app) {
    for (; answers < app.answers.size(); answers++) {
      JSONObject answer = app.answers.get(answers);
      String id = answer.optString("callbackId");
      // Answers with callbackId "events" are labelled as stateChanged, and the rest by their
      // methodName. A successful answer prints its data and a failed one prints its error.
      System.out.println(("events".equals(id) ? "stateChanged: " : "answer " + answer.optString("methodName") + ": ")
        + (answer.optBoolean("success") ? answer.opt("data") : answer.opt("error")));
    }
    for (; scripts < WebViewStandIn.scripts.size(); scripts++) {
      Object[] script = WebViewStandIn.scripts.get(scripts);
      // Scripts evaluated in the bridge's own view are skipped, so only the hidden page's scripts
      // are shown.
      if (script[0] != app.bridgeView()) System.out.println("page script: " + cut((String) script[1]));
    }
    for (; requests < app.backend.log.size(); requests++) System.out.println("backend: " + cut(app.backend.log.get(requests)));
  }

  private static String cut(String text) {
    // A text of 350 characters prints its first 200, followed by "... (350 characters)".
    return text.length() <= 200 ? text : text.substring(0, 200) + "... (" + text.length() + " characters)";
  }
}
