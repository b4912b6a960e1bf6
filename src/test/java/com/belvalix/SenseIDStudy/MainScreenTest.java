/*
 * Checks what the main screen and its first-run screens do. A fresh install goes from the privacy
 * choice through the consent screen to the main screen. The module starts only once every runtime
 * permission, usage access, high-accuracy location, always-available Wi-Fi scanning and the
 * battery-optimization exemption are in place. Denied permissions are asked again only while
 * Android still allows it. In test mode each menu item starts ContextModuleService with its own
 * action. Verification scores broadcast by the module appear on screen, and the refresh asks for a
 * new score once the module runs. Only the module and store services run, so no data is collected.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ContextRig {

    {
        // the screen's jobs: no samples collected, no features computed
        running = Arrays.asList(ContextModuleService.class, StoreDataService.class);
    }

    @Test
    public void privacyChoiceThenSignedConsentOpenTheMainScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Without a stored privacy choice, the main screen hands off to the privacy screen. That
        // screen is built from the exact intent started.
        MainActivity fresh = Robolectric.setupActivity(MainActivity.class);
        MainActivityPrivacy privacy = Robolectric.buildActivity(MainActivityPrivacy.class, shadowOf(fresh).getNextStartedActivity()).setup().get();

        // Declining only shows a snackbar: no preference is written and nothing is started.
        privacy.findViewById(R.id.fab_decline).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("There is no data collection. You can close the application....",
                text(privacy, android.support.design.R.id.snackbar_text));
        assertFalse(prefs.contains("PRIVACY_STATUS"));
        assertNull(shadowOf(privacy).getNextStartedActivity());

        // Accepting stores PRIVACY_STATUS and opens the consent screen.
        privacy.findViewById(R.id.fab).performClick();
        assertTrue(prefs.getBoolean("PRIVACY_STATUS", false));
        assertEquals(ActivityEsignLiveConsent.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        // opened again once accepted, the privacy screen hands on and closes
        MainActivityPrivacy again = Robolectric.setupActivity(MainActivityPrivacy.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());

        MainActivity main = openMainActivity();
        // The header shows the version, the recording status and an empty upload status.
        assertEquals("Version: 3.3", text(main, R.id.textViewVersion));
        assertEquals("Status: Recording", text(main, R.id.textViewStatus));
        assertEquals("Upload status:  ", text(main, R.id.textViewUploadStatus));
    }

    @Test
    public void moduleStartsOnlyOnceEveryPermissionAndSettingIsOn() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is denied and Wi-Fi scanning is not always available, which leaves two of
        // the four settings dialogs due.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setIsScanAlwaysAvailable(false);

        MainActivity main = openMainActivity();
        // All five runtime permissions are requested in one request, in this order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        Set<String> asked = new HashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            asked.add(message);
            // Only the battery dialog still on screen is acted on. Shown dialogs may already have
            // been dismissed.
            if (message.equals("Please disable battery optimizations.") && dialog.isShowing()) {
                while (shadowOf(main).getNextStartedActivity() != null) {
                    // what was started before
                }
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
            }
        }
        // A set is compared, because the dialogs' order is not part of the check.
        assertEquals(new HashSet<>(Arrays.asList("Please enable usage access.",
                "Please enable Location to high accuracy mode in settings menu.",
                "Please enable wifi scan to always available in settings menu.", "Please disable battery optimizations.")), asked);

        // Five seconds of idling lets the screen's checks run again. The module must still not be
        // started.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(actions(runStartedServices()).contains(ContextModuleConstants.ACTION_CONTEXT_MODULE_START));
        // Granting the permissions is not enough while usage access and always-on scanning are
        // off.
        grantAll();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(actions(runStartedServices()).contains(ContextModuleConstants.ACTION_CONTEXT_MODULE_START));
        // The time left stays blank until the module starts.
        assertEquals(" ", text(main, R.id.TimeLeftValue));

        shadowOf(wifi).setIsScanAlwaysAvailable(true);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(actions(runStartedServices()).contains(ContextModuleConstants.ACTION_CONTEXT_MODULE_START));
        assertEquals("Status: Recording", text(main, R.id.textViewStatus));
        // A fresh start shows the full period as 84 days, 0 hours, 0 mins.
        assertEquals("84 days, 0 hours, 0 mins", text(main, R.id.TimeLeftValue));
    }

    @Test
    public void deniedPermissionsAreAskedAgainOnlyWhileTheyMayBeAndTheMenuWaitsForTheModule() {
        // Test mode for data collection is switched on before the screen opens.
        ContextSettings.ConTextDataCollection = ContextSettings.ContextDataCollectionTest;
        MainActivity main = openMainActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        String[] permissions = asked.requestedPermissions;
        // Every requested permission is answered as denied.
        int[] denied = new int[permissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        // A rationale may still be shown, so the user can still be asked and the screen requests
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        main.onRequestPermissionsResult(6000, permissions, denied);
        ShadowActivity.PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
        // A new request object proves that a second request was made.
        assertNotSame(asked, again);
        // denied with "don't ask again": Android answers at once, so asking again would loop
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        main.onRequestPermissionsResult(6000, permissions, denied);
        // The same object means no new request was made.
        assertSame(again, shadowOf(main).getLastRequestedPermission());

        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Start from the menu is refused while the permissions are denied.
        main.onOptionsItemSelected(menu.findItem(R.id.menu_recordingstart));
        assertFalse(actions(runStartedServices()).contains(ContextModuleConstants.ACTION_CONTEXT_MODULE_START));
    }

    @Test
    public void testModeMenuSendsEachActionToTheModuleService() {
        // Test mode for data collection is on for this test.
        ContextSettings.ConTextDataCollection = ContextSettings.ContextDataCollectionTest;
        grantAll();
        MainActivity main = openMainActivity();
        ShadowLooper.idleMainLooper();
        runStartedServices();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);

        // Menu items paired with the action suffixes they must send, in this order.
        int[] items = {R.id.menu_recordingstart, R.id.menu_train, R.id.reset_trainingfile, R.id.menu_recordingstop};
        String[] actions = {"START", "BUILD_PROFILE", "CLEARDATA", "STOP"};
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(menu.findItem(items[i]));
            // The first started service is the one the selected item sent, already run through.
            Intent sent = runStartedServices().get(0);
            assertEquals(ContextModuleService.class.getName(), sent.getComponent().getClassName());
            assertEquals(ACTION + "ACTION_CONTEXT_MODULE_" + actions[i], sent.getAction());
        }
        // The last item, stop, leaves the status at Stopped.
        assertEquals("Status: Stopped", text(main, R.id.textViewStatus));

        // the upload is only sent: its SFTP part belongs to the upload tests
        main.onOptionsItemSelected(menu.findItem(R.id.upload_contextdatafile));
        // The upload request is read from the queue without being run.
        assertEquals(ContextModuleConstants.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA_USERREQUEST, shadowOf(app).getNextStartedService().getAction());
        main.onOptionsItemSelected(menu.findItem(R.id.notify_admin));
        assertEquals("Context data collection is ongoing! No need to notify admin!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scoresShowAndTheRefreshAsksForOneOnceTheModuleRuns() {
        grantAll();
        MainActivity main = openMainActivity();
        ShadowLooper.idleMainLooper();
        // No score is requested before the module runs.
        assertFalse(actions(runStartedServices()).contains(ContextModuleConstants.ACTION_CONTEXT_MODULE_GET_VERIFICATION_SCORE));

        String[] kinds = {"KMEANS", "SOM"};
        int[][] views = {{R.id.AlgoKMeans, R.id.AlgoKMeansScore}, {R.id.AlgoSOM, R.id.AlgoSOMScore}};
        for (int i = 0; i < kinds.length; i++) {
            // One broadcast per algorithm, with all four scores as double extras.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION + "CONTEXT_MODULE_VERIFICATION_SCORE_" + kinds[i])
                    .putExtra("score_all", 0.87654).putExtra("score_location", 0.5).putExtra("score_device", 0.25).putExtra("score_behaviour", 1.0));
            ShadowLooper.idleMainLooper();
            assertEquals(i == 0 ? "K-MEANS:" : "SOM:", text(main, views[i][0]));
            // 0.87654 appears as 0.87, cut to two decimals rather than rounded to 0.88. The other
            // scores appear as given.
            assertEquals("Score (all, location, device, behaviour): 0.87, 0.5, 0.25, 1.0", text(main, views[i][1]));
        }

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // After thirty seconds the refresh has asked the module for a verification score.
        assertTrue(actions(runStartedServices()).contains(ContextModuleConstants.ACTION_CONTEXT_MODULE_GET_VERIFICATION_SCORE));
    }
}
