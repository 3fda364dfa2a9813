/*
 * Sends requests from the watch to the paired phone, mostly as Connection messages, each tagged
 * with a path constant and carrying a payload whose field order depends on the request.
 * openYoutube and installPhoneApp can instead start an activity on the phone directly through
 * RemoteIntent, and report failure with a toast. writeFile is shared by openOnPhone and
 * showShareActivityChooserStandalone: it embeds a watch file in the message as its URI, a length
 * and the raw bytes. The Protocol callbacks are empty, so this class only sends and never handles
 * incoming traffic.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.jalnetra.util.UriHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.google.android.wearable.intent.RemoteIntent;
import com.google.android.wearable.playstore.PlayStoreAvailability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Allows launching some activities in the phone.
 */
public class PhoneIntents implements Connection.Protocol {

    /**
     * Each path tags one kind of request passed to Connection.send; the payload written with it
     * differs per path, so a path and its field layout must change together.
     */
    private static final String OPEN_GOOGLE_PLAY = "/intent_open_play";
    private static final String OPEN_APP_SHOP = "/intent_open_app_shop";
    private static final String OPEN_URL = "/intent_open_url";
    private static final String OPEN_YOUTUBE = "/intent_open_youtube";
    private static final String OPEN_ON_PHONE = "/intent_open_on_phone";
    private static final String SHARE_INTENT = "/intent_share";
    private static final String SHARE_INTENT_STANDALONE = "/intent_share_standalone";
    private static final String OPEN_APP = "/intent_open_app";
    private static final String OPEN_ACTIVITY = "/intent_open_activity";

    /**
     * Opens the companion app in the phone.
     */
    public static void openCompanionApp(final Context context) {
        Connection.send(context, OPEN_APP);
    }

    /**
     * Opens the companion app's shop page in the phone.
     */
    public static void openCompanionAppShop(final Context context, final String name) {
        Connection.send(context, OPEN_APP_SHOP, name);
    }

