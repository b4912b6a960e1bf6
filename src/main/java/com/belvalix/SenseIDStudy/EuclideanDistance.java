package com.belvalix.SenseIDStudy;

import org.apache.commons.lang3.ArrayUtils;

public class EuclideanDistance
        implements
        DistanceMeasure {

    private static final long serialVersionUID = 3142649187045323531L;

    /**
     * {@inheritDoc}
     *
     */
    @Override public boolean compare(final double x,
                                     final double y) {
        // A smaller value counts as closer.
        return x < y;
    }

    /**
     * Square root of the summed squared differences. (0,0) and (3,4) give 5.0.
     */
    @Override
    public double measure(double[] i, double[] j) {
        double sum = 0;
        for (int k = 0; k < i.length; k++) {
            double diff = i[k] - j[k];
            sum += diff * diff;
        }
        return Math.sqrt(sum);
    }

    @Override
    public double measure(Double[] i, Double[] j) {
        return measure(ArrayUtils.toPrimitive(i), ArrayUtils.toPrimitive(j));
    }

    @Override
    public double getMinValue() {
        return 0;
    }

    @Override
    public double getMaxValue() {
        // Distances have no finite upper bound.
        return Double.POSITIVE_INFINITY;
    }
}
