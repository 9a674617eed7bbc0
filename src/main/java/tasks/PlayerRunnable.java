package tasks;

import androidx.media3.common.Player;

import cloud.drarovio.app.PlaybackService;

/**
 * The player's delayed jobs. Kind 5 ends the sleep timer (target is the PlaybackService): the timer
 * clears and playback pauses. Kind 6 retries after a network error (target is the player): it is
 * prepared again and goes on where it stopped.
 */
public final class PlayerRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public PlayerRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 5) {
            PlaybackService service = (PlaybackService) target;
            service.sleepTimerEndMs = 0L;
            if (service.player != null) {
                service.player.pause();
            }
        } else {
            ((Player) target).prepare();
        }
    }
}
