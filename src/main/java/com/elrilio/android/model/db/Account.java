package com.elrilio.android.model.db;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room entity of the Account table, filled from the web app's updateAccounts command. The
 * password is the SJCL document of {"value": password} as text.
 */
@Entity
public class Account {
    @PrimaryKey
    @NonNull
    private String id;
    private String username;
    private String password;
    private String url;

    public Account(@NonNull String id, String username, String password, String url) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.url = url;
    }

    /**
     * One entry of the updateAccounts array; a missing id throws.
     */
    public Account(JSONObject account) throws JSONException {
        this(account.getString("id"),
                account.optString("username", null),
                account.optString("password", null),
                account.optString("url", null));
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }
}
