/*
 * Pairs a request carrying one message string with a nested Response that also carries a single
 * message string.
 */
package com.elrilio.android.model.eventbus;

public class DecryptAccount {

    public DecryptAccount(String message) {
        this.message = message;
    }

    public String message;

    public static class Response {
        public Response(String message) {
            this.message = message;
        }

        public String message;
    }
}
