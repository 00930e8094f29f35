/*
 * Stand-in for the Google Play Billing client, which is not served in a form that the app calls.
 * There is no Play Store here: the connection is set up at once, and queryPurchases answers with
 * the purchases that a test's own call added for this app, none otherwise (unpaid).
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    /** What the Play Store holds, for each installed app (its application context). */
    private static final Map<Context, List<Purchase>> purchases = new WeakHashMap<>();

    private final Context application;

    private BillingClient(Context context) {
        application = context.getApplicationContext();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** The Play Store's side: records a purchase of the given type for the app of this context. */
    public static synchronized void addPurchase(Context context, String skuType, Purchase purchase) {
        purchase.skuType = skuType;
        purchases.computeIfAbsent(context.getApplicationContext(), app -> new ArrayList<>()).add(purchase);
    }

    public void startConnection(BillingClientStateListener listener) {
        // Reports OK at once, unlike the real client, which connects asynchronously.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases.getOrDefault(application, new ArrayList<>())) {
                if (purchase.skuType.equals(skuType)) {
                    found.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(found);
    }

    public static final class Builder {

        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * The listener is ignored, so purchase updates never arrive, unlike the real client.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
