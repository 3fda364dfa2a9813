package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.jalnetra.util.ShareFileProvider;
import com.jalnetra.util.YouTubeLinks;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.PickActivity;
import com.jalnetra.wearlibrary.wear.activities.ShareActivity;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Allows launching other wear apps from this wear app.
 */
public class WearIntents implements Connection.Protocol {

    /**
     * These keys are the extra names sent to the other apps. Changing a value changes the key the
     * receivers get.
     */
    public static final java.lang.String EXTRA_PHONE_FILE_URI = "EXTRA_PHONE_FILE_URI";
    public static final java.lang.String EXTRA_IS_SIGN_IN = "EXTRA_IS_SIGN_IN";
    public static final java.lang.String EXTRA_PHONE_FILE_TYPE = "EXTRA_PHONE_FILE_TYPE";
    public static final java.lang.String EXTRA_FILE_THUMBNAIL = "EXTRA_FILE_THUMBNAIL";
    public static final java.lang.String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";

    /**
     * This message path asks the phone to grant a URI permission. Its payload is the package name
     * followed by the URI.
     */
    private static final String GRANT_PERMISSION = "/wear_apps_grant_permission";

    /**
     * Opens the given URL in the appropriate app: YouTube URLs open in the YouTube app, everything else in the web browser.
     */
    public static void openURL(final Context context, final String url) {
        // A null video ID means the URL is not recognised as a YouTube link, so it is opened in
        // the web browser.
        final String videoId = YouTubeLinks.getYouTubeVideoId(url);
        if (videoId != null) {
            openYouTubeVideo(context, videoId);
        } else {
            openWebURL(context, url);
        }
    }

