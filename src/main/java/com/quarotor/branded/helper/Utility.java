/*
 * Stateless helpers for the players and screens: converting dp to pixels, detecting car mode,
 * forwarding deep links to MainActivity, and building the foreground notification that both player
 * services post.
 */
package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;

public class Utility {

	public static int pixelsFromDP(Context context, int dp) {
		// Scales by the screen density and rounds to the nearest pixel, so 3 dp at density 1.5
		// gives 4.5, which rounds to 5.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Opens the section of the main screen that an app:// link names; no caller passes extras.
	 */
	public static void deepLink(String url, String title, MainActivity activity, Bundle extras) {
		activity.showSection(url, title);
	}

	public static boolean isCarUiMode(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		// True only in car UI mode; any other mode type gives false.
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}

	/**
	 * A player's foreground notification: the text, and Stop while playing or Play while stopped,
	 * broadcast to the player's notification receiver.
	 */
	public static Notification playerNotification(Context context, String text, boolean playing,
			Class<? extends BroadcastReceiver> receiver) {
		// The action names what a tap does next: Stop while playing, Play while stopped, delivered
		// to the receiver class the player passes.
		Intent control = new Intent(context, receiver).setAction(playing
				? "com.quarotor.fmx945.BROADCAST_PLAYER_STOP" : "com.quarotor.fmx945.BROADCAST_PLAYER_PLAY");
		// Request code 0 is shared, but the receiver and the action differ between intents, so
		// each player and state gets its own pending intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, control,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// One icon serves as both the status bar icon and the action icon, so the small icon also
		// shows the player's state.
		int icon = playing ? R.drawable.listen_live_player_pause : R.drawable.listen_live_player_play;
		return new NotificationCompat.Builder(context, BrandedApplication.PLAYER_CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(text)
				.addAction(icon, context.getString(playing ? R.string.stop : R.string.play), pendingIntent)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.build();
	}
}
