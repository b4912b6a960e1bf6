/*
 * Exercises KMeansPlusPlusClusterer on two-dimensional points held as Vector<Double>, with
 * EuclideanDistance as the metric. The tests check three things: that the centres found lie near
 * the real group centres with a bounded ComputeQError, that cluster returns one list of point
 * indices per cluster with every index in exactly one list, and that with the FARTHEST_POINT
 * strategy k centres survive even when the seeding leaves clusters empty.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class KMeansPlusPlusClustererTest {

    @Test
    public void findsTheCentresOfSeparatedGroups() {
        double[][] centres = {{0, 0}, {10, 10}, {-10, 10}};
        // A fixed seed makes the noise, and so the result, the same on every run.
        Random random = new Random(7);
        List<Vector<Double>> points = new ArrayList<>();
        for (int i = 0; i < 90; i++) {
            // i % 3 gives 30 points per centre, each axis blurred by Gaussian noise with standard
            // deviation 0.3.
            double[] c = centres[i % 3];
            Vector<Double> p = new Vector<>();
            p.add(c[0] + random.nextGaussian() * 0.3);
            p.add(c[1] + random.nextGaussian() * 0.3);
            points.add(p);
        }
        KMeansPlusPlusClusterer kmeans = new KMeansPlusPlusClusterer(3, 100, new EuclideanDistance());
        kmeans.cluster(points);

        List<Vector<Double>> found = kmeans.GetCentres();
        assertEquals(3, found.size());
        for (double[] c : centres) {
            double nearest = Double.MAX_VALUE;
            for (Vector<Double> f : found) {
                nearest = Math.min(nearest, Math.hypot(f.get(0) - c[0], f.get(1) - c[1]));
            }
            // The mean of 30 points with spread 0.3 varies by about 0.3/√30 ≈ 0.055 per axis, so
            // 0.2 leaves a margin while still catching a wrong centre.
            assertTrue("centre " + c[0] + "," + c[1] + " missed by " + nearest, nearest < 0.2);
        }
        double qerror = kmeans.ComputeQError();
        // The bounds only accept a q error in the range these well-separated, slightly noisy
        // groups produce.
        assertTrue("q error " + qerror, qerror > 0.1 && qerror < 0.7);
    }

    private static Vector<Double> point(double x, double y) {
        return new Vector<>(Arrays.asList(x, y));
    }

    @Test
    public void eachPointIndexIsReturnedOnceInTheListOfItsCluster() {
        List<Vector<Double>> points = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // The even indices fall at x from 0 to 0.08 and the odd ones at x from 50.01 to 50.09,
            // far enough apart that two clusters must split them by parity.
            points.add(i % 2 == 0 ? point(i * 0.01, 0) : point(50 + i * 0.01, 50));
        }
        List<Vector<Integer>> lists = new KMeansPlusPlusClusterer(2, 100, new EuclideanDistance()).cluster(points);

        assertEquals(2, lists.size());
        List<Integer> all = new ArrayList<>();
        for (Vector<Integer> list : lists) {
            for (Integer index : list) {
                // one group per list: the even indices sit near the origin, the odd ones near (50, 50)
                assertEquals(list.get(0) % 2, index % 2);
            }
            all.addAll(list);
        }
        // Sorting in natural order and comparing with 0–9 shows that no index is lost or repeated
        // across the lists.
        all.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), all);
    }

    @Test
    public void everyEmptyClusterOfAPassGetsAReplacementCentre() {
        // two places only: the seeding repeats a point for the third and fourth centre, whose clusters stay empty
        List<Vector<Double>> points = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            points.add(i < 6 ? point(0, 0) : point(10, 10));
        }
        // k = 4 with at most 5 passes, and empty clusters replaced by the farthest-point strategy.
        KMeansPlusPlusClusterer kmeans = new KMeansPlusPlusClusterer(4, 5, new EuclideanDistance(),
                KMeansPlusPlusClusterer.EmptyClusterStrategy.FARTHEST_POINT);
        kmeans.cluster(points);

        assertEquals(4, kmeans.GetCentres().size());
    }
}
