/*
 * Holds the channel list the player steps through and a cursor into it. loadChannels fetches a
 * JSON array through Volley and turns each entry with a non-empty url into a Channel carrying a
 * one-element URL list. It installs the result through setChannels before handing channelList to
 * the callback. channelList and filteredChannels always receive the same entries, and currentIndex
 * wraps at both ends in every navigation method so it stays in range after a reload. extractM3U
 * and isM3U are separate helpers that resolve a playlist file to its first stream URL.
 */
package com.evvaren.meytamplayer.managers;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.evvaren.meytamplayer.VolleySingleton;
import com.evvaren.meytamplayer.model.Channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChannelManager {

    private static final String TAG = "ChannelManager";
    private static final String CHANNELS_API = "https://player.example/api/channels.php";

    private final Context context;
    private final List<Channel> channelList = new ArrayList<>();
    private final List<Channel> filteredChannels = new ArrayList<>();

    private int currentIndex = 0;

    public interface ChannelsCallback {
        void onChannelsLoaded(List<Channel> channels);

        void onError(String error);
    }

    public interface M3UCallback {
        void onUrlExtracted(String streamUrl);

        void onError(String error);
    }

    public ChannelManager(Context context) {
        // Keeps the application context rather than the caller's, so the manager can outlive the
        // screen that built it without holding on to it.
        this.context = context.getApplicationContext();
    }

    // ============================================================
    // CARGAR CANALES DESDE API
    // ============================================================

    public void loadChannels(String profileId, String token, ChannelsCallback callback) {

        // Only the token is URI-encoded; profileId is appended as given, so it must already be
        // URL-safe.
        String requestUrl =
                CHANNELS_API +
                        "?profile_id=" + profileId +
                        "&token=" + Uri.encode(token);

        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                requestUrl,
                null,
                response -> {

                    try {

                        List<Channel> loadedChannels = new ArrayList<>();

                        for (int i = 0; i < response.length(); i++) {

                            JSONObject item = response.getJSONObject(i);

                            // Unnamed entries get a 1-based label from their position in the
                            // response array, so the third element becomes "Channel 3" even when
                            // earlier elements were skipped.
                            String name = item.optString("name", "Channel " + (i + 1));
                            String url = item.optString("url", "");

                            // Entries with a missing or empty url are dropped, so the loaded list
                            // can be shorter than the response and its positions no longer match
                            // the array index i.
                            if (url.isEmpty()) {
                                continue;
                            }

                            List<String> urls = new ArrayList<>();
                            urls.add(url);

                            Channel channel = new Channel(name, urls);

                            loadedChannels.add(channel);
                        }

                        // The whole list is replaced in one step, and the callback then receives
                        // channelList itself, the same live list that later setChannels or clear
                        // calls mutate.
                        setChannels(loadedChannels);

                        callback.onChannelsLoaded(channelList);

                    } catch (Exception e) {

                        // A malformed element aborts the whole load before setChannels runs, so
                        // the previously installed list stays as it was; the message passed on may
                        // be null.
                        callback.onError(e.getMessage());
                    }
                },
                error -> callback.onError(error.getMessage())
        );

        // Each attempt waits up to 8000 ms and Volley retries twice more, stretching the timeout
        // by the default backoff multiplier between attempts, so onError comes only after all
        // three attempts fail.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        8000,
                        2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    // ============================================================
    // EXTRAER M3U
    // ============================================================

    public void extractM3U(String m3uUrl, M3UCallback callback) {

        StringRequest request = new StringRequest(
                Request.Method.GET,
                m3uUrl,

                response -> {

                    // Splits on "\n" only; the trim below also strips the trailing "\r" of CRLF
                    // files along with surrounding spaces.
                    String[] lines = response.split("\n");

                    for (String line : lines) {

                        String cleanLine = line.trim();

                        // The first line beginning with "http" wins, so "#" directive lines are
                        // skipped and any later streams are ignored; onError fires only when no
                        // such line exists, including for an empty body.
                        if (cleanLine.startsWith("http")) {

                            callback.onUrlExtracted(cleanLine);
                            return;
                        }
                    }

                    callback.onError("No stream found inside M3U");
                },

                error -> callback.onError(error.getMessage())
        );

        VolleySingleton.getInstance(context)
                .addToRequestQueue(request);
    }

    // ============================================================
    // SET CHANNELS
    // ============================================================

    public void setChannels(List<Channel> channels) {

        // Both lists are cleared before copying, so passing null or an empty list leaves the
        // manager empty.
        channelList.clear();
        filteredChannels.clear();

        if (channels != null && !channels.isEmpty()) {

            channelList.addAll(channels);
            filteredChannels.addAll(channels);
        }

        // The cursor keeps its position if it is still in range after a reload; for example, index
        // 5 with a new list of 3 channels resets to 0, and an empty list also gives 0.
        if (currentIndex >= channelList.size()) {
            currentIndex = 0;
        }
    }

    // ============================================================
    // GET CHANNELS
    // ============================================================

    public List<Channel> getChannels() {
        // Returns the internal list, not a copy, so changes made through it skip the index checks
        // done in setChannels.
        return channelList;
    }

    public List<Channel> getFilteredChannels() {
        return filteredChannels;
    }

    // ============================================================
    // GET CURRENT CHANNEL
    // ============================================================

    public Channel getCurrentChannel() {

        if (channelList.isEmpty()) {
            return null;
        }

        // Covers an index that has outrun the list, falling back to the first channel instead of
        // throwing.
        if (currentIndex >= channelList.size()) {
            currentIndex = 0;
        }

        return channelList.get(currentIndex);
    }

    // ============================================================
    // INDEXES
    // ============================================================

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Out-of-range values wrap to the opposite end instead of being clamped: any negative index
     * selects the last channel and any index at or past size selects the first, so with 4 channels
     * -3 gives 3 and 9 gives 0.
     */
    public void setCurrentIndex(int index) {

        if (channelList.isEmpty()) {

            currentIndex = 0;
            return;
        }

        if (index < 0) {

            currentIndex = channelList.size() - 1;
            return;
        }

        if (index >= channelList.size()) {

            currentIndex = 0;
            return;
        }

        currentIndex = index;
    }

    /**
     * Advances with wrap-around and returns the new position, so with 4 channels index 3 steps to
     * 0; on an empty list it returns 0 without touching the cursor.
     */
    public int nextIndex() {

        if (channelList.isEmpty()) return 0;

        currentIndex++;

        if (currentIndex >= channelList.size()) {
            currentIndex = 0;
        }

        return currentIndex;
    }

    /**
     * Mirror of nextIndex: stepping back from 0 lands on the last channel, so with 4 channels 0
     * becomes 3.
     */
    public int previousIndex() {

        if (channelList.isEmpty()) return 0;

        currentIndex--;

        if (currentIndex < 0) {
            currentIndex = channelList.size() - 1;
        }

        return currentIndex;
    }

    // ============================================================
    // ALIAS DE nextIndex / previousIndex
    // ============================================================

    public int nextChannel() {
        return nextIndex();
    }

    public int previousChannel() {
        return previousIndex();
    }

    // ============================================================
    // HELPERS
    // ============================================================

    public boolean isEmpty() {
        return channelList.isEmpty();
    }

    public int size() {
        return channelList.size();
    }

    /**
     * Same end state as setChannels with an empty list: both lists are emptied and the cursor is
     * back at 0.
     */
    public void clear() {

        channelList.clear();
        filteredChannels.clear();

        currentIndex = 0;
    }

    // ============================================================
    // HELPER M3U
    // ============================================================

    public boolean isM3U(String url) {

        // Case-insensitive test for a path ending in .m3u or followed by a query string, so
        // "LIST.M3U?x=1" matches while "a.m3u8" does not, since it neither ends in ".m3u" nor
        // contains ".m3u?".
        if (url == null) return false;

        url = url.toLowerCase();

        return url.endsWith(".m3u") || url.contains(".m3u?");
    }
}
