/*
 * A request with no fields; its Response carries only an error code.
 */
package com.elrilio.android.model.eventbus;

public class RemovePin {

    public static class Response {
        public Response(Integer error) {
            this.error = error;
        }

        public Integer error;
    }
}
