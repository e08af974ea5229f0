/*
 * Tests notification settings, the snapshots MainActivity sends to OnlineService, the service's
 * polling against a local ChatServer, and saveFile fetching an attachment into a chosen document.
 * Service starts and stops are read back from the shadow application's queues, which each read
 * drains. The hidden-app test builds OnlineService itself from the last snapshot, because
 * Robolectric only records the start, and waits for the first poll, which runs at once on the
 * service's worker thread.
 */
package local.im.mobile;

import static local.im.mobile.Phone.TICKET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19, 20 and 14: notification settings, the background online service and saving from the server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Granted before each test so notifications can post; the first test denies it again to drive
   * the request path.
   */
  @Before public void allowNotifications() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  /** The snapshot of the last start of OnlineService, or null when the last call stopped it. */
  private Intent lastSnapshot() {
    // Draining the queue means a later call sees only services started after this one.
    Intent last = null;
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) last = next;
    return last;
  }

  /**
   * Granting in the permission dialog tells the page, but no service starts before a session is
   * bound.
   */
  @Test public void settingsRequestPermissionAndStartTheServiceWithEachSnapshot() {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Phone phone = Phone.online();
    phone.bridge().requestNotifications();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    phone.activity.onRequestPermissionsResult(shadowOf(phone.activity).getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
    assertTrue(phone.script().contains("'im:native-notifications',{detail:true}"));
    assertNull(lastSnapshot());
    phone.bridge().bindNotificationSession(TICKET);
    phone.bridge().setNotificationSound(false);
    phone.bridge().setNotificationBaseline(9);
    // A negative unread count reaches the snapshot as 0.
    phone.bridge().setUnreadCount(-2);
    phone.bridge().setOnlineConnection(true);
    Intent snapshot = lastSnapshot();
    assertEquals(TICKET, snapshot.getStringExtra("token"));
    assertEquals(Phone.ORIGIN, snapshot.getStringExtra("origin"));
    assertTrue(snapshot.getBooleanExtra("messages", false) && snapshot.getBooleanExtra("visible", false));
    assertFalse(snapshot.getBooleanExtra("sound", true));
    assertEquals(9, snapshot.getLongExtra("baseline", 0));
    assertEquals(0, snapshot.getIntExtra("unread", -1));
    assertTrue(snapshot.getBooleanExtra("connected", false));
    // The second argument becomes the snapshot's unread count.
    phone.bridge().showMessageNotificationDetails(10, 4, true, "小组", "你好", "");
    assertEquals(4, lastSnapshot().getIntExtra("unread", 0));
    // Turning message notifications off still sends a snapshot, with messages false.
    phone.bridge().setNotificationsEnabled(false);
    assertFalse(lastSnapshot().getBooleanExtra("messages", true));
  }

  @Test public void hiddenAppIsNotifiedOfNewMessagesAndTheTapOpensTheRoom() throws Exception {
    try (ChatServer server = new ChatServer(TICKET)) {
      // With the baseline at 4, message 4 is not newer and is skipped, so only message 5 in room
      // 77 is posted.
      server.message(5, 77, "小组", "早上好");
      server.message(4, 66, "旧群", "旧消息");
      Phone phone = Phone.online();
      phone.bridge().bindNotificationSession(TICKET);
      phone.bridge().requestNotifications();
      phone.bridge().setNotificationBaseline(4);
      // Pausing sends a snapshot with visible false, which makes OnlineService poll.
      phone.controller.pause();
      Intent snapshot = lastSnapshot();
      assertFalse(snapshot.getBooleanExtra("visible", true));
      // startCommand runs onStartCommand with flags 0 and start id 1, posting the ongoing notice
      // and scheduling the first poll with no delay.
      OnlineService service = Robolectric.buildService(OnlineService.class, snapshot).create().startCommand(0, 1).get();
      assertNotNull(shadowOf(service).getLastForegroundNotification());
      NotificationManager notices = app.getSystemService(NotificationManager.class);
      Phone.until(() -> shadowOf(notices).getNotification(MainActivity.MESSAGE_NOTICE) != null);
      Notification notice = shadowOf(notices).getNotification(MainActivity.MESSAGE_NOTICE);
      assertEquals("小组", notice.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("早上好", notice.extras.getString(Notification.EXTRA_TEXT));
      Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
      // The tap opens MainActivity with the room in im_room, and once the page is ready that room
      // reaches it.
      assertEquals(77, tap.getLongExtra("im_room", 0));
      phone.controller.resume();
      phone.bridge().notificationOpenReady();
      phone.controller.newIntent(tap);
      assertTrue(phone.script().contains("roomId:77}"));
    }
  }

  /**
   * Binding a token that is not a session stops the service and starts none; rebinding starts it
   * again, and turning background online off stops it and clears the flag.
   */
  @Test public void signingOutOrTurningBackgroundOffStopsTheService() {
    Phone phone = Phone.online();
    phone.bridge().bindNotificationSession(TICKET);
    assertNotNull(lastSnapshot());
    // Empties the stop queue so the next check sees only the stop caused by signing out.
    while (shadowOf(app).getNextStoppedService() != null) { }
    phone.bridge().bindNotificationSession("signed-out");
    assertNotNull(shadowOf(app).getNextStoppedService());
    assertNull(lastSnapshot());
    phone.bridge().bindNotificationSession(TICKET);
    assertNotNull(lastSnapshot());
    phone.bridge().setBackgroundOnlineEnabled(false);
    assertNotNull(shadowOf(app).getNextStoppedService());
    assertNull(lastSnapshot());
    assertFalse(phone.bridge().backgroundOnlineEnabled());
  }

  /**
   * With the right token the attachment's bytes land in the chosen file; with another 64-character
   * token the server refuses, a failure toast shows and the file stays empty.
   */
  @Test public void saveFileFetchesTheAttachmentIntoTheChosenDocument() throws Exception {
    byte[] report = "季度报告".getBytes(StandardCharsets.UTF_8);
    try (ChatServer server = new ChatServer(TICKET)) {
      server.attachment("12", "application/pdf", report);
      Phone phone = Phone.online();
      File chosen = File.createTempFile("save", ".pdf");
      saveAs(phone, TICKET, chosen);
      Phone.until(() -> "文件已保存".equals(ShadowToast.getTextOfLatestToast()));
      assertArrayEquals(report, Files.readAllBytes(chosen.toPath()));
      File refused = File.createTempFile("save", ".pdf");
      saveAs(phone, "cd".repeat(32), refused);
      Phone.until(() -> "文件保存失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
      assertEquals(0, refused.length());
    }
  }

  /**
   * Asks to save attachment 12 and expects a create-document dialog titled with the file name,
   * answered with the temporary file's URI.
   */
  private static void saveAs(Phone phone, String token, File chosen) {
    phone.bridge().saveFile("12", token, "报告.pdf", "application/pdf");
    Intent ask = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.getAction());
    assertEquals("报告.pdf", ask.getStringExtra(Intent.EXTRA_TITLE));
    shadowOf(phone.activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
  }
}
