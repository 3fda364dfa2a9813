/*
 * Recognizes YouTube links by host text and pulls out a video id from watch, watch_videos or
 * attribution_link URLs.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.net.Uri;

public class YouTubeLinks {

	public static boolean isYouTubeUrl(String url) {
		return url.contains(".youtube.") || url.contains("youtu.be");
	}

	public static boolean isYouTubeVideoUrl(String url) {
		return getYouTubeVideoId(url) != null;
	}

	public static String getYouTubeVideoId(String urlstr) {
		// Any failure, such as a URL with no path making the switch throw, yields null.
		try {
			if (isYouTubeUrl(urlstr)) {
				Uri url = Uri.parse(urlstr);
				String path = url.getPath();
				switch (path) {
					case "/attribution_link":
						// The u parameter holds a path and query, which is joined to the
						// youtube.com host and checked again.
						urlstr = url.getQueryParameter("u");
						if (urlstr != null) {
							url = Uri.parse("http://www.youtube.com" + urlstr);
							path = url.getPath();
							switch (path) {
								case "/watch":
									return url.getQueryParameter("v");
								case "/watch_videos":
									String list = url.getQueryParameter("video_ids");
									if (list != null && list.length() > 0) {
										// Only the first id of a comma-separated list is returned.
										String[] ids = list.split(",");
										return ids[0];
									}
							}
						}
						break;
					case "/watch":
						return url.getQueryParameter("v");
					case "/watch_videos":
						String list = url.getQueryParameter("video_ids");
						if (list != null && list.length() > 0) {
							String[] ids = list.split(",");
							return ids[0];
						}
						break;
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}
		
}
