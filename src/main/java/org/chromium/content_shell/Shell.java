/*
 * A FrameLayout that hosts one native-backed web page for a watch screen: it inflates its own
 * layout, builds the page view when native calls in, and passes URL, progress, load-finish, scroll
 * and keyboard events to an optional BrowserListener. ShellManager first calls initialize and
 * setContentViewRenderView, and native later calls initFromNativeTabContents, which creates the
 * ContentViewCore, its observers and listeners and then sets initializationFinished. loadUrl calls
 * made before that point only store the URL, which is loaded once initialization ends. Text-input
 * focus changes are routed to the Android IME, a third-party keyboard app or an in-watch keyboard,
 * depending on the Keyboard that was set.
 */
package org.chromium.content_shell;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalnetra.wear.browser.BrowserListener;
import com.jalnetra.wearbrowserlibrary.R;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.views.Keyboard;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;
import org.chromium.content.browser.ContentView;
import org.chromium.content.browser.ContentViewClient;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.content.browser.WebContentsObserver;
import org.chromium.content_public.browser.GestureStateListener;
import org.chromium.content_public.browser.JavaScriptCallback;
import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.ui.base.WindowAndroid;

/**
 * This represents the view for a Shell containing a ContentView.
 */
@JNINamespace("content")
public class Shell extends FrameLayout {

    /**
     * Passed to ContentViewCore.initialize when the page view is built; cleared when native
     * reports its destruction.
     */
    private WindowAndroid mWindow;
    /**
     * Pointer to the native shell; zero means there is none, so close() does nothing.
     */
    private long mNativeShell;
    private ContentViewCore mContentViewCore;
    private ContentViewRenderView mContentViewRenderView;
    private WebContentsObserver mContentsObserver;
    private ContentViewClient mContentViewClient;
    private ProgressBar mProgressBar;
    private ShellContainer mShellContainer;
    private BrowserListener browserListener;
    /**
     * Set to true only at the end of initFromNativeTabContents; until then loadUrl stores the URL
     * instead of loading it.
     */
    private boolean initializationFinished;
    /**
     * Only the last URL requested before initialization is kept, because each earlier request
     * overwrites it.
     */
    private String urlToOpen;
    private boolean suppressProgressbar;
    /**
     * Updated only by native through onUpdateUrl.
     */
    private String pageUrl;
    private Keyboard keyboard;

    public Shell(Context context) {
        super(context);
        init();
    }

    public Shell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Initialize Layout.
     */
    private void init() {
        // The inflater does not call onFinishInflate for a root view it is given, so it is called
        // here explicitly to look up the progress bar and the container.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shell_view, this);
        onFinishInflate();
    }

    public ShellContainer getShellContainer() {
        return mShellContainer;
    }

    public void setBrowserListener(BrowserListener browserListener) {
        this.browserListener = browserListener;
    }

    /**
     * Disable built-in browser progress bar, usually the case when
     * we provide progress bar by our own.
     */
    public void setSuppressProgressbar(boolean suppress) {
        // Has effect from the next onLoadProgressChanged, which hides the bar whenever this is
        // set; onFinishInflate already ran in the constructor while this was still false.
        this.suppressProgressbar = suppress;
    }

