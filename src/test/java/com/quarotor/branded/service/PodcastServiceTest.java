/*
 * Drives the podcast service through a Robolectric app and checks every way of controlling it.
 * Setup stores two episodes, selects the second and plays it for sixty idle seconds, so each test
 * starts with Ep 2 playing at 60 000 ms. The tests pause and resume it from the listen-now bar
 * button and from the foreground notification's action, and send forward, backward and remote-play
 * commands. Each check covers the application and player state, the notification, how many service
 * starts ran and the last two logged analytics events.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.Host.app;
import static com.quarotor.branded.Host.events;
import static com.quarotor.branded.Host.icon;
import static com.quarotor.branded.Host.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaPlayer;
import android.widget.Button;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Host;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Podcast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastServiceTest {
	/**
	 * EP2 is the episode setup selects; EP1 is selected only in the remote-play test, to show that
	 * a new selection gets loaded.
	 */
	static final String EP1 = "http://localhost/ep1.mp3";
	static final String EP2 = "http://localhost/ep2.mp3";

	/** Two stored podcasts, the second selected and played for a minute. */
	@Before
	public void playTheSecondPodcast() {
		Host.store(new Podcast("1", EP1, "Ep 1", "Morning", "p"), new Podcast("2", EP2, "Ep 2", "Evening", "p"));
		app().setSelectedPodcastURL(EP2);
		Host.command(PodcastService.class, Host.PLAY);
		Host.idle(Duration.ofSeconds(60));
		// The exact 60 000 ms check requires the player position to advance with the idled time.
		assertPlaying(true, 60_000);
		assertEquals(BrandedApplication.PlayerType.PODCASTS, app().getCurrentPlayer());
	}

	/**
	 * The application's general playing flag, its podcast flag and the service's MediaPlayer must
	 * all agree, and the position is compared in milliseconds.
	 */
	private static void assertPlaying(boolean playing, int position) {
		assertEquals(playing, app().isPlaying());
		assertEquals(playing, app().isPodcastPlaying());
		assertEquals(playing, Host.player(PodcastService.class).isPlaying());
		assertEquals(position, Host.player(PodcastService.class).getCurrentPosition());
	}

	/**
	 * Every control action is expected to log two events, in this order and last: a podcast event
	 * with the action, then a podcast_player event with the event name and source. Both name the
	 * Evening show and Ep 2 from setup, and at least two events must exist for size() - 2.
	 */
	private static void assertLogged(String action, String event, String source) {
		List<String> events = events();
		assertEquals("podcast action=" + action + " show=Evening title=Ep 2", events.get(events.size() - 2));
		assertEquals("podcast_player action=" + event + " show=Evening source=" + source + " title=Ep 2", events.get(events.size() - 1));
	}

	@Test
	public void barButtonPausesAndResumesThePodcast() {
		// The activity is built after setup, so the bar shows the playing state and its icon
		// starts as pause.
		Button button = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listenNowButton);
		assertEquals("pause", icon(button));

		button.performClick();
		// Each click must lead to exactly one service start.
		assertEquals(1, runStartedServices());
		// The position is read after the click instead of assumed to be 60 000, so it may have
		// moved past setup's minute; the ten idle seconds that follow prove the pause froze it.
		int position = Host.player(PodcastService.class).getCurrentPosition();
		assertTrue(position >= 60_000);
		Host.idle(Duration.ofSeconds(10));
		assertPlaying(false, position);
		assertEquals("play", icon(button));
		assertLogged("pause", "AUDIO_PAUSE", "listen now bar");

		button.performClick();
		assertEquals(1, runStartedServices());
		// Resuming keeps the paused position, and this is checked before any more time passes.
		assertPlaying(true, position);
		assertEquals("pause", icon(button));
		assertLogged("play", "AUDIO_PLAYBACK", "listen now bar");
	}

	/**
	 * Returns action 0 of the service's last foreground notification after checking the
	 * upper-cased "SHOW: TITLE" heading and the action label. Passing "stop" expects the stop
	 * label (shown while playing); any other title expects play.
	 */
	private static Notification.Action control(String title) {
		Notification notification = shadowOf(Host.service(PodcastService.class)).getLastForegroundNotification();
		assertEquals("EVENING: EP 2", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app().getString(title.equals("stop") ? R.string.stop : R.string.play), notification.actions[0].title.toString());
		return notification.actions[0];
	}

	@Test
	public void notificationControlsGoThroughThePodcastReceiver() throws Exception {
		control("stop").actionIntent.send();
		// Idling for zero time lets the work queued by the sent intent run before the checks.
		Host.idle(Duration.ZERO);
		assertEquals(1, runStartedServices());
		// The position is still exactly 60 000 because no time passed between setup and this
		// pause.
		assertPlaying(false, 60_000);
		assertLogged("pause", "AUDIO_PAUSE", "lock screen");

		control("play").actionIntent.send();
		Host.idle(Duration.ZERO);
		assertEquals(1, runStartedServices());
		assertPlaying(true, 60_000);
		assertLogged("play", "AUDIO_PLAYBACK", "lock screen");

		// With the selection cleared, the notification action must start no service and log
		// nothing; this count is compared afterwards.
		int logged = events().size();
		app().setSelectedPodcastURL(null);
		// The action is sent directly, skipping control's title and label checks.
		shadowOf(Host.service(PodcastService.class)).getLastForegroundNotification().actions[0].actionIntent.send();
		Host.idle(Duration.ZERO);
		assertEquals(0, runStartedServices());
		assertEquals(logged, events().size());
	}

	@Test
	public void jumpsMoveThirtySecondsAndRemotePlayStartsTheNewSelection() {
		// Forward adds 30 000 ms (60 000 becomes 90 000) and backward takes it back to 60 000;
		// playback continues throughout, with no idling needed.
		Host.command(PodcastService.class, "com.quarotor.fmx945.ACTION_PLAYER_FORWARD");
		assertPlaying(true, 90_000);
		Host.command(PodcastService.class, "com.quarotor.fmx945.ACTION_PLAYER_BACKWARD");
		assertPlaying(true, 60_000);

		// Changing the selection alone switches nothing; the remote-play command must load the
		// newly selected URL as the data source and start it from position 0.
		app().setSelectedPodcastURL(EP1);
		Host.command(PodcastService.class, "com.quarotor.fmx945.ACTION_PLAYER_PLAY_REMOTE");
		MediaPlayer player = Host.player(PodcastService.class);
		assertEquals(DataSource.toDataSource(EP1), shadowOf(player).getDataSource());
		assertPlaying(true, 0);
	}
}
