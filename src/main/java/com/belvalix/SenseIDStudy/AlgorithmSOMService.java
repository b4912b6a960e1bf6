/*
 * Trains and queries self-organizing maps of context features inside a background IntentService. A
 * learning intent trains four maps (overall, location, device and behaviour) on the normalized
 * feature sets held by ContextFeatureService. It stores their labels, centres and denormalized
 * centres in public static fields, so later intents and other classes can read them. A predict
 * intent finds, for each current normalized feature vector, the nearest centre of the matching map
 * and turns that distance into a score between 0 and 1. It then writes the scores out and sends
 * them by local broadcast. Prediction needs a prior training run and a ready normalizer; otherwise
 * an error broadcast is sent instead.
 */
package com.belvalix.SenseIDStudy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class AlgorithmSOMService extends IntentService {

    private static final String TAG = "AlgorithmSOMService";

    /**
     * Distance measure used by getDistance. It is only assigned at the start of predictSOMBasic,
     * so any call into predictBestMatchingNeuron must come after that assignment.
     */
    private DistanceMeasure dm;

    /**
     * Overall model state is kept static so it outlives this service instance between intents.
     * Labels come from clustering, centres are in normalized space, and the denormalized centres
     * are in the original feature scale. All of them are null until a basic learning intent has
     * run.
     */
    public static List<Vector<Double>> som_basic_centres_denormalized = null;
    public static List<Vector<Integer>> som_basic_labels = null;
    public static List<Vector<Double>> som_basic_centres = null;

    /**
     * The location, device and behaviour groups mirror the overall group, each trained on its own
     * normalized feature set and denormalized with its own normalizer statistics.
     */
    public static List<Vector<Double>> som_basic_location_centres_denormalized = null;
    public static List<Vector<Integer>> som_basic_location_labels = null;
    public static List<Vector<Double>> som_basic_location_centres = null;

    public static List<Vector<Double>> som_basic_device_centres_denormalized = null;
    public static List<Vector<Integer>> som_basic_device_labels = null;
    public static List<Vector<Double>> som_basic_device_centres = null;

    public static List<Vector<Double>> som_basic_behaviour_centres_denormalized = null;
    public static List<Vector<Integer>> som_basic_behaviour_labels = null;
    public static List<Vector<Double>> som_basic_behaviour_centres = null;

    public static List<Vector<Double>> som_batch_centres_denormalized = null;
    public static List<Vector<Double>> som_batch_centres = null;

    /**
     * Latest prediction outputs: a score clamped to [0, 1] and the index of the best matching
     * centre in that model's centre list. Both start at zero and keep their previous values until
     * the next prediction overwrites them.
     */
    public static double som_basic_match_score = 0.0;
    public static int som_basic_matching_context = 0;

    public static double som_basic_location_match_score = 0.0;
    public static int som_basic_location_matching_context = 0;

    public static double som_basic_device_match_score = 0.0;
    public static int som_basic_device_matching_context = 0;

    public static double som_basic_behaviour_match_score = 0.0;
    public static int som_basic_behaviour_matching_context = 0;

    public static double som_batch_match_score = 0.0;
    public static int som_batch_matching_context = 0;

    public AlgorithmSOMService() {
        // IntentService needs a worker thread name; intents are handled one at a time on that
        // thread.
        super("AlgorithmSOMService");
    }

    private void runSOMBasicAlgorithm() {
        // Trains four maps in sequence with identical hyperparameters. ContextFeatureService must
        // already hold the four normalized feature sets and their mean and std vectors.
        int xdim = 7;
        int ydim =  7;
        // Iterations scale with the overall sample count: 120 normalized samples give 1200
        // iterations. The same count is reused for the other three maps.
        int iterations = ContextFeatureService.inputFeaturesNormalized.size()*10;
        int initialRadius = 2;
        double learningRate = 0.5;
        SOM.GridType grid = SOM.GridType.RECTANGLES;
        SOM.LearningType learning = SOM.LearningType.EXPONENTIAL;
        SOM.NeighbourhoodFunction nbf = SOM.NeighbourhoodFunction.GAUSSIAN;

        // overall model
        SOM som = new SOM(xdim, ydim, grid, iterations,learningRate, initialRadius, learning, nbf, new EuclideanDistance());
        // cluster trains the map and returns the labels; GetSOMCentres and ComputeQError are read
        // from the trained map afterwards, so this call must come first.
        som_basic_labels = som.cluster(ContextFeatureService.inputFeaturesNormalized);

        som_basic_centres = som.GetSOMCentres(); // this is in normalized space
        // The log reads the first centre to report the dimension, so it assumes at least one
        // centre was returned.
        Log.i(TAG, "SOM basic model: " +  som_basic_centres.size()+" x "+som_basic_centres.get(0).size());

        // Each model must be paired with its own mean and std, since feature counts and scales
        // differ per context.
        som_basic_centres_denormalized = getDenormalizedCentres(som_basic_centres, ContextFeatureService.normalizerMean, ContextFeatureService.normalizerStd);

        double q_error = som.ComputeQError();
        // The quantization error is only logged, not stored.
        Log.i(TAG, "SOM qerror: " +  q_error);

        // location model
        SOM som_location = new SOM(xdim, ydim, grid, iterations,learningRate, initialRadius, learning, nbf, new EuclideanDistance());
        // Same steps as the overall model, applied to the location features and the location
        // normalizer.
        som_basic_location_labels = som_location.cluster(ContextFeatureService.inputFeaturesLocationNormalized);

        som_basic_location_centres = som_location.GetSOMCentres(); // this is in normalized space
        Log.i(TAG, "SOM basic model location: " +  som_basic_location_centres.size()+" x "+som_basic_location_centres.get(0).size());

        som_basic_location_centres_denormalized = getDenormalizedCentres(som_basic_location_centres, ContextFeatureService.normalizerMeanLocation, ContextFeatureService.normalizerStdLocation);

        double q_error_location = som_location.ComputeQError();
        Log.i(TAG, "SOM qerror location: " +  q_error_location);

        // device model
        SOM som_device = new SOM(xdim, ydim, grid, iterations,learningRate, initialRadius, learning, nbf, new EuclideanDistance());
        som_basic_device_labels = som_device.cluster(ContextFeatureService.inputFeaturesDeviceNormalized);

        som_basic_device_centres = som_device.GetSOMCentres(); // this is in normalized space
        Log.i(TAG, "SOM basic model device: " +  som_basic_device_centres.size()+" x "+som_basic_device_centres.get(0).size());

        som_basic_device_centres_denormalized = getDenormalizedCentres(som_basic_device_centres, ContextFeatureService.normalizerMeanDevice, ContextFeatureService.normalizerStdDevice);

        double q_error_device = som_device.ComputeQError();
        Log.i(TAG, "SOM qerror device: " +  q_error_device);

        // behaviour model
        SOM som_behaviour = new SOM(xdim, ydim, grid, iterations,learningRate, initialRadius, learning, nbf, new EuclideanDistance());
        som_basic_behaviour_labels = som_behaviour.cluster(ContextFeatureService.inputFeaturesBehaviourNormalized);

        som_basic_behaviour_centres = som_behaviour.GetSOMCentres(); // this is in normalized space
        Log.i(TAG, "SOM basic model behaviour: " +  som_basic_behaviour_centres.size()+" x "+som_basic_behaviour_centres.get(0).size());

        som_basic_behaviour_centres_denormalized = getDenormalizedCentres(som_basic_behaviour_centres, ContextFeatureService.normalizerMeanBehaviour, ContextFeatureService.normalizerStdBehaviour);

        double q_error_behaviour = som_behaviour.ComputeQError();
        Log.i(TAG, "SOM qerror behaviour: " +  q_error_behaviour);
    }

    /**
     * Denormalizes the SOM centres back to the original feature scale.
     */
    private List<Vector<Double>> getDenormalizedCentres(List<Vector<Double>> centres, Vector<Double> norm_mean, Vector<Double> norm_var){
        // Builds a new list in the same order as centres, so index i still refers to the same
        // neuron as in the normalized list.
        List<Vector<Double>> centres_denormalized = new ArrayList<>();
        Vector<Double> denormcentre = new Vector<Double>();
        for (Vector<Double> vdata : centres) {
            // Each centre is denormalized independently by ContextFeatureService, using the mean
            // and spread vectors it is given.
            denormcentre = ContextFeatureService.denormalizeFeatureVector(vdata, norm_mean, norm_var);
            centres_denormalized.add(denormcentre);
        }
        return centres_denormalized;
    }

    private void runSOMBatchAlgorithm() {

    }

    /**
     * General prediction functions for finding the best matching neuron.
     */
    private double getDistance(double[] x, double[] y) {
        // Relies on dm having been set; predictSOMBasic assigns it before any distance is
        // measured.
        return dm.measure(x, y);
    }
    private double[] getArray(Vector<Double> input) {
        // Each Double is unboxed into a primitive array; a null element would throw a
        // NullPointerException during unboxing.
        double[] data = new double[input.size()];
        // convert input features from vector to double array
        for (int i = 0; i < input.size(); i++) {
            data[i] = input.get(i);
        }
        return data;
    }
    /**
     * Performs a linear scan for the centre closest to values. It starts from centre 0 and
     * replaces it only on a strictly smaller distance, so ties go to the lower index. Example:
     * distances 0.8, 0.5, 0.5 give index 1 with distance 0.5. An empty centre list throws on
     * get(0).
     */
    private Vector<Double> predictBestMatchingNeuron(List<Vector<Double>> Centres, Vector<Double> values) {

        double[] data = getArray(values) ;
        double[] data_cen_init = getArray(Centres.get(0)) ;

        int index = 0;
        double bestDistance = getDistance(data, data_cen_init);

        for (int i = 1; i < Centres.size(); i++) {

            double[] data_cen = getArray(Centres.get(i));
            double dist = getDistance(data, data_cen);

            if (dist < bestDistance) {
                bestDistance = dist;
                index = i;
            }

        }

        // result: [index of best neuron, distance to it]
        Vector<Double> result = new Vector<Double>();
        // The index is stored as a double so both results fit in one Vector<Double>; callers
        // convert it back with intValue.
        result.add((double)index);
        result.add(bestDistance);

        return result;
    }

    /**
     * Takes the difference between the best matching neuron and the feature.
     */
    private Vector<Double> getFeatDifferenceWithNeuron(Vector<Double> Centre, Vector<Double> feature){
        // The sign is centre minus feature. The loop runs over the feature's length, so the centre
        // must have at least that many entries. Example: centre [1.0, 2.0] and feature [0.5, 3.0]
        // give [0.5, -1.0].
        Vector<Double> feat_diff = new Vector<Double>();

        for (int i=0; i<feature.size(); i++){
            feat_diff.add((Centre.get(i)-feature.get(i)));
        }

        return feat_diff;
    }

    /**
     * The prediction algorithm.
     */
    private void predictSOMBasic() {

        // Must be set before predictBestMatchingNeuron below, which reaches dm through
        // getDistance.
        dm = new EuclideanDistance();

        Vector<Double> result = predictBestMatchingNeuron(som_basic_centres, ContextFeatureService.featureCurrentNormalized);
        // The score is 1 minus the squared distance divided by the feature count, which is one
        // minus the mean squared per-feature deviation in normalized space. Example: 4 features at
        // Euclidean distance 1.0 give 1 - 1/4 = 0.75; distance 0 gives 1.0.
        som_basic_match_score = 1.0-(Math.pow(result.get(1),2) / ContextFeatureService.featureCurrentNormalized.size());
        // Clamp at zero: distance 3.0 over 4 features gives 1 - 9/4 = -1.25, which is stored as
        // 0.0. No upper clamp is needed because the squared distance is never negative.
        som_basic_match_score = som_basic_match_score < 0 ? 0.0 : som_basic_match_score;
        som_basic_matching_context = result.get(0).intValue();

        Log.i(TAG, "SOM basic predict: " +  som_basic_match_score +" "+ som_basic_matching_context);

        // The same scoring is applied per context, each with its own centre list and current
        // vector, dividing by that vector's own length.
        Vector<Double> result_location = predictBestMatchingNeuron(som_basic_location_centres, ContextFeatureService.featureCurrentLocationNormalized);
        som_basic_location_match_score = 1.0-(Math.pow(result_location.get(1),2) / ContextFeatureService.featureCurrentLocationNormalized.size());
        som_basic_location_match_score = som_basic_location_match_score < 0 ? 0.0 : som_basic_location_match_score;
        som_basic_location_matching_context = result_location.get(0).intValue();

        Log.i(TAG, "SOM basic predict location: " +  som_basic_location_match_score +" "+ som_basic_location_matching_context);

        Vector<Double> result_device = predictBestMatchingNeuron(som_basic_device_centres, ContextFeatureService.featureCurrentDeviceNormalized);
        som_basic_device_match_score = 1.0-(Math.pow(result_device.get(1),2) / ContextFeatureService.featureCurrentDeviceNormalized.size());
        som_basic_device_match_score = som_basic_device_match_score < 0 ? 0.0 : som_basic_device_match_score;
        som_basic_device_matching_context = result_device.get(0).intValue();

        Log.i(TAG, "SOM basic predict device: " +  som_basic_device_match_score +" "+ som_basic_device_matching_context);

        Vector<Double> result_behaviour = predictBestMatchingNeuron(som_basic_behaviour_centres, ContextFeatureService.featureCurrentBehaviourNormalized);
        som_basic_behaviour_match_score = 1.0-(Math.pow(result_behaviour.get(1),2) / ContextFeatureService.featureCurrentBehaviourNormalized.size());
        som_basic_behaviour_match_score = som_basic_behaviour_match_score < 0 ? 0.0 : som_basic_behaviour_match_score;
        som_basic_behaviour_matching_context = result_behaviour.get(0).intValue();

        Log.i(TAG, "SOM basic predict behaviour: " +  som_basic_behaviour_match_score +" "+ som_basic_behaviour_matching_context);

        // Debug rows are written only when the check for a file named debug.txt succeeds. The
        // scores and indices above are already set either way.
        if (StoreDataService.checkFileExist(getApplicationContext(), "debug.txt")) {

            // Debug CSV output per context: raw feature, normalized feature,
            // difference to the best matching neuron, then the match score

            // LocationCTXT
            Vector<Double> featdiff_loc = getFeatDifferenceWithNeuron(som_basic_location_centres.get(result_location.get(0).intValue()), ContextFeatureService.featureCurrentLocationNormalized);

            List<Vector<Double>> debugFeat_loc = new ArrayList<>();
            debugFeat_loc.add(ContextFeatureService.featureCurrentLocation);
            debugFeat_loc.add(ContextFeatureService.featureCurrentLocationNormalized);
            debugFeat_loc.add(featdiff_loc);

            Vector<Double> scores_loc = new Vector<Double>();
            scores_loc.add(som_basic_location_match_score);

            // One timestamp is taken once and written to all four CSV files, so rows from a single
            // prediction can be matched across files.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            String file_name = "somdebug_location.csv";
            ContextFeatureService.dumpFeatureToFileCSV(file_name, ContextFeatureService.csv_header_location, debugFeat_loc, scores_loc, timestamp, true);


            // DeviceCTXT
            List<Vector<Double>> debugFeat_dev = new ArrayList<>();
            // Rows are added in the same order as for location: raw feature, normalized feature,
            // then difference to the neuron.
            debugFeat_dev.add(ContextFeatureService.featureCurrentDevice);
            debugFeat_dev.add(ContextFeatureService.featureCurrentDeviceNormalized);

            Vector<Double> featdiff_dev = getFeatDifferenceWithNeuron(som_basic_device_centres.get(result_device.get(0).intValue()), ContextFeatureService.featureCurrentDeviceNormalized);
            debugFeat_dev.add(featdiff_dev);

            Vector<Double> scores_dev = new Vector<Double>();
            scores_dev.add(som_basic_device_match_score);

            file_name = "somdebug_device.csv";
            ContextFeatureService.dumpFeatureToFileCSV(file_name, ContextFeatureService.csv_header_device, debugFeat_dev, scores_dev, timestamp, false);


            // BehaviourCTXT
            List<Vector<Double>> debugFeat_beh = new ArrayList<>();
            debugFeat_beh.add(ContextFeatureService.featureCurrentBehaviour);
            debugFeat_beh.add(ContextFeatureService.featureCurrentBehaviourNormalized);

            Vector<Double> featdiff_beh = getFeatDifferenceWithNeuron(som_basic_behaviour_centres.get(result_behaviour.get(0).intValue()), ContextFeatureService.featureCurrentBehaviourNormalized);
            debugFeat_beh.add(featdiff_beh);

            Vector<Double> scores_beh = new Vector<Double>();
            scores_beh.add(som_basic_behaviour_match_score);

            file_name = "somdebug_behaviour.csv";
            ContextFeatureService.dumpFeatureToFileCSV(file_name, ContextFeatureService.csv_header_behaviour, debugFeat_beh, scores_beh, timestamp, false);


            // IndividualCTXT
            List<Vector<Double>> debugFeat = new ArrayList<>();
            // The overall context is dumped last, using the index held in result from the first
            // prediction above.
            debugFeat.add(ContextFeatureService.featureCurrent);
            debugFeat.add(ContextFeatureService.featureCurrentNormalized);

            Vector<Double> featdiff = getFeatDifferenceWithNeuron(som_basic_centres.get(result.get(0).intValue()), ContextFeatureService.featureCurrentNormalized);
            debugFeat.add(featdiff);

            Vector<Double> scores = new Vector<Double>();
            scores.add(som_basic_match_score);

            file_name = "somdebug_all.csv";
            ContextFeatureService.dumpFeatureToFileCSV(file_name, ContextFeatureService.csv_header_all, debugFeat, scores, timestamp, false);

        }
    }

    private void predictSOMBatch() {

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches by action string; a null intent or an unrecognised action does nothing.
        // Because the models are static, a predict intent uses whatever a training intent stored
        // earlier in the same process.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.vasco.contextauthenticator.action.CONTEXTLEARNINGSOMBASIC".equals(action)) {
                Log.i(TAG, "SOM basic service started....");
                // Learning actions only train and log; they send no broadcast.
                runSOMBasicAlgorithm();
                Log.i(TAG, "SOM basic service finished....");
            } else if ("com.vasco.contextauthenticator.action.CONTEXTLEARNINGSOMBATCH".equals(action)) {
                Log.i(TAG, "SOM batch service started....");
                runSOMBatchAlgorithm();
                Log.i(TAG, "SOM batch service finished....");
            } else if ("com.vasco.contextauthenticator.action.CONTEXTPREDICTSOMBASIC".equals(action)) {
                Log.i(TAG, "SOM basic predict service started....");
                // Prediction needs the overall centres from a training run and the normalizer flag
                // from ContextFeatureService. If either is missing, the not-ready error is
                // broadcast instead of scores.
                if (som_basic_centres != null && ContextFeatureService.isFeatureNormalizerReady) {
                    predictSOMBasic();
                    // Scores are handed to StoreDataService under ContextScoreSOM.txt first, then
                    // broadcast with one extra per model.
                    StoreDataService.writeCtxtScoresToCompanion("ContextScoreSOM.txt", som_basic_match_score,som_basic_location_match_score,som_basic_device_match_score,som_basic_behaviour_match_score);
                    // now broadcast
                    Intent in = new Intent(ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_SCORE_SOM);
                    in.putExtra("score_all",som_basic_match_score);
                    in.putExtra("score_location",som_basic_location_match_score);
                    in.putExtra("score_device",som_basic_device_match_score);
                    in.putExtra("score_behaviour",som_basic_behaviour_match_score);
                    // LocalBroadcastManager delivers only to receivers registered within this app.
                    LocalBroadcastManager.getInstance(AlgorithmSOMService.this).sendBroadcast(in);
                } else {
                    Intent in = new Intent(ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_PROFILE_NOTREADY_ERROR);
                    LocalBroadcastManager.getInstance(AlgorithmSOMService.this).sendBroadcast(in);
                }
                Log.i(TAG, "SOM basic predict service finished....");
            } else if ("com.vasco.contextauthenticator.action.CONTEXTPREDICTSOMBATCH".equals(action)) {
                Log.i(TAG, "SOM batch predict service started....");
                // Batch prediction uses the same readiness check as basic prediction and
                // broadcasts som_basic_match_score as its only extra, under the key score.
                if (som_basic_centres != null && ContextFeatureService.isFeatureNormalizerReady) {
                    predictSOMBatch();
                    // now broadcast
                    Intent in = new Intent(ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_SCORE_SOM);
                    in.putExtra("score",som_basic_match_score);
                    LocalBroadcastManager.getInstance(AlgorithmSOMService.this).sendBroadcast(in);
                } else {
                    Intent in = new Intent(ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_PROFILE_NOTREADY_ERROR);
                    LocalBroadcastManager.getInstance(AlgorithmSOMService.this).sendBroadcast(in);
                }
                Log.i(TAG, "SOM batch predict service finished....");
            }
        }
    }

}
