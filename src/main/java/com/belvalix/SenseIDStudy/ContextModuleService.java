/*
 * Runs a long-lived foreground service that paces a multi-week sensing study. Alarms keyed by
 * request codes drive context sampling, weekly uploads, a final upload and a randomised wait, and
 * one broadcast receiver reacts to both in-app local broadcasts and system broadcasts. Progress
 * lives in static fields and is mirrored into default shared preferences, so start_context can
 * rebuild it after the process is recreated. Activity-recognition results decide when
 * accelerometer and gyroscope events are written to walking or non-walking DBDataStore files,
 * within daily and per-upload caps. Finished files collect in filesToUpload and are sent over SFTP
 * on a background thread that needs Wi-Fi and an interactive device, with alarm-driven retries.
 * start_context must run before the receiver has anything to act on, and it sets isContextInit so
 * later starts do not register the receiver again.
 */
package com.belvalix.SenseIDStudy;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.belvalix.SenseIDStudy.gait.DBDataStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener for one-shot GPS and network fixes and SensorEventListener for gait
 * samples; both callbacks write into shared static state rather than returning values to a caller.
 */
public class ContextModuleService extends Service implements  LocationListener, SensorEventListener {

    private static final String TAG = "ContextModuleService";
    /**
     * A single permit makes sem_available behave as a mutex around compound reads and merges of
     * filesToUpload; it is fair, so waiting threads acquire in arrival order.
     */
    private final static int MAX_AVAILABLE = 1;
    public static final String NOTIFICATION_CHANNEL_ID = "SenseID";
    public static final String NOTIFICATION_CHANNEL_NAME = "SenseID Notifications";
    private Notification notificationCtxtService;
    /**
     * Set at the end of start_context and cleared in onDestroy; it stops a second START command
     * from registering the receiver again, and it decides whether onDestroy has registrations to
     * undo.
     */
    public static boolean isContextInit = false;
    private static boolean isRunning = false;
    /**
     * True while an upload thread is walking the file list; several callers skip starting another
     * upload while it is set, and each exit path of that thread sets it back to false.
     */
    private static boolean isDataUploadThreadRunning = false;
    /**
     * Persisted under CTXT_DATA_COLLECTION_COMPLETED and reloaded in start_context; it becomes
     * true only when the storealarm branch finds the learning interval exceeded.
     */
    private static boolean ctxt_data_collection_completed = false;
    private static boolean ctxt_data_upload_completed = false;
    public static boolean is_profiles_ready = false;
    public static boolean enable_building_profile = false;
    private static boolean profile_update_needed = false;
    /**
     * Chooses what getTimeLeftLearning reports: the down-counting value gives the learning time
     * still left, and any other value gives the elapsed running time.
     */
    private static String WeekCountDirection = "CTXT_TIME_DOWN_COUNTING";
    /**
     * Current study phase, persisted under CONTEXT_MODULE_STATE; start_context branches on it, and
     * the notification text shows it followed by an ellipsis.
     */
    public static String ctxt_state = ContextModuleConstants.STATE_LEARNING;
    public static String ctxt_last_stored_timestamp = " ";
    /**
     * Not trusted from storage: start_context and the FTP action recompute it from
     * context_running_time_total, each with its own divisor.
     */
    public static long WeekNumber = 0;
    /**
     * Pending uploads keyed by full file path. The value is a running-time total captured when the
     * file was queued, and after a successful upload it becomes the upload progress figure.
     * Entries leave only through ftpUploadContextDataSecure, on success or when the file is
     * missing.
     */
    private static ConcurrentMap<String, Long> filesToUpload =  new ConcurrentHashMap<String, Long>();
    private final Semaphore sem_available = new Semaphore(MAX_AVAILABLE, true);
    /**
     * Persisted under CTXT_RANDOM_WAIT_COMPLETED; it becomes true when the random-wait alarm's
     * broadcast arrives, and start_context uses it to skip rescheduling that wait.
     */
    private static boolean ctxt_randomwait_completed = false;

    public static long context_start_time = -1;
    /**
     * Milliseconds of context recording credited so far; it grows by exactly
     * context_data_collection_interval per DATASTORED broadcast, not by measured wall time.
     */
    public static long context_running_time_total = 0;
    public static long context_running_time_delta = 0;
    /**
     * Count of DATAREADYSTORE broadcasts; a successful .txt upload copies it into
     * context_recording_uploaded.
     */
    public static long context_recording_nbrlines = 0;
    public static long context_recording_uploaded = 0;
    /**
     * Largest running-time value among uploaded .txt files; isDataUploadCompleted compares it
     * against context_data_learning_interval to decide whether the final upload is done.
     */
    public static long context_recording_uploaded_interval = 0;

    /**
     * The key's text is what sits in shared preferences, so editing the string would orphan counts
     * that were already saved.
     */
    private static String NUMBER_OF_LINES_RECORDED = "NUMBER_OF_LINES_RECODED";
    private static String NUMBER_OF_LINES_UPLOADED = "NUMBER_OF_LINES_UPLOADED";
    private static String NUMBER_OF_LINES_UPLOADED_INTERVAL = "NUMBER_OF_LINES_UPLOADED_INTERVAL";
    /**
     * Once true, admin reminders repeat every collection interval through the NOTIFYADMIN alarm;
     * it is persisted under CTXT_NOTIFY_ADMIN.
     */
    private static boolean ctxt_notify_admin = false;
    private static String CONTEXT_MODULE_STATE = "CONTEXT_MODULE_STATE";
    private static String CONTEXT_TOTAL_RUNNING_TIME = "CONTEXT_TOTAL_RUNNING_TIME";
    private static String WEEK_NUMBER = "WEEK_NUMBER";
    private static String CONTEXT_RANDOM_WAIT_TIME = "CONTEXT_RANDOM_WAIT_TIME";
    private static String CTXT_NOTIFY_ADMIN = "CTXT_NOTIFY_ADMIN";
    private static String CTXT_DATA_COLLECTION_COMPLETED =  "CTXT_DATA_COLLECTION_COMPLETED";
    private static String CTXT_DATA_UPLOAD_COMPLETED =  "CTXT_DATA_UPLOAD_COMPLETED";
    private static String RANDOM_WAIT_START_TIME = "RANDOM_WAIT_START_TIME";
    private static String CTXT_RANDOM_WAIT_COMPLETED = "CTXT_RANDOM_WAIT_COMPLETED";
    private static String CTXT_LAST_STORED_TIME = "CTXT_LAST_STORED_TIME";
    private static boolean send_data_when_wifi_connected = false;
    private static boolean send_data_when_phone_active = false;

    public static long context_data_upload_weeks = 1;
    public static long context_data_learning_weeks = 12;
    public static long context_data_collection_interval_mins = 10;
    /**
     * 10 * 60 * 1000 = 600000 ms; it is both the sampling alarm period and the credit added to the
     * running time per stored sample.
     */
    public static long context_data_collection_interval = context_data_collection_interval_mins * 60 * 1000; //every 10 minutes
    /**
     * One week: 1 * 7 * 24 * 60 * 60 * 1000 = 604800000 ms, computed in long arithmetic because
     * context_data_upload_weeks is a long.
     */
    public static long context_dynamic_update_interval = context_data_upload_weeks * 7 * 24 * 60 * 60 * 1000;
    private static long context_data_ftp_interval_test = 20 * 60 * 1000; //every 20 minutes
    /**
     * Also one week, 604800000 ms; it sets the period between regular uploads and is the divisor
     * start_context uses for WeekNumber.
     */
    public static long context_data_ftp_interval = context_data_upload_weeks * 7 * 24 * 60 * 60 * 1000;
    /**
     * 3600000 ms; the delay used after an SFTP failure, a missing Wi-Fi connection or a
     * non-interactive device.
     */
    private static long context_data_ftp_retry_interval = 60 * 60 * 1000; // 1 hr
    /**
     * 60000 ms; the first sampling alarm after start or after a data reset fires one minute out.
     */
    private static long context_data_first_sample = 60 * 1000; // 1 mins
    /**
     * Twelve weeks: 12 * 604800000 = 7257600000 ms, beyond int range, so it depends on the long
     * multiplier; at 600000 ms per stored sample this equals 12096 samples.
     */
    public static long context_data_learning_interval = context_data_learning_weeks  * 7 * 24 * 60 * 60 * 1000;
    /**
     * Random wait length in ms; -1 read back from preferences means none has been chosen yet, and
     * start_context then draws one and persists it.
     */
    private static int context_data_notify_random_wait = 0;
    /**
     * 86400000 and 259200000 ms, both within int range, bound the random wait drawn in
     * start_context, inclusive at both ends.
     */
    public static int context_data_notify_random_wait_min = 24 * 60 * 60 * 1000; // 24 hrs
    public static int context_data_notify_random_wait_max = 3 * 24 * 60 * 60 * 1000; // 72 hrs
    /**
     * Holds a single space until an upload finishes, then either the success constant or the
     * message of the exception that ended the last upload attempt.
     */
    public static String data_upload_status = " ";

    /**
     * Kept as a field so the stop-location action can remove this listener from the same manager
     * that requestSingleUpdate used.
     */
    LocationManager locationManager;

    /**
     * Transition labels produced by getGaitAcitivity and stored in gait_type; a START label in
     * gait_type means a recording of that kind is open.
     */
    private static String START_WALKING = "START_WALKING";
    private static String STOP_WALKING = "STOP_WALKING";
    private static String START_NONWALKING = "START_NONWALKING";
    private static String STOP_NONWALKING = "STOP_NONWALKING";

    /**
     * Preference keys for the daily and per-upload gait counters; the walking and non-walking
     * pairs are reset separately.
     */
    private static String GAIT_WALKING_PERDAY = "GAIT_WALKING_PERDAY";
    private static String GAIT_NONWALKING_PERDAY = "GAIT_NONWALKING_PERDAY";
    private static String GAIT_WALKING_PERUPLOAD = "GAIT_WALKING_PERUPLOAD";
    private static String GAIT_NONWALKING_PERUPLOAD = "GAIT_NONWALKING_PERUPLOAD";

    private static String gait_type = DetectedActivitiesIntentService.UNKNOWN;
    public static long gait_collection_epoch_per_upload = 0;
    public static long gait_collection_epoch_per_day = 0;

    /**
     * elapsedRealtime of the previous sensor event or of the last start; onSensorChanged measures
     * each event's delta from it.
     */
    public static long gait_start = 0;
    /**
     * Walking time collected in the current window only; it reaches the daily and per-upload
     * totals in stopRecordingGait when the window is long enough.
     */
    public static long gait_recording_window_total = 0;
    public static long gait_recording_window_start = 0;
    public static long gait_running_time_total = 0;
    /**
     * Daily quota of 600000 ms per gait kind; the completion checks use a strict greater-than, so
     * exactly 10 minutes is not yet complete.
     */
    public static long gait_recording_per_day = 10 * 60 * 1000; // Gait walking data collection 10 mins per day
    /**
     * 600000 * 7 = 4200000 ms, 70 minutes; a gait file is queued for upload once its per-upload
     * counter goes past this.
     */
    public static long gait_upload_interval = gait_recording_per_day * 7 ;
    public static String gait_data_upload_status = " ";

    public static long gait_recording_uploaded = 0;
    public static long gait_nonwalking_recording_uploaded = 0;
    public static String GAIT_UPLOADED = "GAIT_UPLOADED";
    public static String GAIT_RECORDED_TOTAL = "GAIT_RECORDED_TOTAL";
    public static String GAIT_NONWALKING_UPLOADED = "GAIT_NONWALKING_UPLOADED";
    public static String GAIT_NONWALKING_RECORDED_TOTAL = "GAIT_NONWALKING_RECORDED_TOTAL";

    public static long gait_nonwalking_collection_epoch_per_upload = 0;
    public static long gait_nonwalking_collection_epoch_per_day = 0;
    public static long gait_nonwalking_running_time_total = 0;

    /**
     * 60000 ms; a walking window shorter than this is discarded instead of committed.
     */
    public static long GAIT_RECORDING_WINDOW_VALID = 60*1000; // 1 min
    /**
     * Open walking and non-walking stores; null means the next START creates a new DBDataStore and
     * so a new file. They are dropped after their commit finishes or when the final upload queues
     * them.
     */
    private static DBDataStore datastoreGait;
    private static DBDataStore datastoreGaitNonWalking;

    private Sensor mAccelerometerGait;
    private Sensor mGyroscopeGait;
    /**
     * Partial wake lock held while gait sensors are attached, so events keep arriving with the
     * screen off.
     */
    private PowerManager.WakeLock mGaitWakeLock;
    private long mUptimeMillisGait;
    private long mTimeMillisSinceEpochGait;

    private SensorManager mSensorManagerGait = null;
    private String mUsernameGait = null;

    /**
     * Created on each createAcitvityRecognitionMonitor call; results reach
     * DetectedActivitiesIntentService through mPendingIntent and come back as
     * BROADCAST_DETECTED_ACTIVITY.
     */
    private ActivityRecognitionClient mActivityRecognitionClient;
    private PendingIntent mPendingIntent;
    private Intent mIntentService;

    /**
     * A single receiver serves every local and system action; both registries hold this same
     * instance, so one unregister call per registry removes all actions.
     */
    private BroadcastReceiver contextBoradcastReceiver;

    // Bluetooth related data
    private ArrayList<BluetoothDevice> btList;
    /**
     * ble_paired_devices_current indexes btList from the end downward; each ACTION_UUID answer
     * starts the SDP fetch for the next lower index.
     */
    private int ble_paired_devices = 0;
    private int ble_paired_devices_current = 0;

    /**
     * Sliding windows of unlock timestamps in epoch ms for 12, 6, 3 and 1 hours, loaded from and
     * saved to JSON shared preferences so the counts survive a restart.
     */
    private JSONArray unlock_events_12hrs = new JSONArray();
    private JSONArray unlock_events_6hrs = new JSONArray();
    private JSONArray unlock_events_3hrs = new JSONArray();
    private JSONArray unlock_events_1hr = new JSONArray();

    /**
     * Running-time values of uploaded .txt files; its maximum becomes
     * context_recording_uploaded_interval. The list starts empty for each service instance, while
     * that maximum itself is persisted.
     */
    private List<Long> DataUploadedWeeks = new ArrayList<Long>();

