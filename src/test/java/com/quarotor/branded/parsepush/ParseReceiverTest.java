/*
 * Tests the Parse push receiver end to end under Robolectric: a push broadcast goes in, and the
 * test checks the notifications posted, the chat broadcasts sent, the analytics events logged and
 * the activity a tap starts. Events are read back from the log tag FirebaseAnalytics, where
 * logEvent writes the name and then each parameter as key=value in sorted key order. Tests share
 * one application, so chat state set on it must be reset within the test.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.activity.MainActivity;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	// Delivers the push as Parse's SDK does, and waits for an image to load
	private List<Notification> push(String json) throws Exception {
		Intent intent = new Intent("com.parse.push.intent.RECEIVE");
		intent.setPackage(app.getPackageName());
		intent.putExtra("com.parse.Data", json);
		app.sendBroadcast(intent);
		List<Notification> notifications = notifications();
		// Only pushes with a media-url wait, up to 50 polls of 100 ms, since the image loads off
		// the main thread.
		for (int i = 0; i < 50 && json.contains("media-url") && notifications.isEmpty(); i++) {
			Thread.sleep(100);
			notifications = notifications();
		}
		return notifications;
	}

	private List<Notification> notifications() {
		// Idling first lets posted broadcasts and notifications finish before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	// The group summary carries the newest push
	private void tapNewest() throws Exception {
		shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ParseReceiver.NOTIFICATION_ID).contentIntent.send();
		notifications();
	}

	private static String text(Notification notification, String key) {
		// String.valueOf turns a missing extra into the text "null", so an absent value fails an
		// equality check instead of throwing.
		return String.valueOf(notification.extras.getCharSequence(key));
	}

	private static List<String> events() {
		return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void textPushShowsNotificationTitledWithAppName() throws Exception {
		List<Notification> notifications = push("{\"alert\":\"Hello\"}");

		// The group summary and the notification itself
		assertEquals(2, notifications.size());
		for (Notification notification : notifications) {
			assertEquals("Branded Radio", text(notification, Notification.EXTRA_TITLE));
			assertEquals("Hello", text(notification, Notification.EXTRA_TEXT));
		}
	}

	@Test
	public void pushTitleIsShownAndPushWithoutAlertShowsNothing() throws Exception {
		// A push with a title but no alert posts nothing.
		assertTrue(push("{\"title\":\"News\"}").isEmpty());

		List<Notification> notifications = push("{\"title\":\"News\",\"alert\":\"Hi\"}");
		// Index 0 is the group summary, so index 1 is the push's own notification, which carries
		// the custom title.
		assertEquals("News", text(notifications.get(1), Notification.EXTRA_TITLE));
	}

	@Test
	public void mediaPushShowsImageAsBigPicture() throws Exception {
		// A file URI to a real drawable lets the image loader succeed without network access.
		String image = "file://" + new File("src/main/res/drawable/ic_notification.png").getAbsolutePath();
		List<Notification> notifications = push("{\"alert\":\"Photo\",\"media-url\":\"" + image + "\"}");

		assertEquals(2, notifications.size());
		assertNotNull(notifications.get(1).extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void mediaPushWithFailedImageShowsTextOnly() throws Exception {
		// The image cannot load, yet the push is still expected as a text-only notification.
		List<Notification> notifications = push("{\"alert\":\"Photo\",\"media-url\":\"file:///nonexistent/x.png\"}");

		assertEquals(2, notifications.size());
		assertEquals("Photo", text(notifications.get(1), Notification.EXTRA_TEXT));
		assertNull(notifications.get(1).extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void chatPushGoesToOpenChatScreenAndIsNotifiedOtherwise() throws Exception {
		// With the chat screen open a chat push is expected to post nothing and to send the
		// ACTION_RESP_MESSAGE broadcast instead.
		BrandedApplication.getContext().setOnChatScreen(true);
		assertTrue(push("{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}").isEmpty());
		assertTrue(push("{\"alert\":\"Hi\",\"url\":\"app://chat\"}").isEmpty());

		List<Intent> messages = shadowOf(app).getBroadcastIntents().stream().filter(intent -> ParseReceiver.ACTION_RESP_MESSAGE.equals(intent.getAction())).collect(Collectors.toList());
		assertEquals(2, messages.size());
		// The show name comes from the URL path, percent-decoded: Morning%20Show becomes "Morning
		// Show".
		assertEquals("Morning Show", messages.get(0).getStringExtra("deepLinkShowName"));
		// A chat URL without a show segment sends the broadcast with no show name extra.
		assertFalse(messages.get(1).hasExtra("deepLinkShowName"));

		BrandedApplication.getContext().setOnChatScreen(false);
		// Once the chat screen is closed the same push posts a summary and a notification again.
		assertEquals(2, push("{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}").size());
	}

	@Test
	public void tapLogsEventsAndOpensMainActivity() throws Exception {
		// A 120-character alert checks truncation: the logged message keeps only its first 97
		// characters.
		String alert = "A".repeat(120);
		push(new JSONObject().put("alert", alert).put("url", "app://chat/Show").put("pushStatusId", "42").toString());
		tapNewest();

		// The tap logs the status id as alert_id, the shortened message, the source and the URL,
		// in sorted key order.
		assertEquals("push_notification_tap alert_id=42 message=" + "A".repeat(97) + " source=push_notification url=app://chat/Show", events().get(0));
		// A chat URL adds a second event for entering live chat.
		assertEquals("live_chat action=entry origin=message push", events().get(1));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// The tap must open the main activity in a new task, clearing any activities above it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
		assertTrue(started.getStringExtra("com.parse.Data").contains("pushStatusId"));

		// A push that is no chat and has no status id
		push("{\"alert\":\"Hi\",\"url\":\"https://example.com\"}");
		tapNewest();
		// The second tap adds a single event: no chat event for a non-chat URL, for a total of 3.
		assertEquals(3, events().size());
		// Without pushStatusId the event carries no alert_id key.
		assertEquals("push_notification_tap message=Hi source=push_notification url=https://example.com", events().get(2));
	}
}
