/*
 * Drives the workbench panel and the message-link panel through the page's bridge on a phone that
 * starts online, and checks what each call adds to the root layout or changes in it. Each overlay
 * sits as the last child of the root, so top() reads the one added most recently. swipe() feeds
 * raw touch events and then advances the main looper so that work the gesture posts has run. The
 * tests read results from the shadow WebViews (last URL loaded, last script evaluated and its
 * callback) and answer those callbacks to act as the page.
 */
package local.im.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 17 and 18: the Workbench and the message link, layered above the main page. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
  /**
   * JUnit builds a new instance for each test, so every test gets a fresh phone whose main page
   * has already reported its start and finish.
   */
  private final Phone phone = Phone.online();

  /**
   * With no overlay present this returns the main WebView itself, which the cast accepts because
   * WebView is a ViewGroup.
   */
  private ViewGroup top() { return (ViewGroup) phone.root().getChildAt(phone.root().getChildCount() - 1); }

  /**
   * Moves the paused main looper's clock forward, so runnables posted with delays up to millis
   * also run, not only those already due.
   */
  private static void later(int millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  /** A finger dragged from the left edge to the right, as the touch screen reports it. */
  private static void swipe(View view, float to) {
    long start = SystemClock.uptimeMillis();
    // Three x positions serve four events: Math.min(step, 2) reuses the last one for ACTION_UP, so
    // the finger lifts where it stopped, and x=4 puts the down on the left edge.
    float[] xs = {4, 30, to};
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    for (int step = 0; step < actions.length; step++) {
      // Events are 16 ms apart at y=100; for to=200 the sequence is down at 4, move to 30, move to
      // 200, up at 200.
      MotionEvent event = MotionEvent.obtain(start, start + step * 16L, actions[step], xs[Math.min(step, 2)], 100, 0);
      view.dispatchTouchEvent(event);
      event.recycle();
    }
    // One second of looper time lets callbacks the gesture posted finish before the caller
    // asserts.
    later(1000);
  }

  @Test public void workbenchOpensHidesClearsAndRetries() {
    phone.bridge().openWorkbench("http://chat.example/app");
    // The plain http address is refused, so the root still holds only the main page.
    assertEquals(1, phone.root().getChildCount());
    phone.bridge().openWorkbench("https://chat.example/app");
    ViewGroup panel = top();
    WebView bench = (WebView) panel.getChildAt(0);
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertEquals("https://chat.example/app", shadowOf(bench).getLastLoadedUrl());
    // Hiding keeps the panel in the root and only marks it GONE.
    phone.bridge().hideWorkbench();
    assertEquals(View.GONE, panel.getVisibility());
    // A prepared panel stays INVISIBLE until showPreparedWorkbench is called with the same
    // address.
    phone.bridge().prepareWorkbench("https://tools.example/");
    ViewGroup prepared = top();
    assertEquals(View.INVISIBLE, prepared.getVisibility());
    phone.bridge().showPreparedWorkbench("https://tools.example/");
    assertEquals(View.VISIBLE, prepared.getVisibility());
    // Reloading may put a different panel on top, so top() is read again before its URL is
    // checked.
    phone.bridge().reloadWorkbench("https://tools.example/b");
    prepared = top();
    assertEquals(View.VISIBLE, prepared.getVisibility());
    assertEquals("https://tools.example/b", shadowOf((WebView) prepared.getChildAt(0)).getLastLoadedUrl());
    phone.bridge().showWorkbenchError();
    // After showWorkbenchError, the retry control is located by its label text.
    View retry = Phone.find(prepared, "重新载入");
    assertEquals(View.VISIBLE, retry.getVisibility());
    retry.performClick();
    // The retry click reaches the main page as a window event, not the workbench WebView.
    assertEquals("window.dispatchEvent(new Event('im:workbench-retry'))", phone.script());
    // Low memory keeps a visible panel. After it is hidden, the same signal removes it and leaves
    // only the main page.
    phone.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    assertEquals(prepared, top());
    phone.bridge().hideWorkbench();
    phone.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    assertEquals(1, phone.root().getChildCount());
    phone.bridge().prepareWorkbenchSession("https://chat.example/_workbench/native-view", Phone.TICKET);
    assertEquals(2, phone.root().getChildCount());
    // clearWorkbench removes the session panel outright rather than hiding it.
    phone.bridge().clearWorkbench();
    assertEquals(1, phone.root().getChildCount());
  }

  /**
   * Back first asks the workbench page to go back. Its "false" makes the main page receive a
   * cancelable workbench-tab event. After that answer is true and 100 ms pass, a hash check is
   * sent, and a second true hides the panel.
   */
  @Test public void backInAManagedPageAsksItThenSelectsTheWorkbenchTab() {
    phone.bridge().openWorkbench("https://chat.example/app");
    WebView bench = (WebView) top().getChildAt(0);
    phone.activity.onBackPressed();
    assertTrue(shadowOf(bench).getLastEvaluatedJavascript().contains("window.HiChatWebsite.back()"));
    shadowOf(bench).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(phone.script().contains("'im:workbench-tab',{detail:'workbench',cancelable:true}"));
    phone.reply("true");
    later(100);
    assertTrue(phone.script().startsWith("location.hash==='#/workbench'"));
    phone.reply("true");
    assertEquals(View.GONE, top().getVisibility());
  }

  @Test public void edgeSwipeGoesBackOnlyWhenTheManagedPageHasNoHistory() throws Exception {
    phone.bridge().openWorkbench("https://chat.example/app");
    WebView bench = (WebView) top().getChildAt(0);
    String before = shadowOf(bench).getLastEvaluatedJavascript();
    swipe(bench, 200);
    // While the page has not reported on its history, the swipe sends it nothing.
    assertEquals(before, shadowOf(bench).getLastEvaluatedJavascript());
    Object navigation = shadowOf(bench).getJavascriptInterface("HiChatNavigation");
    // The page's navigation interface is called by reflection, as the page would call it, to
    // report that it has no history left.
    navigation.getClass().getMethod("setBackAvailable", boolean.class).invoke(navigation, false);
    swipe(bench, 200);
    assertTrue(shadowOf(bench).getLastEvaluatedJavascript().contains("HiChatWebsite.back()"));
  }

  @Test public void messageLinkShowsItsPanelAndClosesOnBackOrSwipe() {
    phone.bridge().openMessageLink("http://news.example/a");
    phone.bridge().openMessageLink("https://user@news.example/a");
    // Both the http address and the address carrying user info are refused.
    assertEquals(1, phone.root().getChildCount());
    phone.bridge().openMessageLink("https://news.example/a");
    // The panel holds a column of a header and the WebView; the header holds back, title and
    // refresh, in that order.
    ViewGroup content = (ViewGroup) top().getChildAt(0);
    ViewGroup header = (ViewGroup) content.getChildAt(0);
    WebView link = (WebView) content.getChildAt(1);
    ImageView back = (ImageView) header.getChildAt(0);
    TextView title = (TextView) header.getChildAt(1);
    ImageView refresh = (ImageView) header.getChildAt(2);
    assertEquals("返回聊天", back.getContentDescription());
    assertEquals("刷新网页", refresh.getContentDescription());
    assertNotNull(back.getDrawable());
    assertNotNull(refresh.getDrawable());
    // The title starts as the host and is replaced by the page's own title once the chrome client
    // reports it.
    assertEquals("news.example", title.getText().toString());
    assertEquals("https://news.example/a", shadowOf(link).getLastLoadedUrl());
    shadowOf(link).getWebChromeClient().onReceivedTitle(link, "今日新闻");
    assertEquals("今日新闻", title.getText().toString());
    refresh.performClick();
    assertEquals(1, shadowOf(link).getReloadInvocations());
    // A 40-pixel status bar becomes the header's top padding, while its left padding stays as it
    // was.
    int left = header.getPaddingLeft();
    phone.root().dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0)).build());
    assertEquals(40, header.getPaddingTop());
    assertEquals(left, header.getPaddingLeft());
    // Back closes the link panel instead of finishing the activity.
    phone.activity.onBackPressed();
    assertEquals(1, phone.root().getChildCount());
    assertFalse(phone.activity.isFinishing());
    phone.bridge().openMessageLink("https://news.example/b");
    // An edge swipe on the link's WebView closes the panel too.
    swipe(((ViewGroup) top().getChildAt(0)).getChildAt(1), 200);
    assertEquals(1, phone.root().getChildCount());
  }
}
