/*
 * Checks three policies that the app's jobs rest on: BundledAssetPolicy picks the packaged file,
 * if any, that answers a request; EdgeLayoutPolicy turns inset sizes into paddings, widths and
 * heights; MediaPickerPolicy turns a file input's accept list into a picker choice.
 */
package local.im.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: which asset answers a request, inset arithmetic and the picker's choice. */
public class RulesTest {
  /**
   * Versioned requests carry this value as v=…, and only an exact match is served.
   */
  private static final String VERSION = "8f6d18eb56eab8";

  /**
   * Pins the first and third flags to true, so only the offline flag and the request vary.
   */
  private static String asset(boolean offline, String method, String path, String query) {
    return BundledAssetPolicy.file(true, offline, true, method, path, query, VERSION);
  }

  @Test public void bundledAssetsAnswerOnlyWhatTheyMay() {
    // Online, only GET requests for versioned assets whose version matches get a file; another
    // version, an unversioned page or POST gets null.
    assertEquals("app.css", asset(false, "GET", "/app.css", "v=" + VERSION));
    assertEquals("appearance.js", asset(false, "GET", "/appearance.js", "v=" + VERSION));
    assertNull(asset(false, "GET", "/app.css", "v=0123456789abcd"));
    assertNull(asset(false, "GET", "/index.html", null));
    assertNull(asset(false, "POST", "/app.js", "v=" + VERSION));
    assertNull(BundledAssetPolicy.file(true, false, false, "GET", "/app.js", "v=" + VERSION, VERSION));
    assertNull(BundledAssetPolicy.file(false, true, true, "GET", "/", null, VERSION));
    // An uppercase version is refused even when the query matches it exactly.
    assertNull(BundledAssetPolicy.file(true, false, true, "GET", "/app.js", "v=8F6D18EB56EAB8", "8F6D18EB56EAB8"));
    // Offline, the root maps to index.html and fonts need no version. The refused paths cover a
    // script, an API call, traversal, a space and an encoded dot.
    assertEquals("index.html", asset(true, "GET", "/", null));
    assertEquals("fonts/a.woff2", asset(true, "GET", "/fonts/a.woff2", null));
    assertNull(asset(true, "GET", "/app.js", null));
    for (String refused : new String[]{"/sw.js", "/api/me", "/a/../b", "/a b", "/%2e"})
      assertNull(refused, asset(true, "GET", refused, null));
  }

  @Test public void insetsKeepContentAboveTheBarsOrTheKeyboard() {
    // With no keyboard, 20 and 48 give 48; an 800-pixel keyboard gives 0; negative sizes give 0.
    assertEquals(48, EdgeLayoutPolicy.safeBottom(0, 20, 48));
    assertEquals(0, EdgeLayoutPolicy.safeBottom(800, 20, 48));
    assertEquals(0, EdgeLayoutPolicy.safeBottom(0, -5, -1));
    assertEquals(800, EdgeLayoutPolicy.bottomPadding(0, 800));
    // The row width never drops below 1 and is capped at 720; the dock height of 154 is 56+50+48.
    assertEquals(1, EdgeLayoutPolicy.rowWidth(100, 60, 720));
    assertEquals(720, EdgeLayoutPolicy.rowWidth(1080, 0, 720));
    assertEquals(154, EdgeLayoutPolicy.dockHeight(56, 50, 48));
  }

  @Test public void acceptTypesChooseThePicker() {
    MediaPickerPolicy photos = new MediaPickerPolicy(new String[]{" .JPG, .png", null});
    assertTrue(photos.mediaOnly && photos.images && !photos.videos);
    assertEquals("image/*", photos.type());
    MediaPickerPolicy both = new MediaPickerPolicy(new String[]{"image/*,.webm"});
    assertEquals("*/*", both.type());
    assertEquals("image/*", both.galleryType());
    assertArrayEquals(new String[]{"image/*", "video/*"}, both.mimeTypes());
    MediaPickerPolicy video = new MediaPickerPolicy(new String[]{".mov"});
    assertArrayEquals(new String[]{"video/*"}, video.mimeTypes());
    assertEquals("video/*", video.galleryType());
    // A non-media entry, an empty entry or a null list each make the choice not media-only.
    assertFalse(new MediaPickerPolicy(new String[]{"image/png", ".pdf"}).mediaOnly);
    assertFalse(new MediaPickerPolicy(new String[]{""}).mediaOnly);
    assertFalse(new MediaPickerPolicy(null).mediaOnly);
    // A vendor gallery is preferred when either argument names one of two brands, in any case.
    assertTrue(MediaPickerPolicy.preferVendorGallery("HUAWEI", "x") && MediaPickerPolicy.preferVendorGallery("x", "Honor"));
    assertFalse(MediaPickerPolicy.preferVendorGallery("Google", "pixel"));
    // The framework picker is available from level 33 whatever the second value is, or at 30 with
    // a second value of 2, but not at 32 with 1 or at 29 with 9.
    assertTrue(MediaPickerPolicy.frameworkPickerAvailable(33, 0) && MediaPickerPolicy.frameworkPickerAvailable(30, 2));
    assertFalse(MediaPickerPolicy.frameworkPickerAvailable(32, 1) || MediaPickerPolicy.frameworkPickerAvailable(29, 9));
  }
}
