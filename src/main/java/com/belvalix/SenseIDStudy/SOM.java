package com.belvalix.SenseIDStudy;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Self-organising map on an xdim x ydim grid. Neuron i sits at grid position (i % xdim, i / xdim),
 * and its weight vector is entry i of GetSOMCentres().
 */
public class SOM implements Clusterer {

    public enum GridType {RECTANGLES}

    public enum LearningType {EXPONENTIAL}

    public enum NeighbourhoodFunction {GAUSSIAN}

    private final String TAG = "SOM";
    private final Random random;
    private final int xdim;
    private final int ydim;
    private final GridType grid;
    private final int iterations;
    private final double learningRate;
    private final double initialRadius;
    private final LearningType learning;
    private final NeighbourhoodFunction nbf;
    private DistanceMeasure dm;

    private List< Vector< Double > > neurons; // weight vector of each neuron
    private List< Vector< Double > > trainingPoints;

    public SOM(int xdim, int ydim, GridType grid, int iterations, double learningRate, double initialRadius,
            LearningType learning, NeighbourhoodFunction nbf, DistanceMeasure dm) {
        this.xdim = xdim;
        this.ydim = ydim;
        this.grid = grid;
        this.iterations = iterations;
        this.learningRate = learningRate;
        this.initialRadius = initialRadius;
        this.learning = learning;
        this.nbf = nbf;
        this.dm = dm;
        this.random = new Random();
    }

    public List< Vector< Double > > GetSOMCentres() {
        return neurons;
    }

    /**
     * Mean distance from each training point to its best matching neuron. Valid only after
     * cluster(). An empty training set gives 0/0, which is NaN.
     */
    public double ComputeQError() {
        double qerror = 0;
        for (Vector< Double > p : trainingPoints) {
            qerror += getDistance(getArray(p), getArray(neurons.get(getBestMatchingNeuron(p))));
        }
        return qerror / trainingPoints.size();
    }

    /**
     * Trains the map on the data and returns, per neuron, the indices of the points whose best
     * matching neuron it is. Each neuron starts as a copy of a random data point, so the data
     * must not be empty.
     */
    @Override public List< Vector< Integer > > cluster(List< Vector< Double > > data) {
        trainingPoints = data;
        int numNeurons = xdim * ydim;
        neurons = new ArrayList<>(numNeurons);
        for (int i = 0; i < numNeurons; i++) {
            neurons.add(new Vector< Double >(data.get(random.nextInt(data.size()))));
        }

        // RECTANGLES, EXPONENTIAL and GAUSSIAN are the only choices, so grid, learning and nbf
        // select nothing here. The radius decays from initialRadius to 1 over the iterations.
        double timeConstant = iterations / Math.log(initialRadius);
        for (int t = 0; t < iterations; t++) {
            Vector< Double > sample = data.get(random.nextInt(data.size()));
            int bmu = getBestMatchingNeuron(sample);
            double rate = learningRate * Math.exp(-(double) t / iterations);
            double radius = initialRadius * Math.exp(-t / timeConstant);

            for (int i = 0; i < numNeurons; i++) {
                int dx = i % xdim - bmu % xdim;
                int dy = i / xdim - bmu / xdim;
                double influence = Math.exp(-(dx * dx + dy * dy) / (2 * radius * radius));
                Vector< Double > w = neurons.get(i);
                for (int j = 0; j < w.size(); j++) {
                    w.setElementAt(w.elementAt(j) + rate * influence * (sample.elementAt(j) - w.elementAt(j)), j);
                }
            }
        }
        Log.i(TAG, "SOM trained: " + iterations + " iterations");

        List< Vector< Integer > > labels = new ArrayList<>(numNeurons);
        for (int i = 0; i < numNeurons; i++) {
            labels.add(new Vector< Integer >());
        }
        for (int i = 0; i < data.size(); i++) {
            labels.get(getBestMatchingNeuron(data.get(i))).add(i);
        }
        return labels;
    }

    private double getDistance(double[] x, double[] y) {
        return dm.measure(x, y);
    }

    private double[] getArray(Vector< Double > input) {
        double[] data = new double[input.size()];
        for (int i = 0; i < input.size(); i++) {
            data[i] = input.get(i);
        }
        return data;
    }

    private int getBestMatchingNeuron(Vector< Double > point) {
        // A strict < means ties go to the lowest neuron index.
        double minDistance = Double.MAX_VALUE;
        int best = 0;
        double[] p = getArray(point);
        for (int i = 0; i < neurons.size(); i++) {
            double distance = getDistance(p, getArray(neurons.get(i)));
            if (distance < minDistance) {
                minDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
