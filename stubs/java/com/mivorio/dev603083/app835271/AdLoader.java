// Stand-in for the ad network, which is not part of this project: no ad is ever shown.
package com.mivorio.dev603083.app835271;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    /** Leaves the ad slot empty. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    /** Starts the screen at once, with no ad before it. */
    public static void startWithAd(Activity activity, ActivityStarter starter) {
        starter.start();
    }

    public static void reload() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
