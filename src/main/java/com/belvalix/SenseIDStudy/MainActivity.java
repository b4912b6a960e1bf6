/*
 * Shows the main screen of a study app, but only after the user has accepted the privacy terms and
 * signed consent; until then it hands off to those screens and sets up nothing else. Once past
 * that gate, it starts the context module service. It then keeps re-checking runtime permissions
 * and four system settings every 5 seconds, and creates the ContextVerificationModule only when
 * every check passes. A second 30-second loop refreshes collection, upload and score status while
 * the screen is in front. One receiver registered on LocalBroadcastManager turns events from the
 * module's services into view updates, follow-on service starts or system notifications. Static
 * fields (settings dialogs, foreground flag, status text, notify flag) outlive single activity
 * instances, and the notify-admin flag is also kept in the default SharedPreferences.
 */
package com.belvalix.SenseIDStudy;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "VCMainActivity";

    /**
     * Key for the notify-admin flag in the default SharedPreferences; getNotifyUserStatus reads it
     * and setNotifyUserStatus writes it, so both must keep using this same key.
     */
    private static final String NOTIFYUSER_STATUS = "NOTIFYUSER_STATUS";
    /**
     * Value app_status holds while recording. An empty app_status means recording was stopped from
     * the menu, and onPause then skips cancelling the refresh loop.
     */
    private static final String STATUS_RECORDING = "Recording";

    /**
     * Written only in the grouped permission result (request code 6000): true when all five
     * permissions came back granted, false otherwise.
     */
    private static boolean permissions_granted = false;
    /**
     * Static, so it survives activity recreation. It becomes true only after an email chooser has
     * been launched. setNotifyUserStatus copies whatever value this field holds at the moment it
     * is called into preferences, so the field must be loaded from preferences first (onCreate
     * does this), or a stored true could be overwritten with false.
     */
    private static boolean notify_user_status = false;
    /**
     * Status text shown by onConfigurationChanged. "Recording" after onCreate or a menu start,
     * empty after a menu stop.
     */
    private static String app_status = "";
    /**
     * True from onCreate/onResume until onPause/onDestroy. The receiver reads it to decide whether
     * a permission prompt also needs a system notification, because a dialog alone isn't seen
     * while the screen is in the background.
     */
    private static boolean isAppForeground = false;
    /**
     * Hidden in onCreate and made visible by update_collection_time_info once the service reports
     * the random wait completed.
     */
    private static FloatingActionButton fab;

    /**
     * The four settings dialogs are static and passed back into showSettingsDialog or
     * showSettingsDialogBattery, so a setting that keeps failing the 5-second check re-shows one
     * dialog instead of stacking new ones. onResume dismisses and nulls all four so they are
     * rebuilt against the current activity.
     */
    private static AlertDialog alertDialogAppUsage = null;
    private static AlertDialog alertDialogLocationMode = null;
    private static AlertDialog alertDialogWifiScan = null;
    private static AlertDialog alertDialogBatteryOptimization = null;


    private TextView notify_admin_fab;

    private TextView viewGait;
    private TextView viewGaitNonWalking;

    private TextView viewUploadStatus;
    private TextView viewGaitUploaded;
    private TextView viewGaitUploadedNonWalking;
    private TextView viewRemainingStatus;

    private TextView viewBaroStatus;

    /**
     * Ten slots, but onCreate fills only indexes 0 (main status), 6 (version) and 9 (last stored
     * time). The others stay null.
     */
    private TextView[] viewStatus = new TextView[10];
    /**
     * For each algorithm: [0] header label, [1] the four comma-separated scores, [2] the time they
     * were computed.
     */
    private TextView[] viewSOMData = new TextView[3];
    private TextView[] viewKMeansData = new TextView[3];
    /**
     * [0] heading, [1] remaining learning time or, once complete, the verification code, [2] a
     * blank line.
     */
    private TextView[] viewTimeLeft = new TextView[3];

    private View mLayout;

    /**
     * Drives the 30-second status refresh. It is created only when onCreate gets past the privacy
     * and consent checks, so the lifecycle methods test it for null.
     */
    Handler handler;
    /**
     * Drives the 5-second permission and settings loop. It is created only on API 23 and later, so
     * onResume tests it for null before posting.
     */
    Handler handler_permissions;

    /**
     * 1 while recording was last started, 0 after a menu stop. It is kept in step with app_status.
     */
    private int mAppState = 0;

    private int ble_paired_devices;
    private int ble_paired_devices_current;

    private ArrayList<BluetoothDevice> btList;

    /**
     * Null until every permission and setting check has passed at least once. The receiver and the
     * options menu both treat null as "module not running yet".
     */
    private ContextVerificationModule contextmodule = null;

    /*
        Periodically refreshes the context verification score and status views.
     */
    private Runnable runnableContextVerification = new Runnable() {
        // Calls the score request and refreshes the upload, remaining-time and status views only
        // after the module exists and the service reports init done. In every case it posts itself
        // again 30 seconds later, so the loop never ends by itself. Only removeCallbacks in
        // cancelCtxtVerificationHandler stops it.
        public void run() {

            String TimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            Log.i(TAG,"Context verification started " + TimeStamp);

            // contextmodule is set by the permissions runnable, and isContextInit is a static flag
            // on ContextModuleService. Both must hold, or getContextVerificationScore would run
            // against a module that isn't ready.
            if(contextmodule!=null && ContextModuleService.isContextInit) {
                Log.i(TAG, "Get context verification score...");
                // Scores are not returned here. They arrive later as KMEANS and SOM broadcasts
                // that the receiver writes into viewKMeansData and viewSOMData.
                contextmodule.getContextVerificationScore();
                viewUploadStatus.setText(getString(R.string.UploadStatus,ContextModuleService.data_upload_status));
                update_collection_time_info();
                viewStatus[0].setText(getString(R.string.MainStatus,ContextModuleService.ctxt_state));
            }

            handler.postDelayed(this, 30000L);        // 30000 milliseconds = 30 seconds

        }
    };

    /*
        Repeats until all permissions and settings are granted, then starts the context module.
     */
    private Runnable runnablePermissionsVerification = new Runnable() {
        // Each verify* call both tests a setting and, when it is off, shows or re-shows that
        // setting's dialog. The log line therefore already raises every failing dialog. In the if,
        // && stops at the first failing check, but the reused dialogs keep this from stacking
        // windows.
        public void run() {

            boolean permissions = verifyPermissions();

            Log.i(TAG, "Permissions phone: " + permissions + ", Usage: " + verifyUsageStatsSettings() + ", Location: " + verifyLocationHighAccurracyModeSettings() + ", Wifi scan: " + verifyWifiAlwaysScanSettings() + " Battery optimization: " + verifyBatteryOptimizationSettings());

            if (verifyUsageStatsSettings() && verifyLocationHighAccurracyModeSettings() && verifyWifiAlwaysScanSettings() && verifyBatteryOptimizationSettings() && permissions) {

                Log.i(TAG, "Permissions granted...");

                // onResume posts this runnable again after it has already succeeded, so this guard
                // keeps a second module from being created and started.
                if(contextmodule==null) {
                    Log.i(TAG, "Start contextModule...");
                    contextmodule = new ContextVerificationModule(MainActivity.this.getApplicationContext());
                    contextmodule.startContextModule();
                }
            } else {
                // Retries every 5 seconds while anything is missing. Once every check passes it
                // stops rescheduling, so the loop ends by itself.
                handler.postDelayed(this, 5000L);        // 5000 milliseconds = 5 seconds
                Log.i(TAG, "Waiting for permissions...");
            }

        }
    };

    /*
        broad cast receiver for listening to events from the context module and its services.
     */
    private BroadcastReceiver sensorBoradcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Dispatches on the action string. Each action has at most one branch, and actions
            // with no branch fall through and are ignored.
            if (intent != null) {
                String action = intent.getAction();

                if ("com.vasco.contextauthenticator.action.PERMISSION".equals(action)) {

                    // Asks only for permissions not yet granted (see requestMultiplePermissions).
                    // The notification covers the case where the system dialog can't be seen
                    // because the app is in the background.
                    requestMultiplePermissions();
                    if(!isAppForeground) {
                        buildNotificationContext("Permissions: ", "Please give permissions requested...");
                    }

                }
                else if ("com.vasco.contextauthenticator.action.USAGE_PERMISSION".equals(action)) {
                    Log.i(TAG,"Received ACTION_REQUEST_USAGE_PERMISSION");
                    // Called for its side effect. When usage access is off it shows the dialog
                    // that leads to the usage access settings screen. The boolean result is not
                    // needed here.
                    verifyUsageStatsSettings();
                    if(!isAppForeground) {
                        buildNotificationContext("Permissions: ", "Please enable Appusage permission...");
                    }
                }

                else if ("com.vasco.contextauthenticator.action.LOCATION_PERMISSION".equals(action)) {
                    Log.i(TAG,"Received ACTION_REQUEST_LOCATION_PERMISSION");
                    verifyLocationHighAccurracyModeSettings();
                    if(!isAppForeground) {
                        buildNotificationContext("Permissions: ", "Please enable high accurracy mode of location...");
                    }

                }
                else if ("com.vasco.contextauthenticator.action.WIFISCAN_PERMISSION".equals(action)) {
                    Log.i(TAG,"Received ACTION_REQUEST_WIFISCAN_PERMISSION");
                    verifyWifiAlwaysScanSettings();
                    if(!isAppForeground) {
                        buildNotificationContext("Permissions: ", "Please enable wifi always to scan...");
                    }

                }


                else if ("com.vasco.contextauthenticator.action.DATAREADYSTORE".equals(action) ) {
                    Log.i(TAG,"Received ACTION_DATAREADY_STORE");

                    // SensorTimeStamp is a static read straight from SensorCollectDataService, so
                    // this shows that service's latest store time, not a value carried in the
                    // intent.
                    viewStatus[9].setText("Last stored: " + SensorCollectDataService.SensorTimeStamp);

                }
                else if ("com.vasco.contextauthenticator.action.CONTEXTFEATURELEARNINGCOMPUTED".equals(action) ) {
                    Log.i(TAG,"Received ACTION_CONTEXT_FEATURE_LEARNING_COMPUTED");

                    // Learning pipeline step: once learning features are computed, start the SOM
                    // service in learning mode. The intent action tells the service which job to
                    // run.
                    Intent i1 = new Intent(context, AlgorithmSOMService.class);
                    i1.setAction("com.vasco.contextauthenticator.action.CONTEXTLEARNINGSOMBASIC"); // pass value to the service so that it knows what to do
                    startService(i1);

                }
                else if ("com.vasco.contextauthenticator.action.CONTEXTFEATUREFORPREDICTIONCOMPUTED".equals(action) ) {
                    Log.i(TAG,"Received ACTION_CONTEXT_FEATURE_FORPREDICTION_COMPUTED");

                    // Prediction pipeline step: once prediction features are computed, start the
                    // SOM service in predict mode.
                    Intent i1 = new Intent(context, AlgorithmSOMService.class);
                    i1.setAction("com.vasco.contextauthenticator.action.CONTEXTPREDICTSOMBASIC"); // pass value to the service so that it knows what to do
                    startService(i1);

                }

                else if ("com.vasco.contextauthenticator.action.DATAREADYPREDICTION".equals(action) ) {
                    Log.i(TAG,"Received ACTION_DATAREADY_PREDICTION");

                    // First prediction step: when fresh data is ready for prediction, ask the
                    // feature service to compute prediction features. Its completion comes back as
                    // CONTEXTFEATUREFORPREDICTIONCOMPUTED.
                    Intent i1 = new Intent(context, ContextFeatureService.class);
                    i1.setAction("com.vasco.contextauthenticator.action.CONTEXTFEATUREFOREPREDICYION"); // pass value to the service so that it knows what to do
                    startService(i1);

                }

                else if ("com.vasco.contextauthenticator.action.CONTEXTPREDICTSOMBASICREADY".equals(action) ) {
                    // End of the prediction chain. Only logged; the scores themselves arrive
                    // through the SOM score broadcast.
                    Log.i(TAG, "Received ACTION_CONTEXT_PREDICTION_SOM_BASIC_READY");

                }

                else if (ContextModuleConstants.CONTEXT_MODULE_START_SUCCESSFUL.equals(action) ) {
                    Log.i(TAG,"Received CONTEXT_MODULE_START_SUCCESSFUL");

                    // ctxt_state is read from the service's static field rather than from the
                    // intent, so the view shows whatever state the service holds at this moment.
                    viewStatus[0].setText(getString(R.string.MainStatus,ContextModuleService.ctxt_state));

                    update_collection_time_info();

                }
                else if (ContextModuleConstants.CONTEXT_MODULE_STOP_SUCCESSFUL.equals(action) ) {
                    Log.i(TAG,"Received CONTEXT_MODULE_STOP_SUCCESSFUL");

                    viewStatus[0].setText(getString(R.string.MainStatus,ContextModuleService.ctxt_state));

                }
                else if (ContextModuleConstants.CONTEXT_MODULE_DATAFILE_CLEAR_SUCCESSFUL.equals(action) ) {
                    Log.i(TAG,"Received CONTEXT_MODULE_DATAFILE_CLEAR_SUCCESSFUL");

                    // After the data file is cleared, every status line is re-read from the
                    // service statics. The remaining line shows the upload interval text.
                    update_collection_time_info();
                    viewUploadStatus.setText(getString(R.string.UploadStatus,ContextModuleService.data_upload_status));

                    viewStatus[0].setText(getString(R.string.MainStatus,ContextModuleService.ctxt_state));

                    viewRemainingStatus.setText(getString(R.string.DataReamining, ContextModuleService.getDataUploadIntervalString()));

                }

                else if (ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_SCORE_KMEANS.equals(action) ) {

                    Log.i(TAG,"Received CONTEXT_MODULE_VERIFICATION_SCORE_KMEANS");

                    //Get the data
                    double score_all = intent.getDoubleExtra("score_all",0);

                    double score_location = intent.getDoubleExtra("score_location",0);
                    double score_device = intent.getDoubleExtra("score_device",0);
                    double score_behaviour = intent.getDoubleExtra("score_behaviour",0);

                    Log.i(TAG, "KMEANS score: " + score_all);

                    // Each score is cut to its first four characters, not rounded. For example,
                    // 0.87654 becomes "0.87", 1.0 stays "1.0" (three characters), and -0.5123
                    // becomes "-0.5".
                    String score_result = getDoubleString(score_all,4) + ", "
                            + getDoubleString(score_location,4) + ", "
                            + getDoubleString(score_device,4) + ", "
                            + getDoubleString(score_behaviour,4);


                    viewKMeansData[0].setText("K-MEANS:");
                    viewKMeansData[1].setText(getString(R.string.ScoreKMeans,score_result));
                    // The verified-at time is SensorCollectDataService.SensorTimeStamp at receipt,
                    // not a time sent along with the scores.
                    viewKMeansData[2].setText(getString(R.string.VerifiedAtKMeans, SensorCollectDataService.SensorTimeStamp));

                }

                else if (ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_SCORE_SOM.equals(action) ) {

                    Log.i(TAG,"Received CONTEXT_MODULE_VERIFICATION_SCORE_SOM");

                    //Get the data
                    double score_all = intent.getDoubleExtra("score_all",0);

                    double score_location = intent.getDoubleExtra("score_location",0);
                    double score_device = intent.getDoubleExtra("score_device",0);
                    double score_behaviour = intent.getDoubleExtra("score_behaviour",0);

                    Log.i(TAG, "SOM score: " + score_all);

                    // Same four-character truncation as the K-means branch, applied to the SOM
                    // scores.
                    String score_result = getDoubleString(score_all,4) + ", "
                            + getDoubleString(score_location,4) + ", "
                            + getDoubleString(score_device,4) + ", "
                            + getDoubleString(score_behaviour,4);

                    viewSOMData[0].setText("SOM:");
                    viewSOMData[1].setText(getString(R.string.ScoreSOM,score_result));
                    viewSOMData[2].setText(getString(R.string.VerifiedAtSOM, SensorCollectDataService.SensorTimeStamp));

                }

                else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_NOTIFY_ADMIN.equals(action) ) {
                    Log.i(TAG,"Received ACTION_CONTEXT_MODULE_NOTIFY_ADMIN");

                    // Posts the "tap to notify" notification only while the stored flag is still
                    // false, i.e. before any email chooser has been launched. Tapping it reopens
                    // this activity.
                    if(!getNotifyUserStatus(context)) {
                        buildNotificationContext("Tap to Notify Admin...", " ");
                    }
                }

                else if (ContextModuleConstants.ACTION_CONTEXT_NOTIFY_SELECTED_USER.equals(action) ) {
                    Log.i(TAG,"Received ACTION_CONTEXT_NOTIFY_SELECTED_USER");

                    // The email call can flip notify_user_status to true, so it is persisted after.
                    emailContextDataCollectionCompleted();
                    setNotifyUserStatus(context);
                }

                else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_DATA_FINAL_UPLOAD_ERROR.equals(action) ) {
                    Log.i(TAG,"Received ACTION_CONTEXT_MODULE_DATA_FINAL_UPLOAD_ERROR");

                    // Every notification from buildNotificationContext uses the same id, so an
                    // upload error replaces whatever notification this class posted before.
                    buildNotificationContext("Data upload error: ", " please connect to wifi...");
                }

                else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_DATA_UPLOAD_ERROR.equals(action) ) {
                    Log.i(TAG,"Received ACTION_CONTEXT_MODULE_DATA_UPLOAD_ERROR");

                    buildNotificationContext("Data upload error: ", " please connect to wifi....");
                }

                else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_FTP_LOGIN_ERROR.equals(action) ) {
                    Log.i(TAG,"Received ACTION_CONTEXT_MODULE_FTP_LOGIN_ERROR");

                    buildNotificationContext("Login Error, while uploading data.", " ");
                }

                else if (ContextModuleConstants.CONTEXT_MODULE_BAROCALIB_STATUS.equals(action) ) {
                    Log.i(TAG,"Received CONTEXT_MODULE_BAROCALIB_STATUS");

                    // Barometer calibration status is shown only when the collection mode is the
                    // test mode. In other modes the view keeps the blank set in onCreate.
                    if(ContextSettings.ConTextDataCollection.equals(ContextSettings.ContextDataCollectionTest)) {
                        String baro_status = intent.getStringExtra("Status");
                        viewBaroStatus.setText(getString(R.string.BaroStatus, baro_status));
                    }
                }

                else if (ContextModuleConstants.ACTION_CONTEXT_LEARNING_DATACOLLECTION_COMPLETED.equals(action) ) {

                    Log.i(TAG,"Received ACTION_CONTEXT_LEARNING_DATACOLLECTION_COMPLETED");

                    // The module is null when the permission checks never passed. In that case
                    // only the status text is refreshed from the service state.
                    if(contextmodule!=null) {
                        contextmodule.stopContextModule();
                    }

                    viewStatus[0].setText(getString(R.string.MainStatus, ContextModuleService.ctxt_state));
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If privacy isn't accepted, or consent isn't signed, this activity only launches that
        // screen. It sets no layout, creates no handler and registers no receiver, so the other
        // lifecycle methods rely on their null checks. Privacy is checked before consent.
        super.onCreate(savedInstanceState);
        Log.i(TAG,"OnCreate:");

        isAppForeground = true;

        if(!MainActivityPrivacy.getPrivacyStatus(this)) {
            Intent intent=new Intent(this, MainActivityPrivacy.class);
            startActivity(intent);
        } else if(!ActivityEsignLiveConsent.isConsentPackageSigned()) {
            Intent intent = new Intent(this, ActivityEsignLiveConsent.class);
            startActivity(intent);
        } else {

            viewUploadStatus = new TextView(this);
            viewRemainingStatus = new TextView(this);
            viewGaitUploaded = new TextView(this);
            viewBaroStatus = new TextView(this);

            setContentView(R.layout.activity_main);

            /*
                Update the verison information.
             */
            String versionName = "3.3";
            // The version label is a literal in this method; changing the shown version means
            // editing it here.
            viewStatus[6] = (TextView) findViewById(R.id.textViewVersion);
            viewStatus[6].setTextColor(Color.BLUE);
            viewStatus[6].setText("Version: " + versionName);

            viewTimeLeft[0] = (TextView) findViewById(R.id.TimeLeftInfo);
            viewTimeLeft[0].setTextColor(Color.BLUE);
            viewTimeLeft[0].setText("Time Left");

            viewTimeLeft[1] = (TextView) findViewById(R.id.TimeLeftValue);
            viewTimeLeft[2] = (TextView) findViewById(R.id.TimeLeftBlank);

            viewTimeLeft[1].setText(" ");
            viewTimeLeft[2].setText(" ");

            viewSOMData[0] = (TextView) findViewById(R.id.AlgoSOM);
            viewSOMData[0].setTextColor(Color.BLUE);
            viewSOMData[0].setText(" ");
            viewSOMData[1] = (TextView) findViewById(R.id.AlgoSOMScore);
            viewSOMData[2] = (TextView) findViewById(R.id.AlgoSOMVerifiedAt);

            viewSOMData[1].setText(" ");
            viewSOMData[2].setText(" ");

            viewKMeansData[0] = (TextView) findViewById(R.id.AlgoKMeans);
            viewKMeansData[0].setTextColor(Color.BLUE);
            viewKMeansData[0].setText(" ");
            viewKMeansData[1] = (TextView) findViewById(R.id.AlgoKMeansScore);
            viewKMeansData[2] = (TextView) findViewById(R.id.AlgoKMeansVerifiedAt);

            viewKMeansData[1].setText(" ");
            viewKMeansData[2].setText(" ");

            viewStatus[9] = (TextView) findViewById(R.id.textViewLastStored);
            viewStatus[9].setTextColor(Color.BLUE);
            viewStatus[9].setText("Last stored: ");

            //start the service.
            Intent intent = new Intent(this, ContextModuleService.class);
            startService(intent);

            //Set refresh handler.
            handler = new Handler();

            // Restore state from savedInstanceState
            if (savedInstanceState != null) {
                Log.i(TAG, "SaveInstance data present");
                onRestoreContextAuthenticatorState(savedInstanceState);

            } else {
                Log.i(TAG, "SaveInstance data null");
            }

            /*
         Request permission if required.
         */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                Log.i(TAG, "API level: " + Build.VERSION.SDK_INT);

                boolean permissions = verifyPermissions();

                // Raises the system permission dialog right away instead of waiting for the first
                // 5-second check.
                if (!permissions) {
                    requestMultiplePermissions();
                }

                //start handler to do permissions verification.
                handler_permissions = new Handler();

                // onResume, which follows onCreate, posts the same runnable again. The runnable's
                // null check on contextmodule keeps this to one module.
                schedulePermissionsVerificationHandler();

            }

            Log.i(TAG, "Checked for permissions....");

        /*
            Verify various other settings required.
         */
            boolean usageSettingsPermission = verifyUsageStatsSettings();
            boolean locationSettingsPermission = verifyLocationHighAccurracyModeSettings();
            boolean wifiScanSettingsPermission = verifyWifiAlwaysScanSettings();
            boolean batteryOptimizationSettingsPermission = verifyBatteryOptimizationSettings();

        /*
            Register last recording of sensors
         */
            registerContextLastRecordingIntent();

            registerContextVerificationResultsIntent();

            viewStatus[0] = (TextView) findViewById(R.id.textViewStatus);
            viewStatus[0].setTextColor(Color.BLUE);
            viewStatus[0].setText(getString(R.string.MainStatus, ContextModuleService.ctxt_state));
            // The screen starts out in the recording state. Only the menu stop clears it.
            app_status = STATUS_RECORDING;
            mAppState = 1;

            viewUploadStatus = (TextView) findViewById(R.id.textViewUploadStatus);
            viewUploadStatus.setTextColor(Color.BLUE);
            viewUploadStatus.setText(getString(R.string.UploadStatus,ContextModuleService.data_upload_status));

            viewRemainingStatus = (TextView) findViewById(R.id.textViewDataRemaining);
            viewRemainingStatus.setTextColor(Color.BLUE);
            viewRemainingStatus.setText(" ");

            viewGaitUploaded = (TextView) findViewById(R.id.textViewGaitUploaded);
            viewGaitUploaded.setTextColor(Color.BLUE);
            viewGaitUploaded.setText(" ");

            viewGaitUploadedNonWalking = (TextView) findViewById(R.id.textViewGaitUploadedNonWalking);
            viewGaitUploadedNonWalking.setTextColor(Color.BLUE);
            viewGaitUploadedNonWalking.setText(" ");

            viewGait = (TextView) findViewById(R.id.textViewGait);
            viewGait.setTextColor(Color.BLUE);
            viewGait.setText(" ");

            viewGaitNonWalking = (TextView) findViewById(R.id.textViewGaitNonWalking);
            viewGaitNonWalking.setTextColor(Color.BLUE);
            viewGaitNonWalking.setText(" ");

            viewBaroStatus = (TextView) findViewById(R.id.textViewBaroStatus);
            viewBaroStatus.setText(" ");
            if(ContextSettings.ConTextDataCollection.equals(ContextSettings.ContextDataCollectionTest)) {
                viewBaroStatus.setTextColor(Color.BLUE);
                viewBaroStatus.setText(getString(R.string.BaroStatus, " "));
            }

            fab = (FloatingActionButton) findViewById(R.id.fab);
            // The button is shown only after collection completes. It launches the email, then
            // writes notify_user_status to preferences, which becomes true only if the chooser
            // actually opened.
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    emailContextDataCollectionCompleted();

                    setNotifyUserStatus(view.getContext());

                    Log.i(TAG, "Notify user status: " + notify_user_status);
                }
            });

            notify_admin_fab = (TextView)findViewById(R.id.notify_admin_fab);

            fab.setVisibility(View.GONE);
            notify_admin_fab.setVisibility(View.GONE);

            // Loads the persisted flag into the static field so that a later setNotifyUserStatus
            // keeps a stored true after the process restarts.
            notify_user_status = getNotifyUserStatus(this);

            Log.i(TAG, "Notify user status: " + notify_user_status);

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared so that broadcasts arriving after destruction post notifications instead of
        // relying on the screen.
        isAppForeground = false;

        // Removes every filter this receiver registered with LocalBroadcastManager.
        unregisterContextRecordingIntent();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "Context Authenticator Resumed....");

        // Both loops are reposted on every resume: the permission loop whenever it exists, and the
        // refresh loop, which posts immediately and then every 30 seconds.
        isAppForeground = true;

        if (handler_permissions != null) {
            schedulePermissionsVerificationHandler();
        }

        if (handler != null) {
            scheduleCtxtVerificationHandler();
        }

        // The dismissed dialogs are nulled so showSettingsDialog builds fresh ones for this
        // activity. The permission runnable posted above runs after onResume returns and re-raises
        // any dialog whose setting is still off.
        if(alertDialogAppUsage !=null) {
            alertDialogAppUsage.dismiss();
            alertDialogAppUsage = null;
        }

        if(alertDialogLocationMode !=null) {
            alertDialogLocationMode.dismiss();
            alertDialogLocationMode = null;
        }

        if(alertDialogWifiScan !=null) {
            alertDialogWifiScan.dismiss();
            alertDialogWifiScan = null;
        }

        if(alertDialogBatteryOptimization !=null) {
            alertDialogBatteryOptimization.dismiss();
            alertDialogBatteryOptimization = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, "Context Authenticator Paused....");

        isAppForeground = false;

        // Cancels only while app_status is non-empty. After a menu stop, the 30-second loop is not
        // removed here.
        if (!app_status.equals("")) {
            cancelCtxtVerificationHandler();
        }

    }

    private void update_collection_time_info() {

        // Fetched before the branch so it can be logged either way. It is shown only while the
        // random wait has not completed.
        String time_left = ContextModuleService.getTimeLeftLearning();

        Log.i(TAG,"update_collection_time_info(): " + time_left);

        // Once the service reports the random wait completed, the time-left line is replaced by
        // the confirmation code and the notify-admin button and its label become visible. The
        // button stays visible for the rest of this activity's life.
        if(ContextModuleService.isRandomWaitCompleted()) {

            String message = "Data collection completed successfully.";
            String verification_code = getDataCollectionVerificationCode(message);

            viewTimeLeft[0].setText("Completed! Verification code:");
            viewTimeLeft[1].setText(verification_code);

            fab.setVisibility(View.VISIBLE);
            notify_admin_fab.setVisibility(View.VISIBLE);

        } else {
            viewTimeLeft[1].setText(time_left);
        }

        // ctxt_last_stored_timestamp comes from the service, so this overwrites the value written
        // by the DATAREADYSTORE branch with the service's own record.
        viewStatus[9].setText("Last stored: " + ContextModuleService.ctxt_last_stored_timestamp);

    }
    //////////////////////////////////////////////////////////////////////////

    /*
        Function schedules runnableContextVerification handler, which repeats every 30 seconds.
     */
    public void scheduleCtxtVerificationHandler() {
        // Uses post rather than postDelayed, so the first refresh runs on the next main-loop turn
        // and the runnable then reschedules itself every 30 seconds. handler must be non-null;
        // onResume checks this.
        handler.post(runnableContextVerification);

    }

    /*
        Function to cancel the runnableContextVerification , if the app is pushed to background.
     */
    private void cancelCtxtVerificationHandler() {
        if (handler != null) {
            // removeCallbacks drops every pending post of this runnable, which ends the
            // self-rescheduling chain.
            handler.removeCallbacks(runnableContextVerification);
        }
    }

    /**
     * Function to convert training data points to number of days.
     */
    private String convertDataToDays(long remaining_data) {

        // Zero or negative remaining data returns a single space, so the view stays blank instead
        // of showing a time.
        String time_remaining;
        if (remaining_data <= 0) {
            time_remaining = " ";
        } else {

            //get time in milli seconds where all data will be collected.

            long timeInMilliSeconds = remaining_data * ContextModuleService.context_data_collection_interval;

            // The duration is formatted as a calendar date counted from the epoch, using the
            // default time zone: "DD" is the day of the year and "HH" the hour of the day. In UTC,
            // 90,000,000 ms (25 hours) formats as "02:01", because the day of the year starts at
            // 1.
            SimpleDateFormat formatter = new SimpleDateFormat("DD:HH", Locale.getDefault());
            Date date = new Date(timeInMilliSeconds);
            time_remaining = formatter.format(date);

        }

        return time_remaining;

    }

    /*
        Show settings dialogue
     */
    private AlertDialog showSettingsDialog(AlertDialog alertDialog, final String action, String msg) {

        // Three cases: no dialog yet, so build and show one; a dialog that exists but was
        // dismissed (for example by Cancel), so show it again; a dialog already showing, so leave
        // it. The caller must store the returned dialog in its static field for this reuse to
        // work.
        if (alertDialog == null) {
            AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(msg);
            dialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(action);
                    // The activity is started from the application context, which requires
                    // FLAG_ACTIVITY_NEW_TASK; without the flag Android throws instead of opening
                    // the settings screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //pass
                }
            });
            // show() both creates and displays the dialog, and returns it so later calls can reuse
            // it.
            alertDialog = dialogBuilder.show();
        } else if(!alertDialog.isShowing()) {
            alertDialog.show();
        }

        return alertDialog;
    }

    /*
        Show settings dialogue
     */
    private AlertDialog showSettingsDialogBattery(AlertDialog alertDialog, final String action, String msg) {

        // Same reuse rule as showSettingsDialog. The Settings intent here is started from this
        // activity, without extra flags.
        if (alertDialog == null) {
            AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(msg);
            dialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS opens the system list of apps,
                    // where the user must pick this app themselves.
                    Intent intent = new Intent(action);

                    startActivity(intent);
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //pass
                }
            });
            alertDialog = dialogBuilder.show();
        } else if(!alertDialog.isShowing()) {
            alertDialog.show();
        }
        return alertDialog;
    }

    /////////////////////////////////

    private boolean verifyUsageStatsSettings() {
        AppOpsManager appOps = (AppOpsManager)
                getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns the mode instead of throwing. Only MODE_ALLOWED passes, so
        // MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all count as missing and show the dialog.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());

        boolean granted = true;

        if (mode != AppOpsManager.MODE_ALLOWED) {

            alertDialogAppUsage = showSettingsDialog(alertDialogAppUsage, Settings.ACTION_USAGE_ACCESS_SETTINGS,"Please enable usage access.");
            granted = false;
        }

        return granted;
    }

    private boolean verifyLocationHighAccurracyModeSettings() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // High accuracy is taken to mean that both the GPS and network providers are enabled. If
        // either one is off, the location settings dialog is shown.
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean granted = true;
        if (!gps_enabled || !network_enabled) {
            alertDialogLocationMode = showSettingsDialog(alertDialogLocationMode,Settings.ACTION_LOCATION_SOURCE_SETTINGS, "Please enable Location to high accuracy mode in settings menu.");
            granted = false;
        }
        return granted;
    }

    private boolean verifyBatteryOptimizationSettings() {
        boolean granted = true;

        // Battery optimization exists only from API 23, so older devices always pass this check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                alertDialogBatteryOptimization = showSettingsDialogBattery(alertDialogBatteryOptimization, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,"Please disable battery optimizations.");
                granted = false;
            }
        }
        return granted;
    }

    private boolean verifyWifiAlwaysScanSettings() {
        // WifiManager is taken from the application context rather than the activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean granted = true;

        // isScanAlwaysAvailable is true when the system keeps Wi-Fi scanning on even while Wi-Fi
        // itself is off. The dialog's action here is the system request to turn that on.
        if (!wifiManager.isScanAlwaysAvailable()) {
            alertDialogWifiScan = showSettingsDialog(alertDialogWifiScan, WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE, "Please enable wifi scan to always available in settings menu.");
            granted = false;
        }
        return granted;
    }

    /*
            Function schedules the permissions verification handler.
         */
    public void schedulePermissionsVerificationHandler() {
        Log.i(TAG,"schedulePermissionsVerificationHandler()");
        // Requires handler_permissions to be non-null; it exists only on API 23 and later.
        handler_permissions.post(runnablePermissionsVerification);
    }

    /*
        Function to cancel  handler , if the app is pushed to background.
     */
    private void cancelPermissionsVerificationHandler() {
        Log.i(TAG,"cancelPermissionsVerificationHandler()");
        if (handler_permissions != null) {
            // Removes pending posts only; a run already in progress still completes.
            handler_permissions.removeCallbacks(runnablePermissionsVerification);
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private boolean verifyPermissions() {

        // All five permissions must be granted. && stops at the first one that is missing.
        return  (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                &&  (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)
                &&  (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)
                &&  (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED)
                &&  (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED);

    }

    private void requestMultiplePermissions(){

        // permissionsList gathers every permission not yet granted. permissionsNeeded gathers the
        // labels of those that should be asked for without a rationale.
        List<String> permissionsNeeded = new ArrayList<>();
        List<String> permissionsList = new ArrayList<>();

        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION,"GPS",6001 ))
            permissionsNeeded.add("GPS");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE,"Write External storage",6002 ))
            permissionsNeeded.add("Write External storage");

        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE,"Read External storage",6002 ))
            permissionsNeeded.add("Read External storage");

        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE,"Read phone state",6003 ))
            permissionsNeeded.add("Read phone state");

        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO,"Record audio",6004 ))
            permissionsNeeded.add("Record audio");

        // All missing permissions go into one system request with code 6000, handled by the first
        // case of onRequestPermissionsResult. If the list is empty, no request is made.
        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray
                    (new String[permissionsList.size()]), 6000);

        }

    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();

    }

    private boolean addPermission(List<String> permissionsList, String permission, String AccessString, int permission_code) {
        // Adds the permission to the list whenever it is missing. Returns false only when it is
        // missing and no rationale should be shown, which is both the first-ever ask and the
        // "don't ask again" state. Returns true when it is granted, or missing with a rationale
        // expected.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 6000:

                // The map starts with all five marked granted, so permissions left out of this
                // request because they were already granted still count as granted. Results from
                // the request then overwrite their entries. If only RECORD_AUDIO was asked and
                // denied, the map holds four granted and one denied, and the else branch runs.
                Map<String, Integer> perms = new HashMap<String, Integer>();

                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Check that all permissions are granted
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

                    permissions_granted = true;

                    /*
                        Verify various other settings required.
                    */
                    boolean usageSettingsPermission = verifyUsageStatsSettings();
                    boolean locationSettingsPermission = verifyLocationHighAccurracyModeSettings();
                    boolean wifiScanSettingsPermission = verifyWifiAlwaysScanSettings();

                } else {
                    // Permission Denied
                    Toast.makeText(MainActivity.this, "Some permissions are denied", Toast.LENGTH_SHORT)
                            .show();

                    Log.i(TAG,"Some permissions are denied");

                    // On denial the request is raised again straight away for whatever is still
                    // missing, unless every denied one was refused with "don't ask again".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        Log.i(TAG, "API level: " + Build.VERSION.SDK_INT);

                        boolean permissions_check = verifyPermissions();
                        boolean can_ask_again = false;
                        // Loops over the permissions of this request only. For a permission that
                        // was just granted, shouldShowRequestPermissionRationale returns false, so
                        // only denied ones can set the flag.
                        for (String permission : permissions) {
                            can_ask_again |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                        }

                        if (!permissions_check && can_ask_again) {
                            requestMultiplePermissions();
                        }

                    }

                    // Reset on every denial, even when a fresh request has just been raised above.
                    permissions_granted = false;

                }
                break;
            case 6001:
                // These single-permission codes expect exactly one result. Any other array length
                // is reported as not granted.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Fine Location Permission granted
                    Toast.makeText(MainActivity.this, "Fine location permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    // Permission Denied
                    Toast.makeText(MainActivity.this, "Fine location permission is not granted", Toast.LENGTH_SHORT).show();
                }
                break;

            case 6002:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // External storage Permission granted
                    Toast.makeText(MainActivity.this, "External storage permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    // Permission Denied
                    Toast.makeText(MainActivity.this, "External storage permission is not granted", Toast.LENGTH_SHORT).show();
                }
                break;

            case 6003:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Read phone state Permission granted
                    Toast.makeText(MainActivity.this, "Read phone state permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    // Permission Denied
                    Toast.makeText(MainActivity.this, "Read phone state permission is not granted", Toast.LENGTH_SHORT).show();
                }
                break;

            case 6004:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Microphone Permission granted
                    Toast.makeText(MainActivity.this, "Microphone permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    // Permission Denied
                    Toast.makeText(MainActivity.this, "Microphone permission is not granted", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Any unknown request code goes to the superclass, which lets fragments receive
                // their own results.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The action menu is inflated only in the test collection mode. Otherwise the menu stays
        // empty, and its start, stop, train, reset, upload and notify items can't be picked.
        if(ContextSettings.ConTextDataCollection.equals(ContextSettings.ContextDataCollectionTest)) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.activity_main_actions, menu);
        }
        // Returns true even when nothing was inflated.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until every permission and setting passes there is no module, and only notify admin works.
        if (contextmodule == null && item.getItemId() != R.id.notify_admin) {
            return true;
        }
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.menu_recordingstart:

                Log.i(TAG,"RECORDING_STARTED");

                // Both start and stop act on the module created by the permissions runnable. The
                // guard above has already returned if it is still null.
                contextmodule.startContextModule();

                // app_status and mAppState are kept in step: "Recording" and 1 after a start,
                // empty and 0 after a stop.
                app_status = STATUS_RECORDING;
                mAppState = 1;

                return true;

            case R.id.menu_recordingstop:

                Log.i(TAG,"RECORDING_STOP");

                contextmodule.stopContextModule();

                // An empty app_status means onPause no longer cancels the refresh loop and
                // onConfigurationChanged shows an empty status.
                app_status = "";
                mAppState = 0;

                return true;

            case R.id.menu_train:

                Log.i(TAG,"TRAINING_START");
                // Asks the module to rebuild the context profile from the data collected so far.
                contextmodule.rebuildContextProfile();

                return true;

            case R.id.reset_trainingfile:

                Log.i(TAG,"RESET TRAINING FILE");
                // The module later reports completion with
                // CONTEXT_MODULE_DATAFILE_CLEAR_SUCCESSFUL, which refreshes every status line.
                contextmodule.clearContextData();

                return true;

            case R.id.upload_contextdatafile:

                Log.i(TAG,"UPLOAD FILE");
                // Upload failures come back through the upload and FTP login error broadcasts,
                // which post notifications.
                contextmodule.uploadContextData();

                return true;

            case R.id.notify_admin:

                Log.i(TAG,"NOTIFY ADMIN");
                emailContextDataCollectionCompleted();

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    //////////////////////////////////////////////////////////////////////////


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i(TAG, "onConfigurationChanged");

        // Shows the activity's own app_status ("Recording" or empty), not the service's ctxt_state
        // that the other status updates use. It assumes viewStatus[0] was set in onCreate.
        viewStatus[0].setText(getString(R.string.MainStatus,app_status));

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the context module state
        Log.i(TAG, "onSaveInstanceState");

        Log.i(TAG, "ContextModule State: " + ContextModuleService.ctxt_state);
        // Only the service's static state is saved. Everything else on screen is rebuilt from
        // service statics on the next refresh.
        savedInstanceState.putString(ContextModuleConstants.STATE_CTXT, ContextModuleService.ctxt_state);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        Log.i(TAG, "onRestoreInstanceState");

        // The superclass runs first so the view hierarchy is restored before the service state is
        // put back.
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        onRestoreContextAuthenticatorState(savedInstanceState);

    }

    private void onRestoreContextAuthenticatorState(Bundle savedInstanceState) {

        // Bundle.getString returns null when the key is absent, and that null is written into the
        // service's static state. This runs from both onCreate and onRestoreInstanceState, so on
        // recreation the same saved value is written twice.
        ContextModuleService.ctxt_state = savedInstanceState.getString(ContextModuleConstants.STATE_CTXT);
        Log.i(TAG, "Restoring ContextModule State: " + ContextModuleService.ctxt_state);

    }

    //////////////////////////////////////////////////////////////////////////

    private void registerContextVerificationResultsIntent() {

        // Each action gets its own filter on the same receiver, and all are registered with
        // LocalBroadcastManager, so only broadcasts sent inside this process reach it. One
        // unregisterReceiver call removes all of them together.
        IntentFilter filterContextVerificationResultsKMeans = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_SCORE_KMEANS);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextVerificationResultsKMeans);

        IntentFilter filterContextVerificationResultsSOM = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_SCORE_SOM);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextVerificationResultsSOM);

        IntentFilter filterContectDataCollectionCompleted = new IntentFilter(ContextModuleConstants.ACTION_CONTEXT_MODULE_NOTIFY_ADMIN);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContectDataCollectionCompleted);

        IntentFilter filterContectNotifySelectedUser = new IntentFilter(ContextModuleConstants.ACTION_CONTEXT_NOTIFY_SELECTED_USER);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContectNotifySelectedUser);

        IntentFilter filterDataUploadFinalError = new IntentFilter(ContextModuleConstants.ACTION_CONTEXT_MODULE_DATA_FINAL_UPLOAD_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterDataUploadFinalError);

        IntentFilter filterDataUploadError = new IntentFilter(ContextModuleConstants.ACTION_CONTEXT_MODULE_DATA_UPLOAD_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterDataUploadError);

        IntentFilter filterFTPErrorLoginError = new IntentFilter(ContextModuleConstants.ACTION_CONTEXT_MODULE_FTP_LOGIN_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterFTPErrorLoginError);

        IntentFilter filterContextModuleStartSuccessful = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_START_SUCCESSFUL);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextModuleStartSuccessful);

        IntentFilter filterContextModuleStopSuccessful = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_STOP_SUCCESSFUL);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextModuleStopSuccessful);

        IntentFilter filterContextModuleClearDataSuccessful = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_DATAFILE_CLEAR_SUCCESSFUL);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextModuleClearDataSuccessful);

        IntentFilter filterStatusBaroCalib = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_BAROCALIB_STATUS);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterStatusBaroCalib);

        IntentFilter filterContextLearningCompleted = new IntentFilter(ContextModuleConstants.ACTION_CONTEXT_LEARNING_DATACOLLECTION_COMPLETED);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextLearningCompleted);

        // Services send these permission and settings actions when they find something missing;
        // the receiver turns each one into the matching prompt.
        IntentFilter filterPermissions = new IntentFilter("com.vasco.contextauthenticator.action.PERMISSION");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterPermissions);

        IntentFilter filterPermissionsUsage = new IntentFilter("com.vasco.contextauthenticator.action.USAGE_PERMISSION");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterPermissionsUsage);

        IntentFilter filterPermissionsLocation = new IntentFilter("com.vasco.contextauthenticator.action.LOCATION_PERMISSION");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterPermissionsLocation);

        IntentFilter filterPermissionsWifiScan = new IntentFilter("com.vasco.contextauthenticator.action.WIFISCAN_PERMISSION");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterPermissionsWifiScan);

    }

    //////////////////////////////////////////////////////////////////////////

    private void registerContextLearningIntent() {

        // The four prediction and learning pipeline actions that the receiver forwards to the
        // feature and SOM services.
        IntentFilter filterContextFeaturesComputed = new IntentFilter("com.vasco.contextauthenticator.action.CONTEXTFEATURELEARNINGCOMPUTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextFeaturesComputed);

        IntentFilter filterContextFeaturesprediction = new IntentFilter("com.vasco.contextauthenticator.action.CONTEXTFEATUREFORPREDICTIONCOMPUTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextFeaturesprediction);

        //register for listening to data ready for prediction event.
        IntentFilter filterContextModuleReady = new IntentFilter("com.vasco.contextauthenticator.action.DATAREADYPREDICTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextModuleReady);

        IntentFilter filterContextPredict = new IntentFilter("com.vasco.contextauthenticator.action.CONTEXTPREDICTSOMBASICREADY");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterContextPredict);

    }

    private void registerContextLastRecordingIntent() {

        // DATAREADYSTORE keeps the "Last stored" line updated whenever the collector stores data.
        IntentFilter filterDataReadyStore = new IntentFilter("com.vasco.contextauthenticator.action.DATAREADYSTORE");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterDataReadyStore);

    }

    private void registerContextRecordingIntent() {

        //Register for pending store.
        IntentFilter filterStoreAlarm = new IntentFilter("com.vasco.contextauthenticator.action.storealarm");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterStoreAlarm);

        //register for listening to data ready store event.
        IntentFilter filterDataReadyStore = new IntentFilter("com.vasco.contextauthenticator.action.DATAREADYSTORE");
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorBoradcastReceiver, filterDataReadyStore);

        // Bluetooth events are system broadcasts, which don't pass through LocalBroadcastManager,
        // so they are registered on the Context itself.
        IntentFilter filterDeviceFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(sensorBoradcastReceiver, filterDeviceFound);

        IntentFilter filterDiscoveryFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(sensorBoradcastReceiver, filterDiscoveryFinished);

        IntentFilter filterUuid = new IntentFilter(BluetoothDevice.ACTION_UUID);
        registerReceiver(sensorBoradcastReceiver, filterUuid);

        IntentFilter filterAclConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(sensorBoradcastReceiver, filterAclConnected);

    }

    private void unregisterContextRecordingIntent() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorBoradcastReceiver);

    }

    ////////////////////////////////////////////////////////
    private String getDataCollectionVerificationCode(String message) {

        // The message argument does not affect the result: the code comes only from
        // ActivityCheckActivationCode.getConfirmationCode for this context.
        String confirmationCode = ActivityCheckActivationCode.getConfirmationCode(this);

        return confirmationCode;
    }


    private void emailContextDataCollectionCompleted() {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.setType("text/plain");
        String to[] = {"studyadmin@mail.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

        // Three outcomes. Learning time still left: a toast says collection is ongoing. Time used
        // up but upload not finished: a toast says to wait. Both done: the email chooser opens
        // with the confirmation code in the subject.
        if(ContextModuleService.getTimeLeftLearningLong()<=0) {

            if(ContextModuleService.isDataUploadCompleted()) {
                //verify data upload completion.

                String message = "Data collection completed successfully.";
                String verification_code = getDataCollectionVerificationCode(message);

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "verification code is: " + verification_code);

                try {
                    startActivity(Intent.createChooser(emailIntent, "Select your favourite email client..."));

                    Log.i(TAG, "Finished sending email...");

                    // Set once startActivity has returned, i.e. when the chooser was launched, not
                    // when an email was actually sent. Callers persist this flag afterwards
                    // through setNotifyUserStatus.
                    notify_user_status = true;

                } catch (ActivityNotFoundException ex) {
                    // With no app able to handle the chooser, the flag stays false, so the
                    // notify-admin notification can still be posted later.
                    Log.i(TAG, "There is no email client installed...");
                    Toast.makeText(this, "There is no email client installed...", Toast.LENGTH_SHORT).show();
                }
            } else {
                String message = "Waiting for data upload to complete....";

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            }

        } else {
            String message = "Context data collection is ongoing! No need to notify admin!";

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        }

    }

    private void buildNotificationContext(String subject, String longText) {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
        // clears any activities stacked above it, instead of creating a new instance on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and no flags, so every notification built here shares one PendingIntent
        // for the same target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification note;

        // From API 26 a notification must name a channel. The channel id is taken from
        // ContextModuleService; this method does not create the channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            note = new Notification.Builder(this, ContextModuleService.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_context_image_transparent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(subject)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(subject+". " + longText))
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            note = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_context_image_transparent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(subject)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(subject+". " + longText))
                    .setContentIntent(pendingIntent)
                    .build();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Auto-cancel removes the notification when the user taps it.
        note.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id NOTIFY_SERVICE makes each new notification replace the last one posted
        // under that id.
        notificationManager.notify(ContextModuleConstants.NOTIFY_SERVICE, note);

    }

    private String getDoubleString(double value, int decimal_places) {
        // Truncates the text form of the double instead of rounding it. decimal_places is a total
        // character count, not a number of digits after the point. With 4: 12.3456 becomes "12.3",
        // 0.5 stays "0.5", and any string shorter than 4 characters is returned whole.
        String value_str = String.valueOf(value);
        value_str = value_str.substring(0,(value_str.length()<=decimal_places)?value_str.length():decimal_places);
        return value_str;
    }

    //////////////////////


    public static boolean getNotifyUserStatus(Context mctxt) {

        // Static, so it can be called with any Context that reaches the same default preferences.
        // It returns false when the key was never written.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mctxt);

        boolean notify_status = sharedPref.getBoolean(NOTIFYUSER_STATUS,false);

        return notify_status;

    }

    public static void setNotifyUserStatus(Context mctxt) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mctxt);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Writes the static notify_user_status field, not a parameter. The in-memory flag must
        // already hold the wanted value; callers therefore run emailContextDataCollectionCompleted
        // first.
        editor.putBoolean(NOTIFYUSER_STATUS,notify_user_status);
        // commit() writes synchronously on the calling thread, here the main thread, so the stored
        // flag is current before the next broadcast is handled.
        editor.commit();

    }

}
