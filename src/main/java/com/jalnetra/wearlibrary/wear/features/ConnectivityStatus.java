/*
 * Tracks whether the phone and the watch can reach a network and draws a status icon for it. The
 * watch's state is read live from ConnectivityManager, while the phone's state arrives in
 * UPDATE_CONNECTIVITY messages and is cached in fields. Static helpers work on the instance that
 * Connection.get returns, so init must already have set context and handler. checkConnectivity
 * records whether the phone link is up and, if it is, sends QUERY_CONNECTIVITY; the update that
 * comes back fires the callbacks. getConnectivityIcon1 picks the signal icon, getConnectivityIcon2
 * picks an optional data-type overlay, and getConnectivityIcon draws both onto one bitmap.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.ConnectivityReceiver;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

import java.util.List;

/**
 * Class to handle connectivity within watch and phone.
 */
public class ConnectivityStatus implements Connection.Protocol {
	/**
	 * Sent to the phone to ask for its network state, which is read back under
	 * UPDATE_CONNECTIVITY.
	 */
	private static final String QUERY_CONNECTIVITY = "/connectivity_query";
	private static final String UPDATE_CONNECTIVITY = "/connectivity_update";

	private Context context;
	private WatchConnectivityCallback wifiCallback;
	private ConnectivityCallback callback;
	private ConnectivityCallback offlineToastCallback;
	/**
	 * Starts true, so the phone counts as connected until a checkConnectivity result says
	 * otherwise.
	 */
	private boolean isPhoneConnected;

	private Handler handler;

	/**
	 * -1 means no phone network type has been received yet. isOffline treats it as phone offline,
	 * and getConnectivityIcon1 maps it to the null-signal icon.
	 */
	private int conNetworkType = -1;
	private int telNetworkType;
	/**
	 * The icon methods read both strengths as levels 1 to 4, and any other value selects the
	 * level-zero icon.
	 */
	private int wifiSignalStrength;
	private int mobileSignalStrength;
	private boolean isWifiConnected;

	public ConnectivityStatus() {
		isPhoneConnected = true;
	}

	public static Bitmap getConnectivityIcon(Context context) {
		return Connection.get(context, ConnectivityStatus.class).getConnectivityIcon();
	}

	/**
	 * Returns true if neither the phone nor the watch is online.
	 */
	public static boolean isOffline(Context context) {
		ConnectivityStatus connectionStatus = Connection.get(context, ConnectivityStatus.class);
		// The phone counts as online only if the link is up and the last reported type is mobile
		// or wifi. For example, while conNetworkType is still -1 the phone is offline even with
		// the link up.
		boolean phoneOnline = connectionStatus.isPhoneConnected && (connectionStatus.conNetworkType == android.net.ConnectivityManager.TYPE_MOBILE || connectionStatus.conNetworkType == android.net.ConnectivityManager.TYPE_WIFI);
		boolean watchOnline = isWatchOnline(context);
		return !phoneOnline && !watchOnline;
	}

	public static boolean hasPhoneWifi(Context context) {
		ConnectivityStatus connectionStatus = Connection.get(context, ConnectivityStatus.class);
		return connectionStatus.isPhoneConnected && connectionStatus.isWifiConnected;
	}

