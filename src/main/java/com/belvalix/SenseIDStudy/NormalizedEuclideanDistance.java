/*
 * A DistanceMeasure whose measure rescales both input arrays feature by feature against fixed
 * four-element minimum and maximum arrays, mapping each feature's midrange to 0.5 with a range of
 * 1.0. compare puts the smaller value first, and distances are reported to lie between 0 and
 * positive infinity.
 */
package com.belvalix.SenseIDStudy;

public class NormalizedEuclideanDistance
        implements
        DistanceMeasure {

    private static final long serialVersionUID = -6489071802740149683L;

    /**
     * {@inheritDoc}
     *
     */
    @Override public boolean compare(final double x,
                                     final double y) {
        return x < y;
    }


    /**
     * {@inheritDoc}
     *
     */

    @Override
    public double measure(double[] i, double[] j) {
        double distance = 0;
        double[] min = minValue();
        double[] max = maxValue();


            // normalise around a middle of 0.5 with a range of 1.0
            double normalMiddle = 0.5d;
            double normalRange = 1.0d;

            i = normalizeMidrange(normalMiddle, normalRange, min, max, i);
            j= normalizeMidrange(normalMiddle, normalRange, min, max, j);

        return distance;
    }

    @Override
    public double measure(Double[] i, Double[] j) {
        return 0;
    }

    private double[] normalizeMidrange(double normalMiddle, double normalRange, double[] min, double[] max,
            double[] data) {
        double[] out = new double[data.length];

        for (int i = 0; i < data.length; i++) {
            double range = Math.abs(max[i] - min[i]);
            double middle = Math.abs(max[i] + min[i]) / 2;
            // Example: with min 2 and max 6, range is 4 and middle is 4, so a value of 5 maps to
            // (5 - 4) / 4 * 1.0 + 0.5 = 0.75.
            out[i] = ((data[i] - middle) / range) * normalRange + normalMiddle;
        }
        return out;
    }

    // Features to be normalized
    private double[] minValue() {
        // min and max need at least as many entries as the input arrays have features, or
        // normalizeMidrange indexes past their end.
        double[] min = new double[4];
        return min;
    }

    private double[] maxValue() {
        double[] max = new double[4];
        return max;
    }

    @Override
    public double getMinValue() {
        return 0;
    }

    @Override
    public double getMaxValue() {
        return Double.POSITIVE_INFINITY;

    }
}
