// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt). It serves no ads: it keeps
// the consent and reports initialization as complete, later on the main looper as the SDK does.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    /** The last consent given; the real SDK sends it with each request. */
    public static boolean userConsent = false;

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
