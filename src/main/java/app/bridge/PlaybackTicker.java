package app.bridge;

import cloud.drarovio.app.MainActivity;

/**
 * While playing, pushes the playback state to the page every second. PlayerStateListener starts it
 * when playback starts and removes it when playback stops; MainActivity removes it in onDestroy.
 */
public final class PlaybackTicker implements Runnable {
    public static final long INTERVAL_MS = 1000L;

    public final MainActivity activity;

    public PlaybackTicker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.pushPlaybackState(activity);
        activity.handler.postDelayed(this, INTERVAL_MS);
    }
}
