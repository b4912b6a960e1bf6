/*
 * Element-wise arithmetic and basic statistics over double arrays. Each arithmetic helper returns
 * a new array and leaves its inputs untouched; mean and standard deviation come from Apache
 * Commons Math.
 */
package com.belvalix.SenseIDStudy.gait;

import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.util.MathArrays;

public class ArrayUtils {

    public static double[] concat(double[] arrA, double[] arrB) {
        final int len1 = arrA.length;
        final int len2 = arrB.length;
        final double[] result = new double[len1 + len2];
        System.arraycopy(arrA, 0, result, 0, len1);
        System.arraycopy(arrB, 0, result, len1, len2);
        return result;
    }

    public static double[] add(double[] a, double d) {
        double[] ret = a.clone();
        for (int i = 0; i < ret.length; i++)
            ret[i] += d;
        return ret;
    }

    /**
     * The length assert runs only with assertions enabled. Otherwise a shorter a2 throws
     * ArrayIndexOutOfBoundsException and a longer a2 has its extra elements ignored; the same
     * holds for the other two-array overloads.
     */
    public static double[] add(double[] a1, double[] a2) {
        assert a1.length == a2.length;
        double[] ret = new double[a1.length];
        for (int i = 0; i < ret.length; i++)
            ret[i] = a1[i] + a2[i];
        return ret;
    }

    public static double[] multiply(double[] a, double d) {
        double[] ret = a.clone();
        for (int i = 0; i < ret.length; i++)
            ret[i] *= d;
        return ret;
    }

    public static double[] multiply(double[] a1, double[] a2) {
        assert a1.length == a2.length;
        double[] ret = new double[a1.length];
        for (int i = 0; i < ret.length; i++)
            ret[i] = a1[i] * a2[i];
        return ret;
    }

    public static double[] divide(double[] a, double d) {
        double[] ret = a.clone();
        for (int i = 0; i < ret.length; i++)
            ret[i] /= d;
        return ret;
    }

    public static double[] divide(double[] a1, double[] a2) {
        assert a1.length == a2.length;
        double[] ret = new double[a1.length];
        for (int i = 0; i < ret.length; i++)
            ret[i] = a1[i] / a2[i];
        return ret;
    }

    public static double[] subtract(double[] a, double d) {
        return add(a, -d);
    }

    public static double[] subtract(double[] a1, double[] a2) {
        assert a1.length == a2.length;
        double[] ret = new double[a1.length];
        for (int i = 0; i < ret.length; i++)
            ret[i] = a1[i] - a2[i];
        return ret;
    }

    public static double[] filledWith(double n, int len) {
        double[] ret = new double[len];
        Arrays.fill(ret, n);
        return ret;
    }

    public static double l1norm(double[] x) {
        double norm = 0;
        for (double val :
                x) {
            norm += Math.abs(val);
        }
        return norm;
    }

    /**
     * The result has one fewer element than x, e.g. [1, 4, 9] gives [3, 5]. An empty x makes the
     * length negative and throws NegativeArraySizeException.
     */
    public static double[] diff(double[] x) {
        double[] d = new double[x.length - 1];
        for (int i = 0; i < d.length; ++i) {
            d[i] = x[i + 1] - x[i];
        }
        return d;
    }

    public static double standardDeviation(double[] value) {
        // false selects the population form, which divides by n rather than n - 1, e.g. [1, 3]
        // gives 1.0.
        final StandardDeviation standardDeviation = new StandardDeviation(false);
        return standardDeviation.evaluate(value);
    }
    public static double mean(double[] value) {
        final Mean _mean = new Mean();
        return _mean.evaluate(value);
    }

    /**
     * Produces z-scores using the population deviation. A constant array has deviation 0, so every
     * entry becomes NaN.
     */
    public static double[] normalise(double[] value) {
        final double mu = mean(value);
        final double std = standardDeviation(value);
        double[] ret = new double[value.length];
        for (int i = 0; i < value.length; i++) {
            ret[i] = (value[i]-mu)/std;
        }
        return ret;
    }

    /**
     * Reversing array2 and convolving gives the full cross-correlation over every lag, of length
     * n1 + n2 - 1. For example, [1, 2] with [1, 1] yields [1, 3, 2].
     */
    public static double[] correlate(double[] array1, double[] array2) {
        double[] a2r = new double[array2.length];
        for (int i = 0; i < array2.length; i++) {
            a2r[i] = array2[array2.length-i-1];
        }

        return MathArrays.convolve(array1, a2r);
    }
}
