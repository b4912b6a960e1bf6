package com.belvalix.SenseIDStudy;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * K-means++ clustering with a choice of ways to resolve an empty cluster: A. Take a point from the cluster with the
 * largest variance B. Take a point from the cluster with the most points C. Take the point which has the largest
 * distance to its centroid D. Keep the cluster empty, or throw an error
 */
public class KMeansPlusPlusClusterer implements Clusterer {

    /**
     * Shared by initial seeding and the largest-variance and largest-points strategies, so seeding
     * and empty-cluster picks differ from run to run.
     */
    private final Random random;
    private final int k;
    private final int maxIterations;
    private DistanceMeasure dm;
    private final EmptyClusterStrategy emptyStrategy;
    private final String TAG = "KMeans";
    /**
     * Centres in cluster-index order. The position of a centre here is the cluster number stored
     * in assignments.
     */
    private List< Vector< Double > > clusters; // centroids
    /**
     * One list of point indices per centre, rebuilt by each assignPointsToClusters. The
     * empty-cluster strategies take an index out of one list and append a new one-element list at
     * the end.
     */
    private List< Vector< Integer > > pointsAssignmentToCluster;

    /**
     * Java zero-fills a new array, so on the first pass every point whose nearest centre is not
     * cluster 0 counts as a change.
     */
    int[] assignments; // cluster index for each data point

    List< Vector< Double > > trainingPoints;

    public KMeansPlusPlusClusterer(int k, int maxIterations, DistanceMeasure dm, EmptyClusterStrategy emptyStrategy) {
        this.k = k;
        this.maxIterations = maxIterations;
        this.dm = dm;
        this.random = new Random();
        this.emptyStrategy = emptyStrategy;
    }

    /**
     * Build a clusterer for a given number of clusters.
     *
     * @param k the number of clusters to split the data into
     */
    public KMeansPlusPlusClusterer(int k) {
        // -1 means no iteration limit (see getMaxIterations).
        this(k, -1);
    }

    /**
     * Build a clusterer for a given number of clusters and a maximum number of iterations. The default euclidean
     * distance measure is used.
     *
     * @param k             the number of clusters to split the data into
     * @param maxIterations the maximum number of iterations to run the algorithm for.If negative, no maximum will be
     *                      used.
     */
    public KMeansPlusPlusClusterer(final int k, final int maxIterations) {
        this(k, maxIterations, new EuclideanDistance());
    }

    /**
     * Build a clusterer for a given number of clusters and a maximum number of iterations, as well as using the
     * specified distance measure.
     *
     * @param k             the number of clusters to split the data into
     * @param maxIterations the maximum number of iterations to run the algorithm for. If negative, no maximum will be
     *                      used.
     * @param dm            the distance measure to use.
     */
    public KMeansPlusPlusClusterer(final int k, final int maxIterations, DistanceMeasure dm) {
        // Without an explicit strategy, an empty cluster gets an empty centre vector rather than
        // an exception.
        this(k, maxIterations, dm, EmptyClusterStrategy.KEEP_EMPTY);
    }

    /**
     * The distance measure.
     *
     * @param x the first point
     * @param y the second point
     * @return the distance.
     */
    private double getDistance(double[] x, double[] y) {
        return dm.measure(x, y);
    }

    /**
     * @return the k value for this clusterer.
     */
    public int getK() {
        return k;
    }

    /**
     * @return the maximum number of iterations the algorithm will run for. If negative, no limit is used.
     */
    public int getMaxIterations() {
        return maxIterations;
    }

    /**
     * The strategy that this class will use to handle empty clusters.
     *
     * @return the selection strategy for empty clusters.
     */

    public EmptyClusterStrategy getEmptyClusterStrategy() {
        return emptyStrategy;
    }

    public enum EmptyClusterStrategy {
        /**
         * ERROR has no case in cluster(), so it reaches the default branch and throws.
         */
        LARGEST_VARIANCE, LARGEST_POINTS_NUMBER, FARTHEST_POINT, KEEP_EMPTY,
    /**
     * Throw a {@link RuntimeException} when there is an empty cluster.
     */
    ERROR}

