// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt): see MobileAds.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
