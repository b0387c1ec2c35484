/*
 * Starts activities from links. An internal link's host names an activity class in the app's
 * package, and its path is passed as the navigation-page extra. Other URLs open with ACTION_VIEW.
 */
package com.mivorio.dev603083.app835271;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class IntentHelper {
    /** Starts the app's screen that a mivorio: link names, with the page in its path. */
    public static boolean openInternalUrl(Activity activity, Uri uri) {
        ComponentName screen = new ComponentName(activity, activity.getPackageName() + "." + uri.getHost());
        // A URI with no path sends an empty page.
        String page = uri.getPath() == null ? "" : uri.getPath();
        try {
            // Looking the component up first turns an unknown host into a false return instead of
            // a failed launch.
            activity.getPackageManager().getActivityInfo(screen, 0);
            activity.startActivity(new Intent().setComponent(screen).putExtra(
                    "com.mivorio.dev603083.app835271.NAVIGATION_PAGE", page));
            return true;
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