    public List< Vector< Double > > GetCentres() {
        return clusters;
    }

    /**
     * Mean plain (not squared) distance from each training point to its nearest centre. Distances
     * 1, 2 and 3 give 2.0. Valid only after cluster() has set trainingPoints and clusters. An
     * empty training set gives 0/0, which is NaN.
     */
    public double ComputeQError() {
        double qerror = 0;
        for (int i = 0; i < trainingPoints.size(); i++) {
            qerror += getNearestClusterDistance(clusters, trainingPoints.get(i));
        }
        qerror = qerror / trainingPoints.size();
        return qerror;
    }

    @Override public List< Vector< Integer > > cluster(List< Vector< Double > > data) {
        trainingPoints = data;
        // Seeding draws each centre from a distinct point, so at least k points are needed.
        if (data.size() < k) throw new RuntimeException("The number of points are smaller than clusters.");

        clusters = chooseInitialCenters(data); // the centroids for each cluster

        // assignPointsToClusters makes the index lists, one per centre
        assignments = new int[data.size()];

        // the algorithm to be iterated until no assignment changed
        assignPointsToClusters(clusters, data, assignments);

        // A negative limit becomes Integer.MAX_VALUE, which in practice means run until
        // convergence.
        int max = (maxIterations < 0) ? Integer.MAX_VALUE : maxIterations;
        for (int count = 0; count < max; count++) {
            // Reset on every pass. Any empty cluster in this pass blocks the convergence exit
            // below.
            boolean emptyCluster = false;
            List< Vector< Double > > newClusters = new ArrayList<>();
            int clusterIndex = 0;
            for (Vector< Double > vdata : clusters) {
                List< Vector< Double > > pointsInCluster = getPointsInCluster(clusterIndex, assignments, data);
                Vector< Double > newCenter;
                if (pointsInCluster.isEmpty()) {
                    switch (emptyStrategy) {
                        case LARGEST_VARIANCE:
                            newCenter = getPointFromLargestVarianceCluster(clusters, data);
                            break;
                        case LARGEST_POINTS_NUMBER:
                            newCenter = getPointFromLargestNumberCluster(clusters, data);
                            break;
                        case FARTHEST_POINT:
                            newCenter = getFarthestPoint(clusters, data);
                            break;
                        case KEEP_EMPTY:
                            newCenter = new Vector< Double >();
                            break;
                        default:
                            throw new RuntimeException("Empty clusters.");
                    }
                    emptyCluster = true;
                } else {
                    // The dimension comes from the first member. All points are expected to have
                    // the same length.
                    newCenter = centroidOf(pointsInCluster, pointsInCluster.get(0).size());
                }
                // KEEP_EMPTY's empty centre has no coordinates to measure against, so only that
                // cluster is left out.
                if (!newCenter.isEmpty()) {
                    newClusters.add(new Vector< Double >(newCenter));
                }
                clusterIndex++;
            }
            // Points are reassigned against the new centres, and the number of points that moved
            // decides convergence.
            int changes = assignPointsToClusters(newClusters, data, assignments);
            clusters = newClusters;

            Log.i("KMeansClusterer", "Iteration: " + count);
            // Stop only when no point moved and no cluster was empty in this pass.
            if (changes == 0 && !emptyCluster) {
                return pointsAssignmentToCluster;
            }
        }
        // The iteration limit was reached, so assignments are returned as they stand.
        return pointsAssignmentToCluster;

    }

    /**
     * Assigns the given set of data to their closest clusters, as defined by the distance measure.
     *
     * @param clusters the clusters to assign the points to.
     * @param data     the points to assign to the clusters.
     * @return the number of points that switched clusters.
     */
    private int assignPointsToClusters(List< Vector< Double > > clusters, List< Vector< Double > > data,
            int[] assignment) {
        int assignedDifferently = 0;
        int pointIndex = 0;
        int clusterIndex;
        pointsAssignmentToCluster = new ArrayList<>(clusters.size());
        for (int i = 0; i < clusters.size(); i++) {
            pointsAssignmentToCluster.add(new Vector< Integer >());
        }

        for (Vector< Double > p : data) {
            clusterIndex = getNearestCluster(clusters, p);
            // assignment still holds the previous pass's cluster, or 0 on the first pass.
            if (clusterIndex != assignment[pointIndex]) { // record the number of changed assignments
                assignedDifferently++;
            }
            assignment[pointIndex] = clusterIndex;
            pointsAssignmentToCluster.get(clusterIndex).add(pointIndex++);

        }

        return assignedDifferently;
    }

