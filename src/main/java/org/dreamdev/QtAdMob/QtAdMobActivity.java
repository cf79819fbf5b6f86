package org.dreamdev.QtAdMob;

import android.app.Activity;
import android.os.Bundle;

import com.mellalix.QtAdMob.Hlp;

/**
 * The app's activity. It registers itself with Hlp and counts the time it spends paused, which
 * the banners' show time leaves out.
 */
public class QtAdMobActivity extends Activity {
    private long pausedAt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Hlp.mActivityInstance = this;
        Hlp.getScreenSizes();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausedAt = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pausedAt != 0) Hlp.pauseDuration += System.currentTimeMillis() - pausedAt;
        pausedAt = 0;
    }

    /** Answered by the Qt side; 64 reports that the ad SDK is initialized. */
    public native void sendConsent(int consent);
}
