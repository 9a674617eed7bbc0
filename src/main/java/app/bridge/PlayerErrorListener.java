/*
 * Media3 player listener for PlaybackService. It logs each player error with a readable code name,
 * retries network I/O failures up to three times with growing delays, and pauses on any other
 * failure or once retries run out. It also resets the retry count when playback becomes ready, and
 * pauses at the first automatic item change after stopAtLessonEnd is set. retryCount, mainHandler,
 * player and stopAtLessonEnd all live on the service and are shared with it.
 */
package app.bridge;

import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import cloud.drarovio.app.PlaybackService;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Intrinsics;
import tasks.PlayerRunnable;

public final class PlayerErrorListener implements Player.Listener {
    public final PlaybackService service;

    public PlayerErrorListener(PlaybackService service) {
        this.service = service;
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        int code = error.errorCode;
        String codeName;
        // Maps the code to its PlaybackException constant name purely for the log line; no
        // behaviour depends on the name. Example: 2002 logs as
        // [ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT].
        switch (code) {
            case -100:
                codeName = "ERROR_CODE_DISCONNECTED";
                break;
            case -6:
                codeName = "ERROR_CODE_NOT_SUPPORTED";
                break;
            case -4:
                codeName = "ERROR_CODE_PERMISSION_DENIED";
                break;
            case -3:
                codeName = "ERROR_CODE_BAD_VALUE";
                break;
            case -2:
                codeName = "ERROR_CODE_INVALID_STATE";
                break;
            case 7000:
                codeName = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                break;
            case 7001:
                codeName = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                break;
            case -110:
                codeName = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                break;
            case -109:
                codeName = "ERROR_CODE_END_OF_PLAYLIST";
                break;
            case -108:
                codeName = "ERROR_CODE_SETUP_REQUIRED";
                break;
            case -107:
                codeName = "ERROR_CODE_SKIP_LIMIT_REACHED";
                break;
            case -106:
                codeName = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                break;
            case -105:
                codeName = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                break;
            case -104:
                codeName = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                break;
            case -103:
                codeName = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                break;
            case -102:
                codeName = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                break;
            case 1000:
                codeName = "ERROR_CODE_UNSPECIFIED";
                break;
            case 1001:
                codeName = "ERROR_CODE_REMOTE_ERROR";
                break;
            case 1002:
                codeName = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                break;
            case 1003:
                codeName = "ERROR_CODE_TIMEOUT";
                break;
            case 1004:
                codeName = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                break;
            case 2000:
                codeName = "ERROR_CODE_IO_UNSPECIFIED";
                break;
            case 2001:
                codeName = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                break;
            case 2002:
                codeName = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                break;
            case 2003:
                codeName = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                break;
            case 2004:
                codeName = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                break;
            case 2005:
                codeName = "ERROR_CODE_IO_FILE_NOT_FOUND";
                break;
            case 2006:
                codeName = "ERROR_CODE_IO_NO_PERMISSION";
                break;
            case 2007:
                codeName = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                break;
            case 2008:
                codeName = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                break;
            case 3001:
                codeName = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                break;
            case 3002:
                codeName = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                break;
            case 3003:
                codeName = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                break;
            case 3004:
                codeName = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                break;
            case 4001:
                codeName = "ERROR_CODE_DECODER_INIT_FAILED";
                break;
            case 4002:
                codeName = "ERROR_CODE_DECODER_QUERY_FAILED";
                break;
            case 4003:
                codeName = "ERROR_CODE_DECODING_FAILED";
                break;
            case 4004:
                codeName = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                break;
            case 4005:
                codeName = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                break;
            case 4006:
                codeName = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                break;
            case 5001:
                codeName = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                break;
            case 5002:
                codeName = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                break;
            case 5003:
                codeName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                break;
            case 5004:
                codeName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                break;
            case 6000:
                codeName = "ERROR_CODE_DRM_UNSPECIFIED";
                break;
            case 6001:
                codeName = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                break;
            case 6002:
                codeName = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                break;
            case 6003:
                codeName = "ERROR_CODE_DRM_CONTENT_ERROR";
                break;
            case 6004:
                codeName = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                break;
            case 6005:
                codeName = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                break;
            case 6006:
                codeName = "ERROR_CODE_DRM_SYSTEM_ERROR";
                break;
            case 6007:
                codeName = "ERROR_CODE_DRM_DEVICE_REVOKED";
                break;
            case 6008:
                codeName = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                break;
            default:
                // Codes at or above 1000000 are labelled custom error code, and any other unlisted
                // code, for instance 1005 or 0, is labelled invalid error code.
                codeName = code >= 1000000 ? "custom error code" : "invalid error code";
                break;
        }
        // Logged before any retry or pause, so every failure, including those later retried,
        // leaves one entry in app_log.txt and in logcat.
        AppLog.INSTANCE.log(service, "Playback", "player error [" + codeName + "] " + error.getMessage());
        // Only these three I/O codes, 2002, 2001 and 2000 in the table above, count as retriable.
        // Every other code, including HTTP status and parsing failures, goes straight to the pause
        // branch.
        boolean retriable = code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        Handler handler = service.mainHandler;
        // Drops every callback and message queued on the service's mainHandler, not only retries,
        // including a retry still waiting from an earlier error, so at most one retry from here is
        // pending.
        handler.removeCallbacksAndMessages(null);
        // retryCount is raised before the delay is computed, so the three retries wait 1500, 3000
        // and 4500 ms. A fourth retriable error finds retryCount at 3 and falls through to the
        // reset and pause.
        if (retriable && service.retryCount < 3) {
            int retryCount = service.retryCount + 1;
            service.retryCount = retryCount;
            ExoPlayer player = service.player;
            // With no player, the count is still raised but nothing is posted or paused.
            if (player == null) {
                return;
            }
            // PlayerRunnable gets the player directly and 6 as given, posted on the same handler
            // the line above cleared.
            handler.postDelayed(new PlayerRunnable(6, player), retryCount * 1500L);
            return;
        }
        // Resetting to 0 gives the next error a full three retries, whether this failure was
        // non-retriable or had used up its retries.
        service.retryCount = 0;
        ExoPlayer player = service.player;
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // Reaching STATE_READY, for instance after a successful retry, also resets the count, so
        // retries are limited per run of failures, not per item.
        if (state == Player.STATE_READY) {
            service.retryCount = 0;
        }
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        // stopAtLessonEnd is one-shot: only a transition with reason AUTO, where playback runs
        // into the next item, clears it and pauses. Seeks, playlist changes and repeats leave it
        // set for the next automatic one.
        if (!service.stopAtLessonEnd) {
            return;
        } else if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            return;
        } else {
            service.stopAtLessonEnd = false;
            ExoPlayer player = service.player;
            if (player != null) {
                // The pause comes after the transition, so the player is already on the next item.
                player.pause();
            } else {
                return;
            }
        }
    }
}
