/*
 * Shows a form text field that starts as a hint label with a keyboard/voice options panel and
 * switches to an EditText once input begins. The keyboard comes from the hosting WearActivityBase.
 * showEditText sets up the EditText for the keyboard mode in use: Android IME, a third-party
 * keyboard app, or the in-app keyboard. startKeyboardInput then brings that keyboard up. The field
 * returns to the options panel when the keyboard closes or focus leaves while the text is empty.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

import java.util.List;

public class FormEditText extends FormView implements AmbientView {

	private List<String> choices;
	private TextWatcher watcher;
	private InputOptionsPanel inputOptionsPanel;
	private TextView textView;
	private EditText editText;
	
	private int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

	private int keyboardAction = EditorInfo.IME_ACTION_NONE;
	private Runnable keyboardActionRunnable;
	
	/**
	 * Set by a long press and cleared on the next focus gain, which then asks for the edit menu
	 * instead of opening the keyboard.
	 */
	private boolean wasLongPressed;

	public FormEditText(Context context) {
		super(context);
		init();
	}

	public FormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FormEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		View layout3 = LayoutInflater.from(getContext()).inflate(R.layout.form_edittext, null);
		addView(layout3, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		editText = layout3.findViewById(R.id.wearEditText);
		textView = layout3.findViewById(R.id.wearEditTextView);
		inputOptionsPanel = layout3.findViewById(R.id.wearEditTextPanel);
		editText.setInputType(inputType);

		// Attached only for voice input. The first text change switches to the edit view.
		watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showEditText();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				startKeyboardInput();
			}
		});

		inputOptionsPanel.setOnKeyboardClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startKeyboardInput();
			}
		});

		inputOptionsPanel.setOnVoiceClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The watcher is added before voice input starts, so the recognised text switches
				// the field out of the options panel.
				editText.addTextChangedListener(watcher);
				getKeyboard().setChoices(choices);
				getKeyboard().startMultiInputActivity(editText);
			}
		});
	}
	
	private Keyboard getKeyboard() {
		// Throws ClassCastException if the context is not a WearActivityBase.
		return ((WearActivityBase) getContext()).getKeyboard();
	}
	
	private void showInputOptions() {
		textView.setVisibility(View.VISIBLE);
		inputOptionsPanel.setVisibility(View.VISIBLE);
		editText.setVisibility(View.GONE);
	}
	
	private void showEditText() {
		textView.setVisibility(View.GONE);
		inputOptionsPanel.setVisibility(View.GONE);
		editText.setVisibility(View.VISIBLE);
		
		// Removes the watcher 200 ms later, so it acts only once per voice input. The Handler
		// posts to the looper of the calling thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.removeTextChangedListener(watcher);
			}
		}, 200);
		
		// In Android IME mode nothing more is set up here; focus and the system IME handle input.
		if (!getKeyboard().useAndroidIME()) {
			if (getKeyboard().useThirdPartyKeyboardApp()) {
				// Not focusable, so each tap goes to the click listener, which reopens the
				// keyboard app with the current input type and action.
				editText.setFocusable(false);
				getKeyboard().setInputType(inputType);
				getKeyboard().setAction(keyboardAction, keyboardActionRunnable);
				editText.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				        // show keyboard manually
				        getKeyboard().setInputType(inputType);
				        getKeyboard().setAction(keyboardAction, keyboardActionRunnable);
				        getKeyboard().setVisible(true, editText);
				    }
				});
			} else {
				// Starts unfocusable; the first touch makes it focusable and removes itself. It
				// returns false so the touch continues to normal handling, which gives focus and
				// triggers the focus listener below.
				editText.setFocusable(false);
				editText.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Change focus on first touch
						editText.setFocusable(true);
						editText.setFocusableInTouchMode(true);
						editText.setOnTouchListener(null);
						return false;
					}
				});
				editText.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							getKeyboard().setInputType(inputType);
							getKeyboard().setAction(keyboardAction, keyboardActionRunnable);
							getKeyboard().setChoices(choices);
							getKeyboard().setOnKeyboardVisibiltyChangedListener(new Keyboard.OnKeyboardVisibilityChangedListener() {
								@Override
								public void onVisibilityChanged(boolean visible) {
									// Closing the keyboard with no text goes back to the hint and
									// options panel.
									if (!visible && editText.getText().length() == 0) {
										showInputOptions();
									}
								}
							});
							if (wasLongPressed) {
								getKeyboard().mayShowEditMenu();
								wasLongPressed = false;
							} else {
								getKeyboard().setVisible(true, editText);
							}
						} else {
							if (editText.getText().length() == 0) {
								showInputOptions();
							}
						}
					}
				});
				
				editText.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						wasLongPressed = true;
						// Returning true consumes the long press.
						return true;
					}
				});
			}
		}
	}
	
	private void startKeyboardInput() {
		showEditText();
		if (getKeyboard().useAndroidIME()) {
			editText.requestFocus();
			getKeyboard().setVisible(true, editText);
		} else if (getKeyboard().useThirdPartyKeyboardApp()) {
			getKeyboard().setVisible(true, editText);
		} else {
			// Does the same as the first-touch listener, so requestFocus succeeds and the focus
			// listener opens the in-app keyboard.
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
			editText.setOnTouchListener(null);
			editText.requestFocus();
		}
	}

	public void setChoices(List<String> choices) {
		this.choices = choices;
	}

	/**
	 * The new type is applied to the EditText now and passed to the keyboard the next time it is
	 * set up.
	 */
	public void setInputType(int inputType) {
		this.inputType = inputType;
		editText.setInputType(inputType);
	}

	/**
	 * Only stored; it is passed to the keyboard the next time the field gains focus or is tapped.
	 */
	public void setAction(int action, Runnable runnable) {
		this.keyboardAction = action;
		this.keyboardActionRunnable = runnable;
	}

	@Override
	public void show() {
		super.show();
	}

	public void setButtonColor(int color) {
		inputOptionsPanel.setButtonColor(color);
	}

	@Override
	public void click() {
		showEditText();
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
	}

	@Override
	public String getActionText() {
		// Returns the hint while the field is empty and null once text has been entered.
		return editText.getText().length() == 0 ? editText.getHint().toString() : null;
	}

	public void selectAll() {
		editText.selectAll();
	}

	public void setText(String value) {
		// Only non-empty text switches to the edit view; null or empty text leaves the current
		// view as it is.
		if (value != null && value.length() > 0) {
			showEditText();
		}
		editText.setText(value);
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setHint(String hint) {
		editText.setHint(hint);
		textView.setText(hint);
	}

	public void setHint(int hint) {
		editText.setHint(hint);
		textView.setText(hint);
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		inputOptionsPanel.onEnterAmbient(ambientDetails);
	}

	@Override
	public void onExitAmbient() {
		inputOptionsPanel.onExitAmbient();
	}

	@Override
	public void onUpdateAmbient() {
		inputOptionsPanel.onUpdateAmbient();
	}
}
