package com.jalnetra.wearbrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.jalnetra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app: Robolectric boots it through its manifest on a round watch
 * screen and opens the launcher screen, then (with -Durl=...) the browser on that URL.
 * Run: mvn -q test -Dtest=StartApp [-Durl=https://www.google.com/]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity start = show(launcher, "launcher");

        // Without -Durl, only the launcher is shown.
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) {
            WibBrowserActivity browser = (WibBrowserActivity) show(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url), start, WibBrowserActivity.class), "browser");
            System.out.println("Browser page: " + browser.getActiveBrowser().getPageUrl());
        }
    }

    /** Starts the activity, lets its loaders answer, prints its texts and saves a screenshot. */
    private static Activity show(Intent intent, String name) throws Exception {
        Activity activity = Screens.open(intent);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : Screens.texts(root)) {
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        }
        // createBitmap throws if the root has zero width or height, so the window must be laid out
        // by now.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Writing fails if target does not exist,
        // which Maven creates.
        File file = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
        return activity;
    }
}
