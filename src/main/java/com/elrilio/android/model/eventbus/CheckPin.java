package com.elrilio.android.model.eventbus;

import com.elrilio.android.model.Credentials;

public class CheckPin {
    public CheckPin(String pin) {
        this.pin = pin;
    }

    public String pin;

    /**
     * A null error means the PIN matched; credentials are then the ones loaded with it.
     */
    public static class Response {
        public Response(Integer error) {
            this.error = error;
        }

        public Response(Integer error, Credentials credentials) {
            this.error = error;
            this.credentials = credentials;
        }

        public Integer error;
        public Credentials credentials;
    }
}
