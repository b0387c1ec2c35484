package com.mivorio.dev603083.app835271;

import android.content.SharedPreferences;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

/**
 * Shows the preferences and keeps the play-mode entry's summary matching its selected value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        if (this.a_4 == null) {
            // The preference manager only exists after super.onCreate, so calling this earlier is
            // refused.
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = this.a_4.a(this.d_3, this.b());
            final PreferenceManager manager = this.a_4;
            boolean changedPathways = false;

            if (screen != manager.c) {
                if (manager.c != null) {
                    manager.c.l();
                }

                manager.c = screen;
                changedPathways = true;
            }

            if (changedPathways && screen != null) {
                this.b = true;
                // At most one message 1 is kept queued, so repeated screen changes do not pile up
                // work on the handler.
                if (this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

            // Looked up here so onResume can refresh its summary; onResume assumes the key is
            // present and the lookup returned a preference.
            playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        if (prefs != null)
        {
            // Unregistered on pause and registered on resume, so changes are only tracked while
            // the fragment is visible.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key)
    {
        // Only list preferences have their summary refreshed; changes to other keys are ignored.
        final Preference pref = a(key);
        if (pref instanceof ListPreference)
        {
            final ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
