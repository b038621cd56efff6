package com.elrilio.android;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elrilio.android.controller.ElrilioWebAppInterface;
import com.elrilio.android.model.db.DatabaseHelper;
import com.elrilio.android.widget.ChoosePinWidget;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity as a user and the hosted page would: the page's part is played through the
 * "Android" bridge object and by answering the WebView's JavaScript callbacks.
 */
final class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final ShadowWebView shadowWebView;

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.findViewById(R.id.webview);
        this.shadowWebView = shadowOf(webView);
    }

    /**
     * Launches MainActivity as a new process would: the static SQLite helper of an earlier launch
     * (maybe of an earlier test's application) is forgotten.
     */
    static AppDriver launch() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "Instance", null);
        return new AppDriver(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The app is closed and started again, as a new process. */
    AppDriver restart() {
        controller.pause().stop().destroy();
        return launch();
    }

    AppDriver pageLoaded() {
        shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
        return this;
    }

    /** The page calls Android.executeNativeCommandByNameWithArguments(command, data). */
    void page(String command, String data) {
        ((ElrilioWebAppInterface) shadowWebView.getJavascriptInterface("Android"))
                .executeNativeCommandByNameWithArguments(command, data);
        idle();
    }

    /** Runs action and waits for the next script the app evaluates in the page. */
    String nextScript(Runnable action) {
        Object previous = shadowWebView.getLastEvaluatedJavascriptCallback();
        action.run();
        waitUntil(() -> shadowWebView.getLastEvaluatedJavascriptCallback() != previous);
        return lastJavascript();
    }

    String lastJavascript() {
        return shadowWebView.getLastEvaluatedJavascript();
    }

    /** The page returns value (JSON-encoded) for the last evaluated script. */
    @SuppressWarnings("unchecked")
    void answer(String value) {
        ((ValueCallback<String>) shadowWebView.getLastEvaluatedJavascriptCallback()).onReceiveValue(value);
        idle();
    }

    void typePin(String pin) {
        typePin(activity, pin);
    }

    static void typePin(Activity activity, String pin) {
        ChoosePinWidget widget = activity.findViewById(R.id.choose_pin_widget);
        ((EditText) widget.getInputView()).setText(pin);
        idle();
    }

    /** Types a wrong PIN and returns the PIN screen's title once it changes, or once the screen closes. */
    static String wrongPin(Activity activity) {
        TextView title = activity.findViewById(R.id.screen_title_pin);
        String before = title.getText().toString();
        typePin(activity, "0000");
        waitUntil(() -> !title.getText().toString().equals(before)
                || activity.findViewById(R.id.pin_screen).getVisibility() != View.VISIBLE);
        return title.getText().toString();
    }

    String pinTitle() {
        return ((TextView) activity.findViewById(R.id.screen_title_pin)).getText().toString();
    }

    boolean pinScreenOpen() {
        return activity.findViewById(R.id.pin_screen).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        click(activity.findViewById(id));
    }

    static void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** Runs the main looper until the condition holds; ASYNC handlers run on their own threads. */
    static void waitUntil(BooleanSupplier condition) {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 1000);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
