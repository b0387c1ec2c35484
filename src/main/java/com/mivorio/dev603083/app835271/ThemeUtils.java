package com.mivorio.dev603083.app835271;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads the theme's attributes. */
public class ThemeUtils {
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Returns 0 when the attribute is unset, and also when it holds a literal value rather
        // than a resource reference.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static String resolveThemeValue(Context context, int resId) {
        return context.getResources().getResourceEntryName(resId);
    }

    /** The text colour that reads on a toolbar of that theme. */
    public static int getColor(String toolbarTheme) {
        // Any theme name containing "Dark" gets white. Every other name, and null, gets black with
        // alpha 0xde.
        return toolbarTheme != null && toolbarTheme.contains("Dark") ? Color.WHITE : 0xde000000;
    }
}
