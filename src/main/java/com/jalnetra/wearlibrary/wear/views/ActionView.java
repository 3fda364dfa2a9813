package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;

/**
 * A page of an ActionViewPager. It is either an action (a text with an action button) or a card
 * holding a scrollable stack of views.
 */
public class ActionView extends WearLinearLayout {
    private ActionViewPager actionViewPager;
    /**
     * Weight between the pager's two background alphas: 1 for actions, 0 to 1 for cards depending
     * on scroll.
     */
    private float alphaOffset;
    private boolean isAction;
    private boolean isCard;
    private boolean isDelaying;
    private boolean isRoundLayout;

    public ActionView(Context context) {
        super(context);
        init();
    }

    public ActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setActionViewPager(ActionViewPager actionViewPager) {
        this.actionViewPager = actionViewPager;
    }

    public float getAlphaOffset() {
        return alphaOffset;
    }

    private void init() {
        // Turned off so children such as round-watch negative padding can draw outside the bounds.
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Creates an action which shows a success animation when clicked and then runs the action.
     *
     * @param text         Text to present in action view
     * @param iconResource An icon resource to present in action view
     * @param action       The action to run
     */
    public void setConfirmAction(final int text, final int iconResource, final Runnable action) {
        setAction(text, iconResource, new Runnable() {
            @Override
            public void run() {
                ConfirmAnimation.showSuccess(getContext(), action);
            }
        });
    }

    /**
     * Creates an action with the open on phone icon, which shows the open on phone animation
     * when clicked and then runs the action.
     *
     * @param text   Text to present in action view
     * @param action The action to run
     */
    public void setOpenOnPhoneAction(final int text, final Runnable action) {
        setAction(text, R.drawable.open_on_phone, new Runnable() {
            @Override
            public void run() {
                ConfirmAnimation.showOpenOnPhone(getContext(), action);
            }
        });
    }

    /**
     * Creates an action view which is not clickable, but merely presents the content.
     *
     * @param text         Text to present in action view
     * @param iconResource An icon resource to present in action view
     */
    public void setDisabledAction(final int text, final int iconResource) {
        setAction(text, iconResource, null);
    }

    /**
     * Creates an action which runs the action directly when clicked.
     */
    public void setAction(int actionTitle, int actionIcon, Runnable action) {
        setAction(actionTitle, -1, actionIcon, action);
    }

    /**
     * Creates an action view.
     *
     * @param actionTitle              The title of the action to render
     * @param secondaryActionTitle     The title shown while the delayed confirmation runs, or -1 to
     *                                 run the action directly on click
     * @param actionIcon               The icon on the action
     * @param action                   The action to run, or null to disable the action button
     */
    public void setAction(int actionTitle, int secondaryActionTitle, int actionIcon, Runnable action) {
        // Delayed confirmation lasts 2000 ms and shows the cancel icon while running.
        setAction(actionTitle, secondaryActionTitle, 2000, actionIcon, R.drawable.action_cancel, action);
    }

    /**
     * Replaces any previous content of this page, so calling setAction or setCard again resets the
     * page.
     */
    private void setAction(final int actionTitle, final int secondaryActionTitle,
                           final int actionTimeoutMs,
                           final int actionIconResource, final int actionConfirmIconResource,
                           final Runnable action) {
        isAction = true;
        isCard = false;
        alphaOffset = 1.0f;

        // inflate action view
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.action, null);
        removeAllViews();
        addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // get action view properties
        final TextView textView = (TextView) view.findViewById(R.id.actionText);
        textView.setText(actionTitle);

        final ImageView buttonView = (ImageView) view.findViewById(R.id.actionButton);
        buttonView.setImageResource(actionIconResource);

        // in delaying state, the button starts to invoke an action,
        // but we want to give the user a period of time to revoke the previous action
        final DelayedConfirmationView confirmView = (DelayedConfirmationView) view.findViewById(R.id.actionConfirmView);
        confirmView.setTotalTimeMs(actionTimeoutMs);

        final View confirmLayout = view.findViewById(R.id.actionConfirmLayout);
        final ImageView delayIconView = (ImageView) view.findViewById(R.id.actionConfirmIcon);
        delayIconView.setImageResource(actionConfirmIconResource);

        if (action != null) {
            buttonView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // With -1 the action runs on the first tap; otherwise a tap starts a countdown
                    // and a second tap cancels it.
                    if (secondaryActionTitle != -1) {
                        if (isDelaying) {
                            // cancel the delay event and invoke nothing
                            isDelaying = false;
                            hideDelayedConfirmationView();

                            // reset animation
                            confirmView.reset();
                        } else {
                            // enter delaying mode and let the user confirm or cancel
                            isDelaying = true;
                            showDelayedConfirmationView();

                            // A new listener is set on each start so it captures this view's
                            // action; the timer finishing runs the action, tapping the timer
                            // cancels.
                            confirmView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                                public void onTimerFinished(View view) {
                                    isDelaying = false;
                                    hideDelayedConfirmationView();

                                    // invoke the action
                                    action.run();
                                }

                                public void onTimerSelected(View view) {
                                    // cancel the current operation
                                    isDelaying = false;
                                    hideDelayedConfirmationView();

                                    // reset animation
                                    confirmView.reset();
                                }
                            });

                            // invoke it
                            confirmView.start();
                        }
                    } else {
                        action.run();
                    }
                }

                private void showDelayedConfirmationView() {
                    // show delayed confirm layout, hide normal actions
                    textView.setText(secondaryActionTitle);
                    buttonView.setVisibility(View.GONE);
                    confirmLayout.setVisibility(View.VISIBLE);
                }

                private void hideDelayedConfirmationView() {
                    // hide delayed confirm layout, show normal actions
                    textView.setText(actionTitle);
                    buttonView.setVisibility(View.VISIBLE);
                    confirmLayout.setVisibility(View.GONE);
                }
            });
        } else {
            // disable it
            buttonView.setEnabled(false);
        }

        // reposition everything
        onApplyWatchLayout();
    }

    public void setCard() {
        isAction = false;
        isCard = true;
        alphaOffset = 0.0f;

        // inflate card view
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.card, null);
        removeAllViews();
        addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // hide overscroll on the scroll view if this is a card
        final ListenerScrollView scrollView = (ListenerScrollView) findViewById(R.id.cardScrollView);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        final float density = getResources().getDisplayMetrics().density;
        scrollView.setOnScrollListener(new ListenerScrollView.OnScrollListener() {
            public void onScrollChanged(int scrollY) {
                // darken the pager background as the card scrolls
                alphaOffset = Math.max(0f, Math.min(1f, (float) scrollY / (70f * density)));
                // Requires setActionViewPager to have been called, otherwise this throws on the
                // first scroll.
                actionViewPager.updateTransparency();
            }
        });

        // reposition everything
        onApplyWatchLayout();
    }

    /**
     * Adds a card to the card stack
     *
     * @param view       The view to append to card stack
     * @param marginTopDp    The top margin in dp
     * @param marginBottomDp The bottom margin in dp
     */
    public void appendCardView(FormView view, float marginTopDp, float marginBottomDp) {
        // append view to card stack
        final ViewGroup container = (ViewGroup) findViewById(R.id.cardContainer);
        // Margins are converted from dp to pixels and truncated; 7.5 dp at density 1.5 gives 11
        // px.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                0,
                (int) (marginTopDp * getResources().getDisplayMetrics().density),
                0,
                (int) (marginBottomDp * getResources().getDisplayMetrics().density));
        container.addView(view, layoutParams);
    }

    /**
     * Called again from setAction and setCard because the views it adjusts exist only after
     * inflation.
     */
    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();

        // adjust margins and paddings for round watches
        if (isRoundWatch()) {
            if (isAction) {
                final TextView textView = (TextView) findViewById(R.id.actionText);
                if (textView != null) {
                    AndroidHelper.setLayoutMarginTopDp(textView, 0);
                }

                final LinearLayout layout = (LinearLayout) findViewById(R.id.actionLayout);
                if (layout != null) {
                    AndroidHelper.setPaddingTopDp(layout, 28);
                }
            } else if (isCard) {
                final ViewGroup container = (ViewGroup) findViewById(R.id.cardContainer);
                final ViewGroup border = (ViewGroup) findViewById(R.id.cardBorder);
                // Negative padding lets the card border extend past the screen edge; -1 presumably
                // leaves bottom padding as it is, per AndroidHelper.
                AndroidHelper.setPaddingDp(border, -8, 100, -8, -1);
                AndroidHelper.setPaddingDp(container, 40, 15, 40, 20);
            }
        }
    }
}
