/*
 * Plays the system and the station around the app in tests. store seeds the Realm store and
 * registers fake media for the stream and for each stored podcast. The services run through
 * Robolectric controllers, kept one per service class until the next store. Helpers read back a
 * service's player, advance the main looper and collect the analytics log lines.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.model.Podcast;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * What the system and the station do around the app in the tests: the store's rows, the media
 * the players can open (each 10 minutes long), the services the app starts, and the analytics log.
 */
public final class Host {
	/**
	 * The play action that both player services accept.
	 */
	public static final String PLAY = "com.quarotor.fmx945.ACTION_PLAYER_PLAY";

	/**
	 * Keyed by class name, so repeated starts of a service reach the same instance, as the system
	 * would deliver them.
	 */
	private static final Map<String, ServiceController<?>> services = new HashMap<>();

	public static BrandedApplication app() {
		return BrandedApplication.getContext();
	}

	/** Empties the store and puts the rows in; the stream and each podcast become playable. */
	public static void store(RealmObject... rows) {
		// Forgets started services, so the next command creates fresh instances with no player
		// state.
		services.clear();
		Realm.getDefaultInstance().executeTransaction(realm -> {
			realm.deleteAll();
			for (RealmObject row : rows) {
				realm.copyToRealm(row);
			}
		});
		playable(app().getString(R.string.stream_url));
		for (RealmObject row : rows) {
			if (row instanceof Podcast) {
				playable(((Podcast) row).getPodcastURL());
			}
		}
	}

	private static void playable(String url) {
		// 600,000 ms long with no preparation delay, so prepareAsync completes on the next idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600_000, 0));
	}

	/** Starts a service as the app's callers do, then runs it. */
	public static void command(Class<? extends Service> service, String action) {
		// Under Robolectric the start is only queued; runStartedServices delivers it.
		ContextCompat.startForegroundService(app(), new Intent(app(), service).setAction(action));
		runStartedServices();
	}

	/** Runs the service starts the app asked for, as the system would, one instance a service; returns how many. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static int runStartedServices() {
		int started = 0;
		// Drains the queue, removing each intent as it is taken, so a second call returns 0 unless
		// new starts were requested.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			Class service = ReflectionHelpers.loadClass(Host.class.getClassLoader(), intent.getComponent().getClassName());
			services.computeIfAbsent(service.getName(), name -> Robolectric.buildService(service).create())
					.withIntent(intent).startCommand(0, ++started);
			// Runs the work the command posted, such as the prepared callback, before the next
			// intent.
			idle(Duration.ZERO);
		}
		return started;
	}

	public static <T extends Service> T service(Class<T> service) {
		// Requires that the service was run since the last store; otherwise the lookup finds
		// nothing.
		return service.cast(services.get(service.getName()).get());
	}

	public static MediaPlayer player(Class<? extends Service> service) {
		// Reads the service's private mediaPlayer field; null while the service holds no player.
		return ReflectionHelpers.getField(service(service), "mediaPlayer");
	}

	public static void idle(Duration duration) {
		// Advances the main looper's clock by duration and runs tasks due by then; ZERO runs only
		// the tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	public static List<String> events() {
		// Messages come in logging order, so tests compare whole sequences.
		return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/** Which of the two placeholder icons the button shows: the pause square fills a corner the play triangle leaves empty. */
	public static String icon(Button button) {
		// Index 2 of getCompoundDrawables is the right-hand drawable.
		return ((BitmapDrawable) button.getCompoundDrawables()[2]).getBitmap().getPixel(8, 2) == 0 ? "play" : "pause";
	}
}
