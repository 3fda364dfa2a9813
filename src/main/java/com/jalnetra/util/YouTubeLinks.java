/*
 * Extracts a YouTube video id from a URL string by switching on the URI path. /watch uses the v
 * parameter, and /watch_videos uses the first of the comma-separated video_ids. /attribution_link
 * unwraps its u parameter into a youtube.com URL and applies the same two rules. Any other path on
 * a URL without a query is taken as the id itself. Any exception yields null, which
 * isYouTubeVideoUrl reads as "not a video".
 */
package com.jalnetra.util;

import android.net.Uri;

public class YouTubeLinks
{
    public static boolean isYouTubeUrl(String url)
    {
        // Substring test on the whole string rather than on the parsed host; getYouTubeVideoId
        // does the actual parsing.
        return url.contains(".youtube.") || url.contains("youtu.be");
    }

    public static boolean isYouTubeVideoUrl(String url)
    {
        return getYouTubeVideoId(url) != null;
    }

    public static String getYouTubeVideoId(String url)
    {
        try
        {
            if (isYouTubeUrl(url))
            {
                Uri uri = Uri.parse(url);
                String idx = null;
                // A switch on a null String throws NullPointerException, so a URL without a path
                // ends in the catch below and returns null.
                switch (uri.getPath())
                {
                    case "/attribution_link":
                        idx = uri.getQueryParameter("u");
                        if (idx != null)
                        {
                            // u holds a path and query such as /watch?v=ID, so it is put after a
                            // fixed host and parsed again.
                            uri = Uri.parse("http://www.youtube.com" + idx);
                            switch (uri.getPath())
                            {
                                case "/watch":
                                    return uri.getQueryParameter("v");
                                case "/watch_videos":
                                    String videoIds = uri.getQueryParameter("video_ids");
                                    if (videoIds != null && videoIds.length() > 0)
                                    {
                                        // Example: video_ids=abc,def gives abc.
                                        return videoIds.split(",")[0];
                                    }
                                    break;
                            }
                        }
                        break;
                    case "/watch":
                        return uri.getQueryParameter("v");
                    case "/watch_videos":
                        String videoIds = uri.getQueryParameter("video_ids");
                        if (videoIds != null && videoIds.length() > 0)
                        {
                            return videoIds.split(",")[0];
                        }
                        break;
                    default:
                        // Short links without query carry the video id as the path
                        if (uri.getQueryParameterNames().size() == 0)
                        {
                            return uri.getPath().substring(1, uri.getPath().length());
                        }
                        break;
                }
            }
        }
        catch (Throwable t)
        {
        }
        return null;
    }
}
