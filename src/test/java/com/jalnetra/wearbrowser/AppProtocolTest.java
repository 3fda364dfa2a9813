package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.wearable.Wearable;
import com.jalnetra.MainLooper;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.ApiFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

// The phone asks the watch app to open a page: "/open_app" sent by the phone library's Connection.
@RunWith(RobolectricTestRunner.class)
public class AppProtocolTest {

    @Test
    public void opensBrowserWhenInteractiveElseNotifies() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Context phone = new ContextWrapper(app) { // the phone app's own context: its clients are the peer node's
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // Registers the phone context as a peer node, so messages sent with it arrive at the watch
        // from "phone".
        Wearable.addPeerNode("phone", "Phone", phone, null, "jalnetra_phone");
        // The phone side declares its ApiFactory protocol version before anything is sent.
        Connection.addProtocolVersion(phone, ApiFactory.class, "1.0");
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // With the screen interactive, the page opens straight away in the browser.
        shadowOf(power).setIsInteractive(true);
        openApp(phone, "https://example.com/");
        // The message is delivered asynchronously, so this waits until an activity start is
        // recorded.
        MainLooper.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WibBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/", started.getDataString());

        // With the screen not interactive, a notification is posted instead of starting an
        // activity.
        shadowOf(power).setIsInteractive(false);
        openApp(phone, "https://example.org/");
        MainLooper.idleUntil(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("https://example.org/", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationCompat.WearableExtender wear = new NotificationCompat.WearableExtender(notification);
        // The wearable extender's content action is what a tap on the watch runs; its intent must
        // carry the URL.
        Intent tap = shadowOf(wear.getActions().get(wear.getContentAction()).getActionIntent()).getSavedIntent();
        assertEquals("https://example.org/", tap.getDataString());
    }

    private static void openApp(Context phone, final String url) {
        Connection.send(phone, "/open_app", new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream out) throws IOException {
                // The payload is the URL as modified UTF-8 followed by an int. The reader must
                // take them in this order.
                out.writeUTF(url);
                out.writeInt(0);
            }
        });
    }
}
