/*
 * Asks the user for one piece of text on the watch and returns it to the calling activity as a
 * result. queryText puts the resolved hint, button and optional delay strings into the launch
 * intent. onCreate reads them back through the protected getters to build a form with a text field
 * and an OK button. Confirming sends the text back under EXTRA_TEXT with RESULT_OK and finishes.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormButton;
import com.jalnetra.wearlibrary.wear.views.FormEditText;

public class TextInputActivity extends WearActivityBase {

	private static final String EXTRA_HINT = "EXTRA_HINT";
	private static final String EXTRA_BUTTON = "EXTRA_BUTTON";
	private static final String EXTRA_BUTTON_DELAY = "EXTRA_BUTTON_DELAY";

	/**
	 * The key under which the caller's onActivityResult finds the entered text.
	 */
	public final static String EXTRA_TEXT = "EXTRA_TEXT";

	private FormActivityLayout layout;

	/**
	 * Resource ids are turned into strings here. A buttonDelayText of 0 sends no delay extra, so
	 * getButtonDelayText then returns null. requestCode comes back unchanged in the caller's
	 * onActivityResult.
	 */
	public static void queryText(Activity parent, int hintText, int buttonText, int buttonDelayText, int requestCode){
		Intent i = new Intent(parent, TextInputActivity.class);
		i.putExtra(EXTRA_HINT, parent.getResources().getString(hintText));
		i.putExtra(EXTRA_BUTTON, parent.getResources().getString(buttonText));
		if(buttonDelayText != 0){
			i.putExtra(EXTRA_BUTTON_DELAY, parent.getResources().getString(buttonDelayText));
		}
		
		parent.startActivityForResult(i, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(layout = new FormActivityLayout(this));

		final FormEditText editText = new FormEditText(this);
		layout.appendView(editText);
		editText.setHint(getHintText());
		editText.show();

		FormButton okButton = new FormButton(this);
		layout.appendView(okButton);
		// Clicking confirms with whatever text the field holds at that moment.
		okButton.setOkAction(getButtonText(), getButtonDelayText(), new FormButton.OnActionListener(){

			@Override
			public boolean onInterceptDelay() {
				return false;
			}

			@Override
			public void onClick() {
				onConfirmed(editText.getText());
			}

		});
	}

	/**
	 * This is an overridable hook. This version puts the text in the result intent, marks the
	 * result as OK and closes the activity.
	 */
	protected void onConfirmed(String text) {
		Intent i = new Intent();
		i.putExtra(EXTRA_TEXT, text);
		setResult(RESULT_OK, i);

		finish();
	}

	/**
	 * Each getter reads the launch intent again and returns null when the extra was never put.
	 */
	protected String getButtonText() {
		return getIntent().getStringExtra(EXTRA_BUTTON);
	}

	protected String getButtonDelayText() {
		return getIntent().getStringExtra(EXTRA_BUTTON_DELAY);
	}

	protected String getHintText() {
		return getIntent().getStringExtra(EXTRA_HINT);
	}
}
