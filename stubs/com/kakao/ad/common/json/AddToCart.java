// Stand-in for the Kakao ad tracker's AddToCart event (the Kakao SDK is not served).
package com.kakao.ad.common.json;

public class AddToCart extends Event {
    public String content_id;
}
