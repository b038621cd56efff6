package com.elrilio.android.utils;

/**
 * Hands a yes/no answer of the web app back to the UI.
 */
public interface UICallback {
    void callCallback(boolean value);
}
