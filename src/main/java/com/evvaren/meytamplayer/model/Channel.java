package com.evvaren.meytamplayer.model;

import java.util.List;

/**
 * A channel of the list that channels.php returns. The first URL is the one played.
 */
public class Channel {

    private final String name;
    private final List<String> urls;

    public Channel(String name, List<String> urls) {
        this.name = name;
        this.urls = urls;
    }

    public String getName() {
        return name;
    }

    /**
     * The first URL, or null when the channel has none.
     */
    public String getPrimaryUrl() {
        return urls == null || urls.isEmpty() ? null : urls.get(0);
    }
}
