/*
 * Exposes the live stream and the podcast playlists to media browser clients such as Android Auto,
 * and routes their transport controls to the playback services. onCreate builds or reuses the
 * application-wide media session and publishes its token. The session callback turns play, pause,
 * stop, media-ID, search, custom jump and media-button requests into intents sent to StreamService
 * or PodcastService through startForegroundService. The player type stored on the application
 * decides which service a resume or a pause goes to. After each play or stop request,
 * toggleMediaPlaybackState updates the session's playback state so the client shows it as playing
 * or stopped.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    //This service allows android auto to play and seek our podcasts and streams
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String ROOT_MEDIA_ID = "rootMediaId";

    /**
     * These custom action names are matched in onCustomAction, and both jumps are forwarded to
     * PodcastService only.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    protected MediaControllerCompat mController;
    /**
     * mSession may be a session already stored on BrandedApplication rather than one created here;
     * onDestroy releases it and clears the shared reference.
     */
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;

    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    /**
     * This must run before any callback or toggleMediaPlaybackState, since both use mSession.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);

        // A session stored on the application is reused; a new one is created and stored only when
        // none exists, so the application holds at most one session at a time.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, broadcastIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        // Publishing the token lets connected browser clients send transport controls to this
        // session.
        setSessionToken(mSessionToken);

        // On a reused session this replaces whatever callback it had, so from then on commands
        // reach this service instance.
        mSession.setCallback(mMediaSessionCallback);
    }

    @Override
    public void onDestroy() {
        // The session's callback refers to this service, so the session goes with it and the next
        // instance creates its own.
        mSession.release();
        BrandedApplication.getContext().setmSession(null);
        super.onDestroy();
    }

    /**
     * Each play-type callback logs a "play" event and each pause or stop logs a "pause" event,
     * tagged "android auto", but only while the device is in car UI mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            // Stop is handled exactly like pause: the current player is stopped and the state is
            // set to stopped.
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The search query is not used; a search request simply resumes whichever player is
            // current.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Jumps are sent to the service as intents rather than applied here, and an
            // unrecognised action does nothing.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent newIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, newIntent);
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent newIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, newIntent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // The key event is handled here without calling super, so the session's default
            // mapping of keys to onPlay and onPause does not apply to these keys.
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    // Only key-down is acted on, so each press is handled once, and the matching
                    // key-up falls through to return false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        int keyCode = event.getKeyCode();
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            // The application's isPlaying flag decides which way the toggle goes,
                            // and these events are logged as "lock screen" with no car-mode check.
                            if (BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                            stopAndroidAuto();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            resumeAndroidAuto();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            stopAndroidAuto();
                            return true;
                        }
                    }
                }
            }
            // Any other key, any other action or a missing key event returns false, which reports
            // the event as not handled.
            return false;
        }
    };

    public AndroidAutoService() {

    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root with no extras, whatever its package or UID.
        return new MediaBrowserServiceCompat.BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // The playlist query runs for every parentId and is sorted by title in ascending order;
        // the root branch uses it only to decide whether the Podcasts folder appears.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        // Only the root branch closes realm and sends the result here. For PODCASTS_MEDIA_ID, and
        // for any other ID (taken as a playlist ID), realm, the query and the empty list are
        // passed to PodcastService helpers, which are left to fill and send the result.
        if (parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder listenLiveBuilder = new MediaDescriptionCompat.Builder();
            listenLiveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            listenLiveBuilder.setIconBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.android_auto_listen_live));
            listenLiveBuilder.setTitle("Listen Live");
            mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // The Podcasts folder appears only if at least one playlist exists; with none, the
            // root contains just Listen Live.
            if (playlists != null && playlists.size() > 0) {
                MediaDescriptionCompat.Builder podcastsBuilder = new MediaDescriptionCompat.Builder();
                podcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.android_auto_podcasts));
                podcastsBuilder.setTitle("Podcasts");
                mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            // The root items hold only strings and bitmaps, no Realm objects, so realm can be
            // closed before the result is sent.
            realm.close();
            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            //This would show playlists
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, AndroidAutoService.this);
        } else {
            //This would show podcast within parentId (playlist id)
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, AndroidAutoService.this);
        }
    }

    /**
     * LISTEN_LIVE_MEDIA_ID starts the stream, and any other ID is looked up as a Podcast's
     * podcastId.
     */
    private void playAndroidAuto(String mediaId) {
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            //Listen live should be played
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent newIntent = new Intent(this, StreamService.class);
            newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, newIntent);
            toggleMediaPlaybackState(true);
        } else {
            Realm realm = Realm.getDefaultInstance();
            // An ID that matches no podcast, such as a playlist ID, starts nothing and leaves the
            // playback state unchanged.
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (podcast != null) {
                // The podcast is selected by its URL. Playback starts only if getSelectedPodcast
                // returns non-null afterwards, and it uses the remote-play action rather than
                // plain play.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent newIntent = new Intent(this, PodcastService.class);
                    newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, newIntent);
                    toggleMediaPlaybackState(true);
                }
            }
            // realm is closed whether or not a podcast was found.
            realm.close();
            //Podcast should be played
        }
    }

    private void resumeAndroidAuto() {
        // Any player type other than PODCASTS, including LISTENLIVE, resumes the live stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            //Resume Podcast
            Intent newIntent = new Intent(this, PodcastService.class);
            newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, newIntent);
        } else {
            //Resume Live
            Intent newIntent = new Intent(this, StreamService.class);
            newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, newIntent);
        }
        // The state is set to playing as soon as the command is sent, without waiting for the
        // service to start audio.
        toggleMediaPlaybackState(true);
    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player is actually playing, so an idle player gets
        // no service started for it.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            //Pause Podcast
            Intent newIntent = new Intent(this, PodcastService.class);
            newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, newIntent);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            //Pause Live
            Intent newIntent = new Intent(this, StreamService.class);
            newIntent.setAction("com.quarotor.fmx945.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, newIntent);
        }
        // The state becomes stopped in every case, even when no stop command was sent.
        toggleMediaPlaybackState(false);
    }

    /**
     * Reads the key event from a media-button broadcast, prints its action and aborts the
     * broadcast; it issues no playback command itself.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        public MediaButtonIntentReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without ACTION_MEDIA_BUTTON or without a key event return early, so
            // abortBroadcast runs only for media-button events that carry a key event.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                int action = event.getAction();
                System.out.println(action);

            } catch (Exception ignored) { }

            // abortBroadcast keeps an ordered broadcast from reaching lower-priority receivers.
            abortBroadcast();
        }

        /**
         * Holds the most recent key event and is overwritten by each media-button broadcast that
         * carries one.
         */
        private KeyEvent event;
    }

    /**
     * The position is always 0 and the speed 1.0. While playing, only ACTION_STOP is advertised,
     * and while stopped, only ACTION_PLAY, so the client offers the one control that reverses the
     * current state.
     */
    protected void toggleMediaPlaybackState(boolean shouldPlay) {
        PlaybackStateCompat playbackState;
        if (shouldPlay) {

            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f)
                    .build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1.0f)
                    .build();
        }

        // mSession must already have been set up by onCreate, otherwise this line throws a
        // NullPointerException.
        mSession.setPlaybackState(playbackState);
    }
}
