/*
 * Turns play and stop broadcasts from the notification or lock screen into commands for
 * StreamService, the live-stream player. A stop broadcast starts the service with the stop action
 * and logs a "pause" analytics event, and a play broadcast does the same with the play action and
 * a "play" event, both tagged "lock screen". Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    public NotificationPlayerBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If either argument is null, the method returns without sending a command or logging
        // anything.
        if (context == null || intent == null) return;

        if (intent.getAction().equals("com.quarotor.fmx945.BROADCAST_PLAYER_STOP")) {
            //Stop player
            Intent newIntent = new Intent(context, StreamService.class);
            newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_STOP");
            // startForegroundService lets the command reach the service while the app is in the
            // background; on Android 8.0 and later the service must then call startForeground
            // promptly.
            ContextCompat.startForegroundService(context, newIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.fmx945.BROADCAST_PLAYER_PLAY")) {
            //Play player
            Intent newIntent = new Intent(context, StreamService.class);
            newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, newIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
