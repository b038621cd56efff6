package com.elrilio.android.model.eventbus;

/**
 * Asks the controller to decrypt stored accounts that waited for credentials; its Response tells
 * that a run has saved them.
 */
public class DecryptAndSavedPendingStoredAccounts {

    public static class Response {
    }
}
