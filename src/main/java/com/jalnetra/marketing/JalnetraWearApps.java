/*
 * Keeps a fixed table of sibling apps and answers questions about them for whichever app is
 * running, found by matching `context.getPackageName()` against each entry's package name. Most
 * lookups go through `getThisApp`, then filter `ALL_APPS` by collection or package, so the table's
 * order decides the order of every returned list. Each `App` entry also reads its release-notes
 * and feature text from bundled assets on demand. Two switch-based checks hold per-package rules
 * outside the table. Callers that go through `getThisApp` need the running package to be listed,
 * since an unlisted package yields null.
 */
package com.jalnetra.marketing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.jalnetra.googleapis.R;
import com.jalnetra.googleapis.inappbilling.GooglePlayInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class JalnetraWearApps {

    /**
     * Passes the work to the billing service's converter, so a String key given to the `App`
     * constructor is stored as bytes in the same form the billing code uses.
     */
    private static byte[] keyToBytes(String keyString) {
        return GooglePlayInAppBillingService.keyToBytes(keyString);
    }

    static private String getBytesString(byte[] a) {
        StringBuilder sb = new StringBuilder();
        sb.append("new byte[] {");
        sb.append(" ");
        for (int i = 0; i < a.length; i++) {
            sb.append(a[i]);
            sb.append(", ");
        }
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Holds one catalogue entry; the fields are public and non-final, so any caller can change an
     * entry in the shared table.
     */
    public static class App {
        public boolean isReleased;
        public String packageName;
        public String collection;
        public byte[] publicKey;
        public int icon;
        public String name;
        public String description;
        public String newsAssetPath;
        public String featuresPath;

        /**
         * The key argument may be a byte array, which is stored as is, or a String, which is
         * converted through `keyToBytes`; any other type, including null, leaves `publicKey` null.
         */
        public App(boolean isReleased, String packageName, String collection, Object publicKeyObj, int icon, String name, String description, String newsAssetPath, String featuresAssetPath) {
            this.isReleased = isReleased;
            if (publicKeyObj instanceof byte[]) {
                this.publicKey = (byte[]) publicKeyObj;
            } else if (publicKeyObj instanceof String) {
                this.publicKey = keyToBytes((String) publicKeyObj);
            }
            this.collection = collection;
            this.icon = icon;
            this.packageName = packageName;
            this.name = name;
            this.description = description;
            this.newsAssetPath = newsAssetPath;
            this.featuresPath = featuresAssetPath;
        }

        /**
         * Joins the lines from `getWhatsNewLines` with newline characters, so the original line
         * endings become plain newlines and no trailing newline is added.
         */
        public String getWhatsNewText(Context context) {
            return TextUtils.join("\n", getWhatsNewLines(context));
        }

        /**
         * Reads the asset at `newsAssetPath` one line at a time, dropping line terminators, and
         * returns the lines in file order.
         */
        public List<String> getWhatsNewLines(Context context) {
            List<String> whatsNewLines = new ArrayList<>();
            AssetManager assetManager = context.getAssets();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(assetManager.open(this.newsAssetPath)));

                // read line by line until end of file
                String mLine;
                while ((mLine = reader.readLine()) != null) {
                    whatsNewLines.add(mLine);
                }
                // The close only runs when reading succeeds; an exception skips straight to the
                // catch.
                reader.close();
            } catch (IOException e) {
                // unreadable asset: return what was read so far
            }
            // A missing or unreadable asset gives an empty or partial list rather than an
            // exception, so callers get empty text in that case.
            return whatsNewLines;
        }

        /**
         * Same joining as `getWhatsNewText`, but over the feature lines.
         */
        public String getFeaturesText(Context context) {
            return TextUtils.join("\n", getFeaturesLines(context));
        }

        /**
         * Reads `featuresPath` line by line and copes with an `IOException` the same way
         * `getWhatsNewLines` does.
         */
        public List<String> getFeaturesLines(Context context) {
            List<String> featuresLines = new ArrayList<>();
            AssetManager assetManager = context.getAssets();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(assetManager.open(this.featuresPath)));

                // read line by line until end of file
                String mLine;
                while ((mLine = reader.readLine()) != null) {
                    featuresLines.add(mLine);
                }
                reader.close();
            } catch (IOException e) {
                // unreadable asset: return what was read so far
            }
            return featuresLines;
        }

    }

    /**
     * Every list built from this table follows its entry order, so reordering entries changes how
     * collections and bundle apps are ordered. It has 18 entries: 12 in "Productivity" and 6 in
     * "Instruments". Lookups by package return the first match, so a repeated package name would
     * hide the later entry.
     */
    private static App[] ALL_APPS = new App[]{
            new App(true, "com.jalnetra.wearmessages", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_messages, "Messages",
                    "Message with keyboard via SMS/WhatsApp/Facebook/Hangouts on your watch", "whatsnew/wearmessages-whatsnew.txt",
                    "features/wearmessages-features.txt"),

            new App(true, "com.jalnetra.wearphotos", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_photos, "Photo Gallery",
                    "Photo gallery on your smartwatch", "whatsnew/wearphotos-whatsnew.txt",
                    "features/wearphotos-features.txt"),

            new App(true, "com.jalnetra.wearmail", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_mail, "Mail Client for Gmail",
                    "Full featured Gmail client for your smartwatch", "whatsnew/wearmail-whatsnew.txt",
                    "features/wearmail-features.txt"),

            new App(true, "com.jalnetra.wearbrowser", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_wib, "Web Browser",
                    "The internet, less than an arm's length away", "whatsnew/wearbrowser-whatsnew.txt",
                    "features/wearbrowser-features.txt"),

            new App(true, "com.jalnetra.wearcalendar", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_calendar, "Calendar",
                    "Full featured calendar for your smartwatch", "whatsnew/wearcalendar-whatsnew.txt",
                    "features/wearcalendar-features.txt"),

            new App(true, "com.jalnetra.wearwifi", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_wifi, "Wi-Fi Manager",
                    "Standalone Wi-Fi manager for your watch", "whatsnew/wearwifi-whatsnew.txt",
                    "features/wearwifi-features.txt"),

            new App(true, "com.jalnetra.weartube", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_youtube, "Video Player for YouTube",
                    "Play videos on your watch, powered by YouTube", "whatsnew/weartube-whatsnew.txt",
                    "features/weartube-features.txt"),

            new App(true, "com.jalnetra.wearweather", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_weather, "Weather",
                    "View current weather and forecasts on your smartwatch", "whatsnew/wearweather-whatsnew.txt",
                    "features/wearweather-features.txt"),

            new App(true, "com.jalnetra.wearvideos", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_videos, "Video Gallery",
                    "View your videos on your smartwatch", "whatsnew/wearvideos-whatsnew.txt",
                    "features/wearvideos-features.txt"),

            new App(true, "com.jalnetra.weardocuments", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_documents, "Document Viewer",
                    "View your documents on your smartwatch", "whatsnew/weardocuments-whatsnew.txt",
                    "features/weardocuments-features.txt"),

            new App(true, "com.jalnetra.wearlauncher", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_launcher, "Launcher",
                    "App launcher with swipe-to-open", "whatsnew/wearlauncher-whatsnew.txt",
                    "features/wearlauncher-features.txt"),

            new App(true, "com.jalnetra.wearkeyboard", "Productivity",
                    new byte[]{},
                    R.drawable.ic_launcher_keyboard, "Keyboard",
                    "Customizable smartwatch keyboard", "whatsnew/wearkeyboard-whatsnew.txt",
                    "features/wearkeyboard-features.txt"),

            new App(true, "com.jalnetra.weartracker", "Instruments",
                    "",
                    R.drawable.ic_launcher_tracker, "GPS Tracker",
                    "GPS Tracker with map view", "whatsnew/weartracker-whatsnew.txt",
                    "features/weartracker-features.txt"),

            new App(true, "com.jalnetra.wearspeedometer", "Instruments",
                    "",
                    R.drawable.ic_launcher_speedometer, "Speedometer",
                    "GPS Speedometer with recording", "whatsnew/wearspeedometer-whatsnew.txt",
                    "features/wearspeedometer-features.txt"),

            new App(true, "com.jalnetra.wearaltimeter", "Instruments",
                    "",
                    R.drawable.ic_launcher_altimeter, "Altimeter",
                    "Precise barometric altimeter", "whatsnew/wearaltimeter-whatsnew.txt",
                    "features/wearaltimeter-features.txt"),

            new App(true, "com.jalnetra.wearcompass", "Instruments",
                    "",
                    R.drawable.ic_launcher_compass, "Compass",
                    "Compass with astro functions", "whatsnew/wearcompass-whatsnew.txt",
                    "features/wearcompass-features.txt"),

            new App(true, "com.jalnetra.wearstopwatch", "Instruments",
                    "",
                    R.drawable.ic_launcher_stopwatch, "Stopwatch",
                    "Stopwatch with history", "whatsnew/wearstopwatch-whatsnew.txt",
                    "features/wearstopwatch-features.txt"),

            new App(true, "com.jalnetra.wearinstruments", "Instruments",
                    "",
                    R.drawable.ic_launcher_instruments, "Instruments",
                    "All instruments in one app", "whatsnew/wearinstruments-whatsnew.txt",
                    "features/wearinstruments-features.txt"),

    };

    /**
     * Scans the table in order and collects each distinct collection name other than the running
     * app's own. For example, from "com.jalnetra.wearmessages" (collection "Productivity") the
     * result is ["Instruments"]. The `contains` check on a list is linear, which is fine for a
     * table this size.
     */
    public static List<String> getOtherAppsCollections(Context context) {
        List<String> result = new ArrayList<String>();
        String myName = getThisApp(context).collection;
        for (App app : ALL_APPS) {
            if (!app.collection.equals(myName) && !result.contains(app.collection)) {
                result.add(app.collection);
            }
        }
        return result;
    }

    /**
     * Returns true as soon as any app in the named collection is marked released. An unknown
     * collection gives an empty list, so the result is false.
     */
    public static boolean isReleased(final Context context, String collection) {
        List<App> apps = getFlatBundleApps(context, collection);
        for (App app : apps) {
            if (app.isReleased) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the distinct collection names with the running app's own collection first, followed
     * by the others in first-appearance order. For example, from "com.jalnetra.weartracker" the
     * first pass adds "Instruments" and the second pass adds "Productivity".
     */
    public static List<String> getAppsCollections(Context context) {
        List<String> result = new ArrayList<String>();
        String myName = getThisApp(context).collection;
        for (App app : ALL_APPS) {
            if (app.collection.equals(myName) && !result.contains(app.collection)) {
                result.add(app.collection);
            }
        }
        // The second pass adds every other collection once, in the order each name first appears
        // in `ALL_APPS`.
        for (App app : ALL_APPS) {
            if (!app.collection.equals(myName) && !result.contains(app.collection)) {
                result.add(app.collection);
            }
        }
        return result;
    }

    /**
     * Uses the running app's own collection, so the result always starts with the running app
     * itself.
     */
    public static List<App> getFlatBundleApps(Context context) {
        return getFlatBundleApps(context,
                getThisApp(context).collection);
    }

    /**
     * Builds the member list in two passes so that the running app, if it belongs to
     * `collectionName`, comes first, and the other members follow in table order. When the
     * collection is not the running app's own, the first pass adds nothing and the result is
     * simply the members in table order.
     */
    public static List<App> getFlatBundleApps(Context context, String collectionName) {
        List<App> result = new ArrayList<App>();
        String myPackage = context.getPackageName();
        for (App app : ALL_APPS) {
            if (app.packageName.equals(myPackage) && app.collection.equals(collectionName)) {
                result.add(app);
            }
        }
        for (App app : ALL_APPS) {
            if (!app.packageName.equals(myPackage) && app.collection.equals(collectionName)) {
                result.add(app);
            }
        }
        return result;
    }

    /**
     * Checks whether package `id` is listed in the same collection as the running app. The running
     * app's own id also returns true.
     */
    public static boolean isInFlatBundleCollection(Context context, String id) {
        String myName = getThisApp(context).collection;
        for (App app : ALL_APPS) {
            if (app.packageName.equals(id) && app.collection.equals(myName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every package name into a set, so duplicates collapse and iteration order is
     * unspecified.
     */
    public static Set<String> getAllAppIds() {
        Set<String> result = new HashSet<String>();
        for (App app : ALL_APPS) {
            result.add(app.packageName);
        }
        return result;
    }

    /**
     * Looks up the entry by package name and returns its stored key as is. An id not in the table
     * makes `getApp` return null, so the field access would fail; callers should pass a listed id.
     */
    public static byte[] getPublicKey(String id) {
        App app = getApp(id);
        return app.publicKey;
    }

    /**
     * Reads the running app's own news asset through its table entry; an unreadable asset gives an
     * empty string.
     */
    public static String getWhatsNewText(Context context) {
        App app = getThisApp(context);
        return app.getWhatsNewText(context);
    }

    public static String getFeaturesText(Context context) {
        App app = getThisApp(context);
        return app.getFeaturesText(context);
    }

    /**
     * Returns the drawable resource id from the running app's entry, for use as the app icon.
     */
    public static int getAppIcon(final Context context) {
        App app = getThisApp(context);
        return app.icon;
    }

    /**
     * Returns null when the running package is not in `ALL_APPS`. Several callers here read fields
     * from the result without checking, so the running app must be listed.
     */
    public static App getThisApp(Context context) {
        String packageId = context.getPackageName();
        return getApp(packageId);
    }

    /**
     * Performs a linear scan with exact string comparison, and the first matching entry wins.
     */
    private static App getApp(String packageId) {
        for (App app : ALL_APPS) {
            if (app.packageName.equals(packageId)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Only the messages and mail apps can show the keyboard promotion, and only while the keyboard
     * package has no launch intent. `getLaunchIntentForPackage` returns null when the package is
     * missing or has no launcher activity, so in either case the promotion shows. Every other
     * package returns false without querying the package manager.
     */
    public static boolean shouldShowJalnetraKeyboardPromo(Context context) {
        String myPackage = context.getPackageName();
        switch (myPackage) {
            case "com.jalnetra.wearmessages":
            case "com.jalnetra.wearmail":
                PackageManager pm = context.getPackageManager();
                boolean isInstalled = pm.getLaunchIntentForPackage("com.jalnetra.wearkeyboard") != null;
                return !isInstalled; //show promo if not installed
            default:
                return false;
        }
    }

    /**
     * Four packages are excluded. Every other package name returns true, including names not
     * listed in `ALL_APPS`.
     */
    public static boolean canSwitchStandaloneMode(Context context) {
        String myPackage = context.getPackageName();
        switch (myPackage) {
            case "com.jalnetra.wearlauncher":
            case "com.jalnetra.wearkeyboard":
            case "com.jalnetra.wearvideos":
            case "com.jalnetra.wearmessages":
                return false;
            default:
                return true;
        }
    }

}
