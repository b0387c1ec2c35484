/*
 * Holds an activity and an intent so that start() can launch that intent from that activity later,
 * in one call.
 */
package com.mivorio.dev603083.app835271;

import android.app.Activity;
import android.content.Intent;

public class ActivityStarter {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void start() {
        activity.startActivity(intent);
    }
}
