/*
 * Receives Firebase Cloud Messaging callbacks and only writes them to the log: a refreshed
 * registration token, and, for messages that carry a notification, the data payload together with
 * the notification's title and body.
 */
package com.priletec.promotion;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Log.e("FireBase Service", "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            String title, content;
            Log.e("MyFireBase--", "Message data payload: " + remoteMessage.getData());
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // A notification without a title logs both title and content as empty strings, even
            // when it has a body.
            if (notification != null && notification.getTitle() != null) {
                title = notification.getTitle();
                content = notification.getBody();
            } else {
                title = "";
                content = "";
            }
            Log.e("MyFireBase--", "title: " + title + "content: " + content);
        }
    }
}
