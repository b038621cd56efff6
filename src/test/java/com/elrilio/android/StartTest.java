/*
 * Checks the first launch of the main activity. It loads the bundled web app from the assets,
 * registers the JavaScript bridge under the name Android and keeps the PIN screen hidden. It also
 * shows a preparing dialog, which the WebView client dismisses once the page has finished loading.
 */
package com.elrilio.android;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrilio.android.controller.ElrilioWebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsTheWebAppWithTheBridgeAndClosesThePreparingDialogOnceLoaded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);

        assertEquals("file:///android_asset/webapp/index.html", shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getJavascriptInterface("Android") instanceof ElrilioWebAppInterface);
        assertEquals(View.GONE, activity.findViewById(R.id.pin_screen).getVisibility());

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The dialog comes from the material-dialogs library, so its message is found through that
        // library's content view id.
        TextView content = progress.findViewById(com.afollestad.materialdialogs.R.id.md_content);
        assertEquals(activity.getString(R.string.DIALOG_TITLE_PREPARE_WEB_APP), content.getText().toString());

        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself to simulate
        // the end of loading.
        shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
        assertFalse(progress.isShowing());
    }
}
