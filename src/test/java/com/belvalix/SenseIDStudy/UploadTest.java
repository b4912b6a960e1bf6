package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The user's upload of the context data file to the study's SFTP server (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends ContextRig {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    SshServer server;

    /** Apache MINA SSHD on this machine, port 0, serving the folder to the one user, and the app pointed at it. */
    static SshServer sftpServer(Path root, String user, String password) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolveSibling("hostkey")));
        // the sandbox's first security provider (Conscrypt) makes X25519/X448 keys the server's XDH cannot use
        server.setKeyExchangeFactories(ServerBuilder.setUpDefaultKeyExchanges(false).stream()
                .filter(kex -> !kex.getName().matches(".*(25519|448).*")).collect(Collectors.toList()));
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        ContextSettings.sftp_host = "127.0.0.1";
        ContextSettings.sftp_port = server.getPort();
        return server;
    }

    /** Runs the main looper until the app's network thread has done its part (at most 10 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    @After
    public void stopServer() throws Exception {
        ContextSettings.ConTextDataCollection = ContextSettings.ContextDataCollectionSecondPhase;
        if (server != null) {
            server.stop(true);
        }
    }

    /** A phone on Wi-Fi that recorded one sample; MainActivity with its menu (test collection mode). */
    private MainActivity recordedOneSample() throws Exception {
        phoneWithEverything();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        ContextSettings.ConTextDataCollection = ContextSettings.ContextDataCollectionTest;
        ContextModuleService.data_upload_status = " ";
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
        String prefix = StoreDataService.GetUploadContextFileName(app, "_", "");
        assertTrue(name, name.startsWith(prefix) && name.endsWith(".txt")
                && name.substring(prefix.length()).matches("\\d{4}(-\\d\\d){5}\\.txt"));
        assertArrayEquals(recorded, Files.readAllBytes(files[0].toPath()));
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

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean retryInAnHour = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("RequestCode", 0) == SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY) {
                retryInAnHour = Math.abs(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime() - 60 * 60 * 1000) < 60 * 1000;
            }
        }
        assertTrue(retryInAnHour);

        // the server is back when the retry alarm goes off
        server = sftpServer(root, "study_user", "SFTP_PASSWORD");
        fireAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXT_FTPDATA_RETRY);
        await(() -> "Successful".equals(ContextModuleService.data_upload_status));
        assertEquals(1, root.toFile().listFiles().length);
    }
}
