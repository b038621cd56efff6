package com.elrilio.android.model;

/**
 * A username and password pair as the web app shares it; fields are public like the events'.
 */
public class Credentials {
    public String username;
    public String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
