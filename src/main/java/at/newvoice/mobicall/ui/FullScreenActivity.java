/*
 * Base activity that keeps the window's fullscreen flag in step with the boolean preference
 * "cbFullScreen". onCreate registers a preference listener and reads the value on a worker thread,
 * then applies it on the UI thread. onStart, onResume and preference changes reapply it, and
 * onDestroy unregisters the listener.
 */
package at.newvoice.mobicall.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.ui.base.OrientedActivity;

public abstract class FullScreenActivity extends OrientedActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Last known value of "cbFullScreen"; false until the background read finishes.
     */
    protected boolean m_bFullScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preference access runs off the UI thread, and only the window change is posted back with
        // runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                NApplication.getApplicationSharedPreferences().registerOnSharedPreferenceChangeListener(FullScreenActivity.this);
                m_bFullScreen = NApplication.getApplicationSharedPreferences().getBoolean("cbFullScreen", false);
                runOnUiThread(FullScreenActivity.this::setFullScreenProperty);
            }
        }
                .start();
    }

    @Override
    protected void onDestroy() {
        new Thread() {
            @Override
            public void run() {
                NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(FullScreenActivity.this);
            }
        }
                .start();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setFullScreenProperty();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFullScreenProperty();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored, so unrelated preference writes leave the window alone.
        if (TextUtils.equals(key, "cbFullScreen")) {
            m_bFullScreen = sharedPreferences.getBoolean(key, false);
            setFullScreenProperty();
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN to match m_bFullScreen; it touches the window, so it must run
     * on the UI thread.
     */
    protected void setFullScreenProperty() {
        if (m_bFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
