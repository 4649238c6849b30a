/*
 * Hosts the Capacitor bridge with the WhatsApp plugin registered and lets the web content draw
 * edge to edge. An insets listener pads the root content view so it clears the system bars, the
 * display cutout and, while shown, the keyboard, with SafeViewportInsets choosing the per-edge
 * values. It then passes the insets on as consumed. Bar colours and icon contrast are reapplied
 * and insets requested again on creation, on configuration change and on resume.
 */
package app.dortaza.mobile;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private View viewportContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge built there includes the plugin.
    registerPlugin(DortazaWhatsAppPlugin.class);
    super.onCreate(savedInstanceState);
    // Content now draws under the system bars, and the listener below supplies the padding that
    // keeps it clear of them.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    viewportContainer = findViewById(android.R.id.content);
    // Without a content view there is nothing to pad, and refreshViewport checks this same field
    // before doing anything.
    if (viewportContainer == null) return;
    final int systemTypes = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
    ViewCompat.setOnApplyWindowInsetsListener(viewportContainer, (view, insets) -> {
      Insets system = insets.getInsets(systemTypes);
      Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
      SafeViewportInsets.Padding padding = SafeViewportInsets.calculate(
        system.left, system.top, system.right, system.bottom,
        keyboard.left, keyboard.top, keyboard.right, keyboard.bottom,
        insets.isVisible(WindowInsetsCompat.Type.ime())
      );
      // Padding is reset only when a value differs, so repeated inset dispatches do not trigger
      // needless relayouts.
      if (view.getPaddingLeft() != padding.left || view.getPaddingTop() != padding.top ||
        view.getPaddingRight() != padding.right || view.getPaddingBottom() != padding.bottom) {
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
      }
      // The insets are applied as padding here, so children receive them already consumed.
      return new WindowInsetsCompat.Builder(insets)
        .setInsets(WindowInsetsCompat.Type.ime() | systemTypes, Insets.NONE)
        .setInsetsIgnoringVisibility(systemTypes, Insets.NONE)
        .setVisible(WindowInsetsCompat.Type.ime(), false)
        .build();
    });
    styleSystemBars();
    // Posted so the request runs once the view is attached, which makes the first padding pass
    // happen.
    viewportContainer.post(() -> ViewCompat.requestApplyInsets(viewportContainer));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    refreshViewport();
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshViewport();
  }

  /**
   * Runs on resume and on configuration change, when bars, cutout or keyboard may have moved, to
   * restyle the bars and recompute the padding.
   */
  private void refreshViewport() {
    if (viewportContainer == null) return;
    styleSystemBars();
    ViewCompat.requestApplyInsets(viewportContainer);
  }

  private void styleSystemBars() {
    Window window = getWindow();
    int chrome = Color.rgb(246, 247, 243);
    int actions = Color.rgb(22, 76, 59);
    window.getDecorView().setBackgroundColor(chrome);
    window.setStatusBarColor(Color.TRANSPARENT);
    // Before API 26 the navigation bar stays opaque in the dark action colour, because light
    // navigation icons are enabled only from API 26.
    window.setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Color.TRANSPARENT : actions);
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
    controller.setAppearanceLightStatusBars(true);
    controller.setAppearanceLightNavigationBars(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
  }
}
