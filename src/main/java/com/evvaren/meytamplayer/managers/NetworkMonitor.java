package com.evvaren.meytamplayer.managers;

import android.content.Context;

/**
 * NetworkMonitor
 * <p>
 * - Chequeo de red y de velocidad de descarga cada 3s
 * - Avisa de pérdida y recuperación de conexión
 * - Avisa si la velocidad baja de 2 Mbps
 */
public class NetworkMonitor {

    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    private final Context context;
    private final Callback callback;

    private boolean monitoring = false;

    private boolean disconnected = false;

    private long lastBytes = 0;
    private long lastTime = 0;

    private final java.lang.Runnable monitorRunnable = new java.lang.Runnable() {
        @Override
        public void run() {
            if (!monitoring) return;

            checkConnection();
            measureSpeed();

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

        if (monitoring) return;

        monitoring = true;

        handler.post(monitorRunnable);
    }

    public void stop() {

        monitoring = false;

        handler.removeCallbacksAndMessages(null);
    }

    private void checkConnection() {

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) return;

        android.net.Network active = cm.getActiveNetwork();

        if (active == null) {

            if (!disconnected) {

                disconnected = true;
                callback.onConnectionLost();
            }

            return;
        }

        android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(active);

        boolean connected = caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);

        if (!connected) {

            if (!disconnected) {

                disconnected = true;
                callback.onConnectionLost();
            }

            return;
        }

        if (disconnected) {

            disconnected = false;
            callback.onConnectionRestored();
        }
    }

    private void measureSpeed() {

        long rx = android.net.TrafficStats.getTotalRxBytes();
        long now = System.currentTimeMillis();

        if (lastTime == 0) {

            lastBytes = rx;
            lastTime = now;
            return;
        }

        long diff = rx - lastBytes;
        long timeDiff = now - lastTime;

        if (timeDiff > 0) {

            double bitsPerSec = diff * 8.0 / (timeDiff / 1000.0);
            double mbps = bitsPerSec / (1024.0 * 1024.0);

            if (mbps < 2.0) {
                callback.onSlowInternet(mbps);
            }
        }

        lastBytes = rx;
        lastTime = now;
    }

    public void release() {

        stop();
    }
}
