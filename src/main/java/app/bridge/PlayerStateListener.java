package app.bridge;

import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import cloud.drarovio.app.MainActivity;

/**
 * Every play, state or item change pushes the current state through notifyPlaybackState.
 */
public final class PlayerStateListener implements Player.Listener {
    public PlayerStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        MainActivity mainActivity = activity;
        MainActivity.notifyPlaybackState(mainActivity);
        Runnable pendingRunnable = mainActivity.pendingRunnable;
        Handler mainHandler = mainActivity.mainHandler;
        // Removing before posting keeps at most one copy of pendingRunnable queued while playing.
        // When playback stops, the runnable is only removed.
        if (isPlaying) {
            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler.post(pendingRunnable);
        } else {
            mainHandler.removeCallbacks(pendingRunnable);
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        MainActivity.notifyPlaybackState(activity);
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        MainActivity.notifyPlaybackState(activity);
    }

    public final MainActivity activity;
}
