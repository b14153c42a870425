/*
 * Tests the lock-screen play and pause controls of both player services under Robolectric. Each
 * service is started with the play action, then the action on its foreground notification is
 * fired; the receiver it broadcasts to is expected to start the same service, which the test runs
 * by hand and then checks the player state, the notification title and the logged analytics
 * events. ShadowMediaPlayer stands in for the audio, so only URLs registered in setUp can be
 * played.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MediaPlayer player;

	@Before
	public void setUp() {
		// The host's part: the stream and the podcast can be played
		for (String url : new String[] { "http://localhost:8000/stream", "http://localhost:8000/show.mp3" }) {
			// MediaInfo takes a 60000 ms duration and a 0 ms preparation delay, so prepareAsync
			// completes on the next looper idle.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// Keeps the last MediaPlayer created, which is the one the service under test plays.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	// Taps the player notification's control and runs the service start that the receiver sent
	private void tapControl(ServiceController<? extends StreamService> controller, String label, boolean playing, String title) throws Exception {
		// The notification has one action, the play or pause control.
		Notification.Action control = shadowOf(controller.get()).getLastForegroundNotification().actions[0];
		assertEquals(label, control.title.toString());
		control.actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver is expected to have asked to start the same service class that posted the
		// notification.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(controller.get().getClass().getName(), started.getComponent().getClassName());
		// Robolectric records a service start without running it, so the test delivers the intent
		// itself; startId 2 follows the initial start.
		controller.withIntent(started).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(playing, player.isPlaying());
		assertEquals(title, shadowOf(controller.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	// Plays, then pauses and resumes through the lock-screen controls
	private void playPauseAndResume(Class<? extends StreamService> service, String title) throws Exception {
		// Starts with the play action so the service creates and prepares its player.
		ServiceController<? extends StreamService> controller = Robolectric.buildService(service, new Intent(StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1);
		// Idling runs the prepared listener, which starts playback.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());

		// While playing the control reads Pause; after the tap it reads Play and playback resumes
		// on the next tap.
		tapControl(controller, "Pause", false, title);
		tapControl(controller, "Play", true, title);
	}

	private static List<String> events() {
		return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void streamControlsPauseAndResumeTheStream() throws Exception {
		playPauseAndResume(StreamService.class, "Branded Radio");
		// The stream receiver logs one streaming_player event per tap, with source "lock screen".
		assertEquals(List.of("streaming_player action=pause source=lock screen", "streaming_player action=play source=lock screen"), events());
	}

	@Test
	public void podcastControlsDoNothingWithoutSelectedPodcast() {
		// An explicit stop broadcast to the podcast receiver while no podcast is selected.
		app.sendBroadcast(new Intent("com.quarotor.power96.BROADCAST_PLAYER_STOP").setClass(app, NotificationPodcastPlayerBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();

		// Nothing may start and nothing may be logged when there is no podcast.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(events().isEmpty());
	}

	@Test
	public void podcastControlsPauseAndResumeThePodcast() throws Exception {
		// Sets the podcast URL registered in setUp so the player can prepare it.
		BrandedApplication.getContext().setSelectedPodcast(new Podcast("Morning Show", "http://localhost:8000/show.mp3"));
		playPauseAndResume(PodcastService.class, "Morning Show");
		// Each podcast tap logs two events, the podcast action and then the player event named
		// from the enum.
		assertEquals(List.of("podcast action=pause title=Morning Show", "audio_pause source=lock screen title=Morning Show",
				"podcast action=play title=Morning Show", "audio_playback source=lock screen title=Morning Show"), events());
	}
}
