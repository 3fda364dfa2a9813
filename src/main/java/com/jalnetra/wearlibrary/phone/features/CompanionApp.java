/*
 * Tracks whether the watch reports a standalone watch app or a companion-dependent one, and uses
 * that flag to show a warning before running a caller's action. queryStandaloneWatchApp sends the
 * query, and the answer arrives later as a message that onMessageReceived turns into
 * hasStandaloneWatchApp.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.connection.Connection;

public class CompanionApp implements Connection.Protocol {
    private Context context;
    /**
     * False until a "/companionapp_watchapp_standalone" message arrives, so no warning is shown
     * before the watch has answered.
     */
    private boolean hasStandaloneWatchApp;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onMessageReceived(String dataItemNodeId, String path, Connection.MessageInputStream stream) throws Exception {
        switch (path) {
            case "/companionapp_watchapp_standalone":
                hasStandaloneWatchApp = true;
                break;
            case "/companionapp_watchapp_companion":
                hasStandaloneWatchApp = false;
                break;
        }
    }


    @Override
    public void onConnected() {

    }

    @Override
    public void onChannelOpened(String dataItemNodeId, String path, Connection.ChannelInputStream stream, Connection.ChannelOutputStream outputStream) throws Exception {
    }

    public static void setHasEverConnected(Context context) {
    }

    public static void queryStandaloneWatchApp(Context context) {
        Connection.send(context, "/companionapp_query_standalone");
    }

    public static void showStandaloneWarning(Context context, Runnable runnable) {
        // Works on the CompanionApp instance returned by Connection.get, which is the one
        // receiving the watch's answers.
        CompanionApp companion = Connection.get(context, CompanionApp.class);
        companion.showStandaloneWarning(runnable);
    }

    private void showStandaloneWarning(Runnable runnable) {
        if (hasStandaloneWatchApp) {
            Toast.makeText(context, R.string.standalone_watchapp_warning, Toast.LENGTH_LONG).show();
        }
        // The action runs whether or not the toast was shown, and it does not wait for the toast.
        runnable.run();
    }
}