    /**
     * Opens the given URL in the WiB
     */
    public static void openWebURL(final Context context, final String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!VersionHelper.isAndroidWear2(context) || (!url.startsWith("http://play.google.com/store/") && !url.startsWith("https://play.google.com/store/") && !url.startsWith("market://"))) {
            // On Wear 2 Google Play links are left to the Play Store, everything else goes to the WiB
            intent.setPackage("com.jalnetra.wearbrowser");
            // This is the standard browser extra that identifies the calling application.
            intent.putExtra("com.android.browser.application_id", context.getPackageName());
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With a package set, ActivityNotFoundException means the target app is missing or
            // can't handle the intent. The install flow is started in that case.
            install(context, "com.jalnetra.wearbrowser", R.string.install_wib);
        }
    }

    /**
     * Opens the given URL in the WiB in sign in mode, returning the result to the calling activity.
     */
    public static void openSignInURL(final Activity context, final int requestCode, final String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.jalnetra.wearbrowser");
        intent.putExtra(EXTRA_IS_SIGN_IN, true);
        intent.putExtra("com.android.browser.application_id", context.getPackageName());
        try {
            // getPackageInfo throws NameNotFoundException when the WiB is not installed. This
            // makes the missing app go to install before any start is attempted. The broad catch
            // also sends any other failure to install.
            context.getPackageManager().getPackageInfo("com.jalnetra.wearbrowser", PackageManager.GET_ACTIVITIES);
            context.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            install(context, "com.jalnetra.wearbrowser", R.string.install_wib);
        }
    }

    /**
     * Opens the Wear Wifi app.
     */
    public static void openWifiManager(final Context context) {
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity. FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context.
        Intent fireIntent = context.getPackageManager().getLaunchIntentForPackage("com.jalnetra.wearwifi");
        if (fireIntent != null) {
            fireIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fireIntent);
        } else {
            install(context, "com.jalnetra.wearwifi", R.string.install_wearwifi);
        }
    }

    /**
     * Opens the Wear YouTube app.
     */
    public static void openYouTube(final Context context) {
        Intent fireIntent = context.getPackageManager().getLaunchIntentForPackage("com.jalnetra.weartube");
        if (fireIntent != null) {
            fireIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fireIntent);
        } else {
            install(context, "com.jalnetra.weartube", R.string.install_weartube);
        }
    }

    /**
     * Opens the given video ID in the Wear YouTube app.
     */
    public static void openYouTubeVideo(final Context context, final String videoId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.jalnetra.weartube");
        intent.setData(Uri.parse("vnd.youtube:" + videoId));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.weartube", R.string.install_weartube);
        }
    }

    /**
     * Opens the given photo phone's uri in the Wear Photos app.
     */
    public static void openPhoto(final Context context, final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.jalnetra.wearphotos");
        // The phone file URI travels as an extra, not as intent data. Read access is requested
        // from the phone with grantPhoneUriPermission rather than with a local grant.
        intent.putExtra(EXTRA_PHONE_FILE_URI, uri);
        intent.setType("image/*");
        try {
            context.startActivity(intent);
            // The grant request is sent only after startActivity succeeds. If the app is missing,
            // no request goes to the phone.
            grantPhoneUriPermission(context, uri, "com.jalnetra.wearphotos");
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.wearphotos", R.string.install_wearphotos);
        }
    }

    /**
     * Opens the given photo wear's local uri in the Wear Photos app.
     */
    public static void openPhotoStandalone(final Context context, final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.jalnetra.wearphotos");
        intent.setDataAndType(uri, "image/*");
        try {
            context.startActivity(intent);
            // This is a local read grant to the package, made after the start. It stays in effect
            // until revoked or the device restarts.
            context.grantUriPermission("com.jalnetra.wearphotos", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.wearphotos", R.string.install_wearphotos);
        }
    }

    /**
     * Opens the given pdf document phone's uri in the Wear Documents app.
     */
    public static void openPdfDocument(final Context context, final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.jalnetra.weardocuments");
        intent.putExtra(EXTRA_PHONE_FILE_URI, uri);
        intent.setType("application/pdf");
        try {
            context.startActivity(intent);
            grantPhoneUriPermission(context, uri, "com.jalnetra.weardocuments");
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.weardocuments", R.string.install_weardocuments);
        }
    }

    /**
     * Opens the given pdf document wear's local uri in the Wear Documents app.
     */
    public static void openPdfDocumentStandalone(final Context context, final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.jalnetra.weardocuments");
        intent.setDataAndType(uri, "application/pdf");
        try {
            context.startActivity(intent);
            context.grantUriPermission("com.jalnetra.weardocuments", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.weardocuments", R.string.install_weardocuments);
        }
    }

    /**
     * Launches the Photo Pick UI in the Wear Photos app.
     *
     * @param mimeType the mimeType to pick
     */
    public static void pickPhoto(final Activity context, final int requestCode, final String mimeType) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setPackage("com.jalnetra.wearphotos");
        intent.setType(mimeType);
        try {
            context.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.wearphotos", R.string.install_wearphotos);
        }
    }

    /**
     * Launches the Pick UI where the user can pick any installed app for a resulting file
     *
     * @param mimeType the mimeType to pick, eg, image/*
     */
    public static void showPickActivityChooser(final Activity activity, final int requestCode, final String mimeType) {
        Intent intent = new Intent(activity, PickActivity.class);
        // The MIME type travels as the intent type of the explicit PickActivity intent.
        intent.setType(mimeType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Shows the Wear Share UI with the given title and text.
     */
    public static void showShareActivityChooser(final Context context, final String title, final String text) {
        // The phone-file fields are passed as null. They are still put as extras, with null
        // values.
        showShareActivityChooser(context, title, text, null, null, null);
    }

    /**
     * Shows the Wear Share UI with the given title, text and uri for a file in the phone.
     */
    public static void showShareActivityChooser(final Context context, final String title, final String text, final Uri phoneFileUri, final String phoneFileMimeType, final byte[] phoneFileThumbnailData) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        // The phone URI uses the custom extra, not EXTRA_STREAM. Unlike the wear-file variant, no
        // permission is granted here.
        intent.putExtra(EXTRA_PHONE_FILE_URI, phoneFileUri);
        intent.putExtra(EXTRA_PHONE_FILE_TYPE, phoneFileMimeType);
        intent.putExtra(EXTRA_FILE_THUMBNAIL, phoneFileThumbnailData);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    /**
     * Shows the Wear Share UI with the given title, text and uri for a file on the watch.
     */
    public static void showShareActivityChooserForWearFile(final Context context, final String title, final String text, final Uri fileUri, final String phoneFileMimeType, final byte[] phoneFileThumbnailData) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.putExtra(EXTRA_PHONE_FILE_TYPE, phoneFileMimeType);
        intent.putExtra(EXTRA_FILE_THUMBNAIL, phoneFileThumbnailData);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    /**
     * Stores the given bitmap in the given file name and shows the Wear Share UI with the given title, text and uri for that file.
     */
    public static void showShareActivityChooserForImage(final Context context, final String title, final String text, final String path, final Bitmap bitmap) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        showShareActivityChooserForImage(context, title, text, path, bos.toByteArray());
    }

    /**
     * Stores the given image data in the given file name and shows the Wear Share UI with the given title, text and uri for that file.
     */
    public static void showShareActivityChooserForImage(final Context context, final String title, final String text, final String path, final byte[] imageData) {
        try {
            // Files are written under filesDir/share. A file with the same path is overwritten. A
            // path naming a missing subdirectory throws IOException.
            File file = new File(context.getFilesDir(), "share");
            if (!file.exists()) {
                file.mkdirs();
            }
            File newFile = new File(file, path);
            FileOutputStream fos = new FileOutputStream(newFile);
            fos.write(imageData);
            fos.close();
            Uri uri = ShareFileProvider.getUriForFile(context, newFile);
            // The full image bytes are also passed as the thumbnail. On IOException nothing is
            // shown and no error reaches the caller.
            showShareActivityChooserForWearFile(context, title, text, uri, "image/*", imageData);
        } catch (IOException ignored) {
        }
    }

    /**
     * Shares a message with the Wear Messages app
     */
    public static void shareMessage(final Context context, final String subject, final String text, final Uri uri, final byte[] thumbnailData) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage("com.jalnetra.wearmessages");
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(WearIntents.EXTRA_PHONE_FILE_URI, uri);
        share.putExtra(WearIntents.EXTRA_FILE_THUMBNAIL, thumbnailData);
        try {
            if (uri != null) {
                // Unlike openPhoto, the phone grant is requested before startActivity. It is
                // therefore sent even when the Messages app turns out to be missing. A null URI
                // sends no request.
                grantPhoneUriPermission(context, uri, "com.jalnetra.wearmessages");
            }
            context.startActivity(share);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.wearmessages", R.string.install_wearmail);
        }
    }

    /**
     * Shares a message with the Wear Messages app
     */
    public static void shareMessageStandalone(final Context context, final String subject, final String text, final Uri uri, final byte[] thumbnailData) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage("com.jalnetra.wearmessages");
        share.setType("text/plain");
        share.setPackage("com.jalnetra.wearmessages");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(WearIntents.EXTRA_FILE_THUMBNAIL, thumbnailData);
        try {
            if (uri != null) {
                // The standalone variant grants both read and write locally, before starting. The
                // grant stays in place even if the start fails.
                context.grantUriPermission("com.jalnetra.wearmessages", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            context.startActivity(share);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.wearmessages", R.string.install_wearmail);
        }
    }

    /**
     * Shares a message with the Wear Mail app
     */
    public static void shareMail(final Context context, final String subject, final String text, final Uri uri, final byte[] thumbnailData) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage("com.jalnetra.wearmail");
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(WearIntents.EXTRA_PHONE_FILE_URI, uri);
        share.putExtra(WearIntents.EXTRA_FILE_THUMBNAIL, thumbnailData);
        try {
            if (uri != null) {
                // The grant request is sent before startActivity, as in shareMessage.
                grantPhoneUriPermission(context, uri, "com.jalnetra.wearmail");
            }
            context.startActivity(share);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.wearmail", R.string.install_wearmail);
        }
    }

    /**
     * Shares a message with the Wear Mail app
     */
    public static void shareMailStandalone(final Context context, final String subject, final String text, final Uri uri, final byte[] thumbnailData) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage("com.jalnetra.wearmail");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(WearIntents.EXTRA_FILE_THUMBNAIL, thumbnailData);
        try {
            if (uri != null) {
                context.grantUriPermission("com.jalnetra.wearmail", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            context.startActivity(share);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.wearmail", R.string.install_wearmail);
        }
    }

    /**
     * Launches the Wear Videos player with the given video ID.
     */
    public static void openVideo(final Context context, final long videoId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.jalnetra.wearvideos");
        // The ID is a long extra, so the receiver has to read it as a long.
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.wearvideos", R.string.install_wearvideos);
        }
    }

    /**
     * Opens the Wear Videos app
     */
    public static void openVideos(final Context context) {
        Intent fireIntent = context.getPackageManager().getLaunchIntentForPackage("com.jalnetra.wearvideos");
        if (fireIntent != null) {
            fireIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fireIntent);
        } else {
            install(context, "com.jalnetra.wearvideos", R.string.install_wearvideos);
        }
    }

    /**
     * Opens the Wear Calendar app with the given time.
     */
    public static void openCalendar(final Context context, final long selectedTime) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, selectedTime);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        intent.setPackage("com.jalnetra.wearcalendar");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            install(context, "com.jalnetra.wearcalendar", R.string.install_wearcalendar);
        }
    }

    public static void openWeather(final Context context) {
        Intent fireIntent = context.getPackageManager().getLaunchIntentForPackage("com.jalnetra.wearweather");
        if (fireIntent != null) {
            fireIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fireIntent);
        } else {
            install(context, "com.jalnetra.wearweather", R.string.install_wearweather);
        }
    }

    /**
     * Asks the phone to grant the given package permission for the given phone uri.
     */
    private static void grantPhoneUriPermission(final Context context, final Uri phoneFileUri, final String packageName) {
        // The payload is the package name, then the URI. The phone side must read them in this
        // order.
        Connection.send(context, GRANT_PERMISSION, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                outputStream.writeUTF(packageName);
                outputStream.writeUri(phoneFileUri);
            }
        });
    }

    /**
     * Opens the given package in the Google Play Store on the phone. On Wear 2 it also shows a message and then opens
     * the package in the watch's Play Store; otherwise it shows the open-on-phone animation.
     */
    private static void install(Context context, final String packageName, final int messageResId) {
        // The phone's Play Store is always asked first. On Wear 2 a toast is also shown, and 1000
        // ms later the watch's own Play Store opens. new Handler() needs a Looper on the calling
        // thread.
        PhoneIntents.openGooglePlay(context, packageName);
        if (VersionHelper.isAndroidWear2(context)) {
            Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openAppInStandalonePlayStore(context, packageName);
                }
            }, 1000);
        } else {
            ConfirmAnimation.showOpenOnPhone(context, messageResId);
        }
    }

    public static void openAppInStandalonePlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The referrer parameter follows the package ID and ends with this app's package name.
        intent.setData(Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dmyapp%26utm_medium%3Dwatch20%26utm_campaign%3D" + context.getPackageName()));
        // NO_HISTORY keeps the Play Store page out of the back stack. NEW_TASK allows a
        // non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * This class only sends intents and messages. All incoming callbacks are no-ops.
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
