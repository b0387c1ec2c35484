/*
 * Two Robolectric tests: one drives the preferences screen through its action bar, its play-mode
 * list and the Up button, and one checks that the single Glide module declared in the manifest
 * asks for ARGB_8888 decoding.
 */
package com.mivorio.dev603083.app835271;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.preference.ListPreference;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void storesTheChosenPlayModeAndUpCloses() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs the tasks posted to the main looper during setup, so anything the screen posts has
        // finished before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Preferences", activity.getSupportActionBar().getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // Before any choice, the list's summary and the value read back by getDefaultPlayMode both
        // give Stream.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // setValue writes the value through to the stored preferences, so getDefaultPlayMode reads
        // DOWNLOAD at once with no separate save step.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // Simulates a tap on the Up arrow; the activity must finish itself rather than open
        // another screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void glideReadsTheModuleFromTheManifest() {
        // ManifestParser builds a module for each module entry in the app's manifest metadata;
        // exactly one is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        final DecodeFormat[] chosen = new DecodeFormat[1];
        // An anonymous GlideBuilder subclass records the format passed to setDecodeFormat, so the
        // module's choice can be read back; returning this keeps chained setter calls working.
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                chosen[0] = format;
                return this;
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, chosen[0]);
    }
}
