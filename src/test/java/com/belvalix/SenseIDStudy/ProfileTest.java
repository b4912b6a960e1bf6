/*
 * Tests profile learning and scoring. The tests share static state on ContextFeatureService,
 * AlgorithmSOMService, AlgorithmKMeansService and ContextModuleService, and setUp clears part of
 * that state before each test while listener gathers every reply. A test starts the module first
 * so its receiver is registered. It then fills the feature statics and sends the broadcast that
 * reads them, running the algorithm services that broadcast starts on the test thread. Besides
 * scoring, the tests check the not-ready reply before any profile exists, the actions the
 * verification module sends, and unlock counts that outlive a restart.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Profile learning and scoring, driven through ContextModuleService's receiver as the app
 * drives it: feature broadcasts start the SOM and K-means services, whose score broadcasts are read
 * as MainActivity reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ContextRig {

    /**
     * Holds every score and not-ready broadcast in arrival order; the prediction test treats the
     * first score of each model as the near context because that prediction is sent first.
     */
    private final List<Intent> replies = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Clears statics an earlier test in the same run may have set, so each test starts with no
        // learned centres and the normalizer marked not ready.
        ContextFeatureService.isFeatureNormalizerReady = false;
        AlgorithmSOMService.som_basic_centres = null;
        AlgorithmKMeansService.kmeans_centres = null;
        IntentFilter filter = new IntentFilter(ACTION + "CONTEXT_MODULE_VERIFICATION_SCORE_SOM");
        filter.addAction(ACTION + "CONTEXT_MODULE_VERIFICATION_SCORE_KMEANS");
        filter.addAction(ACTION + "CONTEXT_MODULE_VERIFICATION_PROFILE_NOTREADY_ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    /**
     * Starts the module with its start action as startId 1 and returns the controller, so a test
     * can send later commands with higher start ids or destroy the service.
     */
    private ServiceController<ContextModuleService> startContextModule() {
        Intent start = new Intent(app, ContextModuleService.class)
                .setAction(ACTION + "ACTION_CONTEXT_MODULE_START");
        return Robolectric.buildService(ContextModuleService.class, start).create().startCommand(0, 1);
    }

    /** Sends a local broadcast and runs the algorithm services it starts, as the system would. */
    private List<String> broadcastAndRunAlgorithms(String action) {
        // The local broadcast waits on the main looper, so the idle is what runs the module's
        // receiver; services it starts are only recorded, not run.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION + action));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ran = new ArrayList<>();
        // Drains the recorded service starts and runs only the two algorithm intent services,
        // calling onHandleIntent directly so each finishes before the next is taken; any other
        // started service is taken off the queue and left out of ran.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String type = i.getComponent().getClassName();
            if (type.equals(AlgorithmSOMService.class.getName())) {
                Robolectric.buildIntentService(AlgorithmSOMService.class, i).create().get().onHandleIntent(i);
            } else if (type.equals(AlgorithmKMeansService.class.getName())) {
                Robolectric.buildIntentService(AlgorithmKMeansService.class, i).create().get().onHandleIntent(i);
            } else {
                continue;
            }
            ran.add(i.getAction().substring(ACTION.length()));
        }
        // The algorithms' score broadcasts are queued the same way, so a second idle is needed
        // before the caller reads replies.
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** Two tight groups per feature set (normalized space), as ContextFeatureService's learning leaves them. */
    private static void prepareLearnedFeatures() {
        Random random = new Random(3);
        ContextFeatureService.inputFeaturesLocationNormalized = groups(random, 3);
        ContextFeatureService.inputFeaturesDeviceNormalized = groups(random, 2);
        ContextFeatureService.inputFeaturesBehaviourNormalized = groups(random, 2);
        ContextFeatureService.inputFeaturesNormalized = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Row i of the combined set joins row i of each set in the order location, device,
            // behaviour (3 + 2 + 2 = 7 values), so a combined row stays in its parts' group.
            Vector<Double> all = new Vector<>(ContextFeatureService.inputFeaturesLocationNormalized.get(i));
            all.addAll(ContextFeatureService.inputFeaturesDeviceNormalized.get(i));
            all.addAll(ContextFeatureService.inputFeaturesBehaviourNormalized.get(i));
            ContextFeatureService.inputFeaturesNormalized.add(all);
        }
        // Mean 0 and deviation 1 make normalization leave values as they are, so denormalized
        // centres equal the learned ones.
        ContextFeatureService.normalizerMeanLocation = constant(3, 0);
        ContextFeatureService.normalizerStdLocation = constant(3, 1);
        ContextFeatureService.normalizerMeanDevice = constant(2, 0);
        ContextFeatureService.normalizerStdDevice = constant(2, 1);
        ContextFeatureService.normalizerMeanBehaviour = constant(2, 0);
        ContextFeatureService.normalizerStdBehaviour = constant(2, 1);
        ContextFeatureService.normalizerMean = constant(7, 0);
        ContextFeatureService.normalizerStd = constant(7, 1);
        ContextFeatureService.isFeatureNormalizerReady = true;
    }

    private static ArrayList<Vector<Double>> groups(Random random, int dims) {
        ArrayList<Vector<Double>> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            Vector<Double> v = new Vector<>();
            for (int d = 0; d < dims; d++) {
                // Even rows cluster at -1 and odd rows at +1 in every dimension, with noise of
                // deviation 0.05 from seed 3; e.g. row 0 of the location set is near (-1, -1, -1),
                // so the groups lie about 2 apart per dimension.
                v.add((i % 2 == 0 ? -1 : 1) + random.nextGaussian() * 0.05);
            }
            rows.add(v);
        }
        return rows;
    }

    private static Vector<Double> constant(int dims, double value) {
        Vector<Double> v = new Vector<>();
        for (int d = 0; d < dims; d++) {
            v.add(value);
        }
        return v;
    }

    /** Sets the current (prediction) feature to the same value in every dimension. */
    private static void setCurrentFeature(double value) {
        ContextFeatureService.featureCurrentLocationNormalized = constant(3, value);
        ContextFeatureService.featureCurrentDeviceNormalized = constant(2, value);
        ContextFeatureService.featureCurrentBehaviourNormalized = constant(2, value);
        ContextFeatureService.featureCurrentNormalized = constant(7, value);
    }

    @Test
    public void learningComputedBuildsSomAndKMeansProfilesAndMarksThemReady() {
        startContextModule();
        prepareLearnedFeatures();

        List<String> ran = broadcastAndRunAlgorithms("CONTEXTFEATURELEARNINGCOMPUTED");

        // One learned-features broadcast starts each algorithm exactly once, and the centres keep
        // the inputs' shape: two values per device centre, three per location centre.
        assertEquals(2, ran.size());
        assertTrue(ran.contains("CONTEXTLEARNINGSOMBASIC"));
        assertTrue(ran.contains("ACTION_CONTEXT_LEARNING_KMEANS"));
        assertTrue(ContextModuleService.is_profiles_ready);
        assertEquals(49, AlgorithmSOMService.som_basic_centres.size());
        assertEquals(2, AlgorithmSOMService.som_basic_device_centres_denormalized.get(0).size());
        assertEquals(3, AlgorithmKMeansService.kmeans_location_centres.get(0).size());
    }

    @Test
    public void predictionScoresANearContextAboveAFarOneWithBothModels() {
        startContextModule();
        prepareLearnedFeatures();
        broadcastAndRunAlgorithms("CONTEXTFEATURELEARNINGCOMPUTED");

        // A value of 1.0 in every dimension sits on the odd-row group, while 4.0 lies 3 from it
        // per dimension and 5 from the even-row group; each prediction broadcast runs both
        // algorithms.
        setCurrentFeature(1.0);
        assertEquals(2, broadcastAndRunAlgorithms("CONTEXTFEATUREFORPREDICTIONCOMPUTED").size());
        setCurrentFeature(4.0);
        broadcastAndRunAlgorithms("CONTEXTFEATUREFORPREDICTIONCOMPUTED");

        // Two predictions times two models give four replies; within each model the first was
        // scored from 1.0 and the second from 4.0.
        assertEquals(4, replies.size());
        for (String model : new String[]{"SOM", "KMEANS"}) {
            List<Intent> scores = new ArrayList<>();
            for (Intent r : replies) {
                if (r.getAction().equals(ACTION + "CONTEXT_MODULE_VERIFICATION_SCORE_" + model)) {
                    scores.add(r);
                }
            }
            assertEquals(model, 2, scores.size());
            for (String key : new String[]{"score_all", "score_location", "score_device", "score_behaviour"}) {
                double near = scores.get(0).getDoubleExtra(key, -1);
                double far = scores.get(1).getDoubleExtra(key, -1);
                // Every sub-score of the near context must lie in (0.9, 1], and the far one in [0,
                // near).
                assertTrue(model + " " + key + " near " + near, near > 0.9 && near <= 1);
                assertTrue(model + " " + key + " far " + far + " not below near", far >= 0 && far < near);
            }
        }
    }

    @Test
    public void withoutAProfileScoreRequestsReplyNotReadyAndWithOneTheyStartPrediction() {
        ServiceController<ContextModuleService> module = startContextModule();
        Intent request = new Intent(app, ContextModuleService.class)
                .setAction(ACTION + "ACTION_CONTEXT_MODULE_GET_VERIFICATION_SCORE");
        module.withIntent(request).startCommand(0, 2);
        // With the normalizer marked ready and the centres still null from setUp, only the
        // profiles are missing when the prediction broadcast arrives.
        ContextFeatureService.isFeatureNormalizerReady = true;
        setCurrentFeature(1.0);
        broadcastAndRunAlgorithms("CONTEXTFEATUREFORPREDICTIONCOMPUTED");

        // Between the score request and the prediction broadcast the module sends three replies,
        // and none of them is a score.
        assertEquals(3, replies.size());
        for (Intent r : replies) {
            assertEquals(ACTION + "CONTEXT_MODULE_VERIFICATION_PROFILE_NOTREADY_ERROR", r.getAction());
        }

        // With the profiles marked ready, the same request, now startId 3, starts
        // SensorCollectDataService with the PREDICTION action as the next recorded service.
        ContextModuleService.is_profiles_ready = true;
        module.withIntent(request).startCommand(0, 3);
        Intent prediction = shadowOf(app).getNextStartedService();
        assertEquals(SensorCollectDataService.class.getName(), prediction.getComponent().getClassName());
        assertEquals(ACTION + "PREDICTION", prediction.getAction());
    }

    @Test
    public void verificationModuleCallsReachContextModuleServiceWithTheirActions() {
        // Each module call is checked only through the service start it records, read back in call
        // order, one per call.
        ContextVerificationModule module = new ContextVerificationModule(app);
        module.startContextModule();
        module.stopContextModule();
        module.clearContextData();
        module.rebuildContextProfile();
        module.updateContextProfile();
        module.getContextVerificationScore();

        for (String action : new String[]{"START", "STOP", "CLEARDATA", "BUILD_PROFILE", "UPDATE_PROFILE",
                "GET_VERIFICATION_SCORE"}) {
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(ContextModuleService.class.getName(), sent.getComponent().getClassName());
            assertEquals(ACTION + "ACTION_CONTEXT_MODULE_" + action, sent.getAction());
        }
    }

    @Test
    public void unlockCountsSurviveAServiceRestart() throws Exception {
        JSONArray twoHoursAgo = new JSONArray().put(System.currentTimeMillis() - 2 * 3600 * 1000L);
        for (String window : new String[]{"12HRS", "6HRS", "3HRS", "1HR"}) {
            JSONSharedPreferencesStorage.saveJSONArray(app, "UNLOCK_COUNT", "UNLOCK_COUNT_" + window, twoHoursAgo);
        }
        ServiceController<ContextModuleService> first = startContextModule();
        // On start every window reports the one stored unlock, even the 1 h window whose stored
        // unlock is two hours old.
        assertEquals("{4}{1 ; 1 ; 1 ; 1}", SensorCollectDataService.Device_unlocked);

        // ACTION_USER_PRESENT goes out as an app-wide broadcast, not a local one, and the idle
        // delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // the unlock two hours ago has left the 1 h window
        assertEquals("{4}{2 ; 2 ; 2 ; 1}", SensorCollectDataService.Device_unlocked);

        // The static string is emptied after destroy, so the restarted service's value can only
        // come from what was stored before.
        first.destroy();
        SensorCollectDataService.Device_unlocked = "";
        startContextModule();
        assertEquals("{4}{2 ; 2 ; 2 ; 1}", SensorCollectDataService.Device_unlocked);
    }
}
