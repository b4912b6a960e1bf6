package com.belvalix.SenseIDStudy;

import java.io.Serializable;

/**
 * Serializable, so an object holding a measure can be serialized together with it.
 */
public interface DistanceMeasure extends Serializable {

    double measure(double[] s1, double[] s2);
    double measure(Double[] s1, Double[] s2);

    boolean compare(double d1, double d2);

    /**
     * Get the minimum value possible for this measure.
     */
    public double getMinValue();

    /**
     * Get the maximum value possible for this measure.
     */
    public double getMaxValue();
}
