package com.jalnetra.wearlibrary.wear.activities;

import static com.jalnetra.Screens.find;
import static com.jalnetra.Screens.next;
import static com.jalnetra.Screens.result;
import static com.jalnetra.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnetra.wearbrowser.NewProcessApplication;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.WearIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;

// The library's pickers, opened through their show(...) calls from a caller's screen, return what the user taps.
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class, qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class PickerScreensTest {
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void datePickerReturnsTheTappedDay() throws Exception {
        // GregorianCalendar months start at 0: 4 is May, so this is 2024-05-14. It shows as
        // "2024-05-14" with this pattern.
        DatePickerActivity.show(caller, 1, new GregorianCalendar(2024, 4, 14), "yyyy-MM-dd");
        Activity picker = next();
        // Runs 200 ms of queued main-looper work before the grid's children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class, null);
        // The adapter's class is not accessible here. getMethod finds the public method, but
        // invoking it needs setAccessible.
        Method positionOf = grid.getAdapter().getClass().getMethod("getPositionOfDate", GregorianCalendar.class);
        positionOf.setAccessible(true);
        int position = (Integer) positionOf.invoke(grid.getAdapter(), new GregorianCalendar(2024, 4, 15));
        // A grid only has children for visible cells. Position 20 with first visible 7 is child
        // 13.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        assertNotNull(find(picker.getWindow().getDecorView(), TextView.class, "2024-05-15"));
        // The result is read after a second of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new GregorianCalendar(2024, 4, 15), result(picker).getSerializableExtra(DatePickerActivity.EXTRA_DATE));
    }

    @Test
    public void timePickerReturnsTheTappedHourAndMinute() throws Exception {
        // 14:37 on 2024-05-14. Tapping 16 and then 45 must give 16:45 on the same day.
        TimePickerActivity.show(caller, 2, new GregorianCalendar(2024, 4, 14, 14, 37));
        Activity picker = next();
        tap(picker, "16");
        tap(picker, "45");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new GregorianCalendar(2024, 4, 14, 16, 45), result(picker).getSerializableExtra(TimePickerActivity.EXTRA_DATE));
    }

    @Test
    public void numberAndValuePickersReturnTheTappedRow() throws Exception {
        NumberPickerActivity.show(caller, 99, 0, 250, 3);
        Activity numbers = next();
        // Values come in groups of a hundred. Tapping "100…199" opens that group, and "150" then
        // picks the value.
        tap(numbers, "100…199");
        tap(numbers, "150");
        assertEquals(150, result(numbers).getIntExtra(NumberPickerActivity.EXTRA_CURRENT, 0));

        // Keys and labels are separate lists. Tapping the label "Gamma" must return its key "c".
        ValuePickerActivity.show(caller, 4, "b", Arrays.asList("a", "b", "c"), Arrays.asList("Alpha", "Beta", "Gamma"), R.drawable.action_check);
        Activity values = next();
        tap(values, "Gamma");
        assertEquals("c", result(values).getStringExtra(ValuePickerActivity.EXTRA_VALUE));
    }

    @Test
    public void textInputReturnsTheTypedText() throws Exception {
        TextInputActivity.queryText(caller, R.string.search, R.string.ok, 0, 5);
        Activity input = next();
        // Tapping the prompt opens the text field.
        tap(input, input.getString(R.string.search));
        find(input.getWindow().getDecorView(), EditText.class, null).setText("hello watch");
        tap(input, input.getString(R.string.ok));
        assertEquals("hello watch", result(input).getStringExtra(TextInputActivity.EXTRA_TEXT));
    }

    @Test
    public void pickHandsOnThePhotoPickersResult() throws Exception {
        WearIntents.showPickActivityChooser(caller, 6, "image/*");
        Activity pick = next();
        tap(pick, pick.getString(R.string.pick_photo));
        Intent photos = shadowOf(pick).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, photos.getAction());
        assertEquals("image/*", photos.getType());
        // Stands in for the photo app's answer. The pick screen must pass its data on unchanged.
        shadowOf(pick).receiveResult(photos, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        assertEquals("content://photos/1", result(pick).getDataString());
    }
}
