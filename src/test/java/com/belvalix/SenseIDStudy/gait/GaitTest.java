/*
 * Tests the gait classes: DBDataStore groups accelerometer and gyroscope events into windows and
 * commits them to a SQLite file through an AsyncTask, and SensorData and TimeSeries align, smooth,
 * split, downsample and resample series. Overriding the AsyncTask executor either runs commit work
 * inline or holds it in a list.
 */
package com.belvalix.SenseIDStudy.gait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaitTest {

    private static SensorEvent event(int type, long nanos, float x) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                .setTimestamp(nanos).setValues(new float[]{x, 2f, 3f}).build();
    }

    @Test
    public void recordsWindowsOfBothSensorsIntoSqlite() {
        // Runs every AsyncTask body at once on the test thread, so commit has written the database
        // before it is queried.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // a fresh install: no data folder yet
        DBDataStore store = new DBDataStore(context, "gait walking", 1_000_000L, 0L);

        AccGyroData window = null;
        // one sample a second; the window closes once both buffers span more than 63 s
        for (int s = 0; s <= 64 && window == null; s++) {
            // Each pass adds one accelerometer sample, then one gyroscope sample. At s = 64 both
            // buffers span 64 s, which is past 63 s, so that gyroscope add returns the window with
            // 65 samples per sensor and ends the loop.
            store.addData(event(Sensor.TYPE_ACCELEROMETER, s * 1_000_000_000L, s));
            window = store.addData(event(Sensor.TYPE_GYROSCOPE, s * 1_000_000_000L, -s));
        }
        assertNotNull(window);
        assertEquals(65, window.accData.length());
        assertEquals(1_000_000.0, window.accData.t()[0], 0);
        assertNull(store.addData(event(Sensor.TYPE_ACCELEROMETER, 70_000_000_000L, 1)));
        store.commit();
        ShadowLooper.idleMainLooper();

        String path = store.getFileNameFullPath();
        assertEquals(true, new File(path).getName().startsWith("gait_walking_"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT sensor_id, window_id, COUNT(*), MAX(x) FROM sensor_data"
                + " GROUP BY sensor_id, window_id ORDER BY window_id", null);
        // Window ids run across both sensors: accelerometer window 1 has 65 rows with max x 64,
        // gyroscope window 2 has 65 rows with max x 0 since its x is -s, and the lone 70 s sample
        // is stored by commit as window 3 with x 1.
        int[][] expected = {{Sensor.TYPE_ACCELEROMETER, 1, 65, 64}, {Sensor.TYPE_GYROSCOPE, 2, 65, 0},
                {Sensor.TYPE_ACCELEROMETER, 3, 1, 1}};
        assertEquals(expected.length, c.getCount());
        for (int[] row : expected) {
            c.moveToNext();
            assertArrayEquals(row, new int[]{c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)});
        }
        c.close();
        db.close();
    }

    @Test
    public void alignTrimsTheStreamThatStartsEarlierAndEndsLater() {
        double[] accT = {0, 10, 20, 30, 40, 50};
        double[] gyroT = {20, 30, 40, 50, 60, 70};
        SensorData acc = new SensorData(accT.clone(), accT.clone(), accT.clone(), accT);
        SensorData gyro = new SensorData(gyroT.clone(), gyroT.clone(), gyroT.clone(), gyroT);

        SensorData[] aligned = SensorData.align(acc, gyro, 5);

        assertArrayEquals(new double[]{20, 30, 40}, aligned[0].t(), 0);
        assertArrayEquals(new double[]{20, 30, 40}, aligned[1].t(), 0);
    }

    @Test
    public void movingAverageAndSplitKeepTheirWindows() {
        double[] v = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        SensorData data = new SensorData(v.clone(), v.clone(), v.clone(), v.clone());

        // A window of 2 averages each neighbour pair, so 10 samples give 9: x[0] = (1 + 2) / 2 =
        // 1.5, and each time is the earlier of its pair.
        SensorData ma = data.applyMA(2);
        assertArrayEquals(new double[]{1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 7.5, 8.5, 9.5}, ma.x(), 1e-9);
        assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, ma.t(), 0);

        // Ten samples in 3 parts give 3 samples per part, the third holding values 7, 8 and 9
        // (indices 6 to 8).
        SensorData[] parts = data.split_n(3);
        assertEquals(3, parts.length);
        assertArrayEquals(new double[]{7, 8, 9}, parts[2].x(), 0);
        // r is the magnitude of x, y and z; at the last sample all three are 10, so r = sqrt(300)
        // = 10 * sqrt(3).
        assertEquals(Math.sqrt(3) * 10, data.r()[9], 1e-9);
    }

    @Test
    public void commitIsUnfinishedWhileItsTaskHasNotRun() {
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        DBDataStore store = new DBDataStore(RuntimeEnvironment.getApplication(), "gait", 1_000_000L, 0L);
        store.addData(event(Sensor.TYPE_ACCELEROMETER, 1_000_000_000L, 1));
        store.commit();

        assertFalse(store.isCommitFinished());
        queued.forEach(Runnable::run);
        assertTrue(store.isCommitFinished());
    }

    @Test
    public void downSamplingAndWindowedResamplingKeepTimesWithTheirValues() {
        double[] v = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90};
        SensorData data = new SensorData(v.clone(), v.clone(), v.clone(), v.clone());
        // From 0 to 50 in steps of 10, both ends included, gives 6 samples; on this identity
        // series each value equals its time.
        SensorData window = data.sample_t(0, 50, 10);
        assertArrayEquals(new double[]{0, 10, 20, 30, 40, 50}, window.t(), 1e-9);
        assertArrayEquals(new double[]{0, 10, 20, 30, 40, 50}, window.x(), 1e-9);

        data.downSample();
        assertEquals(5, data.length());
        assertArrayEquals(new double[]{0, 20, 40, 60, 80}, data.t(), 0);
        assertArrayEquals(data.t(), data.x(), 0);
    }

    @Test
    public void resamplingStartsAtTheWindowAndEndsOnTheLastTimestamp() {
        TimeSeries series = new TimeSeries(new double[]{0, 10, 20, 30}, new double[]{0, 10, 20, 30});
        // Samples at 5, 15 and 25 fall halfway between stored times, and on this identity series
        // give the same values.
        assertArrayEquals(new double[]{5, 15, 25}, series.sample_t(5, 25, 10), 1e-9);

        // 0.1 + 4 x 0.7 summed is just past 2.9
        double[] sampled = new TimeSeries(new double[]{0, 14, 28}, new double[]{0.1, 1.5, 2.9}).sample_t(0.7);
        // Times 0.1, 0.8, 1.5, 2.2 and about 2.9 give 5 samples, and the last still takes the
        // value 28 stored at time 2.9.
        assertEquals(5, sampled.length);
        assertEquals(28, sampled[4], 1e-9);
    }
}
