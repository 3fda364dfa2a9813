/*
 * Wraps a Browser in a shell layout. The shell adds back and forward buttons that slide in and
 * out, a connectivity icon, a lock overlay and items in the activity's action drawer. init
 * inflates the layout and calls onFinishInflate itself to wire the child views and drawer items.
 * It then registers a BrowserListener whose callbacks show or hide the buttons as the page
 * scrolls, record history, refresh the drawer actions when the URL changes and re-check the lock
 * overlay. The mBackVisible, mForwardVisible and mSiteLockOverlayVisible flags mirror what is
 * shown, so repeated calls do not restart animations. The context is cast to WibBrowserActivity to
 * get the drawer, the keyboard and the sign-in flag.
 */
package com.jalnetra.wearbrowser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.YouTubeLinks;
import com.jalnetra.wear.browser.Browser;
import com.jalnetra.wear.browser.BrowserListener;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.ActionBulletDrawable;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.RateNotification;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.ActivityDrawer;
import com.jalnetra.wearlibrary.wear.views.Keyboard;

import java.util.Locale;

public class WibBrowserView extends FrameLayout {

    /**
     * Found in the inflated layout during init, before any listener or click handler can use it.
     */
    private Browser browser;
    private ImageView mConnectivityIconView;
    private View mBackButton;
    private View mForwardButton;
    private View mSiteLockOverlay;
    private TextView mSiteLockText;
    /**
     * These drawer items are created only when this is not a sign-in call. updateActions returns
     * early in that case, so the items are never touched while null.
     */
    private ActivityActionDrawerItem addOrClearBookmarkAction;
    private ActivityActionDrawerItem shareUrlAction;
    private ActivityActionDrawerItem wifiAction;
    private ActivityActionDrawerItem openOnPhoneAction;
    /**
     * Tracks whether the overlay is meant to be shown, so the fade-in runs only when the lock
     * state actually changes.
     */
    private boolean mSiteLockOverlayVisible;
    /**
     * The target visibility of each button, compared in the setters so that an animation starts
     * only on a real change.
     */
    private boolean mBackVisible;
    private boolean mForwardVisible;

    public WibBrowserView(Context context) {
        super(context);
        init();
    }

