/*
 * Applies a numeric playback change from the page: index 0 seeks to a fraction of the current
 * item, and any other index sets the playback speed. Both do nothing when the activity has no
 * MediaController.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import androidx.media3.session.MediaController;

public final class PlaybackAdjustTask extends Lambda implements Function0 {
    public final int index;
    public final WebBridge bridge;
    public final double value;

    public PlaybackAdjustTask(WebBridge bridge, double value, int index) {
        super(0);
        this.index = index;
        this.bridge = bridge;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0: {
                MediaController playbackController = this.bridge.activity.controller;
                if (playbackController == null) {
                    return Unit.INSTANCE;
                }
                long duration = playbackController.getDuration();
                // Media3 reports an unknown duration as a negative value (C.TIME_UNSET), so the
                // seek is skipped until a positive duration is known.
                if (duration <= 0) {
                    return Unit.INSTANCE;
                }
                double durationMs = duration;
                // Clamp the requested fraction to [0, 1].
                double fraction = this.value;
                if (fraction < 0.0) {
                    fraction = 0.0;
                } else if (fraction > 1.0) {
                    fraction = 1.0;
                }
                // Example: a duration of 200000 ms with value 0.25 seeks to 50000 ms, and value
                // 1.4 clamps to 1.0 and seeks to 200000; the cast drops any fractional
                // millisecond.
                long position = (long) (durationMs * fraction);
                playbackController.seekTo(position);
                return Unit.INSTANCE;
            }
            default: {
                MediaController playbackController = this.bridge.activity.controller;
                if (playbackController == null) {
                    return Unit.INSTANCE;
                }
                // The double is narrowed to float with no range check and passed straight to the
                // controller, so 1.5 becomes 1.5f.
                float speed = (float) this.value;
                playbackController.setPlaybackSpeed(speed);
                return Unit.INSTANCE;
            }
        }
    }
}
