/*
 * Implements a custom on-screen keyboard view for watch screens that types into a bound EditText
 * by dispatching KeyEvents. The public setVisible picks one of three input paths: the Android
 * input method when any is enabled, an external keyboard activity reached by intent when one is
 * installed, or its own built-in board. The built-in board is rebuilt by inflateBoard from string
 * resources named after the selected layout, and every key tap goes through handleKey and then
 * produceKeyEvents. The fields isVisible, board, initialBoard, the pending-rebuild flag
 * updateBoard and the two collapse timers are shared by all these paths. Results of launched
 * activities only arrive if the hosting activity forwards them to onActivityResult, and
 * onActivityDestroy must be called so the broadcast receiver is unregistered.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.apis.ClipboardApi;
import com.jalnetra.wearlibrary.wear.activities.KeyboardChoicesActivity;
import com.jalnetra.wearlibrary.wear.activities.KeyboardSettingsActivity;
import com.jalnetra.wearlibrary.wear.activities.WearShopActivity;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.KeyboardEmojis;
import com.jalnetra.wearlibrary.wear.util.KeyboardPromoNotification;
import com.jalnetra.wearlibrary.wear.util.TextPredictions;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Our own implementation of keyboard.
 */
public class Keyboard extends WearLinearLayout implements AmbientView {
	/**
	 * Layout names accepted by getSystemKeyboard; a device language missing from this list falls
	 * back to "default".
	 */
	public static final String[] KEYBOARDS = new String[] { "default", "en", "en_mini", "ru", "ar", "de", "fr", "es",
	        "he", "it", "se", "fn", "gr" };
	/**
	 * Result key under which the remote input text is stored by startMultiInputActivity and read
	 * back in onActivityResult.
	 */
	private static final String KEY_MULTI_INPUT_TEXT = "KEY_MULTI_INPUT_TEXT";
	/**
	 * Request codes that onActivityResult matches on to route each returned result to its handler.
	 */
	private static final int REQUEST_CHOICES = 8324;
	private static final int REQUEST_INPUT = 5363;
	private static final int REQUEST_MULTI_INPUT = 3223;
	private static final int REQUEST_SETTINGS = 3138;
	private static final int REQUEST_SPEECH = 4325;
	/**
	 * Duration in milliseconds of the slide animations used when showing, hiding and switching
	 * between mini and full layouts.
	 */
	private static final int ANIMATION_DURATION = 300;
	/**
	 * True while a collapse timer is armed after typing; delayAutoCollapse restarts the timer only
	 * when this is already true.
	 */
	private boolean autoCollapse;
    /**
     * Master switch for hiding after typing: when false, setAutoCollapse never posts
     * collapseRunnable.
     */
    private boolean autoCollapseOnTypeEnabled=true;
	/**
	 * Current board index: 0 and 1 are letter boards cycled by shift together with 2, which
	 * number, phone and date inputs start on, and 3 is the emoji board.
	 */
	private int board;
	private ViewGroup boardLayout;
	/**
	 * Optional preset answers; while null the choices key becomes a blank disabled key and the
	 * remote input gets no choices.
	 */
	private List<String> choices;
	private Runnable collapseAccentCharsRunnable;
	private Runnable collapseRunnable;
	private View contentView;
	private EditText editText;
	private TextWatcher edittextListener;
	private View frameLayout;
	private ListenerHorizontalScrollView horizontalScrollView;
	/**
	 * Board restored each time the keyboard is shown, set by initSpecialKeys from the input type
	 * class.
	 */
	private int initialBoard;
	/**
	 * True when the selected layout has no second row, which makes inflateBoard build the
	 * single-row mini layout.
	 */
	private boolean isMinimized;
	/**
	 * Guards the external keyboard path so a second show request does not start the activity again
	 * before its result arrives.
	 */
	private boolean isThirdPartyVisible;
	private boolean isVisible;
	private KeyCharacterMap keyCharacterMap;
	/**
	 * Layout name inserted into every resource lookup, for example "en_mini".
	 */
	private String keyboard;
	private Runnable keyboardActionRunnable;
	private int inputType = 0;
	/**
	 * Passed to the external keyboard app and required to be other than IME_ACTION_NONE before
	 * keyboardActionRunnable is run.
	 */
	private int keyboardAction = EditorInfo.IME_ACTION_NONE;
	/**
	 * Token of the hosting input method, used to offer and perform switching to the next input
	 * method.
	 */
	private IBinder imeToken;
	private OnKeyboardVisibilityChangedListener listener;
	private View outsideTouchLayout;
	private View bar;

	private ViewGroup accentCharsPanel;
	private ListenerHorizontalScrollView accentScrollView;
	private LinearLayout accentLayout;
	private View focusDummyView;
	/**
	 * Character placed after the first shift key on row 3 of boards 0 and 1, ',' or '@' depending
	 * on the input type.
	 */
	private char extraKey;
	private boolean hasEnterKey;
	private boolean hasEmojis;
	private ViewGroup predictionsLayout;
	private ListenerHorizontalScrollView predictionsScrollView;
	private boolean isPredictionsVisible;
	private boolean hasPredictions;

