/*
 * Holds the process-wide player state in one Application instance, which services and screens
 * reach through the static getContext(). onCreate stores that instance and registers the player
 * notification channel that both players' foreground notifications post to. The players write
 * currentPlayer, playing and podcastPlaying as they start and stop. getSelectedPodcast looks the
 * stored URL up in the store on every call, so it follows whatever rows the store holds at that
 * moment.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds the state the players share: which player is current, whether it plays, the selected
 * podcast and the media session.
 */
public class BrandedApplication extends Application {
	/**
	 * Channel id shared with Utility.playerNotification; onCreate creates the channel before any
	 * player can post to it.
	 */
	public static final String PLAYER_CHANNEL_ID = "player";

	public enum PlayerType { LISTENLIVE, PODCASTS }

	private static BrandedApplication context;

	private PlayerType currentPlayer;
	private boolean playing;
	/**
	 * Only the podcast player writes podcastPlaying, while both players write playing.
	 */
	private boolean podcastPlaying;
	private String selectedPodcastURL;
	private MediaSessionCompat mSession;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so code reached from here on can use getContext(); it stays null until
		// the system calls onCreate.
		context = this;
		NotificationManagerCompat.from(this).createNotificationChannel(
				new NotificationChannelCompat.Builder(PLAYER_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
						.setName(getString(R.string.app_name)).build());
	}

	public static BrandedApplication getContext() {
		return context;
	}

	public PlayerType getCurrentPlayer() {
		return currentPlayer;
	}

	public void setCurrentPlayer(PlayerType currentPlayer) {
		this.currentPlayer = currentPlayer;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public boolean isPodcastPlaying() {
		return podcastPlaying;
	}

	public void setPodcastPlaying(boolean podcastPlaying) {
		this.podcastPlaying = podcastPlaying;
	}

	public void setSelectedPodcastURL(String selectedPodcastURL) {
		this.selectedPodcastURL = selectedPodcastURL;
	}

	/**
	 * The stored podcast with the selected URL, or null when none is selected or stored.
	 */
	public GenericPodcast getSelectedPodcast() {
		Realm realm = Realm.getDefaultInstance();
		Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
		// The fields are copied into a plain object before the close below, because a managed row
		// can't be read once its Realm is closed.
		GenericPodcast selected = podcast == null ? null
				: new GenericPodcast(podcast.getShow(), podcast.getTitle(), podcast.getPodcastURL());
		realm.close();
		return selected;
	}

	public MediaSessionCompat getmSession() {
		return mSession;
	}

	public void setmSession(MediaSessionCompat mSession) {
		this.mSession = mSession;
	}
}
