/*
 * Builds its only view in code, a centred, padded TextView showing the intent's message extra, and
 * reads the isVersionError extra once in onCreate so that Back can decide between a normal back
 * step and closing the task.
 */
package com.allenix.allenix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the message that AllenixApp.showError passes. After a version error the app cannot be
 * used, so Back closes the whole app instead of returning to it.
 */
public class ErrorActivity extends Activity {

    private boolean mIsVersionError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsVersionError = getIntent().getBooleanExtra("isVersionError", false);
        TextView messageView = new TextView(this);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(48, 48, 48, 48);
        messageView.setTextSize(20);
        messageView.setText(getIntent().getStringExtra("message"));
        setContentView(messageView);
    }

    @Override
    public void onBackPressed() {
        if (mIsVersionError) {
            // finishAffinity also finishes the activities below this one in the same task, so
            // nothing of the app is left to return to.
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}
