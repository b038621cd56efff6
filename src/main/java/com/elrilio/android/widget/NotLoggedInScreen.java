/*
 * Shows a placeholder for a user who is not logged in. init inflates the not_logged_in layout into
 * this frame, fills the app name into the message and button texts, then binds the button so a
 * click runs openApp, which forwards to the public callback. open and hide only switch the
 * visibility between VISIBLE and GONE.
 */
package com.elrilio.android.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elrilio.android.R;

public class NotLoggedInScreen extends FrameLayout {

    public NotLoggedInScreen(@NonNull Context context) {
        super(context);
        init();
    }

    public NotLoggedInScreen(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotLoggedInScreen(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Context context = getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.not_logged_in, this, false);
        addView(root);

        // Fill the app name into the texts
        String appName = context.getString(R.string.app_name);
        TextView textView = findViewById(R.id.please_log_in_text);
        textView.setText(context.getString(R.string.AUTOFILL_PLEASE_LOG_IN, appName));
        Button openAppButton = findViewById(R.id.open_app_btn);
        openAppButton.setText(context.getString(R.string.OPEN_APP, appName));

        // Binding must come after addView, because the binder looks up open_app_btn in this view's
        // hierarchy.
        ButterKnife.bind(this);
    }

    public void openApp() {
        // Expects callback to be assigned before the button is clicked.
        callback.openApp();
    }

    public Callback callback;

    public void open() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }


    public interface Callback {
        void openApp();
    }
}
