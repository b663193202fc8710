/*
 * Holds a display name and the stream URLs in the order given; getPrimaryUrl reads only the first
 * entry.
 */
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

    public String getPrimaryUrl() {
        // Throws IndexOutOfBoundsException for an empty list. The list is kept as passed, so later
        // changes by its owner show here.
        return urls.get(0);
    }
}
