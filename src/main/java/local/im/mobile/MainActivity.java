/*
 * Hosts a web chat client in full-screen WebViews and bridges it to Android. open() builds the
 * main WebView for one origin, keeps navigation on that origin, serves bundled assets and can fall
 * back to a bundled offline shell. The page calls FileBridge methods, and each one re-checks that
 * the main WebView still shows the bridge's origin before it acts. Native events such as insets,
 * network, foreground, theme, back, notification taps and integration tickets reach the page as
 * DOM events through evaluateJavascript. A Workbench WebView and a message-link WebView are
 * layered above it, and they share UI-thread fields for file choosers, camera permission,
 * downloads and the background OnlineService.
 */
package local.im.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * prepareWorkbenchSession accepts only WORKBENCH_VIEW as the address. It builds the Workbench
   * for that address without loading it, then posts the ticket to WORKBENCH_SESSION inside that
   * WebView.
   */
  private static final String WORKBENCH_SESSION = "https://chat.example/_workbench/session";
  private static final String WORKBENCH_VIEW = "https://chat.example/_workbench/native-view";
  private static final int BLUE = 0xff3390ec;
  /**
   * Permission request codes, which onRequestPermissionsResult routes on. SAVE_FILE shares the
   * onActivityResult code space with chooser codes, which start above 16,000, so the two never
   * collide.
   */
  private static final int NOTIFICATION_PERMISSION = 43;
  private static final int SCAN_CAMERA_PERMISSION = 44;
  /**
   * Fallback cap of 8 MiB (8,388,608 bytes). mediaLimit returns it for any type that is neither
   * image/ nor video/, including a null type.
   */
  private static final long MAX_FILE_SIZE = 8L * 1024 * 1024;
  static final int MESSAGE_NOTICE = 7401;
  private FrameLayout root;
  private WebView web;
  private WebView linkWeb;
  private URI origin;
  private ConnectivityManager.NetworkCallback networkCallback;
  private ConnectivityManager connectivity;
  /**
   * The last network state pushed to the page. A null reportedOnline means nothing has been
   * reported yet, so the next refreshNetwork always dispatches.
   */
  private Network reportedNetwork;
  private Boolean reportedOnline;
  private FrameLayout workbenchPanel;
  private WebView workbenchWeb;
  private int currentUnread;
  private LinearLayout workbenchDock;
  private LinearLayout workbenchDockItems;
  private TextView workbenchBadge;
  private ProgressBar workbenchProgress;
  private Button workbenchRetry;
  private View errorView;
  private String workbenchAddress;
  private long workbenchLoadGeneration;
  private boolean workbenchFailed, workbenchVisible;
  /**
   * A random capability for each activity instance. onPageFinished exposes it only to same-origin
   * pages as window.__imClipboardCapability, and copyText refuses any call that does not pass it
   * back.
   */
  private final String clipboardCapability = UUID.randomUUID().toString();
  /**
   * Set while a gallery write runs, so saveCachedMedia starts at most one at a time. It is cleared
   * on the UI thread when the worker finishes.
   */
  private final AtomicBoolean savingMedia = new AtomicBoolean();
  private static final int SAVE_FILE = 41, PHOTO_CAMERA_PERMISSION = 45;
  /**
   * Constant true. It fixes the origin to the built-in host, keeps WebView debugging off, hides
   * server-address editing and enables the bundled offline shell.
   */
  private static final boolean MANAGED = true;
  /**
   * Volatile because shouldInterceptRequest reads it on a WebView worker thread, while the UI
   * thread sets it in open(), openBundledShell and releaseOfflineShell.
   */
  private volatile boolean bundledFallback;
  private FrameLayout linkPanel;
  private LinearLayout linkHeader;
  /**
   * Inset values in pixels. The API 30+ insets listener fills them; on older releases they stay 0.
   * nextFilesRequest is the last chooser code handed out and only grows, so chooseUpload refuses
   * uploads once it reaches 65,000.
   */
  private int cutoutTop, safeBottom, imeBottom, nextFilesRequest = 16_000;
  /**
   * State of the single open file chooser: the WebView callback, its request code, the page URL
   * when it opened, and the capture, video and multiple flags. finishFileSelection resets all of
   * it.
   */
  private ValueCallback<Uri[]> pendingFiles;
  private int filesRequest;
  private String filesPage;
  private boolean filesCapture, filesVideo, filesMultiple;
  /**
   * Holds filesRequest while the camera permission prompt for a capture is open, and 0 otherwise.
   * chooseUpload refuses new choosers while it is non-zero.
   */
  private int cameraPermissionRequest;
  private WebView filesOwner;
  private Uri cameraOutput;
  /**
   * One WebRTC camera request from the scan page, waiting on the runtime permission prompt,
   * together with the WebView that raised it.
   */
  private PermissionRequest pendingCamera;
  private WebView cameraOwner;
  /**
   * Null until the first applyAppearance call, so that first call always counts as a change.
   */
  private Boolean appliedAppearanceDark;
  private boolean scanPermissionInFlight;
  /**
   * Readiness flags that the page sets through integrationReady and notificationOpenReady.
   * onPageStarted clears them, so nothing is delivered into a page that has not announced itself.
   */
  private boolean integrationBridgeReady;
  private boolean notificationBridgeReady;
  private boolean notificationOpening;
  private boolean notificationsEnabled;
  private boolean activityVisible = true;
  private boolean webConnected;
  /**
   * Session ticket from bindNotificationSession. When it is empty, syncOnlineService stops the
   * background service and notification taps are not delivered.
   */
  private String notificationToken = "";
  private boolean notificationSound = true;
  private long lastNativeMessage;
  /**
   * Room id from the im_room intent extra. A value of 0 or below means no notification tap is
   * waiting.
   */
  private long pendingNotificationRoom;
  private String pendingIntegrationTicket;
  private String pendingIntegrationSource = "external";
  /**
   * Bumped by settleMessageLinkGesture. The link panel's touch listener drops any touch sequence
   * that began under an older value.
   */
  private long linkGestureEpoch;
  private boolean linkReturning;
  private boolean workbenchDragging, workbenchEdge, workbenchBackPending, workbenchGestureReleasing;
  /**
   * The navigation generation increments on close, present and tab selection. Async callbacks
   * compare it with the value they captured and drop stale work. The gesture generation records it
   * at ACTION_DOWN.
   */
  private long workbenchNavigationGeneration, workbenchGestureGeneration;
  private float workbenchStartX, workbenchStartY, workbenchTravel, workbenchPeak;
  private int workbenchUnread;
  /**
   * Whether the managed Workbench page reports back history of its own. While true, the native
   * edge swipe is not armed on managed pages.
   */
  private boolean workbenchChildCanBack = true;

  /**
   * The order matters. root must exist before insets and appearance touch it. The launch room and
   * ticket are stored before the page can ask for them. watchNetwork sets connectivity before
   * open() calls hasInternetNetwork; without it, that call would report offline and force the
   * bundled shell.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    if (!MANAGED) WebView.setWebContentsDebuggingEnabled(true);
    root = new FrameLayout(this);
    root.setBackgroundColor(systemIsDark() ? 0xff212121 : 0xffe8f2f7);
    setContentView(root);
    // Initial light-bar flags. applyAppearance below rewrites them for the actual theme.
    if (Build.VERSION.SDK_INT >= 26) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    else getWindow().setNavigationBarColor(0xff273242);
    // On API 30+ installWindowInsets overrides this with ADJUST_NOTHING and pads root by the
    // keyboard inset itself.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    installWindowInsets();
    applyAppearance(systemIsDark());
    notificationsEnabled = false;
    pendingNotificationRoom = getIntent().getLongExtra("im_room", 0);
    acceptIntegration(getIntent().getData(), "external");
    // With MANAGED the origin is fixed. Otherwise the saved preference is used, and an empty or
    // invalid value parses to null and shows the setup panel.
    origin = parseOrigin(MANAGED ? "https://app.chat.example" : getPreferences(MODE_PRIVATE).getString("origin", ""));
    watchNetwork();
    if (origin == null) showSetup();
    else open(origin);
  }

  /**
   * Rounds to whole pixels; at density 2.75, dp(24) is 66.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * changed is computed before appliedAppearanceDark is overwritten, so the Workbench dock is
   * rebuilt only when the theme flips or no dock exists yet. The choice is saved so WebViews
   * created later in open() and ensureWorkbench start with a matching background before their
   * first paint.
   */
  private void applyAppearance(boolean dark) {
    boolean changed = appliedAppearanceDark == null || appliedAppearanceDark != dark;
    appliedAppearanceDark = dark;
    int body = dark ? 0xff212121 : 0xffe8f2f7;
    root.setBackgroundColor(body);
    if (web != null) web.setBackgroundColor(body);
    if (workbenchPanel != null) {
      workbenchPanel.setBackgroundColor(body);
      if (workbenchWeb != null) workbenchWeb.setBackgroundColor(body);
      if (changed || workbenchDock == null) buildWorkbenchDock(dark);
    }
    // From API 30 the content draws under the status bar and the page offsets itself by cutoutTop,
    // so the bar is transparent. Earlier releases paint it in the body colour.
    getWindow().setStatusBarColor(Build.VERSION.SDK_INT >= 30 ? Color.TRANSPARENT : body);
    getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? (dark ? 0xff212121 : 0xffffffff) : 0xff273242);
    int visibility = getWindow().getDecorView().getSystemUiVisibility();
    // Dark clears the light-status flag so the icons turn light, and light sets it for dark icons.
    // The navigation-bar flag exists only from API 26.
    visibility = dark ? visibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    if (Build.VERSION.SDK_INT >= 26) visibility = dark ? visibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : visibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    getWindow().getDecorView().setSystemUiVisibility(visibility);
    getPreferences(MODE_PRIVATE).edit().putBoolean("darkAppearance", dark).apply();
    showSystemBars();
  }

  /**
   * Below API 30 no listener is installed, so cutoutTop, safeBottom and imeBottom stay 0 and the
   * system keeps content inside the bars.
   */
  private void installWindowInsets() {
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(attributes);
    }
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
      // root is padded only for side cutouts and the keyboard. The top and bottom bars are left to
      // the page through CSS variables and to the Workbench through resizeWorkbenchDock, so every
      // step here must re-run on each inset change.
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
        // Takes the larger of the cutout and the status bar so the offset covers both; for
        // example, an 84 px cutout under a 96 px status bar gives 96.
        cutoutTop = Math.max(cutout.top, insets.getInsets(WindowInsets.Type.statusBars()).top);
        imeBottom = ime.bottom;
        safeBottom = EdgeLayoutPolicy.safeBottom(
            imeBottom, cutout.bottom, insets.getInsets(WindowInsets.Type.navigationBars()).bottom);
        root.setPadding(cutout.left, 0, cutout.right, ime.bottom);
        if (workbenchDock != null) {
          resizeWorkbenchDock();
          workbenchDock.setVisibility(View.VISIBLE);
        }
        syncLinkHeaderInsets();
        applyWebInsets();
        return insets;
      });
    }
    showSystemBars();
  }

  private void showSystemBars() {
    // Clear any fullscreen or immersive flags and keep the system bars shown.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    int visibility = getWindow().getDecorView().getSystemUiVisibility();
    // On API 30+ the LAYOUT_* flags are kept, so the window still lays out behind the visible
    // bars. Below that they are cleared as well, which keeps content inside the bars.
    if (Build.VERSION.SDK_INT >= 30) {
      visibility &= ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    } else {
      visibility &= ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    getWindow().getDecorView().setSystemUiVisibility(visibility);
    if (Build.VERSION.SDK_INT >= 30) {
      var controller = getWindow().getInsetsController();
      if (controller != null) controller.show(WindowInsets.Type.systemBars());
    }
  }

  /**
   * Sends the insets as CSS px by dividing by density; for example, cutoutTop 96 at density 3.0
   * becomes '32.0px'. Only a same-origin page gets them, and im:native-insets tells it to re-read
   * the variables.
   */
  private void applyWebInsets() {
    if (web != null && origin != null && web.getUrl() != null && sameOrigin(origin, Uri.parse(web.getUrl()))) {
      web.evaluateJavascript("document.documentElement.style.setProperty('--device-safe-top','"
          + cutoutTop / getResources().getDisplayMetrics().density
          + "px');document.documentElement.style.setProperty('--device-safe-bottom','"
          + safeBottom / getResources().getDisplayMetrics().density
          + "px');window.dispatchEvent(new Event('im:native-insets'))", null);
    }
  }

  /**
   * Reapplies bar visibility now and again after the pending layout pass, then requests fresh
   * insets so the listener recomputes cutoutTop and safeBottom.
   */
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (!focused || root == null) return;
    showSystemBars();
    root.post(() -> { showSystemBars(); root.requestApplyInsets(); });
  }

  /**
   * Returns null for anything that is not a bare https origin, or an http origin on a loopback
   * name; otherwise it returns a normalized URI with path '/'.
   */
  private static URI parseOrigin(String raw) {
    try {
      URI uri = new URI(raw.trim());
      String host = uri.getHost(), scheme = uri.getScheme(), path = uri.getRawPath();
      // Rejects anything beyond a bare origin: user info, a query, a fragment, a path other than
      // empty or '/', and port 0 or above 65535. An absent port is -1 and is kept.
      if (host == null || scheme == null || uri.getRawUserInfo() != null || uri.getRawFragment() != null || uri.getRawQuery() != null
          || (!path.isEmpty() && !"/".equals(path)) || uri.getPort() == 0 || uri.getPort() > 65535) return null;
      String normalized = scheme.toLowerCase(Locale.ROOT);
      boolean loopback = "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host), encrypted = "https".equals(normalized);
      if (!encrypted && !(loopback && "http".equals(normalized))) return null;
      return new URI(normalized, null, host.toLowerCase(Locale.ROOT), uri.getPort(), "/", null, null);
    } catch (URISyntaxException error) {
      return null;
    }
  }

  private static int port(String scheme, int port) {
    return port >= 0 ? port : "https".equals(scheme) ? 443 : 80;
  }

  /**
   * Scheme and host compare case-insensitively. A request with no scheme or host never matches,
   * because equalsIgnoreCase(null) is false. The request's default port follows its own scheme.
   */
  private static boolean sameOrigin(URI origin, Uri request) {
    String scheme = request.getScheme();
    return origin.getScheme().equalsIgnoreCase(scheme) && origin.getHost().equalsIgnoreCase(request.getHost())
        && port(scheme, request.getPort()) == port(origin.getScheme(), origin.getPort());
  }

  private LinearLayout panel(String title, String detail) {
    LinearLayout item = new LinearLayout(this);
    item.setOrientation(LinearLayout.VERTICAL);
    item.setGravity(Gravity.CENTER_HORIZONTAL);
    item.setPadding(dp(24), dp(24), dp(24), dp(24));
    item.setBackgroundColor(0xffffffff);
    TextView heading = new TextView(this);
    heading.setText(title);
    heading.setTextColor(0xff17212b);
    heading.setTextSize(27);
    heading.setTypeface(null, Typeface.BOLD);
    item.addView(heading);
    TextView copy = new TextView(this);
    copy.setText(detail);
    copy.setTextSize(15);
    copy.setTextColor(0xff55636c);
    copy.setGravity(Gravity.CENTER);
    copy.setPadding(0, dp(14), 0, dp(20));
    item.addView(copy);
    return item;
  }

  /**
   * Records the scroll view in errorView. showConnectionError uses it to avoid stacking a second
   * panel, and onBackPressed uses it to skip the page's back handler. open() clears it after
   * removing all views.
   */
  private void putPanel(LinearLayout item) {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xffffffff);
    FrameLayout center = new FrameLayout(this);
    // The content width is capped at 460 dp or the screen width, whichever is smaller.
    center.addView(item, new FrameLayout.LayoutParams(Math.min(dp(460), getResources().getDisplayMetrics().widthPixels), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    scroll.addView(center);
    errorView = scroll;
    root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
  }

  private EditText addressInput() {
    EditText text = new EditText(this);
    text.setSingleLine(true);
    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    text.setHint("https://im.example.com");
    text.setContentDescription("服务器地址");
    if (origin != null) text.setText(origin.toString());
    return text;
  }

  /**
   * Returns false with no side effects for an invalid address, so the edit dialog stays open. A
   * valid address is saved before open() rebuilds the WebView.
   */
  private boolean connect(EditText input) {
    URI parsed = parseOrigin(input.getText().toString());
    if (parsed == null) { input.setError("请输入完整的 HTTPS 服务器地址"); return false; }
    getPreferences(MODE_PRIVATE).edit().putString("origin", parsed.toString()).apply();
    ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(input.getWindowToken(), 0);
    open(parsed);
    return true;
  }

  private void showSetup() {
    LinearLayout item = panel("连接 Hi Chat", "输入你的 Hi Chat 服务器地址");
    EditText address = addressInput();
    item.addView(address, new LinearLayout.LayoutParams(-1, -2));
    Button connectButton = new Button(this);
    connectButton.setText("连接");
    connectButton.setTextColor(BLUE);
    connectButton.setOnClickListener(view -> connect(address));
    item.addView(connectButton, new LinearLayout.LayoutParams(-1, -2));
    address.setOnEditorActionListener((view, actionId, event) -> { connect(address); return true; });
    item.setFocusableInTouchMode(true);
    item.requestFocus();
    putPanel(item);
  }

  private void editAddress() {
    EditText input = addressInput();
    LinearLayout inputLayout = new LinearLayout(this);
    inputLayout.setPadding(dp(20), 0, dp(20), 0);
    inputLayout.addView(input, new LinearLayout.LayoutParams(-1, -2));
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("更改服务器地址")
        .setView(inputLayout)
        .setNegativeButton("取消", null)
        .setPositiveButton("连接", null)
        .create();
    // The positive button's listener is replaced after show, so a click no longer dismisses the
    // dialog automatically. The dialog closes only when connect succeeds.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(clicked -> { if (connect(input)) dialog.dismiss(); }));
    dialog.show();
  }

  /**
   * Ignores reports from a WebView that is no longer current, and a second failure while a panel
   * already shows. The panel is added above the WebView, which open() inserts at index 0.
   */
  private void showConnectionError(WebView failed) {
    if (failed != web || errorView != null) return;
    LinearLayout item = panel("暂时无法连接", MANAGED ? "请检查网络后重试。" : "请确认地址和网络后重试。");
    Button retry = new Button(this);
    retry.setText("重试");
    retry.setTextColor(BLUE);
    retry.setOnClickListener(view -> open(origin));
    item.addView(retry, new LinearLayout.LayoutParams(-1, -2));
    if (!MANAGED) {
      Button change = new Button(this);
      change.setText("更改地址");
      change.setOnClickListener(view -> editAddress());
      item.addView(change, new LinearLayout.LayoutParams(-1, -2));
    }
    putPanel(item);
  }

  /**
   * The default-network callback fires on a system thread, so each event funnels into
   * refreshNetwork, which hops to the UI thread. onDestroy unregisters it.
   */
  private void watchNetwork() {
    connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network network) { refreshNetwork(); }
      @Override public void onLost(Network network) { refreshNetwork(); }
      @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { refreshNetwork(); }
    };
    connectivity.registerDefaultNetworkCallback(networkCallback);
  }

  /**
   * Used only by open() to decide on the bundled shell. It returns false when connectivity is not
   * set yet or when no active network has internet capability.
   */
  private boolean hasInternetNetwork() {
    Network active = connectivity == null ? null : connectivity.getActiveNetwork();
    NetworkCapabilities capabilities = active == null ? null : connectivity.getNetworkCapabilities(active);
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  private void refreshNetwork() { refreshNetwork(false); }

  /**
   * Without force, it dispatches only when the online flag or the active network changes; a switch
   * from one network to another while online still re-dispatches. Forced calls come from page load
   * and resume, so a fresh page always learns the state.
   */
  private void refreshNetwork(boolean force) {
    runOnUiThread(() -> {
      if (web == null || connectivity == null) return;
      Network active = connectivity.getActiveNetwork();
      NetworkCapabilities capabilities =
          active == null ? null : connectivity.getNetworkCapabilities(active);
      boolean online = capabilities != null
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      boolean changed = reportedOnline == null || reportedOnline != online
          || !Objects.equals(reportedNetwork, active);
      if (!force && !changed) return;
      reportedOnline = online;
      reportedNetwork = active;
      // Both WebViews get the same state. Only the main same-origin page also receives the
      // im:native-network event.
      web.setNetworkAvailable(online);
      if (workbenchWeb != null) workbenchWeb.setNetworkAvailable(online);
      if (origin != null && web.getUrl() != null && sameOrigin(origin, Uri.parse(web.getUrl()))) {
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('im:native-network',"
            + "{detail:{online:" + online + "}}))", null);
      }
    });
  }

  /**
   * Sets a global flag as well as firing an event, so a script running later can read the state
   * without having seen the event.
   */
  private void notifyActivity(boolean visible) {
    if (web != null && origin != null && web.getUrl() != null
        && sameOrigin(origin, Uri.parse(web.getUrl()))) {
      web.evaluateJavascript("window.__imNativeForeground=" + visible
          + ";window.dispatchEvent(new CustomEvent('im:native-activity',"
          + "{detail:{foreground:" + visible + "}}))", null);
    }
  }

  /**
   * Runs at most once per open(), because open() resets bundledFallback, and only for the current
   * main WebView when MANAGED. It returns true as soon as the fallback starts, so callers skip the
   * error panel; a read failure shows the panel later instead.
   */
  private boolean openBundledShell(WebView failed) {
    if (!MANAGED || failed != web || bundledFallback) return false;
    bundledFallback = true;
    new Thread(() -> {
      try (java.io.InputStream input = getAssets().open("index.html")) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
          out.write(buffer, 0, count);
          // index.html is read off the UI thread and refused above 1 MiB.
          if (out.size() > 1024 * 1024) throw new java.io.IOException("Invalid bundled shell");
        }
        String html = new String(out.toByteArray(), StandardCharsets.UTF_8);
        runOnUiThread(() -> {
          // The origin is both the base and the history URL, so relative requests resolve to the
          // origin and pass through bundledAsset. The failed == web check drops the load if open()
          // replaced the WebView in the meantime.
          if (failed == web) failed.loadDataWithBaseURL(origin.toString(), html, "text/html", "UTF-8", origin.toString());
        });
      } catch (java.io.IOException error) {
        runOnUiThread(() -> showConnectionError(failed));
      }
    }, "im-offline-shell").start();
    return true;
  }

  /**
   * Called on a WebView worker thread for every request. bundledFallback is read once, so the
   * asset choice and the cache headers agree. BundledAssetPolicy decides which asset, if any,
   * answers the request; null lets the request go to the network.
   */
  private WebResourceResponse bundledAsset(URI origin, WebResourceRequest request) {
    boolean bundleActive = bundledFallback;
    Uri url = request.getUrl();
    String name = BundledAssetPolicy.file(MANAGED, bundleActive, sameOrigin(origin, url),
        request.getMethod(), url.getPath(), url.getQuery(), BuildConfig.ASSET_VERSION);
    if (name == null) return null;
    // The content type comes only from the file extension and defaults to
    // application/octet-stream.
    String type = name.endsWith(".html") ? "text/html"
        : name.endsWith(".wasm") ? "application/wasm"
        : name.endsWith(".js") ? "application/javascript"
        : name.endsWith(".css") ? "text/css"
        : name.endsWith(".svg") ? "image/svg+xml"
        : name.endsWith(".png") ? "image/png"
        : name.endsWith(".json") ? "application/json"
        : name.endsWith(".woff2") ? "font/woff2"
        : name.endsWith(".tgs") ? "application/gzip" : "application/octet-stream";
    // If the asset cannot be opened, the request falls through to the network instead of failing.
    try {
      WebResourceResponse response = new WebResourceResponse(type, "UTF-8", getAssets().open(name));
      // Outside offline-fallback mode, assets are marked cacheable for a year and immutable. In
      // fallback mode the response keeps the default headers.
      if (!bundleActive) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "public, max-age=31536000, immutable");
        headers.put("X-Content-Type-Options", "nosniff");
        response.setResponseHeaders(headers);
      }
      return response;
    } catch (java.io.IOException ignored) { return null; }
  }

  /**
   * Tears down everything tied to the previous origin first: the message link, the Workbench, the
   * main WebView, the background service and any pending chooser, camera request or download. It
   * then resets the fallback and network-report state, so the new page gets a fresh dispatch.
   */
  private void open(URI address) {
    closeMessageLink();
    destroyWorkbench();
    disposeWeb();
    root.removeAllViews();
    errorView = null;
    origin = address;
    bundledFallback = false;
    reportedOnline = null;
    reportedNetwork = null;
    web = new WebView(this);
    // Uses the saved appearance so the empty WebView matches the last applied theme before the
    // page paints.
    web.setBackgroundColor(getPreferences(MODE_PRIVATE).getBoolean("darkAppearance", false) ? 0xff212121 : 0xffffffff);
    WebSettings settings = web.getSettings();
    disablePageZoom(settings);
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // File and content URL access are off, and mixed content is refused.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The user-agent suffix, with '-dev' when MANAGED is off, marks the requests as coming from
    // this app.
    settings.setUserAgentString(settings.getUserAgentString() + " LocalIMAndroid/1.0" + (MANAGED ? "" : "-dev"));
    // The bridge is bound to this address. Every bridge method re-checks that the current origin
    // and the loaded page still match it, so the bridge does nothing after navigation away or a
    // later open().
    web.addJavascriptInterface(new FileBridge(address), "LocalIMAndroid");
    web.setWebViewClient(new WebViewClient() {
      // Each new page starts unready. It must call integrationReady and notificationOpenReady
      // again before tickets or notification taps are delivered.
      @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
        integrationBridgeReady = false;
        notificationBridgeReady = false;
        notificationOpening = false;
      }
      @Override public void onPageFinished(WebView view, String finished) {
        // The capability is defined as configurable, and only for same-origin pages. The remaining
        // calls push the current insets, network and foreground state and any waiting integration
        // ticket.
        if (origin != null && finished != null && sameOrigin(origin, Uri.parse(finished)))
          view.evaluateJavascript("Object.defineProperty(window,'__imClipboardCapability',{value:'"
              + clipboardCapability + "',configurable:true})", null);
        applyWebInsets();
        refreshNetwork(true);
        notifyActivity(activityVisible);
        deliverIntegration();
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return bundledAsset(address, request);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        // The settings scheme is always consumed and never loaded. Any other URL off the bound
        // address is blocked, not handed to another app.
        if ("local-im://server-settings".equals(target.toString())) {
          // Open the settings dialog only from a top-level user click.
          if (request.isForMainFrame() && request.hasGesture() && !MANAGED) editAddress();
          return true;
        }
        return !sameOrigin(address, target);
      }
      // This overload carries no gesture information, so it opens the dialog without the click
      // check.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ("local-im://server-settings".equals(url)) {
          if (!MANAGED) editAddress();
          return true;
        }
        return !sameOrigin(address, Uri.parse(url));
      }
      // Only main-frame failures count. The bundled shell is tried first, and the error panel
      // appears only when the fallback is not taken; HTTP errors follow the same path.
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame() && !openBundledShell(view)) showConnectionError(view);
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame() && !openBundledShell(view)) showConnectionError(view);
      }
    });
    // Captured so permission checks refer to the WebView this client was created for, not whatever
    // web holds later.
    WebView permissionOwner = web;
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        // Denied unless the main page is on the scan route, the request origin matches, and the
        // only resource requested is video capture.
        if (!mayScanCamera(permissionOwner, request)) { request.deny(); return; }
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
          return;
        }
        // Only one request waits on the prompt and later ones are denied; scanPermissionInFlight
        // prevents a second system dialog.
        if (pendingCamera != null) { request.deny(); return; }
        pendingCamera = request;
        cameraOwner = permissionOwner;
        if (!scanPermissionInFlight) {
          scanPermissionInFlight = true;
          requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN_CAMERA_PERMISSION);
        }
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        if (pendingCamera == request) { pendingCamera = null; cameraOwner = null; }
      }
      @Override public boolean onShowFileChooser(WebView owner, ValueCallback<Uri[]> callback,
          FileChooserParams parameters) {
        return chooseUpload(owner, callback, parameters);
      }
    });
    root.addView(web, 0, new FrameLayout.LayoutParams(-1, -1));
    refreshNetwork();
    // The shell marker that rememberWebShell stored for this origin. Fourteen lower-case hex
    // characters count as a cached shell.
    String savedShell = getPreferences(MODE_PRIVATE)
        .getString("web-shell:" + address.toString(), "");
    boolean cachedRemoteShell = MANAGED && savedShell.matches("[a-f0-9]{14}");
    // The bundled shell is preloaded only when MANAGED, offline and with no remembered shell.
    // Otherwise the URL loads normally, and a main-frame error can still switch to the fallback.
    if (MANAGED && !hasInternetNetwork() && !cachedRemoteShell && openBundledShell(web)) return;
    web.loadUrl(address.toString());
  }

  private static void disablePageZoom(WebSettings settings) {
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
  }

  /**
   * True only for the main WebView on this origin with the fragment '/chats/scan', i.e. a URL
   * ending in '#/chats/scan'.
   */
  private boolean scanRoute(WebView target) {
    return target != null && target == web && origin != null && target.getUrl() != null
        && sameOrigin(origin, Uri.parse(target.getUrl()))
        && "/chats/scan".equals(Uri.parse(target.getUrl()).getFragment());
  }

  private boolean mayScanCamera(WebView owner, PermissionRequest request) {
    if (!scanRoute(owner) || !sameOrigin(origin, request.getOrigin())) return false;
    String[] resources = request.getResources();
    return resources.length == 1
        && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0]);
  }

  /**
   * Always returns true, so WebView never shows its own chooser; a refused request is answered at
   * once with null. Only one chooser runs at a time, none runs while a capture permission prompt
   * is open, and only the three WebViews this activity owns may open one.
   */
  private boolean chooseUpload(WebView owner, ValueCallback<Uri[]> callback,
      WebChromeClient.FileChooserParams parameters) {
    if (pendingFiles != null || cameraPermissionRequest != 0 || nextFilesRequest >= 65_000) {
      callback.onReceiveValue(null);
      return true;
    }
    if (owner == null || owner.getUrl() == null
        || (owner != web && owner != workbenchWeb && owner != linkWeb)) {
      callback.onReceiveValue(null);
      return true;
    }
    pendingFiles = callback;
    filesOwner = owner;
    // The page URL is stored so that a result arriving after the owner navigated away is discarded
    // by fileOwnerCurrent.
    filesPage = owner.getUrl();
    filesRequest = ++nextFilesRequest;
    MediaPickerPolicy policy = new MediaPickerPolicy(parameters.getAcceptTypes());
    filesMultiple = parameters.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
    filesCapture = parameters.isCaptureEnabled() && policy.mediaOnly;
    filesVideo = policy.videos && !policy.images;
    try {
      if (filesCapture) {
        if (checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) launchCameraPhoto();
        else {
          cameraPermissionRequest = filesRequest;
          requestPermissions(new String[]{Manifest.permission.CAMERA}, PHOTO_CAMERA_PERMISSION);
        }
      } else launchFilePicker(parameters);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // Any picker or camera launch failure ends the chooser with null, including the last
      // document-picker attempt inside launchFilePicker.
      cancelPendingFiles();
      toast("没有可用的文件选择器");
    }
    return true;
  }

  /**
   * The owner must still be one of the live WebViews and still show the same URL. For example, a
   * choice made for '/a' is dropped if the page has moved to '/b'.
   */
  private boolean fileOwnerCurrent() {
    WebView owner = filesOwner;
    return owner != null && (owner == web || owner == workbenchWeb || owner == linkWeb)
        && filesPage != null && filesPage.equals(owner.getUrl());
  }

  /**
   * All chooser state is cleared before the callback runs, so a callback that immediately opens
   * another chooser is accepted. Values are passed only if the owner is still current, and the
   * camera output's URI grants are revoked after delivery.
   */
  private void finishFileSelection(Uri[] values) {
    ValueCallback<Uri[]> callback = pendingFiles;
    if (callback == null) return;
    boolean ownerCurrent = fileOwnerCurrent();
    Uri output = cameraOutput;
    pendingFiles = null;
    filesOwner = null;
    filesPage = null;
    filesRequest = 0;
    cameraOutput = null;
    callback.onReceiveValue(ownerCurrent ? values : null);
    if (output != null) revokeUriPermission(output,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
  }

  /**
   * Collects the clip items and the data URI into an ordered set, so a URI reported both ways
   * counts once. Any non-content URI rejects the whole result, as does more than 10 files in
   * multiple mode or more than 1 otherwise.
   */
  private Uri[] selectedContent(Intent intent) {
    if (intent == null) return null;
    LinkedHashSet<Uri> values = new LinkedHashSet<>();
    ClipData clip = intent.getClipData();
    if (clip != null) for (int index = 0; index < clip.getItemCount(); index++) {
      Uri uri = clip.getItemAt(index).getUri();
      if (uri != null) values.add(uri);
    }
    if (intent.getData() != null) values.add(intent.getData());
    if (values.isEmpty()) return null;
    for (Uri uri : values) if (!"content".equals(uri.getScheme())) return null;
    if (values.size() > (filesMultiple ? 10 : 1)) {
      toast(filesMultiple ? "一次最多选择 10 个文件" : "请选择一个文件");
      return null;
    }
    return values.toArray(new Uri[0]);
  }

  /**
   * Opens each URI on a worker thread to prove it is readable, and the first failure rejects them
   * all. The UI-thread step drops the result if another chooser has started since or this one has
   * already ended.
   */
  private void verifyFileSelection(int request, Uri[] values) {
    new Thread(() -> {
      boolean readable = values != null && values.length > 0;
      if (readable) for (Uri uri : values) {
        try (var descriptor = getContentResolver().openAssetFileDescriptor(uri, "r")) {
          if (descriptor == null) { readable = false; break; }
        } catch (java.io.IOException | SecurityException ignored) {
          readable = false;
          break;
        }
      }
      boolean ok = readable;
      runOnUiThread(() -> {
        if (request != filesRequest || pendingFiles == null) return;
        if (!ok) toast("文件无法读取，请重新选择");
        finishFileSelection(ok ? values : null);
      });
    }, "im-selected-file").start();
  }

  /**
   * Non-media accept types go to WebView's own chooser intent first, then to the document picker
   * with the page's MIME list.
   */
  private void launchFilePicker(WebChromeClient.FileChooserParams parameters) {
    MediaPickerPolicy policy = new MediaPickerPolicy(parameters.getAcceptTypes());
    if (!policy.mediaOnly) {
      try {
        Intent intent = parameters.createIntent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, filesRequest);
      } catch (ActivityNotFoundException | SecurityException missing) {
        Intent document = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        document.putExtra(Intent.EXTRA_MIME_TYPES, parameters.getAcceptTypes());
        document.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, filesMultiple);
        document.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(document, filesRequest);
      }
      return;
    }
    // Media goes through a fixed order: the preferred gallery, the framework photo picker, the
    // system gallery pick, other galleries, then the document picker.
    boolean multiple = parameters.getMode()
        == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
    String mime = policy.type();
    // On ROMs the policy names, open the vendor gallery before the framework pickers.
    if (MediaPickerPolicy.preferVendorGallery(Build.MANUFACTURER, Build.BRAND)
        && launchVendorGallery(policy, multiple)) return;
    int sdk = Build.VERSION.SDK_INT;
    // SdkExtensions exists only from API 30, so lower releases pass 0.
    int pickerExtension = sdk >= 30 ? PickerExtensions.version() : 0;
    if (MediaPickerPolicy.frameworkPickerAvailable(sdk, pickerExtension)) {
      Intent media = new Intent(MediaStore.ACTION_PICK_IMAGES);
      if (!"*/*".equals(mime)) media.setType(mime);
      // Multiple selection is capped at 10 and, from API 33, at the platform limit. If that limit
      // is below 2, the photo picker is skipped in multiple mode.
      int maximum = sdk >= 33 ? Math.min(10, MediaStore.getPickImagesMaxLimit()) : 10;
      if (multiple) media.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maximum);
      media.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (!multiple || maximum >= 2) try {
        startActivityForResult(media, filesRequest);
        return;
      } catch (ActivityNotFoundException | SecurityException missingPicker) {
        // Fall through to the gallery picker below.
      }
    }
    // Fall back to the system gallery, then vendor galleries, then the document picker.
    Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    // Video-only accept types pick from the video collection; everything else picks from images.
    gallery.setDataAndType(policy.videos && !policy.images
        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, policy.galleryType());
    gallery.putExtra(Intent.EXTRA_MIME_TYPES, policy.mimeTypes());
    gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    gallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try { startActivityForResult(gallery, filesRequest); }
    catch (ActivityNotFoundException | SecurityException missing) {
      if (launchVendorGallery(policy, multiple)) return;
      Intent document = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType(mime);
      document.putExtra(Intent.EXTRA_MIME_TYPES, policy.mimeTypes());
      document.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
      document.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Unlike the earlier launches, this one is not caught here. A failure propagates to
      // chooseUpload, which ends the chooser.
      startActivityForResult(document, filesRequest);
    }
  }

  /**
   * Tries three fixed gallery packages, each with GET_CONTENT and then PICK, and returns true at
   * the first one that launches.
   */
  private boolean launchVendorGallery(MediaPickerPolicy policy, boolean multiple) {
    for (String packageName : new String[]{"com.huawei.photos", "com.android.gallery3d", "com.hihonor.photos"})
      for (String action : new String[]{Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK}) {
        Intent gallery = new Intent(action).setPackage(packageName)
            .setType(policy.galleryType());
        gallery.putExtra(Intent.EXTRA_MIME_TYPES, policy.mimeTypes());
        gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        gallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(gallery, filesRequest); return true; }
        catch (ActivityNotFoundException | SecurityException ignored) { }
      }
    return false;
  }

  /**
   * Ends whichever chooser is pending with no result.
   */
  private void cancelPendingFiles() {
    finishFileSelection(null);
  }

  /**
   * Used when a WebView is torn down, so a chooser it opened does not outlive it.
   */
  private void cancelFileSelection(WebView owner) {
    if (owner != null && filesOwner == owner) cancelPendingFiles();
  }

  /**
   * Clears the pending request before checking, so a repeated result is ignored. A result for a
   * chooser that has already ended or been replaced does nothing.
   */
  private void cameraPermissionResult() {
    int request = cameraPermissionRequest;
    cameraPermissionRequest = 0;
    if (request == 0 || request != filesRequest || pendingFiles == null) return;
    if (checkSelfPermission(Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) launchCameraPhoto();
    else {
      cancelPendingFiles();
      toast("相机未授权");
    }
  }

  /**
   * The owner is re-checked because the permission prompt may outlast the page. The output URI
   * from CaptureProvider is passed both as EXTRA_OUTPUT and as clip data with read and write
   * grants, so the camera app can write to it; onActivityResult reads the file back afterwards.
   */
  private void launchCameraPhoto() {
    if (pendingFiles == null) return;
    if (!fileOwnerCurrent()) {
      cancelPendingFiles();
      return;
    }
    try {
      cameraOutput = CaptureProvider.allocate(this, filesVideo);
      Intent capture = new Intent(filesVideo ? MediaStore.ACTION_VIDEO_CAPTURE
          : MediaStore.ACTION_IMAGE_CAPTURE);
      // Videos are capped at 50 MiB (52,428,800 bytes) through EXTRA_SIZE_LIMIT.
      if (filesVideo) capture.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_VIDEO_FILE_SIZE);
      capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
      capture.setClipData(ClipData.newRawUri("Camera photo", cameraOutput));
      capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      startActivityForResult(capture, filesRequest);
    } catch (ActivityNotFoundException | java.io.IOException | SecurityException ignored) {
      cancelPendingFiles();
      toast("相机暂不可用");
    }
  }

  /**
   * Visibility is set before syncOnlineService so the service learns the activity is in front. A
   * forced refresh resends network state the page may have missed while paused.
   */
  @Override protected void onResume() {
    super.onResume();
    activityVisible = true;
    syncOnlineService();
    showSystemBars();
    if (web != null) web.onResume();
    if (workbenchVisible && workbenchWeb != null) workbenchWeb.onResume();
    refreshNetwork(true);
    notifyActivity(true);
  }

  /**
   * The foreground flag and the connection state drop before the final sync, so the service sees
   * the activity as hidden and the page connection as gone.
   */
  @Override protected void onPause() {
    activityVisible = false;
    webConnected = false;
    // Settle any in-progress link-panel gesture before leaving the foreground.
    settleMessageLinkGesture();
    notifyActivity(false);
    syncOnlineService();
    super.onPause();
  }

  /**
   * The new intent replaces any waiting room and ticket. Each is delivered now if the page is
   * ready, or later when the page calls the matching ready method.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    pendingNotificationRoom = intent.getLongExtra("im_room", 0);
    acceptIntegration(intent.getData(), "external");
    deliverIntegration();
    deliverNotificationOpen();
  }

  /**
   * Two forms carry a ticket. One is the custom scheme with host open-chat and no path, which
   * takes the ticket from the query. The other is https on three fixed hosts with path /open-chat,
   * no user info and the default port, which takes it from the fragment. A ticket must be 64
   * lower-case hex characters.
   */
  private String integrationTicket(Uri uri) {
    if (uri == null) return null;
    boolean nativeLink = "hichat".equals(uri.getScheme()) && "open-chat".equals(uri.getHost())
        && (uri.getPath() == null || uri.getPath().isEmpty());
    boolean universalLink = "https".equals(uri.getScheme())
        && ("app.chat.example".equals(uri.getHost()) || "pg.chat.example".equals(uri.getHost())
        || "gw.chat.example".equals(uri.getHost())) && "/open-chat".equals(uri.getPath())
        && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    if (!nativeLink && !universalLink) return null;
    try {
      // The fragment is parsed as a query by prefixing a dummy URL; for example, fragment
      // 'ticket=<64 hex>' becomes '?ticket=<64 hex>'.
      Uri values = nativeLink ? uri : Uri.parse("https://local.invalid/?" +
          (uri.getFragment() == null ? "" : uri.getFragment()));
      String ticket = values.getQueryParameter("ticket");
      return ticket != null && ticket.matches("[a-f0-9]{64}") ? ticket : null;
    } catch (Exception ignored) { return null; }
  }

  /**
   * The newest valid link replaces any earlier waiting ticket. Returning true lets the Workbench
   * consume the navigation.
   */
  private boolean acceptIntegration(Uri uri, String source) {
    String ticket = integrationTicket(uri);
    if (ticket == null) return false;
    pendingIntegrationTicket = ticket;
    pendingIntegrationSource = source;
    return true;
  }

  /**
   * The ticket is cleared before dispatch, so it is delivered at most once, and JSONObject.quote
   * makes both strings valid JavaScript literals. The intent's data is cleared after delivery.
   */
  private void deliverIntegration() {
    if (web == null || !integrationBridgeReady || pendingIntegrationTicket == null
        || origin == null || web.getUrl() == null
        || !sameOrigin(origin, Uri.parse(web.getUrl()))) return;
    String ticket = pendingIntegrationTicket;
    String source = pendingIntegrationSource;
    pendingIntegrationTicket = null;
    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('im:integration-launch',"
        + "{detail:{ticket:" + JSONObject.quote(ticket) + ",source:"
        + JSONObject.quote(source) + "}}))", null);
    getIntent().setData(null);
  }

  /**
   * The event is cancelable, and the script returns the negated dispatch result, so 'true' means
   * the page called preventDefault and took the tap. Only then is the room cleared and the
   * overlays closed; an unhandled tap stays pending for the next ready call.
   */
  private void deliverNotificationOpen() {
    if (web == null || !notificationBridgeReady || notificationOpening
        || notificationToken.isEmpty() || pendingNotificationRoom <= 0) return;
    long room = pendingNotificationRoom;
    notificationOpening = true;
    var target = web;
    target.evaluateJavascript("!window.dispatchEvent(new CustomEvent("
            + "'im:notification-open',{cancelable:true,detail:{type:"
            + "'im-notification-open',roomId:" + room + "}}))",
        result -> {
          // A reply from a WebView that open() replaced is ignored; the new page's onPageStarted
          // resets notificationOpening.
          if (target != web) return;
          notificationOpening = false;
          if ("true".equals(result) && pendingNotificationRoom == room) {
            pendingNotificationRoom = 0;
            if (linkPanel != null) closeMessageLink();
            if (workbenchVisible) closeWorkbench();
          }
          // If a newer tap arrived while this one was in flight, it is sent now.
          if (pendingNotificationRoom > 0 && pendingNotificationRoom != room)
            deliverNotificationOpen();
        });
  }

  private boolean systemIsDark() {
    return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * A handled configuration change settles any link swipe, reapplies theme and insets, and tells
   * the page through im:native-theme plus a synthetic resize.
   */
  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    settleMessageLinkGesture();
    boolean dark = systemIsDark();
    boolean changed = appliedAppearanceDark == null || appliedAppearanceDark != dark;
    applyAppearance(dark);
    // changed was read before applyAppearance updated the stored theme. applyAppearance rebuilds
    // the dock only on a theme change and this line rebuilds it otherwise, so each configuration
    // change rebuilds it exactly once while a Workbench exists.
    if (workbenchPanel != null && !changed) buildWorkbenchDock(dark);
    root.requestApplyInsets();
    syncLinkHeaderInsets();
    applyWebInsets();
    if (web != null)
      web.evaluateJavascript("window.dispatchEvent(new Event('im:native-theme'));"
          + "window.dispatchEvent(new Event('resize'))", null);
  }

  /**
   * For chooser results, anything other than RESULT_OK cancels. A captured file counts only if
   * CaptureProvider's file is non-empty; otherwise the returned URIs are used. The selection is
   * then checked for readability in the background before it reaches the page.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == filesRequest && pendingFiles != null) {
      if (result != RESULT_OK) { cancelPendingFiles(); return; }
      Uri[] values = null;
      if (filesCapture && cameraOutput != null) try {
        if (CaptureProvider.file(this, cameraOutput).length() > 0)
          values = new Uri[]{cameraOutput};
      } catch (java.io.IOException ignored) { }
      if (values == null) values = selectedContent(data);
      if (values == null) {
        cancelPendingFiles();
        toast("没有可读取的文件，请重新选择");
        return;
      }
      verifyFileSelection(request, values);
    }
    // The pending download is taken and cleared whatever the outcome, and writing runs off the UI
    // thread.
    if (request == SAVE_FILE) {
      Download download = pendingDownload;
      pendingDownload = null;
      if (download != null && result == RESULT_OK && data != null && data.getData() != null)
        new Thread(() -> saveAttachment(download, data.getData()), "im-attachment").start();
    }
  }

  /**
   * Back closes the link panel first, then steps back inside the Workbench, then asks the page
   * through a cancelable im:hardware-back. dispatchEvent returns false when the page prevented it,
   * so only 'false' keeps the activity; any other reply, including a failed script, falls through
   * to the default back.
   */
  @Override public void onBackPressed() {
    if (linkPanel != null) { closeMessageLink(); return; }
    if (workbenchVisible && workbenchWeb != null) {
      requestWorkbenchBack();
      return;
    }
    if (web != null && errorView == null)
      web.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('im:hardware-back',{cancelable:true}))",
          value -> { if (!"false".equals(value)) super.onBackPressed(); });
    else super.onBackPressed();
  }

  private static final long MAX_IMAGE_FILE_SIZE = 5L * 1024 * 1024;
  private static final long MAX_VIDEO_FILE_SIZE = 50L * 1024 * 1024;

  /**
   * A case-insensitive prefix match: 'Image/PNG' gives 5 MiB, 'video/mp4' gives 50 MiB, and
   * anything else, or null, gives 8 MiB.
   */
  private static long mediaLimit(String type) {
    String value = type == null ? "" : type.toLowerCase(Locale.ROOT);
    if (value.startsWith("image/")) return MAX_IMAGE_FILE_SIZE;
    if (value.startsWith("video/")) return MAX_VIDEO_FILE_SIZE;
    return MAX_FILE_SIZE;
  }

  /** Decodes a size-bounded base64 attachment payload. */
  private static byte[] decodeCachedFile(String data, String type) {
    long limit = mediaLimit(type);
    // The longest base64 text that can decode to limit bytes; for images, ((5,242,880 + 2) / 3) *
    // 4 = 6,990,508 characters.
    long maximumEncodedLength = ((limit + 2) / 3) * 4;
    if (data == null || data.length() > maximumEncodedLength)
      throw new IllegalArgumentException("Invalid cached attachment");
    // Only the standard alphabet is allowed, with '=' only in the last two positions. Whitespace
    // and URL-safe characters are rejected before decoding.
    for (int index = 0; index < data.length(); index++) {
      char character = data.charAt(index);
      boolean allowed = (character >= 'A' && character <= 'Z')
          || (character >= 'a' && character <= 'z')
          || (character >= '0' && character <= '9')
          || character == '+' || character == '/'
          || (character == '=' && index >= data.length() - 2);
      if (!allowed) throw new IllegalArgumentException("Invalid cached attachment");
    }
    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
    // Rejects an empty result, so an empty string fails here, and anything over the type's limit.
    if (bytes.length < 1 || bytes.length > limit)
      throw new IllegalArgumentException("Invalid attachment size");
    return bytes;
  }

  /** Stores a cached image or video in the public Pictures/Movies collection. */
  private void writeToGallery(byte[] binary, String original, String type) throws java.io.IOException {
    boolean video = type.startsWith("video/");
    // Control characters and path separators become '_'. A blank name falls back to a fixed
    // default, and the display name is cut to 180 characters.
    String name = original.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
    if (name.isEmpty()) name = video ? "Hi Chat.mp4" : "Hi Chat.jpg";
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name.substring(0, Math.min(180, name.length())));
    values.put(MediaStore.MediaColumns.MIME_TYPE, type);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
        (video ? android.os.Environment.DIRECTORY_MOVIES : android.os.Environment.DIRECTORY_PICTURES) + "/Hi Chat");
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    Uri destination = getContentResolver().insert(collection, values);
    if (destination == null) throw new java.io.IOException("Gallery entry unavailable");
    boolean committed = false;
    try {
      try (var output = getContentResolver().openOutputStream(destination)) {
        if (output == null) throw new java.io.IOException("Gallery output unavailable");
        output.write(binary);
      }
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      committed = getContentResolver().update(destination, values, null, null) == 1;
      if (!committed) throw new java.io.IOException("Gallery publish failed");
    } finally {
      if (!committed) getContentResolver().delete(destination, null, null);
    }
  }

  /**
   * The length checks run on the calling bridge thread and the rest runs on the UI thread. There
   * the request is dropped unless the download's origin is still current, the main page is on it,
   * and no other save is waiting.
   */
  private void chooseFile(Download target, String name, String type) {
    if (name == null || type == null || name.length() > 1024 || type.length() > 120) return;
    runOnUiThread(() -> {
      if (!target.server.equals(origin) || web == null || web.getUrl() == null
          || !sameOrigin(target.server, Uri.parse(web.getUrl())) || pendingDownload != null) return;
      // A MIME type with characters outside the simple type/subtype pattern becomes
      // application/octet-stream.
      String mime = type.matches("[a-zA-Z0-9.+_-]+/[a-zA-Z0-9.+_-]+") ? type : "application/octet-stream";
      String safeName = name.replaceAll("[\\p{Cntrl}/\\\\]", "_");
      Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType(mime).putExtra(Intent.EXTRA_TITLE, safeName.substring(0, Math.min(180, safeName.length())));
      // Set before launching so onActivityResult finds it, and cleared again if no app can create
      // the document.
      pendingDownload = target;
      try { startActivityForResult(save, SAVE_FILE); }
      catch (ActivityNotFoundException missing) {
        pendingDownload = null;
        toast("没有可用的文件管理器");
      }
    });
  }

  /**
   * Runs on a worker thread. Cached bytes are written directly; otherwise the attachment is
   * fetched from /api/attachments/<id> on the download's origin with its bearer token.
   */
  private void saveAttachment(Download target, Uri output) {
    HttpURLConnection connection = null;
    try {
      if (target.cached != null) {
        try (var stream = getContentResolver().openOutputStream(output)) {
          if (stream == null) throw new java.io.IOException("Destination unavailable");
          stream.write(target.cached);
        }
        runOnUiThread(() -> toast("文件已保存"));
        return;
      }
      URI endpoint = target.server.resolve("/api/attachments/" + target.id);
      connection = (HttpURLConnection) endpoint.toURL().openConnection();
      // Redirects are not followed, so any 3xx response fails the non-200 check.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(15000);
      connection.setRequestProperty("Authorization", "Bearer " + target.token);
      // An unknown length (-1) passes this check; the running total below then enforces the type's
      // limit while streaming.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
          || connection.getContentLengthLong() > mediaLimit(connection.getContentType()))
        throw new java.io.IOException("Attachment unavailable");
      // The whole body is buffered before the destination is opened, so nothing is written unless
      // it arrived complete and within the limit.
      java.io.ByteArrayOutputStream buffered = new java.io.ByteArrayOutputStream();
      try (var input = connection.getInputStream()) {
        byte[] bytes = new byte[32768];
        long total = 0;
        for (int count; (count = input.read(bytes)) != -1; ) {
          total += count;
          if (total > mediaLimit(connection.getContentType()))
            throw new java.io.IOException("Attachment too large");
          buffered.write(bytes, 0, count);
        }
      }
      try (var stream = getContentResolver().openOutputStream(output)) {
        if (stream == null) throw new java.io.IOException("Destination unavailable");
        buffered.writeTo(stream);
      }
      runOnUiThread(() -> toast("文件已保存"));
    } catch (java.io.IOException | SecurityException ignored) {
      runOnUiThread(() -> toast("文件保存失败，请重试"));
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

  private static final class PickerExtensions {
    // Reads the SDK extension level for API 30; 0 when it cannot be resolved.
    static int version() {
      try {
        return android.os.ext.SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
      } catch (RuntimeException | LinkageError missingModule) {
        return 0;
      }
    }
  }

  /** Hides the Workbench panel without destroying its page. */
  private void closeWorkbench() {
    // Bumping the generation voids pending back, tab and gesture callbacks, so none of them acts
    // on a hidden panel.
    workbenchNavigationGeneration++;
    if (workbenchPanel != null) workbenchPanel.setVisibility(View.GONE);
    workbenchVisible = false;
    workbenchBackPending = false;
    workbenchGestureReleasing = false;
    workbenchEdge = false;
    if (workbenchPanel != null) {
      workbenchPanel.animate().cancel();
      workbenchPanel.setTranslationX(0);
    }
    if (workbenchWeb != null) {
      ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(workbenchWeb.getWindowToken(), 0);
      // The page stays loaded but paused, and focus returns to the main WebView.
      workbenchWeb.onPause();
    }
    if (web != null) web.requestFocus();
    showSystemBars();
  }

  /** Destroys every native resource created by the Workbench surface. */
  private void destroyWorkbench() {
    // A chooser the Workbench opened is cancelled before its WebView is destroyed. All view
    // references are nulled, so later dock, badge and retry updates find nothing to change.
    workbenchVisible = false;
    cancelFileSelection(workbenchWeb);
    if (workbenchWeb != null) {
      workbenchWeb.stopLoading();
      if (workbenchPanel != null) workbenchPanel.removeView(workbenchWeb);
      workbenchWeb.destroy();
      workbenchWeb = null;
    }
    if (workbenchPanel != null) {
      root.removeView(workbenchPanel);
      workbenchPanel = null;
    }
    workbenchAddress = null;
    workbenchDock = null;
    workbenchDockItems = null;
    workbenchBadge = null;
    workbenchRetry = null;
    workbenchProgress = null;
  }

  /** Creates or reuses the Workbench for an address and loads it. */
  private void ensureWorkbench(Uri address) {
    ensureWorkbench(address, true);
  }

  /**
   * For the same address, the WebView is reused and reloaded only after a failure, and only when
   * navigate is set. A new address discards the old Workbench, builds a hidden one, and shows it
   * again only if the old one was visible. With navigate false, the caller loads the page itself.
   */
  private void ensureWorkbench(Uri address, boolean navigate) {
    if (workbenchWeb != null && address.toString().equals(workbenchAddress)) {
      if (navigate && workbenchFailed) {
        workbenchFailed = false;
        workbenchWeb.loadUrl(address.toString());
      }
      return;
    }
    boolean wasVisible = workbenchVisible;
    destroyWorkbench();
    workbenchAddress = address.toString();
    workbenchFailed = false;
    boolean dark = getPreferences(MODE_PRIVATE).getBoolean("darkAppearance", false);
    workbenchPanel = new FrameLayout(this);
    workbenchPanel.setBackgroundColor(dark ? 0xff212121 : 0xffffffff);
    workbenchPanel.setVisibility(View.INVISIBLE);
    workbenchProgress = new ProgressBar(this, null,
        android.R.attr.progressBarStyleHorizontal);
    // Progress and retry are captured in locals, so the listeners keep acting on this instance's
    // widgets. The view != workbenchWeb checks drop callbacks from a WebView that has already been
    // replaced.
    ProgressBar progress = workbenchProgress;
    workbenchRetry = new Button(this);
    Button retry = workbenchRetry;
    retry.setText("重新载入");
    retry.setVisibility(View.GONE);
    retry.setOnClickListener(view -> {
      retry.setVisibility(View.GONE);
      requestWorkbenchRetry();
    });
    workbenchWeb = new WebView(this);
    workbenchWeb.setBackgroundColor(dark ? 0xff212121 : 0xffffffff);
    WebSettings settings = workbenchWeb.getSettings();
    disablePageZoom(settings);
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // HiChatNavigation lets the page report its own back history. The value is taken only while
    // the loaded page is on the managed host.
    workbenchWeb.addJavascriptInterface(new Object() {
      @JavascriptInterface public void setBackAvailable(boolean available) {
        runOnUiThread(() -> {
          if (managedWorkbenchPage()) workbenchChildCanBack = available;
        });
      }
    }, "HiChatNavigation");
    installWorkbenchEdgeGesture();
    workbenchWeb.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int value) {
        if (view != workbenchWeb) return;
        progress.setProgress(value);
        if (value >= 100) progress.setVisibility(View.GONE);
      }
      @Override public boolean onShowFileChooser(WebView owner, ValueCallback<Uri[]> callback,
          FileChooserParams parameters) {
        return chooseUpload(owner, callback, parameters);
      }
    });
    workbenchWeb.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
        if (view != workbenchWeb) return;
        // A new page is assumed to have back history until it says otherwise, which keeps the
        // native edge swipe off.
        workbenchChildCanBack = true;
        workbenchFailed = false;
        retry.setVisibility(View.GONE);
        progress.setProgress(0);
        progress.setVisibility(View.GONE);
        // Each page start takes a new generation, so a delayed check from an earlier load cannot
        // show the bar.
        long generation = ++workbenchLoadGeneration;
        // Show the progress bar only when this load is still running after 250 ms.
        view.postDelayed(() -> {
          if (view == workbenchWeb && generation == workbenchLoadGeneration
              && !workbenchFailed && progress.getProgress() < 100) {
            progress.setVisibility(View.VISIBLE);
          }
        }, 250);
      }
      @Override public void onPageFinished(WebView view, String url) {
        if (view != workbenchWeb) return;
        // A Workbench prepared in the background is paused once its page loads. On the managed
        // host, the page's canBack() result sets workbenchChildCanBack.
        if (!workbenchVisible) view.onPause();
        if (!managedWorkbenchPage()) return;
        view.evaluateJavascript("Boolean(window.HiChatWebsite&&window.HiChatWebsite.canBack())",
            result -> {
              if (view == workbenchWeb && managedWorkbenchPage())
                workbenchChildCanBack = "true".equals(result);
            });
      }
      // While the panel is visible, a main-frame link carrying an integration ticket is consumed
      // and handed to the main page. Any non-https navigation is blocked.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (view == workbenchWeb && workbenchVisible && request.isForMainFrame()
            && acceptIntegration(request.getUrl(), "workbench")) {
          deliverIntegration();
          return true;
        }
        return !"https".equals(request.getUrl().getScheme());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (view == workbenchWeb && workbenchVisible && acceptIntegration(Uri.parse(url), "workbench")) {
          deliverIntegration();
          return true;
        }
        return !"https".equals(Uri.parse(url).getScheme());
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (view == workbenchWeb && request.isForMainFrame()) {
          workbenchFailed = true;
          retry.setVisibility(View.VISIBLE);
          progress.setVisibility(View.GONE);
        }
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only a status of 400 or above on the main frame counts as a failure and shows the retry
        // button.
        if (view == workbenchWeb && request.isForMainFrame() && response.getStatusCode() >= 400) {
          workbenchFailed = true;
          retry.setVisibility(View.VISIBLE);
          progress.setVisibility(View.GONE);
        }
      }
    });
    workbenchPanel.addView(workbenchWeb, new FrameLayout.LayoutParams(-1, -1));
    workbenchPanel.addView(progress, new FrameLayout.LayoutParams(-1, dp(2), Gravity.TOP));
    workbenchPanel.addView(retry, new FrameLayout.LayoutParams(-2, dp(48), Gravity.CENTER));
    buildWorkbenchDock(dark);
    // Every layout change of the panel re-applies the inset margins.
    workbenchPanel.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> resizeWorkbenchDock());
    root.addView(workbenchPanel, new FrameLayout.LayoutParams(-1, -1));
    if (navigate) workbenchWeb.loadUrl(address.toString());
    if (wasVisible) presentWorkbench();
  }

  private GradientDrawable rounded(int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  /** Adds the top inset strip above the Workbench page. */
  private void buildWorkbenchDock(boolean dark) {
    if (workbenchPanel == null) return;
    // The old strip is removed, so repeated rebuilds never stack strips.
    if (workbenchDock != null) workbenchPanel.removeView(workbenchDock);
    workbenchDock = new LinearLayout(this);
    workbenchDockItems = null;
    workbenchBadge = null;
    workbenchDock.setBackgroundColor(dark ? 0xff212121 : 0xffffffff);
    workbenchPanel.addView(workbenchDock, new FrameLayout.LayoutParams(-1, cutoutTop, Gravity.TOP));
    resizeWorkbenchDock();
  }

  /**
   * Keeps the strip, page and progress bar below cutoutTop. The page's bottom margin is safeBottom
   * while the keyboard is closed and 0 while it is open, because root is then already padded by
   * the keyboard; safeBottom 48 gives 48 at imeBottom 0 and gives 0 at imeBottom 800. Params are
   * set only when they differ, because setLayoutParams triggers another layout, which calls this
   * again.
   */
  private void resizeWorkbenchDock() {
    if (workbenchPanel == null || workbenchDock == null) return;
    int top = cutoutTop;
    workbenchDock.setPadding(0, 0, 0, 0);
    FrameLayout.LayoutParams dock = (FrameLayout.LayoutParams) workbenchDock.getLayoutParams();
    if (dock.height != top) {
      dock.height = top;
      workbenchDock.setLayoutParams(dock);
    }
    if (workbenchWeb != null) {
      FrameLayout.LayoutParams page = (FrameLayout.LayoutParams) workbenchWeb.getLayoutParams();
      int keepPageAboveGestureNavigation = imeBottom > 0 ? 0 : safeBottom;
      if (page.topMargin != top || page.bottomMargin != keepPageAboveGestureNavigation) {
        page.topMargin = top;
        page.bottomMargin = keepPageAboveGestureNavigation;
        workbenchWeb.setLayoutParams(page);
      }
    }
    if (workbenchProgress != null) {
      FrameLayout.LayoutParams progress = (FrameLayout.LayoutParams) workbenchProgress.getLayoutParams();
      if (progress.topMargin != top) {
        progress.topMargin = top;
        workbenchProgress.setLayoutParams(progress);
      }
    }
  }

  /**
   * True only for an https page on exactly the managed host.
   */
  private boolean managedWorkbenchPage() {
    if (workbenchWeb == null || workbenchWeb.getUrl() == null) return false;
    Uri page = Uri.parse(workbenchWeb.getUrl());
    return "https".equals(page.getScheme()) && "chat.example".equals(page.getHost());
  }

  @SuppressLint("ClickableViewAccessibility")
  private void installWorkbenchEdgeGesture() {
    // A drag from the left edge slides the Workbench away and goes back; once the
    // drag is recognized the page's own touch sequence is cancelled.
    workbenchWeb.setOnTouchListener((view, event) -> {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        // Armed only for touches within 24 dp of the left edge while the panel is shown and idle.
        // On a managed page it is armed only when the page reports no back history of its own.
        // ACTION_DOWN returns false so the page still receives the touch.
        workbenchEdge = workbenchVisible && !workbenchBackPending && !workbenchGestureReleasing
            && event.getX() <= dp(24)
            && (!managedWorkbenchPage() || !workbenchChildCanBack);
        workbenchDragging = false;
        workbenchStartX = event.getRawX();
        workbenchStartY = event.getRawY();
        workbenchTravel = 0;
        workbenchPeak = 0;
        workbenchGestureGeneration = workbenchNavigationGeneration;
        return false;
      }
      if (!workbenchEdge) return false;
      // A second finger, or a navigation since ACTION_DOWN, aborts the swipe and snaps the panel
      // back.
      if (event.getPointerCount() != 1
          || workbenchGestureGeneration != workbenchNavigationGeneration) {
        workbenchEdge = false;
        workbenchPanel.setTranslationX(0);
        return false;
      }
      switch (action) {
        case MotionEvent.ACTION_MOVE:
          float horizontal = event.getRawX() - workbenchStartX;
          float vertical = Math.abs(event.getRawY() - workbenchStartY);
          if (!workbenchDragging) {
            // A mostly vertical move over 10 dp disarms the swipe. A drag needs at least 8 dp to
            // the right and 1.3 times the vertical distance.
            if (vertical > dp(10) && vertical > Math.abs(horizontal)) {
              workbenchEdge = false;
              return false;
            }
            if (horizontal < dp(8) || horizontal < vertical * 1.3) return false;
            workbenchDragging = true;
            // A synthetic ACTION_CANCEL ends the page's own touch sequence once the drag is
            // recognized.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            view.onTouchEvent(cancel);
            cancel.recycle();
          }
          workbenchTravel = Math.max(0, Math.min(workbenchPanel.getWidth(), horizontal));
          workbenchPeak = Math.max(workbenchPeak, workbenchTravel);
          workbenchPanel.setTranslationX(workbenchTravel);
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          workbenchEdge = false;
          if (!workbenchDragging) return false;
          workbenchDragging = false;
          float width = workbenchPanel.getWidth();
          // A flick back is a pull back of at least min(40 dp, 10% of width) that ends at or below
          // 80% of the peak. A commit needs ACTION_UP and travel of at least min(88 dp, 23% of
          // width). At width 1080 and density 3 the thresholds are 108 and 248.4 px, so travel 300
          // after a peak of 420 is a flick back and the panel slides home.
          boolean flickBack = workbenchPeak - workbenchTravel
              >= Math.min(dp(40), width * 0.1f)
              && workbenchTravel <= workbenchPeak * 0.8f;
          boolean commit = action != MotionEvent.ACTION_CANCEL
              && workbenchTravel >= Math.min(dp(88), width * 0.23f) && !flickBack;
          workbenchGestureReleasing = true;
          long generation = workbenchGestureGeneration;
          // The duration scales with the remaining distance and has a 90 ms floor; committing from
          // half the width takes 0.5 × 220 = 110 ms.
          long duration = (long) Math.max(90f,
              Math.abs((commit ? 1f : 0f) - workbenchTravel / Math.max(1f, width)) * 220f);
          workbenchPanel.animate()
              .translationX(commit ? width : 0)
              .setDuration(duration)
              .setInterpolator(new android.view.animation.PathInterpolator(
                  0.333333f, 1f, 0.666667f, 1f))
              .withEndAction(() -> {
                // The release flag is cleared first, so it does not block requestWorkbenchBack. A
                // navigation during the animation skips the back step.
                workbenchGestureReleasing = false;
                if (generation != workbenchNavigationGeneration) return;
                if (commit) requestWorkbenchBack();
                if (workbenchPanel != null) {
                  workbenchPanel.setTranslationX(0);
                }
              })
              .start();
          return true;
      }
      return workbenchDragging;
    });
  }

  /**
   * Only one back runs at a time. workbenchBackPending clears 250 ms after the step, so rapid
   * presses collapse into one.
   */
  private void requestWorkbenchBack() {
    if (workbenchWeb == null || !workbenchVisible
        || workbenchBackPending || workbenchGestureReleasing) return;
    long generation = workbenchNavigationGeneration;
    workbenchBackPending = true;
    Uri target = workbenchWeb.getUrl() == null ? null : Uri.parse(workbenchWeb.getUrl());
    var managedWebsite = workbenchWeb;
    if (target != null && "https".equals(target.getScheme())
        && "chat.example".equals(target.getHost())) {
      // Let the managed page handle back first; otherwise return to the workbench tab.
      workbenchWeb.evaluateJavascript(
          "(()=>Boolean(window.HiChatWebsite&&window.HiChatWebsite.back()))()",
          handled -> {
            if (workbenchWeb != managedWebsite || !workbenchVisible
                || generation != workbenchNavigationGeneration) return;
            // If the managed page's back() did not handle it, the main page is switched to the
            // workbench tab.
            if (!"true".equals(handled)) selectWorkbenchTab("workbench");
            managedWebsite.postDelayed(() -> {
              if (workbenchWeb == managedWebsite) workbenchBackPending = false;
            }, 250);
          });
    } else {
      if (workbenchWeb.canGoBack()) workbenchWeb.goBack();
      else selectWorkbenchTab("workbench");
      workbenchWeb.postDelayed(() -> workbenchBackPending = false, 250);
    }
  }

  private void updateWorkbenchBadge() {
    if (workbenchBadge == null) return;
    // Counts above 99 show as '99+', and zero hides the badge.
    workbenchBadge.setText(workbenchUnread > 99 ? "99+" : Integer.toString(workbenchUnread));
    workbenchBadge.setVisibility(workbenchUnread > 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Tab names come from a fixed list, which also keeps the inserted JavaScript literal intact. The
   * cancelable im:workbench-tab event goes first; if nothing prevented it, the hash is set
   * directly. After 100 ms, or 250 ms when the page took over, the panel closes only if the hash
   * now names the tab and no fullscreen workbench shell covers another tab.
   */
  private void selectWorkbenchTab(String tab) {
    if (!"chats".equals(tab) && !"contacts".equals(tab) && !"workbench".equals(tab)
        && !"me".equals(tab)) return;
    if (web == null || origin == null || web.getUrl() == null || !sameOrigin(origin, Uri.parse(web.getUrl())))
      return;
    WebView owner = web;
    long generation = ++workbenchNavigationGeneration;
    owner.evaluateJavascript("(()=>{const legacy=window.dispatchEvent(new CustomEvent("
        + "'im:workbench-tab',{detail:'" + tab + "',cancelable:true}));"
        + "if(legacy)location.hash='#/" + tab + "';return legacy})()", value -> {
          owner.postDelayed(() -> {
            if (owner != web || !workbenchVisible || generation != workbenchNavigationGeneration)
              return;
            owner.evaluateJavascript("location.hash==='#/" + tab + "'&&"
                + "(!document.querySelector('.app-shell.workbench-fullscreen')||"
                + "location.hash==='#/workbench')", exact -> {
                  if ("true".equals(exact) && owner == web && workbenchVisible
                      && generation == workbenchNavigationGeneration) closeWorkbench();
                });
          }, "true".equals(value) ? 100 : 250);
        });
  }

  /**
   * The retry button asks the main page to retry through im:workbench-retry instead of reloading
   * the Workbench itself.
   */
  private void requestWorkbenchRetry() {
    if (web == null || origin == null || web.getUrl() == null
        || !sameOrigin(origin, Uri.parse(web.getUrl()))) return;
    web.evaluateJavascript("window.dispatchEvent(new Event('im:workbench-retry'))", null);
  }

  /** Shows the prepared Workbench panel. */
  private void presentWorkbench() {
    // The generation bump voids callbacks queued while the panel was hidden. bringToFront puts the
    // panel above every other child of root.
    if (workbenchPanel == null || workbenchWeb == null) return;
    workbenchNavigationGeneration++;
    workbenchBackPending = false;
    workbenchVisible = true;
    workbenchPanel.setVisibility(View.VISIBLE);
    workbenchPanel.bringToFront();
    workbenchWeb.onResume();
    workbenchWeb.requestFocus();
    showSystemBars();
  }

  private void showWorkbench(Uri address) {
    ensureWorkbench(address);
    presentWorkbench();
  }

  /**
   * Under memory pressure only a hidden Workbench is discarded; the next prepare or show call
   * rebuilds it.
   */
  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    if (level >= TRIM_MEMORY_RUNNING_LOW && !workbenchVisible) destroyWorkbench();
  }

  /**
   * Holds either an id and token for a server fetch, or cached bytes that are written as they are.
   * A null cached selects the server path.
   */
  private static final class Download {
    final URI server;
    final String id, token;
    final byte[] cached;

    Download(URI server, String id, String token) {
      this.server = server;
      this.id = id;
      this.token = token;
      this.cached = null;
    }

    Download(URI server, byte[] cached) {
      this.server = server;
      this.id = "";
      this.token = "";
      this.cached = cached;
    }
  }

  private Download pendingDownload;

  /**
   * JavaScript calls these methods on a WebView worker thread, so each hops to the UI thread
   * before touching activity state. trusted() requires the bridge's origin to still be current and
   * the main page to be on it.
   */
  public final class FileBridge {
    private final URI server;

    FileBridge(URI server) { this.server = server; }

    private boolean trusted() {
      return server.equals(origin) && web != null && web.getUrl() != null && sameOrigin(server, Uri.parse(web.getUrl()));
    }

    /**
     * Accepts only https URLs with a host and no user info or fragment.
     */
    private Uri target(String raw) {
      Uri uri = Uri.parse(raw);
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
          || uri.getFragment() != null) return null;
      return uri;
    }

    @JavascriptInterface public void openWorkbench(String raw) {
      runOnUiThread(() -> {
        if (trusted()) {
          Uri uri = target(raw);
          if (uri != null) showWorkbench(uri);
        }
      });
    }

    @JavascriptInterface public void prepareWorkbench(String raw) {
      // Creates and loads the Workbench in the background without showing it.
      runOnUiThread(() -> {
        if (!trusted()) return;
        Uri uri = target(raw);
        if (uri != null) ensureWorkbench(uri);
      });
    }

    /**
     * Unlike showWorkbench, this always reloads the address, even when the same page already
     * loaded without error.
     */
    @JavascriptInterface public void reloadWorkbench(String raw) {
      runOnUiThread(() -> {
        if (!trusted()) return;
        Uri uri = target(raw);
        if (uri == null) return;
        ensureWorkbench(uri, false);
        if (workbenchWeb != null) workbenchWeb.loadUrl(uri.toString());
      });
    }

    /**
     * Requires the exact view address and a ticket of 64 lower-case hex characters. The Workbench
     * is built without loading, then the ticket is posted as a form body, which needs no escaping
     * because it is hex.
     */
    @JavascriptInterface public void prepareWorkbenchSession(String address, String ticket) {
      runOnUiThread(() -> {
        if (!trusted() || !WORKBENCH_VIEW.equals(address) || ticket == null
            || !ticket.matches("[0-9a-f]{64}")) return;
        ensureWorkbench(Uri.parse(WORKBENCH_VIEW), false);
        workbenchWeb.postUrl(WORKBENCH_SESSION,
            ("ticket=" + ticket).getBytes(StandardCharsets.UTF_8));
      });
    }

    @JavascriptInterface public void showPreparedWorkbench(String raw) {
      runOnUiThread(() -> {
        if (!trusted()) return;
        Uri uri = target(raw);
        if (uri == null) return;
        ensureWorkbench(uri);
        presentWorkbench();
      });
    }

    @JavascriptInterface public void hideWorkbench() {
      runOnUiThread(() -> { if (trusted() && workbenchVisible) closeWorkbench(); });
    }

    /**
     * Negative counts are clamped to 0.
     */
    @JavascriptInterface public void setWorkbenchUnread(int count) {
      runOnUiThread(() -> {
        if (!trusted()) return;
        workbenchUnread = Math.max(0, count);
        updateWorkbenchBadge();
      });
    }

    /**
     * Acts only while the Workbench is visible. It marks the Workbench failed, so the next
     * navigating ensureWorkbench call reloads it.
     */
    @JavascriptInterface public void showWorkbenchError() {
      runOnUiThread(() -> {
        if (!trusted() || !workbenchVisible || workbenchRetry == null) return;
        workbenchFailed = true;
        workbenchRetry.setVisibility(View.VISIBLE);
        if (workbenchProgress != null) workbenchProgress.setVisibility(View.GONE);
      });
    }

    @JavascriptInterface public void clearWorkbench() {
      runOnUiThread(() -> { if (trusted()) destroyWorkbench(); });
    }

    /**
     * Blocks the bridge thread for up to 750 ms while the UI thread writes the clip. Returns true
     * only if the clip was set in time, and false on timeout, interruption, a capability mismatch,
     * a null value or text over 100,000 characters.
     */
    @JavascriptInterface public boolean copyText(String value, String capability) {
      // Only a page holding this launch's clipboard capability may write to the clipboard.
      if (!clipboardCapability.equals(capability) || value == null || value.length() > 100_000) return false;
      CountDownLatch done = new CountDownLatch(1);
      AtomicBoolean stored = new AtomicBoolean(false);
      runOnUiThread(() -> {
        try {
          if (!trusted()) return;
          ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          if (manager != null) { manager.setPrimaryClip(ClipData.newPlainText("", value)); stored.set(true); }
        } catch (RuntimeException ignored) {
        } finally { done.countDown(); }
      });
      try { return done.await(750, TimeUnit.MILLISECONDS) && stored.get(); }
      catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return false; }
    }

    @JavascriptInterface public boolean systemDark() { return systemIsDark(); }

    @JavascriptInterface public long maxCachedMediaBytes(String mimeType) {
      return mediaLimit(mimeType);
    }

    @JavascriptInterface public int hostRevision() { return BuildConfig.HOST_REVISION; }

    /**
     * Stored per origin and read by open() to decide whether the offline shell must be preloaded.
     */
    @JavascriptInterface public void rememberWebShell(String shell) {
      runOnUiThread(() -> {
        if (trusted() && shell != null && shell.matches("[a-f0-9]{14}"))
          getPreferences(MODE_PRIVATE).edit()
              .putString("web-shell:" + server.toString(), shell).apply();
      });
    }

    @JavascriptInterface public void openNativeUpgrade() {
      runOnUiThread(() -> {
        if (!trusted() || !MANAGED) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://chat.example/downloads/IM-Android-Release.apk"))); }
        catch (ActivityNotFoundException missing) { toast("请在浏览器打开官网下载新版"); }
      });
    }

    /**
     * Clearing the flag changes how bundledAsset answers the page's later requests.
     */
    @JavascriptInterface public void releaseOfflineShell() {
      runOnUiThread(() -> {
        if (!trusted() || !bundledFallback) return;
        bundledFallback = false;
        // Ask the page's service worker to check for an update.
        web.evaluateJavascript(
            "if('serviceWorker' in navigator)navigator.serviceWorker.getRegistration()"
            + ".then(r=>r&&r.update()).catch(()=>{})", null);
      });
    }

    /**
     * A missing or malformed ticket means signed out. A changed ticket stops the service and
     * resets the baseline, unread count and connection, and signing out also drops a waiting
     * notification tap.
     */
    @JavascriptInterface public void bindNotificationSession(String ticket) {
      runOnUiThread(() -> {
        if (!trusted()) return;
        String next = ticket != null && ticket.matches("[0-9a-f]{64}") ? ticket : "";
        if (!notificationToken.equals(next)) {
          OnlineService.stop(MainActivity.this);
          if (next.isEmpty()) pendingNotificationRoom = 0;
          notificationToken = next;
          lastNativeMessage = 0;
          currentUnread = 0;
          webConnected = false;
        }
        deliverNotificationOpen();
        syncOnlineService();
      });
    }

    @JavascriptInterface public void integrationReady() {
      runOnUiThread(() -> {
        if (!trusted()) return;
        integrationBridgeReady = true;
        deliverIntegration();
      });
    }

    @JavascriptInterface public void returnIntegration() {
      runOnUiThread(() -> { if (trusted()) moveTaskToBack(true); });
    }

    @JavascriptInterface public void notificationOpenReady() {
      runOnUiThread(() -> {
        if (!trusted()) return;
        notificationBridgeReady = true;
        deliverNotificationOpen();
      });
    }

    /**
     * Below API 33, or when permission is already granted, it reports back straight away;
     * otherwise the answer arrives through onRequestPermissionsResult.
     */
    @JavascriptInterface public void requestNotifications() {
      runOnUiThread(() -> {
        if (!trusted()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
          notificationPermissionResult();
          return;
        }
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            NOTIFICATION_PERMISSION);
      });
    }

    /**
     * The page can only narrow this setting: it stays false while the system blocks notifications.
     */
    @JavascriptInterface public void setNotificationsEnabled(boolean enabled) {
      runOnUiThread(() -> {
        if (trusted()) { notificationsEnabled = enabled && notificationAllowed(); syncOnlineService(); }
      });
    }

    @JavascriptInterface public void setNotificationSound(boolean enabled) {
      runOnUiThread(() -> {
        if (!trusted()) return;
        notificationSound = enabled;
        syncOnlineService();
      });
    }

    @JavascriptInterface public void setNotificationBaseline(long messageId) {
      // Only advances the newest message id while the activity is visible.
      runOnUiThread(() -> {
        if (!trusted() || !activityVisible) return;
        lastNativeMessage = Math.max(lastNativeMessage, messageId);
        syncOnlineService();
      });
    }

    /**
     * Clamped to 0 and forwarded to the service.
     */
    @JavascriptInterface public void setUnreadCount(int count) {
      runOnUiThread(() -> {
        if (!trusted()) return;
        currentUnread = Math.max(0, count);
        syncOnlineService();
      });
    }

    /**
     * Shorthand that passes empty chat details.
     */
    @JavascriptInterface public void showMessageNotification(long messageId, int unread, boolean notify) {
      showMessageNotificationDetails(messageId, unread, notify, "", "", "");
    }

    @JavascriptInterface public void showMessageNotificationDetails(long messageId, int unread, boolean notify,
        String chatName, String preview, String avatar) {
      // Only the sound and unread state are used here; the text details are ignored.
      runOnUiThread(() -> {
        if (!trusted() || !activityVisible) return;
        notificationSound = notify;
        currentUnread = Math.max(0, unread);
        syncOnlineService();
      });
    }

    /**
     * Reports from a hidden activity are ignored, since onPause already marks the connection down.
     */
    @JavascriptInterface public void setOnlineConnection(boolean connected) {
      runOnUiThread(() -> {
        if (trusted() && activityVisible) { webConnected = connected; syncOnlineService(); }
      });
    }

    /**
     * Answers directly on the bridge thread, without the origin check.
     */
    @JavascriptInterface public boolean backgroundOnlineEnabled() { return OnlineService.enabled(MainActivity.this); }

    @JavascriptInterface public void setBackgroundOnlineEnabled(boolean enabled) {
      runOnUiThread(() -> {
        if (!trusted()) return;
        getSharedPreferences("im_background", MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
        syncOnlineService();
      });
    }

    @JavascriptInterface public void openBackgroundSettings() {
      runOnUiThread(() -> { if (trusted()) openBackgroundRunSettings(); });
    }

    @JavascriptInterface public void openMessageLink(String address) {
      runOnUiThread(() -> { if (trusted()) showMessageLink(address); });
    }

    @JavascriptInterface public void openScannedLink(String address) {
      // Scanned text is untrusted; validate the URI before handing it to the system.
      runOnUiThread(() -> {
        // Acts only while the main page is on the scan route and for text up to 4,096 characters.
        // An http or https URI with a host and no user info opens in a browsable app; anything
        // else is dropped without a message.
        if (!trusted() || !scanRoute(web) || address == null || address.length() > 4096) return;
        try {
          URI uri = new URI(address);
          String scheme = uri.getScheme();
          if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
              && uri.getHost() != null && uri.getUserInfo() == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
          }
        } catch (URISyntaxException | ActivityNotFoundException | SecurityException ignored) {
          toast("无法打开链接");
        }
      });
    }

    @JavascriptInterface public void setAppearance(boolean dark) {
      // The native chrome always follows the system theme.
      runOnUiThread(() -> {
        if (server.equals(origin) && web != null && web.getUrl() != null
            && sameOrigin(server, Uri.parse(web.getUrl()))) applyAppearance(systemIsDark());
      });
    }

    /**
     * The id must be 1 to 16 digits with no leading zero and the token 64 lower-case hex
     * characters, so the request path is always '/api/attachments/' followed by digits.
     */
    @JavascriptInterface public void saveFile(String id, String token, String name, String type) {
      if (!id.matches("[1-9][0-9]{0,15}") || !token.matches("[0-9a-f]{64}")) return;
      chooseFile(new Download(server, id, token), name, type);
    }

    /**
     * Decoding runs on the bridge thread. A payload over the type's limit or with bad characters
     * shows a toast, and nothing is saved.
     */
    @JavascriptInterface public void saveCachedFile(String data, String name, String type) {
      try {
        byte[] bytes = decodeCachedFile(data, type);
        chooseFile(new Download(server, bytes), name, type);
      } catch (IllegalArgumentException invalid) {
        runOnUiThread(() -> toast("文件无法读取"));
      }
    }

    @JavascriptInterface public void saveCachedMedia(String data, String name, String type) {
      // Before Android 10 media goes through the regular document save flow.
      if (name == null || name.length() > 1024 || type == null
          || !type.matches("image/(jpeg|png|gif|webp|avif)|video/(mp4|webm|quicktime)")) return;
      // Only the listed image and video types qualify. Before API 29 the same payload goes through
      // the document save flow.
      if (Build.VERSION.SDK_INT < 29) {
        saveCachedFile(data, name, type);
        return;
      }
      runOnUiThread(() -> {
        // One gallery write runs at a time; a request that arrives while one is running is
        // dropped.
        if (!trusted() || !savingMedia.compareAndSet(false, true)) return;
        new Thread(() -> {
          try {
            writeToGallery(decodeCachedFile(data, type), name, type);
            runOnUiThread(() -> toast("已保存到相册"));
          } catch (java.io.IOException | RuntimeException ignored) {
            runOnUiThread(() -> toast("保存到相册失败，请重试"));
          } finally { runOnUiThread(() -> savingMedia.set(false)); }
        }, "im-gallery-save").start();
      });
    }
  }

  private NotificationManager noticeManager() {
    return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  }

  /**
   * Requires app notifications to be on and, from API 33, the POST_NOTIFICATIONS permission.
   */
  private boolean notificationAllowed() {
    return noticeManager().areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33
        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == NOTIFICATION_PERMISSION) notificationPermissionResult();
    else if (request == SCAN_CAMERA_PERMISSION) {
      scanPermissionInFlight = false;
      PermissionRequest pending = pendingCamera;
      WebView owner = cameraOwner;
      pendingCamera = null;
      cameraOwner = null;
      if (pending == null) return;
      // The scan page is re-checked because it may have navigated while the prompt was open.
      if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
          && mayScanCamera(owner, pending))
        pending.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
      else pending.deny();
    }
    else if (request == PHOTO_CAMERA_PERMISSION) cameraPermissionResult();
  }

  /**
   * Reports the final state to the page as im:native-notifications and updates the service.
   */
  private void notificationPermissionResult() {
    notificationsEnabled = notificationAllowed();
    if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('im:native-notifications',"
        + "{detail:" + notificationsEnabled + "}))", null);
    syncOnlineService();
  }

  /**
   * Stops the service unless there is a session, an origin, the background setting is on and
   * notifications are allowed. Otherwise it sends a full snapshot of visibility, settings,
   * baseline, unread count and connection.
   */
  private void syncOnlineService() {
    if (notificationToken.isEmpty() || origin == null || !OnlineService.enabled(this) || !notificationAllowed()) {
      OnlineService.stop(this);
      return;
    }
    Intent service = new Intent(this, OnlineService.class).putExtra("token", notificationToken)
        .putExtra("origin", origin.toString())
        .putExtra("visible", activityVisible)
        .putExtra("messages", notificationsEnabled)
        .putExtra("sound", notificationSound)
        .putExtra("baseline", lastNativeMessage)
        .putExtra("unread", currentUnread)
        .putExtra("connected", webConnected);
    OnlineService.sync(this, service, activityVisible);
  }

  /**
   * Tries app details first, then battery optimization settings, and shows a toast only if neither
   * opens.
   */
  private void openBackgroundRunSettings() {
    Intent[] candidates = new Intent[]{
      new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getPackageName())),
      new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
    };
    for (Intent candidate : candidates) {
      try {
        startActivity(candidate);
        return;
      } catch (ActivityNotFoundException | SecurityException ignored) { }
    }
    toast("请在系统应用设置中允许 Hi Chat 后台运行");
  }

  /**
   * Accepts only https with a host and no user info. A new link replaces any panel that is already
   * open.
   */
  private void showMessageLink(String raw) {
    if (raw == null || raw.length() > 2048) return;
    Uri uri = Uri.parse(raw);
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) return;
    closeMessageLink();
    linkReturning = false;
    FrameLayout panel = new FrameLayout(this);
    linkPanel = panel;
    panel.setBackgroundColor(systemIsDark() ? 0xff212121 : 0xffffffff);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    linkHeader = new LinearLayout(this);
    LinearLayout header = linkHeader;
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(8), cutoutTop, dp(8), 0);
    ImageView close = linkButton(R.drawable.ic_link_back, "返回聊天");
    close.setOnClickListener(view -> closeMessageLink());
    header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView title = new TextView(this);
    title.setGravity(Gravity.CENTER);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setText(uri.getHost());
    title.setTextSize(17);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    title.setTextColor(systemIsDark() ? 0xffffffff : 0xff000000);
    header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
    ImageView refresh = linkButton(R.drawable.ic_link_refresh, "刷新网页");
    refresh.setOnClickListener(view -> {
      if (linkWeb != null && !linkReturning) linkWeb.reload();
    });
    header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // The header height is 50 dp plus cutoutTop, so the buttons sit below the status bar;
    // syncLinkHeaderInsets keeps it current.
    content.addView(header, new LinearLayout.LayoutParams(-1, dp(50) + cutoutTop));
    linkWeb = new WebView(this);
    WebView webView = linkWeb;
    WebSettings settings = webView.getSettings();
    disablePageZoom(settings);
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Pages cannot open windows, and the client below limits navigation to https URLs with a host
    // and no user info.
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    if (Build.VERSION.SDK_INT >= 26) settings.setSafeBrowsingEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri next = request.getUrl();
        // Block non-HTTPS, hostless and credential-bearing navigations.
        return !"https".equals(next.getScheme()) || next.getHost() == null || next.getUserInfo() != null;
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      // The header shows the host until the page supplies a non-blank title.
      @Override public void onReceivedTitle(WebView view, String pageTitle) {
        if (view != linkWeb || pageTitle == null || pageTitle.trim().isEmpty()) return;
        title.setText(pageTitle);
      }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams parameters) {
        return chooseUpload(view, callback, parameters);
      }
    });
    webView.setOnTouchListener(new View.OnTouchListener() {
      boolean dragging;
      long epoch;
      float edgeX, x, y, offset, peak;
      @Override public boolean onTouch(View view, MotionEvent event) {
        // A replaced panel ignores touches, and all touches are swallowed while the panel is
        // returning. A sequence that began before settleMessageLinkGesture is abandoned.
        if (linkPanel != panel) return false;
        if (linkReturning) return true;
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN && epoch != linkGestureEpoch) {
          dragging = false;
          return false;
        }
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            epoch = linkGestureEpoch;
            // Touching the panel cancels any settle animation.
            panel.animate().cancel();
            panel.setTranslationX(0);
            edgeX = event.getX();
            x = event.getRawX();
            y = event.getRawY();
            offset = peak = 0;
            dragging = false;
            return false;
          case MotionEvent.ACTION_MOVE:
            float dx = event.getRawX() - x;
            float dy = event.getRawY() - y;
            // A drag starts only within 32 dp of the left edge, after more than 10 dp of rightward
            // movement that also exceeds 1.4 times the vertical movement.
            if (edgeX < dp(32) && dx > dp(10) && dx > Math.abs(dy) * 1.4f)
              dragging = true;
            if (dragging) {
              offset = Math.min(root.getWidth(), Math.max(0, dx));
              peak = Math.max(peak, offset);
              panel.setTranslationX(offset);
              return true;
            }
            return false;
          // A cancelled drag always slides back.
          case MotionEvent.ACTION_CANCEL:
            if (!dragging) return false;
            panel.animate().translationX(0)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                .setDuration(linkReleaseDuration(offset, false)).start();
            dragging = false;
            return true;
          case MotionEvent.ACTION_UP:
            if (!dragging) return false;
            // Pulling back toward the edge before release cancels the return.
            boolean flickReturn = peak - offset >= Math.min(dp(40), root.getWidth() * 0.1f)
                && offset <= peak * 0.8f;
            // Uses the same release rule as the Workbench swipe. It commits at min(88 dp, 23% of
            // width) unless the finger pulled back at least min(40 dp, 10%) to 80% of the peak; a
            // commit slides the panel off and closes it.
            boolean commit = offset >= Math.min(dp(88), root.getWidth() * 0.23f) && !flickReturn;
            ViewPropertyAnimator settle;
            if (commit) {
              linkReturning = true;
              settle = panel.animate().translationX(root.getWidth())
                  .setInterpolator(new DecelerateInterpolator(1.5f))
                  .setDuration(linkReleaseDuration(offset, true)).withEndAction(() -> {
                    if (linkPanel == panel) closeMessageLink();
                  });
            } else settle = panel.animate().translationX(0)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                .setDuration(linkReleaseDuration(offset, false));
            settle.start();
            dragging = false;
            return true;
        }
        return false;
      }
    });
    content.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
    linkPanel.addView(content, new FrameLayout.LayoutParams(-1, -1));
    root.addView(linkPanel, new FrameLayout.LayoutParams(-1, -1));
    linkPanel.bringToFront();
    webView.loadUrl(uri.toString());
  }

  /**
   * Scales 220 ms by the remaining distance with a 90 ms floor. At width 1080 and offset 270,
   * returning takes 220 × 810 / 1080 = 165 ms, while settling back computes 55 and so takes 90 ms.
   */
  private long linkReleaseDuration(float position, boolean returning) {
    return Math.max(90, Math.round(220 * Math.abs((returning ? root.getWidth() : 0) - position)
        / Math.max(1, root.getWidth())));
  }

  /**
   * Bumping the epoch ends any active drag. A panel already sliding away is closed at once;
   * otherwise it snaps back.
   */
  private void settleMessageLinkGesture() {
    linkGestureEpoch++;
    if (linkPanel == null) return;
    if (linkReturning) { closeMessageLink(); return; }
    linkPanel.animate().cancel();
    linkPanel.setTranslationX(0);
  }

  private ImageView linkButton(int icon, String label) {
    ImageView button = new ImageView(this);
    button.setImageResource(icon);
    button.setColorFilter(systemIsDark() ? 0xffffffff : 0xff000000);
    button.setContentDescription(label);
    int padding = dp(12);
    button.setPadding(padding, padding, padding, padding);
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    button.setFocusable(true);
    button.setClickable(true);
    return button;
  }

  /**
   * Writes params and padding only when they differ from the current cutoutTop.
   */
  private void syncLinkHeaderInsets() {
    if (linkHeader == null) return;
    int targetHeight = dp(50) + cutoutTop;
    LinearLayout.LayoutParams header = (LinearLayout.LayoutParams) linkHeader.getLayoutParams();
    if (header.height != targetHeight) {
      header.height = targetHeight;
      linkHeader.setLayoutParams(header);
    }
    if (linkHeader.getPaddingTop() != cutoutTop)
      linkHeader.setPadding(dp(8), cutoutTop, dp(8), 0);
  }

  /**
   * A chooser the link page opened is cancelled before the WebView is destroyed.
   */
  private void closeMessageLink() {
    cancelFileSelection(linkWeb);
    linkReturning = false;
    if (linkPanel != null) linkPanel.animate().cancel();
    linkHeader = null;
    if (linkWeb != null) {
      linkWeb.stopLoading();
      linkWeb.destroy();
      linkWeb = null;
    }
    if (linkPanel != null) {
      root.removeView(linkPanel);
      linkPanel = null;
    }
  }

  /**
   * Used when switching origin, so the background service stops along with the page.
   */
  private void disposeWeb() {
    OnlineService.stop(this);
    disposeWebView();
  }

  /**
   * Clears the session and any pending save, denies a waiting camera request and cancels the main
   * page's chooser. It does not stop OnlineService itself, so the state set by onDestroy's last
   * syncOnlineService call stays in place.
   */
  private void disposeWebView() {
    notificationToken = "";
    lastNativeMessage = 0;
    pendingDownload = null;
    if (pendingCamera != null) {
      pendingCamera.deny();
      pendingCamera = null;
      cameraOwner = null;
    }
    cancelFileSelection(web);
    if (web == null) return;
    root.removeView(web);
    web.destroy();
    web = null;
  }

  /**
   * The network callback is unregistered first. Visibility drops before the final sync, so the
   * service is told the activity is gone, and the overlays are torn down before the main WebView.
   */
  @Override protected void onDestroy() {
    if (connectivity != null && networkCallback != null) {
      connectivity.unregisterNetworkCallback(networkCallback);
      networkCallback = null;
    }
    activityVisible = false;
    syncOnlineService();
    closeMessageLink();
    destroyWorkbench();
    disposeWebView();
    super.onDestroy();
  }
}
