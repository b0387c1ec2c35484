/*
 * Launches one launcher activity under Robolectric with native graphics, then prints its title and
 * the visible text of its view tree and renders it to a 480 by 800 PNG. The screen comes from the
 * screen system property, or else from the first entry of the activity_000_classes array. It is
 * matched against the end of each launcher activity's class name and built through its full
 * lifecycle, and a Device object is run before the views are read. print walks the decor view
 * depth first and prints WebView page text from the asset file the view loaded, non-empty TextView
 * text, and the children of other view groups.
 */
package com.mivorio.dev603083.app835271;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts one launcher screen as the device would: mvn -q test -Dtest=Start -Dscreen=Website621044.
 * Prints its title and text and writes target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen",
                context.getResources().getStringArray(R.array.activity_000_classes)[0]);
        // The device's media part: Robolectric plays nothing, so every source gets a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Device device = new Device();
        Intent launcher = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            // Matching on "." plus the screen name means Website621044 matches a class ending in
            // .Website621044 but not one ending in .XWebsite621044; if several entries match, the
            // last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(context, info.activityInfo.name);
            }
        }
        if (launcher == null) {
            throw new IllegalArgumentException("No launcher screen " + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the view tree exists
        // before it is printed.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        device.run();
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Measure and layout must run before draw, so every view has its bounds at the bitmap's
        // fixed 480 by 800 size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + screen + ".png");
    }

    /**
     * Hidden views, whether INVISIBLE or GONE, are skipped with their whole subtree. A WebView is
     * tested before ViewGroup, so its own children are never walked.
     */
    private static void print(View view) throws Exception {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("Page: " + url);
            String asset = "file:///android_asset/";
            if (url != null && url.startsWith(asset)) {
                try (InputStream in = view.getContext().getAssets().open(url.substring(asset.length()))) {
                    // The \A delimiter makes the Scanner return the whole stream as one token.
                    // Tags are then replaced by spaces and runs of whitespace are collapsed, so
                    // "<p>Hi</p>\n<p>there</p>" prints "Hi there".
                    System.out.println(new Scanner(in, "UTF-8").useDelimiter("\\A").next()
                            .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                }
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
