/*
 * Checks how BarometricAltitude turns a pressure reading and a METAR report into an altitude, and
 * what it reports when the barometer or the network location is missing. Each test places the
 * phone by network location and starts the service through calibrate(). calibrate() feeds the
 * service a constant 1000 hPa reading until it broadcasts its first status. The test then checks
 * that status text and the static altitude fields. A MetarStub serves the reports on a port chosen
 * once for the class, so every test can reuse the same URL.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belvalix.stubs.MetarStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Barometric altitude from the phone's pressure and the nearest METAR station's report.
 * BarometricAltitude reads the METAR address once, when it is loaded; a config of their own gives
 * these tests a sandbox of their own, where it is loaded after the address points at this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvalix.stubs")
public class BarometricAltitudeTest extends ContextRig {

    private static final int PORT;
    private static final String URL;

    static {
        try {
            // Port 0 lets the stub bind any free port; starting it once learns that port and its
            // URL, and stopping it frees the port for the stubs the tests start on it.
            MetarStub free = new MetarStub(0);
            PORT = free.start();
            URL = free.url();
            free.stop();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so the failure is wrapped and
            // the class fails to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void phoneNearLiege() throws Exception {
        // Every test points the app at the same URL; in a test that starts no stub nothing answers
        // there.
        ContextSettings.metar_url = URL;
        // a new process: the reference pressure starts as the standard atmosphere
        setStatic(BarometricAltitude.class, "referencePressure", SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
        grantAll();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(50.61);   // 5 km from EBLG, 70 km from EBBR, the asset's first station
        here.setLongitude(5.42);
        here.setTime(System.currentTimeMillis());
        // This makes the network provider report the position near EBLG; the third test then sets
        // that provider's last known location to null.
        shadowOf(lm).simulateLocation(here);
    }

    /** Runs the service as the app starts it, the barometer reporting 1000 hPa all the while; its status. */
    private String calibrate(boolean barometer) throws Exception {
        final List<String> status = new CopyOnWriteArrayList<>();
        // Registered directly rather than through listen(), because this status action sits under
        // the .status. prefix and not the .action. prefix that listen() adds.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.add(intent.getStringExtra("Status"));
            }
        }, new IntentFilter("com.vasco.contextauthenticator.status.CONTEXT_MODULE_BAROCALIB_STATUS"));
        // The sensor object exists either way so the reading can name it; only with barometer is
        // it added to the SensorManager, and without it the service reports that no sensor is
        // present.
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        if (barometer) {
            shadowOf(sensors).addSensor(pressure);
        }
        SensorEvent reading = SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] {1000f})
                .setTimestamp(1).build();
        // startCommand(0, 1) delivers the intent as start id 1 with no flags.
        Robolectric.buildService(BarometricAltitude.class, new Intent(app, BarometricAltitude.class)).create().startCommand(0, 1);
        // not await(): the service waits for a reading in virtual time, so readings must come without a pause
        for (long end = System.currentTimeMillis() + 10000; status.isEmpty(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass sends the same reading and idles the main looper; the first status
            // received ends the loop, and the loop fails after 10 s of wall-clock time.
            shadowOf(sensors).sendSensorEventToListeners(reading);
            ShadowLooper.idleMainLooper();
        }
        return status.get(0);
    }

    @Test
    public void altitudeComesFromTheNearestStationsReportedPressure() throws Exception {
        MetarStub metar = new MetarStub(PORT);
        metar.putReport("EBBR", 29.00f, 15f, 56f);
        metar.putReport("EBLG", 30.00f, 15f, 201f);   // 30.00 inHg = 1015.917 hPa
        metar.start();
        try {
            String status = calibrate(true);
            // EBLG is 5 km away and EBBR 70 km, so the nearer station's pressure becomes p0; the
            // status ends with the altitude in metres, p0 and the reading.
            assertTrue(status, status.startsWith("EBLG, ") && status.endsWith("m, p0: 1015.9, p: 1000.0"));
            // 133.0 m is what 44330 × (1 − (p/p0)^(1/5.255)) gives for p 1000 and p0 1015.917: the
            // ratio is 0.98433, its power 0.99700, and 0.00300 × 44330 is 133.0.
            assertEquals(133.0f, BarometricAltitude.barometricAltitude, 0.1f);
            assertTrue(BarometricAltitude.is_barometricaltitude_valid);
        } finally {
            metar.stop();
        }
    }

    @Test
    public void withoutABarometerNothingAndWithoutTheStandInTheStandardAtmosphere() throws Exception {
        // Without the sensor the first status is the missing-sensor text and the altitude stays
        // invalid.
        assertEquals("Pressure sensor not present", calibrate(false));
        assertFalse(BarometricAltitude.is_barometricaltitude_valid);

        // No stub runs in this test, so no station report arrives: the station name is blank and
        // p0 stays at 1013.25 hPa, the value set before each test.
        String status = calibrate(true);
        assertTrue(status, status.startsWith(" , ") && status.endsWith("m, p0: 1013.2, p: 1000.0"));
        // 110.9 m follows from the same formula with p0 1013.25: (1000/1013.25)^(1/5.255) is
        // 0.99750, and 0.00250 × 44330 is 110.9.
        assertEquals(110.9f, BarometricAltitude.barometricAltitude, 0.1f);
    }

    @Test
    public void withoutANetworkLocationTheBarometerIsLetGo() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        assertEquals("Location data bot available", calibrate(true));
        // An empty listener list shows the service unregistered from the barometer after it
        // reported the missing location.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
