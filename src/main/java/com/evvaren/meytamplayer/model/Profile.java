/*
 * Immutable pair of numeric id and display name. The id is what ProfilesAdapter reports on a tap.
 */
package com.evvaren.meytamplayer.model;

/**
 * A profile of the logged-in account, as profiles.php lists it.
 */
public class Profile {

    private final int id;
    private final String name;

    public Profile(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
