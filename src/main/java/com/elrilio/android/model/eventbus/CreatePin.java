/*
 * Event bus request to store the given credentials under a PIN; its Response carries only an
 * Integer error code.
 */
package com.elrilio.android.model.eventbus;

import com.elrilio.android.model.Credentials;

public class CreatePin {
    public CreatePin(String pin, Credentials credentials) {
        this.pin = pin;
        this.credentials = credentials;
    }

    public String pin;
    public Credentials credentials;

    public static class Response {
        public Response(Integer error) {
            this.error = error;
        }

        public Integer error;
    }
}
