package com.mellalix.QtAdMob;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import org.dreamdev.QtAdMob.QtAdMobActivity;

import java.util.Timer;

/**
 * Shared state of the banners: the activity, the screen, the settings that the Qt side may
 * overwrite, and the logging and reporting helpers.
 */
public class Hlp {
    private static final String TAG = "QtAdMob";

    public static QtAdMobActivity mActivityInstance;

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float screenDensity = 1;
    /** The smaller screen side in dp, the width that AdSize takes. */
    public static int minRes = 0;

    public static int bSize = 0;
    public static int bH = 50;
    public static int destroy_banner_on_recreate = 0;
    public static boolean dbgLog = false;
    public static int m_showTimeLimit = 30000;
    public static long m_BannerTimeOut = 10000;
    public static long m_bannerImpressionTimeLimit = 5000;
    /** 0 turns the fast-load check off. */
    public static long y_minTimeFromRequest = 0;
    public static int yandex_bannerReloadAfterShowRate = 30;
    public static int bannerRecreateCondition = 1026;

    public static boolean wasTimeout = false;
    public static boolean wasNoImpression = false;
    public static String banner_ID = "";
    public static String banner_impression = "";
    /** Milliseconds the activity spent paused, subtracted from the show time. */
    public static long pauseDuration = 0;

    /** The banner's last rectangle, for the Qt side to read. */
    public static int bannerX = 0, bannerY = 0, bannerWidth = 0, bannerHeight = 0;

    public static void runOnUiThread(Runnable action) {
        mActivityInstance.runOnUiThread(action);
    }

    public static void getScreenSizes() {
        DisplayMetrics metrics = mActivityInstance.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
        minRes = (int) (Math.min(screenWidth, screenHeight) / screenDensity);
    }

    public static void saveBannerSizes(int x, int y, int width, int height) {
        bannerX = x;
        bannerY = y;
        bannerWidth = width;
        bannerHeight = height;
    }

    public static void clearTimer(Timer timer) {
        if (timer != null) timer.cancel();
    }

    public static void log(String s) {
        Log.d(TAG, s);
    }

    /** The analytics event. */
    public static void sendEvent(String name, Bundle params) {
        log("event " + name + " " + params);
    }

    public static void recordNoImpressionException() {
        recordException("banner shown with no impression");
    }

    public static void recordNullImpressionException() {
        recordException("banner impression with null data");
    }

    public static void recordMultyImpressionException() {
        recordException("banner impression repeated");
    }

    public static void recordYAdwTimeoutException() {
        recordException("banner rendering timeout");
    }

    public static void recordYAdwNoSpaceException() {
        recordException("banner has not enough space");
    }

    public static void recordYAdwException() {
        recordException("banner load failed");
    }

    /** A non-fatal report. */
    private static void recordException(String what) {
        Log.w(TAG, "non-fatal: " + what, new Exception(what));
    }
}