	public static boolean isWatchOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected) {
			return false;
		}
		// On Wear 2 any connected active network counts. Otherwise only wifi or mobile counts, so
		// for example a connected proxy network gives false.
		if (VersionHelper.isAndroidWear2(context)) {
			return true;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean hasWatchWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static boolean hasWatchProxyConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_PROXY;
	}

	private static boolean hasWatchMobileConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Returns the active network's subtype when it is mobile, or -1 otherwise;
	 * getConnectivityIcon2 has no case for -1, so no overlay is chosen.
	 */
	private static int getWatchMobileConnectionInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		boolean connected = info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
		if (connected) {
			return info.getSubtype();
		}
		return -1;
	}

	public void setWatchWifiCallback(
			WatchConnectivityCallback wifiCallback) {
		this.wifiCallback = wifiCallback;
		// Reports the current watch state at once, so init must have set context before this call.
		wifiCallback.onWatchConnectivityChanged(isWatchOnline(context));
	}

	/**
	 * Shows a toast whenever a connectivity change finds both phone and watch offline.
	 */
	public static void showToast(final Activity activity) {

		// Replaces any earlier toast callback, so only the latest activity gets the toast. The
		// isDestroyed check covers callbacks that arrive after the activity is gone.
		Connection.get(activity, ConnectivityStatus.class).offlineToastCallback = new ConnectivityCallback() {
			@Override
			public void onConnectivityChanged() {
				if (!activity.isDestroyed() && isOffline(activity)) {
					Toast.makeText(activity, R.string.watch_offline, Toast.LENGTH_LONG)
							.show();
				}
			}
		};
		// If the phone turns out to be disconnected, the callback runs from the check itself;
		// otherwise it runs when the queried update arrives.
		checkConnectivity(activity);
	}

	public static void checkConnectivity(Context context, ConnectivityCallback callback) {

		ConnectivityStatus connectivityStatus = Connection.get(context, ConnectivityStatus.class);
		// Only one general callback is kept, and a new call replaces the previous one.
		connectivityStatus.callback = callback;
		checkConnectivity(context);
		if (connectivityStatus.wifiCallback != null) {
			connectivityStatus.wifiCallback.onWatchConnectivityChanged(isWatchOnline(context));
		}
	}

	private static void checkConnectivity(final Context context) {
		final ConnectivityStatus connectivityStatus = Connection.get(context, ConnectivityStatus.class);
		Connection.checkConnection(context, new Connection.ConnectionCallback() {
			@Override
			public void isConnected(boolean isConnected) {
				// Stored before the callbacks run, so isOffline and the icon methods inside them
				// see the new phone state.
				connectivityStatus.isPhoneConnected = isConnected;
				if (!isConnected) {
					if (connectivityStatus.callback != null) {
						connectivityStatus.callback.onConnectivityChanged();
					}
					if (connectivityStatus.offlineToastCallback != null) {
						connectivityStatus.offlineToastCallback.onConnectivityChanged();
					}
				} else {
					// Nothing is notified yet on this path; the callbacks fire once the
					// UPDATE_CONNECTIVITY reply is handled.
					Connection.send(context, QUERY_CONNECTIVITY);
				}
			}
		});
	}

	private Bitmap getConnectivityIcon() {

		int icon1 = getConnectivityIcon1();
		if (icon1 != -1) {
			Bitmap bmp1 = BitmapFactory.decodeResource(context.getResources(), icon1);
			// The canvas is twice as wide as the base icon, for example 24x24 becomes 48x24, which
			// leaves room for a second icon beside it.
			int width = bmp1.getWidth() * 2;
			Bitmap finalBitmap = Bitmap.createBitmap(width, bmp1.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(finalBitmap);
			Paint paint = new Paint();
			// This colour matrix scales red, green and blue by 0.8 and leaves alpha alone, which
			// dims every icon drawn with this paint.
			float[] mat = new float[]{0.8f, 0, 0, 0, 0,
					0, 0.8f, 0, 0, 0,
					0, 0, 0.8f, 0, 0,
					0, 0, 0, 1, 0,};
			paint.setColorFilter(new ColorMatrixColorFilter(mat));
			// When the watch has no network but the phone link is up, the signal icon sits in the
			// left half and the bluetooth mark in the right half. Otherwise the signal icon is
			// centred by shifting it half its width, for example 12 px in a 48 px canvas.
			boolean bluetooth = !isWatchOnline(context) && isPhoneConnected;
			float leftOffset = bluetooth ? 0 : bmp1.getWidth() / 2;
			canvas.drawBitmap(bmp1, leftOffset, 0f, paint);

			int icon2 = getConnectivityIcon2();
			if (icon2 != -1) {
				Bitmap bmp2 = BitmapFactory.decodeResource(context.getResources(), icon2);
				// Drawn at the same offset so that the data-type overlay sits over the signal
				// icon.
				canvas.drawBitmap(bmp2, leftOffset, 0f, paint);
			}
			if (bluetooth) {
				Bitmap bluetoothBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.stat_bluetooth);
				canvas.drawBitmap(bluetoothBmp, bmp1.getWidth(), 0f, paint);
			}
			return finalBitmap;
		}
		return null;
	}

	@Override
	public void init(Context context, Connection connection) {

		ConnectivityReceiver.init(context);
		this.context = context;
		// Handler() binds to the looper of the calling thread, and onMessageReceived later posts
		// its callbacks there.
		handler = new Handler();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onMessageReceived(String nodeId, String path,
								  Connection.MessageInputStream dataInput) throws Exception {
		switch (path) {
			case UPDATE_CONNECTIVITY:
				// The five values are read in a fixed order, which must match the order the sender
				// wrote them.
				conNetworkType = dataInput.readInt();
				telNetworkType = dataInput.readInt();
				wifiSignalStrength = dataInput.readInt();
				mobileSignalStrength = dataInput.readInt();
				isWifiConnected = dataInput.readBoolean();
				// Posting moves the callbacks onto the handler's thread instead of running them in
				// the message callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onConnectivityChanged();
						}
						if (offlineToastCallback != null) {
							offlineToastCallback.onConnectivityChanged();
						}
					}
				});
		}
	}

	@Override
	public void onChannelOpened(String path, String nodeId,
								Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream)
			throws Exception {
	}

	/**
	 * Unlike the update path, this does not notify offlineToastCallback.
	 */
	public void onConnectivityChange() {
		if (wifiCallback != null) {
			wifiCallback.onWatchConnectivityChanged(isWatchOnline(context));
		}
		if (callback != null) {
			callback.onConnectivityChanged();
		}
	}

	@Override
	public void onDisconnected() {
	}

	private static int getWatchWifiStrength(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// Returns level 0 when wifi is not enabled or there is no connection info.
		if (wifiManager.getConnectionInfo() == null || wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			return 0;
		}
		List<ScanResult> scanResultList = wifiManager.getScanResults();
		// A level is computed only if the connected BSSID appears in the scan results; it maps
		// RSSI into 5 levels and clamps them to 0..4. If the BSSID is not found, the result is 0.
		for (ScanResult result : scanResultList) {
			if (result.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) {
				int icon = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
				return Math.max(0, Math.min(4, icon));
			}
		}
		return 0;
	}

	private int getConnectivityIcon1() {

		// The watch's own network takes precedence, and the cached phone fields are used only when
		// the watch is offline.
		if (isWatchOnline(context)) {
			if (hasWatchWifi(context)) {
				switch (getWatchWifiStrength(context)) {
					case 1:
						return R.drawable.stat_sys_wifi_signal_1_fully;
					case 2:
						return R.drawable.stat_sys_wifi_signal_2_fully;
					case 3:
						return R.drawable.stat_sys_wifi_signal_3_fully;
					case 4:
						return R.drawable.stat_sys_wifi_signal_4_fully;
					default:
						return R.drawable.stat_sys_wifi_signal_0;
				}
			}
			if (hasWatchProxyConnection(context)) {
				return R.drawable.stat_bluetooth;
			}
			if (hasWatchMobileConnection(context)) {
				return R.drawable.stat_sys_signal_4_fully;
			}
			// Any other watch network type also gets the full-signal icon.
			return R.drawable.stat_sys_signal_4_fully;
		}
		if (!isPhoneConnected) {
			return R.drawable.stat_sys_signal_null;
		}
		switch (conNetworkType) {
			case -1:
				return R.drawable.stat_sys_signal_null;
			case ConnectivityManager.TYPE_MOBILE:
				switch (mobileSignalStrength) {
					case 1:
						return R.drawable.stat_sys_signal_1_fully;
					case 2:
						return R.drawable.stat_sys_signal_2_fully;
					case 3:
						return R.drawable.stat_sys_signal_3_fully;
					case 4:
						return R.drawable.stat_sys_signal_4_fully;
					default:
						return R.drawable.stat_sys_signal_0_fully;
				}
			case ConnectivityManager.TYPE_WIFI:
				switch (wifiSignalStrength) {
					case 1:
						return R.drawable.stat_sys_wifi_signal_1_fully;
					case 2:
						return R.drawable.stat_sys_wifi_signal_2_fully;
					case 3:
						return R.drawable.stat_sys_wifi_signal_3_fully;
					case 4:
						return R.drawable.stat_sys_wifi_signal_4_fully;
					default:
						return R.drawable.stat_sys_wifi_signal_0;
				}
			default:
				return R.drawable.stat_sys_signal_null;
		}
	}

	/**
	 * Returns -1 for no overlay. For the watch it uses the live mobile subtype, and for the phone
	 * it uses the cached telNetworkType. Subtypes without a case also return -1.
	 */
	private int getConnectivityIcon2() {
		if (isWatchOnline(context)) {
			if (hasWatchMobileConnection(context)) {

				// Network subtype to data indicator icon
				switch (getWatchMobileConnectionInfo(context)) {
					case 13:
						return R.drawable.stat_sys_data_fully_connected_lte;
					case 8:
					case 9:
					case 10:
					case 15:
						return R.drawable.stat_sys_data_fully_connected_h;
					case 2:
						return R.drawable.stat_sys_data_fully_connected_e;
					case 1:
						return R.drawable.stat_sys_data_fully_connected_g;
					case 3:
						return R.drawable.stat_sys_data_fully_connected_3g;
					case 7:
						return R.drawable.stat_sys_data_fully_connected_1x;
				}
			}
			return -1;
		}
		if (!isPhoneConnected) {
			return -1;
		}
		if (conNetworkType == ConnectivityManager.TYPE_MOBILE) {
			switch (telNetworkType) {
				case 8:
				case 9:
				case 10:
				case 15:
					return R.drawable.stat_sys_data_fully_connected_h;
				case 2:
					return R.drawable.stat_sys_data_fully_connected_e;
				case 1:
					return R.drawable.stat_sys_data_fully_connected_g;
				case 3:
					return R.drawable.stat_sys_data_fully_connected_3g;
				case 7:
					return R.drawable.stat_sys_data_fully_connected_1x;
				case 13:
					return R.drawable.stat_sys_data_fully_connected_lte;
			}
		}

		return -1;
	}

	public interface ConnectivityCallback {
		public void onConnectivityChanged();
	}

	public interface WatchConnectivityCallback {
		public void onWatchConnectivityChanged(boolean watchOnline);
	}
}
