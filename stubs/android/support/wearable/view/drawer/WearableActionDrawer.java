// Stand-in for the Wear support library's WearableActionDrawer: a bottom drawer showing its menu's items as tappable rows.
package android.support.wearable.view.drawer;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class WearableActionDrawer extends FrameLayout {
    private final LinearLayout rows;
    private final MenuBuilder menu;

    public WearableActionDrawer(Context context) {
        this(context, null);
    }

    public WearableActionDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableActionDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rows);
        addView(scrollView);
        menu = new MenuBuilder(context) {
            @Override
            public void onItemsChanged(boolean structureChanged) {
                super.onItemsChanged(structureChanged);
                showItems();
            }
        };
    }

    public Menu getMenu() {
        return menu;
    }

    private void showItems() {
        rows.removeAllViews();
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(pad);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performItemAction(item, 0);
                }
            });
            rows.addView(row);
        }
    }

    // The height shown while peeking: the first row.
    int getPeekHeight() {
        return rows.getChildCount() > 0 ? rows.getChildAt(0).getHeight() : 0;
    }
}
