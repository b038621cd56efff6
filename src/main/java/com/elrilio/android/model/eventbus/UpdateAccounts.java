/*
 * Carries a raw JSON array of accounts in a public field.
 */
package com.elrilio.android.model.eventbus;

import org.json.JSONArray;

public class UpdateAccounts {
    public UpdateAccounts(JSONArray accounts) {
        this.accounts = accounts;
    }

    public JSONArray accounts;
}
