/*
 * Initializes the Yandex Mobile Ads SDK on the UI thread. Consent codes 1 and 3 grant user consent
 * before the SDK starts, and when initialization completes, code 64 is sent to the activity's
 * sendConsent. wasInited is set inside the posted runnable, so it blocks only calls made after
 * that runnable has run.
 */
package com.mellalix.QtAdMob;

import android.os.Looper;
import android.util.Log;

import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import org.dreamdev.QtAdMob.QtAdMobActivity;

public class YandexCommon {

    static private boolean wasInited = false;

    public static void initialize(QtAdMobActivity activityInstance, final int consent) {
        if (wasInited) return;
        Hlp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Hlp.log("yandex: consent " + consent);
                if (consent == 1 || consent == 3) {
                    MobileAds.setUserConsent(true);
                }
                Log.d("yandex : " + " " + (Looper.myLooper() == Looper.getMainLooper()), "MobileAds initialize");
                MobileAds.initialize(activityInstance, new InitializationListener() {
                    @Override
                    public void onInitializationCompleted() {
                        Hlp.log("yandex: onInitializationCompleted");
                        Hlp.mActivityInstance.sendConsent(64);
                    }
                });
                wasInited = true;
            }
        });
    }
}
