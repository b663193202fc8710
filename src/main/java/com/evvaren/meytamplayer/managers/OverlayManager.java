/*
 * Shows a banner with the channel name and a status line using a fade and scale-in, then hides it
 * 2500 ms after the last show. visible tracks the logical state, so a show while the banner is up
 * only refreshes the text and restarts the timer instead of replaying the entry animation.
 * hideRunnable is the single scheduled task that show, hide and hideDelayed cancel or repost on
 * the main-thread handler. updateStatus swaps the status text with a short fade out and in,
 * without touching the timer.
 */
package com.evvaren.meytamplayer.managers;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * OverlayManager
 * <p>
 * - Muestra overlay con animación fade + escala
 * - Autohide tras 2.5s
 * - Cambios dinámicos de estado
 */
public class OverlayManager {

    private final LinearLayout overlay;
    private final TextView txtChannel;
    private final TextView txtStatus;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One shared instance, so removeCallbacks can find and cancel exactly the pending auto-hide.
     */
    private final Runnable hideRunnable = this::hide;

    /**
     * Flips as soon as show or hide starts, before its animation ends, so a show during the
     * fade-out takes the first-show path.
     */
    private boolean visible = false;

    // ============================================================

    public OverlayManager(LinearLayout overlay, TextView txtChannel, TextView txtStatus) {

        this.overlay = overlay;
        this.txtChannel = txtChannel;
        this.txtStatus = txtStatus;
    }

    // ============================================================
    // SHOW OVERLAY
    // ============================================================

    public void show(String channelName, String status) {

        handler.removeCallbacks(hideRunnable);

        // TEXTO
        txtChannel.setText(channelName);
        txtStatus.setText(status);

        // YA VISIBLE -> SOLO REFRESH AUTOHIDE
        if (visible) {

            // Already on screen: the scale-in is not replayed; only the alpha is driven to 1 over
            // 80 ms before the timer restarts.
            overlay.animate()
                    .alpha(1f)
                    .setDuration(80)
                    .start();

            hideDelayed();
            return;
        }

        visible = true;

        overlay.setVisibility(View.VISIBLE);

        // Starting values for the entry animation, which grows the view from 96% to full size
        // while it fades in over 180 ms.
        overlay.setAlpha(0f);
        overlay.setScaleX(0.96f);
        overlay.setScaleY(0.96f);

        overlay.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(180)
                .start();

        hideDelayed();
    }

    // ============================================================
    // UPDATE STATUS
    // ============================================================

    public void updateStatus(String status) {

        if (txtStatus == null) return;

        // The text changes in the end action, once the status has faded to 0, so the old and new
        // text never show at the same time.
        txtStatus.animate()
                .alpha(0f)
                .setDuration(80)
                .withEndAction(() -> {

                    txtStatus.setText(status);

                    txtStatus.animate()
                            .alpha(1f)
                            .setDuration(80)
                            .start();

                })
                .start();
    }

    // ============================================================
    // HIDE OVERLAY
    // ============================================================

    public void hide() {

        handler.removeCallbacks(hideRunnable);

        // When already hidden this does nothing beyond cancelling the timer.
        if (!visible) return;

        visible = false;

        // The view becomes GONE only when the 220 ms shrink and fade end normally; a show during
        // it starts a new animation on the view, which cancels this one and skips its end action.
        overlay.animate()
                .alpha(0f)
                .scaleX(0.92f)
                .scaleY(0.92f)
                .setDuration(220)
                .withEndAction(() -> overlay.setVisibility(View.GONE))
                .start();
    }

    // ============================================================
    // RELEASE
    // ============================================================

    public void release() {

        // Cancels the pending auto-hide but leaves the overlay in whatever state it is in.
        handler.removeCallbacksAndMessages(null);
    }

    // ============================================================
    // AUTO HIDE
    // ============================================================

    public void hideDelayed() {

        handler.removeCallbacks(hideRunnable);

        // Restarting the delay makes the overlay disappear 2500 ms after the most recent call, so
        // shows at 0 ms and 2000 ms hide it at 4500 ms.
        handler.postDelayed(hideRunnable, 2500);
    }
}
