/*
 * Dispatches alarm broadcasts by the integer in the RequestCode extra. Each request code selects
 * one action: starting ContextModuleService or SensorCollectDataService with a particular action
 * string, or sending an in-process local broadcast. The data-collection codes do the most work.
 * They make sure the context module is running, ask it for a location update, start the barometric
 * altitude service, notify local listeners and trigger a store in the collection service. No state
 * is kept; the only shared value read is ContextModuleService.isContextInit.
 */
package com.belvalix.SenseIDStudy;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class SensorDataStoreAlarm extends WakefulBroadcastReceiver {
    /**
     * These are the values compared against the RequestCode extra in onReceive, so each must be
     * distinct or a later branch can never be reached. 123450 is also the value of
     * SensorReadingAlarmFrequency.REQUEST_CODE.
     */
    public   static final int REQUEST_CODE_CTXTDATA_COLLECT = 123450;
    public   static final int REQUEST_CODE_CTXTDATA_COLLECT_IDLE = 123451;

    public   static final int REQUEST_CODE_CTXTDATA_DATA_UPLOADING = 123452;
    public   static final int REQUEST_CODE_CTXTDATA_RANDOM_WAITING = 123453;

    public static final int REQUEST_CODE_CTXT_VERIFICATION = 123590;
    public static final int REQUEST_CODE_CTXT_FTPDATA = 123600;
    public static final int REQUEST_CODE_CTXT_FTPDATA_RETRY = 123601;

    public static final int REQUEST_CODE_CTXT_TRAINING = 123470;
    public static final int REQUEST_CODE_CTXT_DYNAMICUPDATE = 123800;

    public static final int REQUEST_CODE_CTXT_NOTIFYADMIN = 123900;

    /**
     * Each gait code only becomes a local broadcast below; this receiver starts no gait service
     * itself.
     */
    public static final int REQUEST_CODE_GAIT_STARTPERDAY_RECORDING = 124100;
    public static final int REQUEST_CODE_GAIT_STOPPERDAY_RECORDING = 124200;
    public static final int REQUEST_CODE_GAIT_WALKINGCOMMIT_WAIT = 124300;
    public static final int REQUEST_CODE_GAIT_NONWALKINGCOMMIT_WAIT = 124400;



    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, which matches no constant, so such an intent is logged and
        // otherwise ignored.
        int requestcode = intent.getIntExtra("RequestCode", 0);
        Log.i("BroadcastReceiver", "Rx alarm and broadcast with request code: " + requestcode);

        // Both collection codes take exactly the same path here.
        if (requestcode == REQUEST_CODE_CTXTDATA_COLLECT || requestcode ==  REQUEST_CODE_CTXTDATA_COLLECT_IDLE) {
            // The module start is skipped once the static flag reports it initialised, so repeated
            // alarms do not restart it. On Android 8.0 and later a service started from the
            // background must go through startForegroundService, and that service is then expected
            // to call startForeground promptly.
            if(!ContextModuleService.isContextInit) {
                Intent i1 = new Intent(context, ContextModuleService.class);
                i1.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_START);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i1);
                } else {
                    context.startService(i1);
                }
            }
            // startService returns at once, so these requests follow the module start request
            // without waiting for the module to finish starting.
            Intent itloc = new Intent(context, ContextModuleService.class);
            itloc.setAction("com.vasco.contextauthenticator.action.ACTION_REQUEST_LOCATION_UPDATE");
            context.startService(itloc);

            Intent it = new Intent(context, BarometricAltitude.class);
            context.startService(it);

            // LocalBroadcastManager delivers only to receivers registered with it in this process.
            Intent in = new Intent("com.vasco.contextauthenticator.action.storealarm");
            LocalBroadcastManager.getInstance(context).sendBroadcast(in);

            // The collection service gets the same action string as the local broadcast above, so
            // the store is signalled both ways.
            Intent i1 = new Intent(context, SensorCollectDataService.class);
            i1.setAction("com.vasco.contextauthenticator.action.storealarm");
            context.startService(i1);
        } else if (requestcode ==  REQUEST_CODE_CTXTDATA_DATA_UPLOADING) {
            Intent in = new Intent("com.vasco.contextauthenticator.action.ACTION_FINAL_DATA_UPLOAD");
            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        } else if (requestcode ==  REQUEST_CODE_CTXTDATA_RANDOM_WAITING) {
            Intent in = new Intent("com.vasco.contextauthenticator.action.ACTION_RANDOM_WAIT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        } else if (requestcode ==  REQUEST_CODE_CTXT_TRAINING) {
            Intent i1 = new Intent(context, ContextModuleService.class);
            i1.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_BUILD_PROFILE);
            context.startService(i1);
        } else if (requestcode ==  REQUEST_CODE_CTXT_VERIFICATION) {
            Intent i1 = new Intent(context, ContextModuleService.class);
            i1.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_GET_VERIFICATION_SCORE);
            context.startService(i1);
        } else if (requestcode ==  REQUEST_CODE_CTXT_FTPDATA) {
            Intent i1 = new Intent(context, ContextModuleService.class);
            i1.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA);
            context.startService(i1);
        } else if (requestcode ==  REQUEST_CODE_CTXT_FTPDATA_RETRY) {
            Intent i1 = new Intent(context, ContextModuleService.class);
            i1.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA_RETRY);
            context.startService(i1);
        } else if (requestcode ==  REQUEST_CODE_CTXT_DYNAMICUPDATE) {
            Intent i1 = new Intent(context, ContextModuleService.class);
            i1.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_DYNAMIC_UPDATE);
            context.startService(i1);
        } else if (requestcode ==  REQUEST_CODE_CTXT_NOTIFYADMIN) {
            Intent in = new Intent("com.vasco.contextauthenticator.action.ACTION_NOTIFY_ADMIN_BROADCAST");
            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        } else if (requestcode ==  REQUEST_CODE_GAIT_STARTPERDAY_RECORDING) {
            Intent in = new Intent("com.vasco.contextauthenticator.action.ACTION_START_RECORDING_GAIT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        } else if (requestcode ==  REQUEST_CODE_GAIT_STOPPERDAY_RECORDING) {
            Intent in = new Intent("com.vasco.contextauthenticator.action.ACTION_STOP_RECORDING_GAIT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        } else if (requestcode ==  REQUEST_CODE_GAIT_WALKINGCOMMIT_WAIT) {
            Intent in = new Intent("com.vasco.contextauthenticator.action.ACTION_WALKING_COMMITTED_GAIT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        } else if (requestcode ==  REQUEST_CODE_GAIT_NONWALKINGCOMMIT_WAIT) {
            Intent in = new Intent("com.vasco.contextauthenticator.action.ACTION_NONWALKING_COMMITTED_GAIT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        }
    }
}