    public WibBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.browser_shell, this);
        browser = (Browser)findViewById(R.id.browser);
        // Must run after inflate, because it looks up child ids. It also runs before the listener
        // is set, because the listener uses mConnectivityIconView.
        onFinishInflate();

        browser.setBrowserListener(new BrowserListener() {
            // Holds the previous scroll offset, so that each callback can work out the scroll
            // direction as the sign of dy.
            private int lastY;
            @Override
            public void didFinishInitialization() {
            }
            @Override
            public void aboutToShowSoftKeyboard1() {
                // The buttons would overlap the keyboard, so they are hidden and the page is
                // scrolled to the top.
                setBackButtonVisible(false);
                setForwardButtonVisible(false);
                browser.scrollToTop();
            }
            @Override
            public void didFinishLoad1(String url) {
                if (LicenseState.isFullVersion(getContext())) {
                    RateNotification.mayShowRateNotification(getContext(), "websiteloaded");
                }

                // Remember page in history
                if (browser.getPageTitle() != null && (url.startsWith("http:") || url.startsWith("https:"))) {
                    FavoritesApi.getInstance().addPageToHistory(url, browser.getPageTitle());
                }

            }

            @Override
            public void onScrollOffsetOrExtentChanged(int scrollY, int scrollExtent) {
                // Example: lastY is 40 and scrollY is 0, so dy is -40. The page has just reached
                // the top while moving up, so back shows if history allows it.
                int dy = scrollY - lastY;
                lastY = scrollY;

                // Back, forward
                if (scrollY == 0 && dy < 0 && browser.canGoBack()) {

                    setBackButtonVisible(true);
                }
                // The else branch hides both buttons only when the page is scrolled down or moving
                // down. At the top with dy of 0 nothing changes, and when back is shown but
                // forward is not possible, back stays shown.
                if (scrollY == 0 && dy < 0 && browser.canGoForward()) {
                    setForwardButtonVisible(true);
                } else if (scrollY > 0 || dy > 0) {
                    setBackButtonVisible(false);
                    setForwardButtonVisible(false);
                }

                // ActionDrawer
                if (dy != 0) {
                    if (scrollY <= 0) {
                        getDrawer().peekActionMenu();
                    } else {
                        getDrawer().closeActionMenu();;
                    }
                }
            }
            @Override
            public void onUpdateUrl1(String url) {
                if (url != null) {
                    updateActions();

                    // Lowercasing with Locale.US lets "HTTPS:" match, and keeps the case mapping
                    // independent of the device locale.
                    String urlProtocol = url.toLowerCase(Locale.US);
                    String analyticsPageName;
                    if (urlProtocol.startsWith("https:")) {
                        analyticsPageName = "HTTPS page";
                    } else if (urlProtocol.startsWith("http:")) {
                        analyticsPageName = "HTTP page";
                    } else {
                        analyticsPageName = "Other page";
                    }
                    Analytics.logScreenEvent(getContext(), "Page Views", analyticsPageName);
                    mayShowSiteLockOverlay(url);
                }
            }

            @Override
            public void onLoadProgressChanged1(double progress) {
                // Once loading is almost done, the lock is re-checked against the page's current
                // URL.
                if (progress > 0.95 && browser.getPageUrl() != null) {
                    mayShowSiteLockOverlay(browser.getPageUrl());
                }

                // Round watches keep the icon until 95% loaded and square ones hide it after 50%.
                // At 0.7 the icon still shows on a round watch but is gone on a square one.
                if(WatchLayout.isRoundWatch){
                    mConnectivityIconView.setVisibility(progress > 0.95 ? View.GONE : View.VISIBLE);
                }else{
                    mConnectivityIconView.setVisibility(progress > 0.5 ? View.GONE : View.VISIBLE);
                }
            }

        });

        // An opaque black background.
        setBackgroundColor(0xFF000000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WatchLayout.onAttachedToWindow(this);
        onApplyWatchLayout();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // WatchLayout is given the insets before onApplyWatchLayout reads isRoundWatch. The method
        // returns the insets it received, not super's result.
        WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
        this.onApplyWatchLayout();
        return insets;
    }

    private void onApplyWatchLayout() {

        // Only round watches are adjusted, and square ones keep the layout's defaults. At density
        // 2, the 20dp top padding is 40px and the 120dp side padding is 240px, which pushes the
        // centred buttons apart.
        if(WatchLayout.isRoundWatch){
            final float density = getResources().getDisplayMetrics().density;

            // Align the views to the top center of the round watch
            ((LinearLayout) findViewById(R.id.shellConIconLayout)).setGravity(Gravity.TOP | Gravity.CENTER);
            ((LinearLayout) findViewById(R.id.shellBackButtonLayout)).setGravity(Gravity.TOP | Gravity.CENTER);

            // Shift the back button to the left
            ((LinearLayout) findViewById(R.id.shellBackButtonLayout)).setPadding(0, (int)(20*density), (int)(120*density), 0);

            ((LinearLayout) findViewById(R.id.shellForwardButtonLayout)).setGravity(Gravity.TOP | Gravity.CENTER);

            // Shift the forward button to the right
            ((LinearLayout) findViewById(R.id.shellForwardButtonLayout)).setPadding((int)(120*density), (int)(20*density), 0, 0);

        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mConnectivityIconView = (ImageView)findViewById(R.id.shellConIcon);
        updateConnectivityIcon();

        mBackButton = findViewById(R.id.shellBackButton);
        // Each button gets its own drawable from getMaterialAction.
        mBackButton.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (browser.canGoBack()) {
                    VibrationAndSound.playTouchFeedback(getContext());
                    browser.scrollToTop();
                    browser.goBack();

                    // Right after going back, forward is possible, so the forward button is shown.
                    setForwardButtonVisible(true);

                    // Hide the back button after a delay if there is no more to go back
                    if (!browser.canGoBack()){
                        postDelayed(new Runnable() {
                            public void run() {
                                setBackButtonVisible(false);
                            }
                        }, 1000);
                    }

                }
            }
        });
        mForwardButton = findViewById(R.id.shellForwardButton);
        mForwardButton.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));
        mForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (browser.canGoForward()) {
                    VibrationAndSound.playTouchFeedback(getContext());
                    browser.scrollToTop();
                    browser.goForward();
                    // Hide the forward button after a delay if there is no more to go forward
                    if (!browser.canGoForward()){
                        postDelayed(new Runnable() {
                            public void run() {
                                setForwardButtonVisible(false);
                            }
                        }, 1000);
                    }
                }
            }
        });

        mSiteLockOverlay = findViewById(R.id.shellSiteLockOverlay);
        mSiteLockText = (TextView)findViewById(R.id.shellSiteLockText);
        mSiteLockOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the view lives in an Activity, which both the WearTube intent and the
                // shop need.
                Activity activity = (Activity)getContext();
                
                // A locked YouTube page leads to WearTube, and any other locked page opens the
                // shop for the free-version offer.
                if (YouTubeLinks.isYouTubeUrl(browser.getPageUrl())) {
                    WearIntents.openYouTube(activity);
                } else {
                    InAppShop.getInstance().showShop((Activity)getContext(), "free_version");
                }
            }
        });

        

        // Sign-in calls get no drawer items, so the action fields stay null.
        if (!isSignInCall()) {
            // Action Menu Items
            addOrClearBookmarkAction = getDrawer().addAction();
            // Starts as a disabled placeholder, and updateActions swaps in the real action once a
            // URL is known.
            addOrClearBookmarkAction.setDisabledAction(R.drawable.action_bookmark, R.string.bookmark);    // Decides dynamically

            shareUrlAction = getDrawer().addAction();
            shareUrlAction.setDisabledAction(R.drawable.action_share, R.string.share);    // Decides dynamically

            wifiAction = getDrawer().addAction();
            // Wi-Fi settings do not depend on the page, so this item is set once here and never
            // changed.
            wifiAction.setAction(R.drawable.action_wifi, R.string.wifi, new ActivityActionDrawerItem.OnActionListener() {
                @Override
				public boolean onInterceptDelay() {
                    return false;
                }
                @Override
				public void onClick() {
                    WearIntents.openWifiManager(getContext());
                }
            });

            openOnPhoneAction = getDrawer().addAction();
            openOnPhoneAction.setDisabledAction(R.drawable.open_on_phone, R.string.open_on_phone);   // Always present, but decides dynamically

            // Prompt user
            getDrawer().peekActionMenu();
        }

        // The activity owns the keyboard, and the browser only borrows it.
        browser.setKeyboard(getKeyboard());

    }

    public void updateConnectivityIcon() {
        Bitmap iconLight = ConnectivityStatus.getConnectivityIcon(getContext());
        // A null icon keeps the previous image. The null check on the view covers calls made
        // before onFinishInflate has run.
        if (iconLight != null && mConnectivityIconView != null) {
            mConnectivityIconView.setImageBitmap(iconLight);
        }
    }

    /**
     * A change of license may lock or unlock the page, so the overlay is re-evaluated for the
     * current URL.
     */
    public void onUpdateLicense() {
        if (browser.getPageUrl() != null) {
            mayShowSiteLockOverlay(browser.getPageUrl());
        }
    }

    private boolean isFreeUrl(String url) {
        return (url.contains(".google.") ||
                url.contains(".bing.com") ||
                url.contains("search.yahoo.com") ||
                url.contains(".bbc."));
    }

    /**
     * YouTube pages are always locked. Any other page is locked only when it is not a sign-in
     * call, not a free URL and not running the full version.
     */
    private void mayShowSiteLockOverlay(String url) {
        boolean setLockVisible = false;
        if (YouTubeLinks.isYouTubeUrl(url)) {
            // YouTube pages are always locked
            setLockVisible = true;
        } else if (!isSignInCall() && !isFreeUrl(url) && !LicenseState.isFullVersion(getContext())) {
            setLockVisible = true;  // Lock
        } else {
            setLockVisible = false;
        }

        // Acts only when the locked state flips, so the fade and the text change happen once for
        // each transition.
        if (mSiteLockOverlayVisible != setLockVisible) {
            mSiteLockOverlayVisible = setLockVisible;
            if (setLockVisible) {
                mSiteLockOverlay.setVisibility(View.VISIBLE);
                // Fades in from fully transparent to opaque over 500 ms.
                mSiteLockOverlay.setAlpha(0.0F);
                mSiteLockOverlay.animate().alpha(1.0F).setDuration(500);
                if (YouTubeLinks.isYouTubeUrl(url)) {
                    mSiteLockText.setText(R.string.open_weartube);
                } else {
                    mSiteLockText.setText(R.string.free_version);

                }
            } else {
                mSiteLockOverlay.setVisibility(View.GONE);
            }
        }
    }

    private boolean isSignInCall() {
        // The context must be a WibBrowserActivity, or this cast fails.
        return ((WibBrowserActivity)getContext()).isSignInCall();
    }

    /**
     * On a round watch the button slides in horizontally from 60dp to the left and slides back out
     * the same way. Otherwise it moves vertically by 60dp.
     */
    private void setBackButtonVisible(final boolean visible){
        if (visible != mBackVisible){
            mBackVisible = visible;
            if (visible){
                Animation fadeInAnimation;
                final float density = getResources().getDisplayMetrics().density;
                if(WatchLayout.isRoundWatch){
                    fadeInAnimation = new TranslateAnimation(-60*density,0,0,0);
                }
                else {
                        fadeInAnimation = new TranslateAnimation(0, 0, -60 * density, 0);
                }
                fadeInAnimation.setDuration(300);
                mBackButton.startAnimation(fadeInAnimation);
                // The view is made visible at once, while the animation only offsets how it is
                // drawn.
                mBackButton.setVisibility(View.VISIBLE);
            }else{
                Animation fadeOutAnimation;

                final float density = getResources().getDisplayMetrics().density;
                if(WatchLayout.isRoundWatch) {
                    fadeOutAnimation = new TranslateAnimation(0, -60 * density, 0, 0);
                }
                else
                    fadeOutAnimation = new TranslateAnimation(0, 0, 0, -60 * density);

                fadeOutAnimation.setDuration(300);

                // A view animation does not change visibility, so the view is set to GONE at the
                // end. Without this it would reappear in place.
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation a) {
                        //hide the view at the end of the animation
                        mBackButton.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation a) {
                    }

                    public void onAnimationStart(Animation a) {
                    }
                });

                mBackButton.startAnimation(fadeOutAnimation);
            }
        }
    }

    /**
     * Mirrors setBackButtonVisible, but on a round watch the button slides in from 60dp to the
     * right.
     */
    private void setForwardButtonVisible(final boolean visible){
        if (visible != mForwardVisible){
            mForwardVisible = visible;
            if (visible){
                Animation fadeInAnimation;
                final float density = getResources().getDisplayMetrics().density;
                if(WatchLayout.isRoundWatch) {
                    fadeInAnimation = new TranslateAnimation(+60 * density, 0, 0, 0);
                }
                else
                    fadeInAnimation = new TranslateAnimation(0,0, 0,-60*density);

                fadeInAnimation.setDuration(300);
                mForwardButton.startAnimation(fadeInAnimation);
                mForwardButton.setVisibility(View.VISIBLE);
            }else{
                Animation fadeOutAnimation;
                final float density = getResources().getDisplayMetrics().density;
                if(WatchLayout.isRoundWatch){
                    fadeOutAnimation = new TranslateAnimation(0,+60*density,0,0);
                }
                else
                    fadeOutAnimation = new TranslateAnimation(0, 0,-60*density,0);

                fadeOutAnimation.setDuration(300);
                // GONE is set at the end so the button does not snap back into view once the
                // slide-out finishes.
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation a) {
                        mForwardButton.setVisibility(View.GONE);  //hide view at the end of the animation
                    }

                    public void onAnimationRepeat(Animation a) {
                    }

                    public void onAnimationStart(Animation a) {
                    }
                });
                mForwardButton.startAnimation(fadeOutAnimation);
            }
        }
    }

    /**
     * A page with no URL counts as not bookmarked.
     */
    private boolean isBookmark() {
        return browser.getPageUrl() != null && FavoritesApi.getInstance().isBookmark(browser.getPageUrl());
    }

    /**
     * Rebuilds the drawer actions for the current page. It runs on each URL change and after a
     * bookmark is added or cleared, so the bookmark item toggles.
     */
    private void updateActions() {
        if (isSignInCall()) {
            // Do not show action menu
            return;
        }

        // Share and open-on-phone stay in their disabled state until the first URL arrives.
        if (browser.getPageUrl() != null) {

            shareUrlAction.setAction(R.drawable.action_share, R.string.share, new ActivityActionDrawerItem.OnActionListener() {
                @Override
				public boolean onInterceptDelay() {
                    return false;
                }
                @Override
				public void onClick() {
                    // Reads the URL at click time rather than when the action was built.
                    WearIntents.showShareActivityChooser(getContext(), "Link", browser.getPageUrl());
                }
            });

            openOnPhoneAction.setAction(R.drawable.open_on_phone, R.string.open_on_phone, new ActivityActionDrawerItem.OnActionListener() {
                @Override
				public boolean onInterceptDelay() {
                    return false;
                }
                @Override
				public void onClick() {
                    if (browser.getPageUrl() != null) {
                        // The confirmation animation is shown only when there is a URL to open.
                        ConfirmAnimation.showOpenOnPhone(getContext());
                    }
                    PhoneIntents.openUrl(getContext(), browser.getPageUrl());
                }
            });
        }

        // A bookmarked page gets a filled icon with a delayed clear. Any other page gets a
        // confirm-then-add action.
        if(isBookmark()){
            addOrClearBookmarkAction.setDelayedPhoneAction(R.drawable.action_bookmark_filled, R.string.clear_bookmark, R.string.clearing, new ActivityActionDrawerItem.OnPhoneActionListener() {

                @Override
				public boolean onInterceptDelay() {
                    return false;
                }

                @Override
				public void onExecute(PhoneActions.PhoneActionCallback callback) {
                    if (browser.getPageUrl() != null) {
                        FavoritesApi.getInstance().clearBookmark(browser.getPageUrl(), callback);
                    }
                }

                @Override
				public void onSuccess() {
                    // On success the actions are rebuilt, so the item switches between add and
                    // clear.
                    updateActions();
                }

                @Override
				public void onFail(String reason) {
                }

                @Override
				public void onTimeout() {
                }
            });
        } else {
            addOrClearBookmarkAction.setConfirmPhoneAction(R.drawable.action_bookmark, R.string.bookmark, R.string.bookmarking, new ActivityActionDrawerItem.OnPhoneActionListener() {

                @Override
				public boolean onInterceptDelay() {
                    return false;
                }

                @Override
				public void onExecute(PhoneActions.PhoneActionCallback callback) {
                    // Needs both a URL and a title, and otherwise nothing is sent to the phone.
                    if (browser.getPageUrl() != null && browser.getPageTitle() != null) {
                        FavoritesApi.getInstance().addBookmark(browser.getPageUrl(), browser.getPageTitle(), callback);
                    }
                }

                @Override
				public void onSuccess() {
                    updateActions();
                }

                @Override
				public void onFail(String reason) {
                }

                @Override
				public void onTimeout() {
                }
            });
        }
    }

    private Keyboard getKeyboard() {
        // The keyboard comes from the hosting activity, so the context must be a
        // WibBrowserActivity.
        return ((WibBrowserActivity)getContext()).getKeyboard();
    }

    private ActivityDrawer getDrawer() {
        // The drawer also comes from the activity and is shared with its other screens.
        return ((WibBrowserActivity)getContext()).getDrawer();
    }

    /**
     * Used by WibBrowserActivity.createBrowser, whose showBrowser relies on this view being the
     * browser's parent.
     */
    public Browser getBrowser() {
        return browser;
    }
}
