/*
 * Static numeric helpers built on ArrayUtils that keep no state: a peak cross-correlation score,
 * in-place z-scoring, a mirrored-edge filter, decimation by two, sums, a central-difference
 * gradient and the logistic function.
 */
package com.belvalix.SenseIDStudy.gait;

public class Metrics {
    /**
     * Only the first z-scored array is divided by its length, which makes the zero-lag term the
     * Pearson coefficient for equal-length inputs. The result is the largest value over all lags,
     * so a shifted match can score higher.
     */
    public static double correlate(double[] array1, double[] array2) {
        final double[] a1 = ArrayUtils.divide(ArrayUtils.normalise(array1), array1.length);
        final double[] a2 = ArrayUtils.normalise(array2);
        final double[] conv = ArrayUtils.correlate(a1, a2);
        double ret = Double.MIN_VALUE;
        for
                (double c :
                conv) {
            if (c > ret) {
                ret = c;
            }
        }
        return ret;
    }

    /**
     * Works in place: x itself is changed and returned.
     */
    public static double[] scale(double[] x) {
        double mean = ArrayUtils.mean(x);
        double std = ArrayUtils.standardDeviation(x);
        for (int i = 0; i < x.length; i++) {
            x[i] -= mean;
            x[i] /= std;
        }
        return x;
    }

    /**
     * Edges are mirrored including the edge sample, e.g. [1, 2, 3] with three weights pads to [1,
     * 1, 2, 3, 3]. The output keeps x's length and the weights are applied without reversal.
     */
    public static double[] convolve_reflect(double[] x, double[] weights) {
        double ret[] = new double[x.length];

        int offset = weights.length / 2;
        double[] padding_start = new double[offset];
        double[] padding_end = new double[offset];
        for (int i = 0; i < offset; i++) {
            padding_start[offset - 1 - i] = x[i];
            padding_end[i] = x[x.length - 1 - i];
        }

        double[] x_new = ArrayUtils.concat(ArrayUtils.concat(padding_start, x), padding_end);

        for (int i = offset; i < x_new.length - offset; i++) {
            double sum = 0;
            for (int j = 0; j < weights.length; j++) {
                sum += weights[j] * x_new[i - offset + j];
            }
            ret[i - offset] = sum;
        }

        return ret;
    }

    /**
     * Keeps the even indices, so five samples give three (indices 0, 2, 4).
     */
    public static double[] downsample(double[] x) {
        double res[] = new double[(x.length / 2) + (x.length % 2)];
        for (int i = 0, j = 0; i < x.length; i += 2, j++) {
            res[j] = x[i];
        }
        return res;
    }

    public static double sum(double[] x) {
        double sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += x[i];
        }
        return sum;
    }

    public static double sumAbs(double[] x) {
        double sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += Math.abs(x[i]);
        }
        return sum;
    }

    /**
     * The central difference drops both endpoints, e.g. [1, 4, 9] gives [4]; fewer than two
     * elements throws.
     */
    public static double[] calcFirstOrderGradient(double[] x) {
        double res[] = new double[x.length - 2];
        for (int i = 1; i < x.length - 1; i++) {
            res[i - 1] = (-x[i - 1] + x[i + 1]) * 0.5;
        }
        return res;
    }

    // inverse logit (expit) curve
    public static double sigmoid(double x) {
        // The float literal is widened to double; sigmoid(0) is 0.5.
        return 1.0f / (1 + Math.pow(Math.E, (-1 * x)));
    }
}
