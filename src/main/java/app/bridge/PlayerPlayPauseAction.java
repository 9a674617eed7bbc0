/*
 * No-argument action on MainActivity chosen by action. Action 0 pushes the current playback state
 * through pushPlaybackState, and any other value toggles play and pause on the media controller;
 * both return Unit.
 */
package app.bridge;

import androidx.media3.session.MediaController;

import cloud.drarovio.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PlayerPlayPauseAction extends Lambda implements Function0 {
    public PlayerPlayPauseAction(MainActivity activity, int action) {
        super(0);
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                MainActivity.pushPlaybackState(this.activity);
                return Unit.INSTANCE;
            default:
                // With no controller connected the toggle does nothing; the choice follows
                // isPlaying at the moment of the call.
                MediaController controller = this.activity.controller;
                if (controller != null) {
                    if (controller.isPlaying()) {
                        controller.pause();
                    } else {
                        controller.play();
                    }
                }
                return Unit.INSTANCE;
        }
    }

    public final int action;
    public final MainActivity activity;
}
