/*
 * Counts fully loaded web pages in the private "Rate" preferences and, once the count reaches the
 * trigger value, shows a single watch notification whose action is the intent
 * WatchNotificationIntentsService builds for the Play listing of this app's package. A second flag
 * in the same preferences keeps the notification from being shown again.
 */
package com.jalnetra.wearbrowser;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalnetra.wearlibrary.wear.util.WatchNotification;
import com.jalnetra.wearlibrary.wear.util.WatchNotificationIntentsService;

public class RateOnPhoneService {
	public static void onSuccessFullyLoadedWebpage(Context context){
    	
        SharedPreferences prefs = context.getSharedPreferences(
        		"Rate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        // The counter is read, incremented and committed on every call, even after the prompt has
        // been shown.
        int fullyLoadedWebpages = prefs.getInt("FullyLoadedWebpage", 0);
        fullyLoadedWebpages++;
        editor.putInt("FullyLoadedWebpage", fullyLoadedWebpages);
        editor.commit();
        
        boolean isOpenedPlay = prefs.getBoolean("OpenedPlay", false);
        if(!isOpenedPlay)
        {
	        // This matches counts 3, 13, 23 and so on, but OpenedPlay is written true just below,
	        // so in practice it fires once, on the third load, unless the preferences are cleared.
	        if(fullyLoadedWebpages % 10 == 3)
	        {
	        	// The flag is committed before the notification is built, so later loads skip this
	        	// branch even if building or showing it throws.
	        	editor=prefs.edit();
	        	editor.putBoolean("OpenedPlay", true);
		        editor.commit();
	        	
		        PendingIntent pendingIntent = WatchNotificationIntentsService
		        		.getOpenGooglePlayIntent(context, R.string.msg_rate_on_phone, context.getPackageName());
	        	Bitmap handHeldImage = BitmapFactory.decodeResource(context.getResources(),
	                    R.drawable.wear_backgorund);

	            WatchNotification.show(context, 54364654, context.getString(R.string.rate_message), 
	            		R.drawable.ic_launcher,handHeldImage, pendingIntent);
	        }
        }
	}
}
