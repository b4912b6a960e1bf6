/*
 * Checks the context module's life cycle from the outside. Every alarm request code is mapped to
 * the services it starts and the local broadcasts it causes. Stopping cancels both collection
 * alarms. A restart resumes a random wait with only the time left. A destroyed module leaves no
 * receiver behind. Only ContextModuleService and StoreDataService run here, so the tests watch
 * scheduling, state preferences, notifications and the main screen rather than collected data. The
 * last test walks the whole end of learning: last sample stored, upload, random wait, admin
 * notification, module stop, and the completion code shown and mailed.
 */
package com.belvalix.SenseIDStudy;

import static com.belvalix.SenseIDStudy.SensorDataStoreAlarm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends ContextRig {

    /**
     * Broadcasts heard since the last reached call. reached empties it each time so that the
     * result belongs to one alarm only.
     */
    private List<String> heard;

    {
        // the module's and the store's part only: no samples collected, no features computed
        running = Arrays.asList(ContextModuleService.class, StoreDataService.class);
    }

    /** What the PendingIntent the app hands to AlarmManager reaches when the alarm goes off: services started, then local broadcasts. */
    private String reached(Class<?> receiver, int requestCode) throws Exception {
        // The RequestCode extra is what picks the receiver's branch. Matching it to the
        // PendingIntent request code mirrors what the app schedules.
        Intent alarm = new Intent(app, receiver).putExtra("RequestCode", requestCode);
        // Idling the main looper delivers the broadcast to the receiver before the started
        // services are read.
        PendingIntent.getBroadcast(app, requestCode, alarm, PendingIntent.FLAG_UPDATE_CURRENT).send();
        ShadowLooper.idleMainLooper();
        List<String> reached = new ArrayList<>();
        // The queue is drained without running the services. Each entry is rendered as the short
        // class name minus its leading dot, plus the action without the ACTION prefix, e.g.
        // "ContextModuleService ACTION_CONTEXT_MODULE_START".
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            reached.add(started.getComponent().getShortClassName().substring(1)
                    + (started.getAction() == null ? "" : " " + started.getAction().replace(ACTION, "")));
        }
        // Services come first, then broadcasts. Clearing heard keeps them out of the next alarm's
        // result.
        reached.addAll(heard);
        heard.clear();
        return String.join(", ", reached);
    }

    @Test
    public void eachAlarmReachesTheActionOrBroadcastOfItsBranch() throws Exception {
        // Every broadcast an alarm branch may send is listened for, so an extra or missing one
        // changes the joined string.
        heard = listen("storealarm", "ACTION_FINAL_DATA_UPLOAD", "ACTION_RANDOM_WAIT", "ACTION_NOTIFY_ADMIN_BROADCAST",
                "ACTION_START_RECORDING_GAIT", "ACTION_STOP_RECORDING_GAIT", "ACTION_WALKING_COMMITTED_GAIT", "ACTION_NONWALKING_COMMITTED_GAIT");
        Class<?> store = SensorDataStoreAlarm.class;
        String module = "ContextModuleService ACTION_CONTEXT_MODULE_";
        // the module is not running yet, so a collect alarm starts it first
        String collect = module + "START, ContextModuleService ACTION_REQUEST_LOCATION_UPDATE, BarometricAltitude, "
                + "SensorCollectDataService storealarm, storealarm";

        assertEquals(collect, reached(store, REQUEST_CODE_CTXTDATA_COLLECT));
        // The idle collect code takes the same branch. Since reached never runs the started
        // services, the module still is not running, and START appears again.
        assertEquals(collect, reached(store, REQUEST_CODE_CTXTDATA_COLLECT_IDLE));
        // Branches that only broadcast start no service, so the result is just the broadcast
        // action.
        assertEquals("ACTION_FINAL_DATA_UPLOAD", reached(store, REQUEST_CODE_CTXTDATA_DATA_UPLOADING));
        assertEquals("ACTION_RANDOM_WAIT", reached(store, REQUEST_CODE_CTXTDATA_RANDOM_WAITING));
        assertEquals(module + "BUILD_PROFILE", reached(store, REQUEST_CODE_CTXT_TRAINING));
        assertEquals(module + "GET_VERIFICATION_SCORE", reached(store, REQUEST_CODE_CTXT_VERIFICATION));
        assertEquals(module + "FTP_CONTEXTDATA", reached(store, REQUEST_CODE_CTXT_FTPDATA));
        assertEquals(module + "FTP_CONTEXTDATA_RETRY", reached(store, REQUEST_CODE_CTXT_FTPDATA_RETRY));
        assertEquals(module + "DYNAMIC_UPDATE", reached(store, REQUEST_CODE_CTXT_DYNAMICUPDATE));
        assertEquals("ACTION_NOTIFY_ADMIN_BROADCAST", reached(store, REQUEST_CODE_CTXT_NOTIFYADMIN));
        assertEquals("ACTION_START_RECORDING_GAIT", reached(store, REQUEST_CODE_GAIT_STARTPERDAY_RECORDING));
        assertEquals("ACTION_STOP_RECORDING_GAIT", reached(store, REQUEST_CODE_GAIT_STOPPERDAY_RECORDING));
        assertEquals("ACTION_WALKING_COMMITTED_GAIT", reached(store, REQUEST_CODE_GAIT_WALKINGCOMMIT_WAIT));
        assertEquals("ACTION_NONWALKING_COMMITTED_GAIT", reached(store, REQUEST_CODE_GAIT_NONWALKINGCOMMIT_WAIT));
        // The reading-frequency receiver has its own request code and reaches
        // SensorCollectDataService with the displayalarm action.
        assertEquals("SensorCollectDataService displayalarm",
                reached(SensorReadingAlarmFrequency.class, SensorReadingAlarmFrequency.REQUEST_CODE));
    }

    @Test
    public void stopLeavesNeitherStoreAlarmScheduled() {
        grantAll();
        ContextVerificationModule module = new ContextVerificationModule(app);
        module.startContextModule();
        runStartedServices();
        // scheduledAlarm fails with an AssertionError when no alarm matches, so these two calls
        // show that starting the module scheduled both collection alarms.
        scheduledAlarm(REQUEST_CODE_CTXTDATA_COLLECT);
        scheduledAlarm(REQUEST_CODE_CTXTDATA_COLLECT_IDLE);

        module.stopContextModule();
        runStartedServices();

        // After the stop, the same lookups must fail for both codes.
        assertThrows(AssertionError.class, () -> scheduledAlarm(REQUEST_CODE_CTXTDATA_COLLECT));
        assertThrows(AssertionError.class, () -> scheduledAlarm(REQUEST_CODE_CTXTDATA_COLLECT_IDLE));
    }

    @Test
    public void restartDuringTheRandomWaitSetsItsAlarmForWhatIsLeftOfIt() {
        // One hour in milliseconds. The wait preferences are in the same unit.
        long hour = 60 * 60 * 1000;
        // The start time is stored as text in this pattern, one hour in the past, so it reads as a
        // wait begun an hour ago.
        String started = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - hour));
        // The module is put back into the random-wait state with a 3 h wait and with the uploaded
        // lines already equal to the learning interval.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CONTEXT_MODULE_STATE", "Random Waiting before Notifying Admin")
                .putString("RANDOM_WAIT_START_TIME", started).putInt("CONTEXT_RANDOM_WAIT_TIME", (int) (3 * hour))
                .putLong("NUMBER_OF_LINES_UPLOADED_INTERVAL", ContextModuleService.context_data_learning_interval).commit();
        grantAll();
        new ContextVerificationModule(app).startContextModule();
        runStartedServices();

        // The expected remainder is 3 h − 1 h = 2 h. The 5 s tolerance covers the seconds-only
        // start time and the time the test itself takes.
        long left = scheduledAlarm(REQUEST_CODE_CTXTDATA_RANDOM_WAITING).getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(String.valueOf(left), Math.abs(left - 2 * hour) < 5000);
    }

    @Test
    public void destroyedModuleLeavesNoReceiverBehind() {
        grantAll();
        Intent start = new Intent(app, ContextModuleService.class).setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_START);
        // The service is built through a controller rather than startService, so that the test can
        // destroy that same instance.
        ServiceController<ContextModuleService> module = Robolectric.buildService(ContextModuleService.class, start).create().startCommand(0, 1);
        module.destroy();

        // The prefix match also catches nested or anonymous receivers such as
        // ContextModuleService$1.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            String receiver = wrapper.getBroadcastReceiver().getClass().getName();
            assertFalse(receiver, receiver.startsWith(ContextModuleService.class.getName()));
        }
        // DATASTORED counts a stored row only while the module runs
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION + "DATASTORED"));
        ShadowLooper.idleMainLooper();
        // Had a receiver survived, this broadcast would have raised the count above 0.
        assertEquals(0, ContextModuleService.context_recording_nbrlines);
    }

    @Test
    public void learningRunsOutUploadsWaitsAndShowsTheCompletionCode() {
        // Shared preferences carry the learning state that the module and the screen read back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // one sample before the end of learning; the completion code as ActivityCheckActivationCode stores it
        prefs.edit().putLong("CONTEXT_TOTAL_RUNNING_TIME", ContextModuleService.context_data_learning_interval - 1)
                .putString("Confirmation_Code", "c0De42").commit();
        grantAll();
        MainActivity main = openMainActivity();
        ShadowLooper.idleMainLooper();
        runStartedServices();
        // The fab is the notify-admin button. Its toast depends on the module state.
        View notify = main.findViewById(R.id.fab);
        notify.performClick();
        assertEquals("Context data collection is ongoing! No need to notify admin!", ShadowToast.getTextOfLatestToast());

        // StoreDataService reports the last sample stored, then the next store alarm finds learning over
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION + "DATASTORED"));
        ShadowLooper.idleMainLooper();
        // The collect alarm after the last stored sample is the point where learning is found to
        // be over.
        fireAlarm(REQUEST_CODE_CTXTDATA_COLLECT);
        runStartedServices();
        // Thirty seconds of idling lets the main screen's periodic refresh redraw the status.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("Status: Data Uploading", text(main, R.id.textViewStatus));
        notify.performClick();
        assertEquals("Waiting for data upload to complete....", ShadowToast.getTextOfLatestToast());

        // what the SFTP upload leaves once every file of the learning time is on the server
        ContextModuleService.context_recording_uploaded_interval = ContextModuleService.context_data_learning_interval;
        // With every line uploaded, the upload alarm moves the module into the random wait.
        fireAlarm(REQUEST_CODE_CTXTDATA_DATA_UPLOADING);
        assertEquals("Random Waiting before Notifying Admin", prefs.getString("CONTEXT_MODULE_STATE", null));
        // The end of the random wait raises the tap-to-notify notification and stops the module.
        fireAlarm(REQUEST_CODE_CTXTDATA_RANDOM_WAITING);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Tap to Notify Admin...", shadowOf(notifications).getNotification(ContextModuleConstants.NOTIFY_SERVICE)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(actions(runStartedServices()).contains(ContextModuleConstants.ACTION_CONTEXT_MODULE_STOP));

        // Another thirty seconds lets the screen pick up the stopped module and show the stored
        // code.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("Completed! Verification code:", text(main, R.id.TimeLeftInfo));
        assertEquals("c0De42", text(main, R.id.TimeLeftValue));
        assertEquals(View.VISIBLE, notify.getVisibility());
        notify.performClick();
        // The button now opens a chooser wrapping an email intent whose subject carries the code.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("verification code is: c0De42", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The notify status is true once the email has been offered.
        assertTrue(MainActivity.getNotifyUserStatus(app));
    }
}
