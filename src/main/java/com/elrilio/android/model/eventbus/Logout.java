/*
 * Pairs an empty Logout type with an empty nested Response.
 */
package com.elrilio.android.model.eventbus;

public class Logout {

    public static class Response {
    }
}
