/*
 * Opens an app's Play Store details page. showApp starts the intent that getShowAppIntent builds
 * after logging a cross-promo event, pinned to the Play Store activity when one resolves.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jalnetra.marketing.JalnetraWearApps.App;
import com.jalnetra.wearlibrary.phone.features.Analytics;

import java.util.List;

/**
 * Play Store Helper
 *
 */
public class PlayStore {
	
	/**
	 * Shows app details in Play Store
	 */
	public static void showApp(Context context, App app, String source){
		Intent showAppIntent = getShowAppIntent(context, app.packageName, source);
		
		context.startActivity(showAppIntent);
	}
	
	/**
	 * Builds the intent that shows app details in Play Store
	 */
	public static Intent getShowAppIntent(Context context, String packageName, String source){
		
		Analytics.logEvent(context,
				"CrossPromo",
				"CrossPromoClicked: " + source + " " + packageName);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
        // The referrer is percent-encoded so medium and campaign stay inside one parameter;
        // campaign is this app's package.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dinapplink%26utm_medium%3D" + source + "%26utm_campaign%3D" + context.getPackageName()));
        
        // NEW_TASK allows starting from any Context; NO_HISTORY keeps the store page off the back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        
        // If no Play Store resolver is found, this is null and the intent stays implicit.
        intent.setComponent(getPlayStoreComponentName(context, intent));
        
        return intent;
	}
	
	private static ComponentName getPlayStoreComponentName(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		
		for (ResolveInfo a : activities) {
			if (a.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				return new ComponentName(a.activityInfo.applicationInfo.packageName, a.activityInfo.name);
			}
		}
		
		return null;

	}

}
