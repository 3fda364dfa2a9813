/*
 * Handles one Connection message path, /wear_apps_grant_permission. That message names a package
 * and a URI, and the stored context grants the package read access to the URI. Other paths and all
 * channels are ignored, and init must have stored the context first.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalnetra.wearlibrary.phone.connection.Connection;

public class WearIntents implements Connection.Protocol {
	private Context context;

	public void init(Context context, Connection connection) {
		this.context = context;
	}

	public void onConnected() {
	}

	public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream stream) throws Exception {
		switch(path) {
		case "/wear_apps_grant_permission": {
			// The package name is read before the URI, matching the order the fields arrive in the
			// message.
			String packageName = stream.readUTF();
			Uri uri = stream.readUri();
			context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			break;
		}
		}
	}

	public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
	}
}
