// Stand-in for the Kakao ad tracker's Product, one line of a Purchase (the Kakao SDK is not served).
package com.kakao.ad.common.json;

public class Product {
    public String id;
    public String name;
    public int quantity;
    public double price;

    @Override
    public String toString() {
        return "Product{id=" + id + ", name=" + name + ", quantity=" + quantity + ", price=" + price + "}";
    }
}