	/**
	 * Key and padding sizes in pixels, computed from dp values in init.
	 */
	private float keyHeight;
	private float keyWidth;
	private float roundPaddingBottom;
	private float roundPaddingBottomSmall;
	private float predictionsHeight;
	private float accentAnimationHeight;
	private View editMenu;
	private float roundPaddingLeft;
	private TextView pasteButton;
	/**
	 * Set when a rebuild is requested while hidden; the private setVisible consumes it on the next
	 * show.
	 */
	private boolean updateBoard;
    private boolean isKeyboardApp =false;
	private ThirdPartyKeyboardApp thirdPartyKeyboardApp;
	private OnKeyboardSettingsClickedListener settingsClickedListener;
	/**
	 * When isKeyboardApp is true, useThirdPartyKeyboardApp and useAndroidIME both return false so
	 * the built-in board is always used, and the token enables the input method switch key.
	 */
	public void setIsKeyboardApp(boolean isKeyboardApp, IBinder imeToken) {
		this.isKeyboardApp = isKeyboardApp;
		this.imeToken = imeToken;
	}
	/**
	 * Touch listener that clicks once on press, again after initialInterval, then every
	 * normalInterval until release; with 600 and 100, a one-second hold clicks at 0, 600, 700,
	 * 800, 900 and 1000 ms.
	 */
	private static class RepeatListener implements OnTouchListener
	{
		private final int normalInterval;
		private final OnClickListener clickListener;
		private int initialInterval;
		private Handler handler = new Handler();
		private Runnable handlerRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Rescheduling itself before clicking keeps the repetition going until ACTION_UP
				// or ACTION_CANCEL removes the callback.
				handler.postDelayed(this, normalInterval);
				clickListener.onClick(downView);
			}
		};
		private View downView;

		public RepeatListener(int initialInterval, int normalInterval, OnClickListener clickListener)
		{
			this.initialInterval = initialInterval;
			this.normalInterval = normalInterval;
			this.clickListener = clickListener;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			int action = motionEvent.getAction();
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					// Dropping any pending run first keeps a single repeat chain per press.
					handler.removeCallbacks(handlerRunnable);
					handler.postDelayed(handlerRunnable, initialInterval);
					this.downView = view;
					this.downView.setPressed(true);
					clickListener.onClick(view);
					// Consuming ACTION_DOWN is what makes the view deliver the later ACTION_UP
					// here; returning false would leave the repeat running with nothing to stop
					// it.
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					handler.removeCallbacks(handlerRunnable);
					// downView was set by the preceding ACTION_DOWN of the same gesture.
					this.downView.setPressed(false);
					this.downView = null;
					return true;
			}
			return false;
		}
	}
	public Keyboard(Context context)
	{
		super(context);
		init();
	}

	public Keyboard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public Keyboard(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Converts the dp sizes to pixels, so at density 2 a key is 80 by 70 pixels, then inflates the
	 * layout, wires the listeners and runnables and loads the saved layout through resetLayout.
	 * The external keyboard helper is created last and checks once whether such an app is
	 * installed.
	 */
	private void init()
	{
		keyHeight = 35 * getResources().getDisplayMetrics().density;
		keyWidth = 40 * getResources().getDisplayMetrics().density;
		roundPaddingBottom = 25 * getResources().getDisplayMetrics().density;
		roundPaddingBottomSmall = 10 * getResources().getDisplayMetrics().density;
		roundPaddingLeft = 45 * getResources().getDisplayMetrics().density;
		predictionsHeight = 30 * getResources().getDisplayMetrics().density;
		accentAnimationHeight = 120 * getResources().getDisplayMetrics().density;

		View view = LayoutInflater.from(getContext()).inflate(R.layout.keyboard, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		frameLayout = view.findViewById(R.id.keyboardFrameLayout);
		bar = view.findViewById(R.id.keyboard);
		outsideTouchLayout = view.findViewById(R.id.keyboardOutsideTouchLayout);
		boardLayout = (ViewGroup) view.findViewById(R.id.keyboardBoard);
		predictionsLayout = (ViewGroup) view.findViewById(R.id.keyboardPredictions);
		predictionsScrollView = (ListenerHorizontalScrollView) view.findViewById(R.id.keyboardPredictionsScrollView);
		accentCharsPanel = (ViewGroup) view.findViewById(R.id.keyboardAccentPanel);
		accentLayout = (LinearLayout) view.findViewById(R.id.keyboardAccentLayout);
		accentScrollView = (ListenerHorizontalScrollView) view.findViewById(R.id.keyboardAccentScrollView);
		focusDummyView = view.findViewById(R.id.keyboardFocusDummy);
		horizontalScrollView = (ListenerHorizontalScrollView) view.findViewById(R.id.keyboardScrollView);
		editMenu = view.findViewById(R.id.keyboardEditMenu);
		pasteButton = (TextView) view.findViewById(R.id.keyboardPasteButton);
		// Panning the board by hand cancels auto-collapse so the keyboard does not hide while the
		// user looks for a key.
		horizontalScrollView.setOnScrollListener(new ListenerHorizontalScrollView.OnScrollListener()
		{
			@Override
			public void onScrollChanged(int scrollX)
			{
				setAutoCollapse(false);
			}
		});
		// Scrolling the accent strip cancels its own two-second hide timer.
		accentScrollView.setOnScrollListener(new ListenerHorizontalScrollView.OnScrollListener()
		{
			@Override
			public void onScrollChanged(int scrollX)
			{
				setAutoCollapseAccentChars(false);
			}
		});

		// Hides through the public setVisible with a null field, so the EditText already bound
		// stays bound.
		collapseRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				setVisible(false, null);
			}
		};
		collapseAccentCharsRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				hideAccentCharsPanel();
			}
		};
		// Recomputes predictions on each text change while the built-in keyboard is visible and
		// predictions are allowed by both the input type and the preference.
		edittextListener = new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, int count)
			{
				// isExpandingPrediction skips the change caused by a prediction tap replacing the
				// word, so that replacement does not trigger a fresh prediction list.
				if (hasPredictions && isVisible && predictionsEnabled() && !isExpandingPrediction)
				{
					final int wordStart = TextPredictions.getWordStart(getLanguage(), s, start, count);
					final int wordEnd = TextPredictions.getWordEnd(getLanguage(), s, start, count);
					// An empty word range clears the list, which also hides the prediction strip.
					if (wordEnd > wordStart)
					{
						// At most 10 predictions are requested for the word around the edit
						// position.
						List<String> predictions = TextPredictions.getPredictions(getContext(), getLanguage(), s, start, count, 10);
						final boolean hasSpace = TextPredictions.wordEndsWithSpace(getLanguage(), s, start, count);
						setPredictions(predictions, wordStart, wordEnd, hasSpace);
					}
					else
					{
						setPredictions(new ArrayList<String>(), 0, 0, false);
					}
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
				// no need to implement
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				//ignore this as the function above handles text changes just fine, in most cases
			}
		};

		outsideTouchLayout.setOnTouchListener(new OutSidePanelOnTouchListener());

		resetLayout();

		thirdPartyKeyboardApp = new ThirdPartyKeyboardApp();
	}

	/**
	 * Predictions are on unless the user turned the preference off.
	 */
	private boolean predictionsEnabled() {
		SharedPreferences prefs = DefaultSharedPreferences.get(getContext());
		return prefs.getBoolean("keyboard_predictions", true);
	}

	/**
	 * The registered view is shrunk while the keyboard shows, and the focus dummy is made visible
	 * so focus can be moved off the field when the keyboard hides.
	 */
	public void registerContentView(View contentView)
	{
		this.contentView = contentView;

		focusDummyView.setVisibility(VISIBLE);
	}
	public void setOnKeyboardVisibiltyChangedListener(OnKeyboardVisibilityChangedListener listener)
	{
		this.listener = listener;
	}
	public void setOnKeyboardSettingsClickedListener(OnKeyboardSettingsClickedListener listener)
	{
		this.settingsClickedListener = listener;
	}
	/**
	 * The installed check was made once when the helper was constructed, so an app installed later
	 * is not seen by this view.
	 */
	public boolean useThirdPartyKeyboardApp()
	{
        if(isKeyboardApp)
        {
            return false;
        }
		return thirdPartyKeyboardApp.isKeyboardAppInstalled();
	}
    /**
     * Any enabled input method counts, and setVisible tries this path before the external app and
     * the built-in board.
     */
    public boolean useAndroidIME()
    {
        if(isKeyboardApp)
        {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return !imm.getEnabledInputMethodList().isEmpty();
    }
	/**
	 * A device language of "ru" gives "ru", while one not in KEYBOARDS, such as "ja", gives
	 * "default".
	 */
	public static String getSystemKeyboard()
	{
		String result = Locale.getDefault().getLanguage();
		if (!Arrays.asList(KEYBOARDS).contains(result))
		{
			result = "default";
		}
		return result;
	}
    /**
     * Turning the option off also cancels a collapse that is already pending.
     */
    public void setAutoCollapseOnType(boolean autoCollapseOnType)
    {
        this.autoCollapseOnTypeEnabled = autoCollapseOnType;
        if(!autoCollapseOnType)
        {
			setAutoCollapse(false);
        }
    }
	/**
	 * Strips the variant suffix, so "en_mini" gives "en"; the "default" layout reports the device
	 * language instead.
	 */
	public String getLanguage()
	{
		String result;
		if (isDefaultKeyboard())
		{
			result = Locale.getDefault().getLanguage();
		}
		else
		{
			if (keyboard.contains("_"))
			{
				result = keyboard.substring(0, keyboard.indexOf("_"));
			}
			else
			{
				result = keyboard;
			}
		}
		return result;
	}
	private boolean isExpandingPrediction;
	private boolean isDefaultKeyboard()
	{
		return "default".equals(keyboard);
	}
	/**
	 * Rebuilds the prediction strip with one view per entry; tapping one replaces the range
	 * wordStart to wordEnd with it, adding a space unless the word already ended with one. For
	 * text "hel" with range 0 to 3, tapping "hello" leaves "hello ".
	 */
	private void setPredictions(List<String> predictions, final int wordStart, final int wordEnd, final boolean hasSpace)
	{
		setPredictionsVisible(predictions.size() > 0);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Scrolls back so the new list starts at its first entry.
		predictionsScrollView.scrollTo(0, 0);
		predictionsLayout.removeAllViews();
		for (final String prediction : predictions)
		{
			View view = inflater.inflate(R.layout.keyboard_prediction, null);
			TextView tv = ((TextView) view);
			tv.setText(prediction);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) keyHeight);
			predictionsLayout.addView(view, lp);
			view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					if (editText != null)
					{
						try
						{
							isExpandingPrediction = true;
							// The strip is hidden before the edit so it is gone once the chosen
							// word is in place.
							setPredictionsVisible(false);
							vibrate();
							editText.getText().replace(wordStart, wordEnd, hasSpace ? prediction : (prediction + " "));
						}
						finally
						{
							// Clearing the flag in finally re-enables predictions even when
							// replace throws on a stale range.
							isExpandingPrediction = false;
						}
					}
				}
			});
		}
	}
	/**
	 * Acts only on a real change, and resizes the content view because the space reserved for the
	 * keyboard includes the strip height.
	 */
	private void setPredictionsVisible(boolean predictionsVisible)
	{
		if (isPredictionsVisible != predictionsVisible)
		{
			isPredictionsVisible = predictionsVisible;
			predictionsLayout.setVisibility(predictionsVisible ? VISIBLE : GONE);
			resizeContentView();
		}
	}
	/**
	 * Rebuilding is deferred while hidden; the next show rebuilds when the flag is set.
	 */
	private void updateBoard()
	{
		if (isVisible)
		{
			inflateBoard();
		}
		else
		{
			this.updateBoard = true;
		}
	}

	/**
	 * Rebuilds all rows for the current board, layout and input type. Boards 0 and 1 get the
	 * switch or choices key before row 1 and backspace after it, the emoji key or a blank before
	 * row 2 and enter after it when allowed, and shift plus extraKey before row 3 with space and
	 * shift after it. Row 2 is indented when its length differs from row 1, for example nine keys
	 * under ten.
	 */
	private void inflateBoard()
	{
		initSpecialKeys();

		// The flag is cleared before building so a rebuild requested during inflation is not lost.
		this.updateBoard = false;
		ViewGroup board = boardLayout;
		board.removeAllViews();
		// The mini layout ignores the board index and shows choices, settings and backspace before
		// the single row of board 0.
		if (isMiniKeyboard())
		{
			String row2 = "⌛⌨" + "\b" + getKeys(0, 0);
			inflateKeyRow(row2, board, false, false, false);
		}
		else
			if (this.board == 0)
			{
				String row1 = getKeys(0, 0);
				String row2 = getKeys(0, 1);
				String row3 = getKeys(0, 2);
				// Only row 1 passes accentedKeys, so its keys also offer their position digit on
				// long press.
				String row1WithIme = (shouldOfferImeSwitchKey() ? "⌥" : "⌛") + row1 + "\b";
				String row2WithEnter = (hasEmojis ? "☺" : " ") + row2 + (hasEnterKey ? "\n" : "");
				String row3WithShift = "⇧" + extraKey + row3 + "\u00a0⇧";
				inflateKeyRow(row1WithIme, board, false, true, false);
				inflateKeyRow(row2WithEnter, board, row2.length()!=row1.length(), false, false);
				inflateKeyRow(row3WithShift, board, false, false, false);
			}
			else
				if (this.board == 1)
				{
					String row11 = getKeys(1, 0);
					String row12 = getKeys(1, 1);
					String row13 = getKeys(1, 2);
					String row11WithIme = (shouldOfferImeSwitchKey() ? "⌥" : "⌛") + row11 + "\b";
					String row12WithEnter = (hasEmojis? "☺" : " ") + row12 + (hasEnterKey? "\n" : "");
					String row13WithShift = "⇧" + extraKey + row13 + "\u00a0⇧";
					inflateKeyRow(row11WithIme, board, false, true, false);
					inflateKeyRow(row12WithEnter, board, row12.length()!=row11.length(), false, false);
					inflateKeyRow(row13WithShift, board, false, false, false);
				}
				else
					if (this.board == 2)
					{
						String row1 = getKeys(2, 0);
						String row2 = getKeys(2, 1);
						String row3 = getKeys(2, 2);

						// Board 2 left-pads row 3 with blank keys until it is at least two shorter
						// than row 2; a row 3 of 5 under a row 2 of 9 gets two blanks.
						while (row3.length() < row2.length() - 2)
						{
							row3 = " " + row3;
						}
						// Board 2 always appends enter; inflateKeyRow turns it into a blank key
						// when the input type has no enter key.
						inflateKeyRow((shouldOfferImeSwitchKey() ? "⌥" : "⌛") + row1 + "\b", board, false, false, false);
						inflateKeyRow((hasEmojis? "☺" : " ") + row2 + "\n", board, false, false, false);
						// Board 2 puts the settings key after the first shift instead of extraKey.
						inflateKeyRow("⇧⌨" + row3 + "\u00a0⇧", board, false, false, false);
					}
					else
						if (this.board == 3)
						{
							// The emoji board builds string lists so each entry stays one key
							// whatever its length; the "A" keys at both ends of row 2 return to
							// board 0.
							List<String> key1 = new ArrayList<>();
							List<String> key2 = new ArrayList<>();
							List<String> key3 = new ArrayList<>();

							key1.add(shouldOfferImeSwitchKey() ? "⌥" : "⌛");
							key2.add("A");
							key3.add(" ");

							key1.addAll(KeyboardEmojis.ROW_1);
							key2.addAll(KeyboardEmojis.ROW_2);
							key3.addAll(KeyboardEmojis.ROW_3);

							key1.add("\b");
							key2.add("A");
							key3.add("\u00a0");

							inflateKeyRow(key1, board, false, false, false);
							inflateKeyRow(key2, board, false, false, false);
							inflateKeyRow(key3, board, false, false, false);
				
						}
	}
	/**
	 * Derives the special-key flags and start board from the input type class and variation. Email
	 * text gets no predictions, emoji or enter and '@' as extraKey, while a number, phone or date
	 * class starts on board 2. Classes not listed leave initialBoard unchanged.
	 */
	private void initSpecialKeys()
	{
		switch (inputType & InputType.TYPE_MASK_CLASS)
		{
		default:
			hasPredictions = true;
			hasEmojis = true;
			hasEnterKey = true;
			extraKey = ',';
			break;
		
		case InputType.TYPE_CLASS_TEXT:
			initialBoard = 0;
			// Text variations not listed get an enter key only when the multi-line flag is set.
			switch (inputType & InputType.TYPE_MASK_VARIATION)
			{
			default:
				hasPredictions = true;
				hasEmojis = true;
				hasEnterKey = (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
				extraKey = ',';
				break;
			
			// A variation value of 0, which is plain text, always gets an enter key here.
			case InputType.TYPE_TEXT_FLAG_MULTI_LINE:
			case InputType.TYPE_NULL:
				hasPredictions = true;
				hasEmojis = true;
				hasEnterKey = true;
				extraKey = ',';
				break;
			
			case InputType.TYPE_TEXT_VARIATION_PASSWORD:
			case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
				hasPredictions = false;
				hasEmojis = false;
				hasEnterKey = false;
				extraKey = ',';
				break;
			
			case InputType.TYPE_TEXT_VARIATION_URI:
			case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
			case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
				hasPredictions = false;
				hasEmojis = false;
				hasEnterKey = false;
				extraKey = '@';
				break;
			
			}
			break;
		case InputType.TYPE_CLASS_DATETIME:
		case InputType.TYPE_CLASS_PHONE:
		case InputType.TYPE_CLASS_NUMBER:
			hasPredictions = false;
			hasEmojis = false;
			hasEnterKey = false;
			extraKey = ',';
			initialBoard = 2;
			break;
		}
	}
	/**
	 * Only offered when running as an input method and the system says switching is worthwhile for
	 * this token.
	 */
	private boolean shouldOfferImeSwitchKey() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		return isKeyboardApp && imm.shouldOfferSwitchingToNextInputMethod(imeToken);
	}
	/**
	 * Splits the sequence into one-character strings and builds the row from them.
	 */
	private void inflateKeyRow(CharSequence keys, ViewGroup layout, boolean indent, boolean accentedKeys, boolean isAccent)
	{
		List<String> keyList = new ArrayList<>();
		for (int i = 0; i < keys.length(); i++)
		{
			keyList.add(keys.subSequence(i, i + 1).toString());
		}
		inflateKeyRow(keyList, layout, indent, accentedKeys, isAccent);
	}
	/**
	 * Appends one horizontal row of key views to layout. Marker characters become icon keys,
	 * anything else becomes a text key, and every key is routed to handleKey together with
	 * isAccent. The small-keys preference halves the key width on every board except the emoji
	 * one.
	 */
	private void inflateKeyRow(List<String> keys, ViewGroup layout, boolean indent, boolean accentedKeys, final boolean isAccent)
	{
		boolean smallKeys = board != 3 && DefaultSharedPreferences.get(getContext()).getBoolean("keyboard_small_keys", false);
		final LinearLayout keyRow = new LinearLayout(getContext());
		keyRow.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(keyRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// At density 2 a key is 80 pixels wide, or 40 with small keys.
		int keyWidth = (int) (smallKeys ? this.keyWidth * 0.5f : this.keyWidth);
		int keyHeight = (int) (this.keyHeight);
		Typeface typeface = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
		int[] attrs = new int[] { android.R.attr.selectableItemBackground };
		// The theme's selectable background is resolved once per row, and the TypedArray must be
		// recycled after reading.
		TypedArray a = getContext().obtainStyledAttributes(attrs);
		int resourceId = a.getResourceId(0, 0);
		a.recycle();
		int textColor = AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark);
		for (int i = 0; i < keys.size(); i++)
		{
			String keyText = keys.get(i);
			// Without choices the choices marker becomes a blank key, which is disabled further
			// down.
			if ("⌛".equals(keyText) && this.choices == null)
			{
				keyText = " ";
			}
			// The enter marker becomes a blank key when the input type allows no enter key.
			if (!this.hasEnterKey && "\n".equals(keyText))
			{
				keyText = " ";
			}
			String accentedChars = null;
			// keys of the top row get their position as an extra number accent
			final int accentNumber = accentedKeys ? i : -1;
			// The emoji board gets no long-press accents.
			if (board!=3)
			{
				accentedChars = getAccentChars(keyText, accentNumber);
			}
			final View key;
			String textKey = null;
			// Order matters: "☺" is an icon only outside the emoji board and "A" only on it, so
			// elsewhere they fall through to plain text keys.
			int icon = 0;
			if ("\u00a0".equals(keyText))
			{
				icon = R.drawable.key_space;
			}
			else
				if ("\b".equals(keyText))
				{
					icon = R.drawable.key_bkspc;
				}
				else
					if ("☺".equals(keyText)&& board!=3)
					{

						icon = R.drawable.key_emojis;
					}
					else
						if ("A".equals(keyText)&& board==3)
						{
							icon= R.drawable.key_board;
						}
						else
							if ("\n".equals(keyText))
							{
								icon = R.drawable.key_enter;
							}
							else
								if ("⇧".equals(keyText))
								{
									icon = R.drawable.key_iterate;
								}
								else
									if ("⌥".equals(keyText))
									{
										icon = R.drawable.key_ime;
									}
									else
										if ("⌨".equals(keyText))
										{
											icon = R.drawable.key_settings;
										}
										else
											if ("⌛".equals(keyText))
											{
												icon = R.drawable.key_choices;
											}
											else
											{
												textKey = keyText;
											}
			// Small keys use 20 dip text and unpadded icons; normal keys use 25 dip text and 5 dp
			// icon padding.
			if (smallKeys)
			{
				if (textKey != null)
				{
					TextView textView = new TextView(getContext());
					key = textView;
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
					textView.setClickable(true);
					textView.setTypeface(typeface);
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
					textView.setBackgroundResource(resourceId);
					textView.setTextColor(textColor);
					textView.setText(textKey);
				}
				else
				{
					ImageView imageView = new ImageView(getContext());
					imageView.setClickable(true);
					imageView.setBackgroundResource(resourceId);
					imageView.setImageResource(icon);
					imageView.setImageTintList(ColorStateList.valueOf(textColor));
					key = imageView;
				}
			}
			else
			{
				if (textKey != null)
				{
					TextView textView = new TextView(getContext());
					key = textView;
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
					textView.setClickable(true);
					textView.setTypeface(typeface);
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
					textView.setBackgroundResource(resourceId);
					textView.setTextColor(textColor);
					textView.setText(textKey);
				}
				else
				{
					ImageView iconView = new ImageView(getContext());
					iconView.setClickable(true);
					int padding = (int) (5 * getResources().getDisplayMetrics().density);
					iconView.setPadding(padding, padding, padding, padding);
					iconView.setBackgroundResource(resourceId);
					iconView.setImageResource(icon);
					iconView.setImageTintList(ColorStateList.valueOf(textColor));
					key = iconView;
				}
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(keyWidth, keyHeight);
			// An indented row shifts its second key and the enter key right by half a key width,
			// 40 pixels for an 80-pixel key.
			if (indent && ("\n".equals(keyText) || i == 1))
			{
				lp.leftMargin = (int) ((smallKeys ? this.keyWidth * 0.5f : this.keyWidth) / 2);
			}
			keyRow.addView(key, lp);

			final String key2 = keyText;
			// Blank keys get no listener and are disabled, so they keep the row's spacing without
			// typing anything.
			if (!" ".equals(keyText))
			{
				// Enter and space repeat like backspace, clicking immediately, again after 600 ms
				// and then every 100 ms while held.
				if ("\b".equals(keyText) || "\n".equals(keyText) || "\u00a0".equals(keyText))
				{
					// if we hold backspace, need to fire repeat backspace
					key.setOnTouchListener(new RepeatListener(600, 100, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							handleKey(key2, isAccent);
						}
					}));
				}
				else
				{
					key.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							handleKey(key2, isAccent);
						}
					});

					// A long press types the first accent character at once and shows the panel
					// only when there are more. For "q" at top-row position 1 the accents are
					// "Q1": "Q" is typed and the panel offers "Q1", where tapping "1" deletes the
					// "Q" and types "1".
					if (accentedChars != null)
					{
						final String accentedChars2 = accentedChars;
						key.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								handleKey(accentedChars2.substring(0, 1), isAccent);
								if (accentedChars2.length() > 1) {
									showAccentCharsPanel(accentedChars2);
								}
								return true;
							}
						});
					}
				}
			}
			else
			{
				key.setEnabled(false);
			}

			// On the emoji board in input method mode without the full version, every key after
			// index 5 opens the shop instead, because this call replaces the click listener set
			// above.
			if (board == 3 && isKeyboardApp && !LicenseState.isFullVersion(getContext()) && i > 5)
			{
				// create shop overlay
				key.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (getContext() instanceof Activity)
						{
							InAppShop.getInstance().showShop((Activity) getContext(), "emoji_click");
						}
						else
						{
							WearShopActivity.show(getContext(), "emoji_click");
						}
					}
				});
			}
		}
	}
	/**
	 * Looks up the row string by name, so layout "en", board 1, row 2 reads keys_en_1_2; a missing
	 * resource gives null.
	 */
	private String getKeys(int index, int row)
	{
		int id = getResources().getIdentifier("keys_" + keyboard + "_" + index + "_" + row,
		  "string", getContext().getPackageName());
		if (id == 0)
		{
			return null;
		}
		return getResources().getString(id);
	}
	/**
	 * "default" has a fixed name; other layouts read keys_<layout>_name and give null when that
	 * resource is missing.
	 */
	public static String getKeyboardName(Context context, String keyboard)
    {
        String result;
        if ("default".equals(keyboard))
        {
            result = "Default";
        }
        else
        {
            int id = context.getResources().getIdentifier("keys_" + keyboard + "_name",
              "string", context.getPackageName());
            if (id == 0)
            {
                result = null;
            }
            else
            {
                result = context.getResources().getString(id);
            }
        }
        return result;
    }
	/**
	 * Returns the layout's search label resource, or null when the layout defines none.
	 */
	public String getSearchLabel()
	{
		int id = getResources().getIdentifier("keys_" + keyboard + "_search",
		  "string", getContext().getPackageName());
		if (id == 0)
		{
			return null;
		}
		else
		{
			return getResources().getString(id);
		}
	}
	/**
	 * A layout counts as mini when board 0 has no second row resource.
	 */
	private boolean isMiniKeyboard()
	{
		return getKeys(0, 1) == null;
	}

    /**
     * Rebuilds because the choices key depends on whether choices are set.
     */
    public void setChoices(List<String> choices)
    {
		this.choices = choices;
		updateBoard();
    }
    /**
     * Only stored here; the action is sent to the external keyboard app, and the runnable runs
     * when that app returns asking for it.
     */
    public void setAction(int action, Runnable runnable)
    {
		this.keyboardAction = action;
		this.keyboardActionRunnable = runnable;
	}
	/**
	 * Rebuilds so initSpecialKeys reads the new type before the rows are made.
	 */
	public void setInputType(int type)
	{
		this.inputType = type;
		updateBoard();
	}
	/**
	 * Arms auto-collapse and turns text into key events. Backspace becomes a DEL down and up pair;
	 * other text is mapped through the virtual keyboard character map. Events go to the bound
	 * EditText, or to the root view when none is bound.
	 */
	private void produceKeyEvents(String letters)
	{
		setAutoCollapse(true);
		KeyEvent[] events;

		if (letters.length() == 1 && letters.charAt(0) == '\b') {
			events = new KeyEvent[] {
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL),
					new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
			};
		} else {
			if (keyCharacterMap == null)
			{
				// Loaded lazily once and reused for every later key.
				keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
			}
			events = keyCharacterMap.getEvents(letters.toCharArray());
			// The character map returns null for characters it cannot produce, such as accented
			// letters or emoji.
			if (events == null)
			{
				// can't get keyEvents, so just produce our own
				final String text = letters;
				List<KeyEvent> eventList = new ArrayList<>();
				for (int i = 0; i < letters.length(); i++)
				{
					final int finalIndex = i;
					// Each synthetic event has an unknown key code and reports its character
					// through getUnicodeChar.
					eventList.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN)
					{
						@Override
						public int getUnicodeChar(int metaState)
						{
							return text.charAt(finalIndex);
						}
					});
					eventList.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN)
					{
						@Override
						public int getUnicodeChar(int metaState)
						{
							return text.charAt(finalIndex);
						}
					});
				}
				events = eventList.toArray(new KeyEvent[eventList.size()]);
			}
		}
		if (events != null)
		{
			for (KeyEvent event : events)
			{
				if (editText != null)
				{
					editText.dispatchKeyEvent(event);
				}
				else
				{
					getRootView().dispatchKeyEvent(event);
				}
			}
		}
	}
	/**
	 * Builds the long-press string: the letter's other case, then the position digit for top-row
	 * positions 1 to 9 or "0" for 10, then the accent table entry. "e" at position 3 gives
	 * "E3èéêëē"; a key with none of these, such as a marker character, gives null and gets no long
	 * press.
	 */
	private String getAccentChars(String keyText, int accentNumber)
	{
		final String key = keyText;
		String result = "";
		if (Character.isLetter(keyText.charAt(0)))
		{
			// add upper/lower variant
			if (!keyText.toLowerCase().equals(keyText))
			{
				result += keyText.toLowerCase();
			}
			else
				if (!keyText.toUpperCase().equals(keyText))
				{
					result += keyText.toUpperCase();
				}
		}
		// add the accent number, if there's a number
		if (accentNumber > 0 && accentNumber <= 9)
		{
			result += accentNumber;
		}
		else
			if (accentNumber == 10)
			{
				result += "0";
			}
		switch (key)
		{
		case "a":
			result += "äàáâãåā";
			break;
		case "e":
			result += "èéêëē";
			break;
		case "i":
			result += "ìíîïī";
			break;
		case "o":
			result += "öòóôõō";
			break;
		case "u":
			result += "üùúûū";
			break;
		case ",":
			result += ",.?!;@:";
			break;
		case ".":
			result += ".,?!;@:";
			break;
		case "s":
			result += "ß";
			break;
		case "n":
			result += "ñ";
			break;
		case "c":
			result += "ç";
			break;
		case "A":
			result += "ÄÀÁÂÃÅĀ";
			break;
		case "E":
			result += "ÈÉÊËĒ";
			break;
		case "I":
			result += "ÌÍÎÏĪ";
			break;
		case "O":
			result += "ÖÒÓÔÕŌ";
			break;
		case "U":
			result += "ÜÙÚÛŪ";
			break;
		case "N":
			result += "Ñ";
			break;
		case "C":
			result += "Ç";
			break;
		}
		if (result.length() > (0))
		{
			return result;
		}
		else
		{
			return null;
		}
	}
	/**
	 * Slides the panel up out of view over 200 ms and marks it GONE when done; it runs on every
	 * key and on each visibility change, even when the panel is already hidden.
	 */
	private void hideAccentCharsPanel()
	{
		accentCharsPanel.animate().translationY(-accentAnimationHeight).setDuration(200).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation) {
				accentCharsPanel.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Cancels the keyboard's own collapse, arms the two-second accent timer and slides the panel
	 * in. Its keys are built with isAccent true, so a tap replaces the character the long press
	 * just typed. Clearing the animator listener stops a pending hide from marking the panel GONE
	 * after it has been shown.
	 */
	private void showAccentCharsPanel(String accentedChars)
	{
		setAutoCollapse(false);
		setAutoCollapseAccentChars(true);
		accentCharsPanel.setVisibility(VISIBLE);
		accentCharsPanel.setTranslationY(-accentAnimationHeight);
		accentCharsPanel.animate().translationY(0).setDuration(200).setListener(null);

		accentCharsPanel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				hideAccentCharsPanel();
			}
		});
		accentLayout.removeAllViews();
		inflateKeyRow(accentedChars, accentLayout, false, false, true);
	}

		/**
		 * Dispatches one key: markers open choices, settings or the next input method or switch
		 * boards, and everything else gives feedback and types. Typing keys arm auto-collapse
		 * inside produceKeyEvents, while board switches only restart a timer that is already
		 * running.
		 */
		private void handleKey(String key, boolean accent)
	{
		hideAccentCharsPanel();
		if ("⌛".equals(key))
		{
			setAutoCollapse(false);
			startChoicesActivity();
		}
		else
			if ("⌨".equals(key))
			{
				setAutoCollapse(false);
				showKeyboardSettings();
			}
			else
				if ("⌥".equals(key))
				{
					// Arms auto-collapse so the keyboard hides shortly after handing over to the
					// next input method.
					setAutoCollapse(true);
					switchToNextIme();
				}
				else
					if ("☺".equals(key)&& board!=3)
					{
						delayAutoCollapse();
						switchToBoard(3);
					}
					else
						if ("A".equals(key)&& board==3)
						{
							delayAutoCollapse();
							switchToBoard(0);
						}
						else
							if ("⇧".equals(key))
							{
								// Shift cycles the three keyed boards, so board 1 goes to 2 and
								// board 2 wraps to 0.
								delayAutoCollapse();
								int newBoard = board + 1;
								if (newBoard == 3)
								{
									newBoard = 0;
								}
								switchToBoard(newBoard);
							}
							else
								if ("\n".equals(key))
								{
									vibrate();
									// Enter can still arrive without an enter key, for instance
									// from the swipe-down gesture, and then it hides the keyboard
									// instead of typing.
									if (hasEnterKey)
									{
										produceKeyEvents(key);
									}
									else
									{
										setVisible(false, editText);
									}
								}
								else
									if ("\u00a0".equals(key))
									{
										vibrate();
										// An accent tap first deletes the character typed by the
										// long press, so the accent takes its place.
										if (accent)
										{
											// emulate backspace
											produceKeyEvents("\b");
										}
										produceKeyEvents(" ");
									}
									else
									{
										vibrate();
										if (accent)
										{
											// emulate backspace
											produceKeyEvents("\b");
										}
										produceKeyEvents(key);
									}
	}
	/**
	 * Records the scroll position before rebuilding; if the user was scrolled past 100 dp (200
	 * pixels at density 2), the board is scrolled to its end again after 50 ms, once the new rows
	 * have been laid out.
	 */
	private void switchToBoard(int i)
	{
		board = i;
		int scrollX = horizontalScrollView.getScrollX();
		updateBoard();
		// if we previously we were not in regular position
		float D = 100.0f * getResources().getDisplayMetrics().density;
		if (scrollX > D)
		{
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					horizontalScrollView.scrollTo(boardLayout.getWidth(), 0);
				}
			}, 50);
		}
	}
	/**
	 * Touch feedback is on unless the preference disables it.
	 */
	private void vibrate()
	{
		SharedPreferences prefs = DefaultSharedPreferences.get(getContext());
		if (prefs.getBoolean("keyboard_touch_feedback", true))
		{
			VibrationAndSound.playTouchFeedback(getContext());
		}
	}
	/**
	 * Restarts the two-second window only when a collapse is already armed, so switching boards
	 * does not start one.
	 */
	private void delayAutoCollapse()
	{
		if (autoCollapse)
		{
			setAutoCollapse(true);
		}
	}
	/**
	 * Always cancels the pending collapse, then posts a new one only when both this request and
	 * the global option allow it.
	 */
	private void setAutoCollapse(boolean autoCollapse)
	{
		this.autoCollapse = autoCollapse;
		removeCallbacks(collapseRunnable);
		if (autoCollapse && autoCollapseOnTypeEnabled)
		{
			// collapse in 2 seconds
			postDelayed(collapseRunnable, 2000);
		}
	}
	/**
	 * Always cancels the pending accent hide before optionally posting a new one.
	 */
	private void setAutoCollapseAccentChars(boolean b)
	{
		removeCallbacks(collapseAccentCharsRunnable);
		if (b)
		{
			// collapse in 2 seconds
			postDelayed(collapseAccentCharsRunnable, 2000);
		}
	}
	/**
	 * In input method mode the settings listener is called, so it must already be set; otherwise
	 * the settings activity starts and its result reloads the layout.
	 */
	private void showKeyboardSettings()
	{
        if(isKeyboardApp) {
			settingsClickedListener.onKeyboardSettingsClicked();
        }
        else {
			KeyboardSettingsActivity.show(getContext(), REQUEST_SETTINGS);
        }
	}
	/**
	 * Uses the token passed to setIsKeyboardApp.
	 */
	private void switchToNextIme()
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.switchToNextInputMethod(imeToken, false);
	}

	/**
	 * Reads the saved layout, falling back to the one matching the device language.
	 */
	public void resetLayout()
	{
        SharedPreferences prefs = DefaultSharedPreferences.get(getContext());
		String keyboard = prefs.getString("keyboard_language", getSystemKeyboard());
		setKeyboard(keyboard);
	}
	/**
	 * Stores the layout and rebuilds. When the mini state changes while visible, shrinking slides
	 * the bar down two key heights and rebuilds at the end, while growing rebuilds first and then
	 * slides up from two key heights.
	 */
	private void setKeyboard(String keyboard)
	{
		this.keyboard = keyboard;
		boolean minimized = isMiniKeyboard();
		if (this.isMinimized != minimized)
		{
			this.isMinimized = minimized;

			// if we are currently visible, we make it shuffle up/down
			if (isVisible)
			{
				if (minimized)
				{
					int duration = ANIMATION_DURATION;
					// make it go down and disappear, then minimize
					float h = this.keyHeight *2;
					TranslateAnimation an = new TranslateAnimation(0, 0, 0, h);
					an.setDuration(duration);
					an.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{}

						@Override
						public void onAnimationRepeat(Animation animation)
						{}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							// The translation and scroll are reset before the mini rows replace
							// the full ones.
							bar.setTranslationY(0);
							horizontalScrollView.scrollTo(0, 0);
							updateBoard();
						}
					});
					bar.startAnimation(an);
				}
				else
				{
					updateBoard();
					int duration = ANIMATION_DURATION;
					// make it resize, then go up from nothing
					float h = this.keyHeight * 2;
					TranslateAnimation an = new TranslateAnimation(0, 0, h, 0);
					an.setDuration(duration);
					bar.startAnimation(an);
				}
			}
			else
			{
				updateBoard();
			}
		}
		else
		{
			updateBoard();
		}
	}
	public boolean isMinimized()
	{
		return isMinimized;
	}

	public boolean isVisible()
	{
		return isVisible;
	}
	/**
	 * Unregisters the external keyboard receiver; the hosting activity calls this when it is
	 * destroyed.
	 */
	public void onActivityDestroy()
	{
		thirdPartyKeyboardApp.onKeyboardAppFinished();
	}
	/**
	 * Receives results forwarded by the hosting activity. Speech, remote input and choices results
	 * replace the field text and hide the keyboard. The external keyboard result always clears its
	 * visible state and runs the action only when asked to. A settings result reloads the layout.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK)
		{
			List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first, highest-ranked recognition result is used.
			String text = list.get(0);
			if (editText != null)
			{
				editText.setText(text);
			}
			setVisible(false, null);
		}
		else
			if (requestCode == REQUEST_MULTI_INPUT && resultCode == Activity.RESULT_OK)
			{
				Bundle results = RemoteInput.getResultsFromIntent(data);
				if (results != null)
				{
					CharSequence text = results.getCharSequence(KEY_MULTI_INPUT_TEXT);

					if (editText != null)
					{
						editText.setText(text);
					}
					setVisible(false, null);
				}
			}
			else
				if (requestCode == REQUEST_CHOICES && resultCode == Activity.RESULT_OK)
				{
					String result = data.getStringExtra("EXTRA_RESULT");

					if (editText != null)
					{
						editText.setText(result);
					}
					setVisible(false, null);
				}
				else
					if (requestCode == REQUEST_INPUT)
					{
						// Runs on any result code, so the receiver is removed even when the
						// external app was cancelled.
						thirdPartyKeyboardApp.onKeyboardAppFinished();

						this.isThirdPartyVisible = false;
						if (this.listener != null)
						{
							listener.onVisibilityChanged(false);
						}
						// The action runs only for an OK result, a configured action and runnable,
						// and a PerformAction extra set to true.
						if (resultCode == Activity.RESULT_OK && this.keyboardAction != EditorInfo.IME_ACTION_NONE && this.keyboardActionRunnable != null
						  && data.getBooleanExtra("PerformAction", false))
						{
							keyboardActionRunnable.run();
						}
					}
					else
		
						if (requestCode == REQUEST_SETTINGS)
						{
							resetLayout();
						}
	}

	/**
	 * Types the text, adding a space when predictions are on so the next word starts fresh ("hi"
	 * becomes "hi "), then hides the keyboard.
	 */
	private void produceKeyEventsForInput(String newText)
	{
		if (hasPredictions && !newText.endsWith(" "))
		{
			newText = newText + " ";
		}
		produceKeyEvents(newText);
		setVisible(false, editText);
	}

	/**
	 * Routes a show or hide request to the input method, the external app or the built-in board,
	 * in that order of preference. The external path only starts the app on show; it is marked
	 * hidden when the app's result arrives. On the built-in path a non-null field is bound before
	 * the visibility change.
	 */
	public void setVisible(boolean visible, final EditText editText)
	{
        // A show on Wear 2 may post the promo notification whichever input path is used.
        if(visible && VersionHelper.isAndroidWear2(getContext()) && JalnetraWearApps.shouldShowJalnetraKeyboardPromo(getContext())) {
            KeyboardPromoNotification.mayShowKeyboardPromoNotification(getContext());
        }
        if(useAndroidIME()) {
            if(editText != null) {
                // The input method's action key is set to GO, and pressing it hides the keyboard.
                editText.setImeOptions(EditorInfo.IME_ACTION_GO);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        setVisible(false, editText);
                        return true;
                    }
                });
            }
            setVisibleAndroidIME(visible, editText);
        }
		else if (useThirdPartyKeyboardApp())
		{
			if (visible)
			{
				if (!isThirdPartyVisible)
				{
					this.editText = editText;
					isThirdPartyVisible = true;
					if (listener != null)
					{
						listener.onVisibilityChanged(true);
					}
					thirdPartyKeyboardApp.startKeyboardApp();
				}
			}
		}
		else
		{
			if (editText != null)
			{
				this.editText = editText;
				// Removing before adding keeps a single copy of the watcher when the same field is
				// shown again.
				editText.removeTextChangedListener(edittextListener);
				editText.addTextChangedListener(edittextListener);
				if (isKeyboardApp) {
					// consume touch events on the edit text
					editText.setOnTouchListener(new OutSidePanelOnTouchListener());
				}
			}

			// Hiding also works with a null field, since only the stored state is used.
			setVisible(visible);

		}
	}

    /**
     * Hiding uses this view's window token, so it needs no field.
     */
    private void setVisibleAndroidIME(boolean visible, EditText editText)
    {
        if (visible)
        {
            if (editText != null)
            {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.restartInput(editText); // ensure the InputType of this EditText is sent to the IME
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        }
        else
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

	/**
	 * Acts only on a change. A show rebuilds if a rebuild is pending, clears predictions and
	 * returns to initialBoard; both directions hide the accent panel, resize the content, toggle
	 * the touch layer, notify the listener and animate.
	 */
	private void setVisible(boolean visible)
	{
		if (visible != isVisible)
		{
			this.isVisible = visible;
			if (visible && updateBoard)
			{
				inflateBoard();
			}
			if (visible)
			{
				setPredictionsVisible(false);
			}
			if (visible && board != initialBoard)
			{
				// Each show starts from the board chosen for the current input type.
				board = initialBoard;
				updateBoard();
			}
			hideAccentCharsPanel();
			// isVisible is already updated here, and resizeContentView reads it.
			resizeContentView();

			outsideTouchLayout.setVisibility(isVisible ? VISIBLE : GONE);
			if (!visible)
			{
				if (contentView != null)
				{
					// Focus moves to the dummy view, which is only shown once a content view is
					// registered.
					focusDummyView.requestFocus();
				}
			}
			if (this.listener != null)
			{
				listener.onVisibilityChanged(visible);
			}
			if (visible)
			{
				setAutoCollapse(false);
				int duration = ANIMATION_DURATION;
				// if previously not minimized, shuffle up
				float h = isMinimized ? this.keyHeight : this.keyHeight * 3;
				TranslateAnimation an = new TranslateAnimation(0, 0, h, 0);
				an.setDuration(duration);
				an.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{}

					@Override
					public void onAnimationRepeat(Animation animation)
					{}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						if (isRoundWatch())
						{
							// On round screens the board scrolls past its left padding, to 85
							// pixels at density 2, so the first keys are in view.
							horizontalScrollView.smoothScrollTo((int) (roundPaddingLeft-5), 0);
						}
					}
				});
				bar.startAnimation(an);
				frameLayout.setVisibility(VISIBLE);
			}
			else
			{
				int duration = ANIMATION_DURATION;
				// if previously not minimized, shuffle down
				float h = isMinimized ? this.keyHeight : this.keyHeight * 3;
				TranslateAnimation an = new TranslateAnimation(0, 0, 0, h);
				an.setDuration(duration);
				an.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{}

					@Override
					public void onAnimationRepeat(Animation animation)
					{}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						frameLayout.setVisibility(GONE);
						// Scroll resets once hidden so the next show starts at the left edge.
						horizontalScrollView.scrollTo(0, 0);
					}
				});
				bar.startAnimation(an);
			}
		}
	}
	/**
	 * While visible the content view gets the full screen height minus three key heights, the
	 * bottom padding and the prediction strip when shown. At density 2 on a 400-pixel square
	 * screen that is 400 minus 210, which is 190, or 130 with predictions.
	 */
	private void resizeContentView()
	{
		if (contentView != null)
		{
			if (this.isVisible)
			{
				float h = this.keyHeight * 3;
				// add padding bottom
				h += getKeyboardPaddingBottom();

				// if we have top prediction panel, reserve space for when it appears
				if (isPredictionsVisible)
				{
					h += predictionsHeight;
				}

				int pixels = (int) h;
				int value = getFullWatchScreenHeight() - pixels;
				AndroidHelper.setLayoutHeightPixels(contentView, value);
			}
			else
			{
				AndroidHelper.setLayoutHeightPixels(contentView, LayoutParams.MATCH_PARENT);
			}
		}
	}

	/**
	 * Round screens get side padding and bottom padding on the board, and the content view is
	 * resized to match.
	 */
	@Override
	protected void onApplyWatchLayout()
	{
		super.onApplyWatchLayout();
		// if round watch, then add padding bottom
		if (isRoundWatch())
		{
			AndroidHelper.setPadding(boardLayout, roundPaddingLeft, 0, roundPaddingLeft, getKeyboardPaddingBottom());
		}
		resizeContentView();
	}

	/**
	 * Returns no padding on non-round screens, and on round ones 25 dp if the screen is wider than
	 * 200 dp or has a chin, else 10 dp. A 320-pixel screen at density 2 is 160 dp with no chin,
	 * giving 20 pixels.
	 */
	private float getKeyboardPaddingBottom()
	{
		float result;
		if (!isRoundWatch())
		{
			result = 0;
		}
		else
		{
			float w = WatchLayout.fullWatchScreenWidth / getContext().getResources().getDisplayMetrics().density;
			if (w > 200 || WatchLayout.watchChinHeight != 0)
			{
				result = (this.roundPaddingBottom);
			}
			else
			{
				result = this.roundPaddingBottomSmall;
			}
		}
		return result;
	}

	/**
	 * Asks for the phone clipboard text asynchronously and shows the edit menu once it arrives.
	 */
	public void mayShowEditMenu() {
		ClipboardApi.getInstance().queryPhoneClipboardText(new PhoneData.PhoneDataCallback<String>()
		{
			@Override
			public Context getContext()
			{
				return Keyboard.this.getContext();
			}

			@Override
			public void onDataReceived(final String text)
			{
				showEditMenu(text);
			}
		});
	}

	/**
	 * Tapping the menu hides it; paste types the clipboard text as key events and hides it too.
	 * Either way focus returns to the dummy view when the keyboard is hidden.
	 */
	private void showEditMenu(final String text)
	{
		editMenu.setVisibility(VISIBLE);
		editMenu.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				editMenu.setVisibility(GONE);
				if (!isVisible)
				{
					if (contentView != null)
					{
						focusDummyView.requestFocus();
					}
				}
			}
		});
		pasteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				produceKeyEvents(text);
				editMenu.setVisibility(GONE);
				if (!isVisible)
				{
					if (contentView != null)
					{
						focusDummyView.requestFocus();
					}
				}
			}
		});
	}

	/**
	 * Turns touches outside the keys into gestures. A short tap hides the keyboard outside input
	 * method mode, and a long press opens the edit menu. Swiping right types a space, swiping left
	 * or up sends backspace, and swiping down sends enter. Setting downX to -1 makes each gesture
	 * act at most once until the next ACTION_DOWN.
	 */
	private class OutSidePanelOnTouchListener implements OnTouchListener
	{
		/**
		 * Squared 100 dp distance, 40000 at density 2; moving farther than this cancels the long
		 * press.
		 */
		private final float distance2 = 100 * getResources().getDisplayMetrics().density
		  * getResources().getDisplayMetrics().density;
		private final Runnable longPressed = new Runnable() {
			@Override
			public void run() {
				// Setting the flag makes ACTION_UP and ACTION_MOVE ignore the rest of this
				// gesture.
				wasLongPressed = true;
				// No feedback or menu appears while the view is being swiped away.
				if (!AndroidHelper.isDismissSwiping(Keyboard.this)) {
					VibrationAndSound.playTouchFeedback(getContext());
					mayShowEditMenu();
				}
			}
		};
		private boolean wasLongPressed;

		public float downX;
		public float downY;
		public OutSidePanelOnTouchListener()
		{}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Stops parent views from taking over the gesture so swipes reach this listener.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				downX = event.getX();
				downY = event.getY();
				wasLongPressed = false;
				postDelayed(longPressed, ViewConfiguration.getLongPressTimeout());
			}
			else
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (downX != -1 && !wasLongPressed)
					{
						float diffX = event.getX() - downX;
						float diffY = event.getY() - downY;
						int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
						// Only movement within touch slop counts as a tap.
						if (diffX * diffX + diffY * diffY <= touchSlop * touchSlop)
						{
							// only hide if not a keyboard app, meaning ourselves who are using our own keyboard
							if (!isKeyboardApp)
							{
								setVisible(false, editText);
								downX = -1;
							}
						}
						removeCallbacks(longPressed);
					}
				}
				else
					if (event.getAction() == MotionEvent.ACTION_MOVE)
					{
						if (downX != -1 && !wasLongPressed)
						{
							float diffX = event.getX() - downX;
							float diffY = event.getY() - downY;
							if (diffX * diffX + diffY * diffY > distance2)
							{
								removeCallbacks(longPressed);
							}
							int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
							// see if we have vertical or horizontal movement
							if (Math.abs(diffX) > Math.abs(diffY))
							{
								// left/right swipes
								if (diffX > touchSlop)
								{
									removeCallbacks(longPressed);
									handleKey(" ", false);
									downX = -1;
								}
								else
									if (diffX < -touchSlop)
									{
										removeCallbacks(longPressed);
										handleKey("\b", false);
										downX = -1;
									}
							}
							else
							{
								// up/down swipes
								if (diffY > touchSlop)
								{
									removeCallbacks(longPressed);
									handleKey("\n", false);
									downX = -1;
								}
								else
									if (diffY < -touchSlop)
									{
										removeCallbacks(longPressed);
										handleKey("\b", false);
										downX = -1;
									}
							}
						}
					}
			return true;
		}
	};

	/**
	 * The context must be an Activity; the result returns through onActivityResult with the speech
	 * request code.
	 */
	public void startVoiceInputActivity(EditText editText)
	{
		this.editText = editText;
		((Activity) getContext()).startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
		  REQUEST_SPEECH);
	}


	/**
	 * On Wear 2 it starts the remote input screen with the field's hint as label and any preset
	 * choices; otherwise it falls back to speech input. The context must be an Activity.
	 */
	public void startMultiInputActivity(EditText editText) {
		if (VersionHelper.isAndroidWear2(getContext())) {
			this.editText = editText;
			Activity activity = (Activity) getContext();
			Intent intent = new Intent("android.support.wearable.input.action.REMOTE_INPUT");
			RemoteInput.Builder inputBuilder = new RemoteInput.Builder(KEY_MULTI_INPUT_TEXT)
					.setLabel(editText.getHint());
			if (this.choices != null) {
				inputBuilder.setChoices(choices.toArray(new CharSequence[choices.size()]));
			}

			RemoteInput[] remoteInputs = new RemoteInput[] { inputBuilder.build() };

			intent.putExtra("android.support.wearable.input.extra.REMOTE_INPUTS", remoteInputs);

			activity.startActivityForResult(intent, REQUEST_MULTI_INPUT);
		} else {
			startVoiceInputActivity(editText);
		}
	}

	/**
	 * The selected choice returns through onActivityResult and replaces the field text.
	 */
	private void startChoicesActivity()
	{
		KeyboardChoicesActivity.show((Activity) getContext(), REQUEST_CHOICES, choices);
	}
	/**
	 * Ambient mode swaps to ambient drawables and a black prediction strip; onExitAmbient restores
	 * the themed ones.
	 */
	@Override
	public void onEnterAmbient(Bundle ambientDetails)
	{
		this.bar.setBackgroundResource(R.drawable.keyboard_ambient);
		this.accentScrollView.setBackgroundResource(R.drawable.keyboard_accent_ambient);
		this.predictionsScrollView.setBackgroundColor(Color.BLACK);
	}
	@Override
	public void onExitAmbient()
	{
		this.bar.setBackgroundResource(R.drawable.keyboard);
		this.accentScrollView.setBackgroundResource(R.drawable.keyboard_accent);
		this.predictionsScrollView.setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));
	}
	@Override
	public void onUpdateAmbient()
	{}
	/**
	 * Called with true and false when the built-in board or the external app is shown or hidden;
	 * the input method path does not call it.
	 */
	public interface OnKeyboardVisibilityChangedListener
	{
		void onVisibilityChanged(boolean visible);
	}
	public interface OnKeyboardSettingsClickedListener {

		void onKeyboardSettingsClicked();
	}

	/**
	 * Exchanges text with an external keyboard activity. The start request carries the field
	 * state, and live updates arrive as broadcasts that must carry this session's token. Each
	 * start unregisters the previous receiver, and onKeyboardAppFinished unregisters the current
	 * one.
	 */
	private class ThirdPartyKeyboardApp {
		private boolean isKeyboardAppInstalled;
		private BroadcastReceiver receiver;
		private String previousText="";

		public ThirdPartyKeyboardApp() {
			Intent intent = new Intent("jalnetra.intent.action.REQUEST_INPUT");
			List<ResolveInfo> apps = getContext().getPackageManager().queryIntentActivities(intent, 0);
			// Checked once by querying for activities that handle the request-input action.
			isKeyboardAppInstalled = apps != null && apps.size() > 0;
		}

		public boolean isKeyboardAppInstalled() {
			return isKeyboardAppInstalled;
		}

		/**
		 * Sends the field's text, hint and selection, or empty strings and zero when no field is
		 * bound.
		 */
		public void startKeyboardApp() {
			startKeyboardApp(editText == null ? "" : editText.getText().toString(),
							editText == null ? "" : (editText.getHint() == null ? "" : editText.getHint().toString()),
							inputType,
							keyboardAction,
							editText == null ? 0 : editText.getSelectionStart(), editText == null ? 0 : editText.getSelectionEnd());
		}

		private void startKeyboardApp(final String previousText, String hintText, int inputType, int action, int selectionStart, int selectionEnd) {
			// Drops the previous session's receiver so only one is registered at a time.
			onKeyboardAppFinished();
			final Activity activity = (Activity) getContext();
			this.previousText = previousText;//start with the text in the text field as the previous text.
			// A fresh random token per session; broadcasts carrying any other token are ignored.
			final String token = "" + new SecureRandom().nextInt();
			IntentFilter filter = new IntentFilter("jalnetra.intent.action.UPDATE_INPUT");
			activity.registerReceiver(receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Updates arriving after the activity is destroyed are dropped.
					if (!activity.isDestroyed() && token.equals(intent.getStringExtra("Token"))) {
						String newText = intent.getStringExtra("Text");
						int ss = intent.getIntExtra("SelectionStart", 0);
						int se = intent.getIntExtra("SelectionEnd", 0);
						onType(newText, ss, se);
					}
				}
			}, filter);

			Intent intent = new Intent("jalnetra.intent.action.REQUEST_INPUT");
			intent.putExtra("Token", token);
			intent.putExtra("Text", previousText);
			intent.putExtra("SelectionStart", selectionStart);
			intent.putExtra("SelectionEnd", selectionEnd);
			intent.putExtra("HintText", hintText);
			intent.putExtra("InputType", inputType);
			intent.putExtra("Action", action);
			activity.startActivityForResult(intent, REQUEST_INPUT);
		}

		/**
		 * With a bound field the whole text is replaced, minus backspace characters, and the
		 * selection is applied. Without one, it finds the common prefix with the last text, sends
		 * backspaces for the rest of the old text and types the new tail. "hello" to "help" keeps
		 * "hel", sends two backspaces and types "p".
		 */
		private void onType(final String newText, int ss, int se) {
			if (editText != null) {
				editText.setText(newText.replace("\b", ""));
				editText.setSelection(ss, se);
			}
			else {
				int i = 0;
				for (i = 0; i < newText.length() && i < previousText.length() && newText.charAt(i) == previousText
						.charAt(i); i++)
				{}
				String subString = newText.substring(i, newText.length());
				int times = previousText.length() - i;
				for (i = 0; i < times; i++) {
					produceKeyEvents("\b");
				}
				produceKeyEvents(subString);
				previousText = newText;
			}
		}

		/**
		 * Safe to call repeatedly, since the receiver is cleared after unregistering.
		 */
		public void onKeyboardAppFinished() {
			if (receiver != null) {
				((Activity) getContext()).unregisterReceiver(receiver);
				receiver = null;
			}
		}
	}

}
