// Stand-in for the Wear support library's DefaultOffsettingHelper: rows move inward along a round screen's edge.
package android.support.wearable.view;

import android.view.View;

public class DefaultOffsettingHelper extends WearableRecyclerView.OffsettingHelper {
    @Override
    public void updateChild(View child, WearableRecyclerView parent) {
        // The screen is a circle of the parent's half height; a row's left edge follows it.
        float radius = parent.getHeight() / 2f;
        float dy = child.getTop() + child.getHeight() / 2f - radius;
        child.setTranslationX(radius - (float) Math.sqrt(Math.max(0f, radius * radius - dy * dy)));
    }
}
