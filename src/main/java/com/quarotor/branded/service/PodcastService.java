/*
 * A started foreground service that an intent action drives: play, play from the start, stop, or
 * jump 30 seconds back or forward. It prepares one MediaPlayer at a time for the selected
 * podcast's URL, and playerURL and prepared record what is loaded and whether it can be started,
 * sought or paused. The play flags go to BrandedApplication, and every command ends by refreshing
 * the notification.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/**
 * Plays the selected podcast in the foreground, resuming where it was paused, with "SHOW: TITLE"
 * and a Stop or Play control in its notification. Also fills Android Auto's podcast browse tree.
 */
public class PodcastService extends Service {
	/**
	 * Differs from StreamService's id 1, so each player keeps its own notification.
	 */
	private static final int NOTIFICATION_ID = 2;
	private static final int JUMP_MS = 30000;

	private MediaPlayer mediaPlayer;
	private String playerURL;
	/**
	 * True only between the prepared callback and the next release; start, pause and seek are used
	 * only in that window.
	 */
	private boolean prepared;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// String.valueOf turns a null action into the text null, which matches no case, so only
		// the notification is refreshed.
		String action = intent == null ? "" : String.valueOf(intent.getAction());
		switch (action) {
			case "com.quarotor.fmx945.ACTION_PLAYER_PLAY":
				play(false);
				break;
			case "com.quarotor.fmx945.ACTION_PLAYER_PLAY_REMOTE":
				play(true);
				break;
			case "com.quarotor.fmx945.ACTION_PLAYER_STOP":
				pause();
				break;
			case "com.quarotor.fmx945.ACTION_PLAYER_BACKWARD":
				jump(-JUMP_MS);
				break;
			case "com.quarotor.fmx945.ACTION_PLAYER_FORWARD":
				jump(JUMP_MS);
				break;
		}
		// Runs on every command, even an unknown one, because a service started through
		// startForegroundService must call startForeground promptly.
		showNotification();
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the selected podcast where it was paused, or plays it from its start when another
	 * one is loaded or fromStart is set.
	 */
	private void play(boolean fromStart) {
		GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
		// With no podcast selected or stored, neither the current player nor the media player
		// changes.
		if (podcast == null) {
			return;
		}
		BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
		// For the same URL and no remote play, the loaded player and its position are kept instead
		// of reopening the source.
		if (mediaPlayer != null && !fromStart && podcast.getUrl().equals(playerURL)) {
			// Still preparing: the prepared listener starts it
			if (prepared) {
				start();
			}
			return;
		}
		// Any other player is released first, so two never play at once; release also clears
		// prepared.
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		playerURL = podcast.getUrl();
		try {
			mediaPlayer.setDataSource(playerURL);
			// Prepared, start and the notification switch together once the source is ready, so
			// the notification shows Stop only when the audio starts.
			mediaPlayer.setOnPreparedListener(player -> {
				prepared = true;
				start();
				showNotification();
			});
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e("PodcastService", "Cannot open " + playerURL, e);
			// A source that can't be opened leaves no player, so the next play builds a new one.
			release();
		}
	}

	private void start() {
		mediaPlayer.start();
		BrandedApplication.getContext().setPlaying(true);
		BrandedApplication.getContext().setPodcastPlaying(true);
	}

	private void pause() {
		// A player that is still preparing can't be paused, so it is dropped, and the next play
		// reopens the URL from the start.
		if (prepared) {
			mediaPlayer.pause();
		} else {
			release();
		}
		BrandedApplication.getContext().setPlaying(false);
		BrandedApplication.getContext().setPodcastPlaying(false);
	}

	private void jump(int milliseconds) {
		if (prepared) {
			// Clamped to the episode: from 60,000 ms a forward jump reaches 90,000, from 10,000 a
			// backward jump stops at 0, and near the end a forward jump stops at the duration.
			int position = mediaPlayer.getCurrentPosition() + milliseconds;
			mediaPlayer.seekTo(Math.max(0, Math.min(mediaPlayer.getDuration(), position)));
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
	}

	private void showNotification() {
		GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
		// Show Morning and title Ep 3 give MORNING: EP 3.
		String text = podcast == null ? getString(R.string.app_name)
				: (podcast.getShow() + ": " + podcast.getTitle()).toUpperCase();
		startForeground(NOTIFICATION_ID, Utility.playerNotification(this, text,
				BrandedApplication.getContext().isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class));
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Android Auto's Podcasts folder: one browsable item per playlist, in the given order.
	 */
	public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
			Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
		// The caller picks the playlists and their order; this method closes the caller's Realm
		// after reading the titles, so the caller must not use it afterwards.
		for (PodcastPlaylist playlist : playlists) {
			mediaItems.add(mediaItem(playlist.getId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
		}
		realm.close();
		result.sendResult(mediaItems);
	}

	/**
	 * Android Auto's view of a playlist: one playable item per podcast of the playlist parentId.
	 */
	public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
			Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
		// An unknown parentId finds no podcasts, and the empty list still answers the request.
		for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
			mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}
		realm.close();
		result.sendResult(mediaItems);
	}

	private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
		// The media id is what comes back with a car's play request, so an episode carries its
		// podcastId and a folder carries its playlist id.
		return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
				.setMediaId(mediaId).setTitle(title).build(), flags);
	}
}
