package com.belvalix.SenseIDStudy.gait;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.AsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Database based data store
 */
public class DBDataStore {
    /**
     * acc also serves as the lock that guards both buffers in addData.
     */
    SensorDataManager acc;
    SensorDataManager gyro;
    private DataStoreHelper dbHelper;
    private SQLiteDatabase db;
    private long mTimeMillisSinceEpoch;
    private long mUptimeMillis;
    private String fileName = null;

    private static final String DATABASE_PREFIX = "sensor_data";
    private static final String DATABASE_EXT = ".db";

    /**
     * In milliseconds, the same unit convertTime produces. Both buffers must span more than 63 s
     * before a window is exported.
     */
    private static final int WINDOW_DURATION = 63000;
    /**
     * Each commit task increments it, so accelerometer and gyroscope windows get separate ids.
     */
    private long window_id = 0;
    /**
     * Commit tasks started and not yet finished.
     */
    private final AtomicInteger pendingCommits = new AtomicInteger();

    /**
     * @param username          Identifier so that username is used as the name of Database file for easy identification.
     * @param millisSinceEpoch  Wall-clock time in milliseconds, used to convert sensor timestamps
     * @param uptimeMillis      Uptime in milliseconds taken at the same moment as millisSinceEpoch
     */
    public DBDataStore(Context context, String username, long millisSinceEpoch, long uptimeMillis) {
        // The pattern kk is hour 1-24, so midnight prints as 24. Two instances created within the
        // same second get the same file name.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-kk.mm.ss");
        final long timestamp = System.currentTimeMillis();
        final String dateStr = sdf.format(new Date(timestamp));

        // Needs external storage, because getExternalFilesDir returns null when it is unavailable.
        String folderPath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "data" + File.separator + "gait";

        File f = new File(folderPath);
        // The data folder above gait may not exist yet on a fresh install.
        if (!f.exists()) {
            f.mkdirs();
        }
        // Whitespace in username becomes underscores, e.g. "a b" becomes "a_b".
        String filePath = folderPath + File.separator + username.replaceAll("\\s", "_") + "_" + dateStr + DATABASE_EXT;
        fileName = filePath;
        dbHelper = new DataStoreHelper(context, filePath);
        // The first open of a new file creates the table through DataStoreHelper.onCreate.
        db = dbHelper.getWritableDatabase();
        mTimeMillisSinceEpoch = millisSinceEpoch;
        mUptimeMillis = uptimeMillis;
        acc = new SensorDataManager();
        gyro = new SensorDataManager();
    }

    public String getFileNameFullPath() {
        return fileName;
    }


    /**
     * Add data to this data store.
     *
     * @param data A SensorEvent captured by Android system.
     * @return Sensor data if a "segment" of captured data is finished
     * Return null if the returned value will be a part of a whole "segment"
     * @see AccGyroData
     */
    public AccGyroData addData(SensorEvent data) {
        SensorData accData = null, gyroData = null;
        // synchronise to ensure the a Segment of data is not modified by the other thread at the same time
        synchronized (acc) {
            // Other sensor types add no point, but they can still trigger the export of data
            // already buffered.
            if (data.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                acc.addDataPoint(data.values[0], data.values[1], data.values[2], convertTime(data.timestamp));
            } else if (data.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                gyro.addDataPoint(data.values[0], data.values[1], data.values[2], convertTime(data.timestamp));
            }

            // if both acc data and gyro data are filled send them for processing
            if (acc.deltaT() > WINDOW_DURATION && gyro.deltaT() > WINDOW_DURATION) {
                // Both buffers are exported in the same locked step, so the two windows cover the
                // same span. The insert tasks start after the lock is released.
                accData = acc.exportData();
                gyroData = gyro.exportData();
            }
        }
        if (accData != null) {
            new SQLiteCommitTask().execute(new SensorDataT(Sensor.TYPE_ACCELEROMETER, accData));
        }
        if (gyroData != null) {
            new SQLiteCommitTask().execute(new SensorDataT(Sensor.TYPE_GYROSCOPE, gyroData));
        }
        if (accData != null && gyroData != null) {
            return new AccGyroData(accData, gyroData);
        } else {
            return null;
        }
    }


