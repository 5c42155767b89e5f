// Stand-in for Google Play Billing 3 (com.android.billingclient:billing): no Play service here, so it answers unpaid.
// Connection works, SKU queries return every asked SKU at a fixed price, no purchases exist, and a purchase flow
// answers USER_CANCELED. Test hook (tests only): add a SKU id to BillingClient.testPaidSkus and its purchase flow
// succeeds; that purchase is then returned by queryPurchases until consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    /** Test hook only: SKU ids whose purchase flow is paid. */
    public static final Set<String> testPaidSkus = Collections.synchronizedSet(new HashSet<String>());

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.skuType.equals(skuType)) {
                    list.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        if (!testPaidSkus.contains(details.getSku())) {
            return new BillingResult(BillingResponseCode.USER_CANCELED, "billing is not available");
        }
        Purchase purchase = new Purchase(details.getSku(), details.getType(), UUID.randomUUID().toString());
        synchronized (purchases) {
            purchases.add(purchase);
        }
        BillingResult ok = new BillingResult(BillingResponseCode.OK, "");
        if (listener != null) {
            listener.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        }
        return ok;
    }

    // Used by the ktx querySkuDetails: every asked SKU, at a fixed price.
    List<SkuDetails> skuDetails(SkuDetailsParams params) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku, params.skuType, "$0.99", 990000L, "USD"));
        }
        return list;
    }

    // Used by the ktx consumePurchase: drops the owned purchase with that token.
    int consume(String purchaseToken) {
        synchronized (purchases) {
            for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(purchaseToken)) {
                    it.remove();
                    return BillingResponseCode.OK;
                }
            }
        }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }
}
