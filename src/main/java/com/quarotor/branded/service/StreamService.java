/*
 * Plays a remote audio URL with one MediaPlayer and keeps a foreground notification whose single
 * action toggles playback. Each start command either plays or pauses, then reposts the
 * notification under the same id so its label follows the state. The action broadcasts to the
 * class from getReceiverClass, and the receivers tested with it start this service again with the
 * matching action. Subclasses swap the URL, title and receiver through the three protected hooks.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

// Plays the live stream; its notification holds the lock-screen control
public class StreamService extends Service {

	public static final String ACTION_PLAYER_PLAY = "com.quarotor.power96.ACTION_PLAYER_PLAY";
	public static final String ACTION_PLAYER_STOP = "com.quarotor.power96.ACTION_PLAYER_STOP";
	public static final int NOTIFICATION_ID = 777777;

	private MediaPlayer mediaPlayer;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any action other than play counts as a pause.
		boolean play = intent != null && ACTION_PLAYER_PLAY.equals(intent.getAction());

		if (play && mediaPlayer == null) {
			// The first play prepares the player and starts it once it is ready
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(getPlayerUrl());
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaPlayer.setOnPreparedListener(MediaPlayer::start);
			mediaPlayer.prepareAsync();
		} else if (play) {
			// A player that already exists is resumed, not prepared again.
			mediaPlayer.start();
		} else if (mediaPlayer != null) {
			mediaPlayer.pause();
		}

		// Called on every command, so the same notification id is replaced and the control flips
		// between pause and play.
		startForeground(NOTIFICATION_ID, buildNotification(play));
		return START_NOT_STICKY;
	}

	// While playing the control pauses, while paused it plays
	private Notification buildNotification(boolean playing) {
		Intent controlIntent = new Intent(this, getReceiverClass());
		controlIntent.setAction(playing ? "com.quarotor.power96.BROADCAST_PLAYER_STOP" : "com.quarotor.power96.BROADCAST_PLAYER_PLAY");
		// FLAG_UPDATE_CURRENT with request code 0 makes a later build replace the extras of a
		// matching pending intent instead of keeping old ones.
		PendingIntent controlPendingIntent = PendingIntent.getBroadcast(this, 0, controlIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Builder(this, "branded_notification_channel")
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getPlayerTitle())
				.addAction(0, getString(playing ? R.string.pause : R.string.play), controlPendingIntent)
				.build();
	}

	protected String getPlayerUrl() {
		return getString(R.string.stream_url);
	}

	protected String getPlayerTitle() {
		return getString(R.string.app_name);
	}

	protected Class<?> getReceiverClass() {
		return NotificationPlayerBroadcastReceiver.class;
	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			// Release frees the native player; clearing the field keeps a later command from using
			// a released instance.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