    /**
     * Replay path: t is used as given with no convertTime, there is no lock, and nothing is
     * written to the database.
     */
    public AccGyroData addReplayDataWDAuth(double x, double y,
                                           double z, double t, int sensor_id) {
        SensorData accData = null, gyroData = null;
        if (sensor_id == Sensor.TYPE_ACCELEROMETER) {
            acc.addDataPoint(x, y, z, t);
        } else if (sensor_id == Sensor.TYPE_GYROSCOPE) {
            gyro.addDataPoint(x, y, z, t);
        }

        // if both acc data and gyro data are filled send them for processing
        double accDeltaT = acc.deltaTTestWDAuth();
        double gyroDeltaT = gyro.deltaTTestWDAuth();


        if (accDeltaT > WINDOW_DURATION && gyroDeltaT > WINDOW_DURATION) {
            accData = acc.exportData();
            gyroData = gyro.exportData();
        }

        if (accData != null && gyroData != null) {
            return new AccGyroData(accData, gyroData);
        } else {
            return null;
        }
    }

    /**
     * Flushes whatever is left in both buffers, whatever its length. A null export is skipped.
     */
    public void commit() {
        SensorData accData = acc.exportData();
        SensorData gyroData = gyro.exportData();
        if (accData != null) {
            new SQLiteCommitTask().execute(new SensorDataT(Sensor.TYPE_ACCELEROMETER, accData));
        }
        if (gyroData != null) {
            new SQLiteCommitTask().execute(new SensorDataT(Sensor.TYPE_GYROSCOPE, gyroData));
        }
    }

    /**
     * Clear the data tail of both sensors.
     */
    public void deleteDataTail() {
        if (acc != null) {
            acc.clearDataTail();
        }
        if (gyro != null) {
            gyro.clearDataTail();
        }
    }

    public void deleteNotCommitted() {
        if (acc != null) {
            acc.clearData();
        }
        if (gyro != null) {
            gyro.clearData();
        }
    }

    public boolean isCommitFinished() {
        return pendingCommits.get() == 0;
    }

    /**
     * Converts nanoseconds to milliseconds, then shifts by the offset captured at construction.
     * For example, 5,000,000,000 ns with uptime 2,000 and epoch 1,000,000 gives 5,000 - 2,000 +
     * 1,000,000 = 1,003,000 ms.
     */
    private long convertTime(long timeInNanoSec) {
        return timeInNanoSec / 1000000L - mUptimeMillis + mTimeMillisSinceEpoch;
    }

    /**
     * Writes one window of sensor data to the database in the background and
     * returns the number of records inserted.
     */
    private class SQLiteCommitTask extends AsyncTask<SensorDataT, Integer, Long> {
        @Override
        protected void onPreExecute() {
            pendingCommits.incrementAndGet();
        }

        @Override
        protected Long doInBackground(SensorDataT... data) {
            long total = 0;
            // The id is taken before the insert, so a rolled-back window still uses up an id.
            window_id += 1;
            try {
                // One transaction per window, so the rows commit together. endTransaction in
                // finally rolls back if anything threw before setTransactionSuccessful.
                db.beginTransaction();
                // Only the first argument is read; every caller passes exactly one.
                final int sensorType = data[0].sensorType;
                final double[] x = data[0].sensorData.x();
                final double[] y = data[0].sensorData.y();
                final double[] z = data[0].sensorData.z();
                final double[] t = data[0].sensorData.t();
                for (int i = 0; i < x.length; i++) {
                    ContentValues values = new ContentValues();
                    values.put(DataStoreHelper.SensorDataEntry.COLUMN_NAME_SENSOR_ID, sensorType);
                    values.put(DataStoreHelper.SensorDataEntry.COLUMN_NAME_TIMESTAMP, t[i]);
                    values.put(DataStoreHelper.SensorDataEntry.COLUMN_NAME_X, x[i]);
                    values.put(DataStoreHelper.SensorDataEntry.COLUMN_NAME_Y, y[i]);
                    values.put(DataStoreHelper.SensorDataEntry.COLUMN_NAME_Z, z[i]);
                    values.put(DataStoreHelper.SensorDataEntry.COLUMN_NAME_WINDOW_ID, window_id);
                    db.insert(DataStoreHelper.SensorDataEntry.TABLE_NAME, "", values);
                    total++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                pendingCommits.decrementAndGet();
                // Prints the window size even after a rollback, not the count actually inserted.
                System.out.println("committed " + data[0].sensorData.x().length + " records");
            }
            return total;
        }
    }

    /**
     * Pairs a window with its Sensor type constant for the commit task.
     */
    class SensorDataT {
        public SensorData sensorData;
        public int sensorType;

        public SensorDataT(int sensorType, SensorData sensorData) {
            this.sensorType = sensorType;
            this.sensorData = sensorData;
        }
    }
}
