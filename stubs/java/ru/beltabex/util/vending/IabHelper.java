/*
 * Stand-in for the Google Play in-app billing helper: the store is not on this machine. Setup
 * succeeds and the inventory comes from STORE, which is empty (unpaid) unless a test adds to it.
 */
package ru.beltabex.util.vending;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * What the store holds for this device.
     */
    public static final Inventory STORE = new Inventory();

    private boolean debugLog;
    private String debugTag = "IabHelper";
    private boolean asyncInProgress;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // The listener is called at once, before startSetup returns, while the Play helper answers
        // only after its billing service connects.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public synchronized boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Answers on the main thread with the store's details and purchases of the asked SKUs.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        synchronized (this) {
            // There is no check for an operation already in progress, while the Play helper throws
            // IllegalStateException then.
            asyncInProgress = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                // querySkuDetails is ignored, and a null moreSkus throws, while the Play helper
                // accepts null.
                for (String sku : moreSkus) {
                    if (STORE.getSkuDetails(sku) != null) {
                        inventory.addSkuDetails(STORE.getSkuDetails(sku));
                    }
                    if (STORE.getPurchase(sku) != null) {
                        inventory.addPurchase(STORE.getPurchase(sku));
                    }
                }
                if (debugLog) {
                    Log.d(debugTag, "Inventory query: " + moreSkus);
                }
                synchronized (IabHelper.this) {
                    asyncInProgress = false;
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }
}
