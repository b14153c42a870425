package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

public class BrandedApplication extends Application {

	/**
	 * Set in onCreate, so getContext returns null until the application has been created.
	 */
	private static BrandedApplication instance;

	private boolean onChatScreen = false;
	/**
	 * Stays null until a podcast is picked; PodcastService reads it without a null check.
	 */
	private Podcast selectedPodcast;

	public static BrandedApplication getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// The image loader fetches the pictures of media pushes
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// Every notification of the app goes to this channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id must match the channel StreamService posts to. Channels exist only from
			// Android O (API 26), so older versions skip this.
			NotificationChannel channel = new NotificationChannel("branded_notification_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}

	public boolean isOnChatScreen() {
		return onChatScreen;
	}

	// Set by the chat screen while it is open
	public void setOnChatScreen(boolean onChatScreen) {
		this.onChatScreen = onChatScreen;
	}

	public Podcast getSelectedPodcast() {
		return selectedPodcast;
	}

	// Set by the screen that picks a podcast
	public void setSelectedPodcast(Podcast selectedPodcast) {
		this.selectedPodcast = selectedPodcast;
	}
}
