// Stand-in for the Qt app's C++ side, the other end of the Java natives: Robolectric shadows that
// keep each call in `calls` and print it as one line. Registered in robolectric.properties.
package qtside;

import com.mellalix.QtAdMob.YandexBanner;

import org.dreamdev.QtAdMob.QtAdMobActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QtSide {
    /** Each call as "name value id" ("sendConsent value"), in the order received. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void receive(String call) {
        calls.add(call);
        System.out.println("qt: " + call);
    }

    @Implements(YandexBanner.class)
    public static class Banner {
        @Implementation
        protected static void bannerError(int errorCode, int id) {
            receive("bannerError " + errorCode + " " + id);
        }

        @Implementation
        protected static void bannerEvent(int event, int id) {
            receive("bannerEvent " + event + " " + id);
        }

        @Implementation
        protected static void bannerRevenue(String revenue, int id) {
            receive("bannerRevenue " + revenue + " " + id);
        }
    }

    @Implements(QtAdMobActivity.class)
    public static class Activity extends ShadowActivity {
        @Implementation
        protected void sendConsent(int consent) {
            receive("sendConsent " + consent);
        }
    }
}
