package com.mivorio.dev603083.app835271;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the subclass's layout and makes its toolbar the action bar, with
 * the Up arrow when the manifest's parent screen can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            // With the toolbar enabled, the subclass's layout must hold a Toolbar with the id
            // toolbar.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        // Screens with the toolbar disabled may have no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /**
     * Returns show, whatever the framework call returns.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int toolbarSwatch, int bodyHighlightSwatch) {
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Tells once whether the manifest's parent of a screen is one of the screens it may go up to. */
    public static class ActivityHelper {
        private Boolean parentReachable;

        /**
         * The answer is worked out on the first call and cached. Later calls return it whatever
         * activity or variant they pass.
         */
        public boolean isParentReachable(MivorioActivity activity, String variant) {
            if (parentReachable == null) {
                String parent = NavUtils.getParentActivityName(activity);
                // The manifest parent is compared by simple class name: "com.example.MainActivity"
                // becomes "MainActivity". A screen with no parent is never reachable.
                parentReachable = parent != null && Arrays.asList(activity.getParentClassNamesArray())
                        .contains(parent.substring(parent.lastIndexOf('.') + 1));
            }
            return parentReachable;
        }
    }
}
