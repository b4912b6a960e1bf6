/*
 * Opens or creates the SQLite file at the given path and defines its single sensor_data table,
 * with one row per sensor sample holding sensor id, timestamp, three axes and window id.
 * SQLiteOpenHelper calls onCreate when the file has no schema yet. It calls onUpgrade or
 * onDowngrade when the stored version differs from DATABASE_VERSION. Both of those drop and
 * rebuild the table, so any version change erases every stored row.
 */
package com.belvalix.SenseIDStudy.gait;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database based data store
 */
public class DataStoreHelper extends SQLiteOpenHelper {
    /**
     * Changing this value makes the next open run onUpgrade or onDowngrade, which drops all
     * recorded data.
     */
    public static final int DATABASE_VERSION = 1;
    private static final String STRING_TYPE=" STRING";
    private static final String INT_TYPE = " INT";
    private static final String INT8_TYPE = " INT8";
    private static final String UNSIGNED_BIG_INT_TYPE = " UNSIGNED BIG INT";
    private static final String DOUBLE_PRECISION_TYPE = " DOUBLE PRECISION";
    private static final String COMMA_SEP = ",";

    public DataStoreHelper(Context context, String dbfile) {
        // A null cursor factory selects the default cursor.
        super(context, dbfile, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SensorDataEntry.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SensorDataEntry.SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }


    public static abstract class SensorDataEntry {
        public static final String TABLE_NAME = "sensor_data";
        public static final String COLUMN_NAME_SENSOR_ID = "sensor_id";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_X = "x";
        public static final String COLUMN_NAME_Y = "y";
        public static final String COLUMN_NAME_Z = "z";
        public static final String COLUMN_NAME_WINDOW_ID = "window_id";
        public static final String COLUMN_NAME_ACTIVITY_TYPE = "activity_type";
        /**
         * SQLite assigns these declared types by affinity: INT8, UNSIGNED BIG INT and INT give
         * integer columns, and DOUBLE PRECISION gives a real column.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
                " (" +
                COLUMN_NAME_SENSOR_ID + INT8_TYPE + COMMA_SEP +
                COLUMN_NAME_TIMESTAMP + UNSIGNED_BIG_INT_TYPE + COMMA_SEP +
                COLUMN_NAME_X + DOUBLE_PRECISION_TYPE + COMMA_SEP +
                COLUMN_NAME_Y + DOUBLE_PRECISION_TYPE + COMMA_SEP +
                COLUMN_NAME_Z + DOUBLE_PRECISION_TYPE + COMMA_SEP +
                COLUMN_NAME_WINDOW_ID + INT_TYPE +
                " )";
        /**
         * IF EXISTS makes the drop a no-op when the table is absent, so onUpgrade cannot fail on a
         * missing table.
         */
        public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
