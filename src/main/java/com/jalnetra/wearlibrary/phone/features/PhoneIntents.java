/*
 * Turns messages arriving over the Connection into activity launches on the phone. Each message
 * path selects a case in onMessageReceived, which reads that path's fields from the stream in a
 * fixed order and builds an Intent from them. Every case ends by passing its Intent to
 * UserPresentBroadcastReceiver.startActivityWhenUserIsPresent instead of starting it directly. The
 * open-on-phone and standalone-share paths also carry file bytes. createFileFromUri writes those
 * bytes under the app's files directory after isInside confirms the target stays inside it, and
 * FileProvider then wraps the file in a content URI. init must run first, because every case uses
 * the stored context.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.jalnetra.util.UserPresentBroadcastReceiver;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.marketing.PlayStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PhoneIntents implements Connection.Protocol {
	/**
	 * Set by init and used by every message case; it stays null until init runs.
	 */
	private Context context;

	public void init(Context context, Connection connection) {
		this.context = context;
	}

	public void onConnected() {
	}

	/**
	 * Paths that match no case are ignored and nothing is read from the stream. Within a case,
	 * each read consumes the stream in sequence, so the reads must keep exactly the order in which
	 * the fields were written.
	 */
	public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream stream) throws Exception {
		switch(path) {
		case "/intent_open_play": {
			String companionAppPackage = stream.readUTF();
			String companionWatchFacePackage = stream.readUTF();

			// Both package names, read in this order, are handed to PlayStore.getShowAppIntent to
			// build the intent.
			Intent intent = PlayStore.getShowAppIntent(context, companionAppPackage, companionWatchFacePackage);
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
			break;
		}
		case "/intent_open_activity": {
			String className = stream.readUTF();
			@SuppressWarnings("unchecked")
			Map<String, Object> mapObject = (Map<String, Object>) stream.readObject();

			Intent intent = new Intent();
			intent.setComponent(new ComponentName(context, className));
			// Only String, Boolean and Integer values become extras. Entries of any other type,
			// including null values, are skipped without error.
			for (Map.Entry<String, Object> entry : mapObject.entrySet()) {
				if (entry.getValue() instanceof String)
					intent.putExtra(entry.getKey(), (String) entry.getValue());
				else if (entry.getValue() instanceof Boolean)
					intent.putExtra(entry.getKey(), (boolean) (Boolean) entry.getValue());
				else if (entry.getValue() instanceof Integer)
					intent.putExtra(entry.getKey(), (int) (Integer) entry.getValue());
			}
			// Starting an activity from a Context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
			break;
		}
		case "/intent_open_app": {
			// Launches this app's own launcher activity. getLaunchIntentForPackage returns null
			// when the package has no launcher entry, and that value is passed on as it is.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
			break;
		}
		case "/intent_open_app_shop": {
			String title = stream.readUTF();

			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The shop title goes along as the EXTRA_SHOW_SHOP string extra, for the launched
			// activity to read.
			intent.putExtra("EXTRA_SHOW_SHOP", title);
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
			break;
		}
		case "/intent_open_url": {
			String url = stream.readUTF();

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
			break;
		}
		case "/intent_open_youtube": {
			String url = stream.readUTF();

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The received string is appended after the vnd.youtube: scheme, so a received abc123
			// becomes vnd.youtube:abc123.
			intent.setData(Uri.parse("vnd.youtube:" + url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
			break;
		}
		case "/intent_open_on_phone": {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = stream.readUri();
			// If no URI arrives, or the file is rejected, the ACTION_VIEW intent is still started,
			// with no data.
			if (uri != null) {
				File file = createFileFromUri(context, uri, stream);
				if (file != null) {
					// The incoming URI's authority is reused as the FileProvider authority, so it
					// must match a provider this app declares.
					Uri content_uri = FileProvider.getUriForFile(context, uri.getAuthority(), file);
					intent.setData(content_uri);
					// The view intent carries no grant flag, so read access is granted explicitly
					// to each activity that can handle it.
					List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						context.grantUriPermission(resolveInfo.activityInfo.packageName, content_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
			}
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
			break;
		}
		case "/intent_share": {
			String subject = stream.readUTF();
			String text = stream.readUTF();
			Uri uri = stream.readUri();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// This path forwards the received URI unchanged as EXTRA_STREAM, and no file bytes are
			// read from the stream.
			if (uri != null) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The MIME type is guessed from the extension, so a URI ending in photo.png gives
				// png and then image/png.
				String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
				if (extension != null)
					intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			else
				intent.setType("text/plain");

			// Empty subject or text strings are left out instead of being sent as empty extras.
			if (subject.length() > 0)
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (text.length() > 0)
				intent.putExtra(Intent.EXTRA_TEXT, text);
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
			break;
		}
		case "/intent_share_standalone": {
			String subject = stream.readUTF();
			String text = stream.readUTF();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Unlike /intent_share, the URI comes after subject and text, and when present it is
			// followed by the length-prefixed file bytes that createFileFromUri consumes.
			Uri uri = stream.readUri();
			if (uri != null) {
				// A rejected path still has its bytes consumed, and the share then falls back to
				// text/plain with no stream.
				File file = createFileFromUri(context, uri, stream);
				if (file != null) {
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName().toString());
					if (extension != null)
						intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
					Uri content_uri = FileProvider.getUriForFile(context, uri.getAuthority(), file);
					intent.putExtra(Intent.EXTRA_STREAM, content_uri);
				}
				else
					intent.setType("text/plain");
			}
			else
				intent.setType("text/plain");

			if (subject.length() > 0)
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (text.length() > 0)
				intent.putExtra(Intent.EXTRA_TEXT, text);
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
			break;
		}
		}
	}

	public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream stream, Connection.ChannelOutputStream outputStream) throws Exception {
	}

	private static File createFileFromUri(Context context, Uri uri, Connection.MessageInputStream stream) throws IOException {
		int length = stream.readInt();
		byte[] bytes = new byte[length];
		stream.readFully(bytes, 0, bytes.length);

		List<String> path = uri.getPathSegments();
		File baseDir = context.getFilesDir();
		File dir = new File(baseDir, path.get(0));
		File file = new File(dir, uri.getLastPathSegment());
		// Both checks compare canonical paths, so segments such as .. that would resolve outside
		// the files directory make the method return null before anything is written.
		if (!isInside(baseDir, dir) || !isInside(dir, file))
			return null;

		if (!dir.exists())
			dir.mkdirs();

		FileOutputStream outputStream = new FileOutputStream(file);
		outputStream.write(bytes);
		outputStream.close();

		return file;
	}

	/**
	 * Canonical paths resolve .. and symbolic links before comparing. Appending the separator
	 * stops a sibling such as /data/files2 from matching the base /data/files.
	 */
	private static boolean isInside(File base, File child) throws IOException {
		String basePath = base.getCanonicalPath();
		String childPath = child.getCanonicalPath();
		return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
	}
}
