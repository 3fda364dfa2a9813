/*
 * The watch application is tested against an example phone app built beside it, and each test
 * pairs the two before the watch asks for anything. Each test calls a watch-side feature, then
 * idles the main looper until its asynchronous effect shows up on the watch: a licence flag, a
 * started activity or a cached file.
 */
package com.jalnetra.wearlibrary.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.jalnetra.MainLooper;
import com.jalnetra.util.ShareFileProvider;
import com.jalnetra.wearbrowser.NewProcessApplication;
import com.jalnetra.wearlibrary.phone.example.ExamplePhoneApp;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneDataStream;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

// The watch app and the phone library in one process, joined through the data layer stand-in
// (the phone's connectivity answer runs in wearlibrary.wear.features.StatusTest, its HTTP
// bridge in HttpBridgeTest).
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class PhoneProtocolTest {
    private Application watch;

    @Before
    public void startWatch() {
        // This is the NewProcessApplication named in @Config, fetched again before each test.
        watch = RuntimeEnvironment.getApplication();
    }

    @Test
    public void licenseQueryGetsPhoneLicence() throws Exception {
        // The phone is built but not paired yet, so whatever it pushes now cannot reach the watch.
        ExamplePhoneApp phone = ExamplePhoneApp.besideWatch(watch);
        // paid on the phone before pairing: its own push reaches no watch, so the watch has to ask
        com.jalnetra.wearlibrary.phone.features.LicenseState.updateLicenseState(phone, true, false);
        // This precondition shows that the later full version can only come from the query below.
        assertFalse(LicenseState.isFullVersion(watch));
        phone.pair();
        LicenseState.queryLicenseState(watch);
        // The reply arrives through the looper, so the test idles until the watch flag turns true.
        MainLooper.idleUntil(() -> LicenseState.isFullVersion(watch));
    }

    @Test
    public void urlFromWatchOpensOnPhone() throws Exception {
        ExamplePhoneApp.besideWatch(watch).pair();
        // The phone's startActivity is recorded on the watch application's shadow, because both
        // sides share one process.
        PhoneIntents.openUrl(watch, "https://example.com/page");
        // Peek leaves the intent queued, so that getNextStartedActivity below still returns it.
        MainLooper.idleUntil(() -> shadowOf(watch).peekNextStartedActivity() != null);
        Intent intent = shadowOf(watch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/page"), intent.getData());
    }

    @Test
    public void watchFileOpensOnPhoneWhereItsUriPoints() throws Exception {
        ExamplePhoneApp.besideWatch(watch).pair();
        File file = new File(watch.getFilesDir(), "share/note.txt");
        // The share directory has to exist before Files.write, which does not create parent
        // directories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "note".getBytes());
        // This URI is compared unchanged with what the phone finally opens.
        Uri uri = ShareFileProvider.getUriForFile(watch, file);
        PhoneIntents.openOnPhone(watch, uri);
        MainLooper.idleUntil(() -> shadowOf(watch).peekNextStartedActivity() != null);
        // the phone stores the bytes and opens its own URI for them: the same as the watch's
        assertEquals(uri, shadowOf(watch).getNextStartedActivity().getData());
    }

    @Test
    public void watchLoadsAStreamThePhoneProvides() throws Exception {
        ExamplePhoneApp phone = ExamplePhoneApp.besideWatch(watch).pair();
        // The provider is registered for Integer selectors, so the autoboxed 7 below matches it.
        com.jalnetra.wearlibrary.phone.features.PhoneDataStream.register(phone, Integer.class,
                new com.jalnetra.wearlibrary.phone.features.PhoneDataStream.PhoneDataStreamProvider<Integer>() {
                    @Override
                    public InputStream getStream(Integer selector) {
                        return new ByteArrayInputStream(("page " + selector).getBytes());
                    }

                    @Override
                    public long getLength(Integer selector) {
                        // The length equals the byte count only because the text is ASCII: "page
                        // 7" gives 6.
                        return ("page " + selector).length();
                    }
                });
        PhoneDataStream.load(watch, 7);
        MainLooper.idleUntil(() -> PhoneDataStream.isLoaded(watch, 7));
        // The content checked is that of the file the watch cached for selector 7.
        assertEquals("page 7", new String(Files.readAllBytes(PhoneDataStream.getFile(watch, 7).toPath())));
    }
}
