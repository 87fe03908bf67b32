// Stand-in for the app's in-app billing helper (Google Play billing); answers unpaid.
package com.daltano.wdm.billing;

public class BillingHelper {

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    private boolean disposed;

    /**
     * Answers at once with a successful result and an inventory that holds no purchase.
     */
    public void queryInventoryAsync(InventoryListener listener) throws AsyncInProgressException {
        if (disposed) return;
        listener.onQueryInventoryFinished(new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful."), new Inventory());
    }

    /**
     * Answers at once that billing is unavailable; nothing is ever bought.
     */
    public void launchPurchaseFlow(android.app.Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener) throws AsyncInProgressException {
        if (disposed) return;
        listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
    }

    public void dispose() {
        disposed = true;
    }
}
