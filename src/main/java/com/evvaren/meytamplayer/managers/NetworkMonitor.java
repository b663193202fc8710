/*
 * Polls connectivity every 3000 ms on the main-thread Handler while started and reports changes to
 * the Callback. Each tick of monitorRunnable runs checkConnection and then measureSpeed before
 * rescheduling itself. The disconnected flag makes the lost and restored callbacks fire once per
 * transition rather than on every poll. onSlowInternet, by contrast, fires on every poll that
 * stays below the threshold.
 */
package com.evvaren.meytamplayer.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

/**
 * NetworkMonitor
 * <p>
 * - Chequeo de red y de velocidad de descarga cada 3s
 * - Avisa de pérdida y recuperación de conexión
 * - Avisa si la velocidad baja de 2 Mbps
 */
public class NetworkMonitor {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final Callback callback;

    private boolean monitoring = false;

    private boolean disconnected = false;

    private final Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            // Second guard alongside the callback removal in stop: a run that still executes after
            // monitoring is cleared does not reschedule itself.
            if (!monitoring) return;

            checkConnection();
            measureSpeed();

            // Rescheduled only after both checks finish, so the period is 3000 ms plus the time
            // the checks take.
            handler.postDelayed(this, 3000);
        }
    };

    // ============================================================

    public interface Callback {
        void onConnectionLost();

        void onConnectionRestored();

        void onSlowInternet(double mbps);
    }

    public NetworkMonitor(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start() {

        // Prevents a second start from posting another copy of the runnable, which would double
        // the poll rate.
        if (monitoring) return;

        monitoring = true;

        handler.post(monitorRunnable);
    }

    public void stop() {

        monitoring = false;

        // Drops every pending message on this Handler, which here only ever carries
        // monitorRunnable.
        handler.removeCallbacksAndMessages(null);
    }

    private void checkConnection() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) return;

        Network active = cm.getActiveNetwork();

        // Having no active network counts as a loss, reported once until the connection comes
        // back.
        if (active == null) {

            if (!disconnected) {

                disconnected = true;
                callback.onConnectionLost();
            }

            return;
        }

        NetworkCapabilities caps = cm.getNetworkCapabilities(active);

        // A network that exists but lacks the internet capability is treated the same as having no
        // network.
        boolean connected = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        if (!connected) {

            if (!disconnected) {

                disconnected = true;
                callback.onConnectionLost();
            }

            return;
        }

        // Reached only with an internet-capable network; a restore is reported only after a
        // reported loss, so the first poll on a working network stays silent.
        if (disconnected) {

            disconnected = false;
            callback.onConnectionRestored();
        }
    }

    private void measureSpeed() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) return;

        // The link's downstream bandwidth as the platform estimates it, in Kbps (0 while unknown).
        // Unlike the bytes the device receives, it doesn't drop while the player's buffer is full.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());

        // An unknown estimate is skipped here, so it is never reported as slow.
        if (caps == null || caps.getLinkDownstreamBandwidthKbps() == 0) return;

        // Converts Kbps to Mbps by dividing by 1000, so 1500 Kbps gives 1.5 and triggers
        // onSlowInternet, while 2000 gives exactly 2.0 and does not.
        double mbps = caps.getLinkDownstreamBandwidthKbps() / 1000.0;

        if (mbps < 2.0) {
            callback.onSlowInternet(mbps);
        }
    }

    public void release() {

        stop();
    }
}
