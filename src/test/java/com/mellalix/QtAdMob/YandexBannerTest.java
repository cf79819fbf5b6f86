/*
 * Drives YandexBanner inside a Robolectric activity and checks the native calls it makes, which
 * the QtSide shadows record as strings in QtSide.calls, together with the BannerAdView it keeps in
 * the activity's content. setUp resets the shared Hlp settings and builds a new activity and
 * banner with unit id "R-M-1" for each test. BannerAdView posts its callbacks to the main looper,
 * so a test runs idle() after each request, show or click before it asserts. Reflection reads the
 * view's private listener, so tests can fire ad callbacks by hand.
 */
package com.mellalix.QtAdMob;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;

import org.dreamdev.QtAdMob.QtAdMobActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import qtside.QtSide;

/** The Qt side's calls as the example makes them; the natives read from the Qt-side stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YandexBannerTest {
    /**
     * The last number in each call is the id 1 given to the constructor; event 0 follows a request
     * and event 1 a successful load.
     */
    private static final String LOADED = "bannerEvent 1 1", REQUESTED = "bannerEvent 0 1";

    private ActivityController<QtAdMobActivity> controller;
    private QtAdMobActivity activity;
    private YandexBanner banner;

    @Before
    public void setUp() {
        // Robolectric keeps one class loader across tests: static state starts anew here.
        QtSide.calls.clear();
        // These values equal Hlp's initial ones, so a test that shortens a limit does not carry it
        // into the next test.
        Hlp.m_showTimeLimit = 30000;
        Hlp.m_BannerTimeOut = 10000;
        Hlp.m_bannerImpressionTimeLimit = 5000;
        Hlp.y_minTimeFromRequest = 0;
        Hlp.yandex_bannerReloadAfterShowRate = 30;
        Hlp.pauseDuration = 0;
        // setup() runs onCreate, so Hlp already holds this activity and its screen sizes when the
        // banner is built.
        controller = Robolectric.buildActivity(QtAdMobActivity.class).setup();
        activity = controller.get();
        banner = new YandexBanner(activity, 1);
        banner.SetAdBannerUnitId("R-M-1");
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void load() {
        banner.RequestBanner(true);
        idle();
    }

    /**
     * The first idle delivers the impression posted when the view turns visible; the second runs
     * what the delayed placement posted during the sleep.
     */
    private void show() throws InterruptedException {
        banner.SetAdBannerPosition(0, 400);
        banner.ShowAdBanner();
        idle();
        Thread.sleep(200); // the banner is placed again after 100 ms
        idle();
    }

    private BannerAdView view() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Asserting a single child also checks that replacing a view never leaves the old one in
        // the content.
        assertEquals(1, content.getChildCount());
        return (BannerAdView) content.getChildAt(0);
    }

    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, so type must be the
        // declaring class, not a subclass.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private BannerAdEventListener listener() throws Exception {
        return (BannerAdEventListener) get(BannerAdView.class, view(), "listener");
    }

    private static List<String> reports() {
        // Hlp.recordException logs at WARN under "QtAdMob" with an Exception carrying the report
        // text; this returns those texts in order.
        return ShadowLog.getLogsForTag("QtAdMob").stream().filter(l -> l.type == Log.WARN)
                .map(l -> l.throwable.getMessage()).collect(Collectors.toList());
    }

    @Test
    public void startCreatesTheAppFromTheManifestAndRegistersTheActivity() {
        assertEquals(MultidexQtApp.class, RuntimeEnvironment.getApplication().getClass());
        assertSame(activity, Hlp.mActivityInstance);
        // At density 1 the 320 by 470 px screen gives minRes = min(320, 470) / 1 = 320 dp.
        assertEquals(List.of(320, 470, 320), List.of(Hlp.screenWidth, Hlp.screenHeight, Hlp.minRes));
    }

    @Test
    public void initializeGrantsConsentFor1And3AndRunsOnce() throws Exception {
        Field wasInited = YandexCommon.class.getDeclaredField("wasInited");
        wasInited.setAccessible(true);
        for (int consent : new int[] {1, 2, 3}) {
            // The flag is cleared each round so the first call initializes; the second call, with
            // consent 1, must leave the consent unchanged, so consent 2 ends false and each round
            // sends exactly one "sendConsent 64".
            wasInited.setBoolean(null, false);
            MobileAds.setUserConsent(false);
            YandexCommon.initialize(activity, consent);
            YandexCommon.initialize(activity, 1);
            idle();
            assertEquals("consent " + consent, consent != 2, MobileAds.userConsent);
        }
        assertEquals(List.of("sendConsent 64", "sendConsent 64", "sendConsent 64"), QtSide.calls);
    }

    @Test
    public void unitIdGoesToOneHiddenParkedViewThenToThatSameView() throws Exception {
        BannerAdView view = view();
        assertEquals(View.GONE, view.getVisibility());
        // Parked four screen heights down, well below the visible area.
        assertEquals(Hlp.screenHeight * 4, view.getY(), 0);
        assertEquals("R-M-1", get(BannerAdView.class, view, "adUnitId"));
        banner.SetAdBannerUnitId("R-M-2");
        assertSame(view, view());
        assertEquals("R-M-2", get(BannerAdView.class, view, "adUnitId"));
    }

    @Test
    public void requestReportsEvent0ThenLoadsANewViewWithTheId() {
        BannerAdView first = view();
        load();
        assertEquals(List.of(REQUESTED, LOADED), QtSide.calls);
        assertTrue(banner.IsAdBannerLoaded());
        assertNotSame(first, view());
    }

    @Test
    public void requestSkipsALoadedBannerUnlessFirstOrRecreating() {
        load();
        QtSide.calls.clear();
        // A banner that has loaded is not requested again when first is false; needRecreate or
        // first set to true brings a new request.
        banner.RequestBanner(false);
        assertEquals(List.of(), QtSide.calls);
        banner.needRecreate = true;
        BannerAdView old = view();
        banner.RequestBanner(false);
        idle();
        assertNotSame(old, view());
        banner.RequestBanner(true);
        idle();
        assertEquals(List.of(REQUESTED, LOADED, REQUESTED, LOADED), QtSide.calls);
    }

    @Test
    public void setBannerShowTimeLetsARequestReloadAShownBanner() throws Exception {
        Hlp.yandex_bannerReloadAfterShowRate = 0;
        load();
        show();
        // With rate 0 and one second of showing, RequestBanner(false) still sends nothing until
        // SetBannerShowTime(0) is called.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        QtSide.calls.clear();
        banner.RequestBanner(false);
        assertEquals(List.of(), QtSide.calls);
        banner.SetBannerShowTime(0);
        banner.RequestBanner(false);
        idle();
        assertEquals(List.of(REQUESTED, LOADED), QtSide.calls);
    }

    @Test
    public void noAnswerWithinTheTimeOutIsError111AndARecreation() throws Exception {
        Hlp.m_BannerTimeOut = 50;
        banner.RequestBanner(true);
        // destroy() clears the listener, so no callback ever arrives and only the 50 ms limit can
        // end the wait.
        view().destroy(); // the ad service never answers
        Thread.sleep(300);
        idle();
        assertEquals(List.of(REQUESTED, "bannerError 111 1"), QtSide.calls);
        assertTrue(banner.needRecreate);
    }

    @Test
    public void aVeryFastLoadAsksOnceMoreAndTheSecondIsAccepted() {
        // The load ends within the same idle, well under 1000 ms, so the banner asks once more and
        // accepts the second result: two event 0 calls, one event 1.
        Hlp.y_minTimeFromRequest = 1000;
        load();
        assertEquals(List.of(REQUESTED, REQUESTED, LOADED), QtSide.calls);
    }

    @Test
    public void showPlacesTheLoadedBannerAndKeepsItsSize() throws Exception {
        banner.ShowAdBanner();
        assertFalse(banner.IsAdBannerShowed());
        load();
        show();
        assertEquals(View.VISIBLE, view().getVisibility());
        assertEquals(400, view().getY(), 0);
        assertTrue(banner.IsAdBannerShowed());
        // A 320 by 50 dp banner at density 1 measures 320 by 50 px.
        assertEquals(List.of(320, 50), List.of(banner.GetAdBannerWidth(), banner.GetAdBannerHeight()));
        assertEquals(List.of(0, 400, 320, 50), List.of(Hlp.bannerX, Hlp.bannerY, Hlp.bannerWidth, Hlp.bannerHeight));
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp")
    public void portraitCentresAndLandscapeStartsAtTheHeightAndParkingIsNotSaved() throws Exception {
        load();
        show();
        // On a 400 dp wide screen the 320 dp banner is centred: (400 - 320) / 2 = 40.
        assertEquals(40, view().getX(), 0);
        banner.HideAdBanner();
        // Hiding parks the view, but Hlp still holds the shown place 40, 400.
        assertEquals(List.of(40, 400), List.of(Hlp.bannerX, Hlp.bannerY));
        RuntimeEnvironment.setQualifiers("w600dp-h400dp");
        banner.SetAdBannerPosition(0, 100);
        // In landscape, 600 by 400 dp, x becomes 400, the screen's height in dp.
        assertEquals(400, view().getX(), 0);
        idle();
    }

    @Test
    public void hideAfterAnImpressionParksAndReloads() throws Exception {
        Hlp.yandex_bannerReloadAfterShowRate = 100;
        load();
        show();
        QtSide.calls.clear();
        banner.HideAdBanner();
        idle();
        assertFalse(banner.IsAdBannerShowed());
        assertEquals(View.GONE, view().getVisibility());
        assertEquals(Hlp.screenHeight * 4, view().getY(), 0);
        assertEquals(List.of(REQUESTED, LOADED), QtSide.calls);
    }

    @Test
    public void hideWithNoImpressionGivesError100500AndANewView() throws Exception {
        Hlp.m_bannerImpressionTimeLimit = 50;
        load();
        // Hiding before any idle keeps the impression from running, so after the 50 ms limit the
        // banner reports 100500 and loads a new view.
        banner.ShowAdBanner();
        banner.HideAdBanner();
        QtSide.calls.clear();
        Thread.sleep(300);
        idle();
        assertEquals(List.of("bannerError 100500 1", REQUESTED, LOADED), QtSide.calls);
    }

    @Test
    @Config(qualifiers = "w300dp-h500dp")
    public void failuresAreSortedByDescriptionAndCodes3And4OnlyLogged() throws Exception {
        // The view's parent is 300 px wide and the banner needs 320, so this load fails with code
        // 1, shown as "bannerError 1 1".
        load(); // a 320 dp banner on a 300 dp screen
        BannerAdEventListener listener = listener();
        listener.onAdFailedToLoad(new AdRequestError(5, "ad rendering failed with timeout"));
        listener.onAdFailedToLoad(new AdRequestError(6, "bad response"));
        listener.onAdFailedToLoad(new AdRequestError(3, "bad response"));
        listener.onAdFailedToLoad(new AdRequestError(4, "bad response"));
        // The reports follow the descriptions: "not enough space" for code 1, "timeout" for code
        // 5, other text for code 6; codes 3 and 4 are only sent to the Qt side.
        assertEquals(List.of("banner has not enough space", "banner rendering timeout", "banner load failed"), reports());
        assertEquals(List.of(REQUESTED, "bannerError 1 1", "bannerError 5 1", "bannerError 6 1",
                "bannerError 3 1", "bannerError 4 1"), QtSide.calls);
        assertFalse(banner.IsAdBannerLoaded());
    }

    @Test
    public void onlyErrors0And111RecreateByDefault() {
        // Of these codes, only 0 and 111 set needRecreate.
        for (int err : new int[] {0, 111, 2, 8, 9, 500, 1000, 1024}) {
            banner.needRecreate = false;
            banner.onLoadError(err);
            assertEquals("error " + err, err == 0 || err == 111, banner.needRecreate);
        }
    }

    @Test
    public void impressionsReportRevenueAndNullDataIsError100501() throws Exception {
        load();
        show();
        String raw = "{\"adUnitId\":\"R-M-1\"}";
        // Index 2 follows the REQUESTED and LOADED calls; the raw JSON is passed unchanged and
        // also kept in Hlp.banner_impression.
        assertEquals("bannerRevenue " + raw + " 1", QtSide.calls.get(2));
        assertEquals(raw, Hlp.banner_impression);
        listener().onImpression(new ImpressionData(raw));
        assertEquals(List.of("banner impression repeated"), reports());
        listener().onImpression(null);
        // Null impression data sends an empty revenue string, then error 100501.
        assertEquals(List.of("bannerRevenue  1", "bannerError 100501 1"), QtSide.calls.subList(4, 6));
        assertTrue(banner.needRecreate);
    }

    @Test
    public void aClickAndLeavingTheAppAreEvent3() {
        load();
        // The click posts onAdClicked and then onLeftApplication, and each becomes event 3.
        view().performClick();
        idle();
        assertEquals(List.of(REQUESTED, LOADED, "bannerEvent 3 1", "bannerEvent 3 1"), QtSide.calls);
    }

    @Test
    public void showTimeLeavesOutPausesAndASecondShowKeepsTheClock() throws Exception {
        load();
        show();
        long before = banner.GetShowTime("test");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // A second ShowAdBanner on a shown banner keeps the original start time.
        banner.ShowAdBanner();
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        controller.resume();
        assertEquals(2000, Hlp.pauseDuration);
        // Seven seconds pass in total; the 2000 ms pause is left out, so the show time grows by
        // 5000.
        assertEquals(before + 5000, banner.GetShowTime("test"));
    }
}
