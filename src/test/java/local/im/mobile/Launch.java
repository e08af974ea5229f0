package local.im.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: builds MainActivity through its lifecycle and prints what the main WebView loads. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ShadowWebView web = shadowOf((WebView) root.getChildAt(0));
    // The bundled shell is read off the UI thread.
    for (int wait = 0; wait < 100 && web.getLastLoadedUrl() == null && web.getLastLoadDataWithBaseURL() == null; wait++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    if (web.getLastLoadedUrl() != null) System.out.println("Hi Chat opens " + web.getLastLoadedUrl());
    else System.out.println("Hi Chat is offline and opens the bundled shell on " + web.getLastLoadDataWithBaseURL().baseUrl);
  }
}