    /**
     * Opens an activity in the phone with the given class name and extras.
     */
    public static void openActivity(final Context context, final String className, final Map<String, ?> extras) {
        // The payload is className followed by extras, and whatever reads it must read them in
        // that same order.
        Connection.send(context, OPEN_ACTIVITY, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                outputStream.writeUTF(className);
                outputStream.writeObject(extras);
            }
        });
    }

    /**
     * Open the Google Play store with the given package name.
     */
    public static void openGooglePlay(final Context context, final String _package) {
        // Uses "watch" as the tracking source when the caller gives none.
        openGooglePlay(context, _package, "watch");
    }

    /**
     * Open the Google Play store with the given package name and the given source for tracking.
     */
    public static void openGooglePlay(final Context context, final String _package, final String source) {
        Connection.send(context, OPEN_GOOGLE_PLAY, _package, source);
    }

    /**
     * Opens an URL in the phone's browser.
     */
    public static void openUrl(final Context context, final String url) {
        Connection.send(context, OPEN_URL, url);
    }

    /**
     * Opens YouTube in the phone with the given video ID.
     */
    public static void openYoutube(final Context context, final String video_id) {
        // When the check reports a connection, the video ID goes out as a message; otherwise the
        // watch asks the phone's system directly to view a vnd.youtube URI.
        Connection.checkConnection(context, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                if (isConnected) {
                    Connection.send(context, OPEN_YOUTUBE, video_id);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse("vnd.youtube:" + video_id));
                    // The flags replace any earlier ones, so the launched activity starts in a new
                    // task and is kept out of history.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // new Handler() binds to the calling thread's Looper, so this path must run on
                    // a thread that has one. Only RESULT_FAILED is acted on, with a toast; success
                    // gives no feedback.
                    RemoteIntent.startRemoteActivity(context, intent, new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            if (resultCode == RemoteIntent.RESULT_FAILED) {
                                Toast.makeText(context, R.string.phone_not_connected, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens a given file in the phone.
     */
    public static void openOnPhone(final Context context, final Uri fileUri) {
        Connection.send(context, OPEN_ON_PHONE, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                // If fileUri is null, writeFile writes nothing, so the message carries an empty
                // payload.
                writeFile(context, fileUri, outputStream);
            }
        });
    }

    /**
     * Launches the Share options in the phone.
     *
     * @param subject the subject or title
     * @param text    the text
     */
    public static void showShareActivityChooser(final Context context, final String subject, final String text, final Uri phoneFileUri) {
        Connection.send(context, SHARE_INTENT, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                outputStream.writeUTF(subject);
                outputStream.writeUTF(text);
                // Only the URI is written here, with no file bytes, unlike the standalone variant
                // below.
                outputStream.writeUri(phoneFileUri);
            }
        });
    }

    /**
     * Launches the Share options in the phone passing with it the given attachment.
     *
     * @param subject the subject or title
     * @param text    the text
     */
    public static void showShareActivityChooserStandalone(final Context context, final String subject, final String text, final Uri wearFileUri) {
        Connection.send(context, SHARE_INTENT_STANDALONE, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                outputStream.writeUTF(subject);
                outputStream.writeUTF(text);
                // The file comes last, after subject and text; if wearFileUri is null, the payload
                // ends after the text.
                writeFile(context, wearFileUri, outputStream);
            }
        });
    }

    /**
     * Writes a file to the given {@link com.jalnetra.wearlibrary.wear.connection.Connection.MessageOutputStream}.
     */
    private static void writeFile(final Context context, final Uri wearFileUri, final Connection.MessageOutputStream outputStream) throws IOException {
        // A null URI writes nothing at all, not even a zero length, so the payload simply stops at
        // this point.
        if (wearFileUri != null) {
            outputStream.writeUri(wearFileUri);
            // The stream is closed in the finally block even when reading or writing throws; the
            // IOException still propagates to the caller.
            InputStream inputStream = UriHelper.getInputStream(context, wearFileUri);
            try {
                // The whole file is buffered in memory first because its length must be written
                // before the bytes. For example, a 40,000-byte file is read in chunks of 16,384,
                // 16,384 and 7,232 bytes, then written as the int 40000 followed by the bytes.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, read);
                }
                bos.flush();
                byte[] bytes = bos.toByteArray();
                // The stream layout is the URI, a 4-byte length, and then exactly that many bytes.
                outputStream.writeInt(bytes.length);
                outputStream.write(bytes);
            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Opens the Play Store in the phone to install the companion app.
     */
    public static void installPhoneApp(final Context context) {
        // The remote launch is attempted only when the phone reports that the Play Store is
        // available; every other value shows the missing-Play-Store toast.
        final int availability = PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(context);

        if (availability == PlayStoreAvailability.PLAY_STORE_ON_PHONE_AVAILABLE) {
            // Opens the store listing for this app's own package name, which is taken from the
            // context.
            RemoteIntent.startRemoteActivity(context, new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse("market://details?id=" + context.getPackageName())), new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == RemoteIntent.RESULT_FAILED) {
                        Toast.makeText(context, R.string.phone_not_connected, Toast.LENGTH_LONG).show();
                    } else {
                        // On success, shows the open-on-phone confirmation with a Runnable that
                        // does nothing.
                        ConfirmAnimation.showOpenOnPhone(context, R.string.install_companion_app_open_on_phone,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                    }
                }
            });
        } else {
            Toast.makeText(context, R.string.settings_mode_play_store_missing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * All Protocol callbacks are intentionally empty, because the static methods above only send
     * messages and need no connection state.
     */
    @Override
    public void init(Context context, Connection connection) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream messageInputStream) throws Exception {

    }

    @Override
    public void onChannelOpened(String node, String channel, Connection.ChannelInputStream channelInputStream, Connection.ChannelOutputStream channelOutputStream) throws Exception {

    }

}