    /**
     * Returns null, so clients cannot bind; the service is driven only through started intents and
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return null;
    }

    /**
     * Copies non-mock fixes into SensorCollectDataService's static fields, keeping GPS and network
     * fixes in separate sets so each holds the latest fix of its provider; fixes from other
     * providers are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChangedSensor");

        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            Log.i(TAG, "Location GPS ");
            //if not mocked location
            if(!location.isFromMockProvider()) {
                SensorCollectDataService.GPSLatitude = location.getLatitude();
                SensorCollectDataService.GPSLongitude = location.getLongitude();
                SensorCollectDataService.GPSAltitude = location.getAltitude();
                SensorCollectDataService.GPSSpeed = location.getSpeed();
                SensorCollectDataService.GPSAccuracy = location.getAccuracy();
                // A new formatter per call with the default locale and time zone, giving second
                // resolution; SimpleDateFormat instances are not thread-safe, so none is shared.
                SensorCollectDataService.GPSFixTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
                Log.i(TAG, "GPS Location lat:" + location.getLatitude() + ", lon:" + location.getLongitude());
            }
        }

        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            Log.i(TAG, "Location NW ");
            //if not mocked location
            if(!location.isFromMockProvider()) {
                SensorCollectDataService.NWLatitude = location.getLatitude();
                SensorCollectDataService.NWLongitude = location.getLongitude();
                SensorCollectDataService.NWAltitude = location.getAltitude();
                SensorCollectDataService.NWSpeed = location.getSpeed();
                SensorCollectDataService.NWAccuracy = location.getAccuracy();
                SensorCollectDataService.NWFixTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
                Log.i(TAG, "Network Location lat:" + location.getLatitude() + ", lon:" + location.getLongitude());
            }
        }
    }

    /**
     * Required by LocationListener; provider changes are not tracked, and updateLocation checks
     * provider state on every request.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    /**
     * Resets the three Bluetooth result strings to the {0} header and marks the data not ready,
     * then starts an SDP UUID fetch on the last bonded device. It does not start inquiry
     * discovery; the remaining devices are chained from the ACTION_UUID branch of the receiver.
     */
    private void startBluetoothDiscovery() {
        SensorCollectDataService.Ble_devicesdiscoverable =  "{" + String.valueOf(0) + "}";
        SensorCollectDataService.is_bluetooth_dataready = 0;
        SensorCollectDataService.Ble_devicesuuids = "{" + String.valueOf(0) + "}";
        SensorCollectDataService.Ble_devicesconnectable = "{" + String.valueOf(0) + "}";
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                SensorCollectDataService.is_bluetooth_on = 1;
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                ble_paired_devices = pairedDevices.size();
                // Index of the last bonded device; with no bonded devices it is -1 and nothing is
                // fetched. With three devices, the fetch for index 2 starts below and the counter
                // moves to 1.
                ble_paired_devices_current = ble_paired_devices - 1;
                btList = new ArrayList<>(pairedDevices);
                if (!btList.isEmpty()) {
                    BluetoothDevice bt = btList.get(ble_paired_devices_current);
                    bt.fetchUuidsWithSdp();
                    ble_paired_devices_current -= 1;
                }
            }
        }
    }

    private void stopBluetoothDiscovery() {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * Registers the receiver for the four learning and prediction pipeline actions; these come
     * only as local broadcasts from inside the app.
     */
    private void registerContextLearningIntent() {
        IntentFilter filter = new IntentFilter("com.vasco.contextauthenticator.action.CONTEXTFEATURELEARNINGCOMPUTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filter);

        IntentFilter filter1 = new IntentFilter("com.vasco.contextauthenticator.action.CONTEXTFEATUREFORPREDICTIONCOMPUTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filter1);

        IntentFilter filter2 = new IntentFilter("com.vasco.contextauthenticator.action.DATAREADYPREDICTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filter2);

        IntentFilter filter3 = new IntentFilter("com.vasco.contextauthenticator.action.CONTEXTPREDICTSOMBASICREADY");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filter3);
    }

    /**
     * Local app actions go through LocalBroadcastManager, while Bluetooth, Wi-Fi, screen and
     * unlock events go through the Context, because system broadcasts never reach a
     * LocalBroadcastManager receiver. Both registries have to be cleared on teardown.
     */
    private void registerContextRecordingIntent() {
        IntentFilter filter = new IntentFilter("com.vasco.contextauthenticator.action.storealarm");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filter);

        IntentFilter filterdataready = new IntentFilter("com.vasco.contextauthenticator.action.DATAREADYSTORE");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterdataready);

        IntentFilter filterdatastored = new IntentFilter("com.vasco.contextauthenticator.action.DATASTORED");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterdatastored);

        IntentFilter filterNotifyAdmin = new IntentFilter("com.vasco.contextauthenticator.action.ACTION_NOTIFY_ADMIN_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterNotifyAdmin);

        IntentFilter filterStartRecordingGait = new IntentFilter("com.vasco.contextauthenticator.action.ACTION_START_RECORDING_GAIT");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterStartRecordingGait);

        IntentFilter filterStopRecordingGait = new IntentFilter("com.vasco.contextauthenticator.action.ACTION_STOP_RECORDING_GAIT");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterStopRecordingGait);

        IntentFilter filterWalkingCommittedGait = new IntentFilter("com.vasco.contextauthenticator.action.ACTION_WALKING_COMMITTED_GAIT");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterWalkingCommittedGait);

        IntentFilter filterNonWalkingCommittedGait = new IntentFilter("com.vasco.contextauthenticator.action.ACTION_NONWALKING_COMMITTED_GAIT");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterNonWalkingCommittedGait);

        IntentFilter filterDetectedActivity = new IntentFilter(ContextModuleConstants.BROADCAST_DETECTED_ACTIVITY);
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterDetectedActivity);

        IntentFilter filterFinalDataUpload = new IntentFilter("com.vasco.contextauthenticator.action.ACTION_FINAL_DATA_UPLOAD");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterFinalDataUpload);

        IntentFilter filterFinalRandomWait = new IntentFilter("com.vasco.contextauthenticator.action.ACTION_RANDOM_WAIT");
        LocalBroadcastManager.getInstance(this).registerReceiver(contextBoradcastReceiver, filterFinalRandomWait);

        // The four Bluetooth actions feed the discoverable, UUID and connectable strings that
        // SensorCollectDataService holds.
        IntentFilter filterbm = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(contextBoradcastReceiver, filterbm);

        IntentFilter filterbmf = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(contextBoradcastReceiver, filterbmf);

        IntentFilter filterbuuid = new IntentFilter(BluetoothDevice.ACTION_UUID);
        registerReceiver(contextBoradcastReceiver, filterbuuid);

        IntentFilter filterBlueto = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(contextBoradcastReceiver, filterBlueto);

        IntentFilter mIntentFilternew = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(contextBoradcastReceiver, mIntentFilternew);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(contextBoradcastReceiver, mIntentFilter);

        // SCREEN_ON and USER_PRESENT reach only dynamically registered receivers, so these
        // registrations live as long as the service does.
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(contextBoradcastReceiver, ifilter);

        IntentFilter ilock = new IntentFilter();
        ilock.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(contextBoradcastReceiver, ilock);
    }

    /**
     * Clears both registries; Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver that was never registered, which is why onDestroy checks isContextInit first.
     */
    private void unregisterContextRecordingIntent() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contextBoradcastReceiver);
        unregisterReceiver(contextBoradcastReceiver);
    }

    /**
     * Asks each enabled provider for one fix, which arrives in onLocationChanged. GPS needs the
     * fine-location grant on Android 6.0 and later, and any failure, including a SecurityException
     * from the network request, is only logged.
     */
    private void updateLocation() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                    }
                } else {
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                }
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);

        } catch (Exception ex) {
            Log.i(TAG, "Location manager failed");
        }
    }

    /**
     * Builds the receiver and enters the foreground but registers nothing; registration waits for
     * start_context through registerIntentsBroadcast.
     */
    @Override
    public void onCreate() {

        Log.i(TAG, "onCreate");
        super.onCreate();

        // Branches are chosen by action string and run on the main thread, so the SFTP work they
        // start is moved to a worker thread inside zipAndUploadContextDataToFTPServer.
        contextBoradcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    final String action = intent.getAction();
                    if ("com.vasco.contextauthenticator.action.PERMISSION".equals(action)) {
                        Log.i(TAG, "Received ACTION_REQUEST_PERMISSION");
                    } else if ("com.vasco.contextauthenticator.action.storealarm".equals(action)) {
                        // Each storealarm either reschedules the next sample or, once learning
                        // time runs out, switches the study into the final-upload phase.
                        Log.i(TAG, "Received ACTION_DATA_STORE_ALARM");


                        // While stopped, no collection alarm is rescheduled; the admin reminder
                        // goes out and repeats only if ctxt_notify_admin was already true.
                        if(ctxt_state.equals(ContextModuleConstants.STATE_STOPPED)) {

                            Log.i(TAG, "Alarm not scheduled as recording is stopped");

                            if(ctxt_notify_admin) {
                                Intent intentNotifyAdmin = new Intent(ContextModuleConstants.ACTION_CONTEXT_MODULE_NOTIFY_ADMIN);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intentNotifyAdmin);
                                ctxt_notify_admin = true;
                                storeSharedPrefBoolean(CTXT_NOTIFY_ADMIN, ctxt_notify_admin);
                                scheduleContextServiceAlarm(context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_NOTIFYADMIN);
                            }
                        }
                        else {

                            Log.i(TAG, "Re-schedule alarm getTimeLeftLearningLong(): " + convertTimeToString(getTimeLeftLearningLong()));
                            // Negative only once credited time exceeds the learning interval:
                            // 12096 stores give exactly 7257600000 ms and a value of 0, so the
                            // 12097th store is the one that switches to the final phase.
                            if(getTimeLeftLearningLong() < 0) {

                                Log.i(TAG, "Context data collection completed, schedule data upload: " + context_running_time_total + " String: " + convertTimeToString(context_running_time_total));

                                // Reschedule ftp alarm and cancel data store alarms
                                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
                                // The 10-second FTP alarm triggers one more upload round soon, and
                                // both collection alarms are cancelled so no further samples are
                                // scheduled.
                                scheduleContextServiceAlarm(10 * 1000, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
                                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT);
                                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT_IDLE);

                                sem_available.acquireUninterruptibly();
                                // Current-week context files and both gait stores are merged under
                                // the semaphore; the map values are running-time totals that later
                                // feed the upload progress figures.
                                Map<String,Long> filesToUploadCtxt = StoreDataService.GetContextFilesWithCurrentWeekNumberUploadSize(getApplicationContext(), context_running_time_total);
                                filesToUpload.putAll(filesToUploadCtxt);

                                Map<String,Long> gaitFilesToUpload = StoreDataService.GetGaitFilesInDirectoryWithfullPath(getApplicationContext(), gait_running_time_total, gait_nonwalking_running_time_total);
                                filesToUpload.putAll(gaitFilesToUpload);
                                sem_available.release();

                                Log.i(TAG, "Schedule final upload: "+ filesToUpload.size());

                                if(filesToUpload.size() > 0) {
                                    zipAndUploadContextDataToFTPServer();
                                    // Dropping the store references after queuing makes any later
                                    // gait start open new stores instead of appending to the
                                    // queued files.
                                    datastoreGait = null;
                                    datastoreGaitNonWalking = null;
                                }
                                // Activity recognition and tomorrow's gait start alarm end with
                                // collection; a final-upload check is then set 3 * 600000 =
                                // 1800000 ms out.
                                stopAcitvityRecognitionMonitor();
                                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_GAIT_STARTPERDAY_RECORDING);

                                // Schedule final data upload check
                                scheduleContextServiceAlarm(3 * context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_DATA_UPLOADING);

                                // The completion flag is persisted before the state changes, so a
                                // restart between the two steps still reads collection as
                                // complete.
                                ctxt_data_collection_completed = true;
                                storeSharedPrefBoolean(CTXT_DATA_COLLECTION_COMPLETED, ctxt_data_collection_completed);

                                ctxt_state = ContextModuleConstants.STATE_FINAL_DATA_UPLOADING;
                                storeContextModuleState();
                                updateContextServiceNotification();

                            }
                            else {
                                // Reschedule data store alarms for the next collection interval
                                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT);
                                // Each sample pushes the next one 600000 ms out and the idle alarm
                                // 1800000 ms out, so the idle alarm fires only if three periods
                                // pass without another storealarm.
                                scheduleContextServiceAlarm(context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT);

                                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT_IDLE);
                                scheduleContextServiceAlarm(3 * context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT_IDLE);

                                Log.i(TAG, "Re-schedule alarm to wake up while sleep as well: " + getTimeLeftLearning());
                            }
                        }
                        // Bluetooth UUID collection restarts on every storealarm, whichever branch
                        // ran above, and resets the shared Bluetooth strings.
                        startBluetoothDiscovery();
                    } else if ("com.vasco.contextauthenticator.action.ACTION_FINAL_DATA_UPLOAD".equals(action)) {
                        Log.i(TAG, "Received ACTION_FINAL_DATA_UPLOAD");

                        // Upload counts as complete when the largest uploaded running time reaches
                        // 7257600000 ms. Then the random wait starts now with its start time
                        // stored for restarts; otherwise the check repeats in 1800000 ms.
                        if(isDataUploadCompleted()) {
                            // Data upload completed,  schedule one alarm for random wait
                            random_wait_start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                            // The stored start time lets start_context subtract the elapsed part
                            // of the wait if the service is recreated in the random-waiting state.
                            storeSharedPrefString(RANDOM_WAIT_START_TIME, random_wait_start_time);

                            ctxt_data_upload_completed = true;
                            storeSharedPrefBoolean(CTXT_DATA_UPLOAD_COMPLETED, ctxt_data_upload_completed);

                            // The delay is the persisted random draw between 86400000 and
                            // 259200000 ms, so a restart does not pick a new length.
                            scheduleContextServiceAlarm(context_data_notify_random_wait, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_RANDOM_WAITING);

                            ctxt_state = ContextModuleConstants.STATE_RANDOM_WAITING;
                            storeContextModuleState();
                            updateContextServiceNotification();
                        }
                        else {
                            //If data upload is not completed, schedule to do the ftp of final data again
                            scheduleContextServiceAlarm(3 * context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_DATA_UPLOADING);
                        }
                    } else if ("com.vasco.contextauthenticator.action.ACTION_RANDOM_WAIT".equals(action)) {

                        Log.i(TAG, "Received ACTION_RANDOM_WAIT");

                        // The wait is over: the admin is notified now and every 600000 ms
                        // afterwards, and the learning-completed broadcast is sent once here.
                        Intent intentNotifyAdmin = new Intent(ContextModuleConstants.ACTION_CONTEXT_MODULE_NOTIFY_ADMIN);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentNotifyAdmin);
                        ctxt_notify_admin = true;
                        storeSharedPrefBoolean(CTXT_NOTIFY_ADMIN, ctxt_notify_admin);
                        scheduleContextServiceAlarm(context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_NOTIFYADMIN);

                        Intent intentLearningCompleted = new Intent(ContextModuleConstants.ACTION_CONTEXT_LEARNING_DATACOLLECTION_COMPLETED);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentLearningCompleted);

                        // Persisted so start_context in the final-upload or random-waiting state
                        // skips straight to the admin reminder.
                        ctxt_randomwait_completed = true;
                        storeSharedPrefBoolean(CTXT_RANDOM_WAIT_COMPLETED, ctxt_randomwait_completed);

                    } else if ("com.vasco.contextauthenticator.action.DATASTORED".equals(action)) {
                        Log.i(TAG, "Received ACTION_DATA_STORED ");
                        // Credit is a fixed 600000 ms per stored sample, and it is persisted at
                        // once because getTimeLeftLearningLong and the upload timers all derive
                        // from this total.
                        context_running_time_total += context_data_collection_interval;
                        storeTotalRunningTime();
                        // The last sensor timestamp is saved both to preferences and to the static
                        // field, so it survives a restart.
                        storeSharedPrefString(CTXT_LAST_STORED_TIME, SensorCollectDataService.SensorTimeStamp);
                        ctxt_last_stored_timestamp = SensorCollectDataService.SensorTimeStamp;
                        Log.i(TAG, "Context Running time: " + context_running_time_total + " String: " + convertTimeToString(context_running_time_total));
                    } else if ("com.vasco.contextauthenticator.action.ACTION_NOTIFY_ADMIN_BROADCAST".equals(action)) {

                        Log.i(TAG, "ACTION_NOTIFY_ADMIN_BROADCAST ");

                        // The reminder chain continues only while the user-notify status is false
                        // and the admin flag is set; when either fails, no new alarm is set and
                        // the chain ends.
                        if(!MainActivity.getNotifyUserStatus(context) && ctxt_notify_admin) {
                            Intent intentNotifyAdmin = new Intent(ContextModuleConstants.ACTION_CONTEXT_MODULE_NOTIFY_ADMIN);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentNotifyAdmin);
                            scheduleContextServiceAlarm(context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_NOTIFYADMIN);
                        }
                    } else if ("com.vasco.contextauthenticator.action.DATAREADYSTORE".equals(action)) {
                        Log.i(TAG, "Received ACTION_DATAREADY_STORE");
                        // One count per ready row; the count is persisted immediately, like the
                        // running time.
                        context_recording_nbrlines += 1;
                        storeNumberOfRecordedLines();
                    } else if (ContextModuleConstants.BROADCAST_DETECTED_ACTIVITY.equals(action)) {
                        Log.i(TAG, "Received BROADCAST_DETECTED_ACTIVITY");

                        String jsonmessage = intent.getStringExtra("jsonmessage");
                        Log.i(TAG, "Detected activity json: " + jsonmessage);

                        // When both daily quotas are met, recognition stops and an 8:00 alarm is
                        // set for tomorrow; the message below is still evaluated, but each START
                        // branch checks its quota again.
                        if(is_gait_walking_perday_completed() && is_gait_nonwalking_perday_completed())
                        {
                            stopAcitvityRecognitionMonitor();
                            Log.i(TAG, "stopAcitvityRecognitionMonitor(): " + is_gait_walking_perday_completed() + ", " + is_gait_nonwalking_perday_completed());
                            scheduleContextServiceAlarm(getTimeNextDay(), SensorDataStoreAlarm.REQUEST_CODE_GAIT_STARTPERDAY_RECORDING);
                        }
                        boolean permissions_status_phonestate = verifyPermissionsPhoneState();
                        boolean permissions_status_storage = verifyPermissionsStorage();

                        // Gait files need storage and phone-state permission; without them, the
                        // permission request is broadcast and the detected activity is dropped.
                        if (permissions_status_phonestate && permissions_status_storage) {
                            String gait_acitivity = getGaitAcitivity(jsonmessage);

                            if (gait_acitivity.equals(START_WALKING)) {
                                // Switching to walking first closes an open non-walking recording,
                                // so both stores are never fed at once.
                                if (gait_type.equals(START_NONWALKING)) {
                                    stopRecordingGait(STOP_NONWALKING);
                                }
                                Log.i(TAG, "START_WALKING: " + is_gait_walking_perday_completed());
                                if (!is_gait_walking_perday_completed()     ) {
                                    startRecordingGait(gait_acitivity);
                                    gait_type = gait_acitivity;
                                } else {
                                    Log.i(TAG, "START_WALKING completed!");
                                }
                            } else if (gait_acitivity.equals(STOP_WALKING)) {
                                // Stopping is unconditional, and gait_type records the stop so
                                // that the next walking message can start a new window.
                                stopRecordingGait(gait_acitivity);
                                gait_type = gait_acitivity;
                            } else if (gait_acitivity.equals(START_NONWALKING)) {
                                // Mirror of the walking case: an open walking window is closed,
                                // and possibly committed, before non-walking recording starts.
                                if (gait_type.equals(START_WALKING)) {
                                    stopRecordingGait(STOP_WALKING);
                                }
                                Log.i(TAG, "START_NONWALKING: " + is_gait_nonwalking_perday_completed());
                                if (!is_gait_nonwalking_perday_completed()) {
                                    startRecordingGait(gait_acitivity);
                                    gait_type = gait_acitivity;
                                } else {
                                    Log.i(TAG, "START_NONWALKING completed!");
                                }
                            } else if (gait_acitivity.equals(STOP_NONWALKING)) {
                                stopRecordingGait(gait_acitivity);
                                gait_type = gait_acitivity;
                            }
                        } else {
                            Log.i(TAG, "Activity not enough permissions: " + permissions_status_phonestate + ", " + permissions_status_storage);
                            Intent in = new Intent("com.vasco.contextauthenticator.action.PERMISSION");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                        }

                    } else if ("com.vasco.contextauthenticator.action.ACTION_START_RECORDING_GAIT".equals(action)) {
                        Log.i(TAG, "Received ACTION_START_RECORDING_GAIT");
                        // Starts activity recognition and sets an alarm for 22:00 today; that
                        // alarm's broadcast ends the day's gait collection.
                        createAcitvityRecognitionMonitor();
                        scheduleContextServiceAlarm(getTimeToDayStop(), SensorDataStoreAlarm.REQUEST_CODE_GAIT_STOPPERDAY_RECORDING);

                        Log.i(TAG, "Schedule gait stop collection for today: " + getTimeNextDay());
                    } else if ("com.vasco.contextauthenticator.action.ACTION_STOP_RECORDING_GAIT".equals(action)) {
                        Log.i(TAG, "Received ACTION_STOP_RECORDING_GAIT");

                        // Per-day counters are zeroed here, so the stop action marks the day
                        // boundary for the 10-minute quotas; the next start is set for 8:00
                        // tomorrow.
                        gait_collection_epoch_per_day = 0;
                        gait_nonwalking_collection_epoch_per_day  = 0;
                        storeSharedPrefLong(GAIT_WALKING_PERDAY, gait_collection_epoch_per_day);
                        storeSharedPrefLong(GAIT_NONWALKING_PERDAY, gait_nonwalking_collection_epoch_per_day);
                        stopAcitvityRecognitionMonitor();
                        scheduleContextServiceAlarm(getTimeNextDay(), SensorDataStoreAlarm.REQUEST_CODE_GAIT_STARTPERDAY_RECORDING);
                        Log.i(TAG, "Stopped gait, schedule next collection alarm: " + getTimeNextDay());

                    } else if ("com.vasco.contextauthenticator.action.ACTION_WALKING_COMMITTED_GAIT".equals(action)) {
                        Log.i(TAG, "Received ACTION_WALKING_COMMITTED_GAIT");
                        // The reference is released only after the store reports its commit
                        // finished; until then the same alarm code polls again every 30000 ms.
                        if(datastoreGait != null) {
                            if (datastoreGait.isCommitFinished()) {
                                Log.i(TAG, "datastoreGait deleted");
                                datastoreGait = null;
                            } else {
                                Log.i(TAG, "datastoreGait commit not completed...");
                                scheduleContextServiceAlarm(30 * 1000, SensorDataStoreAlarm.REQUEST_CODE_GAIT_WALKINGCOMMIT_WAIT);
                            }
                        }
                    } else if ("com.vasco.contextauthenticator.action.ACTION_NONWALKING_COMMITTED_GAIT".equals(action)) {
                        Log.i(TAG, "Received ACTION_NONWALKING_COMMITTED_GAIT");
                        // Same polling as walking, with its own alarm code, so the two stores are
                        // released independently.
                        if(datastoreGaitNonWalking != null) {
                            if(datastoreGaitNonWalking.isCommitFinished()) {
                                Log.i(TAG, "datastoreGaitNonWalking deleted");
                                datastoreGaitNonWalking = null;
                            }
                            else {
                                Log.i(TAG, "datastoreGaitNonWalking commit not completed...");
                                scheduleContextServiceAlarm(30 * 1000, SensorDataStoreAlarm.REQUEST_CODE_GAIT_NONWALKINGCOMMIT_WAIT);
                            }
                        }
                    } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        Log.i(TAG, "Received ACTION_FOUND");
                        // Discovery has found a device. Get the BluetoothDevice
                        // object and its info from the Intent.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Appends one {hashed name ; hashed address} group per device found; a
                        // null name or address becomes a single space instead of a hash.
                        SensorCollectDataService.Ble_devicesdiscoverable = SensorCollectDataService.Ble_devicesdiscoverable + "{" + SensorCollectDataService.removeUndesirableCharacters((device.getName() == null) ?
                                " " : SensorCollectDataService.getHashedValue(device.getName(), "Bluetooth Device Discoverable"))
                                + " ; " + ((device.getAddress() == null) ? " " : SensorCollectDataService.getHashedValue(device.getAddress(), "Bluetooth Device Discoverable"))
                                + "}";
                        // RSSI defaults to Short.MIN_VALUE when the extra is absent, and it is
                        // only logged.
                        int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        Log.i(TAG, "Device name: " + ((device.getName() == null) ? " " : device.getName()) + " RSSI: " + rssi);

                    } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                        Log.i(TAG, "Received ACTION_UUID");

                        // Get the BluetoothDevice and its UUIDs from the Intent.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // UUIDs come from the SDP fetch started by startBluetoothDiscovery or by
                        // the chaining below; either extra can be null, for example when the fetch
                        // failed.
                        Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                        if (uuids != null && device != null) {
                            // A name group is opened for every device, but UUIDs are appended only
                            // for bonded devices, and the group is closed after the loop.
                            SensorCollectDataService.Ble_devicesuuids = SensorCollectDataService.Ble_devicesuuids + "{" + SensorCollectDataService.removeUndesirableCharacters((device.getName() == null)
                                    ? " " : SensorCollectDataService.getHashedValue(device.getName(), "Bluetooth Device UUIDs"));
                            for (Parcelable puuid : uuids) {
                                if(device.getBondState() == BluetoothDevice.BOND_BONDED)
                                    SensorCollectDataService.Ble_devicesuuids = SensorCollectDataService.Ble_devicesuuids + " ; " + SensorCollectDataService.removeUndesirableCharacters((puuid.toString() == null) ? " " : SensorCollectDataService.getHashedValue(puuid.toString(), "Bluetooth Device UUIDs"));
                            }
                            SensorCollectDataService.Ble_devicesuuids = SensorCollectDataService.Ble_devicesuuids + "}";
                        } else {
                            Log.i(TAG, "Received null UUID");
                        }
                        // Starts the fetch for the next lower index. is_bluetooth_dataready is set
                        // once the counter reaches 0 after a fetch, or when the counter is already
                        // negative; an index past the list's end is only logged.
                        if(ble_paired_devices_current >= 0) {
                            try{
                                if(null!=btList){
                                    BluetoothDevice bt = btList.get(ble_paired_devices_current);
                                    bt.fetchUuidsWithSdp();
                                    ble_paired_devices_current -= 1;
                                }
                            }catch(IndexOutOfBoundsException e){
                                Log.i(TAG, "index out of bound");
                            }
                            if(ble_paired_devices_current==0) {
                                SensorCollectDataService.is_bluetooth_dataready = 1;
                            }
                        }
                        else {
                            SensorCollectDataService.is_bluetooth_dataready = 1;
                        }

                    } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Log.i(TAG, "ACTION_ACL_CONNECTED: " + device.getName());

                        // Found paired connectable device
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            // Only bonded devices that open a link are added, using the same
                            // hashed {name ; address} group format as the discoverable list.
                            SensorCollectDataService.Ble_devicesconnectable = SensorCollectDataService.Ble_devicesconnectable + "{" + SensorCollectDataService.removeUndesirableCharacters((device.getName() == null)
                                    ? " " : SensorCollectDataService.getHashedValue(device.getName(), "Bluetooth Device Connectable"))
                                    + " ; " + ((device.getAddress() == null) ? " " : SensorCollectDataService.getHashedValue(device.getAddress(), "Bluetooth Device Connectable"))
                                    + "}";
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        Log.i(TAG, "Received ACTION_DISCOVERY_FINISHED");
                        // Also marks Bluetooth data ready, since no more ACTION_FOUND results
                        // follow the end of discovery.
                        SensorCollectDataService.is_bluetooth_dataready = 1;
                    } else if ("com.vasco.contextauthenticator.action.CONTEXTFEATURELEARNINGCOMPUTED".equals(action)) {
                        Log.i(TAG, "Received ACTION_CONTEXT_FEATURE_LEARNING_COMPUTED");

                        // Start learning profile with SOM and KMeans
                        Intent somIntent = new Intent(context, AlgorithmSOMService.class);
                        // Learning features are ready: SOM and KMeans are started as two separate
                        // service calls, with no ordering between them.
                        somIntent.setAction("com.vasco.contextauthenticator.action.CONTEXTLEARNINGSOMBASIC");
                        startService(somIntent);

                        Intent kMeansIntent = new Intent(context, AlgorithmKMeansService.class);
                        kMeansIntent.setAction("com.vasco.contextauthenticator.action.ACTION_CONTEXT_LEARNING_KMEANS");
                        startService(kMeansIntent);

                    } else if ("com.vasco.contextauthenticator.action.CONTEXTFEATUREFORPREDICTIONCOMPUTED".equals(action)) {
                        Log.i(TAG, "Received ACTION_CONTEXT_FEATURE_FORPREDICTION_COMPUTED");

                        // Start SOM algorithm for prediction
                        Intent somIntent = new Intent(context, AlgorithmSOMService.class);
                        // Prediction features are ready: both algorithms run in prediction mode,
                        // each started through its own service action.
                        somIntent.setAction("com.vasco.contextauthenticator.action.CONTEXTPREDICTSOMBASIC");
                        startService(somIntent);

                        //Start KMeans algorithm for prediction
                        Intent kMeansIntent = new Intent(context, AlgorithmKMeansService.class);
                        kMeansIntent.setAction("com.vasco.contextauthenticator.action.ACTION_CONTEXT_PREDICT_KMEANS");
                        startService(kMeansIntent);

                    } else if ("com.vasco.contextauthenticator.action.DATAREADYPREDICTION".equals(action)) {
                        Log.i(TAG, "Received ACTION_DATAREADY_PREDICTION");

                        //Prepare raw data for prediction
                        Intent featureIntent = new Intent(context, ContextFeatureService.class);
                        // Raw data ready for prediction goes to ContextFeatureService first; its
                        // result comes back as CONTEXTFEATUREFORPREDICTIONCOMPUTED.
                        featureIntent.setAction("com.vasco.contextauthenticator.action.CONTEXTFEATUREFOREPREDICYION");
                        startService(featureIntent);

                    } else if("com.vasco.contextauthenticator.action.CONTEXTPREDICTSOMBASICREADY".equals(action)){
                        Log.i(TAG, "Received ACTION_CONTEXT_PREDICTION_SOM_BASIC_READY");
                    } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                        Log.i(TAG, "Received SCAN_RESULTS_AVAILABLE_ACTION");
                    }
                    else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        // Only a connected NetworkInfo matters: pending files get a retry 10000 ms
                        // later, and while collection is unfinished BarometricAltitude is started
                        // as well.
                        Log.i(TAG, "Received NETWORK_STATE_CHANGED_ACTION");
                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if(info != null){
                            if(info.isConnected()){
                                if(filesToUpload.size() > 0) {
                                    // Cancel-then-schedule on one request code keeps a single
                                    // retry alarm, since scheduling again with the same
                                    // PendingIntent replaces the earlier one.
                                    cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                                    scheduleContextServiceAlarm(10*1000, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                                    Log.i(TAG, "Sending pending data through wifi...");
                                }

                                if(!isDataCollectionCompleted()) {
                                    Intent mainIntent = new Intent(context,BarometricAltitude.class);
                                    context.startService(mainIntent);
                                }
                            }
                        }
                    }
                    else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        Log.i(TAG, "Received ACTION_SCREEN_ON");

                        // Screen-on retries pending uploads after 5000 ms, because the upload
                        // thread refuses to run while the device is not interactive.
                        if(filesToUpload.size() > 0) {
                            cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                            scheduleContextServiceAlarm(5 * 1000, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                            Log.i(TAG, "Scheduled to send pending data after phone active...");
                        }
                    }
                    else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        Log.i(TAG, "Received ACTION_USER_PRESENT");

                        // Each unlock is added to all four windows, then entries older than each
                        // window are pruned. Entries at now-13h, now-5h and now leave counts 2, 2,
                        // 1 and 1.
                        Long current_time = System.currentTimeMillis();
                        unlock_events_12hrs.put(current_time);
                        unlock_events_6hrs.put(current_time);
                        unlock_events_3hrs.put(current_time);
                        unlock_events_1hr.put(current_time);

                        try {
                            for (int i = 0; i < unlock_events_12hrs.length(); i++) {
                                Long value = unlock_events_12hrs.getLong(i);
                                if (current_time - value > 12 * 3600 * 1000) {
                                    // Remove from the list
                                    unlock_events_12hrs.remove(i);
                                    // Removing at i shifts later entries down one place, so i--
                                    // makes the next pass re-read the same index.
                                    i--;
                                }
                            }

                            for (int i = 0; i < unlock_events_6hrs.length(); i++) {
                                Long value = unlock_events_6hrs.getLong(i);
                                if (current_time - value > 6 * 3600 * 1000) {
                                    // Remove from the list
                                    unlock_events_6hrs.remove(i);
                                    i--;
                                }
                            }

                            for (int i = 0; i < unlock_events_3hrs.length(); i++) {
                                Long value = unlock_events_3hrs.getLong(i);
                                if (current_time - value > 3 * 3600 * 1000) {
                                    // Remove from the list
                                    unlock_events_3hrs.remove(i);
                                    i--;
                                }
                            }

                            for (int i = 0; i < unlock_events_1hr.length(); i++) {
                                Long value = unlock_events_1hr.getLong(i);
                                if (current_time - value > 1 * 3600 * 1000) {
                                    // Remove from the list
                                    unlock_events_1hr.remove(i);
                                    i--;
                                }
                            }

                            // Format is a {4} field-count header followed by the four counts, for
                            // example {4}{2 ; 2 ; 1 ; 1}.
                            SensorCollectDataService.Device_unlocked = "{" + String.valueOf(4) + "}" + "{" + String.valueOf(unlock_events_12hrs.length()) + " ; " + String.valueOf(unlock_events_6hrs.length()) + " ; " + String.valueOf(unlock_events_3hrs.length()) + " ; " + String.valueOf(unlock_events_1hr.length()) + "}";
                            JSONSharedPreferencesStorage.saveJSONArray(context, ContextModuleConstants.UNLOCK_COUNT, ContextModuleConstants.UNLOCK_COUNT_12HRS, unlock_events_12hrs);
                            JSONSharedPreferencesStorage.saveJSONArray(context, ContextModuleConstants.UNLOCK_COUNT, ContextModuleConstants.UNLOCK_COUNT_6HRS, unlock_events_6hrs);
                            JSONSharedPreferencesStorage.saveJSONArray(context, ContextModuleConstants.UNLOCK_COUNT, ContextModuleConstants.UNLOCK_COUNT_3HRS, unlock_events_3hrs);
                            JSONSharedPreferencesStorage.saveJSONArray(context, ContextModuleConstants.UNLOCK_COUNT, ContextModuleConstants.UNLOCK_COUNT_1HR, unlock_events_1hr);
                            Log.i(TAG, "Device unlock count stored: " + SensorCollectDataService.Device_unlocked);
                        }
                        catch (Exception ex)
                        {
                            Log.i(TAG, "Exception device unlock count jsonarray");
                        }
                    }
                }
            }
        };

        // The service enters the foreground as soon as it is created, before any start command
        // arrives.
        createCtxtAsForegroundService();
        Log.i(TAG, "Created as foreground service...");
    }

    private boolean verifyPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checked together with storage permission before any gait recording or upload starts.
     */
    private boolean verifyPermissionsPhoneState() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean verifyPermissionsStorage() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on each call, so
     * removeActivityUpdates matches the one registered earlier even after the client is replaced.
     */
    private void createAcitvityRecognitionMonitor() {
        mActivityRecognitionClient = new ActivityRecognitionClient(this);
        mIntentService = new Intent(this, DetectedActivitiesIntentService.class);
        mPendingIntent = PendingIntent.getService(this, 1, mIntentService, PendingIntent.FLAG_UPDATE_CURRENT);
        requestActivityUpdatesButtonHandler();
    }

    private void stopAcitvityRecognitionMonitor() {
        removeActivityUpdatesButtonHandler();
    }

    /**
     * Results go to DetectedActivitiesIntentService every DETECTION_INTERVAL_IN_MILLISECONDS; it
     * does nothing when the client was never created.
     */
    public void requestActivityUpdatesButtonHandler() {
        if(mActivityRecognitionClient != null) {
            mActivityRecognitionClient.requestActivityUpdates(
                    ContextModuleConstants.DETECTION_INTERVAL_IN_MILLISECONDS, mPendingIntent);
        }
    }

    /**
     * Does nothing before createAcitvityRecognitionMonitor has run, since the client field stays
     * null until then.
     */
    public void removeActivityUpdatesButtonHandler() {
        if (mActivityRecognitionClient != null) {
            mActivityRecognitionClient.removeActivityUpdates(
                    mPendingIntent);
        }
    }

    /**
     * Receivers are registered only on the first initialisation, but the store service gets its
     * start action on every start_context call.
     */
    private void registerIntentsBroadcast() {
        if (!isContextInit) {
            registerContextRecordingIntent();
            registerContextLearningIntent();
        }
        startSensorCtxtDataStoreService();
    }

    /**
     * The first sample comes after 60000 ms and the idle alarm after 1800000 ms; each storealarm
     * then reschedules both.
     */
    private void startRecordingContextData() {
        scheduleContextServiceAlarm(context_data_first_sample, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT);
        scheduleContextServiceAlarm(3 * context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT_IDLE);
    }

    /**
     * StoreDataService is told to start or stop through actions on a started intent, not through a
     * binding.
     */
    private void startSensorCtxtDataStoreService() {
        Intent storeIntent = new Intent(this, StoreDataService.class);
        storeIntent.setAction("com.vasco.contextauthenticator.action.storestart");
        startService(storeIntent);
    }

    private void stopSensorCtxtDataStoreService() {
        Intent storeIntent = new Intent(this, StoreDataService.class);
        storeIntent.setAction("com.vasco.contextauthenticator.action.storestop");
        startService(storeIntent);
    }

    /**
     * Exact alarm on the elapsed-realtime clock that wakes the device. On Android 6.0 and later it
     * uses setExactAndAllowWhileIdle so it can fire in Doze; the code travels both as the
     * PendingIntent request code and as the RequestCode extra for SensorDataStoreAlarm.
     */
    private void scheduleContextServiceAlarm(long duration, int alarmCode) {
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "Alarm registered above SDK 23: " + (alarmCode));
            Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
            intent.putExtra("RequestCode", alarmCode);
            // One PendingIntent per request code: scheduling again with the same code replaces the
            // pending alarm, and a negative duration gives a trigger time in the past, which
            // AlarmManager fires at once.
            PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pIntent);
        }
        else {
            Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
            intent.putExtra("RequestCode", alarmCode);
            PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pIntent);
        }
    }

    /**
     * The intent carries no RequestCode extra, yet it still matches, because PendingIntent
     * equality ignores extras and compares the request code and intent target.
     */
    public void cancelContextServiceAlarm(int alarmCode) {
        Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, alarmCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
        Log.i(TAG, "Alarm cancelled: " + alarmCode);
    }


    private void scheduleCtxtDataFTPAlarm(long duration) {
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "Alarm registered above SDK 23 for ftp");
            Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
            intent.putExtra("RequestCode", SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
            PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pIntent);
        }
        else {
            Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
            intent.putExtra("RequestCode", SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
            PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), SensorDataStoreAlarm.REQUEST_CODE_CTXT_TRAINING, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pIntent);
        }
    }

    /**
     * Cancels the same PendingIntent that cancelContextServiceAlarm does for
     * REQUEST_CODE_CTXT_FTPDATA.
     */
    public void cancelCtxtDataFTPAlarm() {
        Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
        Log.i(TAG, "FTP Alarm cancelled");
    }

    private void scheduleCtxtTrainingAlarm(long duration) {
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "Alarm registered above SDK 23 for training");
            Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
            intent.putExtra("RequestCode", SensorDataStoreAlarm.REQUEST_CODE_CTXT_TRAINING);
            PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), SensorDataStoreAlarm.REQUEST_CODE_CTXT_TRAINING, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pIntent);
        }
        else {
            Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
            intent.putExtra("RequestCode", SensorDataStoreAlarm.REQUEST_CODE_CTXT_TRAINING);
            PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), SensorDataStoreAlarm.REQUEST_CODE_CTXT_TRAINING, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pIntent);
        }
    }

    /**
     * Cancels the REQUEST_CODE_CTXT_TRAINING alarm that start_context and the build-profile action
     * schedule.
     */
    public void cancelCtxtTrainingAlarm() {
        Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, SensorDataStoreAlarm.REQUEST_CODE_CTXT_TRAINING, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
        Log.i(TAG, "Training Alarm cancelled");
    }

    /**
     * Schedules six collection alarms at once, with codes REQUEST_CODE_CTXTDATA_COLLECT through
     * REQUEST_CODE_CTXTDATA_COLLECT + 5.
     */
    public void scheduleSensorCtxtDataStoreAlarm() {

        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "Alarm registered above SDK 23");
            int i = 0;
            for(i = 0; i < 6; i++) {
                Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
                intent.putExtra("RequestCode", SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT + i);
                PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT + i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // (i+1) * 10 * 60 * 1000 runs from 600000 to 3600000 ms, spacing the six alarms
                // ten minutes apart up to one hour.
                alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (i+1) * 10 * 60 * 1000, pIntent);
            }
        }
        else {
            int i = 0;
            for(i = 0; i < 6; i++) {
                Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
                intent.putExtra("RequestCode", SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT + i);
                PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT + i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (i+1) * 10 * 60 * 1000, pIntent);
            }
            Log.i(TAG, "Alarm registered below SDK 23");
        }

    }

    /**
     * Cancels the same six request codes; any code the receiver scheduled separately is cleared
     * too, since COLLECT is the first of them.
     */
    public void cancelSensorCtxtDataStoreAlarm() {
        int i = 0;
        for(i = 0; i < 6; i++) {
            Intent intent = new Intent(getApplicationContext(), SensorDataStoreAlarm.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(this, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT + i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pIntent);
        }
        Log.i(TAG, "Alarm cancelled");
    }

    /**
     * Builds the ongoing notification and calls startForeground. On Android 8.0 and later the
     * channel must exist before the builder uses its id, so it is created first at low importance
     * with no sound.
     */
    private void createCtxtAsForegroundService() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        final Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_context_image_transparent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(ctxt_state+"...")
                    .setContentIntent(pendingIntent).build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_context_image_transparent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(ctxt_state+"...")
                    .setContentIntent(pendingIntent).build();
        }
        // Ongoing and no-clear flags keep the notification from being swiped away while the
        // service runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        startForeground(ContextModuleConstants.FOREGROUND_SERVICE, notification);
    }

    /**
     * Reposts with the FOREGROUND_SERVICE id, which replaces the foreground notification's text
     * with the current ctxt_state.
     */
    private void updateContextServiceNotification(){

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification note;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            note = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_context_image_transparent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(ctxt_state+"...")
                    .setContentIntent(pendingIntent).build();
        } else {
            note = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_context_image_transparent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(ctxt_state+"...")
                    .setContentIntent(pendingIntent).build();
        }
        note.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(ContextModuleConstants.FOREGROUND_SERVICE, note);
    }

    /**
     * Runs only when enable_building_profile is set; it starts the feature pass whose result later
     * triggers SOM and KMeans learning through the receiver.
     */
    private void buildProfile() {

        if (enable_building_profile) {
            Log.i(TAG, "building profile..... ");

            Intent featureIntent = new Intent(this, ContextFeatureService.class);
            featureIntent.setAction("com.vasco.contextauthenticator.action.CONTEXTFEATURELEARNING");
            startService(featureIntent);
            Log.i(TAG, "Building profile in progress..... ");
        }
        else {
            Log.i(TAG, "Building profile is not enabled..... ");
        }
    }

    /**
     * Writes inputFileName as the only entry of a new zip at zipFileName, named after the last
     * path segment, so /data/ctx/week1.txt becomes week1.txt. It returns true only after both
     * streams close without an exception.
     */
    public static boolean zipContextDataFile(String inputFileName, String zipFileName) {
        Log.i(TAG, "Begin zipping context data file..... ");

        boolean status = false;
        int BUFFER = 4096;
        try {
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte data[] = new byte[BUFFER];
            FileInputStream fi = new FileInputStream(inputFileName);
            Log.i(TAG, "context data file size: " + fi.available());
            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
            ZipEntry entry = new ZipEntry(inputFileName.substring(inputFileName.lastIndexOf("/") + 1));
            out.putNextEntry(entry);
            int count;
            // Copies in 4096-byte chunks until read returns -1; count can be smaller than the
            // buffer on the last chunk.
            while ((count = origin.read(data, 0, BUFFER))
                    != -1) {
                out.write(data, 0, count);
            }
            origin.close();
            out.close();
            status = true;
            Log.i(TAG, "Finished zipping context data file..... ");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Error zipping context data file..... ");
        }

        return status;
    }

    /**
     * True only when the active network is Wi-Fi; with no active network it returns false.
     */
    private boolean check_wifi_connection() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType()==ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Picks the final or the regular upload-error broadcast based on collection completion, then
     * sets a retry 3600000 ms out under REQUEST_CODE_CTXT_FTPDATA_RETRY.
     */
    private void ftpsUploadError(boolean login_status)
    {
        Log.i(TAG, "sftp upload failed");

        if(isDataCollectionCompleted()) {
            // Broadcast final data upload error
            Intent errorIntent = new Intent(ContextModuleConstants.ACTION_CONTEXT_MODULE_DATA_FINAL_UPLOAD_ERROR);
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
        else {
            // Broadcast data upload error
            Intent errorIntent = new Intent(ContextModuleConstants.ACTION_CONTEXT_MODULE_DATA_UPLOAD_ERROR);
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
        // Reschedule FTP alarm after error of ftp upload to upload it after ftp retry interval time
        scheduleContextServiceAlarm(context_data_ftp_retry_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
    }
    /**
     * Uploads one file over SFTP, then checks the remote size. On success it updates the progress
     * counters, may delete the local copy and removes the entry from keyset, which is a live view
     * of filesToUpload. It returns true only on that success path.
     */
    private boolean ftpUploadContextDataSecure(String FileName, Set<String> keyset) {

        Log.i(TAG, "Begin sending data to ftps server..... ");
        boolean status = false;
        Session session = null;

        try {
            JSch jsch = new JSch();
            Log.i(TAG, "Begin SFTP connection....");
            session = jsch.getSession("study_user", ContextSettings.sftp_host, ContextSettings.sftp_port);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setPassword("SFTP_PASSWORD");
            session.connect();

            Log.i(TAG, "SFTP connection successful....");

            Channel channel = session.openChannel("sftp");
            channel.connect();

            ChannelSftp sftpChannel = (ChannelSftp) channel;
            Log.i(TAG, "upload filename: "+FileName);
            FileInputStream file_in = new FileInputStream(new File(FileName));
            // The local size is read through available() on a freshly opened stream, before any
            // transfer, for the comparison after the upload.
            long file_size = file_in.available();
            file_in.close();
            Log.i(TAG, "upload file size: "+file_size);

            String TimeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
            // The extension includes the dot, for example .db; a name with no dot makes substring
            // throw, which is not caught here and reaches the upload thread's general handler.
            String extension = FileName.substring(FileName.lastIndexOf("."));

            // The remote name adds a second-resolution timestamp, plus _NonWalking_ for
            // non-walking .db files; any other extension keeps this first name.
            String storeFileName = StoreDataService.GetUploadContextFileName(getApplicationContext(), "_" + TimeStamp, extension);

            if(extension.equals(".txt")) {
                storeFileName = StoreDataService.GetUploadContextFileName(getApplicationContext(), "_" + TimeStamp, extension);
            }
            else if(extension.equals(".db")) {
                if(FileName.contains("NonWalking")) {
                    storeFileName = StoreDataService.GetUploadContextFileName(getApplicationContext(), "_NonWalking_" + TimeStamp, extension);
                }
                else {
                    storeFileName = StoreDataService.GetUploadContextFileName(getApplicationContext(), "_" + TimeStamp, extension);
                }
            }
            sftpChannel.put(FileName, storeFileName);
            // lstat reads the attributes of the file just written, under the same remote name used
            // by put.
            SftpATTRS file_attr = sftpChannel.lstat(storeFileName);

            int attr_flags = file_attr.getFlags();
            long server_file_size = 0;

            // The size is used only when the server sets the size flag; otherwise it stays 0, and
            // only a file under 2048 bytes can pass.
            if((attr_flags & SftpATTRS.SSH_FILEXFER_ATTR_SIZE) != 0) {
                server_file_size = file_attr.getSize();
                Log.i(TAG, "server file size: " + server_file_size);
            }
            int file_size_diff = Math.abs((int)(server_file_size - file_size));

            // Success allows a gap of under 2048 bytes: local 10000 and remote 9000 pass, local
            // 10000 with no size attribute fails.
            if(file_size_diff < 2048) {

                Log.i(TAG, "sftp upload succeeded");

                if(extension.equals(".txt")) {
                    Log.i(TAG, "File type .txt");
                    data_upload_status = ContextModuleConstants.SUCCESS;

                    // Uploaded lines are set to all recorded lines whenever any .txt upload
                    // succeeds.
                    context_recording_uploaded = context_recording_nbrlines; // Assuming that all the number of lines recorded is uploaded for simplicity
                    storeNumberOfUploadedLines();

                    // The queued running-time value is added and the maximum kept, so an older
                    // week uploaded late never lowers the progress figure.
                    DataUploadedWeeks.add(filesToUpload.get(FileName));
                    context_recording_uploaded_interval = Collections.max(DataUploadedWeeks);
                    storeUploadedInterval();

                    Log.i(TAG, "Context data uploaded duration: " + context_recording_uploaded_interval + ", :" + convertTimeToString(context_recording_uploaded_interval));
                }
                else if(extension.equals(".db"))
                {
                    Log.i(TAG, "File type .db");
                    gait_data_upload_status = ContextModuleConstants.SUCCESS;

                    gait_data_upload_status = ContextModuleConstants.SUCCESS;
                    if(FileName.contains("NonWalking"))
                    {
                        // Gait progress only rises: the queued running-time value replaces the
                        // stored one only when it is larger.
                        if(filesToUpload.get(FileName) > gait_nonwalking_recording_uploaded) {
                            gait_nonwalking_recording_uploaded = filesToUpload.get(FileName);
                            storeSharedPrefLong(GAIT_NONWALKING_UPLOADED, gait_nonwalking_recording_uploaded);
                        }
                    }
                    else {

                        if(filesToUpload.get(FileName) > gait_recording_uploaded) {
                            gait_recording_uploaded = filesToUpload.get(FileName);
                            storeSharedPrefLong(GAIT_UPLOADED, gait_recording_uploaded);
                        }
                    }
                }

                if (filesToUpload.containsKey(FileName)) {
                    Log.i(TAG, "File removed from list after uploading: "+FileName);

                    // Local files are kept when model computation is enabled; otherwise the file,
                    // and for .db its -journal companion, are deleted after upload.
                    if(!ContextSettings.enable_model_computation) {
                        StoreDataService.deleteContextDataFileFullPath(FileName);
                        Log.i(TAG, "Deleted file: " + FileName);

                        if (extension.equals(".db")) {
                            StoreDataService.deleteContextDataFileFullPath(FileName + "-journal");
                        }
                    }


                    // Removing through keyset removes the entry from filesToUpload itself, so the
                    // file is not sent again.
                    sem_available.acquireUninterruptibly();
                    keyset.remove(FileName);
                    sem_available.release();
                }
                Log.i(TAG, "Files to upload in list: " + filesToUpload.size());
                status = true;
            }
            else {
                // Reached when the sizes differ by 2048 bytes or more; it counts as a failure, and
                // the caller's loop stops there.
                Log.i(TAG, "cannot read server file size");
                ftpsUploadError(status);
            }
            sftpChannel.exit();
            session.disconnect();

        } catch (JSchException e) {
            data_upload_status = e.getMessage();
            ftpsUploadError(status);
            e.printStackTrace();
            Log.i(TAG, "JSch connection JSchException...." + e.getMessage());
        } catch (SftpException e) {
            data_upload_status = e.getMessage();
            ftpsUploadError(status);
            e.printStackTrace();
            Log.i(TAG, "JSch connection SftpException...." + e.getMessage());
        } catch (FileNotFoundException e) {
            data_upload_status = e.getMessage();
            e.printStackTrace();
            Log.i(TAG, "JSch connection FileNotFoundException...." + e.getMessage());
            if (filesToUpload.containsKey(FileName)) {
                sem_available.acquireUninterruptibly();
                keyset.remove(FileName);
                sem_available.release();
            }
        } catch (IOException e) {
            data_upload_status = e.getMessage();
            ftpsUploadError(status);
            e.printStackTrace();
            Log.i(TAG, "JSch connection IOException...." + e.getMessage());
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }

        return status;
    }


    /**
     * Despite the name, no zipping happens: after permission checks, a worker thread sends each
     * queued file as-is through ftpUploadContextDataSecure.
     */
    private void zipAndUploadContextDataToFTPServer() {

        boolean permissions_status_phonestate = verifyPermissionsPhoneState();
        boolean permissions_status_storage = verifyPermissionsStorage();
        if(permissions_status_phonestate && permissions_status_storage) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    PowerManager.WakeLock wl = null;
                    try {

                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // A partial wake lock keeps the CPU running for the whole pass; it is
                        // released at the end of the try or in the catch.
                        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                "ContextAuth");
                        wl.acquire();

                        // A non-interactive device defers the upload by 3600000 ms; the screen-on
                        // branch of the receiver shortens that to 5000 ms when the user returns.
                        if (!pm.isInteractive()) {

                            cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                            scheduleContextServiceAlarm(context_data_ftp_retry_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                            Log.i(TAG, "Not in interactive state....check after 1 hr or wait for user to activate phone...");

                            isDataUploadThreadRunning = false;
                        }
                        else if(check_wifi_connection()) {
                            isDataUploadThreadRunning = true;

                            // Acquire lock to get the list of files to upload
                            sem_available.acquireUninterruptibly();
                            // keySet is a live view, not a copy, so uploads remove entries from
                            // filesToUpload through it during the loop.
                            Set<String> keyset = filesToUpload.keySet();
                            sem_available.release();

                            Log.i(TAG, "Files to upload keyset size: " + keyset.size());
                            Log.i(TAG, "Files to upload keyset: "+ keyset);

                            // Files go one per SFTP session, and the first failure ends the pass
                            // with a retry 3600000 ms out.
                            for (String FileName : keyset) {

                                boolean status = ftpUploadContextDataSecure(FileName, keyset);

                                if(status == false)
                                {
                                    cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                                    scheduleContextServiceAlarm(context_data_ftp_retry_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                                    Log.i(TAG, "Files to upload failed, reschedule ftp retry.");
                                    break;
                                }
                            }
                            isDataUploadThreadRunning = false;
                        }
                        else {
                            cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                            scheduleContextServiceAlarm(context_data_ftp_retry_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                            Log.i(TAG, "No wifi connection....check after 1 hr or wait for wifi connection to return...");
                            isDataUploadThreadRunning = false;
                        }
                        wl.release();
                    } catch (Exception e) {
                        // An unexpected exception retries after only 10000 ms, and the wake lock
                        // is released here only if still held.
                        e.printStackTrace();
                        Log.e(TAG, "Exception on uploading data...");
                        Log.e(e.getClass().getName(), e.getMessage(), e.getCause());

                        cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                        scheduleContextServiceAlarm(10 * 1000, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
                        isDataUploadThreadRunning = false;
                        if (wl != null && wl.isHeld()) {
                            wl.release();
                        }
                    }
                }
            });
            thread.start();
        }
        else {
            // Without permissions nothing is sent; the permission request is broadcast and the
            // list is left as it is.
            Log.i(TAG, "Not enough permissions to read data from storage and send: " + permissions_status_phonestate + ", " + permissions_status_storage);
            Intent in = new Intent("com.vasco.contextauthenticator.action.PERMISSION");
            LocalBroadcastManager.getInstance(this).sendBroadcast(in);
        }

    }

    /**
     * Returns STATE_LEARNING when nothing is stored, so a fresh install starts in the learning
     * phase.
     */
    private String getContextModuleState() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String state = sharedPref.getString(CONTEXT_MODULE_STATE, ContextModuleConstants.STATE_LEARNING);
        return state;
    }

    /**
     * commit() writes synchronously, so the state is on disk before the caller goes on.
     */
    private void storeContextModuleState() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(CONTEXT_MODULE_STATE, ctxt_state);
        editor.commit();
    }

    /**
     * A missing key reads as -1 and is returned as 0; the uploaded-lines, upload-interval and
     * running-time getters follow the same rule.
     */
    private long getNumberOfRecordedLines() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long count = sharedPref.getLong(NUMBER_OF_LINES_RECORDED, -1);
        if (count == -1) {
            count = 0;
        }
        return count;
    }

    /**
     * Stores the current static WeekNumber; getWeekNumber reads it back with 0 as the default.
     */
    private void storeWeekNumber() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(WEEK_NUMBER, WeekNumber);
        editor.commit();
    }

    private long getWeekNumber() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long count = sharedPref.getLong(WEEK_NUMBER, 0);
        return count;
    }

    private void storeNumberOfRecordedLines() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(NUMBER_OF_LINES_RECORDED, context_recording_nbrlines);
        editor.commit();
    }

    private long getNumberOfUploadedLines() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long count = sharedPref.getLong(NUMBER_OF_LINES_UPLOADED, -1);
        if (count == -1) {
            count = 0;
        }
        return count;
    }

    private void storeNumberOfUploadedLines() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(NUMBER_OF_LINES_UPLOADED, context_recording_uploaded);
        editor.commit();
    }

    private long getUploadedInterval() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long count = sharedPref.getLong(NUMBER_OF_LINES_UPLOADED_INTERVAL, -1);
        if (count == -1) {
            count = 0;
        }
        return count;
    }

    private void storeUploadedInterval() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(NUMBER_OF_LINES_UPLOADED_INTERVAL, context_recording_uploaded_interval);
        editor.commit();
    }


    private long getTotalRunningTime() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long count = sharedPref.getLong(CONTEXT_TOTAL_RUNNING_TIME, -1);
        if (count == -1) {
            count = 0;
        }
        return count;
    }

    private void storeTotalRunningTime() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(CONTEXT_TOTAL_RUNNING_TIME, context_running_time_total);
        editor.commit();
    }

    /**
     * Returns -1 when no wait was ever stored; start_context treats -1 as the signal to draw and
     * store a new one.
     */
    private int getRandomWaitTime() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int count = sharedPref.getInt(CONTEXT_RANDOM_WAIT_TIME, -1);
        return count;
    }

    private void storeRandomWaitTime() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(CONTEXT_RANDOM_WAIT_TIME, context_data_notify_random_wait);
        editor.commit();
    }

    /**
     * Returns null for a missing key, which the random-waiting branch checks before parsing a
     * start time.
     */
    private String getSharedPrefString(String data_name) {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(data_name, null);
    }

    private void storeSharedPrefString(String data_name, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(data_name, value);
        editor.commit();
    }

    /**
     * Gait counters read 0 when missing, so a first run starts every daily and per-upload total at
     * zero.
     */
    private long getSharedPrefLong(String data_name) {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(data_name, 0);
    }

    private void storeSharedPrefLong(String data_name, long value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(data_name, value);
        editor.commit();
    }

    /**
     * Missing flags read as false, meaning collection, upload and random wait all start out not
     * completed.
     */
    private boolean getSharedPrefBoolean(String data_name) {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(data_name, false);
    }

    private void storeSharedPrefBoolean(String data_name, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(data_name, value);
        editor.commit();
    }

    /**
     * Positive while learning continues and zero at exactly 7257600000 ms; it turns negative only
     * after that.
     */
    public static long getTimeLeftLearningLong() {
        return context_data_learning_interval - context_running_time_total;
    }

    /**
     * Whole days, hours and minutes, with seconds dropped: 90061000 ms gives 1 days, 1 hours, 1
     * mins.
     */
    public static String convertTimeToString(long timeMillisecs)
    {
        long days = TimeUnit.MILLISECONDS.toDays(timeMillisecs);
        long hours = TimeUnit.MILLISECONDS.toHours(timeMillisecs) - TimeUnit.DAYS.toHours(days);
        long mins = TimeUnit.MILLISECONDS.toMinutes(timeMillisecs) - TimeUnit.HOURS.toMinutes(hours) - TimeUnit.DAYS.toMinutes(days);

        String time_string = String.valueOf(days) + " days, " + String.valueOf(hours) + " hours, " + String.valueOf(mins) + " mins";
        return time_string;
    }

    /**
     * Colon form with seconds: 90061000 ms gives 1:1:1:1, with no zero padding.
     */
    public static String convertTimeToStringSecs(long timeMillisecs)
    {
        long days = TimeUnit.MILLISECONDS.toDays(timeMillisecs);
        long hours = TimeUnit.MILLISECONDS.toHours(timeMillisecs) - TimeUnit.DAYS.toHours(days);
        long mins = TimeUnit.MILLISECONDS.toMinutes(timeMillisecs) - TimeUnit.HOURS.toMinutes(hours) - TimeUnit.DAYS.toMinutes(days);
        long secs = TimeUnit.MILLISECONDS.toSeconds(timeMillisecs) - TimeUnit.MINUTES.toSeconds(mins) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.DAYS.toSeconds(days);

        String time_string = String.valueOf(days) + ":" + String.valueOf(hours) + ":" + String.valueOf(mins) + ":" + String.valueOf(secs);
        return time_string;
    }

    /**
     * The remaining time is clamped at zero for display, while the raw signed value is only
     * logged.
     */
    public static String getTimeLeftLearning() {
        long total_running_time = context_running_time_total;
        Log.i(TAG, "Context Service running time: " + context_running_time_total + " String: " + convertTimeToString(context_running_time_total));
        long time_left = 0;
        if(WeekCountDirection.equals("CTXT_TIME_DOWN_COUNTING")) {
            time_left = context_data_learning_interval - total_running_time;
        }
        else {
            time_left = total_running_time;
        }

        String time_remaining = convertTimeToString(time_left >= 0 ? time_left : 0);
        Log.i(TAG, "Time remaining: " + time_remaining + " total_running_time: " + convertTimeToString(total_running_time));
        Log.i(TAG, "Random wait: " + convertTimeToString(context_data_notify_random_wait));
        Log.i(TAG, "Upload interval: " + convertTimeToString(context_recording_uploaded_interval));
        Log.i(TAG, "Time left: " + time_left);

        return time_remaining;
    }
    public static boolean getDataCollectionCompletionStatus() {
        return ctxt_data_collection_completed;
    }

    public static String getDataUploadIntervalString() {
        String time_interval = convertTimeToString(context_recording_uploaded_interval);
        return time_interval;
    }

    public static boolean isDataCollectionCompleted() {
        return ctxt_data_collection_completed;
    }

    /**
     * Complete when the largest uploaded running time reaches the full 7257600000 ms learning
     * interval.
     */
    public static boolean isDataUploadCompleted() {
        return context_recording_uploaded_interval >= context_data_learning_interval;
    }

    public static boolean isRandomWaitCompleted() {
        return ctxt_randomwait_completed;
    }



    /**
     * Tells StoreDataService to reset its training file, zeroes and persists all counters, then
     * sets the next FTP alarm one week out and the first sample 60000 ms out.
     */
    private void reset_training_file() {

        Intent it = new Intent(this, StoreDataService.class);
        it.setAction("com.vasco.contextauthenticator.action.ACTION_TRAINING_FILE_RESET");
        startService(it);

        WeekNumber = 0;
        storeWeekNumber();
        context_recording_nbrlines = 0;
        storeNumberOfRecordedLines();
        context_recording_uploaded = 0;
        context_recording_uploaded_interval = 0;
        storeNumberOfUploadedLines();
        storeUploadedInterval();
        data_upload_status = " ";
        context_running_time_total = 0;
        storeTotalRunningTime();
        cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
        scheduleContextServiceAlarm(context_data_ftp_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
        cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT);
        scheduleContextServiceAlarm(context_data_first_sample, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT);
    }

    /**
     * Set when the random wait begins and reloaded in start_context, in the same yyyy-MM-dd
     * HH:mm:ss format used for parsing.
     */
    private static String random_wait_start_time;
    /**
     * Returns date1 minus date2 in ms. If either string fails to parse, it returns 259200000, so
     * the remaining wait computed from it is zero or negative and its alarm fires at once.
     */
    private long differenceDates(String formatteddate1, String formatteddate2, SimpleDateFormat format){

        long time_diff_msecs = context_data_notify_random_wait_max;

        try {
            Date date1 = format.parse(formatteddate1);
            Date date2 = format.parse(formatteddate2);
            time_diff_msecs = date1.getTime() - date2.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time_diff_msecs;
    }
    /**
     * Restores persisted progress into the static fields, registers the receiver, then resumes the
     * alarm chain that matches the stored state. It ends by setting isContextInit, so a later call
     * skips registration.
     */
    private void start_context() {

        createCtxtAsForegroundService();

        ctxt_data_collection_completed = getSharedPrefBoolean(CTXT_DATA_COLLECTION_COMPLETED);
        ctxt_data_upload_completed = getSharedPrefBoolean(CTXT_DATA_UPLOAD_COMPLETED);

        ctxt_randomwait_completed = getSharedPrefBoolean(CTXT_RANDOM_WAIT_COMPLETED);

        context_running_time_total = getTotalRunningTime();

        Log.i(TAG, "Total running time: " + context_running_time_total);


        WeekNumber = getWeekNumber();
        // The stored value is overwritten by whole weeks of credited time: 1900800000 ms, 3 weeks
        // and 3 days, gives 3.
        WeekNumber = context_running_time_total / context_data_ftp_interval;

        Log.i(TAG, "Week number: " + WeekNumber);
        storeWeekNumber();

        ctxt_state = getContextModuleState();
        Log.i(TAG, "Start ctxt stored state: "+ctxt_state);
        updateContextServiceNotification();

        ctxt_last_stored_timestamp = getSharedPrefString(CTXT_LAST_STORED_TIME);

        context_data_notify_random_wait = getRandomWaitTime();

        // The wait is drawn once so it stays the same across restarts: nextInt(172800001) +
        // 86400000 lies in 86400000 to 259200000 inclusive.
        if (context_data_notify_random_wait == -1) {
            // Set random wait time so that it will be stable even when service is restarted
            Random r = new Random();
            context_data_notify_random_wait = r.nextInt(context_data_notify_random_wait_max - context_data_notify_random_wait_min + 1) + context_data_notify_random_wait_min;
            Log.i(TAG, "Random wait: " + context_data_notify_random_wait);
            storeRandomWaitTime();
        }

        try {
            // If loading fails, the windows keep the empty arrays they were created with, and the
            // exception is only logged.
            unlock_events_12hrs =  JSONSharedPreferencesStorage.loadJSONArray(this, ContextModuleConstants.UNLOCK_COUNT, ContextModuleConstants.UNLOCK_COUNT_12HRS);
            unlock_events_6hrs =  JSONSharedPreferencesStorage.loadJSONArray(this, ContextModuleConstants.UNLOCK_COUNT, ContextModuleConstants.UNLOCK_COUNT_6HRS);
            unlock_events_3hrs =  JSONSharedPreferencesStorage.loadJSONArray(this, ContextModuleConstants.UNLOCK_COUNT, ContextModuleConstants.UNLOCK_COUNT_3HRS);
            unlock_events_1hr = JSONSharedPreferencesStorage.loadJSONArray(this, ContextModuleConstants.UNLOCK_COUNT, ContextModuleConstants.UNLOCK_COUNT_1HR);
            SensorCollectDataService.Device_unlocked = "{" + String.valueOf(4) + "}" + "{" + String.valueOf(unlock_events_12hrs.length()) + " ; " + String.valueOf(unlock_events_6hrs.length()) + " ; " + String.valueOf(unlock_events_3hrs.length()) + " ; " + String.valueOf(unlock_events_1hr.length()) + "}";
        } catch (Exception ex) {
            Log.i(TAG, "Exception device unlock count jsonarray init....");
        }

        // The salt is read from its file only while the shared field still equals a single space,
        // so an already loaded salt is kept.
        if (SensorCollectDataService.salt_hashing.equals(" ")) {
            SensorCollectDataService.salt_hashing = StoreDataService.readSaltFromFile("Context_Salt", getApplicationContext());
        }

        List<Double> GPSRand = StoreDataService.readGPSRandFromFile("Location_Rand", getApplicationContext());

        // The rand file must supply at least three values, read in order as latitude, longitude
        // and rotation; fewer leaves the static fields untouched.
        if (GPSRand.size() >= 3) {
            SensorCollectDataService.GPSRandLat = GPSRand.get(0);
            SensorCollectDataService.GPSRandLong = GPSRand.get(1);
            SensorCollectDataService.GPSRandRotation = GPSRand.get(2);
        } else {
            Log.i(TAG, "Error reading GPSRand file ");
        }

        context_recording_nbrlines = getNumberOfRecordedLines();
        Log.i(TAG, "Number of recorded lines: " + String.valueOf(context_recording_nbrlines));
        context_recording_uploaded = getNumberOfUploadedLines();
        Log.i(TAG, "Number of uploaded lines: " + String.valueOf(context_recording_uploaded));
        context_recording_uploaded_interval = getUploadedInterval();
        Log.i(TAG, "Uploaded interval: " + convertTimeToString(context_recording_uploaded_interval) + ", " + context_recording_uploaded_interval);

        ctxt_notify_admin = getSharedPrefBoolean(CTXT_NOTIFY_ADMIN);
        gait_recording_uploaded = getSharedPrefLong(GAIT_UPLOADED);
        gait_running_time_total = getSharedPrefLong(GAIT_RECORDED_TOTAL);
        gait_nonwalking_recording_uploaded = getSharedPrefLong(GAIT_NONWALKING_UPLOADED);
        gait_nonwalking_running_time_total = getSharedPrefLong(GAIT_NONWALKING_RECORDED_TOTAL);

        gait_collection_epoch_per_day = getSharedPrefLong(GAIT_WALKING_PERDAY);
        gait_nonwalking_collection_epoch_per_day = getSharedPrefLong(GAIT_NONWALKING_PERDAY);
        gait_collection_epoch_per_upload = getSharedPrefLong(GAIT_WALKING_PERUPLOAD);
        gait_nonwalking_collection_epoch_per_upload = getSharedPrefLong(GAIT_NONWALKING_PERUPLOAD);

        // Registration comes after all counters are restored, so receiver branches that fire right
        // away see current values.
        registerIntentsBroadcast();

        if (ctxt_state.equals(ContextModuleConstants.STATE_LEARNING)) {
            Log.i(TAG, "Context state STATE_LEARNING");

            // When the store service is already initialised, a storealarm is sent both to this
            // receiver and to SensorCollectDataService, so sampling resumes without waiting for
            // the first alarm.
            if(StoreDataService.state_init) {

                Intent intentStoreAlarm = new Intent("com.vasco.contextauthenticator.action.storealarm");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentStoreAlarm);

                Intent intentService = new Intent(getApplicationContext(), SensorCollectDataService.class);
                intentService.setAction("com.vasco.contextauthenticator.action.storealarm");
                startService(intentService);
            }

            startRecordingContextData();

            long context_data_upload_timer;

            context_data_upload_timer = context_data_ftp_interval;

            // If service restarts then schedule alarm for data upload to happen at the right time
            if (context_running_time_total <= context_data_learning_interval) {

                if(context_recording_nbrlines > 0) {
                    // Aligns the next upload with the weekly grid: at 1 week plus 3600000 ms, the
                    // remainder 3600000 gives a timer of 601200000 ms, and on an exact boundary
                    // the upload is 1200000 ms away.
                    long upload_timer = context_running_time_total % context_data_ftp_interval;
                    if (upload_timer == 0) {
                        context_data_upload_timer = 2 * context_data_collection_interval;
                    }
                    else {
                        context_data_upload_timer = (context_data_ftp_interval - upload_timer);
                    }
                }
            }
            Log.i(TAG, "Context FTP upload in: " + convertTimeToString(context_data_upload_timer) + " time ms: " + context_data_upload_timer);

            Log.i(TAG, "File to upload list at start: " + filesToUpload.size());
            Log.i(TAG, "Context upload interval at start: " + context_recording_uploaded_interval + " start time: " + convertTimeToString( context_recording_uploaded_interval ));

            // A reminder already in progress before the restart is resumed at once and repeats
            // every 600000 ms.
            if(ctxt_notify_admin) {
                Log.i(TAG, "Set notify admin alarm");
                Intent intentNotifyAdmin = new Intent(ContextModuleConstants.ACTION_CONTEXT_MODULE_NOTIFY_ADMIN);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentNotifyAdmin);
                scheduleContextServiceAlarm(context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_NOTIFYADMIN);
            }
            // Weekly FTP alarms run only during collection; afterwards uploads are driven by the
            // final-upload checks.
            if(!isDataCollectionCompleted())
            {
                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
                scheduleContextServiceAlarm(context_data_upload_timer, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
            }
            // Schedule profile building in test data collection mode
            if(ContextSettings.ConTextDataCollection.equals(ContextSettings.ContextDataCollectionTest)) {
                // In test collection mode, profile training is scheduled on the same timer as the
                // next upload.
                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_TRAINING);
                scheduleContextServiceAlarm(context_data_upload_timer, SensorDataStoreAlarm.REQUEST_CODE_CTXT_TRAINING);
            }
            sem_available.acquireUninterruptibly();
            // The pending list is replaced, not merged, with files from earlier weeks plus the
            // gait stores; the current week's file waits for its own upload.
            filesToUpload = StoreDataService.GetContextFilesWithoutCurrentWeekNumberUploadSize(getApplicationContext(), context_running_time_total);
            Map<String,Long> gaitFilesToUpload = StoreDataService.GetGaitFilesInDirectoryWithfullPath(getApplicationContext(), gait_running_time_total, gait_nonwalking_running_time_total);
            filesToUpload.putAll(gaitFilesToUpload);
            sem_available.release();
            Log.i(TAG, "Start: files to upload size: "+ filesToUpload.size());

            if(filesToUpload.size() > 0) {
                zipAndUploadContextDataToFTPServer();
            }

            // Schedule gait collection
            Log.i(TAG, "OnStart gait activity: " + !isDataUploadCompleted());
            // Gait scheduling continues until the final upload is complete: tomorrow's 8:00 start
            // and today's 22:00 stop are set first.
            if(!isDataUploadCompleted()) {
                if(is_gait_walking_perday_completed() && is_gait_nonwalking_perday_completed())
                {
                    stopAcitvityRecognitionMonitor();
                }
                scheduleContextServiceAlarm(getTimeNextDay(), SensorDataStoreAlarm.REQUEST_CODE_GAIT_STARTPERDAY_RECORDING);
                Log.i(TAG, "OnStart gait next day collection alarm: " + getTimeNextDay());
                Log.i(TAG, "OnStart gait stop alarm: " + getTimeToDayStop());
                scheduleContextServiceAlarm(getTimeToDayStop(), SensorDataStoreAlarm.REQUEST_CODE_GAIT_STOPPERDAY_RECORDING);

                if(getTimeToDayStart() > 0 ) {
                    // Before 8:00, today's start replaces the next-day alarm, because both use
                    // REQUEST_CODE_GAIT_STARTPERDAY_RECORDING.
                    scheduleContextServiceAlarm(getTimeToDayStart(), SensorDataStoreAlarm.REQUEST_CODE_GAIT_STARTPERDAY_RECORDING);
                    Log.i(TAG, "OnStart gait today collection alarm: " + getTimeNextDay());
                }

                if(getTimeToDayStop() > 0 ) {
                    // Within today's window, recognition starts at once if either daily quota is
                    // still open.
                    if (!is_gait_walking_perday_completed() || !is_gait_nonwalking_perday_completed()) {
                        Log.i(TAG, "OnStart start activity detection...");
                        createAcitvityRecognitionMonitor();
                    }
                }
            }
            Intent intentStartSuccess = new Intent(ContextModuleConstants.CONTEXT_MODULE_START_SUCCESSFUL);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentStartSuccess);

            // After a restart between collection end and upload completion, the final-upload check
            // is brought forward to 10000 ms.
            if(isDataCollectionCompleted() && !isDataUploadCompleted()) {
                scheduleContextServiceAlarm(10*1000, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_DATA_UPLOADING);
            }
            Log.i(TAG, "Start: Running time: " + context_running_time_total + ", " + convertTimeToString(context_running_time_total));
        }
        else if(ctxt_state.equals(ContextModuleConstants.STATE_FINAL_DATA_UPLOADING)) {

            Log.i(TAG, "Context state STATE_FINAL_DATA_UPLOADING");
            // Restarting in the final phase gathers the current-week context files and gait stores
            // again, starts an upload, and sets the check 1800000 ms out.
            if(!isDataUploadCompleted()) {

                sem_available.acquireUninterruptibly();
                Map<String,Long> filesToUploadCtxt = StoreDataService.GetContextFilesWithCurrentWeekNumberUploadSize(getApplicationContext(), context_running_time_total);
                filesToUpload.putAll(filesToUploadCtxt);

                Map<String,Long> gaitFilesToUpload = StoreDataService.GetGaitFilesInDirectoryWithfullPath(getApplicationContext(), gait_running_time_total, gait_nonwalking_running_time_total);
                filesToUpload.putAll(gaitFilesToUpload);
                sem_available.release();

                Log.i(TAG, "Schedule final upload: " + filesToUpload.size());
                if (filesToUpload.size() > 0) {
                    zipAndUploadContextDataToFTPServer();
                    datastoreGait = null;
                    datastoreGaitNonWalking = null;
                }
                // Schedule final data upload check
                scheduleContextServiceAlarm(3 * context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_DATA_UPLOADING);
            }
            else {
                if(!isRandomWaitCompleted()) {
                    // Upload already complete but wait not done: the final-upload check runs after
                    // 1000 ms and starts the random wait from there.
                    scheduleContextServiceAlarm(1000, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_DATA_UPLOADING);
                }
                else {
                    Log.i(TAG, "Random wait already completed: " + isDataUploadCompleted() + ", " + isRandomWaitCompleted());
                    scheduleContextServiceAlarm(context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_NOTIFYADMIN);
                    Intent intentLearningCompleted = new Intent(ContextModuleConstants.ACTION_CONTEXT_LEARNING_DATACOLLECTION_COMPLETED);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentLearningCompleted);
                }
            }
        }
        else if(ctxt_state.equals(ContextModuleConstants.STATE_RANDOM_WAITING)) {

            Log.i(TAG, "Context state STATE_RANDOM_WAITING");

            random_wait_start_time = getSharedPrefString(RANDOM_WAIT_START_TIME);

            if(isDataUploadCompleted() && !isRandomWaitCompleted()) {
                // The remaining wait is the drawn length minus the time since it started; with no
                // stored start time the full length is used.
                Log.i(TAG, "Set random wait alarm: " + random_wait_start_time);
                long time_random_wait;
                if(random_wait_start_time == null) {
                    time_random_wait = context_data_notify_random_wait;
                }
                else {
                    // With a wait of 100000000 ms that began 36000000 ms ago, the alarm is set
                    // 64000000 ms out.
                    String current_time_stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    // what is left of the wait since it started
                    time_random_wait = context_data_notify_random_wait - differenceDates(current_time_stamp, random_wait_start_time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
                }
                scheduleContextServiceAlarm(time_random_wait, SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_RANDOM_WAITING);
                Log.i(TAG, "Set random wait alarm: " + random_wait_start_time + ", :" + convertTimeToString(time_random_wait) );
            }
            else {
                Log.i(TAG, "Random wait is completed: " + isDataUploadCompleted() + ", " + isRandomWaitCompleted());
                // Wait finished or upload incomplete: the admin reminder chain and the
                // learning-completed broadcast are issued, and the admin flag is persisted as
                // true.
                scheduleContextServiceAlarm(context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_NOTIFYADMIN);
                Intent intentLearningCompleted = new Intent(ContextModuleConstants.ACTION_CONTEXT_LEARNING_DATACOLLECTION_COMPLETED);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentLearningCompleted);

                ctxt_notify_admin = true;
                storeSharedPrefBoolean(CTXT_NOTIFY_ADMIN, ctxt_notify_admin);
            }
        }
        else if(ctxt_state.equals(ContextModuleConstants.STATE_STOPPED)) {

            Log.i(TAG, "Context state STATE_STOPPED");

            Log.i(TAG, "State stopped: " + MainActivity.getNotifyUserStatus(getApplicationContext()) + ", " + ctxt_notify_admin);
            // A stopped study only resumes its admin reminders, and only while the user-notify
            // status is false and the flag is set.
            if(!MainActivity.getNotifyUserStatus(getApplicationContext())  && ctxt_notify_admin) {
                Intent intentNotifyAdmin = new Intent(ContextModuleConstants.ACTION_CONTEXT_MODULE_NOTIFY_ADMIN);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotifyAdmin);
                scheduleContextServiceAlarm(context_data_collection_interval, SensorDataStoreAlarm.REQUEST_CODE_CTXT_NOTIFYADMIN);
                Log.i(TAG, "State stopped: notify admin alarm set");
            }
        }
        isContextInit = true;
    }

    /**
     * Dispatches on the intent's action. START_STICKY makes the system recreate the service with a
     * null intent, which routes to start_context.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand received start id " + startId + ": " + intent);
        if (intent != null) {
            final String action = intent.getAction();


            if (ContextModuleConstants.ACTION_CONTEXT_MODULE_START.equals(action)) {

                start_context();
            }
            else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_STOP.equals(action)) {

                // The state is persisted first, so a restart lands in the stopped branch; then
                // sampling alarms, the store service and gait recognition are shut down.
                ctxt_state = ContextModuleConstants.STATE_STOPPED;
                storeContextModuleState();
                updateContextServiceNotification();

                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT);
                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT_IDLE);

                stopSensorCtxtDataStoreService();

                Intent intentStopSuccess = new Intent(ContextModuleConstants.CONTEXT_MODULE_STOP_SUCCESSFUL);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentStopSuccess);


                storeTotalRunningTime();

                stopAcitvityRecognitionMonitor();
                cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_GAIT_STARTPERDAY_RECORDING);
            } else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_CLEARDATA.equals(action)) {
                // Resets counters and files, then confirms with a local broadcast once the reset
                // calls have been issued.
                reset_training_file();
                Intent intentClearSuccess = new Intent(ContextModuleConstants.CONTEXT_MODULE_DATAFILE_CLEAR_SUCCESSFUL);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentClearSuccess);
            } else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_BUILD_PROFILE.equals(action)) {

                buildProfile();
                // After starting the profile build, the next training alarm is set one FTP
                // interval, 604800000 ms, later.
                scheduleContextServiceAlarm((context_data_ftp_interval), SensorDataStoreAlarm.REQUEST_CODE_CTXT_TRAINING);
            } else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_UPDATE_PROFILE.equals(action)) {
                Intent intentUpdateSuccess = new Intent(ContextModuleConstants.CONTEXT_MODULE_PROFILE_UPDATE_SUCCESSFUL);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentUpdateSuccess);
            } else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_GET_VERIFICATION_SCORE.equals(action)) {

                // A score is requested only when profiles are ready and the study is still
                // learning; otherwise the not-ready error is broadcast.
                boolean is_success = is_profiles_ready && ctxt_state.equals(ContextModuleConstants.STATE_LEARNING);
                if (is_success) {
                    Intent predictionIntent = new Intent(this, SensorCollectDataService.class);
                    predictionIntent.setAction("com.vasco.contextauthenticator.action.PREDICTION");
                    startService(predictionIntent);
                } else {
                    Intent intentError = new Intent(ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_PROFILE_NOTREADY_ERROR);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentError);
                }
            } else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA.equals(action)) {

                // Weekly upload: current-week files are merged into the pending list, WeekNumber
                // is updated, and an upload starts unless one is already running.
                if (!isDataUploadCompleted()) {

                    Log.i(TAG, "File to upload list: " + filesToUpload.size());
                    Log.i(TAG, "Old week number: " + WeekNumber);

                    // Put new file in the list to upload to the FTP server
                    sem_available.acquireUninterruptibly();
                    Map<String,Long> filesToUploadCtxt = StoreDataService.GetContextFilesWithCurrentWeekNumberUploadSize(getApplicationContext(), context_running_time_total);
                    filesToUpload.putAll(filesToUploadCtxt);
                    sem_available.release();

                    // This divisor is 604800000 - 600000 = 604200000 ms, not the full week used by
                    // start_context.
                    WeekNumber = context_running_time_total / (context_data_ftp_interval - context_data_collection_interval);
                    storeWeekNumber();

                    Log.i(TAG, "New week number: " + WeekNumber);

                    if(!isDataUploadThreadRunning) {
                        zipAndUploadContextDataToFTPServer();
                    }

                    long context_data_upload_timer = context_data_ftp_interval;
                    // Near the end, the timer lands just after learning ends: at 6739200000 ms
                    // credited it becomes 7257600000 + 600000 - 6739200000 = 519000000 ms.
                    if (context_running_time_total + context_data_ftp_interval > context_data_learning_interval) {
                        context_data_upload_timer = context_data_learning_interval + context_data_collection_interval - context_running_time_total;
                    }
                    if(!isDataCollectionCompleted()) {
                        cancelContextServiceAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
                        scheduleContextServiceAlarm(context_data_upload_timer, SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA);
                    }
                }
            } else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA_USERREQUEST.equals(action)) {

                // A user request queues the current context file with the current running total,
                // then starts an upload even when a thread is already running.
                if (!filesToUpload.containsKey(StoreDataService.GetContextFileName(getApplicationContext()))) {
                    filesToUpload.put(StoreDataService.GetContextFileName(getApplicationContext()), context_running_time_total);
                    Log.i(TAG, "File to upload: " + StoreDataService.GetContextFileName(getApplicationContext()));
                } else {
                    Log.i(TAG, "File to upload: " + StoreDataService.GetContextFileName(getApplicationContext()) + " already in...");
                }
                zipAndUploadContextDataToFTPServer();

            } else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA_RETRY.equals(action)) {
                Log.i(TAG, "FTP retry file to upload list: " + filesToUpload.size());

                // Retries start a pass only when files are pending and no upload thread is active.
                if(filesToUpload.size() > 0)
                {
                    if(!isDataUploadThreadRunning) {
                        zipAndUploadContextDataToFTPServer();
                    }
                }
            } else if (ContextModuleConstants.ACTION_CONTEXT_MODULE_DYNAMIC_UPDATE.equals(action)) {
                // Nothing to do for dynamic updates
            } else if("com.vasco.contextauthenticator.action.ACTION_REQUEST_LOCATION_UPDATE".equals(action)) {
                Log.i(TAG, "Location manager requesting location update...");
                // Location is requested only when both GPS and network providers are enabled.
                if(verifyLocationModeSettings()) {
                    updateLocation();
                }
            } else if("com.vasco.contextauthenticator.action.ACTION_STOP_LOCATION_UPDATE".equals(action)) {
                // Null until updateLocation has run, so a stop before any request does nothing.
                if(locationManager != null) {
                    this.locationManager.removeUpdates(this);
                    Log.i(TAG, "Location manager stop location update...");
                }
            }
        }
        else {
            // A null intent means the system restarted this sticky service, so the full start
            // sequence runs again.
            start_context();
        }

        return START_STICKY;
    }

    /******************** Gait code *************************/
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Credits the time since the previous event to the active kind. Walking time stays in the
     * window until stopRecordingGait commits it, while non-walking time is added to all three
     * totals per event. Recording stops when a daily quota would be exceeded.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Events from both sensors arrive here, so each delta is the gap to the previous event
        // from either sensor, and their sum tracks elapsed time.
        long gait_running_time = SystemClock.elapsedRealtime() - gait_start;

        if(datastoreGait != null && gait_type.equals(START_WALKING)) {
            datastoreGait.addData(sensorEvent);
            gait_recording_window_total += gait_running_time;
        }
        else if(datastoreGaitNonWalking != null && gait_type.equals(START_NONWALKING)) {
            datastoreGaitNonWalking.addData(sensorEvent);
            gait_nonwalking_collection_epoch_per_upload += gait_running_time;
            gait_nonwalking_collection_epoch_per_day += gait_running_time;
            gait_nonwalking_running_time_total += gait_running_time;
        }
        gait_start = SystemClock.elapsedRealtime();

        // The open window counts toward the daily quota: with 420000 ms already done, a window
        // past 180000 ms gives 600001 ms and stops walking.
        if(gait_type.equals(START_WALKING) && is_gait_walking_perday_completed(gait_recording_window_total)) {
            stopRecordingGait("STOP_WALKING");
        }

        if(gait_type.equals(START_NONWALKING) && is_gait_nonwalking_perday_completed()) {
            stopRecordingGait("STOP_NONWALKING");
        }
    }

    /**
     * Looks up the default gyroscope and accelerometer; either can be null on hardware that lacks
     * it.
     */
    private void setupGaitSensor() {

        mSensorManagerGait = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        mGyroscopeGait = mSensorManagerGait.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mAccelerometerGait = mSensorManagerGait.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Opens a store for the kind if none exists, resets the event clock, and attaches the sensors
     * only while that kind's daily quota is open; a walking start also resets the window.
     */
    public void startRecordingGait(String gait_activity) {

        Log.i(TAG, "startRecording Gait: " + gait_activity );

        mUptimeMillisGait = SystemClock.elapsedRealtime();
        mTimeMillisSinceEpochGait = System.currentTimeMillis();

        if (datastoreGait == null && gait_activity.equals(START_WALKING)) {

            datastoreGait = new DBDataStore(getApplicationContext(), "gait_walking_",
                                            mTimeMillisSinceEpochGait, mUptimeMillisGait);
        }

        if (datastoreGaitNonWalking == null && gait_activity.equals(START_NONWALKING)) {

            datastoreGaitNonWalking = new DBDataStore(getApplicationContext(), "gait_NonWalking_",
                    mTimeMillisSinceEpochGait, mUptimeMillisGait);
        }

         // Resetting gait_start here keeps the first event's delta from including time spent
         // before recording began.
         gait_start = SystemClock.elapsedRealtime();

        if(gait_activity.equals(START_WALKING)) {
            Log.i(TAG, "startRecording Gait START_WALKING: " + is_gait_walking_perday_completed());
            if (!is_gait_walking_perday_completed() ) {

                attachGaitSensorListener();
                gait_recording_window_total = 0;
                gait_recording_window_start = SystemClock.elapsedRealtime();
            }
        }
        else if(gait_activity.equals(START_NONWALKING)) {

            if (!is_gait_nonwalking_perday_completed()) {
                attachGaitSensorListener();
            }
        }
    }

    /**
     * Detaches the sensors, then commits or discards the finished window. Files whose per-upload
     * counter passed 4200000 ms are queued, recognition stops for the day once both quotas are
     * met, and an upload starts if something was queued and no thread is running.
     */
    public void stopRecordingGait(String gait_activity) {

        Log.i(TAG, "stopRecording Gait: " + gait_activity);

        boolean uploadData = false;

        removeGaitSensorListener();

        Log.i(TAG, "Gait collected walking: " + convertTimeToStringSecs(gait_collection_epoch_per_day) + " , non-walking: " + convertTimeToStringSecs(gait_nonwalking_collection_epoch_per_day));

        // Reset walking variable status
        if(gait_activity.equals(STOP_WALKING)) {
            // A window under 60000 ms is discarded: uncommitted rows are deleted and no time is
            // credited.
            if (gait_recording_window_total < GAIT_RECORDING_WINDOW_VALID) {
                // Delete the data not commited
                if(datastoreGait != null) {
                    datastoreGait.deleteNotCommitted();
                }
                Log.i(TAG, "Gait window small: " + gait_recording_window_total);
            } else {
                if(datastoreGait != null) {
                    // For a kept window the store's data tail is deleted before the commit, then
                    // the window is added to the daily, per-upload and total counters, which are
                    // persisted.
                    datastoreGait.deleteDataTail();
                    datastoreGait.commit();
                }

                gait_collection_epoch_per_upload += gait_recording_window_total;
                gait_collection_epoch_per_day += gait_recording_window_total;
                gait_running_time_total += gait_recording_window_total;

                storeSharedPrefLong(GAIT_WALKING_PERDAY, gait_collection_epoch_per_day);
                storeSharedPrefLong(GAIT_WALKING_PERUPLOAD, gait_collection_epoch_per_upload);
                storeSharedPrefLong(GAIT_RECORDED_TOTAL, gait_running_time_total);

                Log.i(TAG, "Gait walking epoch collected: " + convertTimeToStringSecs(gait_collection_epoch_per_day));
                Log.i(TAG, "Gait  walking epoch upload: " + convertTimeToStringSecs(gait_collection_epoch_per_upload));
            }
            gait_recording_window_total = 0;
        } else if(gait_activity.equals(STOP_NONWALKING)) { // Reset gait non-walking variable status
            // Non-walking data is committed on every stop, with no minimum window, because its
            // time was already credited event by event.
            if(datastoreGaitNonWalking != null) {
                datastoreGaitNonWalking.commit();
            }

            storeSharedPrefLong(GAIT_NONWALKING_PERDAY, gait_nonwalking_collection_epoch_per_day);
            storeSharedPrefLong(GAIT_NONWALKING_PERUPLOAD, gait_nonwalking_collection_epoch_per_upload);
            storeSharedPrefLong(GAIT_NONWALKING_RECORDED_TOTAL, gait_nonwalking_running_time_total);

            Log.i(TAG, "Gait non-walking epoch collected: " + convertTimeToStringSecs(gait_nonwalking_collection_epoch_per_day));
            Log.i(TAG, "Gait non-walking epoch upload: " + convertTimeToStringSecs(gait_nonwalking_collection_epoch_per_upload));
        }

        // At 4200001 ms of walking since the last queue, the file is queued with the running total
        // as its progress value and the counter restarts at zero.
        if (gait_collection_epoch_per_upload > gait_upload_interval && datastoreGait != null) {

            Log.i(TAG, "Gait walking upload filename: " + datastoreGait.getFileNameFullPath());

            sem_available.acquireUninterruptibly();
            filesToUpload.put(datastoreGait.getFileNameFullPath(), gait_running_time_total);
            sem_available.release();
            uploadData = true;
            gait_collection_epoch_per_upload = 0;
            storeSharedPrefLong(GAIT_WALKING_PERUPLOAD, gait_collection_epoch_per_upload);
            // The 30000 ms alarm begins polling for the commit to finish, after which the store
            // reference is released and the next walk opens a new file.
            scheduleContextServiceAlarm(30*1000, SensorDataStoreAlarm.REQUEST_CODE_GAIT_WALKINGCOMMIT_WAIT); //Delete walking
        }

        if (gait_nonwalking_collection_epoch_per_upload > gait_upload_interval && datastoreGaitNonWalking != null)  {

            Log.i(TAG, "Gait nonwalking upload filename: " + datastoreGaitNonWalking.getFileNameFullPath());

            sem_available.acquireUninterruptibly();
            filesToUpload.put(datastoreGaitNonWalking.getFileNameFullPath(), gait_nonwalking_running_time_total);
            sem_available.release();
            uploadData = true;
            gait_nonwalking_collection_epoch_per_upload = 0;
            storeSharedPrefLong(GAIT_NONWALKING_PERUPLOAD, gait_nonwalking_collection_epoch_per_upload);
            scheduleContextServiceAlarm(30*1000, SensorDataStoreAlarm.REQUEST_CODE_GAIT_NONWALKINGCOMMIT_WAIT); //Delete non-walking
        }

        // Stop activity recognition when today's collection is complete
        if(is_gait_walking_perday_completed() && is_gait_nonwalking_perday_completed())
        {
            // Both daily quotas met: recognition stops and the next start is set for 8:00
            // tomorrow.
            stopAcitvityRecognitionMonitor();
            scheduleContextServiceAlarm(getTimeNextDay(), SensorDataStoreAlarm.REQUEST_CODE_GAIT_STARTPERDAY_RECORDING);
            Log.i(TAG, "Gait finished for today, next collection alarm: " + getTimeNextDay());
        }

        if(uploadData && !isDataUploadThreadRunning) {
            zipAndUploadContextDataToFTPServer();
        }
    }

    // Time until 8:00 AM today
    private long getTimeToDayStart()
    {
        // Milliseconds from now until 08:00:00.000 today in the default time zone; negative after
        // 8:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 0);

        //set 8:00 AM
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis() - System.currentTimeMillis();
    }

    // Time until 8:00 AM tomorrow
    private long getTimeNextDay()
    {
            // Milliseconds until 08:00:00.000 tomorrow; usually more than 24 hours before 8:00 and
            // less after it.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);

            //set 8:00 AM
            c.set(Calendar.HOUR_OF_DAY, 8);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis() - System.currentTimeMillis();
    }
    // Time until 10:00 PM today
    private long getTimeToDayStop()
    {
        // Milliseconds until 22:00:00.000 today; negative after 22:00, which start_context checks
        // before starting recognition.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 0);

        //set 10:00 PM
        c.set(Calendar.HOUR_OF_DAY, 22);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis() - System.currentTimeMillis();
    }


    // Verify if enough data is collected already for the day
    private boolean is_gait_walking_perday_completed()
    {
        // Strict comparison: exactly 600000 ms collected still counts as not complete.
        return gait_collection_epoch_per_day > gait_recording_per_day;
    }

    /**
     * Adds an uncommitted amount, such as the open walking window, before comparing against the
     * daily quota.
     */
    private boolean is_gait_walking_perday_completed(long delta)
    {
        return gait_collection_epoch_per_day + delta> gait_recording_per_day;
    }

    // Verify if enough non-walking data is collected already for the day
    private boolean is_gait_nonwalking_perday_completed()
    {
        // Strict comparison against the same 600000 ms daily quota used for walking.
        return gait_nonwalking_collection_epoch_per_day > gait_recording_per_day;
    }
    private boolean is_gait_nonwalking_perday_completed(long delta)
    {
        return gait_nonwalking_collection_epoch_per_day + delta > gait_recording_per_day;
    }


    /**
     * Registers both sensors at SENSOR_DELAY_GAME and takes a new partial wake lock, held until
     * removeGaitSensorListener.
     */
    private void attachGaitSensorListener() {
        Log.v(TAG, "attachSensorListener Gait...");

        setupGaitSensor();

        mSensorManagerGait.registerListener(this, mAccelerometerGait, SensorManager.SENSOR_DELAY_GAME);
        mSensorManagerGait.registerListener(this, mGyroscopeGait, SensorManager.SENSOR_DELAY_GAME);

        mGaitWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyGaitWakelockTag");
        if (!mGaitWakeLock.isHeld()) {
            mGaitWakeLock.acquire();
        }
    }

    /**
     * Releases the wake lock only if held and unregisters this listener from every sensor; it does
     * nothing before any attach.
     */
    private void removeGaitSensorListener() {
        Log.v(TAG, "removeSensorListener Gait...");

        if((mGaitWakeLock != null) && mGaitWakeLock.isHeld())
            mGaitWakeLock.release();

        if (mSensorManagerGait != null) {
            mSensorManagerGait.unregisterListener(this);
        }
    }


    /**
     * Picks the activity with the highest confidence from the JSON map, then maps it to a
     * transition given the current gait_type. Unknown is returned on a parse error or when no rule
     * matches, and the receiver then does nothing.
     */
    private String getGaitAcitivity(String jsonmessage)
    {
        String gait_acitivity = DetectedActivitiesIntentService.UNKNOWN;
        try {
            JSONObject jsonAcitivity = new JSONObject(jsonmessage);
            Iterator<String> iterator_str = jsonAcitivity.keys();
            String activity_top_name = DetectedActivitiesIntentService.UNKNOWN;
            int activity_top_confidence = 0;
            // Find the activity with the highest confidence
            while (iterator_str.hasNext()) {
                String activityname = iterator_str.next();
                int confidence_this = jsonAcitivity.getInt(activityname);
                // Strict comparison: on equal confidence the key seen first keeps the lead, and
                // all-zero confidences leave the unknown name.
                if(confidence_this > activity_top_confidence )
                {
                    activity_top_name = activityname;
                    activity_top_confidence = confidence_this;
                }
            }

            // Walking starts only above 90: WALKING at 95 while not walking gives START_WALKING,
            // and at 85 no rule matches.
            if (!gait_type.equals(START_WALKING) && (activity_top_name.equals(DetectedActivitiesIntentService.WALKING) ||
                    activity_top_name.equals(DetectedActivitiesIntentService.ON_FOOT)) && activity_top_confidence > 90) {
                gait_acitivity = START_WALKING;
            }
            else if (gait_type.equals(START_WALKING) && (!activity_top_name.equals(DetectedActivitiesIntentService.WALKING) &&
                            !activity_top_name.equals(DetectedActivitiesIntentService.ON_FOOT)) ) {
                // While walking, any top activity other than WALKING or ON_FOOT stops the walk,
                // whatever its confidence.
                gait_acitivity = STOP_WALKING;
            }
            else if (!gait_type.equals(START_NONWALKING) && ((!activity_top_name.equals(DetectedActivitiesIntentService.WALKING) &&
                    !activity_top_name.equals(DetectedActivitiesIntentService.ON_FOOT) &&
                    !activity_top_name.equals(DetectedActivitiesIntentService.STILL) && activity_top_confidence > 70) ||
                    (activity_top_name.equals(DetectedActivitiesIntentService.STILL) && activity_top_confidence < 50 && activity_top_confidence > 10) )) {
                // Non-walking starts for another activity above 70, or for STILL strictly between
                // 10 and 50: STILL at 30 qualifies, STILL at 60 does not.
                gait_acitivity = START_NONWALKING;
            }
            else if (gait_type.equals(START_NONWALKING) && (activity_top_name.equals(DetectedActivitiesIntentService.STILL) && activity_top_confidence > 70) ) {
                // Non-walking ends only with STILL above 70; weaker STILL results keep the
                // recording open.
                gait_acitivity = STOP_NONWALKING;
            }
            Log.i(TAG, "Gait activity top name: "+ activity_top_name + ", " + activity_top_confidence + ", current activity: " + gait_type + ", next acitvity: " + gait_acitivity);
        }catch(JSONException e){
            Log.i(TAG, "JSON decode exception getGaitAcitivity: " + e.getMessage());
        }
        return gait_acitivity;
    }

    /******************** Gait code ends ********************/
    private boolean verifyLocationModeSettings() {
        // Requires both the GPS and the network provider to be enabled; either one alone returns
        // false.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(isGPSEnabled && isNetworkEnabled) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the static flags first, so a later start registers the receiver again.
        isRunning = false;
        // start_context registered the receivers while isContextInit was false, then set it
        if (isContextInit) {
            // Teardown detaches the sensors and persists state and counters, then removes activity
            // updates as the last step.
            unregisterContextRecordingIntent();
        }
        removeGaitSensorListener();
        isContextInit = false;
        storeContextModuleState();
        storeNumberOfRecordedLines();
        storeNumberOfUploadedLines();
        storeTotalRunningTime();
        removeActivityUpdatesButtonHandler();
    }
}
