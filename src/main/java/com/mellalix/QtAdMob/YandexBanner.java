/*
 * Manages one banner view from the Yandex Mobile Ads SDK inside the activity's content view. It
 * creates or recreates the view, requests ads, shows the banner at a position, and hides it by
 * parking it far below the screen as GONE. Callers set the unit id, which creates the view on
 * first use, then call RequestBanner, then ShowAdBannerOnPos or ShowAdBanner, then HideAdBanner.
 * The SDK listener callbacks set the loaded, failed, response and impression flags that those
 * calls check. View work is posted to the activity's UI thread, while the flags, show-time
 * counters and timers are shared between those posts, Timer threads and the callbacks. Outcomes go
 * to native code through bannerEvent, bannerError and bannerRevenue, tagged with the banner id.
 */
package com.mellalix.QtAdMob;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class YandexBanner {

    private final Activity mActivityInstance;

    /**
     * Built on the UI thread by createBanner and replaced on every recreate, so the listener and
     * unit id must be applied again to each new instance.
     */
    private BannerAdView m_AdBannerView = null;
    private ViewGroup m_ViewGroup;

    private boolean m_IsAdBannerShowed = false;
    private boolean m_IsAdBannerLoaded = false;
    /**
     * Limits the 100 ms repositioning retry in ShowAdBannerOnPos to one run per load;
     * RequestBanner clears it.
     */
    private boolean m_IsAdBannerShowedAfterLoaded = false;
    /**
     * Set by a load success, a load failure or onLoadError; the timeout checker reports error 111
     * only while this is still false.
     */
    private boolean m_IsAdBannerWasResponse = false;
    /**
     * Cleared by createBanner when it detaches the old view, so the next RequestBanner attaches a
     * listener to the new one.
     */
    private boolean m_IsAdBannerListeners = false;
    private boolean m_IsAdBannerLoadFailed = false;
    private boolean m_IsAdBannerLoading = false;


    private int m_showCount = 0;
    /**
     * Accumulated visible milliseconds for the current ad; m_showTimeStart marks the start of the
     * running interval and is 0 while not counting.
     */
    private long m_showTime = 0;
    private long m_showTimeStart = 0;
    private int m_bannerId = 0;
    private int m_AdBannerWidth = 0;
    private int m_AdBannerHeight = 0;

    private int setted_x = 0;
    private int setted_y = 0;

    /**
     * Last position given to SetAdBannerPosition, which ShowAdBanner reuses.
     */
    private int save_x = 0;
    private int save_y = 0;

    /**
     * Screen size at the last layout; a difference makes SetAdBannerPositionWithoutSave install
     * fresh WRAP_CONTENT params so the view is measured again.
     */
    private int prev_screenWidth = 0;
    private int prev_screenHeight = 0;

    protected long lastBannerRequestTime = 0;
    /**
     * Forces the next RequestBanner past its early return and makes it build a new view. Set by a
     * null impression and by onLoadError when the error's bit is in bannerRecreateCondition.
     */
    public boolean needRecreate = false;
    Timer impressionTimer = null;

    Timer timeoutChecker = null;
    /**
     * wasTimeout survives until the late load or failure arrives, so that callback can send its
     * "after timeout" event.
     */
    boolean wasTimeout = false, recreated = false;
    String impressionStr = "";
    boolean wasCreated = false;
    boolean fastReload = false;

    private AdRequest adRequest;

    private String adBannerUnitId;
    
    /**
     * Both flags are checked because m_IsAdBannerLoadFailed is cleared only by a later successful
     * load.
     */
    public boolean IsAdBannerLoaded() {
        return m_IsAdBannerLoaded && !m_IsAdBannerLoadFailed;
    }
    
    public int GetAdBannerWidth() {
        return m_AdBannerWidth;
    }
    
    public int GetAdBannerHeight() {
        return m_AdBannerHeight;
    }

    /**
     * Writes a field on the Hlp class itself, so the limit RequestBanner compares against is the
     * same for every banner instance.
     */
    public void SetBannerShowTime(int adBannerShowTime) {
        Hlp.m_showTimeLimit = adBannerShowTime;
    }

    public YandexBanner(Activity mActivityInstance, int bannerId) {
        m_bannerId = bannerId;
        this.mActivityInstance = mActivityInstance;
        m_ViewGroup = mActivityInstance.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    long imp_showTime = 0;
    /**
     * Clears the loaded state at once. Then, on the UI thread, it detaches the old view and may
     * destroy it, builds a new view sized from Hlp.bSize, and adds it hidden and off-screen. It
     * applies the unit id on the first creation or on a recreate.
     */
    public void createBanner() {
        impressionStr = "";
        m_IsAdBannerLoaded = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                recreated = false;
                if (m_AdBannerView != null) {
                    recreated = true;
                    Hlp.sendEvent("y_banner_recreate", new Bundle());
                    m_AdBannerView.setBannerAdEventListener(null);
                    m_IsAdBannerListeners = false;
                    m_ViewGroup.removeView(m_AdBannerView);
                    // Bit 1 of destroy_banner_on_recreate destroys the old view and bit 2 drops
                    // the reference. For example, 3 does both, and 0 only detaches the view from
                    // the layout.
                    if ((Hlp.destroy_banner_on_recreate & 1) > 0) {
                        log("y_bnr destroy on recreate");
                        m_AdBannerView.destroy();
                    }
                    if ((Hlp.destroy_banner_on_recreate & 2) > 0) {
                        m_AdBannerView = null;
                    }
                }

                m_AdBannerView = new BannerAdView(mActivityInstance);
                m_AdBannerView.setLayoutParams(lp);
                prev_screenWidth = Hlp.screenWidth;
                prev_screenHeight = Hlp.screenHeight;

                // bSize 2 gives a sticky banner of width minRes, any other nonzero value gives a
                // flexible minRes by bH size, and 0 gives the fixed 320x50 size.
                if (Hlp.bSize == 2) {
                    m_AdBannerView.setAdSize(AdSize.stickySize(Hlp.minRes));
                } else if(Hlp.bSize != 0) {
                    m_AdBannerView.setAdSize(AdSize.flexibleSize(Hlp.minRes, Hlp.bH));
                } else {
                    m_AdBannerView.setAdSize(AdSize.BANNER_320x50);
                }

                // The very first creation counts as a recreate, so the stored unit id is applied
                // to the first view as well.
                if (!wasCreated) {
                    recreated = true;
                }
                wasCreated = true;
                // После первого заполнения или пересоздания устанавливаем АйДи
                m_ViewGroup.addView(m_AdBannerView);
                // The view stays GONE at y = 4 × screen height until it is shown;
                // SetAdBannerPositionWithoutSave treats that y as "parked" and records no size.
                m_AdBannerView.setVisibility(View.GONE);
                SetAdBannerPositionWithoutSave(setted_x, Hlp.screenHeight*4);
                if (recreated && adBannerUnitId != null) {
                    m_AdBannerView.setAdUnitId(adBannerUnitId);
                }
            }
        });
    }
    /**
     * The first call creates the view, which applies the id in its own post; later calls only set
     * the id on the current view.
     */
    public void SetAdBannerUnitId(String adBannerUnitId_)
    {
        adBannerUnitId = adBannerUnitId_;
        if (!wasCreated) createBanner();
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_AdBannerView.setAdUnitId(adBannerUnitId);
                }
            });
        }
    }

    /**
     * Refreshes the screen sizes before positioning, so the landscape and centring checks use the
     * current orientation.
     */
    public void SetAdBannerPosition(int x, int y)
    {
        save_x = x;
        save_y = y;
        Hlp.getScreenSizes();
        SetAdBannerPositionWithoutSave(x, y);
    }

    public void SetAdBannerPositionWithoutSave(int x, int y)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prev_screenWidth != Hlp.screenWidth || prev_screenHeight != Hlp.screenHeight) {
                    prev_screenWidth = Hlp.screenWidth;
                    prev_screenHeight = Hlp.screenHeight;
                    m_AdBannerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                int real_x = x;
                int width = Hlp.screenWidth;
                int height = Hlp.screenHeight;
                int our_width = m_AdBannerView.getWidth();

                // In landscape the requested x is replaced by the screen height. In portrait, a
                // measured banner narrower than the screen is centred: a screen 1080 wide and a
                // banner 960 wide give x = 60. An unmeasured view (width 0) keeps the requested x.
                if (width > height) {
                    real_x = height;
                } else if(width > our_width && our_width != 0) {
                    real_x = (width - our_width) / 2;
                }
                // Only real positions update the reported size and Hlp.saveBannerSizes; the parked
                // off-screen y is skipped.
                if (y != Hlp.screenHeight*4) {
                    log("y_bnr set pos " + real_x + "," + y + " " + our_width + "x" + m_AdBannerView.getHeight() + " s " + width + "x" + height);
                    m_AdBannerWidth = our_width;
                    m_AdBannerHeight = m_AdBannerView.getHeight();
                    Hlp.saveBannerSizes(real_x, y, our_width, m_AdBannerView.getHeight());
                }

                m_AdBannerView.setX(real_x);
                m_AdBannerView.setY(y);
            }
        });
    }

    public void ShowAdBanner()
    {
        ShowAdBannerOnPos(save_x, save_y);
    }

    /**
     * Logs only when Hlp.dbgLog is set; the tag shows whether the call runs on the main looper.
     */
    private void myLog(Object ... args) {
        if (!Hlp.dbgLog)
            return;
        String s = "b" + m_bannerId + ":";
        for (Object arg : args)
            s += " " + arg;
        Log.d("MyActivity " + (Looper.myLooper() == Looper.getMainLooper()), s);
    }
    /**
     * Does nothing until a load has succeeded. Otherwise it counts the show, starts show-time
     * counting, publishes the unit id and the last impression string to Hlp, and makes the view
     * visible at x,y.
     */
    public void ShowAdBannerOnPos(int x, int y)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!m_IsAdBannerLoaded) {
                    return;
                }
                log("y_bnr show at " + x + " " + y);
                m_showCount++;
                startShowTime();
                m_IsAdBannerShowed = true;
                imp_showTime = System.currentTimeMillis();
                Hlp.banner_ID = adBannerUnitId;
                Hlp.banner_impression = impressionStr;
                UpdVisibleBannerPos(x, y);
                // Не успевает показаться — повторяем обновление позиции через 100 мс
                if (!m_IsAdBannerShowedAfterLoaded) {
                    m_IsAdBannerShowedAfterLoaded = true;
                    Timer timer = new Timer("Timer");
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            myLog("y_bnr upd to " + x + " " + y);
                            UpdVisibleBannerPos(x, y);
                            // Cancelling after the single run lets the Timer's thread end.
                            timer.cancel();
                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * This runs on the UI thread, so the nested post inside SetAdBannerPositionWithoutSave runs
     * immediately. The position is therefore applied before the view becomes visible.
     */
    public void UpdVisibleBannerPos(int x, int y)
    {
        if(m_IsAdBannerLoaded && m_IsAdBannerShowed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SetAdBannerPosition(x, y);
                    m_AdBannerView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public boolean IsAdBannerShowed()
    {
        return m_IsAdBannerShowed && m_IsAdBannerLoaded;
    }

    /**
     * Acts only while the banner is shown and loaded. It adds the visible time so far and stops
     * counting, then parks and hides the view. It reloads at once if an impression arrived or a
     * recreate is pending. Otherwise it waits m_bannerImpressionTimeLimit ms, and if still no
     * impression has come, it reports error 100500 and requests a fresh view.
     */
    public void HideAdBanner()
    {
        if(m_IsAdBannerShowed && m_IsAdBannerLoaded) {
            m_IsAdBannerShowed = false;
            GetShowTime("hide");
            log("y_bnr hide " + m_showTime);
            m_showTimeStart = 0;
            // Zeroed because GetShowTime subtracts it from each interval, and the pause must not
            // count against the next show.
            Hlp.pauseDuration = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SetAdBannerPositionWithoutSave(setted_x, Hlp.screenHeight*4);
                    m_AdBannerView.setVisibility(View.GONE);
                    if (wasImpression || needRecreate) {
                        // With false, RequestBanner may still skip the load if the ad is within
                        // its show-time limit.
                        RequestBanner(false);
                    } else {
                        log("y_bnr no impress, wait");
                        Hlp.clearTimer(impressionTimer);
                        impressionTimer = new Timer("Timer");
                        impressionTimer.schedule(new TimerTask() {
                            @Override
                            public void run() { // Баннер не отобразился в нужное время
                                if (wasImpression || needRecreate) return;
                                log("y_bnr no Impress reload");
                                bannerError(100500, m_bannerId);
                                Hlp.wasNoImpression = true;
                                Hlp.recordNoImpressionException();
                                RequestBanner(true);
                            }
                        }, Hlp.m_bannerImpressionTimeLimit);
                    }
                }
            });
        }
    }
    /**
     * Skips the reload when all of these hold: it is not a first request, no recreate is pending,
     * the ad is loaded, its show time is within m_showTimeLimit, listeners are attached, and the
     * random early-reload draw failed. For example, with yandex_bannerReloadAfterShowRate 30, a
     * loaded ad that has had an impression is reloaded early in about 30% of calls.
     */
    public void RequestBanner(boolean firstRequest) {
        long showTime = GetShowTime("request");
        long requestTime = System.currentTimeMillis();
        int bannerTimeLimit = Hlp.m_showTimeLimit;
        // The early-reload draw is made only for a loaded ad that has been requested before and
        // has had an impression.
        boolean checkReload = m_IsAdBannerLoaded && lastRequest != 0 && wasImpression && 
                new Random().nextInt(100) < Hlp.yandex_bannerReloadAfterShowRate;
        if (!firstRequest && !needRecreate && m_IsAdBannerLoaded && showTime <= bannerTimeLimit &&
                !checkReload && m_IsAdBannerListeners) {
            return;
        }
        // Reported only when the reload really comes before the time limit.
        if (checkReload && showTime < bannerTimeLimit) {
            Hlp.sendEvent("y_banner_earlyReload_", new Bundle());
            log("y_bnr earlyReload");
        }

        impressionStr = "";
        bannerEvent(0, m_bannerId);

        // If neither load callback sets m_IsAdBannerWasResponse within m_BannerTimeOut ms, the
        // request is treated as error 111. The check runs on the UI thread, as the callbacks do.
        Hlp.clearTimer(timeoutChecker);
        timeoutChecker = new Timer("timeoutChecker");
        timeoutChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!m_IsAdBannerWasResponse) {
                            log("y_bnr timeout");
                            Hlp.wasTimeout = true;
                            wasTimeout = true;
                            onLoadError(111);
                        }
                    }
                });
            }
        }, Hlp.m_BannerTimeOut);
        Hlp.clearTimer(impressionTimer);
        impressionTimer = null;
        wasTimeout = false;
        // Cleared before the load is posted, so IsAdBannerLoaded reports false and the timeout
        // check waits for this request's response.
        m_IsAdBannerLoaded = false;
        m_IsAdBannerWasResponse = false;
        m_IsAdBannerShowedAfterLoaded = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // createBanner posts again, but from the UI thread that post runs at once, so the
                // new view exists before the listener is attached and loadAd is called.
                if (firstRequest || needRecreate) {
                    createBanner();
                    needRecreate = false;
                }
                if (!m_IsAdBannerListeners) {
                    setBannerAdEventListener();
                }
                log("y_bnr load " + adBannerUnitId + " " + (firstRequest?1:0));

                adRequest = new AdRequest.Builder().build();
                m_AdBannerView.loadAd(adRequest);
                // Used by onAdLoaded to measure load time, and by the early-reload check to
                // require a previous request.
                lastRequest = System.currentTimeMillis();
            }
        });
    }

    /**
     * Each BannerAdView needs its own listener; the flag set at the end stops RequestBanner from
     * attaching it again to the same view.
     */
    public void setBannerAdEventListener() {
        m_AdBannerView.setBannerAdEventListener(new BannerAdEventListener() {
            // A fresh load resets the show count and show time. A load faster than
            // y_minTimeFromRequest ms triggers one extra request with a new view. A second fast
            // load in a row is accepted, and every accepted load clears fastReload, so fast loads
            // add at most one request.
            @Override
            public void onAdLoaded() {
                // A new ad stays hidden unless the banner is currently meant to be shown.
                if (!m_IsAdBannerShowed) m_AdBannerView.setVisibility(View.GONE);
                needRecreate = false;
                m_IsAdBannerWasResponse = true;
                Hlp.clearTimer(timeoutChecker);
                timeoutChecker = null;
                long loadTime = System.currentTimeMillis() - lastRequest;
                log("y_bnr loaded " + loadTime + " " + (m_IsAdBannerShowed?1:0));
                if (wasTimeout) {
                    Hlp.sendEvent("y_banner_loaded_after_timeout", new Bundle());
                    wasTimeout = false;
                }
                m_showCount = 0;
                m_IsAdBannerLoaded = true;
                m_IsAdBannerLoading = false;
                m_IsAdBannerLoadFailed = false;
                // The new ad has had no impression yet, so HideAdBanner will wait for one before
                // reloading.
                wasImpression = false;
                if (loadTime < Hlp.y_minTimeFromRequest) {
                    log("y_bnr very fast load - possible cause of no impression" + (fastReload ? " - repeated" : ""));
                    if (!fastReload) {
                        fastReload = true;
                        Hlp.sendEvent("y_banner_very_fast_load", new Bundle());
                        // Returns before bannerEvent(1), so native code is never told about the
                        // discarded fast load.
                        RequestBanner(true);
                        return;
                    } else {
                        Hlp.sendEvent("y_banner_very_fast_load_repeat", new Bundle());
                        fastReload = false;
                    }
                } else {
                    fastReload = false;
                }
                m_showTime = 0;
                m_showTimeStart = 0;
                // If the banner is on screen, counting restarts at once for the new ad.
                if(m_IsAdBannerShowed) startShowTime();

                bannerEvent(1, m_bannerId);
            }

            @Override
            public void onAdFailedToLoad(final AdRequestError error) {
                int code = error.getCode();
                // Codes 3 and 4 are only logged; other failures are sorted by their description
                // text into separate records.
                if (code != 3 && code != 4) {
                    String dsc = error.getDescription();
                    if (dsc.contains("rendering failed with timeout")) {
                        log("y_bnr FAIL Render timeout");
                        Hlp.recordYAdwTimeoutException();
                    } else if (dsc.contains("there is not enough space to display")) {
                        log("y_bnr failed " + error.getCode() + ": " + dsc);
                        log("Screen: " + Hlp.screenWidth + "x" + Hlp.screenHeight + " " + Hlp.minRes + "x" + Hlp.bH + " " + Hlp.bSize + " " + Hlp.screenDensity);
                        Hlp.recordYAdwNoSpaceException();
                    } else {
                        log("y_bnr failed " + error.getCode() + ": " + dsc);
                        Hlp.recordYAdwException();
                    }
                } else {
                    log("y_bnr fail: " + code);
                }
                if (wasTimeout) {
                    Hlp.sendEvent("y_banner_failed_after_timeout", new Bundle());
                    wasTimeout = false;
                }
                // The shared failure path also silences the timeout checker.
                onLoadError(code);
            }

            @Override
            public void onLeftApplication() {
                log("y_bnr left");
                // Leaving the app and a click both report event 3 to native code.
                bannerEvent(3, m_bannerId);
            }

            @Override
            public void onAdClicked() {
                log("y_bnr click");
                bannerEvent(3, m_bannerId);
                // Called when the user has clicked on the ad.
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
                // Revenue is reported even for null data, as an empty string.
                bannerRevenue(impressionData != null ? impressionData.getRawData() : "", m_bannerId);
                log("y_bnr impress");
                // A second impression for the same load is recorded separately.
                if (wasImpression) {
                    Hlp.recordMultyImpressionException();
                }
                if (impressionData != null) {
                    wasImpression = true;
                    impressionStr = impressionData.getRawData();
                    Hlp.banner_impression = impressionStr;
                    Hlp.clearTimer(impressionTimer);
                    impressionTimer = null;
                } else {
                    bannerError(100501, m_bannerId);
                    Hlp.wasNoImpression = true;
                    Hlp.recordNullImpressionException();
                    needRecreate = true;
                }
                // Turns the show timestamp into elapsed time: shown at t and seen at t+1200 leaves
                // 1200 ms.
                imp_showTime = System.currentTimeMillis() - imp_showTime;
            }

            @Override
            public void onReturnedToApplication() {
                log("y_bnr return");
            }
        });
        m_IsAdBannerListeners = true;
    }

    boolean wasImpression = false;
    long lastRequest = 0;
    /**
     * Marks a response so the timeout check stays quiet, flags the failure, and may schedule a
     * recreate. For example, error 2 maps to 8, so a bannerRecreateCondition of 8 or 1032
     * recreates after it. Error 50 maps to no bit, and codes of 1000 or more, such as 100500, are
     * never checked.
     */
    public void onLoadError(int err) {
        bannerError(err, m_bannerId);
        m_IsAdBannerLoadFailed = true;
        wasImpression = false;
        m_IsAdBannerWasResponse = true;
        Hlp.clearTimer(timeoutChecker);
        timeoutChecker = null;
        boolean checkRecreate = false;
        if (Hlp.bannerRecreateCondition != 0 && err < 1000) {
            // Codes below 9 map to bit (err + 1), timeout (111) maps to bit 10
            int bit = err < 9 ? 1 << (err + 1) : (err == 111 ? 1024 : 0);
            checkRecreate = (bit & Hlp.bannerRecreateCondition) > 0;
        }
        if (checkRecreate)
            needRecreate = true;
    }

    /**
     * Folds the running interval, minus Hlp.pauseDuration, into the total and restarts the
     * interval; while not counting it just returns the total. For example, a total of 4000 with an
     * interval started 3000 ms ago and 500 paused gives 6500.
     */
    public long GetShowTime(String action) {
        if (m_showTimeStart != 0) {
            m_showTime += (System.currentTimeMillis() - m_showTimeStart - Hlp.pauseDuration);
            m_showTimeStart = System.currentTimeMillis();
        }
        return m_showTime;
    }
    /**
     * Counting starts only for a loaded ad and only if no interval is already running.
     */
    public void startShowTime() {
        if (m_IsAdBannerLoaded && m_showTimeStart == 0)
            m_showTimeStart = System.currentTimeMillis();
    }

    /**
     * Activity.runOnUiThread runs the action immediately when already on the UI thread, and
     * otherwise posts it.
     */
    private void runOnUiThread(Runnable action) {
        mActivityInstance.runOnUiThread(action);
    }

    public void log(String s) {
        Hlp.log("b"+m_bannerId+": "+s);
    }

    /**
     * Implemented in native code; each call carries m_bannerId so several banners can be told
     * apart.
     */
    private static native void bannerError(int errorCode, int id);
    private static native void bannerEvent(int event, int id);
    private static native void bannerRevenue(String revenue, int id);
}
