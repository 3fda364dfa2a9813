/*
 * Keeps SharedPreferences files in step with a peer device over Connection. Each registered file
 * name is requested with GET_PREFERENCES, together with the sync version stored in that file, when
 * it is first registered and again on every connect. The default file, under the empty name, is
 * registered in init. An UPDATE_PREFERENCES reply carries a file name and a map that is written
 * into that file. Local changes reported through onPreferenceChanged go out as CHANGE_PREFERENCE
 * unless the key is on the static restricted list. The same protocol also plays demo vibrations
 * and sounds when the peer asks.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.Connection.ChannelInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageDataProvider;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageOutputStream;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationSettings implements Connection.Protocol {
    /**
     * Static, so every instance shares it; entries match by key name alone, in any preferences
     * file.
     */
    private static List<String> syncRestrictedPreferences = new ArrayList<String>();

    /**
     * Read from each preferences file as a long; a file without it reports 0.
     */
    private static final String SYNC_VERSION = "__sync_version";
    private static final String GET_PREFERENCES = "/settings_get";
    private static final String UPDATE_PREFERENCES = "/settings_update";
    private static final String CHANGE_PREFERENCE = "/settings_changed";
    private static final String PLAY_DEMO_VIBRATION = "/settings_demo_vibration";
    private static final String PLAY_DEMO_SOUND = "/settings_demo_sound";

    private List<String> registeredPreferences = new ArrayList<String>();

    private Context context;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        // The empty name stands for the default preferences file, as resolved in getPrefs.
        registerPreferences("");
    }
    
    @Override
    public void onConnected() {
        // A reconnect asks the peer again for every registered file, each with its current sync
        // version.
        for (String prefFileName : registeredPreferences)
            reload(prefFileName);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String nodeId, String path, MessageInputStream input) throws Exception {
        switch (path) {
            case UPDATE_PREFERENCES:
                // Message layout: UTF file name, then a serialized Map of key to value.
                String prefsFileName = input.readUTF();
                @SuppressWarnings("unchecked")
                Map<String, Object> prefs = (Map<String, Object>)input.readObject();
                final SharedPreferences.Editor editor = getPrefs(prefsFileName).edit();
                // Keys not present in the map are left untouched, and values of any type other
                // than the five handled below are skipped without error.
                for (final Map.Entry<String, Object> entry : prefs.entrySet()) {
                    if (entry.getValue() instanceof Boolean) {
                        editor.putBoolean(entry.getKey(), (Boolean)entry.getValue());
                    } else if (entry.getValue() instanceof String) {
                        editor.putString(entry.getKey(), (String)entry.getValue());
                    } else if (entry.getValue() instanceof Long) {
                        editor.putLong(entry.getKey(), (Long)entry.getValue());
                    } else if (entry.getValue() instanceof Integer) {
                        editor.putInt(entry.getKey(), (Integer)entry.getValue());
                    } else if (entry.getValue() instanceof Set) {
                        // The Set is cast to Set<String> without checking its element type.
                        editor.putStringSet(entry.getKey(), (Set<String>)entry.getValue());
                    }
                }
                // commit writes synchronously on the calling thread before the handler returns.
                editor.commit();
                break;
            case PLAY_DEMO_VIBRATION:
                // Message layout: one UTF pattern name; the third argument to playPattern is
                // passed as true.
                String vibrationName = input.readUTF();
                VibrationAndSound.playPattern(context, vibrationName, true);
                break;
            case PLAY_DEMO_SOUND:
                // Message layout: UTF sound path, then UTF package name.
                String soundPath = input.readUTF();
                String packageName = input.readUTF();
                VibrationAndSound.playSound(context, soundPath, packageName);
                break;
        }
    }
    
    public void registerPreferences(String prefsFileName) {
        // Repeated names are ignored, so registering a file sends at most one immediate request;
        // later requests come only from onConnected.
        if (!registeredPreferences.contains(prefsFileName)) {
            registeredPreferences.add(prefsFileName);
            reload(prefsFileName);
        }
    }
    
    private void reload(final String prefsFileName) {
        // Payload: UTF file name, then the long sync version read from that file.
        Connection.send(context, GET_PREFERENCES, new MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream output) throws IOException {
                output.writeUTF(prefsFileName);
                output.writeLong(getSyncVersion(prefsFileName));
            }
        });
    }
    
    private long getSyncVersion(String prefsFileName) {
        return getPrefs(prefsFileName).getLong(SYNC_VERSION, 0);
    }

    private SharedPreferences getPrefs(String prefsFileName) {
        // Null and empty both select the default preferences; any other name opens a private file
        // of that name.
        if (prefsFileName == null || prefsFileName.length() == 0)
            return DefaultSharedPreferences.get(context);
        else
            return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    public void onPreferenceChanged(final String prefsFileName, final String name, final Object value) {
         // Because the check uses only the key, a restricted key is held back in every preferences
         // file.
         if (!syncRestrictedPreferences.contains(name)) // if preference is on the list, do not sync changes
            Connection.send(context, CHANGE_PREFERENCE, new MessageDataProvider() {
                @Override
                public void fillData(MessageOutputStream output) throws IOException {
                    // A null file name goes out as empty, which getPrefs on a receiver running
                    // this class maps to the default file.
                    output.writeUTF(prefsFileName == null ? "" : prefsFileName);
                    output.writeUTF(name);
                    // The value is written with writeObject, so it must be serializable by
                    // MessageOutputStream.
                    output.writeObject(value);
                }
            });
    }

    @Override
    public void onChannelOpened(String nodeId, String path, ChannelInputStream input, Connection.ChannelOutputStream output) throws Exception {
    }

    public static void addPreferenceToSyncRestrictedList(String... preferenceKeys){
        // Keys are appended without checking for duplicates; a duplicate does not change the
        // contains check.
        for (String key : preferenceKeys)
            syncRestrictedPreferences.add(key);
    }
}
