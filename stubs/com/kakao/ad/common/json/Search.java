// Stand-in for the Kakao ad tracker's Search event (the Kakao SDK is not served).
package com.kakao.ad.common.json;

public class Search extends Event {
    public String search_string;
}
