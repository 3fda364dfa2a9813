// Stand-in for the support library's MediaRouter (mediarouter-v7): no media route provider exists
// here, so the only route is the phone's own default route, which no cast selector matches.
package android.support.v7.media;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;

    private final RouteInfo defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone");
    private final List<RouteInfo> routes = Collections.singletonList(defaultRoute);
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<>();
    private RouteInfo selectedRoute = defaultRoute;

    private MediaRouter() {
    }

    /**
     * The context is ignored in this stub; the support library throws on a null one.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Flags ask for discovery; with no route provider there is nothing to discover. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * A null route is not refused in this stub; the support library throws
     * IllegalArgumentException.
     */
    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        unselect(0);
        selectedRoute = route;
        for (Callback callback : callbacksFor(route)) {
            callback.onRouteSelected(this, route);
        }
    }

    /** Falls back to the default route; the reason is not kept. */
    public void unselect(int reason) {
        RouteInfo old = selectedRoute;
        if (old == defaultRoute) {
            return;
        }
        selectedRoute = defaultRoute;
        for (Callback callback : callbacksFor(old)) {
            callback.onRouteUnselected(this, old);
        }
    }

    private List<Callback> callbacksFor(RouteInfo route) {
        List<Callback> list = new ArrayList<>();
        for (Map.Entry<Callback, MediaRouteSelector> e : callbacks.entrySet()) {
            if (e.getValue().matchesControlFilters(route.getControlFilters())) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final List<IntentFilter> controlFilters = new ArrayList<>();
        private final Bundle extras = new Bundle();

        RouteInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<IntentFilter> getControlFilters() {
            return controlFilters;
        }

        public Bundle getExtras() {
            return extras;
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }
}
