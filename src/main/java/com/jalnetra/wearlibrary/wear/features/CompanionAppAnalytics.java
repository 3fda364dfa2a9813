/*
 * Sends analytics calls from this device to the peer as Connection messages, one path per kind of
 * event, and does nothing when it receives anything. The static log methods need only a Context.
 * The Protocol callbacks are empty, so this class only sends and never handles incoming data.
 * Simple string arguments go through Connection.send's string overload, and the two typed calls
 * encode their fields through a MessageDataProvider.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.Connection.ChannelInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageDataProvider;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageOutputStream;

import java.io.IOException;

public class CompanionAppAnalytics implements Connection.Protocol {
    private Context context;

    private static final String LOG_EVENT = "/analytics_log_event";
    private static final String LOG_PAGE_VIEW = "/analytics_log_pageview";
    private static final String LOG_SCREEN = "/analytics_log_screen";
    private static final String LOG_USER_TIMING = "/analytics_usertiming";
    private static final String LOG_CONVERSION = "/analytics_conversion";
    private static final String LOG_SPLIT_TEST = "/analytics_splittest";

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String nodeId, String path, MessageInputStream input) throws Exception {
    }

    @Override
    public void onChannelOpened(String nodeId, String path, ChannelInputStream input, Connection.ChannelOutputStream output) throws Exception {
    }

    public static void logEvent(Context context, String action, String label) {
        // The action and label strings are encoded by Connection.send.
        Connection.send(context, LOG_EVENT, action, label);
    }

    public static void logPageView(Context context, String url, String title) {
        // Sends the URL and title in that order.
        Connection.send(context, LOG_PAGE_VIEW, url, title);
    }

    public static void logScreenEvent(Context context, String title, String canonicalPath) {
        Connection.send(context, LOG_SCREEN, title, canonicalPath);
    }

    public static void logUserTiming(Context context, final String category, final String variable, final String label, final long value) {
        // Field order is category, variable, label, then the long value; a reader must decode them
        // in the same order.
        Connection.send(context, LOG_USER_TIMING, new MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream output) throws IOException {
                output.writeUTF(category);
                output.writeUTF(variable);
                output.writeUTF(label);
                output.writeLong(value);
            }
        });
    }

    public static void logSplitTestConversion(Context context, String splitTestKey) {
       // Sends only the split-test key.
       Connection.send(context, LOG_CONVERSION, splitTestKey);
    }

    public static void logSplitTestSetInt(Context context, final String splitTestKey, final int row) {
       // Payload: UTF split-test key, then the int row.
       Connection.send(context, LOG_SPLIT_TEST, new MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream output) throws IOException {
                output.writeUTF(splitTestKey);
                output.writeInt(row);
            }
        });
    }
}
