/*
 * No-argument action that loads a list of media items into MainActivity's controller and starts
 * playback at a chosen item.
 */
package app.bridge;

import androidx.media3.session.MediaController;

import cloud.drarovio.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class PlaylistPlayAction extends Lambda implements Function0 {
    public PlaylistPlayAction(MainActivity activity, ArrayList list, int current) {
        super(0);
        this.activity = activity;
        this.list = list;
        this.index = current;
    }

    @Override
    public final Object invoke() {
        MediaController controller = activity.controller;
        if (controller != null) {
            // The start index is clamped to the last item and playback starts at 0 ms. Example: 3
            // items with index 5 start at item 2.
            controller.setMediaItems(list, Math.min(index, list.size() - 1), 0L);
            controller.prepare();
            controller.play();
        }
        return Unit.INSTANCE;
    }

    public final MainActivity activity;
    public final int index;
    public final ArrayList list;
}
