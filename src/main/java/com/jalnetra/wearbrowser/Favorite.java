/*
 * Models one page entry, made of a url, a title and a source tag, and converts lists of entries to
 * and from a flat form in which each entry fills three consecutive slots: url, title, source.
 * serializeFavorites and deserializeFavorites are inverses over arrays, and the String variants
 * join or split those arrays on newlines. makeUnique and getIcon work on an existing list or a
 * single entry.
 */
package com.jalnetra.wearbrowser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Favorite {
    public String title;
    public String url;
    public String source;
    /**
     * The parameter order is url, title, source, which differs from the order the fields are
     * declared in.
     */
    public Favorite(String url, String title, String source) {
        this.title = title;
        this.url = url;
        this.source = source;
    }

    public static String[] serializeFavorites(List<Favorite> list) {
        List<String> result = new ArrayList<>();
        for (Favorite item : list) {
            result.add(item.url);
            result.add(item.title);
            result.add(item.source);
        }
        return result.toArray(new String[result.size()]);
    }

    public static List<Favorite> deserializeFavorites(String[] data) {
        List<Favorite> list = new ArrayList<>();
        // The array length must be a multiple of three; with 4 elements, the pass at i=3 reads
        // data[4] and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i+=3) {
            Favorite item = new Favorite(data[i], data[i+1], data[i+2]);
            list.add(item);
        }
        return list;
    }

    public static List<Favorite> deserializeFavoritesString(String data) {
        // The empty case is returned early because "".split gives [""], and deserializing that one
        // element would index past its end; no field may contain a newline, or the triples lose
        // their alignment.
        if (data.isEmpty()) return new ArrayList<>();
        String[] items = data.split("\n");
        return deserializeFavorites(items);
    }

    public static String serializeFavoritesString(List<Favorite> favorites) {
        String[] items = serializeFavorites(favorites);
        return TextUtils.join("\n", items);
    }

    public int getIcon() {
        int icon = R.drawable.browser;
        // source must be non-null, since a switch on a null String throws NullPointerException;
        // unknown tags fall to default and return 0 rather than the initial browser icon.
        switch (source) {
            case "Chrome": icon = R.drawable.chrome; break;
            case "Bookmark": icon = R.drawable.bookmark_item; break;
            case "WIB":
            case "Open": icon = R.drawable.browser; break;
            default: icon = 0;
        }
        return icon;
    }

    public boolean isWibBookmark() {
        return "Bookmark".equals(source);
    }

    /**
     * Keeps the first entry for each url and preserves order, so [A(u1), B(u2), C(u1)] becomes [A,
     * B].
     */
    public static List<Favorite> makeUnique(List<Favorite> list) {
        List<Favorite> result = new ArrayList<Favorite>();
        Set<String> set = new HashSet();
        for (Favorite fav : list) {
            if (!set.contains(fav.url)) {
                result.add(fav);
                set.add(fav.url);
            }
        }
        return result;
    }
}
