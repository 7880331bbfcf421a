/*
 * Checks the listen-now bar that ListenLiveWidgetFragment draws on MainActivity: the text, the
 * button label and icon, and which section a tap opens. Each case combines the current player, the
 * playing flag and the on-air row. Each test seeds the store through Host, sets the shared player
 * state on the application and builds the activity; after a change it pauses and resumes the
 * activity so the bar reads the new state.
 */
package com.quarotor.branded;

import static com.quarotor.branded.Host.app;
import static com.quarotor.branded.Host.icon;
import static org.junit.Assert.assertEquals;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Podcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListenLiveWidgetFragmentTest {
	private ActivityController<MainActivity> main;

	private Button button() {
		return main.get().findViewById(R.id.listenNowButton);
	}

	private String onAirText() {
		return ((TextView) main.get().findViewById(R.id.onAirTextView)).getText().toString();
	}

	/** Taps the view and returns the section the main screen then shows. */
	private String tap(int id) {
		// Cleared first, so a tap that opens nothing reads as an empty string rather than the
		// previous section.
		main.get().setTitle("");
		main.get().findViewById(id).performClick();
		return main.get().getTitle().toString();
	}

	@Test
	public void defaultBarOpensTheLiveSectionOrTheOnDemandPodcasts() {
		Host.store(new OnAir("Morning Show", false));
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// The show name appears upper-cased.
		assertEquals("MORNING SHOW", onAirText());
		assertEquals(app().getString(R.string.listen_now), button().getText().toString());
		Drawable playIcon = button().getCompoundDrawables()[2];
		assertEquals("play", icon(button()));
		// The play icon is bounded to 10 by 12 pixels and tinted with the link color.
		assertEquals(new Rect(0, 0, 10, 12), playIcon.getBounds());
		assertEquals(new PorterDuffColorFilter(app().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN), playIcon.getColorFilter());
		// With an ordinary show, both the button and the whole bar open the live section.
		assertEquals("listenlive", tap(R.id.listenNowButton));
		assertEquals("listenlive", tap(R.id.listenLiveWidgetView));

		Host.store(new OnAir("Morning Show", true));
		main.pause().resume();
		// With goToOnDemand set, the on-demand text replaces the show name and taps go to
		// podcasts.
		assertEquals(app().getString(R.string.on_air_show_radio_on_demand), onAirText());
		assertEquals("podcasts", tap(R.id.listenNowButton));
		assertEquals("podcasts", tap(R.id.listenLiveWidgetView));
	}

	@Test
	public void withoutAnOnAirShowTheBarKeepsItsLayout() {
		Host.store();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(app().getString(R.string.app_name), onAirText());
		assertEquals(app().getString(R.string.listen_now), button().getText().toString());
		// With no on-air row, the bar shows the app name and tapping the button opens nothing.
		assertEquals("", tap(R.id.listenNowButton));
	}

	@Test
	public void livePlayerShowsNowPlayingUnlessTheStationGoesOnDemand() {
		Host.store(new OnAir("Morning Show", false));
		app().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
		app().setPlaying(true);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// While the live player plays, the button reads now playing with a pause icon.
		assertEquals(app().getString(R.string.now_playing), button().getText().toString());
		assertEquals("pause", icon(button()));
		assertEquals("MORNING SHOW", onAirText());
		assertEquals("listenlive", tap(R.id.listenLiveWidgetView));

		app().setPlaying(false);
		main.pause().resume();
		// After a resume the icon follows the playing flag.
		assertEquals("play", icon(button()));

		Host.store(new OnAir("Morning Show", true));
		main.pause().resume();
		// Going on demand overrides the playing live player, and the button reads listen now
		// again.
		assertEquals(app().getString(R.string.listen_now), button().getText().toString());
		assertEquals(app().getString(R.string.on_air_show_radio_on_demand), onAirText());
	}

	@Test
	public void podcastPlayerShowsTheSelectedPodcast() {
		Host.store(new Podcast("3", "http://localhost/ep3.mp3", "Ep 3", "Morning", "p"),
				new Podcast("4", "http://localhost/ep4.mp3", "Ep 4", "", "p"));
		app().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
		app().setSelectedPodcastURL("http://localhost/ep3.mp3");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// The podcast player shows the selection as SHOW: TITLE, upper-cased; this store holds no
		// on-air row.
		assertEquals("MORNING: EP 3", onAirText());
		assertEquals(app().getString(R.string.now_playing), button().getText().toString());
		assertEquals("podcasts", tap(R.id.listenLiveWidgetView));

		app().setSelectedPodcastURL("http://localhost/ep4.mp3");
		main.pause().resume();
		// An empty show leaves just the title, with no separator.
		assertEquals("EP 4", onAirText());
	}
}
