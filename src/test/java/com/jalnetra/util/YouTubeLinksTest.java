package com.jalnetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Video ids from YouTube links, and links that are not videos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YouTubeLinksTest {

    @Test
    public void videoIdComesFromEachLinkForm() {
        assertEquals("abc123", YouTubeLinks.getYouTubeVideoId("https://www.youtube.com/watch?v=abc123"));
        assertEquals("abc123", YouTubeLinks.getYouTubeVideoId("https://youtu.be/abc123"));
        // A list of several videos yields the first id.
        assertEquals("first", YouTubeLinks.getYouTubeVideoId(
                "https://m.youtube.com/watch_videos?video_ids=first,second"));
        // The watch URL is carried percent-encoded in the u parameter and is decoded before the id
        // is read.
        assertEquals("abc123", YouTubeLinks.getYouTubeVideoId(
                "https://www.youtube.com/attribution_link?u=%2Fwatch%3Fv%3Dabc123%26feature%3Dshare"));
    }

    @Test
    public void otherPagesAreNoVideos() {
        // The host decides: a watch path on another site is not a video.
        assertFalse(YouTubeLinks.isYouTubeVideoUrl("https://www.google.com/watch?v=abc123"));
        // A YouTube page that is not a video gives no id.
        assertNull(YouTubeLinks.getYouTubeVideoId("https://www.youtube.com/results?search_query=x"));
    }
}
