/*
 * Drives MainActivity under Robolectric, built as a phone that reaches the origin (Phone.online)
 * or not (Phone.offline), and checks its WebView and its page bridge: what loads at start, error
 * fallback and retry, bundled assets, navigation limits, native events sent as scripts, back
 * handling, launch tickets, notification taps, clipboard, the scan camera and a few intents. Tests
 * call the WebViewClient and WebChromeClient directly with made-up requests, call bridge methods
 * as the page would, and then read the latest evaluated script through phone.script(), the root
 * view's children or the intents the shadow activity recorded. phone.reply supplies the page's
 * answer where the activity waits for one.
 */
package local.im.mobile;

import static local.im.mobile.Phone.ORIGIN;
import static local.im.mobile.Phone.TICKET;
import static local.im.mobile.Phone.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 11: the main page and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
  /**
   * An online launch loads the origin itself, tags the user agent with the app's suffix and
   * reports host revision 24 to the page.
   */
  @Test public void launchOpensTheOriginWithTheBridge() {
    Phone phone = Phone.online();
    assertEquals(ORIGIN, phone.page().getLastLoadedUrl());
    assertTrue(phone.web().getSettings().getUserAgentString().endsWith(" LocalIMAndroid/1.0"));
    assertEquals(24, phone.bridge().hostRevision());
  }

  /**
   * Offline, the bundled shell goes in through loadDataWithBaseURL with the origin as base, so the
   * page runs as if served from there and asks for its versioned app.js; once the page remembers a
   * shell, a later offline start loads the address instead.
   */
  @Test public void offlineStartLoadsTheBundledShellAndRememberedShellLoadsTheAddress() {
    Phone phone = Phone.offline();
    Phone.until(() -> phone.page().getLastLoadDataWithBaseURL() != null);
    assertEquals(ORIGIN, phone.page().getLastLoadDataWithBaseURL().baseUrl);
    assertTrue(phone.page().getLastLoadDataWithBaseURL().data.contains("/app.js?v=8f6d18eb56eab8"));
    assertNull(phone.page().getLastLoadedUrl());
    phone.bridge().rememberWebShell("0123456789abcd");
    assertEquals(ORIGIN, Phone.offline().page().getLastLoadedUrl());
  }

  /**
   * The first main-frame error falls back to the shell without adding views; a second one, with a
   * link overlay open, puts a retry view above it as the third child.
   */
  @Test public void mainFrameErrorFallsBackOnceThenShowsRetry() {
    Phone phone = Phone.online();
    WebViewClient client = phone.page().getWebViewClient();
    client.onReceivedError(phone.web(), request("GET", ORIGIN, true), null);
    Phone.until(() -> phone.page().getLastLoadDataWithBaseURL() != null);
    assertEquals(1, phone.root().getChildCount());
    phone.bridge().openMessageLink("https://news.example/a");
    // The overlay's WebView is taken now, as the second child of the overlay's first child, so the
    // test can later confirm that retry destroyed it.
    WebView link = (WebView) ((ViewGroup) ((ViewGroup) phone.root().getChildAt(1)).getChildAt(0)).getChildAt(1);
    client.onReceivedError(phone.web(), request("GET", ORIGIN, true), null);
    assertNotNull(Phone.find(phone.root().getChildAt(2), "暂时无法连接"));
    // Retry removes both the overlay and the retry view, leaving one child, and reloads the
    // origin.
    Phone.find(phone.root().getChildAt(2), "重试").performClick();
    assertEquals(1, phone.root().getChildCount());
    assertEquals(ORIGIN, phone.page().getLastLoadedUrl());
    assertTrue(shadowOf(link).wasDestroyCalled());
    // After the reloaded page finishes, back is again offered to the page as a cancelable
    // im:hardware-back event.
    phone.loaded();
    phone.activity.onBackPressed();
    assertTrue(phone.script().contains("'im:hardware-back',{cancelable:true}"));
  }

  /**
   * While the shell is in use, a main-frame request for the origin is answered with HTML; after
   * releaseOfflineShell the activity runs a script touching the service worker and stops
   * answering, which lets WebView go to the network.
   */
  @Test public void releaseOfflineShellEndsFallbackMode() {
    Phone phone = Phone.offline();
    Phone.until(() -> phone.page().getLastLoadDataWithBaseURL() != null);
    WebViewClient client = phone.page().getWebViewClient();
    assertEquals("text/html", client.shouldInterceptRequest(phone.web(), request("GET", ORIGIN, true)).getMimeType());
    phone.bridge().releaseOfflineShell();
    assertTrue(phone.script().contains("serviceWorker"));
    assertNull(client.shouldInterceptRequest(phone.web(), request("GET", ORIGIN, true)));
  }

  /**
   * Only app.js with its exact version query on the origin comes from the bundle, with a one-year
   * immutable cache (31,536,000 seconds is 365 days); an unversioned path or another host gets
   * null and goes to the network.
   */
  @Test public void versionedAssetsAreServedFromTheBundle() throws Exception {
    Phone phone = Phone.online();
    WebViewClient client = phone.page().getWebViewClient();
    WebResourceResponse script = client.shouldInterceptRequest(phone.web(), request("GET", ORIGIN + "app.js?v=8f6d18eb56eab8", false));
    assertEquals("application/javascript", script.getMimeType());
    assertEquals("public, max-age=31536000, immutable", script.getResponseHeaders().get("Cache-Control"));
    assertTrue(new String(script.getData().readAllBytes()).contains("releaseOfflineShell"));
    assertNull(client.shouldInterceptRequest(phone.web(), request("GET", ORIGIN + "app.js", false)));
    assertNull(client.shouldInterceptRequest(phone.web(), request("GET", "https://other.example/app.js?v=8f6d18eb56eab8", false)));
  }

  /**
   * True means the WebView must not load the URL: another host and the custom scheme are kept out,
   * a hash route on the origin loads; for string URLs another scheme or port is refused while
   * upper-case spelling with explicit port 443 is accepted.
   */
  @Test public void navigationStaysOnTheOrigin() {
    Phone phone = Phone.online();
    WebViewClient client = phone.page().getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(phone.web(), request("GET", "https://evil.example/", true)));
    assertTrue(client.shouldOverrideUrlLoading(phone.web(), request("GET", "local-im://server-settings", true)));
    assertFalse(client.shouldOverrideUrlLoading(phone.web(), request("GET", ORIGIN + "#/chats", true)));
    assertTrue(client.shouldOverrideUrlLoading(phone.web(), "http://app.chat.example/"));
    assertTrue(client.shouldOverrideUrlLoading(phone.web(), "https://app.chat.example:8443/"));
    assertFalse(client.shouldOverrideUrlLoading(phone.web(), "HTTPS://APP.chat.example:443/x"));
  }

  /**
   * Insets arrive in pixels and reach the page as CSS lengths in dp, each value divided by the
   * display density.
   */
  @Test public void nativeEventsReachThePage() {
    Phone phone = Phone.online();
    float density = phone.activity.getResources().getDisplayMetrics().density;
    phone.root().dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 96, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
    // The division is float, so the expected text is Java's float string, for example 96.0px at
    // density 1.
    assertTrue(phone.script().contains("'--device-safe-top','" + 96 / density + "px'"));
    assertTrue(phone.script().contains("'--device-safe-bottom','" + 48 / density + "px');window.dispatchEvent(new Event('im:native-insets'))"));
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // The active network loses its capabilities before the first registered callback hears onLost,
    // so the page is told it is offline.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
    shadowOf(connectivity).getNetworkCallbacks().iterator().next().onLost(connectivity.getActiveNetwork());
    assertTrue(phone.script().contains("'im:native-network',{detail:{online:false}}"));
    phone.controller.pause();
    assertTrue(phone.script().contains("window.__imNativeForeground=false;"));
    phone.controller.resume();
    assertTrue(phone.script().contains("{detail:{foreground:true}}"));
    phone.bridge().setAppearance(true);
    assertEquals(0xffe8f2f7, ((ColorDrawable) phone.root().getBackground()).getColor());
    // Switching to night qualifiers and sending the configuration change makes the theme event the
    // start of the next script, flips systemDark and darkens the root background.
    RuntimeEnvironment.setQualifiers("+night");
    Configuration night = new Configuration(phone.activity.getResources().getConfiguration());
    phone.controller.configurationChange(night);
    assertTrue(phone.script().startsWith("window.dispatchEvent(new Event('im:native-theme'))"));
    assertTrue(phone.bridge().systemDark());
    assertEquals(0xff212121, ((ColorDrawable) phone.root().getBackground()).getColor());
  }

  /**
   * Back sends a cancelable event and waits for the page: an answer of false keeps the activity,
   * true lets it finish.
   */
  @Test public void backAsksThePageWhichMayKeepTheActivity() {
    Phone phone = Phone.online();
    phone.activity.onBackPressed();
    assertTrue(phone.script().contains("'im:hardware-back',{cancelable:true}"));
    phone.reply("false");
    assertFalse(phone.activity.isFinishing());
    phone.activity.onBackPressed();
    phone.reply("true");
    assertTrue(phone.activity.isFinishing());
  }

  /**
   * A ticket from the launch intent is held until the page calls integrationReady, then delivered
   * with source external.
   */
  @Test public void integrationTicketsReachThePageOnceReady() {
    Phone phone = Phone.online(new Intent(Intent.ACTION_VIEW, Uri.parse("hichat://open-chat?ticket=" + TICKET)));
    assertFalse(phone.script().contains("im:integration-launch"));
    phone.bridge().integrationReady();
    assertTrue(phone.script().contains("'im:integration-launch',{detail:{ticket:\"" + TICKET + "\",source:\"external\"}}"));
    // A 64-character ticket in the fragment of an origin link reaches the page straight away,
    // because it is already ready.
    String next = "cd".repeat(32);
    phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "open-chat#ticket=" + next)));
    assertTrue(phone.script().contains(next));
    phone.bridge().returnIntegration();
    assertTrue(shadowOf(phone.activity).isTaskMovedToBack());
    // An upper-case ticket and an origin URL on port 444 are both ignored, so the latest script
    // stays the same.
    String last = phone.script();
    phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hichat://open-chat?ticket=" + TICKET.toUpperCase())));
    phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.chat.example:444/open-chat#ticket=" + TICKET)));
    assertEquals(last, phone.script());
  }

  /**
   * The room from a notification tap is delivered only when the page is both ready and bound to a
   * session, here on the bind that follows readiness.
   */
  @Test public void notificationTapReachesThePageOnceBoundAndReady() {
    Phone phone = Phone.online(new Intent().putExtra("im_room", 42L));
    phone.bridge().notificationOpenReady();
    assertFalse(phone.script().contains("im:notification-open"));
    phone.bridge().bindNotificationSession(TICKET);
    assertTrue(phone.script().contains("'im:notification-open',{cancelable:true,detail:{type:'im-notification-open',roomId:42}}"));
    // The page's answer of true to the open event also closes the link overlay opened after it,
    // leaving one child.
    phone.bridge().openMessageLink("https://news.example/a");
    phone.reply("true");
    assertEquals(1, phone.root().getChildCount());
    // After a pause and resume, readiness alone does not deliver the tap again.
    phone.controller.pause().resume();
    phone.bridge().notificationOpenReady();
    assertFalse(phone.script().contains("im:notification-open"));
  }

  @Test public void copyTextNeedsThePagesCapability() {
    Phone phone = Phone.online();
    // A fresh WebView receives onPageFinished so its last evaluated script is the one carrying the
    // capability, which the regex pulls out of value:'...'.
    WebView probe = new WebView(phone.activity);
    phone.page().getWebViewClient().onPageFinished(probe, ORIGIN);
    String capability = shadowOf(probe).getLastEvaluatedJavascript().replaceAll(".*value:'([^']+)'.*", "$1");
    ClipboardManager clipboard = phone.activity.getSystemService(ClipboardManager.class);
    // A wrong capability is refused and leaves the clipboard untouched.
    assertFalse(phone.bridge().copyText("hello", "guess"));
    assertFalse(clipboard.hasPrimaryClip());
    assertTrue(phone.bridge().copyText("hello", capability));
    assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void scanRouteGetsTheCameraAndOpensScannedLinks() {
    Phone phone = Phone.online();
    List<String> answers = new ArrayList<>();
    // Outside the scan route the camera request is denied; on the scan route it first triggers a
    // system permission request.
    phone.page().getWebChromeClient().onPermissionRequest(camera(answers));
    phone.web().loadUrl(ORIGIN + "#/chats/scan");
    phone.page().getWebChromeClient().onPermissionRequest(camera(answers));
    // Clears whatever the activity started so far, so the later null check sees only what
    // openScannedLink starts.
    shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Manifest.permission.CAMERA, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    phone.activity.onRequestPermissionsResult(shadowOf(phone.activity).getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.CAMERA}, new int[]{0});
    // After the grant the pending WebRTC request is granted for video capture alone, following the
    // earlier deny.
    assertEquals(List.of("deny", "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    // A javascript: link starts nothing; an https link opens as a browsable VIEW intent.
    phone.bridge().openScannedLink("javascript:alert(1)");
    assertNull(shadowOf(phone.activity).getNextStartedActivity());
    phone.bridge().openScannedLink("https://example.com/x");
    Intent browser = shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Uri.parse("https://example.com/x"), browser.getData());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test public void otherCallsStartTheirIntentsAndGiveLimits() {
    Phone phone = Phone.online();
    phone.bridge().openNativeUpgrade();
    assertEquals(Uri.parse("https://chat.example/downloads/IM-Android-Release.apk"), shadowOf(phone.activity).getNextStartedActivity().getData());
    phone.bridge().openBackgroundSettings();
    Intent settings = shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:local.im.mobile", settings.getDataString());
    // The cached-media limit depends on the type, matched without regard to case: 5 MiB for
    // images, 50 MiB for video and 8 MiB when no type is given.
    assertEquals(5L * 1024 * 1024, phone.bridge().maxCachedMediaBytes("Image/PNG"));
    assertEquals(50L * 1024 * 1024, phone.bridge().maxCachedMediaBytes("video/mp4"));
    assertEquals(8L * 1024 * 1024, phone.bridge().maxCachedMediaBytes(null));
    // Background online is on until the page turns it off.
    assertTrue(phone.bridge().backgroundOnlineEnabled());
  }

  /** A WebRTC request for the camera alone, as the scan page makes it. */
  private static PermissionRequest camera(List<String> answers) {
    // Records the activity's answer as text; grant records only the first resource it was given.
    return new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
      @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { answers.add("grant " + resources[0]); }
      @Override public void deny() { answers.add("deny"); }
    };
  }
}
