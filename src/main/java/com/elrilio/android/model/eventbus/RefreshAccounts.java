/*
 * The nested Response carries a list of Account rows, held by reference, not copied.
 */
package com.elrilio.android.model.eventbus;

import com.elrilio.android.model.db.Account;

import java.util.List;

public class RefreshAccounts {
    public static class Response {
        public Response(List<Account> accounts) {
            this.accounts = accounts;
        }

        public List<Account> accounts;
    }
}
