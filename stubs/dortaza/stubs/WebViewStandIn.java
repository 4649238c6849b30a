/*
 * Stand-in for the device's WebView provider, which Robolectric doesn't have: Robolectric shadows
 * of the androidx.webkit calls that the app makes (features, profiles, web message listeners,
 * browsing data, the profile store) and of what Capacitor's Bridge asks of the system WebView
 * (its package, the service worker controller). It keeps the message listeners, so the start and
 * the tests can post messages as a page does, every script evaluated in a WebView, and the
 * profiles set, wiped and deleted. Listed in src/test/resources/robolectric.properties.
 */
package dortaza.stubs;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.ProfileStoreImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewStandIn {
  /** Listeners by WebView, then by the JS object name they were added under. */
  public static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new LinkedHashMap<>();
  /** Each script evaluated, as {WebView, script}. */
  public static final List<Object[]> scripts = new ArrayList<>();
  public static final List<String> profilesSet = new ArrayList<>();
  public static final List<String> profilesWiped = new ArrayList<>();
  public static final List<String> profilesDeleted = new ArrayList<>();
  private static final Map<WebView, String> profileOf = new HashMap<>();
  private static final Map<WebStorage, String> storageOf = new HashMap<>();

  private WebViewStandIn() {}

  /** Forgets the last run's views and records; called before an app starts. */
  public static void reset() {
    listeners.clear();
    scripts.clear();
    profilesSet.clear();
    profilesWiped.clear();
    profilesDeleted.clear();
    profileOf.clear();
    storageOf.clear();
  }

  private static Profile profile(String name) {
    WebStorage storage = new WebStorage();
    storageOf.put(storage, name);
    return (Profile) Proxy.newProxyInstance(Profile.class.getClassLoader(), new Class<?>[] { Profile.class },
      (proxy, method, args) -> "getName".equals(method.getName()) ? name : "getWebStorage".equals(method.getName()) ? storage : null);
  }

  @Implements(ApiFeature.class)
  public static final class Feature {
    @RealObject private ApiFeature real;

    /**
     * Only the features the plugin needs (profiles need multi-process), as WebViewFeature and
     * ProfileStore ask; Capacitor's bridge then takes the listener path.
     */
    @Implementation
    public boolean isSupportedByWebView() {
      return Arrays.asList("MULTI_PROFILE", "MULTI_PROCESS", "WEB_MESSAGE_LISTENER", "DELETE_BROWSING_DATA").contains(real.getPublicFeatureName());
    }
  }

  @Implements(WebViewCompat.class)
  public static final class Compat {
    @Implementation
    public static boolean isMultiProcessEnabled() {
      return true;
    }

    @Implementation
    public static void setProfile(WebView webView, String name) {
      profilesSet.add(name);
      profileOf.put(webView, name);
    }

    @Implementation
    public static Profile getProfile(WebView webView) {
      return profile(profileOf.getOrDefault(webView, Profile.DEFAULT_PROFILE_NAME));
    }

    @Implementation
    public static void addWebMessageListener(WebView webView, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
      listeners.computeIfAbsent(webView, view -> new LinkedHashMap<>()).put(name, listener);
    }

    @Implementation
    public static void removeWebMessageListener(WebView webView, String name) {
      if (listeners.containsKey(webView)) listeners.get(webView).remove(name);
    }
  }

  @Implements(WebStorageCompat.class)
  public static final class Storage {
    /** Wipes asynchronously, as the provider does, and then runs the callback on the main thread. */
    @Implementation
    public static void deleteBrowsingData(WebStorage storage, Runnable done) {
      profilesWiped.add(storageOf.get(storage));
      new Handler(Looper.getMainLooper()).post(done);
    }
  }

  @Implements(ProfileStoreImpl.class)
  public static final class Store {
    @Implementation
    public static ProfileStore getInstance() {
      return (ProfileStore) Proxy.newProxyInstance(ProfileStore.class.getClassLoader(), new Class<?>[] { ProfileStore.class },
        (proxy, method, args) -> {
          if (!"deleteProfile".equals(method.getName())) throw new UnsupportedOperationException(method.getName());
          return profilesDeleted.add((String) args[0]);
        });
    }
  }

  @Implements(ServiceWorkerController.class)
  public static final class Workers {
    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Implements(WebView.class)
  public static final class View extends ShadowWebView {
    @RealObject private WebView real;

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
      PackageInfo info = new PackageInfo();
      info.packageName = "com.google.android.webview";
      info.versionName = "120.0.6099.43";
      return info;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      scripts.add(new Object[] { real, script });
    }
  }
}
