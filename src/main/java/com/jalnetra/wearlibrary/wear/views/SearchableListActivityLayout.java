/*
 * A Wear list screen that inflates a layout holding a search panel, a list, an empty text, a
 * progress bar and a swipe-to-refresh wrapper, and passes user input to an
 * OnUserInteractionListener. Search text comes from typing in the EditText, from speech
 * recognition through onActivityResult, or from code through updateSearchFilter and setSearching.
 * All of these paths end in the searchFilter field, and silenceSearchEditTextEvents stops the
 * TextWatcher from reacting while the code writes the text itself. The host sends results back
 * through setListItems, which ignores them if the filter they were computed for is no longer
 * current. The host Context must be a WearActivityBase, which supplies the keyboard and the
 * drawer, and it must forward onActivityResult for voice input to take effect.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.wearable.view.WearableListView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchableListActivityLayout extends WearLinearLayout implements AmbientView {
    /**
     * Request code for speech recognition; onActivityResult acts only on results that carry this
     * code and RESULT_OK.
     */
    private static final int REQUEST_SPEECH = 4345;

    private EditText searchEditText;
    private ImageView searchIcon;
    private TextView emptyTextView;
    private WearListView listView;
    private ProgressBar progressBar;

    private InputOptionsPanel searchInputOptionsPanel;
    private SwipeRefreshLayout searchableListRefreshLayout;

    private OnUserInteractionListener listener;

    /**
     * Current filter, trimmed and lower-cased; null means no search, and "" is set by
     * showSearchKeyboard while the keyboard is open but nothing has been typed yet.
     */
    private String searchFilter;
    /**
     * Set true around setText calls made by the code, so the TextWatcher does not treat them as
     * typing and send them back to the listener.
     */
    private boolean silenceSearchEditTextEvents;
    /**
     * Whether the current filter came from speech; this decides if a tap on the top empty region
     * cancels the search or reopens the keyboard.
     */
    private boolean searchFilterIsVoiceInput = true;

    /**
     * When true, cancelling a search turns the whole search panel off instead of only clearing the
     * filter.
     */
    private boolean hasSearchAction;
    private boolean hasEmptyProgressBar;
    private boolean hasEmptyText;

    private int searchHint;

    private View searchPanel;
    private boolean searchEnabled;
    private boolean isSearchPanelVisible;
    /**
     * True when the centered list item is not the first one; it stops the refresh-spinner listener
     * from bringing the panel back while the list is scrolled.
     */
    private boolean isScrolled;


    public SearchableListActivityLayout(Context context) {
        super(context);
        init();
    }

    public SearchableListActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchableListActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated with a null parent, so the MATCH_PARENT sizes passed to addView are what make
        // the content fill this layout.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.searchablelist_layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
        emptyTextView = findViewById(R.id.searchableListEmptyText);
        progressBar = findViewById(R.id.searchablelistProgressBar);
        searchEditText = findViewById(R.id.searchableListSearchText);
        searchIcon = findViewById(R.id.searchableListSearchIcon);
        listView = findViewById(R.id.searchableList);
        searchInputOptionsPanel = findViewById(R.id.searchableListInputOptionsPanel);
        searchPanel = findViewById(R.id.searchableListSearchPanel);
        searchableListRefreshLayout = findViewById(R.id.searchableListRefreshLayout);

        searchHint = R.string.search_hint;
        searchEditText.setHint(searchHint);
        searchInputOptionsPanel.showSearchIcon(true);
        searchInputOptionsPanel.setOnVoiceClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result reaches the Activity's onActivityResult, which has to call this
                // view's onActivityResult for the spoken text to be used.
                Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                ((Activity) getContext()).startActivityForResult(voiceIntent, REQUEST_SPEECH);
            }
        });
        searchInputOptionsPanel.setOnKeyboardClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSearchKeyboard();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() == 0) {
                    searchEditText.setHint(searchHint);
                } else {
                    searchEditText.setHint("");
                }

                // For example, typing " Foo " stores "foo", and text made only of spaces trims to
                // "" and is stored as null; a change that leaves the normalized value the same
                // notifies no one.
                if (!silenceSearchEditTextEvents) {
                    searchFilterIsVoiceInput = false;
                    String value = text.toString().trim().toLowerCase();
                    if (searchFilter == null || !searchFilter.equals(value)) {
                        if (value.length() != 0) {
                            searchFilter = value;
                        } else {
                            searchFilter = null;
                        }
                        if (listener != null) {
                            listener.onSearchFilterChanged(searchFilter);
                            // With the system IME or a third-party keyboard app, each change also
                            // counts as entered; otherwise entered is reported only when the
                            // keyboard hides, in the listener set near the end of init.
                            if (getKeyboard().useAndroidIME() || getKeyboard().useThirdPartyKeyboardApp()) {
                                listener.onSearchFilterEntered(searchFilter);
                            }
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // A long press clears an active search and consumes the event, so no further handling
        // follows.
        searchEditText.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (searchFilter != null) {
                    searchCanceled();
                }
                return true;
            }
        });
        searchEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Puts the caret at the end before the keyboard opens, so new input is appended.
                searchEditText.setSelection(searchEditText.getText().length());
                getKeyboard().setVisible(true, searchEditText);
            }
        });
        // Starts with the input options shown in place of the text field, and with the search
        // panel hidden.
        setSearchTextVisible(false);
        setSearchPanelVisible(false);
        listView.addOnScrollListener(new WearableListView.OnScrollListener() {
            private int lastVisibleItem = 0;

            public void onScrollStateChanged(int scrollState) {

            }

            public void onScroll(int scroll) {

            }

            public void onAbsoluteScrollChange(int scroll) {

            }

            // The panel shows only when search is enabled and the first item is centered. When the
            // centered position goes down (for example from 3 to 2, moving back toward the top)
            // the action menu peeks; otherwise it closes.
            public void onCentralPositionChanged(int centralPosition) {
                isScrolled = centralPosition != 0;
                setSearchPanelVisible(searchEnabled && centralPosition == 0);
                if(lastVisibleItem > centralPosition) {
                    getDrawer().peekActionMenu();
                } else {
                    getDrawer().closeActionMenu();
                }
                lastVisibleItem = centralPosition;
            }
        });
        listView.setOnItemClickListener(new WearListView.OnItemClickListener() {
            public void onItemClick(Object element) {
                if (listener != null) {
                    listener.onItemClicked(element);
                }
            }

            public void onItemLongClick(Object element) {
                if (listener != null) {
                    listener.onItemLongClicked(element);
                }
            }

            // Voice filters are cancelled on tap, because there is no typed text to edit; typed
            // filters reopen the keyboard instead.
            public void onTopEmptyRegionClick() {
                if (searchFilter != null) {
                    if (searchFilterIsVoiceInput) {
                        searchCanceled();
                    } else {
                        getKeyboard().setVisible(true, searchEditText);
                    }
                }
            }

            public void onTopEmptyRegionLongClick() {
                if (searchFilter != null) {
                    VibrationAndSound.playTouchFeedback(getContext());
                    searchCanceled();
                }
            }
        });
        // Finds the refresh spinner among the SwipeRefreshLayout children by its class name. While
        // the spinner is visible the search panel is hidden; when the spinner goes away the panel
        // returns, but only if search is enabled and the list is at the top.
        for (int i = 0; i < searchableListRefreshLayout.getChildCount(); i++) {
            final View childView = searchableListRefreshLayout.getChildAt(i);
            if ("android.support.v4.widget.CircleImageView".equals(childView.getClass().getName())) {
                childView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if(childView.getVisibility() == View.VISIBLE) {
                            setSearchPanelVisible(false);
                        } else if(!isScrolled) {
                            setSearchPanelVisible(searchEnabled);
                        }
                    }
                });
            }
        }
        searchableListRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (listener != null) {
                    listener.onSwipeRefreshed();
                } else {
                    // With no listener nothing would end the refresh, so the spinner is stopped
                    // right away.
                    searchableListRefreshLayout.setRefreshing(false);
                }
            }
        });

        getKeyboard().setOnKeyboardVisibiltyChangedListener(new Keyboard.OnKeyboardVisibilityChangedListener() {
            public void onVisibilityChanged(boolean visible) {
                // The keyboard closed while the filter was still "" (opened, nothing typed), so
                // finishSearch sets the filter to null and notifies; the next step then reports
                // the current filter, which is null in that case.
                if (!visible && searchFilter != null && searchFilter.length() == 0) {
                    finishSearch();
                }
                if (!visible && listener != null) {
                    listener.onSearchFilterEntered(searchFilter);
                }
            }
        });
        getKeyboard().setInputType(InputType.TYPE_CLASS_TEXT);
        getKeyboard().setAction(EditorInfo.IME_ACTION_SEARCH, null);
    }

    /**
     * Casts the host Context; any other Context type makes this throw ClassCastException.
     */
    public Keyboard getKeyboard() {
        return ((WearActivityBase) getContext()).getKeyboard();
    }

    public ActivityDrawer getDrawer() {
        return ((WearActivityBase) getContext()).getDrawer();
    }

    // with a search action the whole search panel is disabled, otherwise only
    // the current search is cleared
    private void searchCanceled() {
        if (hasSearchAction) {
            setSearchEnabled(false);
        } else {
            finishSearch();
        }
    }

    /**
     * Adds a drawer action that turns search on and hides the search icon in the options panel,
     * then peeks the menu so the new action can be seen; the item is returned so the caller can
     * keep it.
     */
    public ActivityActionDrawerItem addSearchAction() {
        hasSearchAction = true;
        ActivityActionDrawerItem actionDrawerItem = getDrawer().addAction();
        actionDrawerItem.setAction(R.drawable.action_search, R.string.search, new ActivityActionDrawerItem.OnActionListener() {
            public void onClick() {
                setSearchEnabled(true);
                searchInputOptionsPanel.showSearchIcon(false);
            }

            public boolean onInterceptDelay() {
                return false;
            }
        });
        getDrawer().peekActionMenu();
        return actionDrawerItem;
    }

    public <T> void setOnCenterItemChangeListener(WearListView.OnCenterItemChangeListener centerItemWatcher) {
        listView.setOnCenterItemChangeListener(centerItemWatcher);
    }

    /**
     * Unchecked cast: the caller picks T, and a wrong choice fails only where the result is used.
     */
    public <T> T getCenterItem() {
        return (T) listView.getCenterItem();
    }

    public void scrollToTop() {
        listView.scrollToPosition(0);
    }

    /**
     * Stored as a raw type so that one field can hold a listener of any item type.
     */
    public <T> void setOnUserInteractionListener(OnUserInteractionListener<T> listener) {
        this.listener = (OnUserInteractionListener) listener;
    }

    public <T> void setListAdapter(WearListViewAdpater<T> adapter) {
        listView.setListAdapter(adapter);
    }

    public void notifyDataSetChanged() {
        listView.getListAdapter().notifyDataSetChanged();
    }

    public String getKeyboardLanguage() {
        return getKeyboard().getLanguage();
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setKeyboardInputType(int inputType) {
        searchEditText.setInputType(inputType);
        getKeyboard().setInputType(inputType);
    }

    public void setEmptyProgressBarVisible(boolean show) {
        hasEmptyProgressBar = show;
    }

    public void setEmptyText(int res) {
        hasEmptyText = true;
        emptyTextView.setText(res);
    }

    public void setSearchHint(int res) {
        searchEditText.setHint(res);
        searchHint = res;
    }

    /**
     * Results are tagged with the filter they were computed for and applied only if it equals the
     * current one (both null, or equal strings). For example, with the current filter "ab", late
     * results for "a" are dropped. The refresh spinner is stopped either way.
     */
    public <T> void setListItems(String searchFilter, List<T> listItems) {
        String currentSeachFilter = this.searchFilter;
        if ((searchFilter == null && currentSeachFilter == null) || (searchFilter != null && searchFilter.equals(currentSeachFilter))) {
            setListItems(listItems);
            // reset progress bar and text
            if (listItems.size() == 0) {
                // when an empty text is set, the progress bar is only shown
                // while no search filter is active
                if (hasEmptyProgressBar && (!hasEmptyText || searchFilter == null)) {
                    setProgressBarVisible(true);
                } else if (hasEmptyText) {
                    setEmptyTextVisible(true);
                }
            } else {
                // Showing real items hides both empty-state indicators.
                setProgressBarVisible(false);
                setEmptyTextVisible(false);
            }
        }
        searchableListRefreshLayout.setRefreshing(false);
    }

    private <T> void setListItems(List<T> items) {
        // if there are no list items we add a null item to act as an empty view for the list view
        List listItems = items.size() == 0 ? Arrays.asList(new Object[]{null}) : items;
        listView.setListItems(listItems);
    }

    /**
     * Hides the text field, sets the filter to null and notifies the listener; the voice-input
     * flag is left as it was.
     */
    public void finishSearch() {
        setSearchTextVisible(false);
        updateSearchFilter(null, true, searchFilterIsVoiceInput);
    }

    /**
     * Sets the filter without notifying, replaces the list with the empty placeholder and shows
     * the progress bar. If search was off, it turns search on and shows the panel at the top of
     * the list.
     */
    public void setSearching(String searchFilter) {
        updateSearchFilter(searchFilter, false, searchFilterIsVoiceInput);
        setListItems(Collections.EMPTY_LIST);
        setProgressBarVisible(true);
        setSearchTextVisible(true);
        if (!searchEnabled) {
            searchEnabled = true;
            setSearchPanelVisible(true);
            listView.scrollToPosition(0);
        }
    }

    /**
     * The empty text and the progress bar exclude each other: showing one hides the other, but
     * hiding one does not show the other.
     */
    public void setEmptyTextVisible(boolean visible) {
        emptyTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    public void updateSearchFilter(String searchFilter) {
        updateSearchFilter(searchFilter, true, searchFilterIsVoiceInput);
    }

    /**
     * The EditText is rewritten only for a non-null filter that differs from its text. With null,
     * only the field changes and the old text stays in the hidden EditText; a later "" from
     * showSearchKeyboard differs from that text and clears it.
     */
    private void updateSearchFilter(String searchFilter, boolean notifyListener, boolean searchFilterIsVoiceInput) {
        this.searchFilterIsVoiceInput = searchFilterIsVoiceInput;
        if (searchFilter != null && !searchFilter.equals(searchEditText.getText().toString())) {
            this.searchFilter = searchFilter;
            try {
                silenceSearchEditTextEvents = true;
                searchEditText.setText(searchFilter);
                searchEditText.setSelection(searchFilter.length());
            } finally {
                silenceSearchEditTextEvents = false;
            }
        } else {
            this.searchFilter = searchFilter;
        }
        if (notifyListener) {
            if (listener != null) {
                listener.onSearchFilterChanged(searchFilter);
                listener.onSearchFilterEntered(searchFilter);
            }
        }
    }

    private void showSearchKeyboard() {
        setSearchTextVisible(true);
        // "" marks that a keyboard search is in progress, clears any leftover text, and records
        // the input as typed rather than spoken.
        updateSearchFilter("", true, false);
        searchEditText.requestFocus();
        getKeyboard().setVisible(true, searchEditText);
    }

    public void onActivityDestroy() {
        getKeyboard().onActivityDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK) {
            List<String> items = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Uses the first candidate the recognizer returned, and notifies the listener of both
            // a change and an entry.
            String searchFilter = items.get(0);
            setSearchTextVisible(true);
            updateSearchFilter(searchFilter, true, true);
        }
    }

    /**
     * The text field and the input options panel take turns: true shows the field and the search
     * icon, while false shows the options again and restores their search icon.
     */
    private void setSearchTextVisible(boolean visible) {
        if (!visible) {
            searchInputOptionsPanel.showSearchIcon(true);
        }
        searchInputOptionsPanel.setVisibility(!visible ? View.VISIBLE : View.GONE);
        searchEditText.setVisibility(!visible ? View.GONE : View.VISIBLE);
        searchIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Enabling clears any earlier search, then shows the panel and scrolls to the top; disabling
     * hides the panel first and then clears the search.
     */
    public void setSearchEnabled(boolean enabled) {
        this.searchEnabled = enabled;
        if(enabled) {
            finishSearch();
            setSearchPanelVisible(true);
            listView.scrollToPosition(0);
        } else {
            setSearchPanelVisible(false);
            finishSearch();
        }
    }

    /**
     * The guard stops an animation from restarting when the state has not changed. The offset is
     * 60 dp turned into pixels, for example 120 px at density 2.0. fillAfter keeps the end
     * position, so a hidden panel stays VISIBLE but is moved up out of place.
     */
    private void setSearchPanelVisible(boolean visible) {
        if(isSearchPanelVisible != visible) {
            isSearchPanelVisible = visible;
            float density = getResources().getDisplayMetrics().density;
            if (visible) {
                TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                        Animation.ABSOLUTE, -60.0f * density, Animation.ABSOLUTE, 0f);
                anim.setDuration(500);
                anim.setFillAfter(true);
                searchPanel.startAnimation(anim);
                searchPanel.setVisibility(View.VISIBLE);
            } else {
                TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                        Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -60.0f * density);
                anim.setDuration(500);
                anim.setFillAfter(true);
                searchPanel.startAnimation(anim);
            }
        }
    }

    public void disableRefreshing() {
        // Turns off swipe-to-refresh, so onSwipeRefreshed is no longer triggered.
        searchableListRefreshLayout.setEnabled(false);
    }

    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();
        // On round screens the search panel gets 40 dp side margins.
        if (isRoundWatch()) {
            AndroidHelper.setLayoutMarginLeftDp(searchPanel, 40.0f);
            AndroidHelper.setLayoutMarginRightDp(searchPanel, 40.0f);
        }
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        // Ambient mode uses a black background and passes the change on to the list and the input
        // options; onExitAmbient restores the theme color.
        setBackgroundColor(Color.BLACK);
        listView.onEnterAmbient(ambientDetails);
        searchInputOptionsPanel.onEnterAmbient(ambientDetails);
    }

    public void onExitAmbient() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
        listView.onExitAmbient();
        searchInputOptionsPanel.onExitAmbient();
    }

    public void onUpdateAmbient() {
        listView.onUpdateAmbient();
        searchInputOptionsPanel.onUpdateAmbient();
    }

    /**
     * onSearchFilterChanged fires for every change of the filter, and onSearchFilterEntered when
     * it is committed; a null filter means no search.
     */
    public interface OnUserInteractionListener<T> {
        void onItemClicked(T item);

        void onItemLongClicked(T item);

        void onSearchFilterChanged(String searchFilter);

        void onSearchFilterEntered(String searchFilter);

        void onSwipeRefreshed();
    }
}
