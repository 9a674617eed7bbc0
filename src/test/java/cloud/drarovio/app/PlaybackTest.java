/*
 * Robolectric tests of audio playback through the bridge. playQueue hands a queue to
 * PlaybackService, the activity's MediaController connects to the service's session, and the
 * bridge's controls, state query, sleep timer and error handling are checked against that
 * controller and the service's fields. Each test starts the activity and then PlaybackService
 * through Harness, which registers the session binder so that the controller can bind to it.
 * Harness.finish destroys the service after each test because Media3 keeps session ids in a static
 * map. Queues use generated local WAV files, and Harness.runUntil or runFor advances the looper
 * until the player reaches the wanted state.
 */
package cloud.drarovio.app;

import static cloud.drarovio.app.Harness.PageShadow.SCRIPTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

import app.bridge.PlayerErrorListener;
import app.bridge.WebBridge;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.PageShadow.class)
public class PlaybackTest {
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private WebBridge bridge;
    private PlaybackService service;

    @Before
    public void start() {
        Harness.reset();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        bridge = (WebBridge) shadowOf(activity.binding.webView).getJavascriptInterface("AndroidApp");
        // The service is started in setup because a controller can bind only after Harness has
        // registered its binder, and this gives every test the service object in this field.
        service = Harness.startPlaybackService();
    }

    @After
    public void finish() {
        Harness.finish();
    }

    /**
     * Builds one queue item whose title is Lesson followed by the job id; together with lang ar,
     * the job id forms the offline-path key, such as j2|ar.
     */
    private static String item(String jobId, String url) {
        return "{\"jobId\":\"" + jobId + "\",\"title\":\"Lesson " + jobId + "\",\"url\":\"" + url + "\",\"lang\":\"ar\"}";
    }

    // Plays a queue of two local WAV lessons, 20 s each, from index start.
    private MediaController playTwo(int start) throws Exception {
        // Each WAV lasts 20 s at 8000 Hz with 16-bit samples: 160000 samples, or 320000 data
        // bytes. toURI turns the file into a file URL.
        String a = Harness.wav("a.wav", 20000).toURI().toString();
        String b = Harness.wav("b.wav", 20000).toURI().toString();
        bridge.playQueue("{\"seriesId\":\"s1\",\"seriesTitle\":\"Series\",\"startIndex\":" + start
                + ",\"items\":[" + item("j1", a) + "," + item("j2", b) + "]}");
        // The controller connects asynchronously, so the wait covers both its appearance on the
        // activity and the start of playback.
        Harness.runUntil(() -> activity.controller != null && activity.controller.isPlaying());
        activity.controller.setRepeatMode(Player.REPEAT_MODE_ALL); // keeps it playing however fast it runs
        return activity.controller;
    }

    private JSONObject state() throws Exception {
        return new JSONObject(bridge.getPlaybackState());
    }

    @Test
    public void playQueuePlaysFromTheStartIndexAndADownloadedFileOffline() throws Exception {
        // Only j2 has a stored local path. Starting at index 1 plays j2 first, and the state then
        // reports it as offline, with no player error and play-when-ready set.
        File local = Harness.wav("local.wav", 20000);
        activity.getSharedPreferences("budoor_prefs", 0).edit()
                .putString("local_audio_paths", new JSONObject().put("j2|ar", local.getPath()).toString()).apply();
        bridge.playQueue("{\"seriesId\":\"s1\",\"seriesTitle\":\"Series\",\"startIndex\":1,\"items\":["
                + item("j1", "http://127.0.0.1:9/none.mp3") + "," + item("j2", "http://127.0.0.1:9/none.mp3") + "]}");
        Harness.runUntil(() -> activity.controller != null && activity.controller.getMediaItemCount() == 2);
        Harness.runFor(100);

        JSONObject state = state();
        assertTrue(activity.controller.getPlayWhenReady());
        assertNull(activity.controller.getPlayerError());
        assertTrue(state.getBoolean("active"));
        assertEquals("j2", state.getString("jobId"));
        assertEquals("Lesson j2", state.getString("title"));
        assertEquals(1, state.getInt("index"));
        assertEquals(2, state.getInt("count"));
        assertTrue(state.getBoolean("offline"));
        assertEquals("s1", state.getString("seriesId"));
        assertEquals("Series", state.getString("seriesTitle"));
        // Playback state also reaches the page as a guarded script call, which PageShadow records.
        assertTrue(SCRIPTS.stream().anyMatch(s -> s.startsWith("window.onNativePlaybackState && ")));
    }

