/*
 * Launches MainActivity under Robolectric and prints a text picture of its screen twice. The first
 * print comes right after setup. The second comes after the WebView's page-finished callback is
 * called by hand and the main looper has run. printScreen dumps the activity's decor view, and
 * every dialog still showing, through printViews, which walks the view tree depth first.
 */
package com.elrilio.android;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity under Robolectric as the launcher would, plays the WebView's
 * part as far as the page finishing its load, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, as a real launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);

        System.out.println("== " + activity.getString(R.string.app_name) + " started ==");
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl()
                + " (bridge \"Android\": " + shadowOf(webView).getJavascriptInterface("Android").getClass().getSimpleName() + ")");
        printScreen("While the page loads", activity);

        // Robolectric's WebView loads nothing, so the client's onPageFinished is called directly
        // with the URL the activity asked for.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // Runs the work that the page-finished handler posted to the main thread before the screen
        // is printed again.
        shadowOf(activity.getMainLooper()).idle();
        printScreen("After the page has loaded", activity);
    }

    private static void printScreen(String title, MainActivity activity) {
        System.out.println("-- " + title + " --");
        printViews(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialogs list can hold dialogs that have since closed, so only those still
            // showing are printed.
            if (dialog.isShowing()) {
                System.out.println("  Dialog:");
                printViews(dialog.getWindow().getDecorView(), "    ");
            }
        }
    }

    private static void printViews(View view, String indent) {
        // An invisible view returns before the recursion, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Ids above 0x7f000000 fall in the app's own resource range, which getResourceEntryName
        // can name; a view without such an id is printed only when it shows text.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + " #" + view.getResources().getResourceEntryName(view.getId()) + text);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
