/*
 * Asks a server whether an update exists and, when it reports a higher app version code than the
 * installed one, downloads the APK through the system DownloadManager and opens the package
 * installer on it. checkUpdate's response handler may call startDownload, which enqueues the
 * download, arms a 120000 ms timeout and registers a completion receiver. Whichever of the
 * receiver or the timeout acts first calls unregister, which tears down both. isDownloading stops
 * a second download from starting while one is in flight. currentVersion carries the last version
 * the server announced into the next check's query.
 */
package com.evvaren.meytamplayer.managers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvaren.meytamplayer.VolleySingleton;

import java.io.File;

/**
 * UpdateManager
 * <p>
 * - Verifica actualización por API
 * - Descarga APK
 * - Instala automáticamente
 * - Registra y libera el receiver de descarga
 * - Timeout de descarga
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver updateReceiver;

    private Runnable timeoutRunnable;

    private boolean isDownloading = false;

    /**
     * Starts at 0 and changes only when the server reports an update, so the first check from each
     * instance sends version 0.
     */
    private int currentVersion = 0;

    // ============================================================

    public interface UpdateListener {

        void onUpdateAvailable();

        void onDownloadStarted();

        void onDownloadCompleted();

        void onError(String error);
    }

    public UpdateManager(Context context) {

        this.context = context;
    }

    // ============================================================
    // CHECK UPDATE
    // ============================================================

    public void checkUpdate(String profileId, UpdateListener listener) {

        // profileId is concatenated without encoding, so it must already be URL-safe.
        String url = "https://player.example/api/check_update.php?profile_id=" + profileId + "&version=" + currentVersion;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,

                response -> {

                    // The update flag and the APK check are independent: the flag only records the
                    // version and notifies, while a download starts only when version_app beats
                    // the installed version code.
                    boolean updateAvailable = response.optBoolean("update", false);

                    int version = response.optInt("version", 0);
                    int versionApp = response.optInt("version_app", 0);

                    String apkUrl = response.optString("url_apk", "");

                    Log.d(TAG, "update=" + updateAvailable + " version=" + version + " version_app=" + versionApp);

                    // ============================================================
                    // UPDATE DISPONIBLE
                    // ============================================================

                    if (updateAvailable) {

                        // Kept in memory only and sent with the next checkUpdate query.
                        currentVersion = version;
                        listener.onUpdateAvailable();
                    }

                    // ============================================================
                    // APK UPDATE
                    // ============================================================

                    try {

                        // A missing version_app defaults to 0, which never exceeds an installed
                        // version code, so no download starts.
                        int localVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

                        Log.d(TAG, "localVersion=" + localVersion);

                        if (versionApp > localVersion) {

                            // A check answered while a download is running only logs, so
                            // overlapping checks can't enqueue the APK twice.
                            if (!isDownloading) {

                                startDownload(apkUrl, listener);
                            } else {

                                Log.d(TAG, "Ya descargando update");
                            }
                        }

                    } catch (Exception e) {

                        Log.e(TAG, "Error versión", e);

                        // Reached if the package lookup or startDownload throws; the listener gets
                        // a fixed message instead of the exception text.
                        listener.onError("Error versión app");
                    }
                },

                error -> {

                    Log.e(TAG, "Error update", error);

                    listener.onError("Error update");
                }
        );

        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    // ============================================================
    // DOWNLOAD APK
    // ============================================================

    private void startDownload(String url, UpdateListener listener) {

        // VALIDAR URL
        if (url == null || url.trim().isEmpty()) {

            // A blank url_apk is reported as an error; isDownloading stays false, so the next
            // check tries again.
            listener.onError("URL APK inválida");

            return;
        }

        // Set before any other work, so a check answered in the meantime won't start a second
        // download.
        isDownloading = true;

        listener.onDownloadStarted();

        // FILE
        File apkFile = new File(

                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),

                "update.apk"
        );

        // DELETE OLD APK
        if (apkFile.exists()) {

            // Removes the file from an earlier run so the new download is written under the same
            // name.
            boolean deleted = apkFile.delete();

            Log.d(TAG, "APK viejo borrado: " + deleted);
        }

        // REQUEST
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setTitle("Actualización DemoApp").setDescription("Descargando actualización...").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update.apk").setAllowedOverMetered(true).setAllowedOverRoaming(true);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Nothing has been enqueued yet, so clearing the flag fully undoes this attempt and lets
        // the next check retry.
        if (manager == null) {

            isDownloading = false;

            listener.onError("DownloadManager null");

            return;
        }

        // ENQUEUE
        final long downloadId = manager.enqueue(request);

        Log.d(TAG, "Download iniciado ID=" + downloadId);

        // ============================================================
        // TIMEOUT
        // ============================================================

        timeoutRunnable = () -> {

            // Acts only if the download neither finished nor failed before the deadline; it then
            // cancels the download in the download manager and tears down the receiver.
            if (isDownloading) {

                Log.e(TAG, "Timeout descarga");

                isDownloading = false;

                listener.onError("Timeout descarga");

                manager.remove(downloadId);

                unregister();
            }
        };

        // The 120000 ms deadline counts from enqueueing, so time spent waiting in the download
        // queue counts as well as transfer time.
        handler.postDelayed(timeoutRunnable, 120000);

        // ============================================================
        // RECEIVER
        // ============================================================

        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {

                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // The completion broadcast covers every download on the device, so only this
                // request's id is handled.
                if (id != downloadId) return;

                DownloadManager.Query query = new DownloadManager.Query();

                query.setFilterById(downloadId);

                Cursor cursor = manager.query(query);

                if (cursor != null && cursor.moveToFirst()) {

                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                    // Completion also covers failed downloads, so once the row is found the
                    // timeout is cancelled and any status other than successful is reported as an
                    // error.
                    handler.removeCallbacks(timeoutRunnable);

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {

                        Log.d(TAG, "Descarga completada");

                        isDownloading = false;

                        listener.onDownloadCompleted();

                        // apkFile names the same path the request's destination points to, so the
                        // installer opens the file just downloaded.
                        installApk(apkFile);

                    } else {

                        Log.e(TAG, "Error descarga status=" + status);

                        isDownloading = false;

                        listener.onError("Error descarga");
                    }
                }

                if (cursor != null) cursor.close();

                // Unregistered after any matching broadcast, even if the query found no row, so
                // one download gets exactly one completion handling.
                unregister();
            }
        };

        // ============================================================
        // REGISTER RECEIVER
        // ============================================================

        try {

            // From Android 13 the registration takes an explicit export flag; RECEIVER_EXPORTED
            // lets a broadcast from outside this app, like the download manager's completion
            // notice, reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                context.registerReceiver(updateReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                        Context.RECEIVER_EXPORTED);

            } else {

                context.registerReceiver(updateReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }

        } catch (Exception e) {

            Log.e(TAG, "Error receiver", e);

            // With isDownloading cleared, the timeout already armed finds it false when it fires
            // and does nothing.
            isDownloading = false;

            listener.onError("Error receiver");
        }
    }

    // ============================================================
    // INSTALL APK
    // ============================================================

    private void installApk(File file) {

        if (!file.exists()) {

            Log.e(TAG, "APK no existe");

            return;
        }

        try {

            // The authority is the package name plus ".fileprovider" and must match a provider the
            // app declares; a mismatch throws and ends in the catch below, so no install starts.
            Uri uri = FileProvider.getUriForFile(

                    context,

                    context.getPackageName() + ".fileprovider",

                    file
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(uri, "application/vnd.android.package-archive");

            // NEW_TASK is needed to start an activity from a non-Activity context, and the read
            // grant lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);

        } catch (Exception e) {

            Log.e(TAG, "No se pudo instalar", e);
        }
    }

    // ============================================================
    // UNREGISTER
    // ============================================================

    public void unregister() {

        // Also cancels a pending timeout, since this handler only ever carries that runnable.
        handler.removeCallbacksAndMessages(null);

        if (updateReceiver != null) {

            try {

                // A receiver whose registration failed in startDownload is still held here;
                // unregistering it throws, and the empty catch absorbs that.
                context.unregisterReceiver(updateReceiver);

            } catch (Exception ignored) {
            }

            updateReceiver = null;
        }

        // Clearing the flag here means that after release or a timeout, the next check can start a
        // fresh download.
        isDownloading = false;
    }

    // ============================================================
    // RELEASE
    // ============================================================

    public void release() {

        unregister();
    }
}
