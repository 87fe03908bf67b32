// Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase:firebase-messaging):
// no push connection exists, so messages arrive only through a direct onMessageReceived call.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
