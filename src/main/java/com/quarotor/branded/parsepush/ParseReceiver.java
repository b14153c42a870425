/*
 * Turns Parse pushes into either an in-app broadcast or a posted notification, and handles taps on
 * those notifications. onPushReceive reads the JSON in the "com.parse.Data" extra. A chat link
 * that arrives while the chat screen is showing is re-sent in-app under ACTION_RESP_MESSAGE. Any
 * other push goes to generateNotification, sometimes after "media-url" has been loaded as a
 * bitmap. Each posted notification's tap broadcasts "com.parse.push.intent.OPEN" with the original
 * extras, and onPushOpen then logs Firebase events and opens MainActivity.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

	/**
	 * Action of the in-app broadcast sent for chat pushes while the chat screen is open; it
	 * carries CATEGORY_DEFAULT, so receivers must match both.
	 */
	public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";
	/**
	 * Shared by the summary and every individual notification, so Android N and above bundles them
	 * under one summary.
	 */
	public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.power96.NOTIFICATION_GROUP";
	/**
	 * Fixed id for the group summary, so each push replaces the single summary instead of stacking
	 * another; individual notifications use random ids from 1000 to 9998.
	 */
	public static final int NOTIFICATION_ID = 888888;
	
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		// Without the Parse payload extra, a tap does nothing: no analytics and no activity start.
		if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
			try {

				JSONObject _json = new JSONObject(intent.getStringExtra("com.parse.Data"));
				String _url = _json.optString("url");
				String _alert = _json.optString("alert");
				String _pushStatusId = _json.optString("pushStatusId");

				if(_url != null && _alert != null){
					Bundle b = new Bundle();
					// The message and url go through Utility.truncate with a limit of 97 before
					// becoming event parameters.
					b.putString("message", Utility.truncate(_alert, 97));
					b.putString("url", Utility.truncate(_url, 97));
					b.putString("source","push_notification");
					// alert_id is attached only when the payload carries a non-empty pushStatusId.
					if(_pushStatusId != null && !_pushStatusId.isEmpty()) {
						b.putString("alert_id", _pushStatusId);
					}

					FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
					firebaseAnalytics.logEvent("push_notification_tap", b);

					// Chat deep links also count as a live_chat entry whose origin is "message
					// push".
					if(_url.startsWith("app://chat")){
						Bundle bundle = new Bundle();
						bundle.putString("action", "entry");
						bundle.putString("origin", "message push");

						firebaseAnalytics.logEvent("live_chat", bundle);
					}
				}

				// Start the main activity on notification open
				System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
				// Every extra, including com.parse.Data, is copied, so MainActivity can read the
				// payload. NEW_TASK is needed because a receiver context has no task, and
				// CLEAR_TOP brings an existing MainActivity forward and removes what sits above
				// it.
				Intent i = new Intent(context, MainActivity.class);
				if (intent.getExtras() != null) {
					i.putExtras(intent.getExtras());
				}
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);

			}  catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs for each incoming push. Nothing happens if the Parse payload extra is missing or its
	 * JSON cannot be parsed.
	 */
	@Override
	protected void onPushReceive(final Context context, final Intent intent) {
		if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {

			try {
				
				JSONObject _json = new JSONObject(intent.getStringExtra("com.parse.Data"));
				System.out.println("PUSH RECEIVED");

				// This application-wide flag decides between the in-app broadcast and a posted
				// notification.
				boolean onChatScreen = BrandedApplication.getContext().isOnChatScreen();

				String _url = _json.optString("url");
				if(_url != null &&_url.startsWith("app://chat") && onChatScreen){
					Intent broadIntent = new Intent();
					broadIntent.setAction(ACTION_RESP_MESSAGE);
					broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					String[] _parts = _url.split("app://");
					String[] _partsOfUrl = _parts[1].split("/");
					if(_partsOfUrl.length > 1 && !_partsOfUrl[1].isEmpty()){
						try {
							broadIntent.putExtra("deepLinkShowName", URLDecoder.decode(_partsOfUrl[1], "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					// In this branch no system notification is posted; the open chat screen gets
					// the broadcast instead.
					context.sendBroadcast(broadIntent);
				} else {

					String _title = null;
					String _message = null;
					boolean _hasSound = false;
					// _hasSound is true whenever the payload names any sound. _useDefaultSound
					// turns false only for exactly "push-sound.wav", which later picks the bundled
					// raw sound.
					boolean _useDefaultSound = true;

					if (_json.has("title")) {
						_title = _json.getString("title");
					}

					if (_json.has("alert")) {
						_message = _json.getString("alert");
					}

					if (_json.has("sound")) {
						String _custSound = _json.getString("sound");
						_hasSound = true;
						_useDefaultSound = !_custSound.equals("push-sound.wav");
					}

					if (_json.has("media-url")) {

						// Full-colour bitmaps are cached on disk, so a repeated media url is not
						// fetched again.
						DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisk(true).build();

						String _mediaUrl = _json.getString("media-url");
						// Copies into finals let the listener use these values, because it runs
						// asynchronously after onPushReceive has returned.
						final String finalMessage = _message;
						final String finalTitle = _title;
						final boolean finalSound = _hasSound;
						final boolean finalDefaultSound = _useDefaultSound;
						ImageLoader.getInstance().loadImage(_mediaUrl, options, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// With no alert text nothing is posted, even if the image loaded.
								if (loadedImage != null && finalMessage != null) {
									generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalSound, finalDefaultSound);
								} else if (finalMessage != null) {
									generateNotification(context, intent, finalTitle, finalMessage, null, finalSound, finalDefaultSound);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								// A failed load falls through to the completion path with a null
								// bitmap, so the push still appears as a text-only notification.
								onLoadingComplete(imageUri, view, null);
							}
						});
					} else if (_message != null) {
						// A push with neither media-url nor alert posts nothing.
						generateNotification(context, intent, _title, _message, null, _hasSound, _useDefaultSound);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Builds a group summary and an individual notification that share the same title, text,
	 * style, sound settings and tap intent, then posts them. The title falls back to the app name
	 * when none is given.
	 */
	private void generateNotification(Context context, Intent intent, String title, String message, Bitmap imageBitmap, boolean hasSound, boolean useDefaultSound) {

		// Pending Intent
		Random rand = new Random();
		Intent notifyIntent = new Intent("com.parse.push.intent.OPEN");
		notifyIntent.putExtras(intent.getExtras());
		notifyIntent.setPackage(context.getPackageName());
		
		// The request code is random in 999 to 9997, so notifications usually get separate
		// PendingIntents and FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras. Two
		// pushes that draw the same code share one intent, and the later extras win.
		PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, rand.nextInt(8999) + 999, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Without a title, use the app name
		if (title == null) {
			title = context.getResources().getString(R.string.app_name);
		}

		// Group Summary Notification Builder
		NotificationCompat.Builder groupBuilder;
		// Both builders post to the "branded_notification_channel" channel, so that channel's
		// settings apply to both on versions that use channels.
		groupBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.link_color))
				.setContentTitle(title)
				.setContentText(message)
				.setGroupSummary(true)
				.setGroup(NOTIFICATION_GROUP_KEY)
				.setContentIntent(resultPendingIntent)
				.setAutoCancel(true);

		// Notification Builder
		NotificationCompat.Builder notificationBuilder;
		notificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(context.getResources().getColor(R.color.link_color))
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(resultPendingIntent)
				.setAutoCancel(true)
				.setGroup(NOTIFICATION_GROUP_KEY);

		if (imageBitmap != null) {
			// Add the large icon and style for the group summary notification
			groupBuilder.setLargeIcon(imageBitmap);
			// bigLargeIcon(null) hides the large icon in the expanded view, so the picture shows
			// alone.
			groupBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap).bigLargeIcon(null));

			// Add the large icon and style for the individual group notification
			notificationBuilder.setLargeIcon(imageBitmap);
			notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap).bigLargeIcon(null));
		} else {
			// no image has been provided - revert back to the default notification
			groupBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		}

		// Should play push sounds?
		boolean shouldSound = true;
		// If the user has never set PushSounds, sound stays on; otherwise the stored value
		// decides.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
		if (sharedPreferences.contains("PushSounds")) {
			shouldSound = sharedPreferences.getBoolean("PushSounds", false);
		}
		if (shouldSound) {

			// Have a custom sound
			if (hasSound && !useDefaultSound) {
				// The raw resource is referenced by the ID the build assigns to it
				groupBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
				notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));

			}

			// Have a sound other than the custom one - go default
			else if (hasSound && useDefaultSound) {
				// DEFAULT_ALL uses the system default sound, vibration and lights.
				groupBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
				
				notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
			}

			// Do not have a sound
			else {
				// A push without a sound key only vibrates.
				groupBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
				
				notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}

		} else {

			// With push sounds turned off, every notification only vibrates, whatever the payload
			// asks for.
			groupBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

			notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
		}

		// Generate a random ID for the notification
		int notificationID = rand.nextInt(8999) + 1000;

		// Post the group summary on Android N and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The summary is posted only on Android N and above, where grouped notifications are
			// bundled under it.
			notificationManager.notify(NOTIFICATION_ID, groupBuilder.build());
		}

		// Let's notify...
		notificationManager.notify(notificationID, notificationBuilder.build());
	}
}
