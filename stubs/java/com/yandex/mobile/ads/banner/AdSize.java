// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt): a banner's size in dp.
package com.yandex.mobile.ads.banner;

public class AdSize {
    public static final AdSize BANNER_320x50 = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A full-width banner of the standard height. */
    public static AdSize stickySize(int width) {
        return new AdSize(width, 50);
    }

    public static AdSize flexibleSize(int width, int height) {
        return new AdSize(width, height);
    }
}
