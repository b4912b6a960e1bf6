/*
 * Gates the app behind a privacy acceptance stored as one boolean in the default
 * SharedPreferences. On create, a stored true sends the user straight to MainActivity. Otherwise
 * the screen shows bundled HTML privacy text with two buttons. Accepting opens
 * ActivityEsignLiveConsent and saves the flag, so later launches skip this screen; declining only
 * shows a message and saves nothing.
 */
package com.belvalix.SenseIDStudy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

public class MainActivityPrivacy extends AppCompatActivity {

    private static FloatingActionButton fab;
    private static FloatingActionButton fab_decline;

    /**
     * Static, so every instance shares it; only the accept handler sets it, and setPrivacyStatus
     * stores whatever value it holds at that moment.
     */
    private static boolean privacy_status = false; // default value
    private static  String PRIVACY_STATUS = "PRIVACY_STATUS";


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Here i will check if the user has accepted the privacy for the app
        Log.i("VCMainActivityPrivacy", "OnCreate:" );

        // Once the user has accepted, go straight to MainActivity. No layout is set in that
        // branch, so the screen closes.
        if(getPrivacyStatus(this)){

            Intent mainactivityIntent = new Intent(this, MainActivity.class);
            startActivity(mainactivityIntent);
            finish();
            return;


        }else {
            setContentView(R.layout.activity_main_privacy);

            WebView privacyWebView = (WebView) findViewById(R.id.privacyWebView);

            // Loads the privacy text from the app's own assets folder rather than over the
            // network.
            privacyWebView.loadUrl("file:///android_asset/contextual_privacy.htm");

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {

                    Context context = view.getContext();
                    Intent esignIntent =
                            new Intent(getApplicationContext(), ActivityEsignLiveConsent.class);
                    startActivity(esignIntent);

                    // The flag is saved after the consent activity starts; this screen is not
                    // finished, so going back from the consent screen returns here.
                    privacy_status = true;
                    setPrivacyStatus(context);

                }
            });

            fab_decline = (FloatingActionButton) findViewById(R.id.fab_decline);

            fab_decline.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Nothing is stored, so the privacy screen appears again on the next launch.
                    Snackbar snackbar = Snackbar.make(view,
                            "There is no data collection. You can close the application....",
                            Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            });
        }
    }


    public static boolean getPrivacyStatus(Context ctxt)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        // A missing key reads as false, so on first run the privacy text is shown.
        boolean status = sharedPref.getBoolean(PRIVACY_STATUS,false);
        return status;

    }

    public static void setPrivacyStatus(Context ctxt)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PRIVACY_STATUS,privacy_status);
        // commit writes synchronously, so the stored flag is in place before the click handler
        // returns.
        editor.commit();
    }




}
