/*
 * Exercises the player screen through the full app path. Each test logs in and picks the first
 * profile, then drives the screen with key events, touch swipes and drawer clicks, and with
 * Robolectric shadows for connectivity, downloads and power. A text watcher on the status text
 * records every status together with its uptime, which lets tests check order and retry spacing.
 * Network effects are judged from the backend's request log, counted from a baseline taken before
 * the action.
 */
package com.evvaren.meytamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 6 to 14: the player screen, opened from the launcher through login and the first profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {

    /** Each status the overlay is given, with the uptime at which it was set. */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Parallel to statuses: entry i is the looper uptime at which status i was set. idleFor
     * advances that clock.
     */
    private final List<Long> statusTimes = new ArrayList<>();

    /**
     * Kept so a test can later destroy the activity or send it a configuration change.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;
    private RecyclerView channels;

    /**
     * Logs in, picks the first profile and waits for its four channels, and for the reload that
     * the update check asks for (the stand-in's channel list is newer than none) to start News again.
     */
    private void openPlayer() throws InterruptedException {
        // The log outlives single tests, so the reload count below starts from this baseline.
        int since = requests().size();
        ProfilesActivity profiles = logIn();
        row(profiles.findViewById(R.id.recyclerProfiles), 0).performClick();
        // The profiles screen only records the intent; building the player from it passes on
        // profile_id and token.
        controller = Robolectric.buildActivity(PlayerActivity.class,
                nextActivityIntent(PlayerActivity.class)).setup();
        player = controller.get();
        ((TextView) player.findViewById(R.id.txtStatus)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                statuses.add(s.toString());
                statusTimes.add(SystemClock.uptimeMillis());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        channels = player.findViewById(R.id.recyclerSideMenu);
        // Waiting for row 3 means all four channels have loaded.
        row(channels, 3);
        // At least two News playlist fetches means the reload has already replayed the channel, so
        // later baselines start after it.
        waitUntil("the update's reload", () -> requestsFor("player.example/streams/news.m3u8", since) >= 2);
    }

    private String channel() {
        return text(player.findViewById(R.id.txtChannel));
    }

    private void press(int keyCode) {
        // Only ACTION_DOWN is sent, so the screen must act on the down event alone.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void swipe(float fromY, float toY) {
        View view = player.findViewById(R.id.playerView);
        // The x stays fixed and only y changes. A bare down and up with zero times and no moves in
        // between forms the whole gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private DrawerLayout drawer() {
        return player.findViewById(R.id.drawer_layout);
    }

    /** Robolectric draws no frames: each step runs the drawer's settling as a frame would. */
    private void waitForDrawer(boolean open) throws InterruptedException {
        waitUntil("drawer open " + open, () -> {
            drawer().computeScroll();
            return drawer().isDrawerOpen(GravityCompat.START) == open;
        });
    }

    @Test
    public void channelsLoadIntoDrawerAndCurrentOnePlays() throws InterruptedException {
        int since = requests().size();
        openPlayer();

        assertEquals(4, channels.getAdapter().getItemCount());
        assertEquals("News", text(row(channels, 0).findViewById(R.id.txtChannelName)));
        assertTrue(row(channels, 0).isSelected());
        assertEquals("News", channel());
        waitUntil("the HLS segment", () -> requestsFor("player.example/streams/news.ts", since) > 0);
        assertTrue(requestsFor("player.example/streams/news.m3u8", since) > 0);
    }

    @Test
    public void keysAndSwipesSwitchChannels() throws InterruptedException {
        openPlayer();
        int since = requests().size();

        // Right and channel-up step forward, down and channel-down step back, wrapping at the
        // ends. One step back from News, the first channel, lands on Off Air, the last.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Sports", channel());
        Player sports = ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        // The test waits for READY and for the raw TS request, so the next switch interrupts real
        // playback rather than a pending load.
        waitUntil("the raw TS stream under /live/ to play", () -> sports.getPlaybackState() >= Player.STATE_READY
                && requestsFor("player.example/streams/live/sports.ts", since) > 0);
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("News", channel());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Off Air", channel());
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("News", channel());

        // Moving up 400 px goes forward and moving down goes back. A 100 px move is too short and
        // must leave the channel unchanged.
        swipe(600, 200);
        assertEquals("Sports", channel());
        swipe(200, 600);
        assertEquals("News", channel());
        swipe(300, 400);
        assertEquals("News", channel());
        // After all the switching, the drawer highlight follows the current channel, News at row
        // 0.
        assertTrue(row(channels, 0).isSelected());
    }

    @Test
    public void drawerTapPlaysTheStreamAPlaylistNames() throws InterruptedException {
        openPlayer();
        int since = requests().size();
        // The drawer opens with an animation, so it is driven until fully open before a row is
        // clicked.
        player.findViewById(R.id.btnOpenDrawer).performClick();
        waitForDrawer(true);

        row(channels, 2).performClick();

        assertEquals("Movies", channel());
        waitForDrawer(false);
        waitUntil("the stream the playlist names",
                () -> requestsFor("player.example/streams/sports.ts", since) > 0);
        // The Movies entry is a playlist fetched exactly once. The stream it names, a Sports
        // segment, is what then plays, while the channel label and highlight stay on Movies.
        assertEquals(1, requestsFor("player.example/streams/movies.m3u", since));
        assertTrue(row(channels, 2).isSelected());
    }

    @Test
    public void drawerOpensAndClosesByKeysAndSearchFilters() throws InterruptedException {
        openPlayer();

        // MENU opens the drawer. While the drawer is open, DPAD_RIGHT must not switch channels.
        // BACK closes it, M opens it again and DPAD_LEFT closes it.
        press(KeyEvent.KEYCODE_MENU);
        waitForDrawer(true);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News", channel());
        press(KeyEvent.KEYCODE_BACK);
        waitForDrawer(false);
        press(KeyEvent.KEYCODE_M);
        waitForDrawer(true);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        waitForDrawer(false);

        TextView search = player.findViewById(R.id.etSearch);
        // Setting the search text filters at once: "SPO" matches Sports regardless of case, and
        // clearing it restores all four channels.
        search.setText("SPO");
        assertEquals(1, channels.getAdapter().getItemCount());
        assertEquals("Sports", text(row(channels, 0).findViewById(R.id.txtChannelName)));
        search.setText("");
        assertEquals(4, channels.getAdapter().getItemCount());
    }

    @Test
    public void overlayShowsStatusesAndHidesByItself() throws InterruptedException {
        openPlayer();
        View overlay = player.findViewById(R.id.overlay);

        // Connecting... must come before Buffering..., and afterwards the overlay must hide
        // without any input.
        waitUntil("buffering", () -> statuses.contains("Buffering..."));
        int connecting = statuses.indexOf("Connecting...");
        assertTrue(connecting >= 0 && connecting < statuses.indexOf("Buffering..."));
        waitUntil("overlay hidden", () -> overlay.getVisibility() == View.GONE);

        // ENTER brings the overlay back with the live label, and it hides again by itself.
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("En vivo", text(player.findViewById(R.id.txtStatus)));
        waitUntil("overlay hidden", () -> overlay.getVisibility() == View.GONE);
    }

    @Test
    public void failingStreamRetriesWithGrowingDelayThenGivesUp() throws InterruptedException {
        openPlayer();
        int since = requests().size();
        statuses.clear();
        statusTimes.clear();

        // Off Air never plays, which starts the retry and give-up path.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Off Air", channel());
        waitUntil("signal unavailable", () -> statuses.contains("Signal unavailable"));

        // Four fetches are the first try plus three retries; after that the screen shows Signal
        // unavailable instead of trying again.
        assertEquals(4, requestsFor("player.example/streams/offair.ts", since));
        List<Long> connecting = new ArrayList<>();
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.get(i).equals("Connecting...")) {
                connecting.add(statusTimes.get(i));
            }
        }
        assertEquals(4, connecting.size());
        for (int retry = 1; retry <= 3; retry++) {
            // The gap before retry n must be at least n times 1500 ms on the looper clock: 1500,
            // 3000, then 4500 ms.
            assertTrue(connecting.get(retry) - connecting.get(retry - 1) >= retry * 1500L);
        }
    }

    @Test
    public void networkLossRestoreAndSpeedShowInOverlay() throws InterruptedException {
        // The device's network: connected, with internet, on a 20 Mbps link that carries little.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).setLinkDownstreamBandwidthKbps(20000);
        // Installed before openPlayer, so the player starts on this network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        openPlayer();

        // Turning the default network off and on must produce No internet and then Connection
        // restored.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        waitUntil("no internet", () -> statuses.contains("No internet"));
        shadowOf(connectivity).setDefaultNetworkActive(true);
        waitUntil("connection restored", () -> statuses.contains("Connection restored"));

        // A 20 Mbps link shows no speed. After the drop to 1500 kbps the overlay must show 1.50
        // Mbps, with two decimals.
        assertTrue(statuses.stream().noneMatch(status -> status.endsWith("Mbps")));

        shadowOf(internet).setLinkDownstreamBandwidthKbps(1500);
        waitUntil("the slow link", () -> statuses.contains("1.50 Mbps"));
    }

    @Test
    public void updateCheckReloadsChannelsAndInstallsNewerApp() throws Exception {
        int since = requests().size();
        openPlayer();
        // Exactly two channel-list fetches, the first load and the reload the update check asked
        // for, and exactly one update check.
        waitUntil("the reload", () -> requestsFor("player.example/api/channels.php", since) == 2);
        assertEquals(1, requestsFor("player.example/api/check_update.php", since));

        // The device's download manager: fetch the APK the app asked for and report it done.
        ShadowDownloadManager downloads = shadowOf(player.getSystemService(DownloadManager.class));
        // The shadow only records the request and fetches nothing, so the test downloads the file
        // itself to the requested destination and marks it successful.
        assertEquals(1, downloads.getRequestCount());
        long id;
        try (Cursor cursor = player.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals("https://player.example/files/update.apk", request.getUri().toString());
        File apk = new File(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries this id, so the app's receiver can match it to its own download.
        player.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // idle runs the receiver on the main looper, which then starts the installer.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK must be offered through the app's FileProvider with read permission granted, and
        // reading it must yield the whole file.
        assertEquals("content://com.evvaren.meytamplayer.fileprovider/downloads/update.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals(apk.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void serviceAndLocksLastWhilePlayerIsOpen() throws InterruptedException {
        openPlayer();
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and its start command is run.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerForegroundService.class.getName(), started.getComponent().getClassName());
        PlayerForegroundService service = Robolectric.buildService(PlayerForegroundService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // A wake lock must be held while the player is open and released, along with stopping the
        // service, when the activity is destroyed.
        assertTrue(wakeLock.isHeld());

        controller.destroy();

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(PlayerForegroundService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void fullscreenAndResizeModeFollowOrientation() throws InterruptedException {
        openPlayer();
        int flags = player.getWindow().getDecorView().getSystemUiVisibility();
        // Other visibility flags may also be set, so only these three are compared through the
        // mask.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(immersive, flags & immersive);
        PlayerView view = player.findViewById(R.id.playerView);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());

        // The instance must survive the rotation, which holds only if the activity handles
        // orientation changes itself. Its resize mode must switch from FIT to FILL.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        assertEquals(player, controller.get());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
    }
}