    // return a list of vectors belong to this cluster

    private List< Vector< Double > > getPointsInCluster(int cluster, int[] clusterAssignments,
            List< Vector< Double > > data) {
        // Members keep their order from data.
        List< Vector< Double > > pointsInCluster = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            int clusterIndex = clusterAssignments[i]; // ith vector's cluster assigned
            if (clusterIndex == cluster) {
                Vector< Double > p = data.get(i);
                pointsInCluster.add(p);
            }
        }

        return pointsInCluster;
    }

    /**
     * Selects k (number of clusters) centroid from the data set randomly.
     *
     * @param data The data set of vectors.
     * @return set of vectors representing the centroid of each cluster.
     */
    private List< Vector< Double > > chooseInitialCenters(List< Vector< Double > > data) {
        Log.i(TAG, "Select initial centres: " + k + " : " + data.size());

        final int numPoints = data.size();

        boolean[] taken = new boolean[numPoints];

        List< Vector< Double > > resultSet = new ArrayList<>();

        // The first centre is chosen uniformly. Every later one is weighted by squared distance
        // (k-means++).
        final int firstPointIndex = random.nextInt(numPoints);

        final Vector< Double > firstPoint = data.get(firstPointIndex);

        resultSet.add(new Vector< Double >(firstPoint));

        taken[firstPointIndex] = true;

        // Squared distance from each point to its nearest chosen centre. Taken points keep 0 and
        // are skipped in the sums.
        double[] minDistSquared = new double[numPoints];

        for (int i = 0; i < numPoints; i++) {
            if (i != firstPointIndex) {
                double d = getDistance(getArray(firstPoint), getArray(data.get(i)));

                minDistSquared[i] = d * d;
            }
        }

        while (resultSet.size() < k) {

            double distSqSum = 0.0;

            for (int i = 0; i < numPoints; i++) {
                if (taken[i] == false) {
                    distSqSum += minDistSquared[i];
                }
            }

            // Each untaken point is drawn with probability proportional to its entry. With entries
            // 1 and 3, the sum is 4: r <= 1 picks the first (25%), otherwise the second.
            double r = random.nextDouble() * distSqSum;

            int nextPointIndex = -1;
            {
                double sum = 0.0;
                for (int i = 0; i < numPoints; i++) {
                    if (taken[i] == false) {
                        sum += minDistSquared[i];
                        // A point lying on an existing centre adds 0 and is skipped unless r is 0.
                        // That happens only when every remaining entry is 0, and then the first
                        // untaken point is picked.
                        if (sum >= r) {
                            nextPointIndex = i;
                            break;
                        }
                    }
                }
            }

            // If no point was selected, fall back to the last untaken point.
            if (nextPointIndex == -1) {

                for (int i = numPoints - 1; i >= 0; i--) {
                    if (taken[i] == false) {
                        nextPointIndex = i;
                        break;
                    }
                }
            }

            // No untaken points are left, so the result holds fewer than k centres.
            if (nextPointIndex < 0) {
                break;
            }
            Vector< Double > p = data.get(nextPointIndex);

            resultSet.add(new Vector< Double >(p));

            taken[nextPointIndex] = true;

            // After the k-th centre nothing more is sampled, so the distance update is skipped.
            if (resultSet.size() < k) {

                for (int i = 0; i < numPoints; i++) {
                    if (taken[i] == false) {
                        double d = getDistance(getArray(p), getArray(data.get(i)));
                        double d2 = d * d;
                        // Keep the distance to the nearest centre, not the newest one.
                        if (d2 < minDistSquared[i]) {
                            minDistSquared[i] = d2;
                        }
                    }
                }
            }
        }
        Log.i(TAG, "initial centres selected....");

        return resultSet;
    }

    /**
     * @param members The the point assigned to exact one cluster
     * @return the variance of one cluster
     */
    private Double computeVarianceOfCluster(List< Vector< Double > > members) {
        Double Variance = 0d;
        Vector< Double > Mean = new Vector< Double >();

        for (int i = 0; i < members.get(0).size(); i++)
            Mean.add(0d);

        for (Vector< Double > vdata : members) {
            for (int i = 0; i < vdata.size(); i++)
                Mean.setElementAt(Mean.elementAt(i) + vdata.elementAt(i), i);
        }

        for (int i = 0; i < Mean.size(); i++)
            Mean.setElementAt(Mean.elementAt(i) / members.size(), i);

        for (Vector< Double > vdata : members) {
            Double d = getDistance(getArray(vdata), getArray(Mean));
            Variance += (d * d);
        }
        Variance = Variance / members.size();

        return Variance;

    }

    /**
     * Identifies a point from the cluster with the largest variance
     *
     * @param clusters The List of Vectors that represent the centroids of the clusters.
     * @param data     The current assignment of data points to clusters.
     * @return A randomly chosen point of the cluster with the largest variance
     */
    private Vector< Double > getPointFromLargestVarianceCluster(List< Vector< Double > > clusters,
            List< Vector< Double > > data) {

        double maxVariance = Double.NEGATIVE_INFINITY;
        Vector< Double > selected = null;

        int clusterIndex = 0;
        int largestClusterIndex = -1;

        for (Vector< Double > cluster : clusters) {
            // Get the members of the cluster

            List< Vector< Double > > members = getPointsInCluster(clusterIndex, assignments, data);
            // Empty clusters are skipped. A strict > means a tie keeps the earlier cluster.
            if (members.isEmpty() == false) {
                double variance = computeVarianceOfCluster(members);
                if (variance > maxVariance) {
                    maxVariance = variance;
                    selected = cluster;
                    largestClusterIndex = clusterIndex;
                }
            }
            clusterIndex++;
        }

        // Did we find a suitable center?
        if ((selected == null) || (largestClusterIndex == -1)) {
            throw new RuntimeException("Empty clusters in kmeans.");
        }

        // A random recorded index from the chosen cluster becomes the new centre. An empty list
        // there makes nextInt throw.
        int index = random.nextInt(pointsAssignmentToCluster.get(largestClusterIndex).size());

        Integer newClusterIndex = pointsAssignmentToCluster.get(largestClusterIndex).get(index);

        // index is an int, so this removes by position, not by value.
        pointsAssignmentToCluster.get(largestClusterIndex).remove(index);
        Vector< Integer > newCluster = new Vector<>();
        newCluster.add(newClusterIndex);

        pointsAssignmentToCluster.add(newCluster);

        return data.get(newClusterIndex);

    }

    /**
     * Identifies a point from the cluster with the largest number of assigned points
     *
     * @param clusters The List of Vectors that represent the centroids of the clusters.
     * @param data     The current assignment of data points to clusters.
     * @return A randomly chosen point of the cluster with the most assigned points
     */
    private Vector< Double > getPointFromLargestNumberCluster(List< Vector< Double > > clusters,
            List< Vector< Double > > data) {

        // Starting at 0 means that if every list is empty, nothing is selected and the method
        // throws. Ties keep the earlier cluster.
        int maxNumber = 0;
        Vector< Double > selected = null;

        int largestClusterIndex = -1;
        int clusterIndex = 0;

        for (Vector< Integer > assignCluster : pointsAssignmentToCluster) {
            int number = assignCluster.size();
            if (number > maxNumber) {
                maxNumber = number;
                largestClusterIndex = clusterIndex;
                selected = clusters.get(largestClusterIndex);
            }
            clusterIndex++;
        }

        // Did we find a suitable center?
        if (selected == null) {
            throw new RuntimeException("Empty clusters in kmeans.");
        }

        int index = random.nextInt(pointsAssignmentToCluster.get(largestClusterIndex).size());

        Integer newClusterIndex = pointsAssignmentToCluster.get(largestClusterIndex).get(index);

        pointsAssignmentToCluster.get(largestClusterIndex).remove(index);
        Vector< Integer > newCluster = new Vector<>();
        newCluster.add(newClusterIndex);

        pointsAssignmentToCluster.add(newCluster);

        return data.get(newClusterIndex);

    }

    /**
     * Picks the recorded point farthest from its own cluster's centre, moves it into a new
     * one-element list, and returns it as the new centre.
     */
    private Vector< Double > getFarthestPoint(List< Vector< Double > > clusters, List< Vector< Double > > data) {

        double maxDistance = Double.NEGATIVE_INFINITY;
        Vector< Double > selectedCluster = null;
        Integer selectedPoint = -1;

        int clusterIndex = 0;
        int assignIndex = -1;
        int selectedClusterIndex = -1;

        // Lists are paired with centres by position. Lists appended by earlier picks in this pass
        // have no centre yet and are left out.
        for (Vector< Integer > assignCluster : pointsAssignmentToCluster.subList(0, clusters.size())) {

            for (int i = 0; i < assignCluster.size(); i++) {
                double distance = getDistance(getArray(data.get(assignCluster.get(i))), getArray(clusters.get(clusterIndex)));
                if (distance > maxDistance) {
                    maxDistance = distance;
                    selectedCluster = clusters.get(clusterIndex);
                    selectedPoint = assignCluster.get(i);
                    assignIndex = i;
                    selectedClusterIndex = clusterIndex;

                }
            }
            clusterIndex++;
        }

        if (selectedCluster == null) {
            throw new RuntimeException("Empty clusters in kmeans.");
        }
        // assignIndex is an int, so this removes by position within the list.
        pointsAssignmentToCluster.get(selectedClusterIndex).remove(assignIndex);

        Vector< Integer > newCluster = new Vector<>();

        newCluster.add(selectedPoint);

        pointsAssignmentToCluster.add(newCluster);

        return data.get(selectedPoint);

    }

    private double[] getArray(Vector< Double > input) {
        // Unboxes each element. A null element throws NullPointerException.
        double[] data = new double[input.size()];
        for (int i = 0; i < input.size(); i++) {
            data[i] = input.get(i);
        }
        return data;
    }

    private int getNearestCluster(List< Vector< Double > > clusters, Vector< Double > point) {
        // A strict < means ties go to the lowest cluster index. An empty centre list returns 0.
        double minDistance = Double.MAX_VALUE;
        int clusterIndex = 0;
        int minCluster = 0;

        for (Vector< Double > c : clusters) {
            double distance = getDistance(getArray(point), getArray(c));
            if (distance < minDistance) {
                minDistance = distance;
                minCluster = clusterIndex;
            }
            clusterIndex++;
        }

        return minCluster;
    }

    private double getNearestClusterDistance(List< Vector< Double > > clusters, Vector< Double > point) {
        // An empty centre list returns Double.MAX_VALUE.
        double minDistance = Double.MAX_VALUE;

        for (Vector< Double > c : clusters) {
            double distance = getDistance(getArray(point), getArray(c));
            if (distance < minDistance) {
                minDistance = distance;

            }
        }

        return minDistance;

    }

    /**
     * Computes the mean (centroid) point of a List of Vectors.
     *
     * @param cluster    The List of vectors to examine.
     * @param numAttribs The size of Vectors to return.
     * @return A vector representing the mean of the cluster members.
     */
    private Vector< Double > centroidOf(List< Vector< Double > > cluster, int numAttribs) {
        // Per-dimension mean. Points (1,2) and (3,6) give (2,4). Only called with non-empty
        // clusters, since an empty one would give 0/0.
        Vector< Double > centroid = new Vector<>(numAttribs);

        for (int i = 0; i < numAttribs; i++) {
            centroid.add(0.0d);
        }

        for (Vector< Double > point : cluster) {
            for (int i = 0; i < centroid.size(); i++) {
                centroid.setElementAt(centroid.elementAt(i) + point.elementAt(i), i);
            }
        }

        for (int i = 0; i < centroid.size(); i++) {
            centroid.setElementAt(centroid.elementAt(i) / cluster.size(), i);
        }

        return centroid;
    }

}
