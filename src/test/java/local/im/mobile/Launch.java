package local.im.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: builds MainActivity through its lifecycle and prints what the main WebView loads. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() {
    ShadowWebView web = Phone.offline().page();
    // The bundled shell is read off the UI thread.
    Phone.until(() -> web.getLastLoadedUrl() != null || web.getLastLoadDataWithBaseURL() != null);
    if (web.getLastLoadedUrl() != null) System.out.println("Hi Chat opens " + web.getLastLoadedUrl());
    else System.out.println("Hi Chat is offline and opens the bundled shell on " + web.getLastLoadDataWithBaseURL().baseUrl);
  }
}
