/*
 * Checks the first screen of a fresh install: MainActivity hands off to MainActivityPrivacy, which
 * must load the bundled policy page and show both its buttons.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensThePrivacyScreenWithItsPolicyAndBothButtons() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // MainActivity's first start records an intent for the privacy screen, which is then used
        // to build that activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivityPrivacy.class.getName(), next.getComponent().getClassName());

        MainActivityPrivacy privacy = Robolectric.buildActivity(MainActivityPrivacy.class, next).setup().get();
        WebView page = (WebView) privacy.findViewById(R.id.privacyWebView);
        assertEquals("file:///android_asset/contextual_privacy.htm", shadowOf(page).getLastLoadedUrl());
        // Besides the URL, the asset itself must exist and hold an h1 heading; the \A delimiter
        // reads the whole stream as one token.
        try (InputStream in = privacy.getAssets().open("contextual_privacy.htm")) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>"));
        }
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.fab_decline).getVisibility());
    }
}
