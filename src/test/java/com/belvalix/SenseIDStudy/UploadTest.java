/*
 * Covers the upload menu end to end against a local SFTP server, from a phone on Wi-Fi that has
 * recorded one sample. On success the file must arrive unchanged under a timestamped name. The
 * line and interval counters must be saved to default preferences, and the local file must be
 * removed. When the server is down, an error must be broadcast and a retry alarm about an hour
 * ahead must upload the file once the server is back. Background work is awaited by polling.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The user's upload of the context data file to the study's SFTP server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends ContextRig {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Kept in a field so stopServer can stop it after the test, whether the test passed or not.
     */
    SshServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop(true);
        }
    }

    /** A phone on Wi-Fi that recorded one sample; MainActivity with its menu (test collection mode). */
    private MainActivity recordedOneSample() throws Exception {
        phoneWithEverything();
        // A connected Wi-Fi network is made active before MainActivity opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        ContextSettings.ConTextDataCollection = ContextSettings.ContextDataCollectionTest;
        MainActivity main = openMainActivity();
        runStartedServices();
        storeAlarm();
        return main;
    }

    @Test
    public void uploadMenuPutsTheContextFileOnTheServerAndStoresTheCounters() throws Exception {
        MainActivity main = recordedOneSample();
        File local = new File(StoreDataService.GetContextFileName(app));
        byte[] recorded = Files.readAllBytes(local.toPath());
        Path root = temp.newFolder("sftp").toPath();
        server = sftpServer(root, "study_user", "SFTP_PASSWORD");

        shadowOf(main).clickMenuItem(R.id.upload_contextdatafile);
        runStartedServices();
        // the uploaded file is deleted last, after the counters are stored
        await(() -> !local.exists());

        assertEquals("Successful", ContextModuleService.data_upload_status);
        File[] files = root.toFile().listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // The expected name is the app's upload prefix followed by four digits, five
        // dash-separated pairs of digits and .txt.
        String prefix = StoreDataService.GetUploadContextFileName(app, "_", "");
        assertTrue(name, name.startsWith(prefix) && name.endsWith(".txt")
                && name.substring(prefix.length()).matches("\\d{4}(-\\d\\d){5}\\.txt"));
        // Byte-for-byte equal to the local file, so the file is uploaded exactly as it was stored.
        assertArrayEquals(recorded, Files.readAllBytes(files[0].toPath()));
        // One line and one interval were recorded, and both counts are kept after the upload.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getLong("NUMBER_OF_LINES_UPLOADED", -1));
        assertEquals(ContextModuleService.context_data_collection_interval,
                PreferenceManager.getDefaultSharedPreferences(app).getLong("NUMBER_OF_LINES_UPLOADED_INTERVAL", -1));
    }

    @Test
    public void serverDownBroadcastsTheErrorAndTheRetryAlarmUploadsLater() throws Exception {
        MainActivity main = recordedOneSample();
        Path root = temp.newFolder("sftp").toPath();
        server = sftpServer(root, "study_user", "SFTP_PASSWORD");
        server.stop(true); // nothing listens on its port now
        List<String> heard = listen("ACTION_CONTEXT_MODULE_DATA_UPLOAD_ERROR");

        shadowOf(main).clickMenuItem(R.id.upload_contextdatafile);
        runStartedServices();
        await(() -> !heard.isEmpty());

        long retryAt = scheduledAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY).getTriggerAtMs();
        // The retry must be due one hour from now, within a minute either way: |retryAt - now -
        // 3,600,000 ms| < 60,000 ms.
        assertTrue(Math.abs(retryAt - SystemClock.elapsedRealtime() - 60 * 60 * 1000) < 60 * 1000);

        // the server is back when the retry alarm goes off
        server = sftpServer(root, "study_user", "SFTP_PASSWORD");
        fireAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
        runStartedServices();
        await(() -> "Successful".equals(ContextModuleService.data_upload_status));
        // Only one file is on the server, so the failed first attempt left nothing there.
        assertEquals(1, root.toFile().listFiles().length);
    }
}
