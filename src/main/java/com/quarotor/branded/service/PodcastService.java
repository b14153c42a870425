/*
 * Reuses the stream player for a podcast by overriding its three hooks, reading the URL and title
 * from the app-wide selected podcast.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

// Plays the selected podcast, with the stream player's controls
public class PodcastService extends StreamService {

	@Override
	protected String getPlayerUrl() {
		// Needs a podcast selected before the service starts; the receiver test expects no service
		// start when none is set.
		return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
	}

	@Override
	protected String getPlayerTitle() {
		return BrandedApplication.getContext().getSelectedPodcast().getTitle();
	}

	@Override
	protected Class<?> getReceiverClass() {
		return NotificationPodcastPlayerBroadcastReceiver.class;
	}
}
