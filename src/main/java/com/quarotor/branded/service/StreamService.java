/*
 * A started foreground service for the live stream. play prepares one MediaPlayer for the station
 * URL asynchronously and starts it when ready, and stop releases it. Every command refreshes the
 * notification from the first stored OnAir row and the shared playing flag.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;

import java.io.IOException;

/**
 * Plays the station's live stream in the foreground, with the on-air show and a Stop or Play
 * control in its notification.
 */
public class StreamService extends Service {
	private static final int NOTIFICATION_ID = 1;

	private MediaPlayer mediaPlayer;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the play and stop actions do anything; a null intent or any other action just
		// refreshes the notification, which startForegroundService still requires.
		String action = intent == null ? null : intent.getAction();
		if ("com.quarotor.fmx945.ACTION_PLAYER_PLAY".equals(action)) {
			play();
		} else if ("com.quarotor.fmx945.ACTION_PLAYER_STOP".equals(action)) {
			stop();
		}
		showNotification();
		return START_NOT_STICKY;
	}

	private void play() {
		// Set before the early return, so a repeated play still makes the stream the current
		// player.
		BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
		// A player that is already playing or preparing is kept, so repeated plays never open the
		// stream twice.
		if (mediaPlayer != null) {
			return;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(getString(R.string.stream_url));
			mediaPlayer.setOnPreparedListener(player -> {
				player.start();
				BrandedApplication.getContext().setPlaying(true);
				showNotification();
			});
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e("StreamService", "Cannot open the stream", e);
			// A failed open goes through stop, which releases the player and clears playing.
			stop();
		}
	}

	private void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Cleared even when nothing was playing, so after a stop the flag is always false.
		BrandedApplication.getContext().setPlaying(false);
	}

	private void showNotification() {
		Realm realm = Realm.getDefaultInstance();
		OnAir onAir = realm.where(OnAir.class).findFirst();
		String show = onAir == null ? getString(R.string.app_name) : onAir.getName();
		// The name is read before the close, since a closed Realm's rows can't be read; with no
		// row the app name is shown.
		realm.close();
		startForeground(NOTIFICATION_ID, Utility.playerNotification(this, show,
				BrandedApplication.getContext().isPlaying(), NotificationPlayerBroadcastReceiver.class));
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
