/*
 * Collects streaming samples into fixed 25000-slot buffers and hands them out as a SensorData.
 * addDataPoint keeps a sample only if its timestamp is strictly later than the last kept one and a
 * slot is free. exportData copies the filled prefix and resets the count. mLastT is never reset,
 * so after a clear or export, new samples must still be later than the last one ever kept.
 */
package com.belvalix.SenseIDStudy.gait;

import android.util.Log;

public class SensorDataManager {

    private static final int SIZE = 25000;

    private double mX[] = new double[SIZE];
    private double mY[] = new double[SIZE];
    private double mZ[] = new double[SIZE];
    private double mT[] = new double[SIZE];
    private int mStopIdx = 0;
    private double mLastT = -1;

    private double [] copyArray(double [] data) {
        double [] dataCopy = new double[mStopIdx];
        System.arraycopy(data, 0, dataCopy, 0, mStopIdx);
        return dataCopy;
    }

    public void addDataPoint(double x, double y, double z, double t) {

        // Equal or earlier timestamps are dropped, which keeps t strictly increasing as
        // TimeSeries' LinearInterpolator requires.
        if (mLastT < t) {

            // Once all slots are used, further samples are ignored without notice.
            if (mStopIdx < SIZE) {

                mX[mStopIdx] = x;
                mY[mStopIdx] = y;
                mZ[mStopIdx] = z;
                mT[mStopIdx] = t;

                ++mStopIdx;
                mLastT = t;
            }
        }
    }

    public SensorData exportData() {

        // Returns null rather than an empty recording when nothing is buffered.
        if (mStopIdx <= 0) {
            return null;
        }

        double [] x = copyArray(mX);
        double [] y = copyArray(mY);
        double [] z = copyArray(mZ);
        double [] t = copyArray(mT);

        clearData();

        return new SensorData(x, y, z, t);
    }

    /**
     * Time span from the first to the last kept sample; 0 with fewer than two samples.
     */
    public double deltaT() {

        if (mStopIdx <= 1) {
            return 0;
        }

        return mT[mStopIdx-1] - mT[0];
    }

    public int getCount() {
        return mStopIdx;
    }

    public void clearData() {
        mStopIdx = 0;
    }

    public void clearDataTail() {

        Log.i("DBDataStore", "Removing tail mStopIdx: " + mStopIdx + ", new mStopIdx: " + (mStopIdx-1000*2));

        // Drops the last 1200 samples, clamped at 0; the values remain in the arrays but fall
        // outside the counted prefix.
        mStopIdx -= 200 * 6;

        if (mStopIdx < 0) {
            mStopIdx = 0;
        }
    }

    public double deltaTTestWDAuth() {

        if (mStopIdx <= 1) {
            return 0;
        }
        return mT[mStopIdx-1] - mT[0];
    }
}
