/*
 * Holds one three-axis sensor recording as parallel x, y, z and timestamp arrays, and derives new
 * recordings from it. It can resample onto a regular grid through TimeSeries, slice, split, take a
 * moving average, smooth with a Gaussian and project onto principal axes. Most derivations return
 * a new SensorData, while scale, downSample and applyGauss replace the axis arrays in place. The
 * magnitude array and the PCA model are computed on first request and cached, so later in-place
 * changes do not refresh them. Each resampling builds one TimeSeries from x; the x call fixes the
 * time grid, and the y and z calls reuse it.
 */
package com.belvalix.SenseIDStudy.gait;

import java.io.Serializable;
import java.util.Arrays;

public class SensorData implements Serializable {

    protected double[] mX;
    protected double[] mY;
    protected double[] mZ;
    /**
     * Filled lazily by r(); null until then.
     */
    protected double[] mR = null;
    protected double[] mT;

    protected PCA mPCA = null;

    public SensorData() {
    }

    public SensorData(double[] x, double[] y, double[] z, double[] t) {

        // These checks run only when assertions are enabled; otherwise mismatched lengths pass
        // through.
        assert (x.length == y.length);
        assert (x.length == z.length);
        assert (x.length == t.length);

        mX = x;
        mY = y;
        mZ = z;
        mT = t;
    }

    public int length() {
        return mT.length;
    }

    public double[] x() {
        return mX;
    }

    public double[] y() {
        return mY;
    }

    public double[] z() {
        return mZ;
    }

    /**
     * Euclidean magnitude per sample, for example (3, 4, 0) gives 5; computed once, then reused.
     */
    public double[] r() {

        if (mR == null) {

            mR = new double[mX.length];

            for (int i=0; i<mX.length; ++i) {
                mR[i] = Math.sqrt(mX[i]*mX[i] + mY[i]*mY[i] + mZ[i]*mZ[i]);
            }
        }

        return mR;
    }

    public double[] t() {
        return mT;
    }

    /**
     * The rows are the field arrays themselves, so writing into the result changes this object.
     */
    public double[][] data() {
        return new double[][]{mX, mY, mZ};
    }

    /**
     * Fits the PCA to this recording's own three axes on the first call only.
     */
    public PCA getPCA() {

        if (mPCA == null) {
            mPCA = new PCA(new double[][]{mX, mY, mZ});
        }

        return mPCA;
    }

    public SensorData sample_n(int n_samples) {

        TimeSeries tsX = new TimeSeries(mX, mT);

        // The x call must come first, because it builds the grid that the mY and mZ calls and
        // getInterpolatedT read.
        double[] sampledX = tsX.sample_n(n_samples);
        double[] sampledY = tsX.sample_n(mY);
        double[] sampledZ = tsX.sample_n(mZ);
        double[] sampledT = tsX.getInterpolatedT();

        return new SensorData(sampledX, sampledY, sampledZ, sampledT);
    }

    public SensorData sample_t(int sample_period) {

        TimeSeries tsX = new TimeSeries(mX, mT);

        double[] sampledX = tsX.sample_t(sample_period);
        double[] sampledY = tsX.sample_t(mY);
        double[] sampledZ = tsX.sample_t(mZ);
        double[] sampledT = tsX.getInterpolatedT();

        return new SensorData(sampledX, sampledY, sampledZ, sampledT);
    }

    public SensorData sample_t(double t_start, double t_stop, int sample_period) {

        // Shifts a copy of the timestamps so t_start becomes 0; the grid runs from the first
        // shifted timestamp to t_stop - t_start, and the returned t stays in shifted time. For
        // example, t = 1000..2000 with t_start 1000, t_stop 1500 and period 10 gives 51 samples at
        // 0..500.
        double[] ts0 = t().clone();
        for (int j=0; j<ts0.length; ++j) {
            ts0[j] -= t_start;
        }

        TimeSeries tsX = new TimeSeries(mX, ts0);

        double[] sampledX = tsX.sample_t(ts0[0], t_stop - t_start, sample_period);
        double[] sampledY = tsX.sample_t(mY);
        double[] sampledZ = tsX.sample_t(mZ);
        double[] sampledT = tsX.getInterpolatedT();

        return new SensorData(sampledX, sampledY, sampledZ, sampledT);
    }

