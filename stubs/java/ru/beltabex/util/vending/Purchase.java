/*
 * Stand-in for the Google Play in-app billing helper: one purchase.
 */
package ru.beltabex.util.vending;

public class Purchase {

    private final String sku;
    private final String token;

    /**
     * Takes the SKU and token directly, whereas the helper's Purchase parses them from the
     * purchase JSON.
     */
    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
