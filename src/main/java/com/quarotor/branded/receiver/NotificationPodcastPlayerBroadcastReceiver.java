/*
 * Maps the notification player's play and stop broadcasts to PodcastService commands, sending
 * ACTION_PLAYER_PLAY or ACTION_PLAYER_STOP. It acts only while the application has a selected
 * podcast, and each handled broadcast logs two Firebase events for that podcast with the "lock
 * screen" source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((context != null) && (intent != null)) {

			// Pause the podcast
			if (intent.getAction().equals("com.quarotor.power96.BROADCAST_PLAYER_STOP")) {

				// With no selected podcast the broadcast is dropped: the service is not started
				// and no event is logged.
				if (BrandedApplication.getContext().getSelectedPodcast() != null) {
					Intent serviceIntent = new Intent(context, PodcastService.class);
					serviceIntent.setAction("com.quarotor.power96.ACTION_PLAYER_STOP");

					// Start the podcast service
					ContextCompat.startForegroundService(context, serviceIntent);

					// Track an event in Firebase Analytics
					Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
					// Logs the generic podcast event first ("pause", null third argument), then
					// the player event AUDIO_PAUSE tagged "lock screen".
					Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
				}
			}

			// Unpause the podcast
			else if (intent.getAction().equals("com.quarotor.power96.BROADCAST_PLAYER_PLAY")) {

				// Same guard as the pause path: playback resumes only for a selected podcast.
				if (BrandedApplication.getContext().getSelectedPodcast() != null) {
					Intent serviceIntent = new Intent(context, PodcastService.class);
					serviceIntent.setAction("com.quarotor.power96.ACTION_PLAYER_PLAY");

					// Start the podcast service
					ContextCompat.startForegroundService(context, serviceIntent);

					// Track an event in Firebase Analytics
					Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
					// Mirrors the pause path, pairing "play" with AUDIO_PLAYBACK.
					Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
				}
			}
		}
	}
}
