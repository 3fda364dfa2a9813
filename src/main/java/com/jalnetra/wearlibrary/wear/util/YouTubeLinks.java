/*
 * Recognizes YouTube links by substring and extracts a video id from watch, watch_videos and
 * attribution links, where an attribution link carries its real watch path in the u parameter.
 * isYouTubeVideoUrl is true exactly when getYouTubeVideoId finds an id.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.net.Uri;

public class YouTubeLinks {

    public static boolean isYouTubeUrl(String URL) {
        // A plain substring test. Any string containing either fragment passes, wherever the
        // fragment appears.
        return URL.contains(".youtube.") || URL.contains("youtu.be");
    }

    public static boolean isYouTubeVideoUrl(String URL) {
        return getYouTubeVideoId(URL) != null;
    }

    /*
     * Returns the video id of a YouTube watch, watch_videos or attribution link, or null.
     */
    public static String getYouTubeVideoId(String URL) {
        // Any exception thrown below, including the switch on a null path, is swallowed and ends
        // in the null return.
        try {
            if (isYouTubeUrl(URL)) {

                // link looks like this
                // https://www.youtube.com/attribution_link?a=RXgzZKwF-3k&u=/watch%3Fv%3DpBad0XIHf4g%26feature%3Dshare
                Uri uri = Uri.parse(URL);
                switch(uri.getPath()) {
                    case "/watch":
                        return uri.getQueryParameter("v");

                    case "/attribution_link": {
                        String link = uri.getQueryParameter("u");
                        // The u parameter holds only a path and query, so a host is prefixed to
                        // make a full URL. getQueryParameter has already decoded the %3F, %3D and
                        // %26 escapes back into ?, = and &.
                        if (link != null && (link = "http://www.youtube.com"+link) != null) {

                            // link looks like this
                            // http://www.youtube.com/watch?v=pBad0XIHf4g&feature=share
                            uri = Uri.parse(link);
                            switch(uri.getPath()) {
                                case "/watch":
                                    return uri.getQueryParameter("v");

                                case "/watch_videos":
                                    String idstr = uri.getQueryParameter("video_ids");
                                    if (idstr != null && idstr.length() > 0) {
                                        // Only the first id of a comma-separated list is returned,
                                        // so video_ids=a,b,c gives a.
                                        return idstr.split(",")[0];
                                    }
                            }
                        }
                    }
                    // Keeps an attribution link without a usable inner id from falling into the
                    // watch_videos case. It then returns null.
                    break;

                    case "/watch_videos":
                        String idstr = uri.getQueryParameter("video_ids");
                        if (idstr != null && idstr.length() > 0) {
                            return idstr.split(",")[0];
                        }
                }
            }
        } catch (Throwable t) {
        }
        return null;
    }

}