    @Test
    public void controlsActOnTheConnectedController() throws Exception {
        MediaController controller = playTwo(0);
        // togglePlay flips play-when-ready on each call, while pause clears it.
        bridge.togglePlay();
        Harness.runFor(50);
        assertFalse(controller.getPlayWhenReady());
        bridge.togglePlay();
        Harness.runFor(50);
        assertTrue(controller.getPlayWhenReady());
        bridge.pause();
        Harness.runFor(50);
        assertFalse(controller.getPlayWhenReady());

        // With repeat off, skipping stops at the ends: previous at index 0 and next at index 1
        // both leave the index unchanged.
        controller.setRepeatMode(Player.REPEAT_MODE_OFF);
        controller.seekTo(0, 0L);
        Harness.runFor(50);
        bridge.skipPrevious(); // nothing before the first item
        bridge.skipNext();
        Harness.runFor(50);
        assertEquals(1, controller.getCurrentMediaItemIndex());
        bridge.skipNext(); // nothing after the last item
        Harness.runFor(50);
        assertEquals(1, controller.getCurrentMediaItemIndex());
        bridge.skipPrevious();
        Harness.runFor(50);
        assertEquals(0, controller.getCurrentMediaItemIndex());

        // seekToPercent takes a fraction of the duration, so 0.5 gives about 10000 ms of a 20000
        // ms lesson, within 20 ms; 1.5 is clamped to the duration.
        bridge.seekToPercent(0.5);
        Harness.runFor(50);
        assertEquals(controller.getDuration() / 2, controller.getCurrentPosition(), 20);
        bridge.seekToPercent(1.5); // clamped to the end
        Harness.runFor(50);
        assertEquals(controller.getDuration(), controller.getCurrentPosition(), 20);
        bridge.setPlaybackSpeed(1.5);
        Harness.runFor(50);
        assertEquals(1.5f, controller.getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void controlsWithoutAControllerDoNothing() throws Exception {
        // Without a playQueue call the activity never gets a controller, so each control has no
        // effect and the state reports only active as false.
        bridge.pause();
        bridge.skipNext();
        bridge.skipPrevious();
        bridge.seekToPercent(0.5);
        bridge.setPlaybackSpeed(2);
        assertNull(activity.controller);
        assertEquals("{\"active\":false}", bridge.getPlaybackState());
    }

    @Test
    public void stateIsPushedWhilePlayingOnRequestAndControllerReleasedOnLeaving() throws Exception {
        MediaController controller = playTwo(0);
        controller.pause();
        Harness.runUntil(() -> !controller.isPlaying() && controller.getPlaybackState() == Player.STATE_READY);
        // Once paused and settled, 2500 ms pass with no script, so the per-second push stops along
        // with playback; the 300 ms wait lets the last pause push arrive before the scripts are
        // cleared.
        Harness.runFor(300);
        SCRIPTS.clear();
        Harness.runFor(2500);
        assertEquals(0, SCRIPTS.size()); // the ticker stopped with playback

        controller.play();
        Harness.runUntil(controller::isPlaying);
        SCRIPTS.clear();
        Harness.runFor(2100);
        assertTrue(SCRIPTS.size() >= 2); // the ticker, each second while playing
        controller.pause();
        Harness.runUntil(() -> !controller.isPlaying() && controller.getPlaybackState() == Player.STATE_READY);
        Harness.runFor(300);
        SCRIPTS.clear();
        // A sync request while paused yields exactly one state script, in contrast to the repeated
        // pushes during playback.
        bridge.requestPlaybackStateSync();
        Harness.runFor(100);
        assertEquals(1, SCRIPTS.size());

        // Taking the screen through pause, stop and destroy releases the controller and clears the
        // field, which disconnects it.
        screen.pause().stop().destroy();
        assertNull(activity.controller);
        assertFalse(controller.isConnected());
    }

    @Test
    public void sleepTimerPausesWhenItRunsOutAndClears() throws Exception {
        MediaController controller = playTwo(0);
        // The first argument counts minutes, so 1 gives at most 60000 ms remaining. The call
        // reaches the service as a started intent, which is why it is delivered. After 61000 ms,
        // play-when-ready is off and both the end time and the remaining time are zero.
        bridge.setSleepTimer(1, false);
        Harness.deliverStartedServices();
        long left = state().getLong("sleepRemainingMs");
        assertTrue(left > 59_000 && left <= 60_000);
        Harness.runFor(61_000);
        assertFalse(controller.getPlayWhenReady());
        assertEquals(0, service.sleepTimerEndMs);
        assertEquals(0, state().getLong("sleepRemainingMs"));
    }

    @Test
    public void endOfLessonPausesAtTheNextAutomaticMoveOnly() throws Exception {
        MediaController controller = playTwo(0);
        controller.pause();
        controller.setRepeatMode(Player.REPEAT_MODE_OFF);
        controller.seekTo(0, 19_000L);
        // Zero minutes with end-of-lesson set reports -1 remaining. A transition caused by a seek
        // leaves the flag armed, while playing on from 19000 ms of a 20000 ms lesson makes the
        // automatic move to index 1, which pauses and clears the flag.
        bridge.setSleepTimer(0, true);
        Harness.deliverStartedServices();
        assertEquals(-1, state().getLong("sleepRemainingMs"));
        PlayerErrorListener listener = new PlayerErrorListener(service);
        listener.onMediaItemTransition(null, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK);
        assertTrue(service.stopAtLessonEnd); // a skip or seek leaves it armed

        controller.play();
        Harness.runUntil(() -> controller.getCurrentMediaItemIndex() == 1 && !controller.getPlayWhenReady());
        assertFalse(service.stopAtLessonEnd);

        bridge.setSleepTimer(0, false);
        Harness.deliverStartedServices();
        assertEquals(0, state().getLong("sleepRemainingMs"));
    }

    @Test
    public void networkErrorsRetryThreeTimesThenPause() throws Exception {
        Player player = service.player;
        player.setPlayWhenReady(true);
        PlayerErrorListener listener = new PlayerErrorListener(service);
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Each retryable error waits 1500 ms times the attempt number: just before 1500, 3000
            // and 4500 ms the player is still idle, and 20 ms later it has been prepared again,
            // ending at once because nothing is queued. stop returns it to idle for the next
            // round.
            listener.onPlayerError(new PlaybackException("net", null, 2001));
            assertEquals(attempt, service.retryCount);
            Harness.runFor(attempt * 1500L - 10);
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());
            Harness.runFor(20);
            assertEquals(Player.STATE_ENDED, player.getPlaybackState()); // prepared again
            player.stop();
        }
        // A fourth error after three retries resets the count, pauses playback and logs the error
        // code's name.
        listener.onPlayerError(new PlaybackException("net", null, 2002));
        assertEquals(0, service.retryCount);
        assertFalse(player.getPlayWhenReady());
        assertTrue(bridge.getErrorLog().contains("player error [ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT]"));
    }

