/*
 * Checks that MainActivity starts with the plugin registered, reports "disconnected" and stores a
 * valid installation identifier. It also checks how the content view pads itself for the system
 * bars or a visible keyboard while passing no insets on to its children. Both tests run without
 * the backend.
 */
package app.dortaza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersAndLoadsThePlugin() throws Exception {
    try (AppDriver app = new AppDriver(false)) {
      assertNotNull(app.activity.getBridge().getPlugin("DortazaWhatsApp"));
      JSONObject state = app.call("getState", new JSONObject()).getJSONObject("data");
      assertTrue(state.getBoolean("supported"));
      assertEquals("disconnected", state.getString("status"));
      String installation = app.activity.getSharedPreferences("dortaza.whatsapp.local", 0).getString("installation", null);
      // The identifier is written to shared preferences during startup, so it already exists
      // before any plugin call is made.
      assertTrue(LocalWhatsAppPolicy.identifier(installation));
    }
  }

  @Test
  public void contentIsPaddedByBarsOrVisibleKeyboardAndChildrenGetNoInsets() throws Exception {
    try (AppDriver app = new AppDriver(false)) {
      View content = app.activity.findViewById(android.R.id.content);
      Insets bars = Insets.of(10, 24, 12, 48);
      WindowInsetsCompat children = app.insets(bars, Insets.NONE, false);
      assertEquals("10,24,12,48", padding(content));
      assertEquals(Insets.NONE, children.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime()));
      app.insets(bars, Insets.of(0, 0, 0, 800), true);
      // A visible keyboard's bottom inset of 800 replaces the bar's 48 as the bottom padding. The
      // left, top and right padding stay at the bar values.
      assertEquals("10,24,12,800", padding(content));
      // The same 800 keyboard inset is sent, but marked as not visible, so the bottom padding goes
      // back to 48.
      children = app.insets(bars, Insets.of(0, 0, 0, 800), false);
      assertEquals("10,24,12,48", padding(content));
      assertFalse(children.isVisible(WindowInsetsCompat.Type.ime()));
    }
  }

  private static String padding(View view) {
    return view.getPaddingLeft() + "," + view.getPaddingTop() + "," + view.getPaddingRight() + "," + view.getPaddingBottom();
  }
}
