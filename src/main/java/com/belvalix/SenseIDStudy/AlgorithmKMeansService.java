/*
 * Trains and applies k-means profiles inside an Android IntentService, which handles one queued
 * intent at a time on a worker thread. The learning action clusters four normalized feature sets
 * (all, location, device, behaviour) read from ContextFeatureService. It stores each set's centres
 * in static fields, in both normalized and denormalized form, and then marks profiles as ready.
 * The predict action finds the nearest centre for each current normalized feature vector, turns
 * its distance into a score clamped at zero, and publishes the four scores to a companion file and
 * a local broadcast. Prediction depends on the static centres that an earlier learning intent left
 * behind.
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

public class AlgorithmKMeansService extends IntentService {

    private static final String TAG = "AlgorithmKMeansService";
    /**
     * Created lazily by whichever action runs first, because getDistance calls it without its own
     * null check.
     */
    private DistanceMeasure dm = null;
    /**
     * Each of the four clustering runs reassigns this, so after learning it holds only the labels
     * of the behaviour run.
     */
    public static List<Vector<Integer>> kmeans_labels;
    /**
     * Centres in normalized space. Prediction compares them against normalized current features,
     * so the two must come from the same normalizer.
     */
    public static List<Vector<Double>> kmeans_centres;
    public static List<Vector<Double>> kmeans_centres_denormalized;
    /**
     * Scores lie in [0, 1], computed as 1 - D^2/N from the nearest-centre distance D and the
     * feature length N. The three per-group scores below follow the same rule.
     */
    public static double kmeans_match_score;
    /**
     * Index into kmeans_centres of the nearest centre for the all-features vector. It is stored
     * only for the all-features group.
     */
    public static int kmeans_matching_context;
    public static List<Vector<Double>> kmeans_location_centres;
    public static List<Vector<Double>> kmeans_location_centres_denormalized;
    public static double kmeans_location_match_score;
    public static List<Vector<Double>> kmeans_device_centres;
    public static List<Vector<Double>> kmeans_device_centres_denormalized;
    public static double kmeans_device_match_score;
    public static List<Vector<Double>> kmeans_behaviour_centres;
    public static List<Vector<Double>> kmeans_behaviour_centres_denormalized;
    public static double kmeans_behaviour_match_score;

    /**
     * Runs four independent clusterings in a fixed order. Each one stores its centres,
     * denormalizes them with that group's own mean and std vectors, and logs the q-error and
     * centre count.
     */
    private void runKMeansAlgorithm()
    {
        if (dm==null) dm = new EuclideanDistance();

        // run kmeans on all features
        KMeansPlusPlusClusterer kmeans = new KMeansPlusPlusClusterer(5, 100);
        // The input must already be normalized by ContextFeatureService. The clusterer only sees
        // the vectors it is given.
        kmeans_labels = kmeans.cluster(ContextFeatureService.inputFeaturesNormalized);
        kmeans_centres = kmeans.GetCentres();
        // The denormalized copies are only produced and stored here. Prediction uses the
        // normalized centres.
        kmeans_centres_denormalized = getDenormalizedCentres(kmeans_centres, ContextFeatureService.normalizerMean, ContextFeatureService.normalizerStd); //denormalize
        double q_error = kmeans.ComputeQError();
        Log.i(TAG, "KMeans qerror: "+q_error);
        Log.i(TAG, "KMeans cluster size: "+ kmeans_centres.size());

        // run kmeans on location features
        KMeansPlusPlusClusterer kmeans_location = new KMeansPlusPlusClusterer(5, 100);
        kmeans_labels = kmeans_location.cluster(ContextFeatureService.inputFeaturesLocationNormalized);
        kmeans_location_centres = kmeans_location.GetCentres();
        kmeans_location_centres_denormalized = getDenormalizedCentres(kmeans_location_centres, ContextFeatureService.normalizerMeanLocation, ContextFeatureService.normalizerStdLocation); //denormalize
        double q_error_loc = kmeans_location.ComputeQError();
        Log.i(TAG, "KMeans location qerror: "+q_error_loc);
        Log.i(TAG, "KMeans location cluster size: "+ kmeans_location_centres.size());

        // run kmeans on device features
        KMeansPlusPlusClusterer kmeans_device = new KMeansPlusPlusClusterer(5, 100);
        kmeans_labels = kmeans_device.cluster(ContextFeatureService.inputFeaturesDeviceNormalized);
        kmeans_device_centres = kmeans_device.GetCentres();
        kmeans_device_centres_denormalized = getDenormalizedCentres(kmeans_device_centres, ContextFeatureService.normalizerMeanDevice, ContextFeatureService.normalizerStdDevice); //denormalize
        double q_error_device = kmeans_device.ComputeQError();
        Log.i(TAG, "KMeans device qerror: "+q_error_device);
        Log.i(TAG, "KMeans device cluster size: "+ kmeans_device_centres.size());

        // run kmeans on behaviour features
        KMeansPlusPlusClusterer kmeans_behaviour = new KMeansPlusPlusClusterer(5, 100);
        kmeans_labels = kmeans_behaviour.cluster(ContextFeatureService.inputFeaturesBehaviourNormalized);
        kmeans_behaviour_centres = kmeans_behaviour.GetCentres();
        kmeans_behaviour_centres_denormalized = getDenormalizedCentres(kmeans_behaviour_centres, ContextFeatureService.normalizerMeanBehaviour, ContextFeatureService.normalizerStdBehaviour); //denormalize
        double q_error_behaviour = kmeans_behaviour.ComputeQError();
        Log.i(TAG, "KMeans behaviour qerror: "+q_error_behaviour);
        // The ready flag on ContextModuleService is set only after all four groups have centres,
        // so a reader of that flag never sees a partly built set.
        Log.i(TAG, "KMeans behaviour cluster size: "+ kmeans_behaviour_centres.size());

        // set flag to true once profiles ready
        ContextModuleService.is_profiles_ready = true;

    }

    public AlgorithmKMeansService() {
        super("AlgorithmKMeansService");
    }

    /**
     * Maps each centre through ContextFeatureService.denormalizeFeatureVector, keeping the order,
     * so index i of the result matches cluster i. An empty input gives an empty list.
     */
    private List<Vector<Double>> getDenormalizedCentres(List<Vector<Double>> centres, Vector<Double> norm_mean, Vector<Double> norm_var)
    {
        List<Vector<Double>> centres_denormalized = new ArrayList<>();
        Vector<Double> denormcentre = new Vector<>();

        for ( Vector<Double> v_data : centres )
        {
            denormcentre = ContextFeatureService.denormalizeFeatureVector(v_data, norm_mean, norm_var);
            centres_denormalized.add(denormcentre);
        }

        return centres_denormalized;
    }

    /**
     * Delegates to dm, which must already have been created by runKMeansAlgorithm or
     * predictKMeans.
     */
    private double getDistance(double[] x, double[] y)
    {
        return dm.measure(x,y);
    }

    /**
     * Unboxes a Vector<Double> into a primitive array of the same length for the distance measure.
     */
    private double[] getArray(Vector<Double> input)
    {
        double[] data = new double[input.size()];
        for(int i = 0;  i< input.size(); i++) data[i] = input.get(i);

        return data;
    }

    /**
     * Linear search for the closest centre. It returns a two-element vector: the index stored as a
     * double, then the distance. Centres must hold at least one entry, because element 0 seeds the
     * search.
     */
    private Vector<Double> getBestMatchingCluster(List<Vector<Double>> Centres, Vector<Double> values)
    {
        double bestDistance = getDistance(getArray(values), getArray(Centres.get(0)));
        int index = 0;
        // The strict < keeps the earlier index on ties. For example, distances [2.0, 1.5, 1.5]
        // give index 1 and distance 1.5.
        for( int i = 1; i < Centres.size(); ++i)
        {
            // The input vector is unboxed again for each centre. The result does not change, only
            // the cost does.
            double dist = getDistance(getArray(values), getArray(Centres.get(i)));
            if( dist < bestDistance )
            {
                bestDistance = dist;
                index = i;
            }
        }

        // The index is packed as a double so both values fit in one Vector<Double>. Callers
        // convert it back with intValue().
        Vector<Double> result = new Vector<>();
        result.add((double) index);
        result.add(bestDistance);

        return result;
    }

    /**
     * Element-wise centre minus feature, with the length taken from feature, so Centre needs at
     * least that many entries. For example, centre [1.0, 0.5] and feature [0.2, 0.5] give [0.8,
     * 0.0].
     */
    private Vector<Double> getFeatDifferenceWithCluster(Vector<Double> Centre, Vector<Double> feature)
    {
        Vector<Double> feat_diff = new Vector<>();

        for (int i=0; i<feature.size(); i++)
        {
            feat_diff.add(Centre.get(i)-feature.get(i));
        }

        return feat_diff;
    }

    /**
     * Scores the current normalized vectors of all four groups against their stored centres. When
     * the debug marker file exists, it also appends per-group CSV rows.
     */
    private void predictKMeans()
    {
        if (dm==null) dm = new EuclideanDistance();

        // predict using kmeans on all features
        Vector<Double> result = getBestMatchingCluster(kmeans_centres, ContextFeatureService.featureCurrentNormalized);
        // Worked example: distance 1.0 with 4 features gives 1 - 1/4 = 0.75, while distance 0.0
        // gives the maximum of 1.0.
        kmeans_match_score = 1.0-(Math.pow(result.get(1),2.0))/ContextFeatureService.featureCurrentNormalized.size();
        // Example: distance 3.0 with 4 features gives 1 - 9/4 = -1.25, which is raised to 0.0
        // here.
        kmeans_match_score = kmeans_match_score<0.0? 0.0 : kmeans_match_score; // 1-D^2/N is bounded by zero
        // Only the all-features group keeps its cluster index as a field. The other groups keep
        // theirs in local results for the debug dump.
        kmeans_matching_context = result.get(0).intValue();
        Log.i(TAG, "KMeans prediction: "+kmeans_match_score+", "+kmeans_matching_context);

        // predict using kmeans on location features
        Vector<Double> result_location = getBestMatchingCluster(kmeans_location_centres, ContextFeatureService.featureCurrentLocationNormalized);
        // The same 1 - D^2/N scoring and zero clamp are repeated for location, then device, then
        // behaviour, each divided by its own feature length.
        kmeans_location_match_score = 1.0-(Math.pow(result_location.get(1),2.0))/ContextFeatureService.featureCurrentLocationNormalized.size();
        kmeans_location_match_score = kmeans_location_match_score<0.0? 0.0 : kmeans_location_match_score;
        Log.i(TAG, "KMeans location prediction: "+kmeans_location_match_score);

        // predict using kmeans on device features
        Vector<Double> result_device = getBestMatchingCluster(kmeans_device_centres, ContextFeatureService.featureCurrentDeviceNormalized);
        kmeans_device_match_score = 1.0-(Math.pow(result_device.get(1),2.0))/ContextFeatureService.featureCurrentDeviceNormalized.size();
        kmeans_device_match_score = kmeans_device_match_score<0.0? 0.0 : kmeans_device_match_score;
        Log.i(TAG, "KMeans device prediction: "+kmeans_device_match_score);

        // predict using kmeans on behaviour features
        Vector<Double> result_behaviour = getBestMatchingCluster(kmeans_behaviour_centres, ContextFeatureService.featureCurrentBehaviourNormalized);
        kmeans_behaviour_match_score = 1.0-(Math.pow(result_behaviour.get(1),2.0))/ContextFeatureService.featureCurrentBehaviourNormalized.size();
        kmeans_behaviour_match_score = kmeans_behaviour_match_score<0.0? 0.0 : kmeans_behaviour_match_score;
        Log.i(TAG, "KMeans behaviour prediction: "+kmeans_behaviour_match_score);

        // debug dumps are written only when the debug marker file exists
        if(StoreDataService.checkFileExist(getApplicationContext(), "debug.txt"))
        {
            // dump kmeans location features
            Vector<Double> featdiff_loc = getFeatDifferenceWithCluster(kmeans_location_centres.get(result_location.get(0).intValue()), ContextFeatureService.featureCurrentLocationNormalized);
            // Each debug row set holds the raw current vector, its normalized form and its
            // difference from the matched centre, followed by a one-element score vector.
            List<Vector<Double>> debugFeat_loc = new ArrayList<>();
            debugFeat_loc.add(ContextFeatureService.featureCurrentLocation);
            debugFeat_loc.add(ContextFeatureService.featureCurrentLocationNormalized);
            debugFeat_loc.add(featdiff_loc); // feature difference with cluster
            Vector<Double> scores_loc = new Vector<>();
            scores_loc.add(kmeans_location_match_score);
            // A single timestamp is taken once and shared by all four dumps, so rows from the same
            // prediction can be matched across files.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            String file_name = "kmeansdebug_location.csv";
            // The location dump is the only call here that passes true as the last argument. The
            // other three pass false.
            ContextFeatureService.dumpFeatureToFileCSV(file_name, ContextFeatureService.csv_header_location, debugFeat_loc, scores_loc, timestamp, true);
            
            // dump kmeans device features
            List<Vector<Double>> debugFeat_dev = new ArrayList<>();
            debugFeat_dev.add(ContextFeatureService.featureCurrentDevice);
            debugFeat_dev.add(ContextFeatureService.featureCurrentDeviceNormalized);
            Vector<Double> featdiff_dev = getFeatDifferenceWithCluster(kmeans_device_centres.get(result_device.get(0).intValue()), ContextFeatureService.featureCurrentDeviceNormalized);
            debugFeat_dev.add(featdiff_dev);
            Vector<Double> scores_dev = new Vector<>();
            scores_dev.add(kmeans_device_match_score);
            file_name = "kmeansdebug_device.csv";
            ContextFeatureService.dumpFeatureToFileCSV(file_name, ContextFeatureService.csv_header_device, debugFeat_dev, scores_dev, timestamp, false);

            // dump kmeans behaviour features
            List<Vector<Double>> debugFeat_beh = new ArrayList<>();
            debugFeat_beh.add(ContextFeatureService.featureCurrentBehaviour);
            debugFeat_beh.add(ContextFeatureService.featureCurrentBehaviourNormalized);
            Vector<Double> featdiff_beh = getFeatDifferenceWithCluster(kmeans_behaviour_centres.get(result_behaviour.get(0).intValue()), ContextFeatureService.featureCurrentBehaviourNormalized);
            debugFeat_beh.add(featdiff_beh);
            Vector<Double> scores_beh = new Vector<>();
            scores_beh.add(kmeans_behaviour_match_score);
            file_name = "kmeansdebug_behaviour.csv";
            ContextFeatureService.dumpFeatureToFileCSV(file_name, ContextFeatureService.csv_header_behaviour, debugFeat_beh, scores_beh, timestamp, false);

            // dump all kmeans features
            List<Vector<Double>> debugFeat = new ArrayList<>();
            debugFeat.add(ContextFeatureService.featureCurrent);
            debugFeat.add(ContextFeatureService.featureCurrentNormalized);
            // The matched centre is looked up with the cluster index returned earlier, so it is
            // the same centre that produced kmeans_match_score.
            Vector<Double> featdiff = getFeatDifferenceWithCluster(kmeans_centres.get(result.get(0).intValue()), ContextFeatureService.featureCurrentNormalized);
            debugFeat.add(featdiff);
            Vector<Double> scores = new Vector<>();
            scores.add(kmeans_match_score);
            file_name = "kmeansdebug_all.csv";
            ContextFeatureService.dumpFeatureToFileCSV(file_name, ContextFeatureService.csv_header_all, debugFeat, scores, timestamp, false);
        }
    }

    /**
     * Because IntentService queues intents onto one worker thread, a learning intent and a
     * prediction intent never run at the same time within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or any action other than the two checked below, is ignored without
        // sending a broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.vasco.contextauthenticator.action.ACTION_CONTEXT_LEARNING_KMEANS".equals(action)) {
                Log.i(TAG, "KMeans clustering started....");
                runKMeansAlgorithm();
                Log.i(TAG, "KMeans clustering finished....");
            } else if ("com.vasco.contextauthenticator.action.ACTION_CONTEXT_PREDICT_KMEANS".equals(action)) {
                Log.i(TAG, "KMeans prediction started....");
                // check that centers are ready and normalizer values are ready before predicting
                if( kmeans_centres != null && ContextFeatureService.isFeatureNormalizerReady)
                {
                    // The guard above checks only the all-features centres and the normalizer flag
                    // before this call uses all four centre lists.
                    predictKMeans();

                    // Scores are written to the companion file before the broadcast, in the order
                    // all, location, device, behaviour.
                    StoreDataService.writeCtxtScoresToCompanion("ContextScoreKMeans.txt", kmeans_match_score, kmeans_location_match_score, kmeans_device_match_score, kmeans_behaviour_match_score);
                    Intent in = new Intent(ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_SCORE_KMEANS);
                    // Receivers read the four scores as double extras under these keys.
                    in.putExtra("score_all", kmeans_match_score);
                    in.putExtra("score_location", kmeans_location_match_score);
                    in.putExtra("score_device", kmeans_device_match_score);
                    in.putExtra("score_behaviour", kmeans_behaviour_match_score);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                }
                else
                {
                    // Sent instead of scores when no centres exist yet or the normalizer is not
                    // ready, so a listener always gets exactly one of the two broadcasts per
                    // prediction intent.
                    Intent in = new Intent(ContextModuleConstants.CONTEXT_MODULE_VERIFICATION_PROFILE_NOTREADY_ERROR);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);

                }
                Log.i(TAG, "KMeans prediction finished....");
            }

        }
    }
}
