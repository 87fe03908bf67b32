// Stand-in for the app's in-app billing broadcast receiver (Google Play billing).
package com.daltano.wdm.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InventoryReceiver extends BroadcastReceiver {

    public interface Listener {
        void onNotificationReceived();
    }

    private final Listener listener;

    public InventoryReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.onNotificationReceived();
    }
}
