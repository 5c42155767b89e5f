// Stand-in for Google Play Billing 3 (com.android.billingclient): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String sku;
    final String skuType;
    private final String purchaseToken;

    /**
     * The library builds a Purchase from Play's JSON and signature; here the fields are passed in.
     */
    Purchase(String sku, String skuType, String purchaseToken) {
        this.sku = sku;
        this.skuType = skuType;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED here, where the library reads the state from Play's data and can give
     * PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /**
     * Always false here; the library reports the acknowledgement Play recorded.
     */
    public boolean isAcknowledged() {
        return false;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " " + purchaseToken;
    }
}
