// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt). It fetches no ad: a load
// succeeds once an ad unit id is set and the ad fits in its parent, the first showing of a loaded
// ad is its impression, and a click leaves the app. Callbacks come later on the main looper.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class BannerAdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private BannerAdEventListener listener;
    private boolean loaded = false;
    private boolean impressed = false;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        later(() -> {
            View parent = (View) getParent();
            if (adUnitId == null) {
                listener.onAdFailedToLoad(new AdRequestError(2, "Ad unit id is not set"));
            } else if (parent != null && px(adSize.width) > parent.getWidth()) {
                listener.onAdFailedToLoad(new AdRequestError(1,
                        "Ad was not displayed: there is not enough space to display ad"));
            } else {
                loaded = true;
                impressed = false;
                listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) return;
        later(() -> {
            if (loaded && !impressed && getVisibility() == VISIBLE) {
                impressed = true;
                listener.onImpression(new ImpressionData("{\"adUnitId\":\"" + adUnitId + "\"}"));
            }
        });
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        later(() -> {
            listener.onAdClicked();
            listener.onLeftApplication();
        });
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(px(adSize.width), px(adSize.height));
    }

    private int px(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Runs the callback on the main looper, unless the listener is gone by then. */
    private void later(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) callback.run();
        });
    }
}
