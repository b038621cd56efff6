/*
 * Event bus reply of the fingerprint steps: EventType names the step, from making the key to
 * encrypting or decrypting, and Response tells which step answered.
 */
package com.elrilio.android.model.eventbus;

import com.elrilio.android.model.Credentials;

public class InitFingerprint {

    public enum EventType {
        INIT_KEY, INIT_ENCRYPT, INIT_DECRYPT
    }

    /**
     * A bare INIT_KEY response (response null) means the key was made and encryption can start.
     */
    public static class Response {
        /**
         * How the step ended; the one-argument constructor leaves it null.
         */
        public enum ResponseType {
            SUCCEEDED, FAIL, ERROR, CANCEL, TOO_MANY_ATTEMPTS
        }

        public Response(EventType type) {
            this.type = type;
        }

        public Response(EventType type, ResponseType response) {
            this.type = type;
            this.response = response;
        }

        /**
         * Used when a step also hands back credentials; the other constructors leave credentials
         * null.
         */
        public Response(EventType type, ResponseType response, Credentials credentials) {
            this.type = type;
            this.response = response;
            this.credentials = credentials;
        }

        public EventType type;
        public ResponseType response;
        public Credentials credentials;
    }
}
