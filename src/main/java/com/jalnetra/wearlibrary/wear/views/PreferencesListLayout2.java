/*
 * Shows a list of preferences in a curved scrolling list, with an optional title header that moves
 * up as the list scrolls. Each constructor runs init, which builds the list and the header.
 * setListItems passes the preferences to the adapter and shows or hides the title. The adapter
 * binds each row by reading stored values from the subclass's getPrefs(), and it sends row clicks
 * to onPreferenceClick. Scroll events move the header again, and the ambient callbacks change the
 * background between black and the theme color.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WearableRecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.ActionBulletDrawable;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A generic layout that displays a given list of preferences in a {@link CurvedListView},
 * with an optional header title that scrolls along with the list.
 * Subclasses provide the backing {@link SharedPreferences} and handle clicks on the preferences.
 */
public abstract class PreferencesListLayout2 extends FrameLayout implements AmbientView {

  /**
   * Every constructor calls init, so listView and titleView exist before any other method runs.
   */
  public PreferencesListLayout2(final Context context) {
    super(context);
    init();
  }

  public PreferencesListLayout2(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PreferencesListLayout2(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private TextView titleView;
  private CurvedListView listView;

  private void init() {

    // The background comes from a theme attribute, and onExitAmbient restores this same value
    // after ambient mode.
    setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));

    // main list of selectable items
    listView = (CurvedListView)LayoutInflater.from(getContext()).inflate(R.layout.curved_list_view, null);
    // The header is a sibling view, not a list item, so it has to be moved by hand on every scroll
    // to follow the list.
    listView.setOnScrollChangeListener(new CurvedListView.OnScrollChangeListener() {
      @Override
      public void onScrollChange() {
        layoutHeader();
      }
    });
    addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    listView.setCenterEdgeItems(false);
    // The top padding leaves room for the header: 70dp on round watches and 35dp otherwise.
    AndroidHelper.setPaddingTopDp(listView, WatchLayout.isRoundWatch ? 70f : 35f);
    AndroidHelper.setPaddingBottomDp(listView, 30f);
    // An empty updateChild leaves items unshifted, so the list scrolls straight.
    listView.setOffsettingHelper(new WearableRecyclerView.OffsettingHelper() {
      @Override
      public void updateChild(View view, WearableRecyclerView wearableRecyclerView) {
        // no offsetting of the list items
      }
    });

    // The adapter is set only here, and setListItems casts getAdapter() back to ListAdapter. A
    // different adapter type would make that cast fail.
    listView.setAdapter(new ListAdapter());

    // header title
    titleView = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.preferences_list_header, null);
    titleView.setVisibility(View.GONE);
    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    // Added after listView, so the FrameLayout draws the header on top of the list.
    addView(titleView, lp);

  }

  // moves the header title up together with the scrolled list
  private void layoutHeader() {
    // Example on a round watch with density 2 and a scroll offset of 100px: -100 + 35*2 = -30px.
    // At offset 0 the header sits 70px down, and it rises one pixel for each pixel scrolled.
    int sy = listView.computeVerticalScrollOffset();
    titleView.setTranslationY(-sy + (WatchLayout.isRoundWatch ? 35 : 10) * getResources().getDisplayMetrics().density);
  }

  /**
   * The list is stored by reference, not copied. A null titleText hides the header.
   */
  public void setListItems(final List<Preference> preferences, final String titleText) {
    final ListAdapter la = (ListAdapter)listView.getAdapter();
    la.setListItems(preferences);

    // set the title
    if (titleText != null) {
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(titleText);
      // Places the newly shown header at the list's current scroll offset, not at its stale
      // translation.
      layoutHeader();
    }
    else {
      titleView.setVisibility(View.GONE);
    }

  }

  private Drawable getIcon(final Preference pref) {
    return pref.getIcon();
  }

  /**
   * Called with the preference bound to a row whenever that row is tapped.
   */
  protected abstract void onPreferenceClick(final Preference preference);

  /**
   * Read again on every bind of a checkbox or list preference row.
   */
  protected abstract SharedPreferences getPrefs();

  private static class ListViewHolder extends RecyclerView.ViewHolder {

    public View layout;

    public ImageView imageView;
    public TextView textView, summaryView;

    public ListViewHolder(final View itemView) {
      super(itemView);
      layout = itemView;
      textView = (TextView)itemView.findViewById(R.id.preferencesListItemText);
      imageView = (ImageView)itemView.findViewById(R.id.preferencesListItemIcon);
      summaryView = (TextView)itemView.findViewById(R.id.preferencesListItemSummary);
    }

  }

  private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 until setListItems is called.
     */
    private List<Preference> preferences = new ArrayList<>();

    public void setListItems(final List<Preference> preferences) {
      this.preferences = preferences;
      // Every row is rebound, so stored values are read again.
      notifyDataSetChanged();
    }

    @Override
    public ListViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(getContext()).inflate(R.layout.preferences_list_item, parent, false);
      return new ListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ListViewHolder holder, final int position) {

      final Preference preference = preferences.get(position);

      AndroidHelper.setLayoutMarginLeftDp(holder.imageView, WatchLayout.isRoundWatch ? 35f : 7f);

      holder.textView.setText(preference.getTitle());

      holder.imageView.setBackground(ActionBulletDrawable.getPrefAction(getContext()));

      // A 2dp inset for the checkbox image, for example 4px at density 2.
      final int px = (int)(2 * getResources().getDisplayMetrics().density);

      if (preference instanceof CheckBoxPreference) {
        // explicitly set the checkbox image from the stored value
        boolean isChecked;
        // If the key holds another type, getBoolean throws ClassCastException. The value is then
        // read as a string set, and the box counts as checked when that set contains the
        // preference's own key.
        try {
          isChecked = getPrefs().getBoolean(preference.getKey(), false);
        }
        catch(ClassCastException e) {
          final Set<String> checkedValues = getPrefs().getStringSet(preference.getKey(), new HashSet<String>());
          isChecked = checkedValues.contains(preference.getKey());
        }
        holder.imageView.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
        // Set on every bind because a recycled holder may still carry the 8dp icon padding.
        holder.imageView.setPadding(px, px, px, px);
      }
      else {
        // use the preference's icon
        final Drawable icon = getIcon(preference);
        if (icon != null) {
          final int pad = (int)(8 * getResources().getDisplayMetrics().density);
          holder.imageView.setPadding(pad, pad, pad, pad);
          holder.imageView.setImageDrawable(icon);
        }
        else {
          // Clears any image left in a recycled holder.
          holder.imageView.setImageDrawable(null);
        }
      }

      // set summary
      if (preference instanceof ListPreference) {
        holder.summaryView.setVisibility(View.VISIBLE);
        // show the selected value
        final SharedPreferences prefs = getPrefs();
        // Falls back to the preference's own value when nothing is stored.
        final String selectedValue = prefs.getString(preference.getKey(), ((ListPreference)preference).getValue());
        // map to corresponding label
        final CharSequence[] labels = ((ListPreference)preference).getEntries();
        final CharSequence[] values = ((ListPreference)preference).getEntryValues();
        String label = "";
        // Maps the value to its label. With values {"a","b"}, labels {"Alpha","Beta"} and stored
        // "b", the summary is "Beta". With no match it stays empty, and if several values match,
        // the last one wins. The loop is bounded by labels, so values must be at least as long.
        for (int j = 0; j < labels.length; j++) {
          if (values[j].equals(selectedValue)) {
            label = labels[j].toString();
          }
        }
        holder.summaryView.setText(label);
      }
      else if (preference instanceof EditTextPreference) {
        // The text comes from the preference object, not from getPrefs(). A null or empty value
        // shows the "not set" string.
        final String value = ((EditTextPreference)preference).getText();
        holder.summaryView.setVisibility(View.VISIBLE);
        if (value != null && value.length() > 0) {
          holder.summaryView.setText(value);
        }
        else {
          holder.summaryView.setText(R.string.settings_edit_text_not_set);
        }
      }
      else {
        final CharSequence summary = preference.getSummary();
        // Rows with no summary hide the view so the row collapses.
        if (summary != null && summary.length() > 0) {
          holder.summaryView.setVisibility(View.VISIBLE);
          holder.summaryView.setText(summary);
        }
        else {
          holder.summaryView.setVisibility(View.GONE);
        }
      }

      // Each bind replaces the listener, so a recycled row always reports its current preference.
      holder.layout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View view) {
          onPreferenceClick(preference);
        }
      });

    }

    @Override
    public int getItemCount() {
      return preferences.size();
    }

  }

  @Override
  public void onEnterAmbient(final Bundle bundle) {
    // Ambient mode uses a plain black background.
    this.setBackgroundColor(Color.BLACK);
  }

  @Override
  public void onUpdateAmbient() {
    // nothing
  }

  @Override
  public void onExitAmbient() {
    // Restores the themed background set in init.
    this.setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
  }

}
