/*
 * Event bus request to decrypt an SJCL message with a key, tagged with an id.
 */
package com.elrilio.android.model.eventbus;

public class DecryptSjcl {
    public DecryptSjcl(String id, String key, String message) {
        this.id = id;
        this.key = key;
        this.message = message;
    }

    public String id;
    public String key;
    public String message;

    /**
     * Carries the request id back, with the plaintext or the error.
     */
    public static class Response {
        /**
         * A success: message holds the plaintext and error stays null.
         */
        public Response(String id, String message) {
            this.id = id;
            this.message = message;
        }

        /**
         * A failure: error holds the exception and message stays null, so checking error first
         * tells the two cases apart.
         */
        public Response(String id, Exception error) {
            this.id = id;
            this.error = error;
        }

        public String id;
        public String message;
        public Exception error;
    }
}
