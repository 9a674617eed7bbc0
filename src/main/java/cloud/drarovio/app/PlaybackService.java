/*
 * Runs the background audio player and publishes it through a single MediaSession that both the
 * app's controller and system controls attach to. onCreate builds an ExoPlayer set up for speech,
 * with its own HTTP timeouts and audio focus handling, and wraps it in the session. onStartCommand
 * accepts the sleep timer command and keeps the timer state in public fields that MainActivity
 * reads through the static instance. onTaskRemoved stops the service when nothing is playing, and
 * onDestroy releases the player and session and cancels pending callbacks.
 */
package cloud.drarovio.app;

import app.bridge.PlayerErrorListener;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import tasks.PlayerRunnable;

// =====================================================================
//  PlaybackService — خدمة الاستماع الخلفي (Media3 MediaSession)
//
//  تحمل المشغّل وجلسة الوسائط، وتدير مؤقت النوم.
// =====================================================================

public final class PlaybackService extends MediaSessionService {

    // النسخة الحيّة من الخدمة، تقرؤها الشاشة الرئيسية
    public static volatile PlaybackService instance;

    /**
     * Points at the same player the session wraps, and is null after onDestroy.
     */
    public ExoPlayer player;
    public MediaSession mediaSession;

    // مؤقت النوم: نهاية مطلقة بالميلي ثانية، أو الإيقاف عند نهاية الدرس الحالي.
    public long sleepTimerEndMs = 0L;
    /**
     * Read by MainActivity, which reports it to the page as a remaining sleep time of -1.
     */
    public boolean stopAtLessonEnd = false;
    private final Handler sleepHandler = new Handler(Looper.getMainLooper());

    public int retryCount = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        // Connecting and reading each time out after 20000 ms, that is 20 seconds. Cross-protocol
        // redirects let an http address redirect to https and the other way round.
        httpDataSourceFactory.setConnectTimeoutMs(20000);
        httpDataSourceFactory.setReadTimeoutMs(20000);
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);

        // DefaultDataSource handles local file, asset and content URIs itself and passes http(s)
        // URIs to the HTTP factory above.
        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(this, httpDataSourceFactory);

        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this);
        mediaSourceFactory.setDataSourceFactory(dataSourceFactory);
        playerBuilder.setMediaSourceFactory(mediaSourceFactory);
        // سمات الصوت وتركيزه
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .setUsage(C.USAGE_MEDIA)
                .build();
        // The true flag makes the player request and give up audio focus on its own.
        playerBuilder.setAudioAttributes(audioAttributes, true);
        // Playback pauses when audio output becomes noisy, for example when headphones are
        // unplugged.
        playerBuilder.setHandleAudioBecomingNoisy(true);

        ExoPlayer builtPlayer = playerBuilder.build();
        builtPlayer.addListener(new PlayerErrorListener(this));
        player = builtPlayer;

        // جلسة الوسائط حول المشغّل
        mediaSession = new MediaSession.Builder(this, builtPlayer).build();
    }

    // Every controller, the app's own and the system's, gets the one session.
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        sleepHandler.removeCallbacksAndMessages(null);
        // The static field is only cleared if it still points to this instance.
        if (instance == this) instance = null;
        // تحرير موارد الجلسة والمشغّل
        MediaSession ms = this.mediaSession;
        if (ms != null) {
            // The player is released through the session before the session itself is released;
            // errors from the session release are ignored.
            ms.getPlayer().release();
            try {
                ms.release();
            } catch (Exception unused) {
            }
            this.mediaSession = null;
        }
        player = null;
        super.onDestroy();
    }

    // ─── مؤقت النوم ─────────────────────────────
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each timer command cancels any earlier timer first. Minutes of 0 without end_of_lesson
        // therefore just clears the timer.
        if ("cloud.drarovio.app.action.SET_SLEEP_TIMER".equals(intent != null ? intent.getAction() : null)) {
            int minutes = intent.getIntExtra("minutes", 0);
            boolean toEnd = intent.getBooleanExtra("end_of_lesson", false);
            sleepHandler.removeCallbacksAndMessages(null);
            sleepTimerEndMs = 0L;
            stopAtLessonEnd = false;
            if (toEnd) {
                stopAtLessonEnd = true;
            } else if (minutes > 0) {
                // A long multiply avoids int overflow. For example, 15 minutes gives 900000 ms, so
                // the end time is now plus 900000.
                long ms = minutes * 60_000L;
                sleepTimerEndMs = System.currentTimeMillis() + ms;
                sleepHandler.postDelayed(new PlayerRunnable(5, this), ms);
            }
        }
        // The return value of super is ignored, so the service always asks to be restarted after
        // the system kills it.
        super.onStartCommand(intent, flags, startId);
        // START_STICKY: يعيد النظام إنشاء الخدمة بعد إنهائها.
        return android.app.Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // إيقاف الخدمة عند إزالة المهمة إن لم يكن هناك تشغيل جارٍ.
        ExoPlayer current = player;
        // The service stops when playback is paused or the queue is empty; while audio is playing
        // it keeps running after the task is swiped away.
        if (current == null || !current.getPlayWhenReady() || current.getMediaItemCount() == 0) stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
