package com.elrilio.android.model.eventbus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account shared with the user, kept as the decrypted JSON document of the web app.
 */
public class SharedAccountItem {
    public String accountId;
    public String json;

    /**
     * Throws when json is not a JSON object.
     */
    public SharedAccountItem(String accountId, String json) throws JSONException {
        new JSONObject(json);
        this.accountId = accountId;
        this.json = json;
    }

    public SharedAccountItem(SharedAccountItem sharedAccountItem) {
        this.accountId = sharedAccountItem.accountId;
        this.json = sharedAccountItem.json;
    }

    /**
     * The stored document; unless fully decrypted, without password and oldPasswords, as
     * AccountItem.createWebAppJsonString leaves them out when they were not decrypted.
     */
    public JSONObject createWebAppJsonString(boolean fullyDecrypted) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        if (!fullyDecrypted) {
            jsonObject.remove("password");
            jsonObject.remove("oldPasswords");
        }
        return jsonObject;
    }
}
