package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class KMeansPlusPlusClustererTest {

    @Test
    public void findsTheCentresOfSeparatedGroups() {
        double[][] centres = {{0, 0}, {10, 10}, {-10, 10}};
        Random random = new Random(7);
        List<Vector<Double>> points = new ArrayList<>();
        for (int i = 0; i < 90; i++) {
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
            assertTrue("centre " + c[0] + "," + c[1] + " missed by " + nearest, nearest < 0.2);
        }
        double qerror = kmeans.ComputeQError();
        assertTrue("q error " + qerror, qerror > 0.1 && qerror < 0.7);
    }
}
