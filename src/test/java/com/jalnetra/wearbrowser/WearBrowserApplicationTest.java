package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.NotificationChannels;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.HttpBridge;
import com.jalnetra.wearlibrary.wear.marketing.WearInAppShop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.Socket;

// What the app's start sets up before any screen opens.
@RunWith(RobolectricTestRunner.class)
public class WearBrowserApplicationTest {

    @Test
    public void startSetsUpChannelsProtocolsBridgeFavoritesAndShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(NotificationChannels.OTHER_NOTIFICATION_CHANNEL_ID));
        assertNotNull(Connection.get(app, AppProtocol.class));
        assertEquals(31415, Connection.get(app, HttpBridge.class).getPort());
        // Connecting proves the bridge is really listening, not only holding the port number. With
        // nothing bound on loopback 31415, the Socket constructor throws and the test fails.
        new Socket(InetAddress.getLoopbackAddress(), 31415).close();
        assertNotNull(FavoritesApi.getInstance());
        assertTrue(InAppShop.getInstance() instanceof WearInAppShop);
        // The package's launch intent must resolve to the favorites screen, which the other tests
        // open as the app's entry.
        assertEquals(FavoritesActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }
}
