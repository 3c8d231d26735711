// Stand-in for the Kakao ad tracker's SignUp event (the Kakao SDK is not served).
package com.kakao.ad.common.json;

public class SignUp extends Event {
}
