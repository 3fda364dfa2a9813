/*
 * Base activity for a phone companion app. setContent builds the screen, either plain or inside a
 * navigation drawer, then adds a floating action button, a parallax watch preview that cycles
 * through screenshots, and a vertical stack of cards: status, apps, version, and one promo card
 * per released app in the other collections. Scrolling and drawer sliding each feed an opacity
 * value, and the larger one tints the toolbar and, on Lollipop and later, blends the status bar
 * colour. License updates refresh the subtitle, menu and the apps and version cards. Activity,
 * permission and shop results are forwarded to the Google API and in-app shop helpers. Subclasses
 * must call setContent before using the drawer, button, card or license-refresh paths.
 */
package com.jalnetra.wearlibrary.phone.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.BitmapHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.Analytics;
import com.jalnetra.wearlibrary.phone.features.CompanionApp;
import com.jalnetra.wearlibrary.phone.features.InstallStatus;
import com.jalnetra.wearlibrary.phone.features.LicenseState;
import com.jalnetra.wearlibrary.phone.marketing.CompanionAppActivityAppsCard;
import com.jalnetra.wearlibrary.phone.marketing.CompanionAppActivityAppsPromoCard;
import com.jalnetra.wearlibrary.phone.marketing.CompanionAppActivityStatusCard;
import com.jalnetra.wearlibrary.phone.marketing.CompanionAppActivityVersionCard;
import com.jalnetra.wearlibrary.phone.util.ListenerScrollView;
import com.jalnetra.wearlibrary.phone.util.ModalDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CompanionAppActivityBase extends AppCompatActivity {

    /**
     * Assigned in both branches of setContent; setBarAlpha dereferences it, so no bar update may
     * run before setContent.
     */
    private Toolbar toolbar;
    /**
     * Only assigned when setContent gets a non-zero layout; in the plain layout it stays null.
     */
    private DrawerLayout drawer;
    /**
     * A plain View that draws its own shadowed circle and a centred bitmap. It starts hidden and
     * becomes visible only through show().
     */
    private static class FloatingActionButton extends View {
        static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
        static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

        Paint mButtonPaint;
        Paint mDrawablePaint;
        Bitmap mBitmap;
        boolean mHidden = false;
        Context context;

        /**
         * Builds a 64dp button in the primary colour at the top right, 316dp from the top and 10dp
         * from the right edge. Builder.create attaches it to R.id.appMain, so the activity layout
         * must already be set. It stays GONE so onDraw never runs before show supplies a bitmap.
         */
        public static FloatingActionButton create(Activity activity) {
            final FloatingActionButton button = new FloatingActionButton.Builder(activity)
                    .withButtonColor(activity.getResources().getColor(R.color.colorPrimary))
                    .withGravity(Gravity.TOP | Gravity.RIGHT)
                    .withMargins(0, 316, 10, 0)
                    .create();

            button.setVisibility(GONE);
            return button;
        }

        public static class Builder {
            private final Activity activity;
            private FrameLayout.LayoutParams params;
            int gravity = Gravity.BOTTOM | Gravity.RIGHT;
            int color = Color.WHITE;
            int size = 0;
            float scale = 0;

            /**
             * Size is fixed here from the screen density. For example, at density 2.625, 64 *
             * 2.625 + 0.5 = 168.5, truncated to a 168px square.
             */
            public Builder(Activity activity) {
                this.scale = activity.getResources().getDisplayMetrics().density;
                this.size = convertToPixels(64, scale);
                params = new FrameLayout.LayoutParams ( size, size );
                params.gravity = gravity;
                this.activity = activity;
            }

            /**
             * Only stores the value; create copies it into the layout params, because the params
             * were built with the default bottom-right gravity.
             */
            public Builder withGravity(int gravity) {
                this.gravity = gravity;
                return this;
            }

            /**
             * Converts each margin to pixels immediately, using the scale already set by the
             * constructor.
             */
            public Builder withMargins(int left, int top, int right, int bottom) {
                params.setMargins ( convertToPixels(left, scale), convertToPixels(top, scale), convertToPixels(right, scale), convertToPixels(bottom, scale) );
                return this;
            }

            public Builder withButtonColor(int color) {
                this.color = color;
                return this;
            }

            /**
             * The button gets the chosen colour before it is added, replacing the white paint set
             * by its constructor.
             */
            public FloatingActionButton create() {
                final FloatingActionButton button = new FloatingActionButton(activity);
                button.setFloatingActionButtonColor(color);
                params.gravity = gravity;

                ((ViewGroup)activity.findViewById(R.id.appMain)).addView(button, params);
                return button;
            }

            /**
             * Adding 0.5 before the int cast rounds to the nearest pixel for positive values. For
             * example, 316dp at density 1.5 gives 474 + 0.5 = 474.5, which becomes 474.
             */
            private int convertToPixels(int dp, float density) {
                return ((int) (dp * density + 0.5f));
            }
        }

        /**
         * Initialises with white. Builder.create re-runs init with the requested colour.
         */
        public FloatingActionButton(Context context) {
            super(context);
            this.context = context;
            init ( Color.WHITE );
        }

        public void setFloatingActionButtonColor(int color) {
            init ( color );
        }

        /**
         * The cast requires a BitmapDrawable; any other Drawable throws ClassCastException.
         */
        public void setFloatingActionButtonDrawable(Drawable drawable) {
            mBitmap = ((BitmapDrawable) drawable).getBitmap();
            invalidate();
        }

        /**
         * Replaces both paints on every call rather than recolouring them. setWillNotDraw(false)
         * makes sure onDraw is called for this bare View.
         */
        public void init ( int color ) {
            setWillNotDraw( false );
            // software layer so the shadow layer is rendered
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            mButtonPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
            mButtonPaint.setColor(color);
            mButtonPaint.setStyle(Paint.Style.FILL);
            // Blur radius 10, shifted 3.5px downward, in black at alpha 100 out of 255.
            mButtonPaint.setShadowLayer ( 10, 0, 3.5f, Color.argb(100, 0, 0, 0 ) );

            mDrawablePaint = new Paint ( Paint.ANTI_ALIAS_FLAG );

            invalidate ();
        }

        /**
         * The radius is width/2.6, smaller than half the width, which leaves room for the shadow.
         * For a 168px view the radius is about 64.6px, and the icon fills the middle 40% box from
         * 50.4 to 117.6 on each axis. mBitmap must already be set by show.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            setClickable ( true );

            canvas.drawCircle ( getWidth() / 2, getHeight() / 2, (float) ( getWidth() / 2.6 ), mButtonPaint );
            canvas.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new RectF(getWidth() * 0.3f, getHeight() * 0.3f, getWidth() * 0.7f, getHeight() * 0.7f), mDrawablePaint);
        }

        /**
         * Dims to 0.6 on press and restores full opacity on release; other actions leave alpha
         * unchanged. Returning super's result keeps normal click handling.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if ( event.getAction() == MotionEvent.ACTION_UP ) {
                setAlpha(1f);
            } else if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                setAlpha(0.6f);
            }

            return super.onTouchEvent(event);
        }

        /**
         * Decodes the resource, installs it as the icon, sets the click listener and makes the
         * button visible, which allows onDraw to run.
         */
        public void show(int drawableID, OnClickListener listener) {
            Resources res = getContext().getResources();
            Bitmap icon = BitmapFactory.decodeResource(res, drawableID);
            BitmapDrawable drawable = new BitmapDrawable(icon);

            setFloatingActionButtonDrawable(drawable);
            setOnClickListener(listener);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Exists only in drawer mode. It holds the community title and the menu items added by
     * addDrawerAction.
     */
    private Toolbar drawerToolbar;
    /**
     * Drawer slide fraction, from 0 (closed) to 1 (open), as reported by onDrawerSlide.
     */
    private float mainDrawerOffset;
    /**
     * Scroll-derived toolbar opacity, clamped to the range 0 to 1.
     */
    private float mainScrollOffset;
    private FloatingActionButton primaryButton;
    /**
     * Kept as fields so onUpdateLicensed can refresh the apps and version cards later.
     */
    private CompanionAppActivityStatusCard statusCard;
    private CompanionAppActivityAppsCard appsCard;
    private CompanionAppActivityVersionCard versionCard;

    /**
     * Registers for license updates. The callback skips the view refresh once the activity is
     * destroyed, because the views it touches may be gone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LicenseState.setOnUpdateLicensedListenerListener(this, new LicenseState.OnUpdateLicensedListener() {
            @Override
            public void onUpdateLicensed() {
                if (!isDestroyed())
                    CompanionAppActivityBase.this.onUpdateLicensed();
            }
        });

        CompanionApp.queryStandaloneWatchApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs the purchase check on every resume, not only at creation.
        InAppShop.getInstance().checkAlreadyPurchasedAsync(true, true);
    }

    /**
     * A layout of 0 selects the plain screen; any other value is inflated into the drawer content.
     * communityTitle is used only in drawer mode. appIcon, appName and watchDescriptions build the
     * watch preview, and androidLink and appName go to the status card.
     */
    protected void setContent(int layout, int communityTitle, int appName, int appIcon, int androidLink, int[] watchDescriptions) {

        if (layout != 0) {

            super.setContentView(R.layout.activity_app_drawer);
            toolbar = findViewById(R.id.appToolbar);
            setSupportActionBar(toolbar);
            drawer = findViewById(R.id.appDrawerLayout);

            // Only onDrawerSlide matters here: it records the offset and recomputes the bar tint.
            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View view, float offset) {
                    mainDrawerOffset = offset;
                    updateBarAlpha();
                }

                @Override
                public void onDrawerOpened(View view) {
                }

                @Override
                public void onDrawerClosed(View view) {
                }

                @Override
                public void onDrawerStateChanged(int i) {
                }
            });
            // The toggle ties the toolbar's navigation button to the drawer, and syncState sets
            // its initial indicator.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                    drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            LinearLayout content = findViewById(R.id.appDrawerContent);
            // Clears whatever the drawer content container held before inflating the subclass
            // layout into it.
            content.removeAllViews();
            LayoutInflater.from(this).inflate(layout, content);

            drawerToolbar = findViewById(R.id.appDrawerToolbar);
            drawerToolbar.setTitle(communityTitle);
        }
        else {
            super.setContentView(R.layout.activity_app);
            toolbar = findViewById(R.id.appToolbar);
            setSupportActionBar(toolbar);

        }
        // Must follow setContentView, because it looks up R.id.appToolbar.
        setVersionSubtitle();

        // Created after the layout exists, because it attaches to R.id.appMain. It must also exist
        // before the scroll listener below, which moves it.
        primaryButton = FloatingActionButton.create(this);

        final View watchImage = findViewById(R.id.appWatchImageBackground);
        final ListenerScrollView scrollView = findViewById(R.id.appScrollView);
        // Parallax effect: the watch image moves up at half the scroll speed, while the button
        // moves with the content.
        scrollView.setOnScrollListener(new ListenerScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(int y) {
                watchImage.setTranslationY(-y / 2);
                primaryButton.setTranslationY(-y);

                // Converts the scroll to dp and maps 127.5dp to full opacity. For example, y =
                // 100px at density 2 gives 50dp, so 100/255 ≈ 0.39. At y = 300px the value is
                // about 1.18, which is clamped to 1.
                float dp = y / getResources().getDisplayMetrics().density;
                mainScrollOffset = Math.min( dp * 2 / 255, 1);

                updateBarAlpha();
            }
        });
        // Initial call with both offsets at 0, so the toolbar starts fully transparent before any
        // scroll or slide.
        updateBarAlpha();

        Analytics.logPhoneProperties ( this );

        startWatchImageAnimation(watchDescriptions, appIcon, appName);

        // Cards are appended in order: status, apps, version, then promos. Each card is added
        // before update runs.
        addCard(statusCard = new CompanionAppActivityStatusCard(this));
        statusCard.update(this, androidLink, appName);

        addCard(appsCard = new CompanionAppActivityAppsCard(this));
        appsCard.update(this);

        addCard(versionCard = new CompanionAppActivityVersionCard(this));
        versionCard.update(this);

        // Adds one promo card for each collection id that reports itself released; unreleased ids
        // get no card.
        for (String id : JalnetraWearApps.getOtherAppsCollections(this)) {
            if (JalnetraWearApps.isReleased(this, id)) {
                CompanionAppActivityAppsPromoCard promoCard = new CompanionAppActivityAppsPromoCard(this);
                addCard(promoCard);
                promoCard.update(this, id);
            }
        }
    }

    /**
     * The card frame is inflated without a parent, so its root layout params are not applied. Both
     * addView calls therefore pass MATCH_PARENT width and WRAP_CONTENT height explicitly.
     */
    private void addCard(View child) {
        ViewGroup card = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_app_card, null);
        ViewGroup content = card.findViewById(R.id.appCardContent);
        content.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup container = findViewById(R.id.appCardContainer);
        container.addView(card, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Expects a view added through addCard, with R.id.appCardContent as its parent and that view's
     * parent as the card root. It hides or shows the whole card frame.
     */
    public void showCard(View child, boolean visible) {
        View card = (View) child.getParent().getParent();
        card.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The more opaque source wins. For example, a half-open drawer (0.5) over a scroll offset of
     * 0.2 gives 0.5.
     */
    private void updateBarAlpha() {
        setBarAlpha ( Math.max(mainScrollOffset, mainDrawerOffset) );
    }

    /**
     * The toolbar gets the primary colour with alpha scaled to 0–255. The status bar is blended
     * linearly from appBackground1 at alpha 0 to colorPrimaryDark at alpha 1. For example, at
     * alpha 0.5 each channel is the truncated average of the two colours, and the toolbar alpha is
     * 127.
     */
    private void setBarAlpha(float alpha) {
        int c = getResources().getColor ( R.color.colorPrimary);
        toolbar.setBackgroundColor(Color.argb((int)(alpha * 255), Color.red(c), Color.green(c), Color.blue(c)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int c1 = getResources().getColor ( R.color.appBackground1);
            int c2 = getResources().getColor ( R.color.colorPrimaryDark);

            int c3 = Color.rgb (
                    (int)( Color.red(c2) * alpha + Color.red(c1) * ( 1 - alpha )),
                    (int)( Color.green(c2) * alpha + Color.green(c1) * ( 1 - alpha )),
                    (int)( Color.blue(c2) * alpha + Color.blue(c1) * ( 1 - alpha )));

            getWindow().setStatusBarColor ( c3 );
        }
    }

    /**
     * After setting the subtitle, it scans the toolbar's TextView children. The one whose text
     * equals the version string is taken as the subtitle, and any other becomes title2, with the
     * last match winning if there are several. Both open the shop on tap unless the full version
     * is licensed. Calling this again replaces those listeners.
     */
    public void setVersionSubtitle() {
        Toolbar t = (Toolbar) findViewById(R.id.appToolbar);
        t.setSubtitle(getVersionString());

        TextView title1 = null;
        TextView title2 = null;

        for (int i = 0; i < t.getChildCount(); ++i) {
            View v = t.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                if (tv.getText ().equals ( getVersionString() ))
                    title1 = tv;
                else
                    title2 = tv;
            }
        }

        if (title1 != null)
            setTitleOnClickListener(title1);

        if (title2 != null)
            setTitleOnClickListener(title2);
    }

    private void setTitleOnClickListener(TextView txt) {

        txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!LicenseState.isFullVersion(CompanionAppActivityBase.this))
                            showShop("titlebar");
                    }
                }
        );
    }

    protected InstallStatus getInstallStatus() {
        return Connection.get(this, InstallStatus.class);
    }

    /**
     * The flat bundle check runs first, so a flat bundle shows the flat label even when
     * isFullVersion would also be true.
     */
    public String getVersionString() {
        String fullVersion;

        if (LicenseState.isFlatBundle(this)) {
            fullVersion = getApplicationContext().getString(R.string.version_flat);
        } else if (isFullVersion()) {
            fullVersion = getApplicationContext().getString(R.string.version_full);
        }
        else {
            fullVersion = getApplicationContext().getString(R.string.version_free);
        }
        return fullVersion;
    }

    /**
     * Shows an about dialog that renders an HTML asset in a WebView with a single OK button.
     */
    protected void showAboutDialog(final String asset) {
        new ModalDialog() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                WebView web = new WebView(getActivity());
                web.getSettings().setJavaScriptEnabled(true);

                try {
                    InputStream input = CompanionAppActivityBase.this.getAssets().open(asset);

                    if (input != null) {
                        // Fills the two placeholders, $appname and $currentyear, before loading,
                        // using the application label and the current calendar year.
                        String text = IOUtils.toString(input);
                        web.loadData(text.replace("$appname", getApplicationName()).replace("$currentyear", "" + Calendar.getInstance().get(Calendar.YEAR)), "text/html", "UTF8");

                        float dp = getActivity().getResources().getDisplayMetrics().density;
                        int p = (int)(5 * dp);
                        // Adds 5dp of padding on every side, converted by density.
                        web.setPadding(p, p, p, p);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(web)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                return builder.create();
            }
        }.show(this);
    }

    /**
     * Resolves the label through its resource id from the application info.
     */
    private String getApplicationName() {
        return getString(getApplicationInfo().labelRes);
    }

    /**
     * The first screen is always the generated icon-and-name image, followed by one round bitmap
     * for each description resource.
     */
    private void startWatchImageAnimation(int[] watchDescriptions, int appIcon, int appName) {

        List<Bitmap> watchScreens = new ArrayList<>();

        watchScreens.add ( createStartWatchImage(appIcon, appName) );

        for (int res : watchDescriptions)
            watchScreens.add ( BitmapHelper.createRoundBitmap(this, res) );

        ImageView watchImage = findViewById(R.id.appWatchImage2);
        watchImage.setImageBitmap( watchScreens.get(0) );

        // With no descriptions there is only one screen, so it is shown statically and no cycle is
        // scheduled.
        if (watchScreens.size() > 1)
            continueWatchImageAnimation(watchScreens, 0);
    }

    /**
     * Draws a 230dp round watch face with the app icon on the left and the name to its right. For
     * example, at density 2 the bitmap is 460px, the 110px icon occupies the box (80, 175)–(190,
     * 285), and the 36px text starts at x = 200 with its baseline at 248.
     */
    private Bitmap createStartWatchImage(int appIcon, int appName) {
        float dp = getResources().getDisplayMetrics().density;

        final int watchSize = (int) (230 * dp);
        final int iconSize = (int) (55 * dp);
        final int iconX = (int) (40 * dp);
        final int textX = (int) (100 * dp);
        final int textSize = (int) (18 * dp);

        Bitmap b = Bitmap.createBitmap(watchSize, watchSize, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(b);

        Path clippingPath = new Path();
        RectF rect = new RectF(0, 0, watchSize, watchSize);
        // Corner radii of half the size turn the rounded rect into a circle, clipping everything
        // drawn below to a round face.
        clippingPath.addRoundRect(rect, watchSize / 2, watchSize / 2, Path.Direction.CW);
        canvas.clipPath(clippingPath);

        Paint bg = new Paint ();
        bg.setAntiAlias(true);
        bg.setStyle ( Paint.Style.FILL );
        bg.setColor(getResources().getColor(R.color.watchBackground));
        canvas.drawRect ( 0, 0, watchSize, watchSize, bg );

        Paint iconP = new Paint( Paint.FILTER_BITMAP_FLAG );
        Bitmap icon = BitmapFactory.decodeResource(getResources(), appIcon);
        final Rect src = new Rect ( 0, 0, icon.getWidth(), icon.getHeight() );
        final RectF dst = new RectF(iconX, watchSize / 2 - iconSize / 2, iconX + iconSize, watchSize / 2 + iconSize / 2);
        canvas.drawBitmap(icon, src, dst, iconP);

        Paint textP = new Paint ();
        textP.setAntiAlias(true);
        textP.setColor(getResources().getColor(R.color.watchText));
        textP.setTextSize(textSize);
        textP.setTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL));
        // Placing the baseline half the text size below centre roughly centres the line
        // vertically.
        canvas.drawText(getString(appName), textX, watchSize / 2 + textSize / 2, textP);

        return b;
    }

    /**
     * Every 2 seconds it shows screen index on appWatchImage1 and fades the next screen on
     * appWatchImage2 from transparent to opaque over 500 ms, then schedules itself with the next
     * index. With three screens the sequence is 0→1, 1→2, 2→0, and so on.
     */
    private void continueWatchImageAnimation(final List<Bitmap> watchScreens, final int index) {
        int delay = 2000;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // While the activity is alive, it reschedules itself. Once the activity is
                // destroyed, it recycles every bitmap and stops rescheduling, which ends the loop.
                if (!isDestroyed()) {
                    int nextIndex = index == watchScreens.size() - 1 ? 0 : index + 1;

                    ImageView curr = findViewById(R.id.appWatchImage1);
                    ImageView next = findViewById(R.id.appWatchImage2);

                    curr.setImageBitmap(watchScreens.get(index));
                    next.setImageBitmap(watchScreens.get(nextIndex));
                    next.setAlpha(0.0f);
                    next.animate().alpha(1.0f).setDuration(500).start();

                    continueWatchImageAnimation(watchScreens, nextIndex);
                } else {
                    for (Bitmap bmp : watchScreens)
                        bmp.recycle();
                }
            }
        }, delay);
    }

    /**
     * Requires drawer mode; in the plain layout the drawer field is null.
     */
    protected void openDrawer() {
        drawer.openDrawer(Gravity.START);
    }

    /**
     * Runs at most once: it is cleared right after running on a permission result.
     */
    private Runnable permissionsGrantedRunnable;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards to the Google API helper first, then to the shop, but only if a shop instance
        // exists.
        GoogleApiProviderBase.onActivityResult(this, requestCode, resultCode, data, null);

        if (InAppShop.getInstance() != null)
            InAppShop.getInstance().onShopActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GoogleApiProviderBase.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

        if (permissionsGrantedRunnable != null) {
            permissionsGrantedRunnable.run();
            permissionsGrantedRunnable = null;
        }
    }

    /**
     * Refreshes the options menu, the title subtitle and its listeners, and the apps and version
     * cards. It dereferences appsCard and versionCard, so setContent must have run.
     */
    protected void onUpdateLicensed() {
        invalidateOptionsMenu();
        setVersionSubtitle();
        appsCard.update(this);
        versionCard.update(this);
    }

    /**
     * The placement string is passed to the shop unchanged. Nothing happens if no shop instance
     * exists.
     */
    public void showShop(String placement) {
        if (InAppShop.getInstance() != null)
            InAppShop.getInstance().showShop(this, placement);
    }

    protected void showShopFromFullVersionButton() {
        showShop("fullVersionButton");
    }

    protected void showShopFromBundleButton() {
        showShop("bundleButton");
    }

    protected boolean isFullVersion() {
        return LicenseState.isFullVersion(this);
    }

    protected boolean isSingleFullVersion() {
        return LicenseState.isSingleFullVersion(this);
    }

    /**
     * Adds an always-visible icon to the drawer toolbar menu, so it requires drawer mode.
     * Returning true marks the click as handled.
     */
    protected void addDrawerAction(int icon, int title, final Runnable action) {
        MenuItem item = drawerToolbar.getMenu().add(title);
        item.setIcon(icon).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                action.run();
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Replaces the button's icon and listener and makes it visible; it can be called again to swap
     * the action.
     */
    protected void addFloatingButton(int icon, View.OnClickListener action) {
        primaryButton.show(icon, action);
    }

    /**
     * Shows a two-row list dialog; tapping a row opens that community page in a viewer app.
     */
    protected void showCommunities() {
        ModalDialog dialog = new ModalDialog() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                ListView list = new ListView (CompanionAppActivityBase.this);
                list.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        // The count must match the cases in getView and onItemClick, which handle
                        // only positions 0 and 1.
                        return 2;
                    }

                    @Override
                    public Object getItem(int i) {
                        return i;
                    }

                    @Override
                    public long getItemId(int i) {
                        return i;
                    }

                    @Override
                    public View getView(int i, View convertView, ViewGroup parent) {
                        // Recycled rows are reused. Every row sets both its text and its icon, so
                        // no stale content remains.
                        if (convertView == null)
                            convertView = LayoutInflater.from(CompanionAppActivityBase.this).inflate(R.layout.dialog_community_entry, null);

                        TextView text = convertView.findViewById(R.id.communityName);
                        ImageView image = convertView.findViewById(R.id.communityIcon);

                        switch (i) {
                            case 0:
                                text.setText(R.string.community_discourse);
                                image.setImageResource(R.drawable.community_discourse);
                                break;
                            case 1:
                                text.setText(R.string.community_facebook);
                                image.setImageResource(R.drawable.community_facebook);
                                break;
                        }

                        return convertView;
                    }
                });

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                Intent d = new Intent(Intent.ACTION_VIEW);
                                d.setData(Uri.parse("https://community.example"));
                                // With NO_HISTORY the opened page is not kept in the back stack
                                // after leaving it, and NEW_DOCUMENT opens it as its own task in
                                // recents.
                                d.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                CompanionAppActivityBase.this.startActivity(d);
                                break;
                            case 1:
                                Intent fb = new Intent(Intent.ACTION_VIEW);
                                fb.setData(Uri.parse("https://www.facebook.com/examplepage/"));
                                fb.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                CompanionAppActivityBase.this.startActivity(fb);
                                break;
                        }
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(list);
                return builder.create();
            }
        };
        dialog.show(this);
    }
}
