/*
 * Maps a Context's class to its index in the activity_000_classes string array, and turns such an
 * index into a screen title.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;

import java.util.Arrays;

/** Finds a screen among the app's top-level screens and its title. */
public class ThemeResolver {
    public static int resolve(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Matches on simple class names and gives -1 when the context's class is not listed.
        return Arrays.asList(classes).indexOf(context.getClass().getSimpleName());
    }

    /**
     * A negative index falls back to the app name. Otherwise the title is the string resource
     * named after the class with "_activity_title" appended, looked up by name at runtime.
     */
    public static String getName(Context context, int index) {
        if (index < 0) {
            return context.getString(R.string.app_name);
        }
        String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        return context.getString(context.getResources().getIdentifier(
                name + "_activity_title", "string", context.getPackageName()));
    }
}
