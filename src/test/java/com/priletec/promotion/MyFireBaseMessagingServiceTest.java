/*
 * Feeds the messaging service a token and three messages, then checks the exact log lines under
 * two tags, which pin down how titles, bodies and payloads are formatted.
 */
package com.priletec.promotion;

import static com.priletec.TestHost.logs;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyFireBaseMessagingServiceTest {
    private static RemoteMessage notification(String title, String body) {
        Bundle bundle = new Bundle();
        // The gcm.n.e flag makes the bundle a notification message, so its title and body are
        // exposed as the notification's.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }

    @Test
    public void tokensAndNotificationsAreLogged() {
        MyFireBaseMessagingService service = Robolectric.setupService(MyFireBaseMessagingService.class);
        service.onNewToken("push-token-1");
        service.onMessageReceived(notification("Daily reward", "Come back for 100 coins"));
        // A notification with a null title, to cover the case where no title is set.
        service.onMessageReceived(notification(null, "No title"));
        Bundle data = new Bundle();
        data.putString("level", "3");
        // A data-only message with no notification part.
        service.onMessageReceived(new RemoteMessage(data));

        // Only the token refresh is expected under the FireBase Service tag; the message lines all
        // go to MyFireBase--.
        assertEquals(Arrays.asList("Refreshed token: push-token-1"), logs("FireBase Service"));
        assertEquals(Arrays.asList("Message data payload: {}", "title: Daily rewardcontent: Come back for 100 coins",
                "Message data payload: {}", "title: content: "), logs("MyFireBase--"));
    }
}
