// Stand-in for the app's in-app billing result (Google Play billing).
package com.daltano.wdm.billing;

public class BillingResult {

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != RESPONSE_OK;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
