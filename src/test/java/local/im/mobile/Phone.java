package local.im.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** The tests' one helper: MainActivity under Robolectric, driven as the page and the system drive it. */
final class Phone {
  static final String ORIGIN = "https://app.chat.example/";
  static final String TICKET = "ab".repeat(32);
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  private Phone(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
  }

  /** Starts the app with an internet network, on the page it opens, as a finished load. */
  static Phone online(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    Phone phone = new Phone(intent);
    phone.loaded();
    return phone;
  }

  static Phone online() { return online(new Intent()); }

  /** Starts the app on the network Robolectric gives, which has no internet. */
  static Phone offline() { return new Phone(new Intent()); }

  FrameLayout root() {
    return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  WebView web() { return (WebView) root().getChildAt(0); }

  ShadowWebView page() { return shadowOf(web()); }

  MainActivity.FileBridge bridge() { return (MainActivity.FileBridge) page().getJavascriptInterface("LocalIMAndroid"); }

  /** The main page starts and finishes loading its address. */
  void loaded() {
    page().getWebViewClient().onPageStarted(web(), web().getUrl(), null);
    page().getWebViewClient().onPageFinished(web(), web().getUrl());
  }

  String script() { return page().getLastEvaluatedJavascript(); }

  /** The page answers the last script it was sent. */
  void reply(String value) { page().getLastEvaluatedJavascriptCallback().onReceiveValue(value); }

  /** A request as WebView hands it to the client. */
  static WebResourceRequest request(String method, String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** Runs the UI thread until the condition holds, for work that other threads hand back to it. */
  static void until(BooleanSupplier condition) {
    for (int wait = 0; wait < 250 && !condition.getAsBoolean(); wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The view in a panel that shows the text. */
  static View find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        View found = find(((ViewGroup) view).getChildAt(index), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
