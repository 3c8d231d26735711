// Stand-in for the Kakao ad tracker's ViewCart event (the Kakao SDK is not served).
package com.kakao.ad.common.json;

public class ViewCart extends Event {
}
