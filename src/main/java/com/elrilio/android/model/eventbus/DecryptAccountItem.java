/*
 * Event bus request to decrypt one AccountItem; each Response constructor sets either the error
 * code or the resulting item, and leaves the other field null.
 */
package com.elrilio.android.model.eventbus;

public class DecryptAccountItem {
    public DecryptAccountItem(AccountItem accountItem) {
        this.accountItem = accountItem;
    }

    public AccountItem accountItem;

    public static class Response {
        public Response(Integer error) {
            this.error = error;
        }

        public Response(AccountItem accountItem) {
            this.accountItem = accountItem;
        }

        public Integer error;
        public AccountItem accountItem;
    }
}
