/*
 * Supplies what Android and a fresh process would give the app under Robolectric. newProcess()
 * runs before and after every test: it destroys running services, drops the local broadcast
 * manager and restores the statics a new process starts with. Helpers set permissions, providers
 * and phone state, and open MainActivity as a returning user. runStartedServices() drains the
 * app's started-service queue and shares the services map and startId across calls, keeping one
 * controller per class; the alarm helpers fire a scheduled alarm and then call it. await() and
 * sftpServer() serve tests whose app code talks to servers on its own threads.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Plays Android's part for the tests: the stored gate choices, granted permissions and settings,
 * started services run one instance per class, scheduled alarms fired as AlarmManager fires them.
 */
abstract class ContextRig {
    /**
     * Every local action the app broadcasts starts with this prefix; listen() adds it to each
     * action it is given and strips it again from what it hears.
     */
    static final String ACTION = "com.vasco.contextauthenticator.action.";
    final Application app = RuntimeEnvironment.getApplication();
    /** The started services that run; the rest (algorithm, barometer: their own tests) are only drained. */
    List<Class<? extends Service>> running = Arrays.asList(ContextModuleService.class, StoreDataService.class,
            SensorCollectDataService.class, ContextFeatureService.class);
    /**
     * Controllers of the running services, keyed by class name, so a later start of the same class
     * reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts across all runStartedServices() calls, so each startCommand gets a new, increasing
     * id.
     */
    private int startId = 0;

