/*
 * Wraps one ExoPlayer bound to a PlayerView for live HLS or MPEG-TS streams and reports its state
 * to a PlayerCallback. initialize must run before play. It builds the player with 15000/20000 ms
 * HTTP timeouts, cross-protocol redirects, a 4000 to 50000 ms buffer with playback starting after
 * 2500 ms (4000 ms after a rebuffer), TS extractor flags and lazy preparation, and it attaches the
 * listener. play then replaces whatever is loaded, choosing the MIME type from the URL. The
 * listener and stuckVideoRunnable share the main-thread handler: entering buffering arms a 12000
 * ms check that reports a freeze if the player is still buffering, and any later state change
 * disarms it.
 */
package com.evvaren.meytamplayer.managers;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.PlayerView;

/**
 * PlayerManager
 * <p>
 * - ExoPlayer Media3
 * - HLS + TS
 * - Buffer configurado
 * - Lazy preparation
 * - Freeze detection
 */
@OptIn(markerClass = UnstableApi.class)
public class PlayerManager {

    private final Context context;
    private final PlayerView playerView;
    private final PlayerCallback callback;

    private ExoPlayer player;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private int errorCount = 0;

    // ============================================================

    public interface PlayerCallback {
        void onReady();

        void onEnded();

        void onError(String error);

        void onBuffering();

        void onFreezeDetected();
    }

    // ============================================================
    // CONSTRUCTOR
    // ============================================================

    public PlayerManager(Context context, PlayerView playerView, PlayerCallback callback) {

        this.context = context;
        this.playerView = playerView;
        this.callback = callback;
    }

    // ============================================================
    // INITIALIZE
    // ============================================================

    public void initialize(String userAgent) {

        // EXTRACTORS
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

        // HTTP DATASOURCE
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setConnectTimeoutMs(15000).setReadTimeoutMs(20000).setAllowCrossProtocolRedirects(true);

        // LOAD CONTROL
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(4000, 50000, 2500, 4000).setBackBuffer(10000, true).build();

        // RENDERERS
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context).setEnableDecoderFallback(true);

        // TRACK SELECTOR
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

        // Keeps adaptive selection free to pick lower bitrates and leaves tunneled playback off.
        trackSelector.setParameters(trackSelector.buildUponParameters().setForceHighestSupportedBitrate(false).setTunnelingEnabled(false));

        // BUILD PLAYER
        player = new ExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory, extractors)).setLoadControl(loadControl).setUseLazyPreparation(true).build();

        // The view renders this player without built-in controls or artwork and keeps the screen
        // awake while attached; the transparent shutter lets what lies behind the view show until
        // the first frame.
        playerView.setPlayer(player);

        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        playerView.setUseArtwork(false);

        playerView.setShutterBackgroundColor(Color.TRANSPARENT);

        // SCALE TO FIT
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        // LISTENER
        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int state) {

                // Every state change disarms the freeze check first, so it fires only if buffering
                // lasts 12000 ms without any other state change in between.
                handler.removeCallbacks(stuckVideoRunnable);

                switch (state) {

                    case Player.STATE_READY:

                        errorCount = 0;
                        callback.onReady();
                        break;

                    case Player.STATE_BUFFERING:

                        callback.onBuffering();
                        // Re-armed on each entry into buffering, so the 12000 ms count starts from
                        // the latest one.
                        checkStuckVideo();
                        break;

                    case Player.STATE_ENDED:

                        callback.onEnded();
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {

                Log.e("PlayerManager", "Error reproducción", error);

                // The player stays stopped after an error until play is called again, which stops,
                // clears and prepares from scratch.
                callback.onError(error.getMessage());
            }
        });

        // Set before any media is loaded, so playback starts as soon as each prepared item is
        // ready.
        player.setPlayWhenReady(true);
    }

    // ============================================================
    // PLAY
    // ============================================================

    public void play(String url) {

        // Does nothing until initialize has run, and again after release.
        if (player == null) return;

        try {

            // Stopping and clearing first drops the previous stream's buffers, so the new URL
            // starts from a fresh prepare.
            player.stop();

            player.clearMediaItems();

            MediaItem mediaItem;

            // The lowercase copy is used only for matching; the original URL, case intact, is what
            // gets loaded.
            String lowerUrl = url.toLowerCase();

            // ============================
            // HLS
            // ============================

            if (lowerUrl.contains(".m3u8") || lowerUrl.contains("m3u8") || lowerUrl.contains("/hls/")) {

                mediaItem = new MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build();
            }

            // ============================
            // RAW TS
            // ============================

            else {

                // Everything else is declared MPEG-TS, so the TS extractor configured in
                // initialize handles it.
                mediaItem = new MediaItem.Builder().setUri(url).setMimeType(MimeTypes.VIDEO_MP2T).build();
            }

            player.setMediaItem(mediaItem);

            player.prepare();

            player.play();

        } catch (Exception e) {

            Log.e("PlayerManager", "Error play()", e);

            // Only exceptions thrown synchronously here land in this catch; load and decode
            // failures arrive later through onPlayerError.
            callback.onError(e.getMessage());
        }
    }

    // ============================================================
    // STUCK VIDEO DETECTION
    // ============================================================

    private final Runnable stuckVideoRunnable = new Runnable() {

        @Override
        public void run() {

            // Re-checks the state when it fires, so a run arriving after the player left buffering
            // or was released does nothing.
            if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {

                Log.w("PlayerManager", "Congelamiento detectado");

                callback.onFreezeDetected();
            }
        }
    };

    private void checkStuckVideo() {

        handler.removeCallbacks(stuckVideoRunnable);

        // Replaces any pending check rather than stacking a second one.
        handler.postDelayed(stuckVideoRunnable, 12000);
    }

    // ============================================================
    // GETTERS
    // ============================================================

    public ExoPlayer getPlayer() {
        return player;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getPlaybackState() {
        // Reports idle when no player exists, before initialize or after release.
        return player == null ? Player.STATE_IDLE : player.getPlaybackState();
    }

    // ============================================================
    // RELEASE
    // ============================================================

    public void release() {

        // Cancels a pending freeze check so no callback follows the release.
        handler.removeCallbacksAndMessages(null);

        if (player != null) {

            player.release();
            // Set to null so play and the getters treat the manager as uninitialised afterwards.
            player = null;
        }
    }

    // ============================================================
    // STOP
    // ============================================================

    public void stop() {

        if (player != null) {
            // Halts loading and playback but keeps the player, so a later play can reuse it.
            player.stop();
        }
    }
}
