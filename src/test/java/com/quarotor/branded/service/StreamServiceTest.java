/*
 * Drives the live-stream service through a Robolectric app. Setup stores an on-air show and plays
 * the stream, after which the application must report playing on the LISTENLIVE player. The tests
 * toggle playback from the listen-now bar and from the foreground notification's action, checking
 * the playing flag, icons, labels, service starts and logged analytics. They also check that a
 * next broadcast starts no service.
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
import android.content.Intent;
import android.widget.Button;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Host;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

	@Before
	public void playTheStream() {
		// This OnAir title is what control expects as the notification title.
		Host.store(new OnAir("Morning Show", false));
		// No idling follows the play command, so the stream must report playing straight away.
		Host.command(StreamService.class, Host.PLAY);
		assertTrue(app().isPlaying());
		assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app().getCurrentPlayer());
		assertTrue(Host.player(StreamService.class).isPlaying());
	}

	@Test
	public void barButtonStopsAndPlaysTheStream() {
		Button button = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listenNowButton);
		assertEquals("pause", icon(button));

		// Each click must lead to exactly one service start; a stream has no position to check,
		// only the playing flag.
		button.performClick();
		assertEquals(1, runStartedServices());
		assertFalse(app().isPlaying());
		assertEquals("play", icon(button));

		button.performClick();
		assertEquals(1, runStartedServices());
		assertTrue(app().isPlaying());
		assertEquals("pause", icon(button));
	}

	/**
	 * Checks that the notification title is the stored show name as given, without the
	 * upper-casing the podcast notification uses.
	 */
	private Notification.Action control() {
		Notification notification = shadowOf(Host.service(StreamService.class)).getLastForegroundNotification();
		assertEquals("Morning Show", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		return notification.actions[0];
	}

	@Test
	public void notificationControlsGoThroughTheReceiver() throws Exception {
		// While playing, the action reads stop; sending it and idling must stop the stream and log
		// a lock-screen pause somewhere in the event list.
		Notification.Action stop = control();
		assertEquals(app().getString(R.string.stop), stop.title.toString());
		stop.actionIntent.send();
		Host.idle(Duration.ZERO);
		assertEquals(1, runStartedServices());
		assertFalse(app().isPlaying());
		assertTrue(events().contains("streaming_player action=pause source=lock screen"));

		// The notification is read again because a new one is posted after the stop, this time
		// labelled play.
		Notification.Action play = control();
		assertEquals(app().getString(R.string.play), play.title.toString());
		play.actionIntent.send();
		Host.idle(Duration.ZERO);
		assertEquals(1, runStartedServices());
		assertTrue(app().isPlaying());
		assertTrue(events().contains("streaming_player action=play source=lock screen"));

		// A next broadcast sent straight to the receiver class must start no service.
		app().sendBroadcast(new Intent("com.quarotor.fmx945.BROADCAST_PLAYER_NEXT").setClass(app(), NotificationPlayerBroadcastReceiver.class));
		Host.idle(Duration.ZERO);
		assertEquals(0, runStartedServices());
	}
}
