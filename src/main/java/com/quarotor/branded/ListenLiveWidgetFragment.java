/*
 * Renders a "listen now" bar whose look and click behaviour depend on which player the application
 * reports as current: podcasts, live stream, or none. Each resume rebuilds the bar, setting the
 * button text, a tinted play or pause icon, the scrolling title, and fresh click listeners on both
 * the button and the whole widget. For the live and no-player cases, the title and the on-demand
 * switch come from the first OnAir record in the default Realm. Button taps toggle playback by
 * sending play or stop action intents to StreamService or PodcastService and swapping the icon
 * straight away. Widget taps deep-link into the live or podcasts screen through the host
 * MainActivity.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

public class ListenLiveWidgetFragment extends Fragment {
	
	private View parentView;
	private TextView onAirTextView;
	private RelativeLayout listenLiveWidgetView;
	private Button listenNowButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_listen_live_widget, container, false);

		listenNowButton = parentView.findViewById(R.id.listenNowButton);
		onAirTextView = parentView.findViewById(R.id.onAirTextView);
		// Selecting the text view is what a TextView needs for marquee scrolling when the layout
		// asks for it, so long show names can scroll.
		onAirTextView.setSelected(true);
		listenLiveWidgetView = parentView.findViewById(R.id.listenLiveWidgetView);

		return parentView;
	}

	/**
	 * Returns null once the fragment is detached, and every caller passes the result on or casts
	 * it without a check.
	 */
	private FragmentActivity getLifecycleActivity() {
		return getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding on every resume picks up playback changes made elsewhere while this fragment
		// was not showing.
		setupButtonState();
	}

	/**
	 * A null player gives the default layout, PODCASTS gives the podcast layout, and any other
	 * player type falls through to the live layout.
	 */
	private void setupButtonState() {
		if(BrandedApplication.getContext().getCurrentPlayer() != null) {
			if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
				setupPodcastsButton();
			} else {
				// Listen live player
				setupListenLiveButton();
			}
		} else {
			setupDefaultButton();
		}
	}

	/**
	 * Without a valid OnAir record nothing is changed, so the text, icon and listeners from any
	 * earlier setup stay in place. The Realm is closed on both paths.
	 */
	private void setupDefaultButton() {
		Realm realm = Realm.getDefaultInstance();
		final OnAir onAir = realm.where(OnAir.class).findFirst();
		if(onAir != null && onAir.isValid()) {
			listenNowButton.setText(getString(R.string.listen_now));
			setPlayImage();

			// Read now, the Realm is closed before the listeners run
			final boolean goToOnDemand = onAir.isGoToOnDemand();

			if(goToOnDemand) {
				// In on-demand mode the title is a fixed string rather than the show name, and
				// both listeners below lead to podcasts instead of the live screen.
				onAirTextView.setText(getString(R.string.on_air_show_radio_on_demand));
			} else {
				onAirTextView.setText(onAir.getName().toUpperCase());
			}

			listenNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(goToOnDemand) {
						goPodcasts();
					} else {
						goListenLive();
					}
				}
			});

			listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(goToOnDemand) {
						goPodcasts();
					} else {
						goListenLive();
					}
				}
			});
		}

		realm.close();
	}

	/**
	 * The show name is read and uppercased while this Realm instance is still open, before the
	 * close at the end.
	 */
	private void setupListenLiveButton() {
		Realm realm = Realm.getDefaultInstance();
		OnAir onAir = realm.where(OnAir.class).findFirst();
		if(onAir != null && onAir.isValid()) {
			if(onAir.isGoToOnDemand()) {
				// On-demand mode falls back to the default layout, which opens and closes its own
				// Realm instance before this one is closed.
				setupDefaultButton();
			} else {
				listenNowButton.setText(getString(R.string.now_playing));
				// While audio plays the button shows pause, so the icon always shows what a tap
				// will do.
				if(BrandedApplication.getContext().isPlaying()) {
					setPauseImage();
				} else {
					setPlayImage();
				}
				onAirTextView.setText(onAir.getName().toUpperCase());

				listenNowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playPauseListenLive();
					}
				});

				// Unlike the button, which toggles playback, a tap anywhere else on the widget
				// opens the live screen.
				listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						goListenLive();
					}
				});
			}
		}

		realm.close();
	}

	private void setupPodcastsButton() {
		listenNowButton.setText(getString(R.string.now_playing));
		if(BrandedApplication.getContext().isPlaying()) {
			setPauseImage();
		} else {
			setPlayImage();
		}

		GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
		if(podcast != null) {
			// An empty show gives only the title; show "Morning" with title "Ep 3" becomes
			// "MORNING: EP 3" after uppercasing.
			String name = podcast.getShow().isEmpty() ? podcast.getTitle() : podcast.getShow() + ": " + podcast.getTitle();

			onAirTextView.setText(name.toUpperCase());
		}

		listenNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPausePodcasts();
			}
		});

		listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goPodcasts();
			}
		});
	}

	/**
	 * Scales the play bitmap to 10 by 12 dp, tints it with link_color, and sets it as the
	 * right-hand compound drawable with 6 dp padding. The cast requires the resource to be a
	 * bitmap drawable.
	 */
	private void setPlayImage() {
		Bitmap icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.listen_live_player_play)).getBitmap();
		Drawable d = new BitmapDrawable(getResources(),
				Bitmap.createScaledBitmap(icon,
						Utility.pixelsFromDP(getLifecycleActivity(), 10),
						Utility.pixelsFromDP(getLifecycleActivity(), 12),
						true));

		// Lollipop and later tint with an SRC_IN colour filter, and older versions tint through a
		// DrawableCompat wrapper. Both give one colour over the icon's shape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			d.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
			listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		} else {
			Drawable wrappedDrawable = DrawableCompat.wrap(d);
			DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.link_color));
			listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrappedDrawable, null);
		}
		listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getLifecycleActivity(), 6));
	}

	/**
	 * Same steps as setPlayImage, using the pause bitmap, so both icons share one size, tint and
	 * padding.
	 */
	private void setPauseImage() {
		Bitmap icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.listen_live_player_pause)).getBitmap();
		Drawable d = new BitmapDrawable(getResources(),
				Bitmap.createScaledBitmap(icon,
						Utility.pixelsFromDP(getLifecycleActivity(), 10),
						Utility.pixelsFromDP(getLifecycleActivity(), 12),
						true));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			d.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
			listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		} else {
			Drawable wrappedDrawable = DrawableCompat.wrap(d);
			DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.link_color));
			listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrappedDrawable, null);
		}
		listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getLifecycleActivity(), 6));
	}

	private void goListenLive() {
		// The host activity must be a MainActivity, or this cast throws.
		Utility.deepLink("app://listenlive", "", (MainActivity)getLifecycleActivity(), null);
	}

	private void goPodcasts() {
		Utility.deepLink("app://podcasts", "", (MainActivity)getLifecycleActivity(), null);
	}

	/**
	 * The icon is swapped as soon as the intent is sent, not after the service reports a change.
	 */
	private void playPauseListenLive() {
		if(BrandedApplication.getContext().isPlaying()) {
			// Pause
			stopStreamService();
			setPlayImage();
		} else {
			// Play
			startStreamService();
			setPauseImage();
		}
	}

	/**
	 * With no selected podcast, neither branch does anything, so no intent is sent, the icon
	 * stays, and nothing is tracked.
	 */
	private void playPausePodcasts() {
		if(BrandedApplication.getContext().isPlaying()) {
			// Pause
			if(BrandedApplication.getContext().getSelectedPodcast() != null) {
				stopPodcastService();
				setPlayImage();

				// Each toggle logs two analytics events, the generic "pause" or "play" event and a
				// player event tagged with the "listen now bar" source.
				Analytics.getInstance(getLifecycleActivity()).trackFirebasePodcastEvent(
						"pause",
						BrandedApplication.getContext().getSelectedPodcast(),
						null,
						getLifecycleActivity()
				);
				Analytics.getInstance(getLifecycleActivity()).trackFirebasePodcastPlayerEvent(
						Analytics.PodcastPlayerEvent.AUDIO_PAUSE,
						"listen now bar",
						BrandedApplication.getContext().getSelectedPodcast(),
						getLifecycleActivity());
			}
		} else {
			if(BrandedApplication.getContext().getSelectedPodcast() != null) {
				// Play
				startPodcastService();
				setPauseImage();

				Analytics.getInstance(getLifecycleActivity()).trackFirebasePodcastEvent(
						"play",
						BrandedApplication.getContext().getSelectedPodcast(),
						null,
						getLifecycleActivity()
				);
				Analytics.getInstance(getLifecycleActivity()).trackFirebasePodcastPlayerEvent(
						Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK,
						"listen now bar",
						BrandedApplication.getContext().getSelectedPodcast(),
						getLifecycleActivity());
			}
		}
	}

	/**
	 * Both services share the same two action strings, and the target class alone decides which
	 * player receives them.
	 */
	private void startStreamService() {
		Intent newIntent = new Intent(getLifecycleActivity(), StreamService.class);
		newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_PLAY");
		ContextCompat.startForegroundService(getLifecycleActivity(), newIntent);
	}

	/**
	 * Stopping also goes through startForegroundService, so play and stop follow one intent path
	 * and differ only in the action string.
	 */
	private void stopStreamService() {
		Intent newIntent = new Intent(getLifecycleActivity(), StreamService.class);
		newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_STOP");
		ContextCompat.startForegroundService(getLifecycleActivity(), newIntent);
	}

	private void startPodcastService() {
		Intent newIntent = new Intent(getLifecycleActivity(), PodcastService.class);
		newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_PLAY");
		ContextCompat.startForegroundService(getLifecycleActivity(), newIntent);
	}

	private void stopPodcastService() {
		Intent newIntent = new Intent(getLifecycleActivity(), PodcastService.class);
		newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_STOP");
		ContextCompat.startForegroundService(getLifecycleActivity(), newIntent);
	}
}
