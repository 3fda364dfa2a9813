package com.jalnetra.wearlibrary.wear.activities;

import static com.jalnetra.Screens.find;
import static com.jalnetra.Screens.next;
import static com.jalnetra.Screens.result;
import static com.jalnetra.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.wearbrowser.NewProcessApplication;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.views.FormImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

// Sound and vibration preference screens: a choice reaches the caller in the full version; the free one opens the shop.
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class, qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class PreferenceScreensTest {
    /**
     * One caller serves both tests; the preference screens are started from it and answer it.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void soundPreferenceReturnsTheChosenSoundInTheFullVersion() throws Exception {
        // Robolectric's ShadowMediaPlayer knows no media by default, so the provider gives a plain
        // MediaInfo for every sound the screens may play.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        // The key "sound" and the volume "66" given here are expected back unchanged in the
        // result.
        SoundPreferenceActivity.show(caller, 1, "sound", "volume", "beep", "66");
        Activity sound = next();
        tap(sound, "Beep");
        Activity sounds = next();
        tap(sounds, "Off");
        // Still the free version: delivering the sounds list's choice starts the shop instead of
        // taking it.
        shadowOf(sound).receiveResult(sounds.getIntent(), Activity.RESULT_OK, result(sounds));
        assertEquals(WearShopActivity.class.getName(), shadowOf(sound).getNextStartedActivity().getComponent().getClassName());

        // Full version from here, so the same result delivered again is taken.
        LicenseState.updateLicenseState(caller, true, false);
        shadowOf(sound).receiveResult(sounds.getIntent(), Activity.RESULT_OK, result(sounds));
        MainLooper.settle();
        assertNotNull(find(sound.getWindow().getDecorView(), TextView.class, "Off"));
        // Back closes the screen and returns the choice; the "Off" shown comes back as "off".
        sound.onBackPressed();
        Intent result = result(sound);
        assertEquals("off", result.getStringExtra(SoundPreferenceActivity.EXTRA_RESOURCE));
        assertEquals("sound", result.getStringExtra(SoundPreferenceActivity.EXTRA_RESOURCE_KEY));
        assertEquals("66", result.getStringExtra(SoundPreferenceActivity.EXTRA_VOLUME));
    }

    @Test
    public void vibratePreferenceReturnsARecordedPatternInTheFullVersion() throws Exception {
        VibratePreferenceActivity.show(caller, 2, "vibrate", "default");
        Activity vibrate = next();
        // RecyclerView makes views only for rows in sight, so the list is scrolled to position 5
        // before the tap.
        find(vibrate.getWindow().getDecorView(), RecyclerView.class, null).scrollToPosition(5);
        MainLooper.settle();
        tap(vibrate, "Record your own");
        Activity record = next();
        View pad = find(record.getWindow().getDecorView(), FormImageView.class, null);
        // One touch on the pad at (50, 50): down, then up at once.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 50, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
        // Three seconds of posted main-looper work run before saving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(record, "Save");
        // In the free version Save keeps the recorder open and starts the shop.
        assertFalse(record.isFinishing());
        assertEquals(WearShopActivity.class.getName(), shadowOf(record).getNextStartedActivity().getComponent().getClassName());

        LicenseState.updateLicenseState(caller, true, false);
        // Full version: the same recording saved again reaches the vibrate screen.
        tap(record, "Save");
        shadowOf(vibrate).receiveResult(record.getIntent(), Activity.RESULT_OK, result(record));
        Intent result = result(vibrate);
        assertEquals("vibrate", result.getStringExtra(VibratePreferenceActivity.EXTRA_KEY));
        // One touch gives two numbers, the first 0; the second depends on timing, so only its
        // digits are checked.
        assertTrue(result.getStringExtra(VibratePreferenceActivity.EXTRA_PATTERN).matches("0,\\d+"));
    }
}
