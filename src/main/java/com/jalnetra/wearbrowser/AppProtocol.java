/*
 * Handles messages that arrive over the wearable Connection. init keeps the Context. An
 * "/open_app" message either opens its URL at once or posts a notification through
 * BrowseNotification. sendUnpluged passes the charger path to Connection.send with no payload.
 */
package com.jalnetra.wearbrowser;

import android.content.Context;
import android.os.PowerManager;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;

public class AppProtocol implements Connection.Protocol {
    private static final String OPEN_APP = "/open_app";
    private static final String UNPLUGED_CHARGER = "/unpluged_charger";

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    private Context context;

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    public static void sendUnpluged(Context context) {
        Connection.send(context, UNPLUGED_CHARGER);
    }

    @Override
    public void onMessageReceived(String fromNode, String message, Connection.MessageInputStream inputStream) throws IOException, ClassNotFoundException {
        switch (message) {
            // The payload is read in this order: a UTF string (empty means no URL), an int byte
            // count, then that many image bytes (zero means no image). The reads must match the
            // order in which the sender wrote them.
            case OPEN_APP:
                String url = inputStream.readUTF();
                if (url.length() == 0) url = null; // No URL
                int backgroundSize = inputStream.readInt();
                byte[] background = new byte[backgroundSize];
                if (background.length == 0) {
                    background = null; // No image
                } else {
                    inputStream.readFully(background);
                }
                // A URL opens straight away only while the screen is interactive. Otherwise, or
                // when there is no URL, a notification is posted instead.
                PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (url != null && pw.isInteractive()) {
                    WebActivityStarter.openUrl(context, url);
                } else {
                    BrowseNotification.showNotification(context, url, background);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onChannelOpened(String fromNode, String channel, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) {

    }
}
