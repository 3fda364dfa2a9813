/*
 * Serves watch-face complication data built from the values ComplicationsData stores under the key
 * that a subclass returns from getComplication(). When the system asks for an update,
 * onComplicationUpdate first runs any due refresher for that key. It then stores a runnable that
 * asks the system to update this complication id again, and builds data for the requested type
 * from the stored text, title, icon, image, range and tap action. A static initializer installs
 * ComplicationsData's single listener. The listener finds that runnable by key, so later changes
 * to stored data cause a new update request.
 */
package com.jalnetra.wearlibrary.wear.complications;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.complications.ProviderUpdateRequester;

import com.jalnetra.wearlibrary.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@TargetApi(23)
abstract public class ComplicationProviderServiceBase extends ComplicationProviderService {

	/**
	 * Shared by every subclass, so each provider needs its own key; only the latest runnable per
	 * key is kept, holding the most recent complicationId.
	 */
	static private Map<String, Runnable> updateRequesters = new HashMap();
	
	static {
		// Runs once when the class loads; a change to a key that has not yet received a system
		// update finds no runnable and is dropped.
		ComplicationsData.setListener(new ComplicationsData.OnComplicationUpdateListener() {
			
			@Override
			public void onComplicationUpdate(String complication) {
				Runnable requester = updateRequesters.get(complication);
				if(requester != null) {
					requester.run();
				}
			}
		});
	}
		
	
	@Override
	public void onComplicationUpdate(final int complicationId, int type, ComplicationManager manager) {
		// Removing the runnable before refreshing means data set by the refresher during this call
		// does not request another update, since the data built below already includes it.
		updateRequesters.remove(getComplication());
		// The refresher runs only if its interval has elapsed since the last run.
		ComplicationsData.refresh(this, getComplication());
		updateRequesters.put(getComplication(), new Runnable() {
			@Override
			public void run() {
				// The component names this concrete subclass, so only this provider is asked to
				// update.
				ProviderUpdateRequester requester = new ProviderUpdateRequester(ComplicationProviderServiceBase.this, new ComponentName(ComplicationProviderServiceBase.this, ComplicationProviderServiceBase.this.getClass()));
				requester.requestUpdate(complicationId);
			}
		});
		
		ComplicationData data =  null;
		
		// Any type not listed leaves data null, and nothing is sent to the manager.
		switch(type) {
			case ComplicationData.TYPE_ICON:{
				ComplicationData.Builder builder = new ComplicationData.Builder(ComplicationData.TYPE_ICON);
				// Passing true makes the icon fall back to the empty drawable when neither an icon
				// resource nor image bytes are stored.
				setIcon(builder, true);
				setTapAction(builder);
				data = builder.build();
				break;
			}
			case ComplicationData.TYPE_SHORT_TEXT:{
				ComplicationData.Builder builder = new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT);
				// Short text is required here and is set even when empty; the title and icon are
				// added only when stored.
				setShortText(builder, true);
				setShortTitle(builder);
				setIcon(builder, false);
				setTapAction(builder);
				data = builder.build();
				break;
			}
			case ComplicationData.TYPE_LONG_TEXT:{
				ComplicationData.Builder builder = new ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT);
				setLongText(builder, true);
				setLongTitle(builder);
				setIcon(builder, false);
				setSmallImage(builder, false);
				setTapAction(builder);
				data = builder.build();
				break;
			}
			case ComplicationData.TYPE_RANGED_VALUE:{
				ComplicationData.Builder builder = new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE);
				// With nothing stored, this gives value 0, minimum 0 and maximum 100.
				builder.setValue(ComplicationsData.getValue(this, getComplication()));
				builder.setMinValue(ComplicationsData.getMinValue(this, getComplication()));
				builder.setMaxValue(ComplicationsData.getMaxValue(this, getComplication()));
				// Text is optional for a ranged value and is omitted when the stored text is
				// empty.
				setShortText(builder, false);
				setIcon(builder, false);
				setTapAction(builder);
				data = builder.build();
				break;
			}
			case ComplicationData.TYPE_LARGE_IMAGE:{
				ComplicationData.Builder builder = new ComplicationData.Builder(ComplicationData.TYPE_LARGE_IMAGE);
				setLargeImage(builder, true);
				setTapAction(builder);
				data = builder.build();
				break;
			}
			case ComplicationData.TYPE_SMALL_IMAGE:{
				ComplicationData.Builder builder = new ComplicationData.Builder(ComplicationData.TYPE_SMALL_IMAGE);
				setSmallImage(builder, true);
				setTapAction(builder);
				data = builder.build();
				break;
			}
		}
		
		if(data != null) {
			manager.updateComplicationData(complicationId, data);
		}
	}

	abstract protected String getComplication();
	
	private void setLargeImage(ComplicationData.Builder data, boolean required) {
		// The whole stored byte array is handed to Icon.createWithData for decoding.
		byte[] image = ComplicationsData.getImage(this, getComplication());
		if(image != null) {
			data.setLargeImage(Icon.createWithData(image, 0, image.length));
		} else if(required) {
			data.setLargeImage(Icon.createWithResource(this, R.drawable.empty));
		}
	}
	
	private void setSmallImage(ComplicationData.Builder data, boolean required) {
		byte[] image = ComplicationsData.getImage(this, getComplication());
		if(image != null) {
			data.setSmallImage(Icon.createWithData(image, 0, image.length));
			data.setImageStyle(ComplicationData.IMAGE_STYLE_PHOTO);
		} else if(required) {
			data.setSmallImage(Icon.createWithResource(this, R.drawable.empty));	
			data.setImageStyle(ComplicationData.IMAGE_STYLE_PHOTO);
		}
	}
	
	private void setShortText(ComplicationData.Builder data, boolean required) {
		String text = ComplicationsData.getText(this, getComplication());
		// getText returns "" rather than null when nothing is stored, so calling length here
		// cannot hit a null.
		if(required || text.length() > 0) {
		        data.setShortText(makeComplicationText(text));
		}
	}

	private void setShortTitle(ComplicationData.Builder data) {
		String title = ComplicationsData.getTitle(this, getComplication());
		if(title.length() > 0) {
		        data.setShortTitle(makeComplicationText(title));
		}
	}

	private void setLongText(ComplicationData.Builder data, boolean required) {
		String text = ComplicationsData.getText(this, getComplication());
		if(required || text.length() > 0) {
		        data.setLongText(makeComplicationText(text));
		}
	}

	private void setLongTitle(ComplicationData.Builder data) {
		String title = ComplicationsData.getTitle(this, getComplication());
		if(title.length() > 0) {
		        data.setLongTitle(makeComplicationText(title));
		}
	}

	/**
	 * Text with a marker becomes time-formatted; for example "Due SimpleDateFormat{HH:mm}" gives
	 * the pattern "HH:mm" and the surrounding text "Due ". Text without a marker becomes plain
	 * text.
	 */
	private ComplicationText makeComplicationText(String text) {
		String pattern = ComplicationsData.getSimpleDateFormatPattern(text);
	
		if(pattern != null) {
		       ComplicationText.TimeFormatBuilder builder = new ComplicationText.TimeFormatBuilder().setFormat(pattern);
			String surrounding = ComplicationsData.getSimpleDateFormatPatternSurroundingText(text);
			if(surrounding != null) {
				builder.setSurroundingText(surrounding);
			}
			return builder.build();
		}
		
		return ComplicationText.plainText(text);
	}


	
	/**
	 * A resource icon takes precedence over stored image bytes. When neither is present, a bundled
	 * empty drawable is set if the icon is required, otherwise no icon is set.
	 */
	private void setIcon(ComplicationData.Builder data, boolean required) {
		int icon = ComplicationsData.getIcon(this, getComplication());
		if(icon != 0) {
			data.setIcon(Icon.createWithResource(this, icon));
		} else {
			byte[] image = ComplicationsData.getImage(this, getComplication());
			if(image != null) {
				data.setIcon(Icon.createWithData(image, 0, image.length));
			} else if(required) {
				data.setIcon(Icon.createWithResource(this, R.drawable.empty));
			}
		}
	}
	
	private void setTapAction(ComplicationData.Builder data) {
		// A tap-action service takes precedence over an activity intent.
		Intent intent = ComplicationsData.getTapActionServiceIntent(this, getComplication());
		
		if(intent != null) {
			// A random request code makes the system less likely to reuse an existing matching
			// PendingIntent and its old intent, because flags 0 would otherwise return that one.
			data.setTapAction(PendingIntent.getService(this, new Random().nextInt(), intent, 0));
		} else {
			Intent activityIntent = ComplicationsData.getTapActionIntent(this, getComplication());
			if(activityIntent != null) {
				data.setTapAction(PendingIntent.getActivity(this, new Random().nextInt(), activityIntent, 0));
			}
		}
	}
}
