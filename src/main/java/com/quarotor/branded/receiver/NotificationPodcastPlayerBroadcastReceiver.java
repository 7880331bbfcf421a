/*
 * Does for podcasts what the live-stream receiver does for the stream: play and stop broadcasts
 * from the notification or lock screen become play and stop commands for PodcastService. A command
 * is sent only while the application holds a selected podcast, so a broadcast that arrives with
 * none selected is dropped. Each command is followed by two analytics events, a general podcast
 * event and a player event tagged "lock screen", and both carry the selected podcast.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    public NotificationPodcastPlayerBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If either argument is null, the method returns without sending a command or logging
        // anything.
        if (context == null || intent == null) return;

        if (intent.getAction().equals("com.quarotor.fmx945.BROADCAST_PLAYER_STOP")) {
            //Stop player
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent newIntent = new Intent(context, PodcastService.class);
                newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, newIntent);

                // The selected podcast is read again for each event rather than held in a local,
                // and the third argument of the general event is passed as null.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.fmx945.BROADCAST_PLAYER_PLAY")) {
            //Play player
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent newIntent = new Intent(context, PodcastService.class);
                newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, newIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
