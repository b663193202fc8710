/*
 * Runs a full-screen live channel player. It reads the profile id and token from the launching
 * intent, loads that profile's channel list through ChannelManager, and plays the current channel
 * with PlayerManager while OverlayManager shows the channel's name and status. Channels change by
 * remote keys, vertical swipes or the searchable side drawer, and every change goes through
 * loadChannel. Player, network and update callbacks feed back into loadChannel,
 * retryCurrentChannel and handlePlaybackError, which share errorCount and the main-thread handler
 * for delayed reloads. Wake and Wi-Fi locks and a foreground service are taken in onCreate and
 * given back in onDestroy.
 */
package com.evvaren.meytamplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvaren.meytamplayer.adapter.ChannelAdapter;
import com.evvaren.meytamplayer.managers.ChannelManager;
import com.evvaren.meytamplayer.managers.NetworkMonitor;
import com.evvaren.meytamplayer.managers.OverlayManager;
import com.evvaren.meytamplayer.managers.PlayerManager;
import com.evvaren.meytamplayer.managers.UpdateManager;
import com.evvaren.meytamplayer.model.Channel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "PlayerActivity";

    private PlayerView playerView;

    private DrawerLayout drawerLayout;
    private RecyclerView recyclerSideMenu;
    private EditText etSearch;
    private ImageButton btnOpenDrawer;

    private ChannelAdapter sideAdapter;
    /**
     * Full channel list, filled in place by loadChannels so the object handed to the adapter in
     * setupAdapter stays the same one. Drawer clicks are mapped back to positions in this list.
     */
    private final List<Channel> channelList = new ArrayList<>();

    private ChannelManager channelManager;
    private PlayerManager playerManager;
    private OverlayManager overlayManager;
    private NetworkMonitor networkMonitor;
    private UpdateManager updateManager;

    /**
     * Main-thread handler that runs the delayed reloads from retryCurrentChannel and
     * handlePlaybackError; onDestroy drops anything still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Playback errors counted since the last loadChannel, which sets it back to 0. The reloads
     * that handlePlaybackError schedules keep the count.
     */
    private int errorCount = 0;

    /**
     * Both default to empty strings and are filled by readIntentData, which onCreate runs before
     * initManagers and loadChannels send them to UpdateManager and ChannelManager.
     */
    private String profileId = "";
    private String token = "";

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        // The order matters. Views are looked up first because later steps use them. The intent is
        // read before profileId and token are used. Managers exist before the player and drawer
        // reference them. The adapter is set before loadChannels fills it.
        initViews();
        readIntentData();
        initWakeLocks();
        initForegroundService();
        initManagers();
        initPlayer();
        initDrawer();
        initSearch();
        initButtons();
        setupAdapter();
        configureFullscreen();
        configureGestures();
        loadChannels();
    }

    private void initViews() {

        playerView = findViewById(R.id.playerView);
        drawerLayout = findViewById(R.id.drawer_layout);
        recyclerSideMenu = findViewById(R.id.recyclerSideMenu);
        etSearch = findViewById(R.id.etSearch);
        btnOpenDrawer = findViewById(R.id.btnOpenDrawer);

        // Keeps up to 40 off-screen rows ready before they are recycled, so scrolling back through
        // a long channel list reuses them.
        recyclerSideMenu.setLayoutManager(new LinearLayoutManager(this));
        recyclerSideMenu.setHasFixedSize(true);
        recyclerSideMenu.setItemViewCacheSize(40);

        // The resize mode depends on orientation, so it is set here and again in
        // onConfigurationChanged.
        adjustScreen();
    }

    @SuppressLint("DefaultLocale")
    private void initManagers() {

        channelManager = new ChannelManager(this);

        overlayManager = new OverlayManager(
                findViewById(R.id.overlay),
                findViewById(R.id.txtChannel),
                findViewById(R.id.txtStatus)
        );

        // These callbacks only write to the overlay. The lost and restored messages appear only
        // while a current channel exists, since its name heads the overlay.
        networkMonitor = new NetworkMonitor(this, new NetworkMonitor.Callback() {

            @SuppressLint("DefaultLocale")
            @Override
            public void onSlowInternet(double mbps) {

                // Locale.US keeps the decimal point a period whatever the device locale, so 1.5
                // shows as "1.50 Mbps".
                overlayManager.updateStatus(
                        String.format(Locale.US, "%.2f Mbps", mbps)
                );
            }

            @Override
            public void onConnectionLost() {

                Channel channel = channelManager.getCurrentChannel();

                if (channel != null) {

                    overlayManager.show(
                            channel.getName(),
                            "No internet"
                    );
                }
            }

            @Override
            public void onConnectionRestored() {

                Channel channel = channelManager.getCurrentChannel();

                if (channel != null) {

                    overlayManager.show(
                            channel.getName(),
                            "Connection restored"
                    );
                }
            }
        });

        // Monitoring runs from here until onDestroy calls stop.
        networkMonitor.start();

        updateManager = new UpdateManager(this);

        // The check is made for this profile, which is why readIntentData must run first. An
        // available update reloads the channel list; the other events are only logged.
        updateManager.checkUpdate(
                profileId,
                new UpdateManager.UpdateListener() {

                    @Override
                    public void onUpdateAvailable() {

                        loadChannels();
                    }

                    @Override
                    public void onDownloadStarted() {

                        Log.d(
                                "UPDATE_MANAGER",
                                "Download started"
                        );
                    }

                    @Override
                    public void onDownloadCompleted() {

                        Log.d(
                                "UPDATE_MANAGER",
                                "Download completed"
                        );
                    }

                    @Override
                    public void onError(String message) {

                        Log.e(
                                "UPDATE_MANAGER",
                                message
                        );
                    }
                }
        );
    }

    private void initPlayer() {

        // Player events drive the overlay and recovery. Buffering shows the overlay and ready
        // hides it after a delay. A finished stream is retried after a fixed pause, and errors and
        // freezes both go through handlePlaybackError's counted retries.
        playerManager = new PlayerManager(
                this,
                playerView,
                new PlayerManager.PlayerCallback() {

                    @Override
                    public void onBuffering() {
                        Channel channel = channelManager.getCurrentChannel();
                        if (channel != null) {
                            overlayManager.show(
                                    channel.getName(),
                                    "Buffering..."
                            );
                        }
                    }

                    @Override
                    public void onReady() {
                        overlayManager.hideDelayed();
                    }

                    @Override
                    public void onEnded() {
                        retryCurrentChannel();
                    }

                    @Override
                    public void onError(String message) {
                        handlePlaybackError();
                    }

                    @Override
                    public void onFreezeDetected() {
                        handlePlaybackError();
                    }
                });

        // TV devices get a different user agent; see getUserAgent.
        playerManager.initialize(
                getUserAgent()
        );
    }

    @SuppressLint("RtlHardcoded")
    private void initDrawer() {
        // The scrim is black at alpha 0x66, 102 of 255 or about 40%, so the video stays visible
        // behind the open drawer.
        drawerLayout.setScrimColor(0x66000000);

        View sideMenu = findViewById(R.id.sideMenuContainer);
        if (sideMenu != null) {
            // The panel gets a mostly opaque black background, but the whole view is drawn at 40%
            // alpha.
            sideMenu.setBackgroundColor(0xcc000000);
            sideMenu.setAlpha(0.4f);
        }

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            // When the drawer opens, focus moves to the list and it scrolls to the playing
            // channel, so remote navigation starts there.
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                recyclerSideMenu.requestFocus();
                recyclerSideMenu.scrollToPosition(channelManager.getCurrentIndex());
            }

            // Alpha is set back to 0.4 on every slide step, so it stays fixed while the drawer
            // moves.
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                if (sideMenu != null) {
                    sideMenu.setAlpha(0.4f);
                }
            }
        });
    }

    private void initSearch() {

        etSearch.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after
                    ) {
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {

                        // sideAdapter is only created in setupAdapter, after this watcher is
                        // attached in onCreate, so the check covers text changes before then.
                        if (sideAdapter != null) {

                            // Each change filters the drawer with the whole current text, not just
                            // the changed part.
                            sideAdapter.filter(
                                    s.toString()
                            );
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                }
        );
    }

    private void initButtons() {

        btnOpenDrawer.setOnClickListener(v -> {

            drawerLayout.openDrawer(
                    GravityCompat.START
            );

            // Posted to the list's queue so focus and scroll run after this click has been handled
            // and the drawer has begun opening.
            recyclerSideMenu.post(() -> {

                recyclerSideMenu.requestFocus();

                recyclerSideMenu.scrollToPosition(
                        channelManager.getCurrentIndex()
                );
            });
        });
    }

    private void setupAdapter() {

        sideAdapter = new ChannelAdapter(
                channelList,
                channel -> {

                    // The click yields a Channel, not a row position, so its index in the full
                    // list is looked up. If it isn't found (-1), nothing plays and only the drawer
                    // closes.
                    int originalPos =
                            channelList.indexOf(channel);

                    if (originalPos != -1) {

                        loadChannel(originalPos);
                    }

                    drawerLayout.closeDrawers();
                }
        );

        recyclerSideMenu.setAdapter(
                sideAdapter
        );
    }

    private void loadChannels() {

        channelManager.loadChannels(
                profileId,
                token,
                new ChannelManager.ChannelsCallback() {

                    @Override
                    public void onChannelsLoaded(
                            List<Channel> channels
                    ) {

                        // runOnUiThread makes the list and adapter updates happen on the main
                        // thread, whatever thread ChannelManager calls back on.
                        runOnUiThread(() -> {

                            // Clearing and refilling in place keeps the same list object that the
                            // adapter and the click handler hold.
                            channelList.clear();

                            channelList.addAll(channels);

                            sideAdapter.updateList(
                                    channelList
                            );

                            Channel current =
                                    channelManager.getCurrentChannel();

                            if (current != null) {

                                sideAdapter.setSelectedChannel(
                                        current
                                );
                            }

                            // After each load the channel at ChannelManager's current index
                            // starts, so a reload triggered by an update restarts playback on that
                            // index. An empty list plays nothing.
                            if (!channelList.isEmpty()) {

                                loadChannel(
                                        channelManager.getCurrentIndex()
                                );
                            }
                        });
                    }

                    @Override
                    public void onError(
                            String message
                    ) {

                        // Load failures are only logged; the existing list and playback stay as
                        // they were.
                        Log.e(
                                TAG,
                                "Channel load error: " + message
                        );
                    }
                }
        );
    }

    /**
     * Selects the channel at index and starts it. Every call resets errorCount; the reloads
     * scheduled by handlePlaybackError put their count back afterwards. It does nothing while the
     * list is empty or no current channel resolves.
     */
    private void loadChannel(int index) {

        if (channelManager.isEmpty()) {

            return;
        }

        // Reset before starting, so a user's channel change begins with a fresh error count.
        errorCount = 0;

        channelManager.setCurrentIndex(
                index
        );

        Channel channel =
                channelManager.getCurrentChannel();

        // Highlighting and scrolling the drawer need the adapter; playback goes ahead without it.
        if (channel != null && sideAdapter != null) {

            sideAdapter.setSelectedChannel(
                    channel
            );

            recyclerSideMenu.scrollToPosition(
                    channelManager.getCurrentIndex()
            );
        }

        // Read again because the earlier read sits inside the adapter check. A null channel ends
        // the call before any overlay or playback.
        Channel currentChannel =
                channelManager.getCurrentChannel();

        if (currentChannel == null) {

            return;
        }

        overlayManager.show(
                currentChannel.getName(),
                "Connecting..."
        );

        String primaryUrl =
                currentChannel.getPrimaryUrl();

        // M3U URLs are resolved first, asynchronously. The extracted URL is played, and an
        // extraction failure counts as a playback error. The return keeps the raw M3U URL from
        // also being played.
        if (channelManager.isM3U(primaryUrl)) {

            channelManager.extractM3U(
                    primaryUrl,
                    new ChannelManager.M3UCallback() {

                        @Override
                        public void onUrlExtracted(
                                String finalUrl
                        ) {

                            playerManager.play(
                                    finalUrl
                            );
                        }

                        @Override
                        public void onError(
                                String message
                        ) {

                            handlePlaybackError();
                        }
                    }
            );

            return;
        }

        playerManager.play(
                primaryUrl
        );
    }

    private void retryCurrentChannel() {

        // Restarts the current channel 1.5 seconds after a stream ends. Going through loadChannel
        // resets errorCount, so repeated endings never reach the error limit.
        handler.postDelayed(
                () -> loadChannel(
                        channelManager.getCurrentIndex()
                ),
                1500
        );
    }

    private void handlePlaybackError() {

        // The count rises and the player stops before the channel check, so the player stops even
        // when no channel resolves.
        errorCount++;

        playerManager.stop();

        Channel channel =
                channelManager.getCurrentChannel();

        if (channel == null) {

            return;
        }

        // Allows up to three reconnects, each waiting errorCount × 1500 ms: the first error waits
        // 1500 ms, the second 3000 ms and the third 4500 ms. A fourth counted error shows "Signal
        // unavailable" and schedules no reload.
        if (errorCount <= 3) {

            overlayManager.show(
                    channel.getName(),
                    "Reconnecting..."
            );

            handler.postDelayed(

                    () -> {
                        // loadChannel zeroes errorCount, so the count is saved and put back.
                        // Without that, every retry would restart at one and the limit would never
                        // be reached.
                        int errors = errorCount;
                        loadChannel(
                                channelManager.getCurrentIndex()
                        );
                        errorCount = errors;
                    },

                    errorCount * 1500L
            );

            return;
        }

        // Reset so any later error starts a fresh round of three reconnects.
        errorCount = 0;

        overlayManager.show(
                channel.getName(),
                "Signal unavailable"
        );
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureGestures() {

        // Vertical swipes on the player change channels; only ACTION_DOWN and ACTION_UP positions
        // are read.
        playerView.setOnTouchListener(
                new View.OnTouchListener() {

                    private float y1;
                    private float y2;

                    @Override
                    public boolean onTouch(
                            View v,
                            MotionEvent event
                    ) {

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN:

                                y1 = event.getY();

                                break;

                            case MotionEvent.ACTION_UP:

                                y2 = event.getY();

                                float diff = Math.abs(y2 - y1);

                                // A swipe must move more than 150 pixels vertically: moving down
                                // loads the previous channel, moving up the next. For example,
                                // down at y=400 and up at y=200 gives a difference of 200, and
                                // since y2 is smaller, the next channel loads.
                                if (diff > 150) {

                                    if (y2 > y1) {

                                        loadChannel(
                                                channelManager.previousChannel()
                                        );

                                    } else {

                                        loadChannel(
                                                channelManager.nextChannel()
                                        );
                                    }
                                }
                                break;
                        }

                        // Returning true for every event claims the whole touch stream, so
                        // PlayerView gets no touches of its own.
                        return true;
                    }
                }
        );
    }

    private void configureFullscreen() {

        // Hides the status and navigation bars and lays content out as if they were hidden. With
        // immersive sticky, the bars reappear only briefly after an edge swipe.
        getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
    }

    private void adjustScreen() {

        int orientation =
                getResources()
                        .getConfiguration()
                        .orientation;

        // In landscape the video fills the view, ignoring its aspect ratio; in portrait it is
        // scaled to fit inside the view.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            playerView.setResizeMode(
                    AspectRatioFrameLayout.RESIZE_MODE_FILL
            );

        } else {

            playerView.setResizeMode(
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
            );
        }
    }

    private void initForegroundService() {

        Intent intent =
                new Intent(
                        this,
                        PlayerForegroundService.class
                );

        // From API 26 (O) the service is started as a foreground service through
        // PlayerActivityApiHelper; older versions use startService.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {

            PlayerActivityApiHelper.startForegroundService(
                    this,
                    intent
            );

        } else {

            startService(
                    intent
            );
        }
    }

    @SuppressLint({"WakelockTimeout", "WifiManagerPotentialLeak"})
    private void initWakeLocks() {

        PowerManager powerManager =
                (PowerManager)
                        getSystemService(Context.POWER_SERVICE);

        // A partial wake lock keeps the CPU running, with a timeout of 24 × 60 × 60 × 1000 =
        // 86,400,000 ms, one day. onDestroy releases it earlier if it is still held.
        wakeLock =
                powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "EvvarenPlayer::WakeLock"
                );

        wakeLock.acquire(
                24 * 60 * 60 * 1000L
        );

        // The Wi-Fi manager comes from the application context. The high-performance lock has no
        // timeout and is held until onDestroy.
        WifiManager wifiManager =
                (WifiManager)
                        getApplicationContext()
                                .getSystemService(
                                        Context.WIFI_SERVICE
                                );

        wifiLock =
                wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "EvvarenPlayer::WifiLock"
                );

        wifiLock.acquire();
    }

    @SuppressLint("SerializableCast")
    private void readIntentData() {

        if (getIntent() == null) {

            return;
        }

        // profile_id is read as a Serializable because ProfilesActivity puts an int, which arrives
        // boxed as an Integer. String.valueOf turns 42 into "42", and a missing extra gives "".
        // API 33 and up use the typed overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            Serializable profileValue =
                    getIntent().getSerializableExtra(
                            "profile_id",
                            Serializable.class
                    );

            profileId =
                    profileValue != null
                            ? String.valueOf(
                            profileValue
                    )
                            : "";

        } else {

            Serializable profileValue =
                    getIntent().getSerializableExtra(
                            "profile_id"
                    );

            profileId =
                    profileValue != null
                            ? String.valueOf(
                            profileValue
                    )
                            : "";
        }

        // A missing token becomes "", so later callers never get null.
        token =
                getIntent().getStringExtra(
                        "token"
                );

        if (token == null) {

            token = "";
        }
    }

    private String getUserAgent() {

        // Devices that report the leanback (TV) feature send the AndroidTV user agent; all others
        // send the Android one.
        if (getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_LEANBACK
                )) {

            return "EvvarenPlayer/1.0 AndroidTV";
        }

        return "EvvarenPlayer/1.0 Android";
    }

    @Override
    public boolean onKeyDown(
            int keyCode,
            KeyEvent event
    ) {

        // While the drawer is open, back, menu, escape and left close it and return focus to the
        // player. Up, down, center and enter get default handling so the list can be navigated and
        // picked. Every other key is swallowed.
        if (drawerLayout.isDrawerOpen(
                GravityCompat.START
        )) {

            switch (keyCode) {

                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_DPAD_LEFT:

                    drawerLayout.closeDrawer(
                            GravityCompat.START
                    );

                    playerView.requestFocus();

                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:

                    return super.onKeyDown(
                            keyCode,
                            event
                    );

                default:

                    return true;
            }
        }

        // With the drawer closed, menu or M opens it at the playing channel. Right, up and channel
        // up go to the next channel; left, down and channel down go to the previous one. Center or
        // enter briefly shows the current channel's name, and other keys get default handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_M:

                drawerLayout.openDrawer(
                        GravityCompat.START
                );

                recyclerSideMenu.requestFocus();

                recyclerSideMenu.scrollToPosition(
                        channelManager.getCurrentIndex()
                );

                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:

                loadChannel(
                        channelManager.nextChannel()
                );

                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:

                loadChannel(
                        channelManager.previousChannel()
                );

                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:

                Channel currentChannel =
                        channelManager.getCurrentChannel();

                if (currentChannel != null) {

                    overlayManager.show(
                            currentChannel.getName(),
                            "En vivo"
                    );

                    overlayManager.hideDelayed();
                }

                return true;

            default:

                return super.onKeyDown(
                        keyCode,
                        event
                );
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Monitoring and update listening stop and the player is released. Locks are released only
        // if still held. Pending delayed reloads are dropped so none run against the released
        // player, and the foreground service is stopped.
        if (networkMonitor != null) {

            networkMonitor.stop();
        }

        if (updateManager != null) {

            updateManager.unregister();
        }

        if (playerManager != null) {

            playerManager.release();
        }

        if (wakeLock != null && wakeLock.isHeld()) {

            wakeLock.release();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        handler.removeCallbacksAndMessages(
                null
        );

        stopService(
                new Intent(
                        this,
                        PlayerForegroundService.class
                )
        );
    }

    @Override
    public void onConfigurationChanged(
            @NonNull Configuration newConfig
    ) {

        super.onConfigurationChanged(
                newConfig
        );

        // Reapplies the orientation-based resize mode for the new configuration.
        adjustScreen();
    }
}