    /**
     * Trims two recordings to their shared time span. For the start, the stream that begins
     * earlier (Acc on ties) is scanned forward for the first index within sample_period of the
     * other stream's first timestamp. For the end, the stream that ends later (Gyro on ties) is
     * scanned backward for the last index within sample_period of the other's last timestamp. The
     * flags record which stream each index belongs to, and the four branches slice accordingly.
     * The result is {Acc part, Gyro part}.
     */
    public static SensorData [] align(SensorData Acc, SensorData Gyro, int sample_period) {

        int i_start;
        boolean i_start_Acc;  // accelerometer data non-aligned

        if (Acc.t()[0] <= Gyro.t()[0]) {
            for (i_start=0; i_start<Acc.t().length; ++i_start) {

                if (Math.abs(Acc.t()[i_start] - Gyro.t()[0]) <= sample_period) {
                    break;
                }
            }

            i_start_Acc = true;

        } else {
            for (i_start=0; i_start<Gyro.t().length; ++i_start) {

                if (Math.abs(Gyro.t()[i_start] - Acc.t()[0]) <= sample_period) {
                    break;
                }
            }

            i_start_Acc = false;
        }

        int i_stop;
        boolean i_stop_Acc;  // accelerometer data non-aligned

        if (Acc.t()[Acc.t().length-1] <= Gyro.t()[Gyro.t().length-1]) {
            for (i_stop=Gyro.t().length-1; i_stop>=0; --i_stop) {

                if (Math.abs(Gyro.t()[i_stop] - Acc.t()[Acc.t().length-1]) <= sample_period) {
                    break;
                }
            }

            i_stop_Acc = false;

        } else {
            for (i_stop=Acc.t().length-1; i_stop>=0; --i_stop) {

                if (Math.abs(Acc.t()[i_stop] - Gyro.t()[Gyro.t().length-1]) <= sample_period) {
                    break;
                }
            }

            i_stop_Acc = true;
        }

        SensorData X = null, Y = null;

        if (i_start_Acc) {
            if (i_stop_Acc) {
                // slice_i's stop is exclusive, so the sample at the matched stop index is not
                // kept.
                X = Acc.slice_i(i_start, i_stop);
                Y = Gyro;
            } else {
                X = Acc.slice_i(i_start, Acc.t().length-1);
                Y = Gyro.slice_i(0, i_stop);
            }
        } else {
            if (i_stop_Acc) {
                X = Acc.slice_i(0, i_stop);
                Y = Gyro.slice_i(i_start, Gyro.t().length-1);
            } else {
                X = Acc;
                Y = Gyro.slice_i(i_start, i_stop);
            }
        }

        SensorData XY [] = new SensorData[]{X, Y};

        return XY;
    }

    /**
     * Cuts the recording into consecutive pieces of length()/n_splits samples each and drops the
     * remainder. For example, 10 samples split 3 ways gives [0,3), [3,6) and [6,9), and sample 9
     * is lost. An n_splits of 0 throws ArithmeticException.
     */
    public SensorData [] split_n(int n_splits) {

        SensorData ret [] = new SensorData[n_splits];
        int L = length()/n_splits;

        for (int i=0; i<n_splits; ++i) {

            int pstart = i*L;
            int pstop = (i+1)*L;

            ret[i] = slice_i(pstart, pstop);
        }

        return ret;
    }