    @Test
    public void otherErrorsPauseAndReadyRestoresTheBudget() throws Exception {
        service.player.setPlayWhenReady(true);
        PlayerErrorListener listener = new PlayerErrorListener(service);
        // Code 2000 also counts as retryable, and reaching READY resets the count to zero. Code
        // 4003 is not retried: the count stays at 0, playback is paused, and after 2000 ms the
        // player is still idle.
        listener.onPlayerError(new PlaybackException("net", null, 2000));
        assertEquals(1, service.retryCount);
        listener.onPlaybackStateChanged(Player.STATE_READY);
        assertEquals(0, service.retryCount);

        listener.onPlayerError(new PlaybackException("bad", null, 4003));
        assertEquals(0, service.retryCount);
        assertFalse(service.player.getPlayWhenReady());
        Harness.runFor(2000);
        assertEquals(Player.STATE_IDLE, service.player.getPlaybackState()); // no retry queued
        assertTrue(bridge.getErrorLog().contains("player error [ERROR_CODE_DECODING_FAILED]"));
    }

    @Test
    public void removedTaskStopsTheServiceOnlyWhenNothingPlays() throws Exception {
        // With nothing playing, task removal makes the service stop itself. A new service that is
        // playing survives task removal, and destroying it releases the player and the session and
        // clears the static instance.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        Harness.playback.destroy();

        PlaybackService playing = Harness.startPlaybackService();
        playTwo(0);
        playing.onTaskRemoved(null);
        assertFalse(shadowOf(playing).isStoppedBySelf());

        Harness.playback.destroy();
        assertNull(playing.player);
        assertNull(playing.mediaSession);
        assertNull(PlaybackService.instance);
    }
}
