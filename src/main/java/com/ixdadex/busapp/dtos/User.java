package com.ixdadex.busapp.dtos;

/**
 * The signed-in agent, kept so the app can sign in again with the same credentials.
 */
public class User {

    private String id;
    private String name;
    private String password;
    private String locationId;

    public User(String id, String name, String password, String locationId) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.locationId = locationId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getLocationId() {
        return locationId;
    }
}
