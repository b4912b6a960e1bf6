/*
 * Drives the context-profile learning of ContextModuleService and ContextFeatureService through
 * the same public calls the app uses, then reads the services' static results. Samples are stored
 * through store alarms, and a build is started with the profile flag on. The tests check which
 * broadcast reports the outcome and the sizes of the learned normalizers and feature rows. Stored
 * rows without Wi-Fi scan results are counted but not learned from. A build with nothing usable
 * reports a learning error. Once profiles are ready, a prediction request turns the current sample
 * into vectors of the learned lengths.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LearningTest extends ContextRig {

    /** "Build profile" with profile building switched on, and what it started run. */
    private void buildProfile() {
        // The static flag is set before the rebuild call, so the service it starts finds building
        // enabled.
        ContextModuleService.enable_building_profile = true;
        new ContextVerificationModule(app).rebuildContextProfile();
        runStartedServices();
    }

    /** Three samples stored at one place, the last without Wi-Fi scan results, then a profile build. */
    private void recordAndBuildProfile() throws Exception {
        phoneWithEverything();
        new ContextVerificationModule(app).startContextModule();
        runStartedServices();
        storeAlarm();
        storeAlarm();
        // Emptying the scan results before the third alarm makes exactly that row the incomplete
        // one.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.<ScanResult>emptyList());
        storeAlarm();
        buildProfile();
    }

    @Test
    public void buildProfileLearnsFromTheCompleteStoredRows() throws Exception {
        // Listening starts before anything runs, so both possible outcomes are caught and the
        // assertion can show that only one came.
        List<String> heard = listen("CONTEXTFEATURELEARNINGCOMPUTED", "ACTION_CONTEXT_FEATURE_LEARNING_ERROR");
        recordAndBuildProfile();

        assertEquals(Collections.singletonList("CONTEXTFEATURELEARNINGCOMPUTED"), heard);
        // All three stored rows are counted, the incomplete one included.
        assertEquals(3, ContextModuleService.context_recording_nbrlines);
        // the incomplete row is left out
        assertEquals(2, ContextFeatureService.inputFeaturesNormalized.size());
        // one place gives one reference hash: 1 + 21 location values, 22 device, 23 behaviour
        assertEquals(22, ContextFeatureService.normalizerMeanLocation.size());
        assertEquals(22, ContextFeatureService.normalizerMeanDevice.size());
        assertEquals(23, ContextFeatureService.normalizerMeanBehaviour.size());
        // A learned row joins the three groups: 22 + 22 + 23 = 67 values.
        assertEquals(67, ContextFeatureService.inputFeaturesNormalized.get(1).size());
    }

    @Test
    public void buildProfileWithoutStoredDataReportsALearningError() throws Exception {
        List<String> heard = listen("CONTEXTFEATURELEARNINGCOMPUTED", "ACTION_CONTEXT_FEATURE_LEARNING_ERROR");
        buildProfile();

        assertEquals(Collections.singletonList("ACTION_CONTEXT_FEATURE_LEARNING_ERROR"), heard);
    }

    @Test
    public void buildProfileWithOnlyIncompleteRowsReportsALearningError() throws Exception {
        List<String> heard = listen("CONTEXTFEATURELEARNINGCOMPUTED", "ACTION_CONTEXT_FEATURE_LEARNING_ERROR");
        phoneWithEverything();
        // no Wi-Fi scan results: the row fails the completeness check
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.<ScanResult>emptyList());
        new ContextVerificationModule(app).startContextModule();
        runStartedServices();
        // With this single incomplete row, there is nothing left to learn from.
        storeAlarm();
        buildProfile();

        assertEquals(Collections.singletonList("ACTION_CONTEXT_FEATURE_LEARNING_ERROR"), heard);
    }

    @Test
    public void predictionTurnsTheCurrentRowIntoFeaturesOfTheLearnedLengths() throws Exception {
        recordAndBuildProfile();
        // Listening starts only after the build, so only the prediction's broadcasts are
        // collected.
        List<String> heard = listen("DATAREADYPREDICTION", "CONTEXTFEATUREFORPREDICTIONCOMPUTED");
        // what the profile services report once they have learned
        ContextModuleService.is_profiles_ready = true;

        new ContextVerificationModule(app).getContextVerificationScore();
        runStartedServices();
        // The expected order is the data-ready broadcast first, then the computed prediction
        // features.
        sampleWindowPasses();

        assertEquals(Arrays.asList("DATAREADYPREDICTION", "CONTEXTFEATUREFORPREDICTIONCOMPUTED"), heard);
        // Each current vector has the length of the mean learned for its group, so the prediction
        // normalizes against the learned profile.
        assertEquals(ContextFeatureService.normalizerMeanLocation.size(), ContextFeatureService.featureCurrentLocationNormalized.size());
        assertEquals(ContextFeatureService.normalizerMeanDevice.size(), ContextFeatureService.featureCurrentDeviceNormalized.size());
        assertEquals(ContextFeatureService.normalizerMeanBehaviour.size(), ContextFeatureService.featureCurrentBehaviourNormalized.size());
        // still at the learned place: no distance to its reference hash
        assertEquals(0.0, ContextFeatureService.featureCurrentLocation.get(0), 0);
    }
}
