/*
 * Reports purchase, cart and sign-up conversions from JS to the conversion-tracking SDK through
 * static NTrackerExt calls. purchase and addToCart share makeItems, which turns four parallel
 * arrays into conversion items, while signUp sends only an amount.
 */
package com.galbenex.custom_module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.navercorp.ntracker.ntrackersdk.NTrackerConversionEvent;
import com.navercorp.ntracker.ntrackersdk.NTrackerConversionItem;
import com.navercorp.ntracker.ntrackersdk.NTrackerExt;

public class Ntracker extends ReactContextBaseJavaModule {
    public Ntracker(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public String getName() {
        return "Ntracker";
    }

    @ReactMethod
    public void purchase(ReadableArray names, ReadableArray quantities, ReadableArray prices, ReadableArray ids) {
        // purchase passes no separate amount, so only the item amounts reach the SDK.
        NTrackerConversionItem[] items = this.makeItems(names, quantities, prices, ids);

        // 구매 이벤트
        NTrackerExt.trackPurchaseEvent(items);
    }

    @ReactMethod
    public void addToCart(double amount, ReadableArray names, ReadableArray quantities, ReadableArray prices, ReadableArray ids) {
        // amount is sent exactly as JS gives it and is not checked against the item sums.
        NTrackerConversionItem[] items = this.makeItems(names, quantities, prices, ids);

        // 장바구니 이벤트
        NTrackerExt.trackConversionEvent(NTrackerConversionEvent.CART, amount, items);
    }

    @ReactMethod
    public void signUp(double amount) {
        NTrackerExt.trackConversionEvent(NTrackerConversionEvent.SIGNUP, amount);
    }

    private NTrackerConversionItem[] makeItems(ReadableArray names, ReadableArray quantities, ReadableArray prices, ReadableArray ids) {
        // Extra entries in longer arrays are ignored, and an empty array yields zero items.
        int itemCnt = Math.min(Math.min(Math.min(names.size(), quantities.size()), prices.size()), ids.size());
        NTrackerConversionItem[] items = new NTrackerConversionItem[itemCnt];
        for(int i = 0; i < itemCnt; i++) {
            int quantity = quantities.getInt(i);
            // The line amount is unit price times quantity: for example, price 1500 and quantity 2
            // give 3000.
            double amount = prices.getDouble(i)*quantity;
            String productCode = ids.getString(i);
            String productName = names.getString(i);
            // The four trailing item fields are left null.
            NTrackerConversionItem item = new NTrackerConversionItem(quantity, amount, productCode, productName, null, null, null, null);
            items[i] = item;
        }

        return items;
    }
}
