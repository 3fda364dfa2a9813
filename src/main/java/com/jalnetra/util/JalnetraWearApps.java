/*
 * Holds a fixed table of companion watch apps and answers lookups against it. Each entry carries a
 * package name, key bytes, an icon, a name, a description and two asset paths. Most static helpers
 * match entries against the calling context's own package name, so the same code picks out a
 * different current app in each installed package. The bundle builders put the current app first
 * and then the rest in table order. App reads its line-based text files from the app's assets on
 * every call, with no caching.
 */
package com.jalnetra.util;

import android.content.Context;
import android.text.TextUtils;

import com.jalnetra.googleapis.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Central list of the wear apps.
 */
public class JalnetraWearApps {
    /**
     * @param isReleased indicates whether the app has been released or not.
     * @param isEssentialApp marks the apps that make up the Essentials Bundle (at most five apps).
     * @param packageName is the package name that identifies the app.
     * @param publicKey is the public key of the app package.
     * @param icon is the drawable resource identifier of the app icon.
     * @param name is the short name of the app.
     * @param description is the short description of the app.
     */
    public static class App {
        /**
         * When true, the app counts as released; no method here reads this field.
         */
        public boolean isReleased;
        /**
         * Only getEssentialsBundleApps reads this flag to choose bundle members.
         */
        public boolean isEssentialApp;
        public String packageName;
        /**
         * Returned as-is by getPublicKey, which hands out this array itself, so a caller that
         * changes it changes the table entry.
         */
        public byte[] publicKey;
        public int icon;
        public String name;
        public String description;
        /**
         * Path relative to the assets root, opened by getWhatsNewLines.
         */
        public String newsAssetPath;
        public String featuresPath;

        /**
         * Parameter order differs from field order: packageName comes second and isEssentialApp
         * third, and the ALL_APPS entries follow this constructor order.
         */
        public App(boolean isReleased, String packageName, boolean isEssentialApp,
                   byte[] publicKey, int icon, String name, String description,
                   String newsAssetPath, String featuresPath) {
            this.isReleased = isReleased;
            this.isEssentialApp = isEssentialApp;
            this.publicKey = publicKey;
            this.icon = icon;
            this.packageName = packageName;
            this.name = name;
            this.description = description;
            this.newsAssetPath = newsAssetPath;
            this.featuresPath = featuresPath;
        }

        /**
         * Joins the lines with "\n", so the result has no trailing newline and is "" when the file
         * could not be read.
         */
        public String getWhatsNewText(Context context) {
            return TextUtils.join("\n", getWhatsNewLines(context));
        }