    /** Each test is a process of its own: services ended, no local receivers, the statics a new process starts with. */
    @Before
    @After
    public void newProcess() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) {
            // Destroying runs each service's onDestroy, so nothing a test started keeps receiving
            // broadcasts or looper messages into the next test.
            service.destroy();
        }
        services.clear();
        // LocalBroadcastManager.getInstance() builds a new manager when this is null, so receivers
        // registered in the previous test, listen()'s included, no longer hear anything.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(ActivityEsignLiveConsent.class, "SignedStatus", "NOT_COMPLETED");
        StoreDataService.state_init = false;
        ContextModuleService.isContextInit = false;
        ContextModuleService.ctxt_state = "Recording";
        ContextModuleService.data_upload_status = " ";
        ContextModuleService.context_recording_uploaded_interval = 0;
        ContextModuleService.enable_building_profile = false;
        ContextModuleService.is_profiles_ready = false;
        // Running this after a test as well means statics it changed do not leak into the next
        // test class.
        ContextSettings.ConTextDataCollection = ContextSettings.ContextDataCollectionSecondPhase;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on this class, not inherited ones; the null
        // target requires a static field, and a static final one cannot be set this way and throws
        // IllegalAccessException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The permissions MainActivity asks for, network location on, battery optimizations off. */
    void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CALL_LOG);
        // Besides the permissions, network location is enabled and the package is exempted from
        // battery optimizations.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** Every permission and setting MainActivity asks for, a Wi-Fi scan, a SIM on a cell, installed and used apps. */
    void phoneWithEverything() {
        grantAll();
        // Usage access is an app op rather than a permission, so it is granted by setting the mode
        // for this uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setIsScanAlwaysAvailable(true);
        shadowOf(wm).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -40, 2412)));

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Operator");
        shadowOf(tm).setNetworkOperator("20601");
        shadowOf(tm).setSimSerialNumber("8932000000000000001");
        shadowOf(tm).setSubscriberId("206010000000001");
        shadowOf(tm).setDeviceId("352000000000001");
        // One registered LTE cell, so a reader of the cell list finds a serving cell carrying a
        // tracking area code and cell id.
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(1201).setCi(56789).build()).build()));

        // A foreground event 10 * 60 * 1000 ms, ten minutes, before now, so the app appears among
        // recently used apps.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent("org.example.mail",
                System.currentTimeMillis() - 10 * 60 * 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        PackageInfo system = new PackageInfo();
        system.packageName = "org.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        // FLAG_SYSTEM marks this as a system app; applicationInfo carries the package name too,
        // since it is where the flags are read from.
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);
    }

    /** A returning user opens MainActivity: privacy accepted, consent COMPLETED as the app stores them; via the consent screen. */
    MainActivity openMainActivity() {
        // commit() writes synchronously, so both values are stored before MainActivity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PRIVACY_STATUS", true)
                .putString("SIGNING_STATUS", "COMPLETED").commit();
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        // The first MainActivity opens the consent screen; that screen, with consent stored as
        // COMPLETED, starts MainActivity again, and that second instance is returned.
        Intent consent = shadowOf(first).getNextStartedActivity();
        ActivityEsignLiveConsent signed = Robolectric.buildActivity(ActivityEsignLiveConsent.class, consent).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(signed).getNextStartedActivity()).setup().get();
    }

    /**
     * Runs the services the app has started so far until none is left, as Android runs them: one instance per
     * class, a new one once it stopped itself; ContextFeatureService, an IntentService, handles its intent on
     * this thread. Returns every intent started, run or not.
     */
    List<Intent> runStartedServices() {
        // Idling first lets anything already posted start its services before the queue is read.
        ShadowLooper.idleMainLooper();
        List<Intent> started = new ArrayList<>();
        // The loop idles after each intent and ends only on an empty queue, so services started by
        // the services run here are handled in the same call.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            started.add(next);
            String name = next.getComponent().getClassName();
            for (Class<? extends Service> type : running) {
                // onHandleIntent is called directly on a fresh instance, so the intent is handled
                // synchronously on this thread and the instance is never started, stored or
                // destroyed.
                if (type == ContextFeatureService.class && name.equals(type.getName())) {
                    Robolectric.buildService(ContextFeatureService.class, next).create().get().onHandleIntent(next);
                } else if (name.equals(type.getName())) {
                    ServiceController<? extends Service> service = services.get(name);
                    // A service that stopped itself is destroyed and replaced, since Android makes
                    // a new instance for the next start; otherwise the same instance receives this
                    // start as well.
                    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                        service.destroy();
                        service = null;
                    }
                    if (service == null) {
                        service = Robolectric.buildService(type, next).create();
                        services.put(name, service);
                    }
                    // withIntent sets the intent onStartCommand receives; 0 is the flags.
                    service.withIntent(next).startCommand(0, ++startId);
                }
            }
        }
        return started;
    }

    /** The scheduled alarm whose intent carries this request code. */
    ShadowAlarmManager.ScheduledAlarm scheduledAlarm(int requestCode) {
        // The first alarm in the scheduled list that carries the code is returned, even if several
        // do.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Reads the RequestCode extra of the intent inside the alarm's PendingIntent; an
            // intent without that extra reads as 0, so asking for 0 also matches it.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("RequestCode", 0) == requestCode) {
                return alarm;
            }
        }
        // A missing alarm fails the test here instead of later with a null.
        throw new AssertionError("no alarm scheduled with request code " + requestCode);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the scheduled alarm with this request code as AlarmManager would when it is due; what it started is left to run. */
    void fireAlarm(int requestCode) {
        // Firing delivers the alarm's PendingIntent and idling lets whatever it reaches run;
        // services it starts stay queued until runStartedServices().
        alarms().fireAlarm(scheduledAlarm(requestCode));
        ShadowLooper.idleMainLooper();
    }

    /** A store alarm fired and what it started run, then its sample window. */
    void storeAlarm() {
        fireAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT);
        runStartedServices();
        sampleWindowPasses();
    }

    /** The sample window (and the bluetooth wait) passes, then what it started runs. */
    void sampleWindowPasses() {
        // idleFor runs the main looper's delayed messages due within 11 s of virtual time, without
        // waiting in real time.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(11));
        runStartedServices();
    }

    /** The private half of the key the context files are written with, as the app ships it. */
    PrivateKey shippedPrivateKey() throws Exception {
        try (InputStream in = app.getAssets().open("VascoContextAuthCert.der")) {
            byte[] der = new byte[in.available()];
            in.read(der);
            // The asset's bytes are parsed as an unencrypted PKCS#8-encoded RSA private key.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }

    /** Local broadcasts of these actions, in the order they arrive. */
    List<String> listen(String... actions) {
        // A plain list is used because local broadcasts reach the receiver when the main looper is
        // idled, on the test's own thread.
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(ACTION + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after ACTION is kept, so tests compare short names such as
                // CONTEXT_MODULE_ESIGNLIVE_PING_STATUS.
                heard.add(intent.getAction().substring(ACTION.length()));
            }
        }, filter);
        // The receiver stays registered until newProcess() drops the manager, so the list keeps
        // growing with later broadcasts.
        return heard;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Runs the main looper until the app's network thread has done its part (at most 10 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, so one already true returns at once;
        // otherwise the main looper is idled every 20 ms of real time so results posted from the
        // app's threads run, and the test fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Apache MINA SSHD on this machine, port 0, serving the folder to the one user, and the app pointed at it. */
    static SshServer sftpServer(Path root, String user, String password) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // The host key file is generated next to the served folder, not inside it, so it never
        // shows up among the files the app can read.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolveSibling("hostkey")));
        // the sandbox's first security provider (Conscrypt) makes X25519/X448 keys the server's XDH cannot use
        server.setKeyExchangeFactories(ServerBuilder.setUpDefaultKeyExchanges(false).stream()
                .filter(kex -> !kex.getName().matches(".*(25519|448).*")).collect(Collectors.toList()));
        // Only this one user and password authenticate; any other login is refused.
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The folder becomes the root of the user's file system view, so a name such as
        // activation_codes resolves to the file at its top.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        ContextSettings.sftp_host = "127.0.0.1";
        // Read after start(), getPort() gives the port actually bound for port 0, which is what
        // the app must connect to.
        ContextSettings.sftp_port = server.getPort();
        return server;
    }
}
