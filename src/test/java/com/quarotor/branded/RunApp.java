/*
 * Runs the app under Robolectric, delivers one Parse push broadcast and prints every notification
 * it produced. It then taps the newest one and prints the activity that tap starts, so a push
 * payload can be tried by hand without a device.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.parsepush.ParseReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Starts the app in Robolectric and hands it the push given as -Dpush='{"alert":"Hello"}'
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup();

		// Deliver the push as Parse's SDK does
		Intent push = new Intent("com.parse.push.intent.RECEIVE");
		push.setPackage(app.getPackageName());
		// Without the push property it falls back to a plain text alert.
		push.putExtra("com.parse.Data", System.getProperty("push", "{\"alert\":\"Hello\"}"));
		app.sendBroadcast(push);

		// A media push shows once its image has loaded
		NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
		List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
		// Polls at most 50 times with 100 ms sleeps, about five seconds, and stops as soon as a
		// notification appears.
		for (int i = 0; i < 50 && notifications.isEmpty(); i++) {
			Thread.sleep(100);
			// Idling the main looper runs work posted there, such as the notification posted once
			// the image has loaded.
			shadowOf(Looper.getMainLooper()).idle();
			notifications = shadowOf(notificationManager).getAllNotifications();
		}
		for (Notification notification : notifications) {
			System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		if (notifications.isEmpty()) {
			System.out.println("No notification shown");
			return;
		}

		// Tap the newest: the group summary carries it
		shadowOf(notificationManager).getNotification(ParseReceiver.NOTIFICATION_ID).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Prints null when the tap started no activity.
		System.out.println("Started: " + shadowOf(app).getNextStartedActivity());
	}
}
