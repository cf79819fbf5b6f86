import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.mellalix.QtAdMob.Hlp;
import com.mellalix.QtAdMob.YandexBanner;
import com.mellalix.QtAdMob.YandexCommon;

import org.dreamdev.QtAdMob.QtAdMobActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import qtside.QtSide;

/**
 * Plays the Qt side once: starts the app, initializes the ad SDK, requests a banner, shows it once
 * it has loaded, then hides it. Inputs: -Dunit (the ad unit id), -Dx, -Dy, -Dconsent.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        QtAdMobActivity activity = Robolectric.buildActivity(QtAdMobActivity.class).setup().get();
        YandexCommon.initialize(activity, Integer.getInteger("consent", 0));
        YandexBanner banner = new YandexBanner(activity, 1);
        banner.SetAdBannerUnitId(System.getProperty("unit"));
        banner.SetAdBannerPosition(Integer.getInteger("x", 0), Integer.getInteger("y", 0));
        banner.RequestBanner(true);
        shadowOf(getMainLooper()).idle();
        if (QtSide.calls.contains("bannerEvent 1 1")) {
            banner.ShowAdBanner();
            Thread.sleep(200); // the banner places itself again after 100 ms
            shadowOf(getMainLooper()).idle();
        }
        System.out.println("IsAdBannerLoaded " + banner.IsAdBannerLoaded());
        System.out.println("IsAdBannerShowed " + banner.IsAdBannerShowed());
        System.out.println("GetAdBannerWidth " + banner.GetAdBannerWidth());
        System.out.println("GetAdBannerHeight " + banner.GetAdBannerHeight());
        System.out.println("place " + Hlp.bannerX + "," + Hlp.bannerY);
        banner.HideAdBanner();
        shadowOf(getMainLooper()).idle();
        System.out.println("native calls received: " + QtSide.calls);
    }
}
