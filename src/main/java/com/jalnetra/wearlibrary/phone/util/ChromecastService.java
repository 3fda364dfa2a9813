/*
 * Shows an ongoing foreground notification that names a device while the service runs. start()
 * stores the device name and activity class in static fields before starting the service, and
 * onCreate() reads them to build the notification, so start() must come first. Tapping the
 * notification opens that activity. stop() ends the service.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.jalnetra.wearlibrary.R;

public class ChromecastService extends Service {
	private static String deviceName;
	private static Class castActivity;

	public static void start(Context context, String deviceName, Class castActivity) {
		// If start() is called again while the service runs, onCreate() does not run again, so the
		// notification keeps the earlier name.
		ChromecastService.deviceName = deviceName;
		ChromecastService.castActivity = castActivity;
		Intent intent = new Intent(context, ChromecastService.class);
	    context.startService(intent);
	}

	public static void stop(Context context) {
		Intent intent = new Intent(context, ChromecastService.class);
	    context.stopService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only; binding is refused.
		return null;
	}

	// Not restarted after its process dies: deviceName and castActivity are set only by start().
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Intent noticeIntent = new Intent(this, castActivity);
		// These flags bring an existing instance of the activity to the front rather than stacking
		// another.
		noticeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, noticeIntent, 0);
    	Notification.Builder builder = new Notification.Builder(this).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_cast_dark).setTicker(deviceName).setContentTitle(deviceName).setContentText(deviceName);
    	builder.setContentIntent(pendIntent);
    	Notification notice = builder.build();
    	// The priority field exists only from API 16, so older versions keep the default.
    	if (Build.VERSION.SDK_INT >= 16) {
    	    notice.priority = Notification.PRIORITY_MIN;
    	}
		startForeground(53453454, notice);
	} 
	
}
