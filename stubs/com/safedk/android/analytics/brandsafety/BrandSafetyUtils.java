// Stand-in for SafeDK's BrandSafetyUtils (an ad-SDK monitor, not served): ad clicks are not monitored here.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
    }
}
