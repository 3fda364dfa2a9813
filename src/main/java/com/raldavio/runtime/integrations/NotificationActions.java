/*
 * Links notifications to the activity intents they launch, so a later launch can be reported as a
 * notification click. getActivity tags each intent with a random id extra and maps that id to the
 * created PendingIntent. onNotification matches the notification's content, delete and action
 * intents against that map and writes one JSON file per matched id to a no-backup directory.
 * onIntent reads the id from a launching intent, loads its file and passes the action to
 * HookController. The map lives in memory only, while the files persist across process restarts.
 */
package com.raldavio.runtime.integrations;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.raldavio.api.UserNotification;
import com.raldavio.api.UserNotificationAction;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.util.RuntimeLog;
import com.raldavio.runtime.util.Storage;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NotificationActions {

    /**
     * Lost when the process ends, so only PendingIntents created by getActivity in the current
     * process can be matched.
     */
    private final static Map<Integer, PendingIntent> pendingIntents = new HashMap<>();
    private static final String RALDAVIO_INTENT_EXTRA = "RALDAVIO_INTENT_EXTRA";

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags, Bundle options) {
        int x = new Random().nextInt();
        // The extra is added before the PendingIntent is created, so it travels with the intent
        // into the launched activity.
        intent.putExtra(RALDAVIO_INTENT_EXTRA, x);
        PendingIntent pendingIntent;
        // The options overload of PendingIntent.getActivity is only used from API 16.
        if (options != null && Build.VERSION.SDK_INT >= 16)
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags, options);
        else
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
        // PendingIntent equality ignores extras, so the system may hand back an earlier
        // PendingIntent that still carries an older id.
        Integer existing = getPendingIntentId(pendingIntent);
        // An existing match keeps its old id unless FLAG_UPDATE_CURRENT is set. That flag replaces
        // the extras, so the old key is dropped and the new id is stored.
        if (existing == null || (flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
            if (existing != null)
                pendingIntents.remove(existing);
            pendingIntents.put(x, pendingIntent);
        }
        RuntimeLog.d("Notifications", "Create PendingIntent " + x);
        return pendingIntent;
    }

    public static void onNotification(String tag, int id, Notification notification) {
        UserNotification userNotification = createUserNotification(id, notification);
        // Content and delete intents are saved under the reserved names "__CONTENT" and
        // "__DELETE". Intents not created through getActivity are skipped.
        if (notification.contentIntent != null) {
            Integer x = getPendingIntentId(notification.contentIntent);
            if (x != null)
                saveAction(x, userNotification, "__CONTENT");
        }
        if (notification.deleteIntent != null) {
            Integer x = getPendingIntentId(notification.deleteIntent);
            if (x != null)
                saveAction(x, userNotification, "__DELETE");
        }
        // Action buttons are read only from API 19. An action with a null title is saved with a
        // null name.
        if (Build.VERSION.SDK_INT >= 19 && notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                Integer x = getPendingIntentId(action.actionIntent);
                if (x != null)
                    saveAction(x, userNotification, action.title == null ? null : action.title.toString());
            }
        }
        // The notification is reported even when none of its intents matched.
        HookController.onNotification(userNotification);
    }

    /**
     * Linear scan using PendingIntent.equals; returns null when no entry matches.
     */
    private static Integer getPendingIntentId(PendingIntent intent) {
        for (Map.Entry<Integer, PendingIntent> entry : pendingIntents.entrySet()) {
            if (entry.getValue().equals(intent)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Keeps only CharSequence, Integer and Boolean extras, as strings, and drops the rest. Below
     * API 19 the map stays empty.
     */
    private static UserNotification createUserNotification(int id, Notification notification) {
        Map<String, String> extras = new HashMap<>();
        if (Build.VERSION.SDK_INT >= 19 && notification.extras != null) {
            for (String key : notification.extras.keySet()) {
                Object value = notification.extras.get(key);
                if (value instanceof CharSequence)
                    extras.put(key, value.toString());
                else if (value instanceof Integer)
                    extras.put(key, value.toString());
                else if (value instanceof Boolean)
                    extras.put(key, value.toString());
            }
        }

        String group = Build.VERSION.SDK_INT >= 21 ? notification.getGroup() : null;
        return new UserNotification(RT.getApplication(), id, group, extras);
    }

    /**
     * One file per id, rewritten on each save, so a later notification using the same
     * PendingIntent replaces the earlier action. An IOException silently drops the save.
     */
    private static void saveAction(Integer id, UserNotification notification, String name) {
        try {
            RuntimeLog.d("Notifications", "Save action " + name + " as " + id);
            File file = getFile(id);
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            FileWriter fileWriter = new FileWriter(file);
            JsonWriter writer = new JsonWriter(fileWriter);
            writer.beginObject();
            writer.name("name").value(name);
            writer.name("id").value(notification.getId());
            writer.name("group").value(notification.getGroup());
            writer.name("extras");
            writer.beginObject();
            for (Map.Entry<String, String> entry : notification.getExtras().entrySet())
                writer.name(entry.getKey()).value(entry.getValue());
            writer.endObject();
            writer.endObject();

            writer.close();
        } catch (IOException ignored) {
        }
    }

    private static void deleteAction(Integer id) {
        //noinspection ResultOfMethodCallIgnored
        getFile(id).delete();
    }

    /**
     * Returns null on any IOException, including a missing file. Unknown keys are skipped, and
     * null name and group values are accepted.
     */
    private static UserNotificationAction loadAction(Activity activity, int id) {
        try {
            File file = getFile(id);
            String name = null;
            String group = null;
            Map<String, String> extras = new HashMap<>();
            int notificationId = 0;

            JsonReader reader = new JsonReader(new FileReader(file));
            reader.beginObject();
            while (reader.hasNext()) {
                String name1 = reader.nextName();
                if (name1.equals("name")) {
                    if (reader.peek() == JsonToken.NULL)
                        reader.nextNull();
                    else
                        name = reader.nextString();
                } else if (name1.equals("id")) {
                    // The id was written as an int, so narrowing the long restores it.
                    notificationId = (int) reader.nextLong();
                } else if (name1.equals("group")) {
                    if (reader.peek() == JsonToken.NULL)
                        reader.nextNull();
                    else
                        group = reader.nextString();
                } else if (name1.equals("extras")) {
                    reader.beginObject();
                    while (reader.hasNext())
                        extras.put(reader.nextName(), reader.nextString());
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();

            UserNotification notification = new UserNotification(RT.getApplication(), notificationId, group, extras);
            return new UserNotificationAction(notification, activity, name);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * The file name is the decimal id, for example "12345".
     */
    private static File getFile(int id) {
        return new File(getDir(), "" + id);
    }

    private static File getDir() {
        return Storage.getNoBackupFilesSubDirectory(RT.getApplication(), "notifications");
    }

    /**
     * Returns true only when a saved action was found and reported. Files are not deleted after
     * loading, so relaunching the same intent reports the click again.
     */
    public static boolean onIntent(Activity activity, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // -1 means the extra is absent; without a file of that name loadAction returns null
            // and the method returns false.
            int id = intent.getExtras().getInt(RALDAVIO_INTENT_EXTRA, -1);
            UserNotificationAction action = loadAction(activity, id);
            if (action != null) {
                RuntimeLog.d("Notifications", "Load action " + action.getName() + " for " + id);
                HookController.onNotificationClick(action);
                return true;
            }
        }
        return false;
    }
}
