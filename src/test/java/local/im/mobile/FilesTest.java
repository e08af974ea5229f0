/*
 * Drives MainActivity under Robolectric through the file paths: the chrome client's file chooser,
 * camera capture into CaptureProvider, and the bridge's saveCachedFile and saveCachedMedia. Each
 * test triggers a request, takes the intent the activity started for a result from the shadow
 * activity, answers it with receiveResult, and then checks what came back: the URI arrays
 * collected in handed, toasts, written files or content-resolver inserts. Some answers arrive
 * later than the call that caused them, so those tests wait with Phone.until before asserting.
 */
package local.im.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12, 13, 15 and 16: uploads, camera captures, saving cached files and saving to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  /**
   * JUnit builds a new instance for each test method, so every test gets its own phone and an
   * empty handed list.
   */
  private final Phone phone = Phone.online();
  /**
   * Every value the chooser callback receives, in order; a null entry records a chooser that
   * handed back nothing.
   */
  private final List<Uri[]> handed = new ArrayList<>();

  /** The page's file input, as WebView hands it to the chrome client. */
  private IntentForResult choose(boolean multiple, boolean capture, String... accept) {
    // The callback only appends, so handed.get(n) is the answer to the n-th chooser opened in the
    // test.
    ValueCallback<Uri[]> callback = handed::add;
    // The params come straight from the arguments; createIntent gives a generic openable
    // GET_CONTENT for any type, which the activity may use or replace with its own picker.
    phone.page().getWebChromeClient().onShowFileChooser(phone.web(), callback, new FileChooserParams() {
      @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
      }
    });
    // Null when the client started nothing for a result, as happens while it is still waiting on
    // the camera permission.
    return shadowOf(phone.activity).getNextStartedActivityForResult();
  }

  /**
   * Allocating with false gives a photo capture (image/jpeg, per the provider test), so the URI is
   * real, readable content the activity can open as if the user had picked it.
   */
  private Uri capture(String content) throws Exception {
    Uri uri = CaptureProvider.allocate(phone.activity, false);
    try (OutputStream output = phone.activity.getContentResolver().openOutputStream(uri)) {
      output.write(content.getBytes(StandardCharsets.UTF_8));
    }
    return uri;
  }

  @Test public void uploadOpensThePickerTheInputCallsForAndHandsBackReadableContent() throws Exception {
    IntentForResult picker = choose(false, false, "image/*");
    assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
    assertEquals("image/*", picker.intent.getType());
    Uri picked = capture("photo");
    shadowOf(phone.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    // The picked URI reaches the callback later, so the test waits for the first entry.
    Phone.until(() -> handed.size() == 1);
    assertArrayEquals(new Uri[]{picked}, handed.get(0));

    picker = choose(false, false, ".pdf");
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    // A cancelled pick hands back null at once; handed.get(1) is read without waiting.
    shadowOf(phone.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertNull(handed.get(1));

    picker = choose(false, false, "video/mp4,.mov");
    Intent two = new Intent().setData(picked);
    // The result carries a URI in its data and another in its clip data, two files for an input
    // that allows one, so the callback gets null and a toast asks for a single file.
    two.setClipData(ClipData.newRawUri("", capture("second")));
    shadowOf(phone.activity).receiveResult(picker.intent, Activity.RESULT_OK, two);
    assertNull(handed.get(2));
    assertTrue(ShadowToast.showedToast("请选择一个文件"));
  }

  /**
   * With capture on, the chooser first asks for the camera permission and only after the grant
   * starts ACTION_IMAGE_CAPTURE with an output URI in CaptureProvider's authority.
   */
  @Test public void captureAsksForTheCameraThenHandsBackTheFilledCapture() throws Exception {
    choose(false, true, "image/*");
    assertEquals(Manifest.permission.CAMERA, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
    // The grant goes on the application before onRequestPermissionsResult so the activity's own
    // permission check also sees it; 0 is PERMISSION_GRANTED.
    shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    phone.activity.onRequestPermissionsResult(shadowOf(phone.activity).getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.CAMERA}, new int[]{0});
    IntentForResult camera = shadowOf(phone.activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertTrue(output.toString().startsWith("content://local.im.mobile.capture/photo-"));
    // The camera answers with null data, so the capture is filled here before the result arrives
    // and the callback hands back the output URI itself.
    try (OutputStream written = phone.activity.getContentResolver().openOutputStream(output)) {
      written.write(new byte[]{1, 2, 3});
    }
    shadowOf(phone.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    Phone.until(() -> handed.size() == 1);
    assertArrayEquals(new Uri[]{output}, handed.get(0));
  }

  /**
   * "jpeg bytes" is 10 UTF-8 bytes, so the SIZE column must read 10, and allocating with true
   * yields a video/mp4 capture.
   */
  @Test public void captureProviderServesCapturesAndRefusesOtherUris() throws Exception {
    ContentResolver resolver = phone.activity.getContentResolver();
    Uri uri = capture("jpeg bytes");
    try (Cursor row = resolver.query(uri, null, null, null, null)) {
      row.moveToFirst();
      assertEquals("camera.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(10, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    assertEquals("image/jpeg", resolver.getType(uri));
    assertEquals("video/mp4", resolver.getType(CaptureProvider.allocate(phone.activity, true)));
    assertEquals("jpeg bytes", new String(resolver.openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));
    String name = uri.getLastPathSegment();
    // notes.txt really exists in the capture directory, so the refusals show that existing is not
    // enough: a foreign authority, a name that is not a capture, a nested path and a missing photo
    // each throw FileNotFoundException.
    new File(CaptureProvider.directory(phone.activity), "notes.txt").createNewFile();
    for (String other : new String[]{"content://other.capture/" + name, "content://local.im.mobile.capture/notes.txt",
        "content://local.im.mobile.capture/x/" + name, "content://local.im.mobile.capture/photo-gone.jpg"})
      assertThrows(FileNotFoundException.class, () -> CaptureProvider.file(phone.activity, Uri.parse(other)));
    // Querying a refused URI gives an empty cursor rather than an exception.
    try (Cursor none = resolver.query(Uri.parse("content://local.im.mobile.capture/notes.txt"), null, null, null, null)) {
      assertEquals(0, none.getCount());
    }
  }

  /**
   * A good payload opens a save dialog typed text/plain and the chosen file ends up holding the
   * decoded bytes.
   */
  @Test public void saveCachedFileWritesTheDecodedBytesAndRefusesBadPayloads() throws Exception {
    byte[] bytes = "cached".getBytes(StandardCharsets.UTF_8);
    phone.bridge().saveCachedFile(Base64.encodeToString(bytes, Base64.NO_WRAP), "a.txt", "text/plain");
    IntentForResult save = shadowOf(phone.activity).getNextStartedActivityForResult();
    assertEquals("text/plain", save.intent.getType());
    File chosen = File.createTempFile("cached", ".txt");
    shadowOf(phone.activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    Phone.until(() -> "文件已保存".equals(ShadowToast.getTextOfLatestToast()));
    assertArrayEquals(bytes, Files.readAllBytes(chosen.toPath()));
    // Refused payloads include one with a space, one with padding in the middle, an empty one, one
    // in the URL-safe alphabet and one too large: 11,184,812 characters decode to 8,388,609 bytes,
    // one over 8 MiB.
    for (String bad : new String[]{"Y2Fj aGVk", "Y2=jaGVk", "", "-_8=", "A".repeat(11_184_812)}) {
      // Cleared so the latest toast can only come from this payload.
      ShadowToast.reset();
      phone.bridge().saveCachedFile(bad, "a.txt", "text/plain");
      assertEquals("文件无法读取", ShadowToast.getTextOfLatestToast());
      // A refused payload must not open a save dialog at all.
      assertNull(shadowOf(phone.activity).getNextStartedActivityForResult());
    }
  }

  /**
   * The first call's type is refused and inserts nothing, so the single insert expected belongs to
   * the PNG, placed in the images collection under the app's Pictures folder with its file name.
   */
  @Test public void saveCachedMediaWritesToTheGallery() {
    phone.bridge().saveCachedMedia("AAAA", "shot.png", "image/x-icon");
    phone.bridge().saveCachedMedia(Base64.encodeToString(new byte[]{7, 8, 9}, Base64.NO_WRAP), "shot.png", "image/png");
    // The gallery write finishes later, so the inserts are counted only after the saved toast
    // shows.
    Phone.until(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
    var insert = shadowOf(phone.activity.getContentResolver()).getInsertStatements();
    assertEquals(1, insert.size());
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.get(0).getUri());
    assertEquals("Pictures/Hi Chat", insert.get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("shot.png", insert.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }
}
