/*
 * Stand-in for the Google Play in-app billing helper: a product's type ("inapp" or "subs") and
 * price.
 */
package ru.beltabex.util.vending;

public class SkuDetails {

    private final String type;
    private final String sku;
    private final String price;

    /**
     * Takes type, SKU and price directly, whereas the helper's SkuDetails parses them from the
     * product JSON.
     */
    public SkuDetails(String type, String sku, String price) {
        this.type = type;
        this.sku = sku;
        this.price = price;
    }

    public String getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
