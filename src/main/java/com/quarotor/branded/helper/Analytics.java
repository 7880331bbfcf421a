/*
 * Sends player and podcast events to Firebase Analytics through one lazily created instance. Each
 * track method builds a Bundle of string parameters and logs it under a fixed event name:
 * streaming_player, podcast or podcast_player. The podcast events start from podcastParams, which
 * puts in the show and the title, and then add the action and either the source or the caller's
 * extras.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

/**
 * Logs the players' events with Firebase Analytics: the action, where it came from and the podcast.
 */
public class Analytics {
	public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

	private static Analytics instance;

	private final FirebaseAnalytics firebaseAnalytics;

	private Analytics(Context context) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Synchronized so two first calls can't both build an instance; the application context is
	 * kept instead of the caller's, so an activity passed in isn't held.
	 */
	public static synchronized Analytics getInstance(Context context) {
		if (instance == null) {
			instance = new Analytics(context.getApplicationContext());
		}
		return instance;
	}

	public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
		Bundle params = new Bundle();
		params.putString("action", action);
		params.putString("source", source);
		firebaseAnalytics.logEvent("streaming_player", params);
	}

	public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, Bundle extraParams, Context context) {
		Bundle params = podcastParams(podcast);
		params.putString("action", action);
		if (extraParams != null) {
			// Applied after action, so an extra with the key action, show or title replaces the
			// value set above.
			params.putAll(extraParams);
		}
		firebaseAnalytics.logEvent("podcast", params);
	}

	public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
		Bundle params = podcastParams(podcast);
		// The enum constant's name becomes the value, for example AUDIO_PAUSE.
		params.putString("action", event.name());
		params.putString("source", source);
		firebaseAnalytics.logEvent("podcast_player", params);
	}

	private static Bundle podcastParams(GenericPodcast podcast) {
		Bundle params = new Bundle();
		params.putString("show", podcast.getShow());
		params.putString("title", podcast.getTitle());
		return params;
	}
}
