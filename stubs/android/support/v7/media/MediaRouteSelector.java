// Stand-in for the support library's MediaRouteSelector (mediarouter-v7): the control categories
// a route must offer to be of interest.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> categories;

    private MediaRouteSelector(List<String> categories) {
        this.categories = categories;
    }

    /** True if one of the filters names one of this selector's categories. */
    public boolean matchesControlFilters(List<IntentFilter> filters) {
        for (IntentFilter filter : filters) {
            for (String category : categories) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