        /**
         * Reads newsAssetPath line by line with the platform default charset.
         */
        public List<String> getWhatsNewLines(Context context) {
            List<String> res = new ArrayList<String>();
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        context.getAssets().open(newsAssetPath)));
                String line;
                while ((line = r.readLine()) != null) res.add(line);
                // Closing is reached only when every line was read without an IOException.
                r.close();
            } catch (IOException ignored) {}
            // On an IOException the lines read so far are returned, which is an empty list if the
            // asset could not be opened.
            return res;
        }

        public String getFeaturesText(Context context) {
            return TextUtils.join("\n", getFeaturesLines(context));
        }

        /**
         * Works like getWhatsNewLines but reads featuresPath, with the same partial-or-empty
         * result on IOException.
         */
        public List<String> getFeaturesLines(Context context) {
            List<String> res = new ArrayList<String>();
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        context.getAssets().open(featuresPath)));
                String line;
                while ((line = r.readLine()) != null) res.add(line);
                r.close();
            } catch (IOException ignored) {}
            return res;
        }
    }

    /**
     * Table order sets the order of every list built below, after the current app is moved to the
     * front.
     */
    private static App[] ALL_APPS = {
        new App(true
                , "com.jalnetra.wearvideos"
                , false
                , new byte[] {}
                , R.drawable.ic_launcher_videos
                , "Video Gallery"
                , "View your videos on your smartwatch"
                , "whatsnew/wearvideos-whatsnew.txt"
                , "features/wearvideos-features.txt"),
        new App(true
                , "com.jalnetra.wearbrowser"
                , true
                , new byte[] {}
                , R.drawable.ic_launcher_wib
                , "Web Browser"
                , "The internet, less than an arm's length away"
                , "whatsnew/wearbrowser-whatsnew.txt"
                , "features/wearbrowser-features.txt"),
        new App(true
                , "com.jalnetra.wearwifi"
                , false
                , new byte[] {}
                , R.drawable.ic_launcher_wifi
                , "Wi-Fi Manager"
                , "Standalone Wi-Fi manager for your watch"
                , "whatsnew/wearwifi-whatsnew.txt"
                , "features/wearwifi-features.txt"),
        new App(true
                , "com.jalnetra.wearcalendar"
                , false
                , new byte[] {}
                , R.drawable.ic_launcher_calendar
                , "Calendar"
                , "Full featured calendar for your smartwatch"
                , "whatsnew/wearcalendar-whatsnew.txt"
                , "features/wearcalendar-features.txt"),
        new App(true
                , "com.jalnetra.wearmessages"
                , true
                , new byte[] {}
                , R.drawable.ic_launcher_messages
                , "Messages"
                , "Message with keyboard via SMS/WhatsApp/Facebook/Hangouts on your watch"
                , "whatsnew/wearmessages-whatsnew.txt"
                , "features/wearmessages-features.txt"),
        new App(true
                , "com.jalnetra.weardocuments"
                , false
                , new byte[] {}
                , R.drawable.ic_launcher_documents
                , "Document Viewer"
                , "View your documents on your smartwatch"
                , "whatsnew/weardocuments-whatsnew.txt"
                , "features/weardocuments-features.txt"),
        new App(true
                , "com.jalnetra.wearphotos"
                , true
                , new byte[] {}
                , R.drawable.ic_launcher_photos
                , "Photo Gallery"
                , "Photo gallery on your smartwatch"
                , "whatsnew/wearphotos-whatsnew.txt"
                , "features/wearphotos-features.txt"),
        new App(true
                , "com.jalnetra.weartube"
                , true
                , new byte[] {}
                , R.drawable.ic_launcher_youtube
                , "Video Player for YouTube"
                , "Play videos on your watch, powered by YouTube"
                , "whatsnew/weartube-whatsnew.txt"
                , "features/weartube-features.txt"),
        new App(true
                , "com.jalnetra.wearmail"
                , true
                , new byte[] {}
                , R.drawable.ic_launcher_mail
                , "Mail Client for Gmail"
                , "Full featured Gmail client for your smartwatch"
                , "whatsnew/wearmail-whatsnew.txt"
                , "features/wearmail-features.txt"),
    };

    /**
     * Returns every table entry once, with the current app first when it is in the table. For
     * example, in the browser package the list is browser, videos, wifi, calendar and so on.
     */
    public static List<App> getFlatBundleApps(Context context) {
        List<App> res = new ArrayList<App>();
        String ownPackage = context.getPackageName();
        for (App a : ALL_APPS) if (a.packageName.equals(ownPackage)) res.add(a);
        for (App a : ALL_APPS) if (! a.packageName.equals(ownPackage)) res.add(a);
        return res;
    }

    public static List<App> getEssentialsBundleApps(Context context) {
        return getEssentialsBundleApps(context.getPackageName());
    }

    /**
     * The current app goes first even if it is not marked essential. Essential apps then follow in
     * table order, skipping the one already added. In the videos package that gives videos,
     * browser, messages, photos, tube, and mail is dropped by the cap. In the mail package it
     * gives mail, browser, messages, photos, tube.
     */
    public static List<App> getEssentialsBundleApps(String ownPackage) {
        List<App> res = new ArrayList<App>();
        for (App a : ALL_APPS) if (a.packageName.equals(ownPackage)) res.add(a);
        for (App a : ALL_APPS) if (a.isEssentialApp) {
            // Setting the loop variable to null only marks this essential app as a duplicate of
            // the one already added first. It does not touch the table.
            for (App b : res) if (b.packageName.equals(a.packageName)) { a = null; break; }
            if (a != null) {
                res.add(a);
                // The size is checked only after an add, so the list stops at five. A current app
                // placed first uses up one of the five slots.
                if (res.size() == 5) break;
            }
        }
        return res;
    }

    /**
     * The set has the same members as the list for the same package. Only the first-app ordering
     * is lost.
     */
    public static Set<String> getEssentialsBundleAppIds(String ownPackageName) {
        Set<String> res = new HashSet<String>();
        for (App app : getEssentialsBundleApps(ownPackageName)) res.add(app.packageName);
        return res;
    }

    /**
     * A package name that appears twice in the table would show up once here.
     */
    public static Set<String> getAllAppIds() {
        Set<String> res = new HashSet<String>();
        for (App app : ALL_APPS) res.add(app.packageName);
        return res;
    }

    /**
     * packageName must not be null, since equals is called on it. Returns null when the name is
     * not in the table.
     */
    public static byte[] getPublicKey(String packageName) {
        for (App app : ALL_APPS) if (packageName.equals(app.packageName))
            return app.publicKey;
        return null;
    }

    /**
     * Returns "" when the current package is not in the table, which looks the same to a caller as
     * an empty or unreadable asset.
     */
    public static String getWhatsNewText(Context context) {
        for (App app : ALL_APPS) if (app.packageName.equals(context.getPackageName())) {
            return app.getWhatsNewText(context);
        }
        return "";
    }

    public static String getFeaturesText(Context context) {
        for (App app : ALL_APPS) if (app.packageName.equals(context.getPackageName())) {
            return app.getFeaturesText(context);
        }
        return "";
    }

    /**
     * Returns 0 when the current package is not listed. Android never assigns 0 as a resource
     * identifier.
     */
    public static int getAppIcon(Context context) {
        for (App app : ALL_APPS) if (app.packageName.equals(context.getPackageName())) {
            return app.icon;
        }
        return 0;
    }

    /**
     * Returns null for a package outside the table, so callers must check before using the result.
     */
    public static App getThisApp(Context context) {
        for (App app : ALL_APPS) if (app.packageName.equals(context.getPackageName())) {
            return app;
        }
        return null;
    }
}
