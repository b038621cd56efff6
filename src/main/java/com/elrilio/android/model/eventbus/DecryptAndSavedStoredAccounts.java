package com.elrilio.android.model.eventbus;

public class DecryptAndSavedStoredAccounts {
    /**
     * inputData is the page's answer to getEncryptedRawDatabaseData, still JSON-encoded.
     */
    public DecryptAndSavedStoredAccounts(String inputData) {
        this.inputData = inputData;
    }

    public String inputData;
}
