// Stand-in for the Kakao ad tracker's AddToWishList event (the Kakao SDK is not served).
package com.kakao.ad.common.json;

public class AddToWishList extends Event {
    public String content_id;
}
