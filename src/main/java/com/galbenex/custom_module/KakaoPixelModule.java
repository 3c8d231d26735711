/*
 * Forwards commerce and sign-up events from JS to the ad tracker singleton. Each bridge method
 * builds one event object, copies in the tag and any event-specific fields, and sends it. purchase
 * also assembles product lines from four parallel arrays and computes the totals.
 */
package com.galbenex.custom_module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.kakao.ad.common.json.AddToCart;
import com.kakao.ad.common.json.AddToWishList;
import com.kakao.ad.common.json.CompleteRegistration;
import com.kakao.ad.common.json.Participation;
import com.kakao.ad.common.json.Product;
import com.kakao.ad.common.json.Purchase;
import com.kakao.ad.common.json.Search;
import com.kakao.ad.common.json.SignUp;
import com.kakao.ad.common.json.ViewCart;
import com.kakao.ad.common.json.ViewContent;
import com.kakao.ad.tracker.KakaoAdTracker;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class KakaoPixelModule extends ReactContextBaseJavaModule {
    private KakaoAdTracker adTracker;

    public KakaoPixelModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        // Obtained once; every method sends through this shared instance.
        adTracker = KakaoAdTracker.getInstance();
    }

    @Override
    public String getName() {
        return "KakaoPixelModule";
    }

    @ReactMethod
    public void completeRegistration(String tag) {
        CompleteRegistration event = new CompleteRegistration();
        // The tag is passed through exactly as JS sent it, including null.
        event.tag = tag;
        this.adTracker.sendEvent(event);
    }

    @ReactMethod
    public void search(String tag, String search_string) {
        Search event = new Search();
        event.tag = tag;
        // The search text is attached as given, with no trimming or checks.
        event.search_string = search_string;
        this.adTracker.sendEvent(event);
    }

    @ReactMethod
    public void viewContent(String tag, String content_id) {
        ViewContent event = new ViewContent();
        event.tag = tag;
        event.content_id = content_id;
        this.adTracker.sendEvent(event);
    }

    @ReactMethod
    public void addToCart(String tag, String content_id) {
        AddToCart event = new AddToCart();
        event.tag = tag;
        event.content_id = content_id;
        this.adTracker.sendEvent(event);
    }

    @ReactMethod
    public void addToWishList(String tag, String content_id) {
        AddToWishList event = new AddToWishList();
        event.tag = tag;
        event.content_id = content_id;
        this.adTracker.sendEvent(event);
    }

    @ReactMethod
    public void viewCart(String tag) {
        ViewCart event = new ViewCart();
        event.tag = tag;
        this.adTracker.sendEvent(event);
    }

    @ReactMethod
    public void purchase(String tag, ReadableArray names, ReadableArray quantities, ReadableArray prices, ReadableArray ids) {
        // Items are truncated to the shortest of the four arrays.
        int itemCnt = Math.min(Math.min(Math.min(names.size(), quantities.size()), prices.size()), ids.size());

        List<Product> products = new ArrayList<>();
        int total_quantity = 0;
        double total_price = 0;
        // The arrays are read by index in step, so element i of names, quantities, prices and ids
        // must describe the same item.
        for(int i = 0; i < itemCnt; i++) {
            Product product = new Product();
            product.id = ids.getString(i);
            product.name = names.getString(i);
            product.quantity = quantities.getInt(i);
            // Each product price is a line total, unit price times quantity. For example, prices
            // [1000, 500] and quantities [2, 3] give product prices 2000 and 1500, total_quantity
            // 5 and total_price 3500.
            product.price = prices.getDouble(i)*product.quantity;
            products.add(product);

            total_quantity += product.quantity;
            total_price += product.price;
        }

        Purchase event = new Purchase();
        event.tag = tag;
        event.products = products;
        // The currency is fixed to the Korean won whatever the device locale, so prices from JS
        // are treated as won.
        event.currency = Currency.getInstance(Locale.KOREA);
        event.total_quantity = total_quantity;
        event.total_price = total_price;
        this.adTracker.sendEvent(event);
    }

    @ReactMethod
    public void participation(String tag) {
        Participation event = new Participation();
        event.tag = tag;
        this.adTracker.sendEvent(event);
    }

    @ReactMethod
    public void signUp(String tag) {
        SignUp event = new SignUp();
        event.tag = tag;
        this.adTracker.sendEvent(event);
    }
}
