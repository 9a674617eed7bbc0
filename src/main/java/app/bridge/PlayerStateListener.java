/*
 * Keeps MainActivity's view of the player current, and runs its stateTicker on MainActivity's
 * handler only while playback is active.
 */
package app.bridge;

import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import cloud.drarovio.app.MainActivity;

/**
 * Every play, state or item change pushes the current state through pushPlaybackState.
 */
public final class PlayerStateListener implements Player.Listener {
    public PlayerStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        MainActivity mainActivity = activity;
        MainActivity.pushPlaybackState(mainActivity);
        Runnable pendingRunnable = mainActivity.stateTicker;
        Handler mainHandler = mainActivity.handler;
        // Removing before posting leaves a single queued stateTicker from this path, even when
        // playing turns true repeatedly. When playback stops, the ticker is only removed, so its
        // queued run is cancelled.
        if (isPlaying) {
            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler.post(pendingRunnable);
        } else {
            mainHandler.removeCallbacks(pendingRunnable);
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        MainActivity.pushPlaybackState(activity);
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        MainActivity.pushPlaybackState(activity);
    }

    public final MainActivity activity;
}
