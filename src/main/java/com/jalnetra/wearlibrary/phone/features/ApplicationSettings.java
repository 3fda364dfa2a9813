/*
 * Each preferences file carries a "__sync_version" counter. The watch asks with "/settings_get"
 * and its version, and the phone replies with the whole file only on a mismatch. Single-key
 * changes from the watch arrive as "/settings_changed", are written, then bump the counter and
 * resend the file, as local changes do through onChangePreferences. A null or empty file name
 * always means the default preferences.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Sync application settings between watch and phone.
 */
public class ApplicationSettings implements Connection.Protocol {

	private Context context;

	@Override
	public void init(Context context, Connection connection) {
		this.context = context;
	}

	@Override
	public void onMessageReceived(String nodeId, String action, Connection.MessageInputStream inp) throws Exception {
		switch (action) {
			case "/settings_get": {
				String fileName = inp.readUTF();
				long currentVersion = inp.readLong();
				// Equal versions mean the watch is current, so nothing is sent.
				if (currentVersion != getSyncVersion(fileName))
					sendPreferences(nodeId, fileName);
				break;
			}

			case "/settings_changed": {
				String fileName = inp.readUTF();
				String key = inp.readUTF();
				Object val = inp.readObject();

				// Only String, Boolean, Integer and string-set values are stored; other types are
				// skipped, yet the version still rises and the file is resent.
				SharedPreferences prefs = getPrefs(fileName);
				if (val instanceof String)
					prefs.edit().putString(key, (String)val).commit();
				else if (val instanceof Boolean)
					prefs.edit().putBoolean(key, (Boolean)val).commit();
				else if (val instanceof Integer)
					prefs.edit().putInt(key, (Integer)val).commit();
				else if (val instanceof Set)
					prefs.edit().putStringSet(key, (Set<String>)val).commit();

				onChangePreferences(fileName, key);
				break;
			}
		}
	}

	/**
	 * An unset counter reads as 1, matching what sendPreferences writes.
	 */
	private long getSyncVersion(String fileName) {
		return getPrefs(fileName).getLong("__sync_version", 1);
	}

	private void increaseSyncVersion(String fileName) {
		getPrefs(fileName).edit().putLong("__sync_version", getSyncVersion(fileName)+1).commit();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onChannelOpened(String nodeId, String type, Connection.ChannelInputStream inp, Connection.ChannelOutputStream out) throws Exception {
	}

	public void onChangePreferences(String fileName, String key) {

		// Skipping the counter's own key stops a loop: bumping it commits a change that
		// SettingsActivityBase's listener reports back here.
		if ("__sync_version".equals(key))
			return;

		increaseSyncVersion(fileName);
		// Null node id, so the update is not aimed at one requester.
		sendPreferences(null, fileName);
	}

	public void setDefaultValues(final int id) {
		setDefaultValues("", id);
	}

	public void setDefaultValues(String name, final int id) {
		// One-element array so the anonymous listener can flag a write; any write made while
		// applying defaults with readAgain true leads to one sync with a null key.
		final boolean[] changed = {false};
		SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				changed[0] = true;
			}
		};

		SharedPreferences prefs = getPrefs(name);

		try {
			prefs.registerOnSharedPreferenceChangeListener(listener);

			if (name == null || name.length() == 0)
				PreferenceManager.setDefaultValues(context, id, true);
			else
				PreferenceManager.setDefaultValues(context, name, Context.MODE_PRIVATE, id, true);
		} finally {
			// Unregistered in finally so a failing inflation does not leave the listener attached.
			prefs.unregisterOnSharedPreferenceChangeListener(listener);
		}

		if (changed[0])
			onChangePreferences(name, null);
	}

	private void sendPreferences(String nodeId, final String fileName) {

		SharedPreferences prefs = getPrefs(fileName);

		// Writes the counter first so the snapshot sent always carries a version.
		if (!prefs.contains("__sync_version"))
			prefs.edit().putLong("__sync_version", 1).commit();

		final Map<String, ?> map = prefs.getAll();

		Connection.sendTo(
				context,
				nodeId,
				"/settings_update",
				new Connection.MessageDataProvider() {
			@Override
			public void fillData(Connection.MessageOutputStream out) throws IOException {
				// A null file name goes out as "", which getPrefs maps back to the default file.
				out.writeUTF(fileName==null ? "" : fileName);
				out.writeObject( map );
			}
		});
	}

	private SharedPreferences getPrefs(String fileName) {
		if (fileName != null && fileName.length() != 0)
			return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		else
			return DefaultSharedPreferences.get(context);
	}

	public void onVibrationSettingChanged(final String value) {
		Connection.send( context, "/settings_demo_vibration", new Connection.MessageDataProvider() {
			@Override
			public void fillData(Connection.MessageOutputStream out) throws IOException {
				out.writeUTF( value );
			}
		} );
	}
}
