/*
 * Drives the live module through its JS methods and the player activity it starts. play launches
 * IxmeRioPlayerActivity, which the test builds from the started intent. Calls the page makes
 * through its JavaScript interface become module events, and the module's alert replies are
 * evaluated in the player's WebView as commands. Helpers build JS maps, fetch the page's interface
 * and read the last script sent to the page.
 */
package com.galbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.PopupWindow;

import com.facebook.react.bridge.WritableNativeMap;
import com.galbenex.custom_module.DamoaLiveModule;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import cloud.ixmerio.sdk.IxmeRioAppInterface;
import cloud.ixmerio.sdk.IxmeRioPlayerActivity;
import cloud.ixmerio.sdk.R;

public class DamoaLiveModuleTest extends ReactHostTest {
    private DamoaLiveModule live() {
        return module(DamoaLiveModule.class);
    }

    /** A JS object of string values, or of a message and a success flag. */
    private static WritableNativeMap map(String... keysAndValues) {
        // Arguments alternate key and value; "success" is stored as a boolean and any other key as
        // a string, so ("message", "Sold out", "success", "false") gives a string and false.
        WritableNativeMap map = new WritableNativeMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i].equals("success")) {
                map.putBoolean("success", Boolean.parseBoolean(keysAndValues[i + 1]));
            } else {
                map.putString(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    /** JS plays the campaign; the system opens the player it started. */
    private IxmeRioPlayerActivity play(String... campaign) throws Exception {
        call(live(), "play", (Object) map(campaign));
        Intent started = shadowOf(app).getNextStartedActivity();
        // Robolectric records the started intent without launching it, so the test builds the
        // player from that intent to give it the same extras.
        return Robolectric.buildActivity(IxmeRioPlayerActivity.class, started).setup().get();
    }

    private static IxmeRioAppInterface page(IxmeRioPlayerActivity player) {
        // Calling this interface's methods directly stands in for script on the player page.
        return (IxmeRioAppInterface) shadowOf(player.getWebView()).getJavascriptInterface("IxmeRioAppInterface");
    }

    private static String lastToPage(IxmeRioPlayerActivity player) {
        return shadowOf(player.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void playOpensThePlayerWithTheCampaignAndCloseClosesIt() throws Exception {
        IxmeRioPlayerActivity player = play("campaignAccessKey", "ak1", "campaignKey", "ck1", "accessToken", "tk1");
        // The campaign access key, campaign key and token reach the loaded page as the ak, ck and
        // tk query parameters.
        Uri url = Uri.parse(shadowOf(player.getWebView()).getLastLoadedUrl());
        assertEquals(List.of("ak1", "ck1", "tk1"), List.of(url.getQueryParameter("ak"), url.getQueryParameter("ck"), url.getQueryParameter("tk")));

        // close resolves at once, but the player only finishes once the main looper runs.
        assertEquals(true, resolve(live(), "close"));
        idle(0);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playPreviewShowsThePopupAndEmitsItsClick() throws Exception {
        call(live(), "playPreview", (Object) map("campaignAccessKey", "ak1", "campaignKey", "ck2"));
        idle(0);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Clicking the popup's preview view emits clickPreview with no data.
        popup.getContentView().findViewById(R.id.preview).performClick();
        assertEquals(List.of("DamoaLiveModule_clickPreview null"), events());
    }

    @Test
    public void thePlayersCallsBecomeTheModulesEvents() throws Exception {
        IxmeRioAppInterface page = page(play("campaignAccessKey", "ak1", "campaignKey", "ck1"));
        page.DOWNLOAD_COUPON("coupon7");
        page.CUSTOM_ACTION("{\"id\":\"a1\",\"type\":\"quiz\",\"payload\":\"q1\"}");
        page.SET_USER_NAME("{\"userId\":\"u1\",\"userName\":\"Kim\"}");
        page.NAVIGATION("https://mall.test/item/1");
        // The page's calls are delivered as events once the looper runs, in the order they were
        // made.
        idle(500);
        assertEquals(List.of("DamoaLiveModule_couponId {couponId=coupon7}", "DamoaLiveModule_customAction {id=a1, type=quiz, payload=q1}",
                "DamoaLiveModule_changeUserName {userId=u1, userName=Kim}", "DamoaLiveModule_url {url=https://mall.test/item/1}"), events());
    }

    @Test
    public void theRepliesAnswerThePlayer() throws Exception {
        IxmeRioPlayerActivity player = play("campaignAccessKey", "ak1", "campaignKey", "ck1");
        page(player).DOWNLOAD_COUPON("coupon7");
        idle(0);
        String before = lastToPage(player);
        call(live(), "showIxmeRioCouponAlert", (Object) map("message", "Downloaded"));
        idle(0);
        // Without a success key the reply sends nothing to the page: the last evaluated script is
        // still the same object.
        assertSame(before, lastToPage(player));
        call(live(), "showIxmeRioCouponAlert", (Object) map("message", "Downloaded", "success", "true"));
        idle(0);
        // The result payload echoes couponId coupon7 from the earlier DOWNLOAD_COUPON, with
        // couponStatus KEEP and alertType ALERT.
        assertEquals("window.onReceiveIxmerioCommand({\"command\":\"DOWNLOAD_COUPON_RESULT\",\"payload\":{\"success\":true,"
                + "\"message\":\"Downloaded\",\"couponStatus\":\"KEEP\",\"alertType\":\"ALERT\",\"couponId\":\"coupon7\"}})", lastToPage(player));

        page(player).CUSTOM_ACTION("{\"id\":\"a1\",\"type\":\"quiz\",\"payload\":\"q1\"}");
        idle(0);
        call(live(), "showIxmeRioCustomActionAlert", (Object) map("message", "Sold out", "success", "false"));
        idle(0);
        // The custom-action reply carries the id a1 of the pending action in place of a couponId.
        assertEquals("window.onReceiveIxmerioCommand({\"command\":\"CUSTOM_ACTION_RESULT\",\"payload\":{\"success\":false,"
                + "\"message\":\"Sold out\",\"couponStatus\":\"KEEP\",\"alertType\":\"ALERT\",\"id\":\"a1\"}})", lastToPage(player));
    }
}
