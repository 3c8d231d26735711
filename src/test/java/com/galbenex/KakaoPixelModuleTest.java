package com.galbenex;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.galbenex.custom_module.KakaoPixelModule;
import com.galbenex.custom_package.KakaoPackage;
import com.jalroLia.service.NotificationStepService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KakaoPixelModuleTest {
    @Test
    public void purchaseReachesTracker() {
        Context context = RuntimeEnvironment.getApplication();
        KakaoPixelModule module = (KakaoPixelModule) new KakaoPackage().createNativeModules(new ReactApplicationContext(context)).get(0);
        module.purchase("t", JavaOnlyArray.of("a", "b"), JavaOnlyArray.of(3, 1), JavaOnlyArray.of(1000, 500), JavaOnlyArray.of("1", "2"));
        String msg = ShadowLog.getLogsForTag("KakaoAdTracker").get(0).msg;
        System.out.println(msg);
        NotificationStepService service = Robolectric.buildService(NotificationStepService.class).create().startCommand(0, 1).get();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Notification n = org.robolectric.Shadows.shadowOf(nm).getNotification(8301);
        assertEquals(R.drawable.ic_stat_notification, n.getSmallIcon().getResId());
        System.out.println(context.getResources().getResourceName(R.drawable.ic_stat_notification));
    }
}
