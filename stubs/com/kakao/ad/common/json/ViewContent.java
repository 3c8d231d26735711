// Stand-in for the Kakao ad tracker's ViewContent event (the Kakao SDK is not served).
package com.kakao.ad.common.json;

public class ViewContent extends Event {
    public String content_id;
}
