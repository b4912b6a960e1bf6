/*
 * Receives activity-recognition results from Google Play services and turns every probable
 * activity into a JSON field that maps its name to its confidence. It then sends the whole object
 * as one local broadcast under BROADCAST_DETECTED_ACTIVITY, with the extra "jsonmessage".
 * getActivityString maps the library's integer activity types to fixed strings. IntentService runs
 * onHandleIntent on a single worker thread and handles one intent at a time.
 */
package com.belvalix.SenseIDStudy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService to handle activity updates. Parses the result and broadcasts it as JSON.
 */
public class DetectedActivitiesIntentService extends IntentService {

    private static final String TAG = "DetectedActivities";

    /**
     * This static counter is shared by every instance in the process. It is incremented once for
     * each non-null intent, after its broadcast has been sent.
     */
    private static long monitor_count = 0;


    public static String IN_VEHICLE = "IN_VEHICLE";
    public static String ON_BICYCLE = "ON_BICYCLE";
    public static String ON_FOOT = "ON_FOOT";
    public static String RUNNING = "RUNNING";
    public static String STILL = "STILL";
    public static String TILTING = "TILTING";
    public static String WALKING = "WALKING";
    public static String UNKNOWN = "UNKNOWN";

    /**
     * Constructor that names the worker thread.
     */
    public DetectedActivitiesIntentService() {
        super("DetectedActivitiesIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();
            JSONObject jsonActivity = new JSONObject();

            // As an example, STILL at 80 and TILTING at 10 produce {"STILL":80,"TILTING":10}. If
            // two types both map to UNKNOWN, put replaces the earlier value, so the last one wins.
            for (DetectedActivity activity : detectedActivities) {

                try {
                    jsonActivity.put(getActivityString(activity.getType()),activity.getConfidence());

                } catch (JSONException e) {
                    Log.i(TAG, "JSON error detected acitivity: "+e.getMessage());
                }

            }


            // The broadcast is sent even when no activities were listed, in which case the message
            // is "{}".
            broadcastActivity(jsonActivity.toString());

            monitor_count++;

        }
    }

    /**
     * This is public and static so other code can reuse the same type-to-name mapping without an
     * instance.
     */
    public static String getActivityString(int detectedActivityType) {
        String activity = UNKNOWN;
        switch(detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                activity = IN_VEHICLE;
                break;
            case DetectedActivity.ON_BICYCLE:
                activity = ON_BICYCLE;
                break;
            case DetectedActivity.ON_FOOT:
                activity = ON_FOOT;
                break;
            case DetectedActivity.TILTING:
                activity = TILTING;
                break;
            case DetectedActivity.WALKING:
                activity = WALKING;
                break;
            case DetectedActivity.RUNNING:
                activity = RUNNING;
                break;
            case DetectedActivity.STILL:
                activity = STILL;
                break;
            // The default covers the library's UNKNOWN type and any integer not listed above.
            default:
                activity = UNKNOWN;
                break;
        }
        return activity;

    }

    // Sends a local broadcast with the type and confidence of a single detected activity
    private void broadcastActivity(DetectedActivity activity) {
        // This overload sends the raw int type under "type" plus "confidence", while the String
        // overload sends "jsonmessage". Receivers of this action therefore need to check which
        // extra is present.
        Intent intent = new Intent(ContextModuleConstants.BROADCAST_DETECTED_ACTIVITY);
        intent.putExtra("type", activity.getType());
        intent.putExtra("confidence", activity.getConfidence());
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    // Sends a local broadcast with all detected activities as a JSON string
    private void broadcastActivity(String activityList) {
        Intent intent = new Intent(ContextModuleConstants.BROADCAST_DETECTED_ACTIVITY);
        intent.putExtra("jsonmessage", activityList);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
}
