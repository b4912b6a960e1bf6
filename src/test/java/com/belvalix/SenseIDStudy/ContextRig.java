package com.belvalix.SenseIDStudy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A phone for the context module's jobs: services the app starts are run one instance per class,
 * as Android runs them; alarms are fired as AlarmManager fires them.
 */
abstract class ContextRig {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    /** Each test is a process of its own: no local receivers, services or store flag left from another. */
    @Before
    @After
    public void newProcess() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        StoreDataService.state_init = false;
        ContextModuleService.isContextInit = false;
    }

    /** Every permission and setting MainActivity asks for, a Wi-Fi scan, a SIM on a cell, installed and used apps. */
    void phoneWithEverything() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CALL_LOG);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setIsScanAlwaysAvailable(true);
        shadowOf(wm).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -40, 2412)));

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Operator");
        shadowOf(tm).setNetworkOperator("20601");
        shadowOf(tm).setSimSerialNumber("8932000000000000001");
        shadowOf(tm).setSubscriberId("206010000000001");
        shadowOf(tm).setDeviceId("352000000000001");
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(1201).setCi(56789).build()).build()));

        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent("org.example.mail",
                System.currentTimeMillis() - 10 * 60 * 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        PackageInfo system = new PackageInfo();
        system.packageName = "org.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);
    }

    /** MainActivity past the privacy screen and a completed consent, as a returning user opens it. */
    MainActivity openMainActivity() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PRIVACY_STATUS", true)
                .putString("SIGNING_STATUS", "COMPLETED").commit();
        // the consent screen loads the stored status and goes on to MainActivity
        ActivityEsignLiveConsent consent = Robolectric.setupActivity(ActivityEsignLiveConsent.class);
        Intent main = shadowOf(consent).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * Runs the services the app has started so far, one instance per class, until none is left.
     * Algorithm and barometer services are left alone (other jobs); ContextFeatureService, an
     * IntentService, handles its intent on this thread.
     */
    void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(ContextFeatureService.class.getName())) {
                Robolectric.buildService(ContextFeatureService.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(ContextModuleService.class.getName()) || name.equals(StoreDataService.class.getName())
                    || name.equals(SensorCollectDataService.class.getName())) {
                ServiceController<? extends Service> service = services.get(name);
                if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    services.put(name, service);
                }
                service.withIntent(next).startCommand(0, ++startId);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Sends the scheduled alarm with this request code as AlarmManager would when it is due. */
    void fireAlarm(int requestCode) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("RequestCode", 0) == requestCode) {
                alarm.operation.send();
                runStartedServices();
                return;
            }
        }
        throw new AssertionError("no alarm " + requestCode);
    }

    /** A store alarm: the sample window (and the bluetooth wait) passes, then what it started runs. */
    void storeAlarm() throws Exception {
        fireAlarm(SensorDataStoreAlarm.REQUEST_CODE_CTXTDATA_COLLECT);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(11));
        runStartedServices();
    }

    /** The private half of the key the context files are written with, as the app ships it. */
    PrivateKey shippedPrivateKey() throws Exception {
        try (InputStream in = app.getAssets().open("VascoContextAuthCert.der")) {
            byte[] der = new byte[in.available()];
            in.read(der);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }

    /** Local broadcasts of these actions, in the order they arrive. */
    List<String> listen(String... actions) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.vasco.contextauthenticator.action." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring("com.vasco.contextauthenticator.action.".length()));
            }
        }, filter);
        return heard;
    }
}
