package com.elrilio.android.utils;

public final class PRNGFixes {

    /**
     * The SecureRandom weakness this works around exists only on Android 4.1 to 4.3 (API 16-18);
     * the app's minSdkVersion is 19, so there is nothing to apply.
     */
    public static void apply() {
    }
}
