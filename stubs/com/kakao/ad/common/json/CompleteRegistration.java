// Stand-in for the Kakao ad tracker's CompleteRegistration event (the Kakao SDK is not served).
package com.kakao.ad.common.json;

public class CompleteRegistration extends Event {
}
