/*
 * Checks the recording path with the app's services run by the rig's runStartedServices, so each
 * step has finished before its assertions. A store alarm must give one encrypted row that decrypts
 * back to the header and the current data string, and MainActivity must report it. A second module
 * start must still give one row and one interval per alarm. Clearing data must remove the file and
 * zero the counters, and the live view must show the latest sensor event.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends ContextRig {

    @Test
    public void storeAlarmAppendsAnEncryptedRowThatMainActivityReports() throws Exception {
        phoneWithEverything();
        // Collects the two broadcasts as they arrive; the store must announce data ready before
        // data stored.
        List<String> heard = listen("DATAREADYSTORE", "DATASTORED");
        MainActivity main = openMainActivity();
        // everything granted: MainActivity starts the module, the module starts the store
        runStartedServices();

        storeAlarm();

        assertEquals(Arrays.asList("DATAREADYSTORE", "DATASTORED"), heard);
        // One alarm gives one line and adds exactly one collection interval to the running total.
        assertEquals(1, ContextModuleService.context_recording_nbrlines);
        assertEquals(ContextModuleService.context_data_collection_interval, ContextModuleService.context_running_time_total);
        String file = StoreDataService.GetContextFileName(app);
        // Two rows come back, the header and the one data row, each compared field by field with
        // the string StoreDataService builds from the same state.
        List<String[]> rows = CSVFileReader.readContextEncryptedFile(file, shippedPrivateKey());
        assertEquals(2, rows.size());
        assertArrayEquals(StoreDataService.ConstructCSVContextDataStringHeader().split(","), rows.get(0));
        assertArrayEquals(StoreDataService.ConstructCSVContextDataString().split(","), rows.get(1));
        // The column is found by its header name, so the check holds wherever that column sits.
        assertEquals("20601", rows.get(1)[Arrays.asList(rows.get(0)).indexOf("NW MCCMNC")]);
        assertEquals("Last stored: " + SensorCollectDataService.SensorTimeStamp, text(main, R.id.textViewLastStored));

        // a line that does not decrypt (cut short, say) leaves the rows before it readable
        try (FileWriter writer = new FileWriter(file, true)) {
            // Appended after the good rows (the writer opens in append mode), this line is not
            // valid ciphertext.
            writer.write("AAAA,AAAA\n");
        }
        assertEquals(2, CSVFileReader.readContextEncryptedFile(file, shippedPrivateKey()).size());
    }

    @Test
    public void aSecondStartLeavesOneStoreAlarmCountingOneRowAndOneInterval() throws Exception {
        phoneWithEverything();
        ContextVerificationModule module = new ContextVerificationModule(app);
        module.startContextModule();
        runStartedServices();
        // the app opened again while the module runs
        module.startContextModule();
        runStartedServices();
        sampleWindowPasses();
        // Read after the second start and the sampling window, so only the alarm below changes
        // them; e.g. from 0 lines one alarm gives 1 line and a file of 2 rows with the header.
        long lines = ContextModuleService.context_recording_nbrlines;
        long running = ContextModuleService.context_running_time_total;

        storeAlarm();

        assertEquals(lines + 1, ContextModuleService.context_recording_nbrlines);
        assertEquals(running + ContextModuleService.context_data_collection_interval, ContextModuleService.context_running_time_total);
        assertEquals(lines + 2, CSVFileReader.readContextEncryptedFile(StoreDataService.GetContextFileName(app), shippedPrivateKey()).size());
    }

    @Test
    public void clearDataDeletesTheStoredFileAndResetsTheCounters() throws Exception {
        phoneWithEverything();
        new ContextVerificationModule(app).startContextModule();
        runStartedServices();
        storeAlarm();
        File stored = new File(StoreDataService.GetContextFileName(app));
        assertTrue(stored.exists());
        List<String> heard = listen("CONTEXT_MODULE_DATAFILE_CLEAR_SUCCESSFUL");

        // A new module object is used; the clear still goes through the service, run by
        // runStartedServices.
        new ContextVerificationModule(app).clearContextData();
        runStartedServices();

        assertEquals(Collections.singletonList("CONTEXT_MODULE_DATAFILE_CLEAR_SUCCESSFUL"), heard);
        assertFalse(stored.exists());
        assertEquals(0, ContextModuleService.context_recording_nbrlines);
        assertEquals(0, ContextModuleService.context_running_time_total);
    }

    @Test
    public void liveViewShowsTheSensorEventTheServiceReceived() throws Exception {
        // The shadow sensor manager lists an accelerometer before the activity starts, giving the
        // collection service a sensor to listen to.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ViewSensorDataActivity view = Robolectric.setupActivity(ViewSensorDataActivity.class);
        runStartedServices();

        // Values 3, 4 and 12 give magnitude sqrt(9 + 16 + 144) = 13, the m row checked below.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {3f, 4f, 12f}).setTimestamp(1).build());
        // the next poll, 2.5 s later
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(2500));
        runStartedServices();

        int[] rows = {R.id.textViewAccel1, R.id.textViewAccel2, R.id.textViewAccel3, R.id.textViewAccel4};
        String[] shown = {"x: 3.0", "y: 4.0", "z: 12.0", "m: 13.0"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(shown[i], text(view, rows[i]));
        }
        // The timestamp line is the TimeStamp string resource filled with the time the service
        // recorded.
        assertEquals(view.getString(R.string.TimeStamp, SensorCollectDataService.SensorTimeStamp), text(view, R.id.textViewTimeStamp));
        // a sample's collection lacking a permission asks for it, and the live view hears it
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION + "PERMISSION"));
        // The broadcast is delivered on the main looper, so the toast appears only after this
        // idle.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Permission needed"));
    }
}
