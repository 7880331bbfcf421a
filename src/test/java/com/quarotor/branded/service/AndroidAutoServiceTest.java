/*
 * Checks AndroidAutoService as a car would use it: the browse tree a MediaBrowserCompat sees,
 * transport controls sent into the shared media session, custom jump actions, media buttons, and
 * the session's replacement on destroy. Before each test, the store holds an on-air show and two
 * playlists stored out of title order, one podcast in each, and a fresh service is created that
 * puts its session on the application. Each control call returns the number of service starts it
 * caused.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.Host.app;
import static com.quarotor.branded.Host.events;
import static com.quarotor.branded.Host.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Host;
import com.quarotor.branded.R;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
	static final String EP1 = "http://localhost/ep1.mp3";

	private AndroidAutoService service;

	@Before
	public void storeAndCreate() {
		// Playlist z (Zeta) is stored before a (Alpha), so a listing by title must reverse the
		// insertion order.
		Host.store(new OnAir("Morning Show", false), new PodcastPlaylist("z", "Zeta"), new PodcastPlaylist("a", "Alpha"),
				new Podcast("1", EP1, "Ep 1", "Morning", "a"), new Podcast("2", "http://localhost/ep2.mp3", "Ep 2", "Evening", "z"));
		service = Robolectric.buildService(AndroidAutoService.class).create().get();
	}

	/** The media ids a car lists under parentId, playable ones marked with a trailing '>'. */
	private static List<String> browse(MediaBrowserCompat browser, String parentId) {
		List<String> ids = new ArrayList<>();
		browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
			@Override
			public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
				for (MediaBrowserCompat.MediaItem child : children) {
					ids.add(child.getMediaId() + (child.isPlayable() ? ">" : ""));
				}
			}
		});
		// Runs the posted work, so onChildrenLoaded fills ids before they are returned.
		Host.idle(Duration.ZERO);
		// Unsubscribing makes the next browse of the same parent load it again.
		browser.unsubscribe(parentId);
		return ids;
	}

	@Test
	public void carBrowsesLiveThenPlaylistsByTitleThenTheirPodcasts() throws Exception {
		// Finds the service the manifest declares for the media browser interface; it must be
		// exported so another app can bind it.
		ServiceInfo declared = app().getPackageManager().resolveService(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE), 0).serviceInfo;
		assertTrue(declared.exported);
		assertEquals(R.xml.automotive_app_desc, app().getPackageManager()
				.getApplicationInfo(app().getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("com.google.android.gms.car.application"));
		ComponentName component = new ComponentName(app(), declared.name);
		// Binding the declared component returns the binder of the service created in setup, so
		// the browser talks to that instance.
		shadowOf(app()).setComponentNameAndServiceForBindService(component,
				service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
		MediaBrowserCompat browser = new MediaBrowserCompat(app(), component, new MediaBrowserCompat.ConnectionCallback(), null);
		browser.connect();
		Host.idle(Duration.ZERO);

		// The root holds the playable stream and the browsable podcasts folder, the folder lists
		// Alpha then Zeta, playlist a holds only podcast 1, and an unknown parent is empty.
		assertEquals(List.of("listenLiveMediaId>", "podcastsMediaId"), browse(browser, browser.getRoot()));
		assertEquals(List.of("a", "z"), browse(browser, "podcastsMediaId"));
		assertEquals(List.of("1>"), browse(browser, "a"));
		assertEquals(List.of(), browse(browser, "unknown"));

		Host.store();
		// With no playlists stored, the podcasts folder drops out of the root.
		assertEquals(List.of("listenLiveMediaId>"), browse(browser, browser.getRoot()));
	}

	/** Sends a transport control to the session as the system does for a car, then runs what it started. */
	private int control(String method, Object... arguments) throws Exception {
		// Uses the framework session's callback stub, so calls arrive as they would from another
		// process.
		Object stub = ReflectionHelpers.getField(app().getmSession().getMediaSession(), "mCbStub");
		// The first three slots take the caller's package name, pid and uid; the control's own
		// arguments follow.
		Object[] all = new Object[arguments.length + 3];
		all[0] = app().getPackageName();
		all[1] = Process.myPid();
		all[2] = Process.myUid();
		System.arraycopy(arguments, 0, all, 3, arguments.length);
		for (Method candidate : stub.getClass().getMethods()) {
			// Matched by name and argument count, and every match is invoked.
			if (candidate.getName().equals(method) && candidate.getParameterCount() == all.length) {
				candidate.setAccessible(true);
				candidate.invoke(stub, all);
			}
		}
		Host.idle(Duration.ZERO);
		// The session posts its callbacks, so the test idles first; the count is the number of
		// service starts the control caused.
		return runStartedServices();
	}

	private static int state() {
		return app().getmSession().getController().getPlaybackState().getState();
	}

	@Test
	public void playFromMediaIdStartsTheStreamOrThatPodcast() throws Exception {
		// The live media id starts one service, the stream, and the session reports playing.
		assertEquals(1, control("onPlayFromMediaId", "listenLiveMediaId", null));
		assertTrue(app().isPlaying());
		assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

		// A podcast id selects that episode by its URL and plays it from position 0.
		assertEquals(1, control("onPlayFromMediaId", "1", null));
		assertEquals(EP1, app().getSelectedPodcast().getUrl());
		assertTrue(app().isPodcastPlaying());
		assertEquals(0, Host.player(PodcastService.class).getCurrentPosition());

		// An id that names neither the stream nor a stored podcast starts nothing.
		assertEquals(0, control("onPlayFromMediaId", "unknown", null));
	}

	@Test
	public void transportControlsFollowTheCurrentPlayerAndLogOnlyInTheCar() throws Exception {
		// Pausing with nothing current starts no service, and the session stays stopped.
		assertEquals(0, control("onPause"));
		assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
		// With no player chosen yet, play starts the live stream.
		assertEquals(1, control("onPlay"));
		assertTrue(app().isPlaying());
		assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app().getCurrentPlayer());
		assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
		// Outside car UI mode the controls log no analytics.
		assertEquals(List.of(), events());

		shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
		assertEquals(1, control("onStop"));
		assertFalse(app().isPlaying());
		assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
		assertEquals(List.of("streaming_player action=pause source=android auto"), events());

		app().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
		app().setSelectedPodcastURL(EP1);
		// With the podcast player current, a search plays the selected podcast; the log records
		// play and pause under streaming_player.
		assertEquals(1, control("onPlayFromSearch", "morning", null));
		assertTrue(app().isPodcastPlaying());
		assertEquals(1, control("onPause"));
		assertFalse(app().isPodcastPlaying());
		assertEquals(List.of("streaming_player action=pause source=android auto", "streaming_player action=play source=android auto",
				"streaming_player action=pause source=android auto"), events());
	}

	@Test
	public void customActionsJumpThePlayingPodcast() throws Exception {
		app().setSelectedPodcastURL(EP1);
		Host.command(PodcastService.class, Host.PLAY);
		// Sixty seconds of playback put the position near 60,000 ms, inside the 600,000 ms
		// episode, so neither jump is clamped.
		Host.idle(Duration.ofSeconds(60));
		int position = Host.player(PodcastService.class).getCurrentPosition();

		assertEquals(1, control("onCustomAction", AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null));
		// Forward adds 30,000 ms, so 60,000 becomes 90,000, and backward returns to the starting
		// point.
		assertEquals(position + 30_000, Host.player(PodcastService.class).getCurrentPosition());
		assertEquals(1, control("onCustomAction", AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null));
		assertEquals(position, Host.player(PodcastService.class).getCurrentPosition());
		assertEquals(0, control("onCustomAction", "skipAd", null));
	}

	private boolean press(int action, int keyCode) {
		// Calls the service's session callback directly; the return value says whether the button
		// was handled.
		MediaSessionCompat.Callback callback = ReflectionHelpers.getField(service, "mMediaSessionCallback");
		return callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
	}

	@Test
	public void mediaButtonsToggleStopAndResume() {
		Host.command(StreamService.class, Host.PLAY);
		// Play/pause toggles: the first press stops the stream and the second starts it again,
		// each through one service start.
		assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertEquals(1, runStartedServices());
		assertFalse(app().isPlaying());
		assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertEquals(1, runStartedServices());
		assertTrue(app().isPlaying());
		assertEquals(List.of("streaming_player action=pause source=lock screen", "streaming_player action=play source=lock screen"), events());

		// Both the stop and the pause key stop the stream, and the play key resumes it.
		for (int stop : new int[] {KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE}) {
			assertTrue(press(KeyEvent.ACTION_DOWN, stop));
			assertEquals(1, runStartedServices());
			assertFalse(app().isPlaying());
			assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
			assertEquals(1, runStartedServices());
			assertTrue(app().isPlaying());
		}

		// Next isn't handled and a key release is ignored, so neither starts a service.
		assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertFalse(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertEquals(0, runStartedServices());
	}

	@Test
	public void destroyReleasesTheSessionAndTheNextServiceMakesItsOwn() {
		MediaSessionCompat session = app().getmSession();
		service.onDestroy();
		assertNull(app().getmSession());
		Robolectric.buildService(AndroidAutoService.class).create();
		assertNotSame(session, app().getmSession());
		// The next service makes a different session, and that session is active at once.
		assertTrue(app().getmSession().isActive());
	}
}
