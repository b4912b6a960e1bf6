/*
 * Checks that gait recording follows recognised activity. A recognised WALKING starts the
 * recording and a later STILL ends it. The recognition results are delivered through the
 * PendingIntent the app registered, and the accelerometer and gyroscope events are pushed through
 * the shadowed SensorManager while the system clock is advanced. Each walking window of a minute
 * or more becomes one SQLite file under data/gait and adds its length to GAIT_WALKING_PERDAY. A
 * shorter window leaves both the stored rows and the total unchanged. Once STILL arrives, no
 * sensor listener is left registered.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GaitRecordingTest extends ContextRig {

    /**
     * This is the one SensorManager whose shadow both gets the added sensors and delivers events
     * to whatever listeners the app registered on it.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    {
        // the module's and the store's part only: no context samples collected
        running = Arrays.asList(ContextModuleService.class, StoreDataService.class);
    }

    /** Play services' part: it fires the PendingIntent the app registered, with the result as its extra. */
    private void recognise(int type) throws Exception {
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this
        // assertion proves the app registered for activity updates with request code 1 and this
        // exact service intent.
        PendingIntent updates = PendingIntent.getService(app, 1, new Intent(app, DetectedActivitiesIntentService.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(updates);
        // A single activity at confidence 95, stamped with the current wall and elapsed clocks.
        ActivityRecognitionResult result = new ActivityRecognitionResult(new ArrayList<>(Collections.singletonList(
                new DetectedActivity(type, 95))), System.currentTimeMillis(), SystemClock.elapsedRealtime());
        updates.send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                SafeParcelableSerializer.serializeToBytes(result)));
        // Sending only records the started service, so the test builds the service from the
        // delivered intent and calls onHandleIntent itself, which runs the handling at once.
        // Idling the main looper then delivers whatever that handling posted or broadcast.
        Intent delivered = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DetectedActivitiesIntentService.class, delivered).create().get().onHandleIntent(delivered);
        ShadowLooper.idleMainLooper();
    }

    private void walk(int seconds) {
        // Each pass stands for one second: the clock moves first, so every event's
        // elapsedRealtimeNanos timestamp is 1 s later than the one before, and the first value s
        // keeps each second's rows distinct.
        for (int s = 0; s < seconds; s++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{s, 2f, 3f}).build());
            }
        }
    }

    @Test
    public void walkingRecordsIntoSqliteUntilStillAndOnlyMinuteWindowsCount() throws Exception {
        // AsyncTasks run inline on the calling thread, so the database writes are finished before
        // the file is opened below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        grantAll();
        // Both sensors must exist before the module starts, or there would be nothing to register
        // listeners on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        new ContextVerificationModule(app).startContextModule();
        runStartedServices();
        // The per-day start alarm fires before any walking is recognised.
        fireAlarm(SensorDataStoreAlarm.REQUEST_CODE_GAIT_STARTPERDAY_RECORDING);

        recognise(DetectedActivity.WALKING);
        // 70 s of walking is above the one-minute bar, so this window is committed.
        walk(70);
        recognise(DetectedActivity.STILL);

        File[] files = new File(app.getExternalFilesDir(null), "data/gait").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("gait_walking_"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(files[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Of the 70 events sent per sensor, 65 are expected in the table. The same handle is
        // reused after the second window.
        assertEquals(65, DatabaseUtils.queryNumEntries(db, "sensor_data", "sensor_id = " + Sensor.TYPE_ACCELEROMETER));
        assertEquals(65, DatabaseUtils.queryNumEntries(db, "sensor_data", "sensor_id = " + Sensor.TYPE_GYROSCOPE));
        // The committed window counts in milliseconds: 70 s × 1000 = 70,000.
        assertEquals(70_000, PreferenceManager.getDefaultSharedPreferences(app).getLong("GAIT_WALKING_PERDAY", 0));
        // STILL ends the recording, so every sensor listener has been unregistered.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // a window under a minute is dropped, not committed or counted
        recognise(DetectedActivity.WALKING);
        // 10 s is under the minute, so this window must leave no trace.
        walk(10);
        recognise(DetectedActivity.STILL);
        // The total is still 65 + 65 = 130 rows and the daily total is still 70,000, so the short
        // window added nothing.
        assertEquals(130, DatabaseUtils.queryNumEntries(db, "sensor_data"));
        assertEquals(70_000, PreferenceManager.getDefaultSharedPreferences(app).getLong("GAIT_WALKING_PERDAY", 0));
        db.close();
    }
}
