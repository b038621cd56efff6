/*
 * Request carrying account items to save; the constructor keeps the caller's list itself, not a
 * copy.
 */
package com.elrilio.android.model.eventbus;

import java.util.LinkedList;

public class SaveUrlsToDatabase {
    public SaveUrlsToDatabase(LinkedList<AccountItem> accountItemsList) {
        this.accountItemsList = accountItemsList;
    }

    public LinkedList<AccountItem> accountItemsList;
}
