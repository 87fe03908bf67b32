/*
 * Any value of the data key "action" other than 1 or 2 leaves the notification without a tap
 * action, so tapping only dismisses it. A notification payload supplies title and body; otherwise
 * the app name and a fixed hint are shown. Each message gets its own id from the clock, so
 * messages do not replace each other.
 */
package com.daltano.wdm.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.daltano.wdm.R;
import com.daltano.wdm.util.FormatUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns every incoming FCM message into a notification on the com.daltano.wdm.info channel.
 */
public class MessagingService extends FirebaseMessagingService {

  @Override public void onMessageReceived(RemoteMessage remoteMessage) {
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.daltano.wdm.info")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

    PendingIntent contentIntent;
    Map<String, String> messageData = remoteMessage.getData();
    // Action 1 links to the store page for this package, action 2 to the data key "url".
    switch (FormatUtils.parseIntOrDefault(messageData.get("action"), 0)) {
      case 1: // open the app's store page
        Intent goToMarket = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        contentIntent = PendingIntent
            .getActivity(this, 0, goToMarket, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(contentIntent);
        break;
      case 2: // open the given url
        String url = messageData.get("url");
        if (url != null) {
          Intent openBrowser = new Intent(Intent.ACTION_VIEW,
              Uri.parse(url));
          // Only attaches the URL when an installed app can open it, so an unresolvable link
          // yields an inert notification.
          if (openBrowser.resolveActivity(getPackageManager()) != null) {
            contentIntent = PendingIntent
                .getActivity(this, 0, openBrowser, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(contentIntent);
          }
        }
        break;
    }

    RemoteMessage.Notification notification = remoteMessage.getNotification();
    if (notification != null) {
      notificationBuilder.setContentTitle(notification.getTitle())
          .setContentText(notification.getBody());
    } else {
      notificationBuilder.setContentTitle(getString(R.string.app_name))
          .setContentText(getString(R.string.tap_to_more_info));
    }

    // Current milliseconds modulo 100000 gives an id from 0 to 99999; a clock ending in 12345
    // gives id 12345, so two messages only collide when their times share those last five digits.
    int notificationId = (int) (System.currentTimeMillis() % 100000L);
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
        .notify(notificationId, notificationBuilder.build());
  }
}