    /**
     * Null removes the current render view from the holder; a non-null view is added to fill the
     * holder. In both cases the field holds the new value afterwards, so isAlive follows it.
     */
    public void setContentViewRenderView(ContentViewRenderView contentViewRenderView) {
        FrameLayout contentViewHolder = (FrameLayout) findViewById(R.id.shellContentviewHolder);
        if (contentViewRenderView == null) {
            if (mContentViewRenderView != null) contentViewHolder.removeView(mContentViewRenderView);
        } else {
            contentViewHolder.addView(contentViewRenderView,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mContentViewRenderView = contentViewRenderView;
    }

    /**
     * initFromNativeTabContents reads mWindow and mContentViewClient, so this must run before
     * native builds the page view.
     */
    public void initialize(long nativeShell, WindowAndroid window, ContentViewClient client) {
        mNativeShell = nativeShell;
        mWindow = window;
        mContentViewClient = client;
    }

    /**
     * Does nothing after onNativeDestroyed has reset the pointer to zero.
     */
    public void close() {
        if (mNativeShell == 0) return;
        nativeCloseShell(mNativeShell);
    }

    @CalledByNative
    private void onNativeDestroyed() {
        mWindow = null;
        mNativeShell = 0;
        mContentViewCore.destroy();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgressBar = (ProgressBar) findViewById(R.id.shellProgressBar);
        mShellContainer = (ShellContainer) findViewById(R.id.shellContentviewContainer);
        if (suppressProgressbar) {
            mProgressBar.setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WatchLayout.onAttachedToWindow(this);
        onApplyWatchLayout();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
        onApplyWatchLayout();
        return insets;
    }

    /**
     * Runs only on round watches and converts dp to pixels by density. For example, at density 2
     * the container's top scroll margin is 200 px, the progress area's top padding is 52 px, and
     * the bar is 100 px wide while keeping its existing height.
     */
    private void onApplyWatchLayout() {
        if (WatchLayout.isRoundWatch) {
            float density = getResources().getDisplayMetrics().density;

            // Set scroller top margin
            ShellContainer shellContainer = (ShellContainer) findViewById(
                    R.id.shellContentviewContainer);
            shellContainer.setTopScrollMargin((int) (100 * density));

            // Set progress bar padding so that it can be centered (inside this container)
            findViewById(R.id.shellProgressBarLayout).setPadding(0, (int) (26 * density), 0, 0);
            ((LinearLayout) findViewById(R.id.shellProgressBarLayout)).setGravity(Gravity.CENTER_HORIZONTAL);
            findViewById(R.id.shellProgressBar).setLayoutParams(
                    new LinearLayout.LayoutParams((int) (50 * density),
                            findViewById(R.id.shellProgressBar).getLayoutParams().height));
        }
    }

    /**
     * Null is ignored. After initialization, the unsanitized argument is compared with the current
     * page URL, and navigation happens only if they differ; the page view is still refocused
     * either way.
     */
    public void loadUrl(String url) {
        if (url == null) {
            return;
        }

        if (!initializationFinished) {
            this.urlToOpen = url;
        } else {
            if (!TextUtils.equals(url, mContentViewCore.getWebContents().getUrl())) {
                mContentViewCore.getWebContents().getNavigationController()
                        .loadUrl(new LoadUrlParams(sanitizeUrl(url)));
            }
            // Focus on CVV even if url is the same as the current url.
            mContentViewCore.getContainerView().clearFocus();
            mContentViewCore.getContainerView().requestFocus();
        }
    }

    public static String sanitizeUrl(String url) {
        if (url == null) return url;
        // Assume "http" for URLs beginning with "www." or without a scheme.
        String inUrl = url;
        if (inUrl.startsWith("www.")|| !inUrl.contains(":")) {
            inUrl = "http://" + inUrl;
        }

        return inUrl;
    }

    @CalledByNative
    private void onUpdateUrl(String url) {
        this.pageUrl = url;

        // Hide keyboard if used (appears when user focuses on a text input)
        if (pageUrl != null && keyboard != null) {
            keyboard.setVisible(false, null);
        }

        if (browserListener != null) browserListener.onUpdateUrl1(url);
    }

    @CalledByNative
    private void onLoadProgressChanged(double progress) {
        final double MINIMUM_PROGRESS_FOR_PROGRESSBAR = 0.95;
        int visibility = (progress > MINIMUM_PROGRESS_FOR_PROGRESSBAR || suppressProgressbar) ? View.GONE : View.VISIBLE;
        mProgressBar.setVisibility(visibility);
        mProgressBar.setProgress((int)(progress * 100));
        if (browserListener != null) browserListener.onLoadProgressChanged1(progress);
    }

    /**
     * Holds the latest loading state reported by native.
     */
    private boolean mLoading = false;

    @CalledByNative
    private void setIsLoading(boolean isLoading) {
        mLoading = isLoading;
    }

    @CalledByNative
    private boolean isFullscreenForTabOrPending() {
        return false;
    }

    @CalledByNative
    private void enableUiControl(int controlType, boolean isEnabled) {
    }

    @CalledByNative
    private void toggleFullscreenModeForTab(boolean enterFullscreen) {
    }

    /**
     * The steps run in this order: create the core, initialize it with mWindow, attach the client
     * and observers, add the view, link the render view, then set initializationFinished.
     * Replaying urlToOpen must come after that flag is set, otherwise loadUrl would store the URL
     * again instead of loading it.
     */
    @CalledByNative
    private void initFromNativeTabContents(long nativeWebContents) {

        // Use the default ContentView implementation.
        Context context = getContext();
        // A textInputType of 0 means no text field has focus. Native asking to show the IME for a
        // non-zero type makes the listener hear about the soft keyboard before any keyboard
        // appears. If no Keyboard is set, the IME adapter is not updated at all.
        mContentViewCore = new ContentViewCore(context) {
            @Override
            public void updateImeAdapter(
                    long nativeImeAdapterAndroid,
                    int textInputType,
                    int textInputFlags,
                    String text,
                    int selectionStart,
                    int selectionEnd,
                    int compositionStart,
                    int compositionEnd,
                    boolean showImeIfNeeded,
                    boolean isNonImeChange) {
                // Input type 0 means no text input is focused.
                boolean shouldShowIme = textInputType != 0;
                if (showImeIfNeeded && shouldShowIme) {
                    if (browserListener != null) browserListener.aboutToShowSoftKeyboard1();
                }

                if (keyboard != null) {
                    // Only this branch hands the update to the default adapter, so only the
                    // Android IME receives the text and selection state.
                    if (keyboard.useAndroidIME()) {
                        super.updateImeAdapter(nativeImeAdapterAndroid, textInputType,
                                textInputFlags, text, selectionStart, selectionEnd,
                                compositionStart, compositionEnd, showImeIfNeeded, isNonImeChange);
                    } else if (keyboard.useThirdPartyKeyboardApp()) {
                        // Visibility changes only when native asks to show the IME if needed; a
                        // type of 0 then hides the keyboard.
                        if (showImeIfNeeded) {
                            // hack: entered an input field
                            keyboard.setVisible(shouldShowIme, null);
                        }
                    } else {
                        // WatchIME
                        if (showImeIfNeeded) {
                            keyboard.setVisible(shouldShowIme, null);
                        }
                    }
                }
            }
        };

        // Initialize ContentView
        ContentView contentView = ContentView.newInstance(context, mContentViewCore);
        // The same ContentView is passed as both container view and internal-access delegate,
        // together with the native web contents and mWindow set by initialize.
        mContentViewCore.initialize(contentView, contentView, nativeWebContents, mWindow);

        mContentViewCore.setContentViewClient(mContentViewClient);

        // set up the WebContentsObserver for listening callbacks
        mContentsObserver = new WebContentsObserver(mContentViewCore.getWebContents()) {
            // Start of loading needs nothing beyond the default handling.
            @Override
            public void didStartLoading(String url) {
                super.didStartLoading(url);

            }

            /**
             * Notify the host application that a frame finished loading.
             * @param frameId Identifier for the frame that finished loading.
             * @param validatedUrl The URL that finished loading.
             * @param isMainFrame Whether the finished frame is the main frame.
             */
            @Override
            public void didFinishLoad(long frameId, String validatedUrl, boolean isMainFrame) {
                // Only main-frame completions reach the listener; subframe loads are not
                // forwarded.
                if (isMainFrame && browserListener != null) browserListener.didFinishLoad1(validatedUrl);
                super.didFinishLoad(frameId, validatedUrl, isMainFrame);
            }
        };


        // Show the content if this shell is already attached to a parent
        if (getParent() != null) {
            // A shell that has no parent yet is shown later; ShellManager.configureShellView calls
            // onShow once the core exists.
            mContentViewCore.onShow();
        }

        FrameLayout contentViewHolder = (FrameLayout) findViewById(R.id.shellContentviewHolder);
        contentViewHolder.addView(contentView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Gives the new page view focus so that keys and IME go to it.
        contentView.requestFocus();

        // link to the renderview
        mContentViewRenderView.setCurrentContentViewCore(mContentViewCore);

        // add gesture listener
        getContentViewCore().addGestureStateListener(new GestureStateListener() {

            @Override
            public void onScrollOffsetOrExtentChanged(int scrollOffsetY, int scrollExtentY) {
                // The container receives the page's vertical scroll offset, because it only starts
                // a pull-down drag while that offset is 0.
                super.onScrollOffsetOrExtentChanged(scrollOffsetY, scrollExtentY);

                // notify the container that we've scrolled
                getShellContainer().onBrowserScrollChanged(scrollOffsetY);

                if (browserListener != null) {
                    browserListener.onScrollOffsetOrExtentChanged(scrollOffsetY, scrollExtentY);
                }
            }

            @Override
            public void onSingleTap(boolean consumed, int x, int y) {
                if (consumed) {
                    // Only taps the page consumed produce touch feedback.
                    VibrationAndSound.playTouchFeedback(getContext());
                }
                super.onSingleTap(consumed, x, y);
            }
        });

        initializationFinished = true;

        if (browserListener != null) {
            browserListener.didFinishInitialization();
        }

        if (urlToOpen != null) {
            loadUrl(urlToOpen);
        }
    }

    private static native void nativeCloseShell(long shellPtr);

    public ContentViewCore getContentViewCore() {
        return mContentViewCore;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    /**
     * The core is created in initFromNativeTabContents, so this and evaluateJavaScript need that
     * to have run.
     */
    public void addJavaScriptInterface(Object object, String name) {
        getContentViewCore().addJavascriptInterface(
                object,
                name);
    }

    public void evaluateJavaScript(String script, JavaScriptCallback callback) {
        getContentViewCore().getWebContents().evaluateJavaScript(script, callback);
    }

    /**
     * Safe to call before initialization, since a null core is skipped.
     */
    public void onHide() {
        if (mContentViewCore != null) {
            mContentViewCore.onHide();
        }
    }

    /**
     * True while a render view is attached; ShellManager.removeShell detaches it by passing null.
     */
    public boolean isAlive() {
        return mContentViewRenderView != null;
    }

    /**
     * Takes a non-null keyboard, since it is dereferenced right away; auto-collapse while typing
     * is turned off for it.
     */
    public void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
        this.keyboard.setAutoCollapseOnType(false);
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }
}
