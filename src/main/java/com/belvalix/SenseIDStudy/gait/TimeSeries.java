/*
 * Resamples one value series onto a regular time grid by linear interpolation and takes
 * differences against time. The calls that take a period or a count build the grid and store it in
 * mInterpolatedT. The overloads that take a values array reinterpolate another series with the
 * same timestamps onto that stored grid, so they must follow one of the former. Likewise, dt() and
 * dt2() store the time steps that dt(values) and dt2(values) reuse.
 */
package com.belvalix.SenseIDStudy.gait;

import java.util.Arrays;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class TimeSeries {

    private double [] mDT;
    private double [] mDT2;

    private double [] mValue;
    private double [] mTimestamp;

    /**
     * Grid from the latest sample_t or sample_n call; null before any.
     */
    private double [] mInterpolatedT;

    public TimeSeries(double [] value, double [] timestamp) {

        assert (value.length == timestamp.length);

        mValue = value;
        mTimestamp = timestamp;
    }

    public double [] sample_t(double sample_period) {

        LinearInterpolator interpolator = new LinearInterpolator();
        // LinearInterpolator needs strictly increasing timestamps and at least two points, and
        // func.value throws outside the first..last timestamp.
        PolynomialSplineFunction func = interpolator.interpolate(mTimestamp, mValue);

        // n = floor(span/period) + 1; for example, timestamps 0..1000 with period 20 give 51
        // points at 0, 20, ..., 1000.
        int n_samples = (int) ((mTimestamp[mTimestamp.length-1] - mTimestamp[0]) / sample_period) + 1;

        double [] ret = new double[n_samples];
        mInterpolatedT = new double[n_samples];

        ret[0] = mValue[0];
        mInterpolatedT[0] = mTimestamp[0];

        for (int i=1; i<ret.length; ++i) {

            // Summed periods can round past the last timestamp, where the spline ends.
            mInterpolatedT[i] = Math.min(mInterpolatedT[i-1] + sample_period, mTimestamp[mTimestamp.length-1]);
            ret[i] = func.value(mInterpolatedT[i]);
        }

        return ret;
    }

    public double [] sample_t(double start_t, double stop_t, double sample_period) {

        LinearInterpolator interpolator = new LinearInterpolator();

        PolynomialSplineFunction func = interpolator.interpolate(mTimestamp, mValue);

        // A start_t before the first timestamp or a stop_t after the last makes func.value throw
        // OutOfRangeException.
        int n_samples = (int) ((stop_t - start_t) / sample_period) + 1;

        double [] ret = new double[n_samples];
        mInterpolatedT = new double[n_samples];

        ret[0] = func.value(start_t);
        mInterpolatedT[0] = start_t;

        for (int i=1; i<ret.length; ++i) {
            // The clamp keeps the final grid point from passing stop_t.
            mInterpolatedT[i] = Math.min(mInterpolatedT[i-1] + sample_period, stop_t);
            ret[i] = func.value(mInterpolatedT[i]);
        }

        return ret;
    }

    public double [] sample_t(double [] values) {

        assert (values.length == mTimestamp.length);

        LinearInterpolator interpolator = new LinearInterpolator();
        PolynomialSplineFunction func = interpolator.interpolate(mTimestamp, values);

        // The output takes the grid's length, not the length of values.
        double [] ret = new double[mInterpolatedT.length];

        ret[0] = values[0];

        for (int i=0; i<ret.length; ++i) {
            ret[i] = func.value(mInterpolatedT[i]);
        }

        return ret;
    }

    public double [] sample_n(int n_samples) {

        // Spaces n_samples points evenly; for example, timestamps 0..900 with 10 samples give
        // period 100 and a grid of 0, 100, ..., 900.
        double sample_period = (mTimestamp[mTimestamp.length-1] - mTimestamp[0]) / (n_samples - 1);

        LinearInterpolator interpolator = new LinearInterpolator();
        PolynomialSplineFunction func = interpolator.interpolate(mTimestamp, mValue);

        double [] ret = new double[n_samples];
        mInterpolatedT = new double[n_samples];

        ret[0] = mValue[0];
        mInterpolatedT[0] = mTimestamp[0];

        // Endpoints are set to the exact original times and values, so drift in the summed period
        // cannot push the last point past the spline's end.
        ret[ret.length-1] = mValue[mValue.length-1];
        mInterpolatedT[mInterpolatedT.length-1] = mTimestamp[mTimestamp.length-1];

        for (int i=1; i<ret.length-1; ++i) {
            mInterpolatedT[i] = mInterpolatedT[i-1] + sample_period;
            ret[i] = func.value(mInterpolatedT[i]);
        }

        return ret;
    }

    public double [] sample_n(double [] values) {

        assert (values.length == mTimestamp.length);

        LinearInterpolator interpolator = new LinearInterpolator();
        PolynomialSplineFunction func = interpolator.interpolate(mTimestamp, values);

        double [] ret = new double[mInterpolatedT.length];

        ret[0] = values[0];
        ret[ret.length-1] = values[values.length-1];

        // The loop stops before the last index, which keeps the pinned final value.
        for (int i=0; i<ret.length-1; ++i) {
            ret[i] = func.value(mInterpolatedT[i]);
        }

        return ret;
    }

    public double [] getInterpolatedT() {
        return mInterpolatedT;
    }

    public double[] dt() {

        double [] dVal = ArrayUtils.diff(mValue);
        // Time steps are kept in mDT for dt(values) and dt2().
        mDT = ArrayUtils.diff(mTimestamp);

        return ArrayUtils.divide(dVal, mDT);
    }

    public double[] dt2() {

        double [] dVal = dt();
        double [] ddxdt = ArrayUtils.diff(dVal);
        // Drops the first time step, so mDT2 is one shorter than mDT.
        mDT2 = Arrays.copyOfRange(mDT, 1, mDT.length);

        return ArrayUtils.divide(ddxdt, mDT2);
    }

    /**
     * Reads mDT, so dt() must have been called on this object first.
     */
    public double[] dt(double [] values) {
        double [] dVal = ArrayUtils.diff(values);
        return ArrayUtils.divide(dVal, mDT);
    }

    /**
     * Reads mDT2, so dt2() must have been called on this object first.
     */
    public double[] dt2(double [] values) {
        double [] dVal = dt(values);
        double [] ddxdt = ArrayUtils.diff(dVal);
        return ArrayUtils.divide(ddxdt, mDT2);
    }
}
