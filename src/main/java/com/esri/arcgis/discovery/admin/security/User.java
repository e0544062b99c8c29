package com.esri.arcgis.discovery.admin.security;

/**
 * A user account of an enterprise identity store.
 */
public class User {

    private final String username;

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
