package com.mivorio.dev603083.app835271;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class UrlUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final List<String> LOCAL_SCHEMES = Arrays.asList("file", "about", "data", "javascript");

    /** A link to one of the app's own screens: mivorio://ScreenClass[/page]. */
    public static boolean isInternalUrl(Uri uri) {
        // A null scheme gives false.
        return "mivorio".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String formatUrl(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }

    /** The number whole, with the '#' that a parsed Uri would take for a fragment. */
    public static Uri toDialUri(Uri uri) {
        // Everything after "scheme:" is decoded, so "tel:*100%23" gives "*100#". fromParts encodes
        // it again.
        String number = Uri.decode(uri.toString().substring(uri.getScheme().length() + 1));
        return Uri.fromParts("tel", number, null);
    }

    /** Pages the WebView shows itself. */
    public static boolean isLocalUrl(Uri uri) {
        // Schemes must match exactly, and a null scheme gives false.
        return LOCAL_SCHEMES.contains(uri.getScheme());
    }
}
