/*
 * Shows the app's settings screen by putting PodcastPreferencesFragment into the layout's content
 * container and using the layout's toolbar, if present, as the action bar, whose up arrow closes
 * the screen. A static helper reads the stored default play mode for other code.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    public static PlayMode getDefaultPlayMode(final Context context)
    {
        // STREAM is used when no value is stored. valueOf throws IllegalArgumentException if the
        // stored string names no PlayMode constant.
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
        {
            String playModeValue = prefs.getString("DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(playModeValue);
        }
        return playMode;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so the container holds a single fragment even when onCreate
        // runs again after re-creation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, the theme's own action bar, if any, is configured below
        // instead.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // The up arrow finishes this screen instead of navigating to a declared parent.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // AdLoader is notified on every stop of this screen.
        AdLoader.onActivityStop(this);
    }
}
