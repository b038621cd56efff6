/*
 * Event bus request to load account items for an id and a URL.
 */
package com.elrilio.android.model.eventbus;

import java.util.LinkedList;

public class LoadAccountsFromDatabase {
    public LoadAccountsFromDatabase(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String id;
    public String url;

    public static class Response {
        public Response(Integer error) {
            this.error = error;
        }

        public Integer error;
        /**
         * Starts empty, so it is never null, even in a Response built with only an error code.
         */
        public LinkedList<AccountItem> accountItemsList = new LinkedList<>();
    }
}
