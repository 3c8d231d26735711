/*
 * Checks that each pixel method reaches the Kakao tracker with its fields. The test reads what the
 * tracker logged under the KakaoAdTracker tag from Robolectric's ShadowLog, in call order.
 */
package com.galbenex;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyArray;
import com.galbenex.custom_module.KakaoPixelModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class KakaoPixelModuleTest extends ReactHostTest {
    private static List<String> tracked() {
        List<String> events = new ArrayList<>();
        // Each log message is one tracked event.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KakaoAdTracker")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void eachEventReachesTheTrackerWithItsFields() throws Exception {
        KakaoPixelModule pixel = module(KakaoPixelModule.class);
        call(pixel, "completeRegistration", "t");
        call(pixel, "search", "t", "shoes");
        call(pixel, "viewContent", "t", "c1");
        call(pixel, "addToCart", "t", "c2");
        call(pixel, "addToWishList", "t", "c3");
        call(pixel, "viewCart", "t");
        // A third line without an id is not counted.
        call(pixel, "purchase", "t", JavaOnlyArray.of("a", "b", "c"), JavaOnlyArray.of(3, 1, 2), JavaOnlyArray.of(1000, 500, 700),
                JavaOnlyArray.of("1", "2"));
        call(pixel, "participation", "t");
        call(pixel, "signUp", "t");
        // Each product's price is quantity times unit price: 3 × 1000 = 3000 and 1 × 500 = 500.
        // The totals are 4 items and 3500, and c is left out because only two ids were passed.
        assertEquals(List.of(
                "CompleteRegistration{tag=t}",
                "Search{search_string=shoes, tag=t}",
                "ViewContent{content_id=c1, tag=t}",
                "AddToCart{content_id=c2, tag=t}",
                "AddToWishList{content_id=c3, tag=t}",
                "ViewCart{tag=t}",
                "Purchase{products=[Product{id=1, name=a, quantity=3, price=3000.0}, Product{id=2, name=b, quantity=1, price=500.0}], "
                        + "currency=KRW, total_quantity=4, total_price=3500.0, tag=t}",
                "Participation{tag=t}",
                "SignUp{tag=t}"), tracked());
    }
}
