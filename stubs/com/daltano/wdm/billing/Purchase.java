// Stand-in for the app's in-app billing purchase record (Google Play billing).
package com.daltano.wdm.billing;

public class Purchase {

    public final String sku;
    public final boolean active;

    public Purchase(String sku, boolean active) {
        this.sku = sku;
        this.active = active;
    }
}
