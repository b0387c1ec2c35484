/*
 * Inflates the preference screen from XML and keeps each list preference's summary equal to its
 * selected entry. It listens to the default shared preferences only between onResume and onPause.
 */
package com.mivorio.dev603083.app835271;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        if (prefs != null)
        {
            // Unregistering here, paired with registering in onResume, stops change callbacks from
            // reaching a paused fragment.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Set on resume because the listener only reports changes made after it is registered.
        playModePreference.setSummary(playModePreference.getEntry().toString());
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
        // Every list preference on this screen gets its summary refreshed, not only the play mode
        // one. A key that is not on this screen gives null and is ignored.
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference)
        {
            final ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
