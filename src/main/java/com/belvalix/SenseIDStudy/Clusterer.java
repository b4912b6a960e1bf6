package com.belvalix.SenseIDStudy;

import java.util.List;
import java.util.Vector;

public interface Clusterer {

    /**
     * Clusters the points and returns, per cluster, the indices of the points assigned to it.
     */
    List< Vector< Integer > > cluster(List< Vector< Double > > data);
}
