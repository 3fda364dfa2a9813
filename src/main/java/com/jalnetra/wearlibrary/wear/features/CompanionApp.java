/*
 * Tracks two flags in the "InstallCompanionAppActivity" preferences: whether the user chose to run
 * the watch app without the phone companion ("hasBeenSkipped"), and whether a phone has ever
 * connected. Switching the choice logs an analytics event and sends WATCHAPP_STANDALONE or
 * WATCHAPP_COMPANION to the peer. As a protocol, it answers QUERY_STANDALONE from a node only when
 * standalone was chosen.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.Connection.ChannelInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageInputStream;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.PlayServicesAnalytics;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

public class CompanionApp implements Connection.Protocol {

    private static final String QUERY_STANDALONE = "/companionapp_query_standalone";
    private static final String WATCHAPP_STANDALONE = "/companionapp_watchapp_standalone";
    private static final String WATCHAPP_COMPANION = "/companionapp_watchapp_companion";

    public static boolean userChoiceStandalone(Context context) {
        return context.getSharedPreferences("InstallCompanionAppActivity", Context.MODE_PRIVATE).getBoolean("hasBeenSkipped", false);
    }

    public static void setUserChoiceStandalone(Context context) {
        // Acts only on a real change, so the event and the message go out once per switch.
        if (!CompanionApp.userChoiceStandalone(context)) {
            Analytics.logEvent(context, "Watch_Standalone_Usage", "standalone " + PlayServicesAnalytics.getPlayStoreAvailabilityString(context));
            context.getSharedPreferences("InstallCompanionAppActivity", Context.MODE_PRIVATE).edit().putBoolean("hasBeenSkipped", true).commit();
            Connection.send(context, WATCHAPP_STANDALONE);
        }
    }

    public static void setUserChoiceCompanion(Context context) {
        if (CompanionApp.userChoiceStandalone(context)) {
            Analytics.logEvent(context, "Watch_Standalone_Usage", "companion " + PlayServicesAnalytics.getPlayStoreAvailabilityString(context));
            context.getSharedPreferences("InstallCompanionAppActivity", Context.MODE_PRIVATE).edit().putBoolean("hasBeenSkipped", false).commit();
            Connection.send(context, WATCHAPP_COMPANION);
        }
    }

    /**
     * In-memory flag, so each process checks and writes the preference at most once through
     * setHasEverConnected.
     */
    private static boolean hasEverConnected = false;
    public static boolean hasEverConnected(Context context) {
        // Before Android Wear 2, a companion connection is assumed, so this always returns true
        // there.
        if (!VersionHelper.isAndroidWear2(context))
            return true;

        return context.getSharedPreferences("InstallCompanionAppActivity", Context.MODE_PRIVATE).getBoolean("hasEverConnected", false);
    }

    public static void setHasEverConnected(Context context) {
        if (!hasEverConnected) {
            hasEverConnected = true;
            // This call is the static method, which reads the stored preference, not the field of
            // the same name.
            if (!hasEverConnected(context))
                context.getSharedPreferences("InstallCompanionAppActivity", Context.MODE_PRIVATE).edit().putBoolean("hasEverConnected", true).commit();
        }
    }

    public static boolean isInstalled(Context context) {
        // Installation is inferred only from the ever-connected flag.
        return hasEverConnected(context);
    }

    private Context context;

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
        switch (path) {
            case QUERY_STANDALONE:
                // The reply goes only to the node that asked, and only when standalone was chosen;
                // otherwise nothing is sent.
                if (userChoiceStandalone(context)) {
                    Connection.sendTo(context, nodeId, WATCHAPP_STANDALONE);
                }
                break;
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, ChannelInputStream input, Connection.ChannelOutputStream output) throws Exception {
    }
}