    /**
     * Copies the half-open range [start_pos, stop_pos) of every array, so the result shares no
     * arrays with this object; Arrays.copyOfRange throws if start exceeds stop or the length.
     */
    public SensorData slice_i(int start_pos, int stop_pos) {
        return new SensorData(Arrays.copyOfRange(mX, start_pos, stop_pos),
                              Arrays.copyOfRange(mY, start_pos, stop_pos),
                              Arrays.copyOfRange(mZ, start_pos, stop_pos),
                              Arrays.copyOfRange(mT, start_pos, stop_pos));
    }

    public void scale() {
        mX = Metrics.scale(mX);
        mY = Metrics.scale(mY);
        mZ = Metrics.scale(mZ);
    }

    /**
     * Timestamps are downsampled too, so axes and times stay paired.
     */
    public void downSample() {
        mX = Metrics.downsample(mX);
        mY = Metrics.downsample(mY);
        mZ = Metrics.downsample(mZ);
        mT = Metrics.downsample(mT);
    }

    /**
     * Builds a normalised Gaussian kernel and convolves each axis with it; timestamps are left
     * unchanged.
     */
    public void applyGauss() {

        int truncate = 4;
        double sd = 1.6;

        // Half-width is truncate·sd rounded: (int)(4·1.6 + 0.5) = 6, so the kernel has 13 weights.
        int lw = (int) (truncate * sd + 0.5);

        double[] weights = new double[lw*2 + 1];
        weights[lw] = 1.0d;

        double sum = 1.0d;
        // From here sd holds the variance, as the exponent needs.
        sd = sd * sd;

        // calculate the kernel:
        for (int i = 1; i < lw+1; ++i) {
            double tmp = Math.exp(-0.5 * i * i / sd);
            weights[lw + i] = tmp;
            weights[lw - i] = tmp;
            sum += 2.0d * tmp;
        }
        // Dividing by the running sum makes the weights total 1.
        for (int i = 0; i < lw*2 + 1; ++i) {
            weights[i] /= sum;
        }

        mX = Metrics.convolve_reflect(mX, weights);
        mY = Metrics.convolve_reflect(mY, weights);
        mZ = Metrics.convolve_reflect(mZ, weights);
    }

    /**
     * Running mean over width consecutive samples, giving length - width + 1 values. After the
     * first window sum, each step adds the entering sample and removes the leaving one. For
     * example, x = [1,2,3,4] with width 2 gives 1.5, 2.5 and 3.5.
     */
    public SensorData applyMA(int width) {

        assert (width>0 && width<mX.length);

        double [] x = new double[mX.length-width+1];
        double [] y = new double[mY.length-width+1];
        double [] z = new double[mZ.length-width+1];

        for (int i=0; i<width; ++i) {
            x[0] += mX[i];
            y[0] += mY[i];
            z[0] += mZ[i];
        }

        x[0] /= width;
        y[0] /= width;
        z[0] /= width;

        for (int i=0; i<x.length-1; ++i) {
            x[i+1] = x[i] + (mX[i+width]-mX[i])/width;
            y[i+1] = y[i] + (mY[i+width]-mY[i])/width;
            z[i+1] = z[i] + (mZ[i+width]-mZ[i])/width;
        }

        // Each average takes the timestamp of its window's first sample.
        return new SensorData(x, y, z, Arrays.copyOfRange(mT, 0, x.length));
    }

    /**
     * Projects another recording onto axes fitted to this one. Output row 0 is the axis with the
     * largest singular value, and the timestamps array is shared with data.
     */
    public SensorData pca_transform(SensorData data) {

        double[][] dataT = getPCA().transform(data.data());

        return new SensorData(dataT[0], dataT[1], dataT[2],
                              data.t());
    }

    @Override
    public String toString() {
        return "SensorData{" +
                "mX=" + Arrays.toString(mX) +
                ", mY=" + Arrays.toString(mY) +
                ", mZ=" + Arrays.toString(mZ) +
                ", mR=" + Arrays.toString(mR) +
                ", mT=" + Arrays.toString(mT) +
                ", mPCA=" + mPCA +
                '}';
    }
}
