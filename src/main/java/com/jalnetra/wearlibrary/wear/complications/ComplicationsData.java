/*
 * Static store of per-key complication content (text, title, icon resource id, range value and
 * bounds, tap-action activity or service, image bytes), persisted through PersistantData and read
 * lazily the first time any of it is needed. Setters compare new values with the stored ones. Only
 * on a change do they write storage and notify the single listener, which
 * ComplicationProviderServiceBase uses to request a system update. The class also runs registered
 * refreshers no more often than their intervals, keeping the last-run times in storage. A
 * date-time pattern travels inside text as a "SimpleDateFormat{...}" marker, which the provider
 * later turns into time-formatted text.
 */
package com.jalnetra.wearlibrary.wear.complications;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.jalnetra.util.PersistantData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ComplicationsData {

	static interface OnComplicationUpdateListener {
		public void onComplicationUpdate(String complication);
	}
	
	/**
	 * Only one listener is held; setListener replaces any earlier one.
	 */
	static private OnComplicationUpdateListener listener;
	
	static void setListener(OnComplicationUpdateListener value) {
		listener = value;
	}
	
	/**
	 * Keys whose text and range changes are not written by set(); once added, a key stays for the
	 * life of the process, and passing true changes nothing.
	 */
	static private Set<String> notCached = new HashSet();

	/**
	 * Intervals and refreshers live in memory only and must be registered again in each process.
	 */
	static private Map<String, Long> refreshIntervals = new HashMap();

	static private Map<String, ComplicationRefresher> refreshers = new HashMap();

	/**
	 * Stays null until the first refresh of a registered key loads it from storage.
	 */
	static private Map<String, Long> refreshTimes;

	static public interface ComplicationRefresher {
		void refreshComplication();
	}

	/**
	 * Replaces any earlier refresher for the key, then tries a refresh at once.
	 */
	static public void addRefresher(Context context, String complication, long intervalMillis, ComplicationRefresher refresher) {
		refreshIntervals.put(complication, intervalMillis);
		refreshers.put(complication, refresher);
		refresh(context, complication);
	}
	
	static void refresh(Context context, String complication) {
	Log.d("Complication", "Refresh requested " + complication);
		if(refreshIntervals.containsKey(complication)) {
			if(refreshTimes == null) {
				refreshTimes = PersistantData.load(context, "ComplicationsRefreshTimes", new HashMap());
			}
			
			// A missing time counts as 0, so the first refresh runs at once; for example, with
			// interval 60000, last run 1000000 and now 1050000, the 50000 elapsed is less than
			// 60000 and the refresh is skipped.
			Long l = refreshTimes.get(complication);
			long lastRefreshTime = l == null ? 0 : l;
			long refreshInterval = refreshIntervals.get(complication);
			long currentTime = System.currentTimeMillis();

			if(currentTime - lastRefreshTime >= refreshInterval) {
				Log.d("Complication", "Refresh started " + complication);
				// The time is recorded before the refresher runs, so a refresh requested while it
				// works sees the interval as not yet elapsed.
				refreshTimes.put(complication, currentTime);
				refreshers.get(complication).refreshComplication();
				PersistantData.save(context, "ComplicationsRefreshTimes", refreshTimes);
			}
		}
	}

	static public void setCached(String complication, boolean value) {
		if(!value) {
			notCached.add(complication);
		}
	}
	
	/**
	 * These nine maps are filled together by load(), with texts serving as the marker that loading
	 * has happened.
	 */
	static private Map<String, String> texts;
	static private Map<String, String> titles;
	static private Map<String, String> actions;
	static private Map<String, String> actionViewDatas;
	static private Map<String, String> actionServices;
	static private Map<String, Integer> icons;
	static private Map<String, Integer> values;
	static private Map<String, Integer> minValues;
	static private Map<String, Integer> maxValues;

	static public void setTapActionService(Context context, String complication, Class<? extends Service> service) {
		load(context);
		
		// A stored class name that no longer resolves reads as null, so it is always overwritten.
		if(!service.equals(getActionService(context, complication))) {
			actionServices.put(complication, service.getName());
			
			save(context);
	
			onComplicationUpdate(complication);
		}
	}
		
	static public void setTapAction(Context context, String complication, Class<? extends Activity> activity, Uri viewData) {
		load(context);
		
		// The entry is rewritten when either the activity or the view data differs.
		if(!activity.equals(getActionActivity(context, complication)) || !areEqual(viewData, getActionActivityViewData(context, complication))) {
			actions.put(complication, activity.getName());
			// A null Uri is stored as "", which getActionActivityViewData reads back as null.
			actionViewDatas.put(complication, viewData == null ? "" : viewData.toString());
			
			save(context);
	
			onComplicationUpdate(complication);
		}
	}
	
	static public void setTapAction(Context context, String complication, Class<? extends Activity> activity) {
		setTapAction(context, complication, activity, null);
	}
	
	/**
	 * Content equality in which null equals only null.
	 */
	private static boolean areEqual(byte[] value1, byte[] value2) {
		if(value1 == null && value2 == null) {
			return true;
		}
		
		if(value1 != null && value2 != null) {
			if(value1.length != value2.length) {
				return false;
			}
			
			for(int i = 0 ; i < value1.length ; i++) {
				if(value1[i] != value2[i]) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}

	static public void setImage(Context context, String complication, byte[] value) {
		// Images are stored under their own per-key name rather than through save(), so they are
		// written even for keys marked as not cached.
		if(!areEqual(value, getImage(context, complication))) {
			PersistantData.save(context, "ComplicationsImages_" + complication, value);

			onComplicationUpdate(complication);
		}
	}

	private static boolean areEqual(Uri value1, Uri value2) {
		if(value1 == null && value2 == null) {
			return true;
		}
		
		if(value1 != null && value2 != null) {			
			return value1.equals(value2);
		}
		
		return false;
	}
	
	/**
	 * Like every overload below, this resets any field it does not take: title to "", icon to 0,
	 * and value, minimum and maximum to 0, so the maximum becomes 0 rather than the unset default
	 * of 100.
	 */
	static public void setText(Context context, String complication, String text) {
		set(context, complication, 0, 0, 0, null, text, 0);
	}

	static public void setTitleAndText(Context context, String complication, String title, String text) {
		set(context, complication, 0, 0, 0, title, text, 0);
	}
	
	static public void setTextAndIcon(Context context, String complication, String text, int iconId) {
		set(context, complication, 0, 0, 0, null, text, iconId);
	}

	/**
	 * Text and image are checked separately, so the listener can fire twice for one call.
	 */
	static public void setTextAndImage(Context context, String complication, String text, byte[] image) {
		set(context, complication, 0, 0, 0, null, text, 0);
		setImage(context, complication, image);
	}

	static public void setRange(Context context, String complication, int value, int minValue, int maxValue) {
		set(context, complication, value, minValue, maxValue, null, null, 0);
	}

	static public void setRangeAndText(Context context, String complication, int value, int minValue, int maxValue, String text) {
		set(context, complication, value, minValue, maxValue, null, text, 0);
	}

	static public void setRangeAndTextAndIcon(Context context, String complication, int value, int minValue, int maxValue, String text, int iconId) {
		set(context, complication, value, minValue, maxValue, null, text, iconId);
	}

	static public void setIcon(Context context, String complication, int iconId) {
		set(context, complication, 0, 0, 0, null, null, iconId);
	}

	static public String makeDateTimeText(String dateTimeFormat) {
		return makeDateTimeText(null, dateTimeFormat);
	}

	/**
	 * "^1" in the surrounding text marks where the pattern goes; for example ("Due ^1", "HH:mm")
	 * gives "Due SimpleDateFormat{HH:mm}". Surrounding text without "^1" comes back unchanged and
	 * with no marker.
	 */
	static public String makeDateTimeText(String surroundingText, String dateTimePattern) {
		String subText = "SimpleDateFormat{" + dateTimePattern + "}";
		
		if(surroundingText == null) {
			return subText;
		}
		
		return surroundingText.replace("^1", subText);
	}

	/**
	 * Only the first marker is handled; the text with that marker removed is returned, and null if
	 * nothing is left, as with "SimpleDateFormat{HH:mm}" on its own.
	 */
	static public String getSimpleDateFormatPatternSurroundingText(String text) {
		if(!text.contains("SimpleDateFormat{")) {
			return null;
		}
		
		int startPos = text.indexOf("SimpleDateFormat{");
		int endPos = text.indexOf("}", startPos);
		String result = text.substring(0, startPos) + text.substring(endPos + 1, text.length());
		
		if(result.length() <= 0) {
			return null;
		}

		return result;
	}
	
	static public String getSimpleDateFormatPattern(String text) {
		if(!text.contains("SimpleDateFormat{")) {
			return null;
		}
		
		int startPos = text.indexOf("SimpleDateFormat{");
		int endPos = text.indexOf("}", startPos);
		// For "Due SimpleDateFormat{HH:mm}" this returns "HH:mm".
		return text.substring(startPos + "SimpleDateFormat{".length(), endPos);
	}
	
	static private void set(Context context, String complication, int value, int minValue, int maxValue, String title, String text, int iconId) {
		load(context);
		
		// Null text and title become "" so they compare equal to the getters' defaults for an
		// unset key.
		if(text == null) {
			text = "";
		}

		if(title == null) {
			title = "";
		}
		
		// If any one of the six fields differs, all six are overwritten together.
		if(!text.equals(getText(context, complication)) || !title.equals(getTitle(context, complication)) || iconId != getIcon(context, complication) || 
		   value != getValue(context, complication) || minValue != getMinValue(context, complication) || maxValue != getMaxValue(context, complication)) {
			texts.put(complication, text);
			titles.put(complication, title);
			icons.put(complication, iconId);
			values.put(complication, value);
			minValues.put(complication, minValue);
			maxValues.put(complication, maxValue);
		    
		    // The in-memory maps still change; because save() writes every map, a later tap-action
		    // change persists these values as well.
		    if(!notCached.contains(complication)) {
		    		save(context);
		    }
		    
			// Listeners are notified whether or not the values were saved.
			onComplicationUpdate(complication);
		}
	}

	static private void onComplicationUpdate(String complication) {
		Log.d("Complication", "Refresh " + complication);
		if(listener != null) {
			listener.onComplicationUpdate(complication);
		}
	}
	
	static public String getText(Context context, String complication) {
		load(context);
		String s = texts.get(complication);
		return s == null ? "" : s;
	}
	
	/**
	 * The class is found again by its stored name; a name that cannot be resolved gives null.
	 */
	static private Class getActionActivity(Context context, String complication) {
		load(context);
		String className = actions.get(complication);
		if(className == null) {
			return null;
		}
		
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	static private Class getActionService(Context context, String complication) {
		load(context);
		String className = actionServices.get(complication);
		if(className == null) {
			return null;
		}
		
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	static private Uri getActionActivityViewData(Context context, String complication) {
		load(context);
		String s = actionViewDatas.get(complication);
		return s == null || s.length() == 0 ? null : Uri.parse(s);
	}
	
	/**
	 * With view data the intent is ACTION_VIEW on that Uri, aimed explicitly at the stored
	 * activity; with no stored activity, the app's launch intent is used.
	 */
	static public Intent getTapActionIntent(Context context, String complication) {

		Class activity = getActionActivity(context, complication);

		if(activity != null) {
			Uri viewData = getActionActivityViewData(context, complication);
			
			if(viewData == null) {
				return new Intent(context, activity);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, viewData);
				intent.setComponent(new ComponentName(context, activity));
				return intent;
			}
		} else {
			return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
	}

	static public Intent getTapActionServiceIntent(Context context, String complication) {

		Class activity = getActionService(context, complication);

		if(activity != null) {
			return new Intent(context, activity);
		}
		
		return null;
	}
	
	static public String getTitle(Context context, String complication) {
		load(context);
		String s = titles.get(complication);
		return s == null ? "" : s;
	}
	
	static public int getIcon(Context context, String complication) {
		load(context);
		Integer i = icons.get(complication);
		return i == null ? 0 : i;
	}

	static public int getValue(Context context, String complication) {
		load(context);
		Integer i = values.get(complication);
		return i == null ? 0 : i;
	}

	static public int getMinValue(Context context, String complication) {
		load(context);
		Integer i = minValues.get(complication);
		return i == null ? 0 : i;
	}

	static public int getMaxValue(Context context, String complication) {
		load(context);
		Integer i = maxValues.get(complication);
		// Defaulting the maximum to 100 makes an unset range read as 0 within 0..100.
		return i == null ? 100 : i;
	}

	static public byte[] getImage(Context context, String complication) {
		return PersistantData.load(context, "ComplicationsImages_" + complication, (byte[]) null);
	}
	
	static private boolean hasData(Context context, String complication) {
		load(context);
		
		if(texts.containsKey(complication)) {
			return true;
		}
		
		if(PersistantData.exists(context, "ComplicationsImages_" + complication)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * All nine maps are written under fixed names; image bytes are stored separately.
	 */
	static private void save(Context context) {
		PersistantData.save(context, "ComplicationsActionServices", actionServices);
		PersistantData.save(context, "ComplicationsActions", actions);
		PersistantData.save(context, "ComplicationsActionDatas", actionViewDatas);
		PersistantData.save(context, "ComplicationsTexts", texts);
		PersistantData.save(context, "ComplicationsTitles", titles);
		PersistantData.save(context, "ComplicationsIcons", icons);
		PersistantData.save(context, "ComplicationsValues", values);
		PersistantData.save(context, "ComplicationsMinValues", minValues);
		PersistantData.save(context, "ComplicationsMaxValues", maxValues);
	}
	
	static private void load(Context context) {
		// After the first call the maps are never re-read from storage, so later changes made to
		// storage outside this class go unseen in this process.
		if(texts == null) {
			actionServices = PersistantData.load(context, "ComplicationsActionServices", new HashMap());
			actions = PersistantData.load(context, "ComplicationsActions", new HashMap());
			actionViewDatas = PersistantData.load(context, "ComplicationsActionDatas", new HashMap());
			texts = PersistantData.load(context, "ComplicationsTexts", new HashMap());
			titles = PersistantData.load(context, "ComplicationsTitles", new HashMap());
			icons = PersistantData.load(context, "ComplicationsIcons", new HashMap());
			values = PersistantData.load(context, "ComplicationsValues", new HashMap());
			minValues = PersistantData.load(context, "ComplicationsMinValues", new HashMap());
			maxValues = PersistantData.load(context, "ComplicationsMaxValues", new HashMap());
		}
	}
}
