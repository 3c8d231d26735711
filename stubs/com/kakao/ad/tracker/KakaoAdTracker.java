// Stand-in for the Kakao ad tracker (an ad service; its SDK is not served): it logs each event it is
// sent, with the event's fields, under the tag "KakaoAdTracker", instead of sending it to Kakao.
package com.kakao.ad.tracker;

import android.util.Log;

import com.kakao.ad.common.json.Event;

public class KakaoAdTracker {
    private static final KakaoAdTracker INSTANCE = new KakaoAdTracker();

    public static KakaoAdTracker getInstance() {
        return INSTANCE;
    }

    public void sendEvent(Event event) {
        Log.i("KakaoAdTracker", String.valueOf(event));
    }
}
