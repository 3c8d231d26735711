// Stand-in for the Kakao ad tracker's Participation event (the Kakao SDK is not served).
package com.kakao.ad.common.json;

public class Participation extends Event {
}
