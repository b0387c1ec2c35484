package com.mivorio.dev603083.app835271;

import android.net.Uri;

public class IntentFactory {
    /** The Uri to launch; the number is opaque and not decoded. */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The Uri another app gets; web links go unchanged. */
    public static Uri toExternalUri(Uri uri) {
        // Every Uri comes back as given, web link or not.
        return uri;
    }
}
