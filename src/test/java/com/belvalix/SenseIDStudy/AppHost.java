/*
 * Walks the app's first screens from a fresh install under Robolectric and prints what each one
 * shows, so the app can be looked at without a device. start() launches MainActivity, then takes
 * the next activity the current one started and builds it from that intent. It stops when no
 * activity was started or after five screens. print() walks each window's view tree depth first
 * and prints page text, non-empty text views and described leaf views.
 */
package com.belvalix.SenseIDStudy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Starts the app in its host: launches the launcher activity under Robolectric as a fresh install,
 * follows the screens it opens and prints the visible texts of each (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // The cap of five bounds the walk even if screens keep starting one another.
        for (int screens = 0; activity != null && screens < 5; screens++) {
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            print(activity, activity.getWindow().getDecorView());
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = null;
            if (next != null && next.getComponent() != null) {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                // Building from the captured intent carries its extras, so each screen starts as
                // the previous one asked.
                activity = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
            }
        }
    }

    private static void print(Activity activity, View view) throws Exception {
        // A view that is not VISIBLE hides its whole subtree, so returning here also skips its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("[page " + url + "]");
            if (url != null && url.startsWith("file:///android_asset/")) {
                try (InputStream in = activity.getAssets().open(url.substring(22))) {
                    String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    // Drops the head, then every tag, then leading whitespace on each line,
                    // leaving roughly the text the page shows.
                    System.out.println(html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", "")
                            .replaceAll("(?m)^\\s+", "").trim());
                }
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons extend TextView, so a labelled button prints here as its text; only other
            // leaf views fall through to the content description branch.
            System.out.println(((TextView) view).getText());
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            System.out.println("[button " + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
