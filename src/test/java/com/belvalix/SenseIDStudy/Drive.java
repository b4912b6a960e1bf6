package com.belvalix.SenseIDStudy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests: the stored gate choices, granted permissions and settings,
 * started services run one instance per class, scheduled alarms fired.
 */
class Drive {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Privacy accepted and consent COMPLETED, stored as the app stores them; MainActivity opens via the consent screen. */
    static MainActivity openMainScreen() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("PRIVACY_STATUS", true)
                .putString("SIGNING_STATUS", "COMPLETED").commit();
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        Intent consent = shadowOf(first).getNextStartedActivity();
        ActivityEsignLiveConsent signed = Robolectric.buildActivity(ActivityEsignLiveConsent.class, consent).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(signed).getNextStartedActivity()).setup().get();
    }

    static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALL_LOG);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    /** Drains the started services; those of ContextModuleService and StoreDataService run, one instance per class. */
    static List<Intent> runServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent);
            for (Class<? extends Service> type : Arrays.asList(ContextModuleService.class, StoreDataService.class)) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create())
                            .withIntent(intent).startCommand(0, started.size());
                    ShadowLooper.idleMainLooper();
                }
            }
        }
        return started;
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

    /** Fires the scheduled SensorDataStoreAlarm alarm with this request code as AlarmManager would. */
    static void fire(int requestCode) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("RequestCode", 0) == requestCode) {
                alarms.fireAlarm(alarm);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no alarm scheduled with request code " + requestCode);
    }

    /** Before and after each test: ends the services and puts back the statics a new process starts with. */
    static void reset() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        ContextModuleService.isContextInit = false;
        ContextModuleService.ctxt_state = "Recording";
        ContextModuleService.data_upload_status = " ";
        ContextModuleService.context_recording_uploaded_interval = 0;
        ContextSettings.ConTextDataCollection = ContextSettings.ContextDataCollectionSecondPhase;
        Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        Field signed = ActivityEsignLiveConsent.class.getDeclaredField("SignedStatus");
        signed.setAccessible(true);
        signed.set(null, "NOT_COMPLETED");
    }
}
