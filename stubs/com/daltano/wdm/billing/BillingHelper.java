// Stand-in for the app's in-app billing helper (Google Play billing); answers unpaid.
package com.daltano.wdm.billing;

public class BillingHelper {

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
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

    public void dispose() {
        disposed = true;
    }
}
