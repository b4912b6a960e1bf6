package com.belvalix.SenseIDStudy;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Collects the phone's context into public static fields. displaystart/displaystop keep the
 * sensors and the microphone running for ViewSensorDataActivity, displayalarm answers with
 * DATAREADY. storealarm and PREDICTION take a sample of SAMPLE_WINDOW_MS and answer with
 * DATAREADYSTORE (written by StoreDataService) or DATAREADYPREDICTION.
 * Values that feed the CSV row use the list formats ContextFeatureService parses; a value that is
 * not available is " ". Identifying values are salted hashes (getHashedValue).
 */
public class SensorCollectDataService extends Service implements SensorEventListener {

    private static final String TAG = "SensorCollectDataService";
    private static final long SAMPLE_WINDOW_MS = 1000;
    private static final long BLUETOOTH_WAIT_MS = 10 * 1000;
    private static final long HOUR_MS = 60 * 60 * 1000;
    // windows of app usage, data usage and device unlocks: 12, 6, 3 and 1 hours
    private static final int[] USAGE_HOURS = {12, 6, 3, 1};

    // Location: set by ContextModuleService; a fix time of " " means no fix yet
    public static double GPSLatitude = 0, GPSLongitude = 0, GPSAltitude = 0;
    public static float GPSSpeed = 0, GPSAccuracy = 0;
    public static String GPSFixTime = " ";
    public static double NWLatitude = 0, NWLongitude = 0, NWAltitude = 0;
    public static float NWSpeed = 0, NWAccuracy = 0;
    public static String NWFixTime = " ";
    // Per-install offsets (degrees) and rotation (degrees) that obfuscate the location before hashing
    public static double GPSRandLat = 0, GPSRandLong = 0, GPSRandRotation = 0;

    /**
     * Super-bit LSH of the location: sblsh_d dimensions (LOCATION_DIMS random Fourier features of
     * the obfuscated position, the rest extended data), 16 x 4 = 64 bits, hyperplanes seeded with
     * sblsh_salt. ContextFeatureService keeps sblsh_d - sblsh_salt reference hashes and scales
     * 1 - similarity by sblsh_scaler.
     */
    public static final int sblsh_d = 48;
    public static final int sblsh_salt = 45;
    public static double sblsh_scaler = 10.0;
    public static SuperBitLSH sb_lsh = new SuperBitLSH(sblsh_d, 16, 4, sblsh_salt);
    private static final int LOCATION_DIMS = 32;
    // Places closer than about this many metres get similar hashes
    private static final double LOCATION_SCALE_M = 250.0;
    private static final double[][] locationProjection = new double[LOCATION_DIMS][3];
    static {
        Random r = new Random(sblsh_salt);
        for (double[] p : locationProjection) {
            p[0] = r.nextGaussian() / LOCATION_SCALE_M;
            p[1] = r.nextGaussian() / LOCATION_SCALE_M;
            p[2] = r.nextDouble() * 2 * Math.PI;
        }
    }
    public static String Location_hash = " ";

    public static String salt_hashing = " ";

    // Sensors: X, Y, Z and magnitude M
    public static float accelerometerDataX, accelerometerDataY, accelerometerDataZ, accelerometerDataM;
    public static float gravityDataX, gravityDataY, gravityDataZ, gravityDataM;
    public static float linearaccelerationDataX, linearaccelerationDataY, linearaccelerationDataZ, linearaccelerationDataM;
    public static float gyroscopeDataX, gyroscopeDataY, gyroscopeDataZ, gyroscopeDataM;
    public static float magneticFieldDataX, magneticFieldDataY, magneticFieldDataZ, magneticFieldDataM;
    public static float orientationDataX, orientationDataY, orientationDataZ, orientationDataM;
    public static float rotationVectorDataX, rotationVectorDataY, rotationVectorDataZ, rotationVectorDataM;
    public static float lightData, proximityData, pressureData, ambientTemperatureData, deviceTemperatureData, relativeHumidityData;
    public static int is_accel_available, is_gravity_available, is_linearaccel_available, is_gyroscope_available,
            is_magneticfield_available, is_orientation_available, is_rotationvector_available, is_light_available,
            is_proximity_available, is_pressure_available, is_ambienttemp_available, is_devicetemp_available,
            is_relativehumidity_available;
    // Microphone level in dB of the maximum amplitude (0 to about 90)
    public static String soundData = " ";

    public static String Wifi_state = " ", Wifi_phonemacaddress = " ", Wifi_routermacaddress = " ", Wifi_ssid = " ",
            Wifi_IPaddress = " ", Wifi_NetworkId = " ", Wifi_rssi = " ", Wifi_linkspeed = " ", Wifi_frequency = " ",
            Wifi_gateway = " ", Wifi_dns1 = " ", Wifi_dns2 = " ", Wifi_serveraddress = " ";
    public static String Wifi_apns = " ", Wifi_apnbssids = " ", Wifi_apnlevels = " ", Wifi_apnfreq = " ",
            Wifi_apncapabilities = " ", Wifi_configured = " ";

    public static String NWinfo_simstate = " ", NWinfo_simoperatorname = " ", NWinfo_nwoperatorname = " ",
            NWinfo_simserial = " ", NWinfo_line1number = " ", NWinfo_phonetype = " ", NWinfo_imsi = " ",
            NWinfo_imei = " ", NWinfo_datastate = " ", NWinfo_operatormccmnc = " ", NWinfo_nwtype = " ",
            NWinfo_isroaming = " ", NWinfo_cellrssi = " ", NWinfo_celllac = " ", NWinfo_cellid = " ";

    public static String Ble_name = " ", Ble_address = " ", Ble_state = " ", Ble_devices = " ",
            Ble_devicesaddresses = " ", Ble_devicesbondstate = " ", Ble_devicestype = " ", Ble_devicesclass = " ",
            Ble_paireddevices = " ", Ble_paireddevicesaddresses = " ";
    // Filled by ContextModuleService's bluetooth discovery
    public static String Ble_devicesdiscoverable = " ", Ble_devicesuuids = " ", Ble_devicesconnectable = " ";
    public static int is_bluetooth_on = 0;
    // ContextModuleService sets 0 when it starts a discovery and 1 when that is done
    public static int is_bluetooth_dataready = 1;

    public static String App_systeminstalled = " ", App_userinstalled = " ";
    public static String Device_name = " ", Device_model = " ", Device_product = " ", Device_osname = " ",
            Device_brand = " ", Device_board = " ", Device_manufacturer = " ", Device_serial = " ",
            Device_configuration = " ";
    public static String App_usage = " ", App_usage6hrs = " ", App_usage3hrs = " ", App_usage1hr = " ";
    public static String Data_usagerxmobile = " ", Data_usagetxmobile = " ", Data_usagerxwifi = " ", Data_usagetxwifi = " ";
    // Set by ContextModuleService
    public static String Device_unlocked = " ";
    public static String Call_outgoinginfo = " ", Call_incominginfo = " ";
    public static String SensorTimeStamp = " ";

    private SensorManager sensorManager;
    private MediaRecorder recorder;
    private Handler handler;
    private boolean sensing = false;
    private boolean displayOn = false;
    private int samplesPending = 0;

    private interface Reader {
        Object read() throws Exception;
    }

    /**
     * The value as text without characters that break the CSV row, or " " when it is missing or
     * the call throws (e.g. a SecurityException for a permission not granted).
     */
    private static String read(Reader reader) {
        try {
            Object value = reader.read();
            if (value != null) {
                String text = removeUndesirableCharacters(value.toString());
                if (!text.isEmpty()) {
                    return text;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "Value not available: " + e);
        }
        return " ";
    }

    /**
     * Removes the characters the CSV row and its list format use (',' ';' '{' '}', line breaks)
     * and the CSV quote and escape characters.
     */
    public static String removeUndesirableCharacters(String value) {
        return value.replaceAll("[,;{}\"\\\\\\r\\n]", "");
    }

    /**
     * SHA-256 of salt_hashing + value, as hex. fieldName names the column the value goes to.
     */
    public static String getHashedValue(String value, String fieldName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt_hashing + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.i(TAG, "Hashing failed for " + fieldName);
            return " ";
        }
    }

    // Missing values stay " "
    private static String hashed(String value, String fieldName) {
        return value.equals(" ") ? " " : getHashedValue(value, fieldName);
    }

    // "{n}{item1}{item2}...", the list format of ContextFeatureService; fields of an item are joined by " ; "
    private static String list(List<String> items) {
        StringBuilder text = new StringBuilder("{" + items.size() + "}");
        for (String item : items) {
            text.append("{").append(item).append("}");
        }
        return text.toString();
    }

    private static String timeStamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            Log.i(TAG, "onStartCommand: " + action);
            if ("com.vasco.contextauthenticator.action.displaystart".equals(action)) {
                displayOn = true;
                startSensing();
            } else if ("com.vasco.contextauthenticator.action.displaystop".equals(action)) {
                displayOn = false;
                if (samplesPending == 0) {
                    stopSensing();
                    stopSelf();
                }
            } else if ("com.vasco.contextauthenticator.action.displayalarm".equals(action)) {
                collectCommon();
                broadcast("com.vasco.contextauthenticator.action.DATAREADY");
            } else if ("com.vasco.contextauthenticator.action.storealarm".equals(action)) {
                startSample("com.vasco.contextauthenticator.action.DATAREADYSTORE");
            } else if ("com.vasco.contextauthenticator.action.PREDICTION".equals(action)) {
                startSample("com.vasco.contextauthenticator.action.DATAREADYPREDICTION");
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        stopSensing();
        super.onDestroy();
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Runs the sensors, the microphone and a Wi-Fi scan for SAMPLE_WINDOW_MS (longer while the
     * bluetooth discovery ContextModuleService started for this alarm is still running), then
     * collects everything and sends replyAction.
     */
    private void startSample(final String replyAction) {
        samplesPending++;
        startSensing();
        verifySettings();
        ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
        final long started = SystemClock.elapsedRealtime();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (is_bluetooth_on == 1 && is_bluetooth_dataready == 0 && SystemClock.elapsedRealtime() - started < BLUETOOTH_WAIT_MS) {
                    handler.postDelayed(this, 500);
                    return;
                }
                collectCommon();
                collectSample();
                Log.i(TAG, "Sample collected: " + SensorTimeStamp + ", location hash: " + Location_hash);
                broadcast(replyAction);
                samplesPending--;
                if (samplesPending == 0 && !displayOn) {
                    stopSensing();
                    stopSelf();
                }
            }
        }, SAMPLE_WINDOW_MS);
    }

    // Asks MainActivity for what the collection needs and does not have
    private void verifySettings() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) || !granted(Manifest.permission.READ_PHONE_STATE)
                || !granted(Manifest.permission.RECORD_AUDIO)) {
            broadcast("com.vasco.contextauthenticator.action.PERMISSION");
        }
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            broadcast("com.vasco.contextauthenticator.action.USAGE_PERMISSION");
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            broadcast("com.vasco.contextauthenticator.action.LOCATION_PERMISSION");
        }
        if (!((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isScanAlwaysAvailable()) {
            broadcast("com.vasco.contextauthenticator.action.WIFISCAN_PERMISSION");
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void startSensing() {
        if (sensing) {
            return;
        }
        sensing = true;
        is_accel_available = register(Sensor.TYPE_ACCELEROMETER);
        is_gravity_available = register(Sensor.TYPE_GRAVITY);
        is_linearaccel_available = register(Sensor.TYPE_LINEAR_ACCELERATION);
        is_gyroscope_available = register(Sensor.TYPE_GYROSCOPE);
        is_magneticfield_available = register(Sensor.TYPE_MAGNETIC_FIELD);
        is_orientation_available = register(Sensor.TYPE_ORIENTATION);
        is_rotationvector_available = register(Sensor.TYPE_ROTATION_VECTOR);
        is_light_available = register(Sensor.TYPE_LIGHT);
        is_proximity_available = register(Sensor.TYPE_PROXIMITY);
        is_pressure_available = register(Sensor.TYPE_PRESSURE);
        is_ambienttemp_available = register(Sensor.TYPE_AMBIENT_TEMPERATURE);
        is_devicetemp_available = register(Sensor.TYPE_TEMPERATURE);
        is_relativehumidity_available = register(Sensor.TYPE_RELATIVE_HUMIDITY);

        if (granted(Manifest.permission.RECORD_AUDIO)) {
            try {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile("/dev/null");
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                Log.i(TAG, "Microphone not available: " + e);
                recorder.release();
                recorder = null;
            }
        }
    }

    private int register(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor == null) {
            return 0;
        }
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        return 1;
    }

    private void stopSensing() {
        sensing = false;
        sensorManager.unregisterListener(this);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                Log.i(TAG, "Microphone stop: " + e);
            }
            recorder.release();
            recorder = null;
        }
    }

    private static float magnitude(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accelerometerDataX = v[0]; accelerometerDataY = v[1]; accelerometerDataZ = v[2]; accelerometerDataM = magnitude(v);
                break;
            case Sensor.TYPE_GRAVITY:
                gravityDataX = v[0]; gravityDataY = v[1]; gravityDataZ = v[2]; gravityDataM = magnitude(v);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                linearaccelerationDataX = v[0]; linearaccelerationDataY = v[1]; linearaccelerationDataZ = v[2]; linearaccelerationDataM = magnitude(v);
                break;
            case Sensor.TYPE_GYROSCOPE:
                gyroscopeDataX = v[0]; gyroscopeDataY = v[1]; gyroscopeDataZ = v[2]; gyroscopeDataM = magnitude(v);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticFieldDataX = v[0]; magneticFieldDataY = v[1]; magneticFieldDataZ = v[2]; magneticFieldDataM = magnitude(v);
                break;
            case Sensor.TYPE_ORIENTATION:
                orientationDataX = v[0]; orientationDataY = v[1]; orientationDataZ = v[2]; orientationDataM = magnitude(v);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                rotationVectorDataX = v[0]; rotationVectorDataY = v[1]; rotationVectorDataZ = v[2]; rotationVectorDataM = magnitude(v);
                break;
            case Sensor.TYPE_LIGHT:
                lightData = v[0];
                break;
            case Sensor.TYPE_PROXIMITY:
                proximityData = v[0];
                break;
            case Sensor.TYPE_PRESSURE:
                pressureData = v[0];
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                ambientTemperatureData = v[0];
                break;
            case Sensor.TYPE_TEMPERATURE:
                deviceTemperatureData = v[0];
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                relativeHumidityData = v[0];
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    // What the display and a sample both need
    private void collectCommon() {
        soundData = (recorder == null) ? " " : String.valueOf(20 * Math.log10(Math.max(1, recorder.getMaxAmplitude())));
        collectWifi();
        collectTelephony();
        collectBluetooth();
        SensorTimeStamp = timeStamp(System.currentTimeMillis());
    }

    private void collectWifi() {
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Wifi_state = read(wm::getWifiState);
        final WifiInfo info = wm.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1) {
            final DhcpInfo dhcp = wm.getDhcpInfo();
            Wifi_phonemacaddress = hashed(read(info::getMacAddress), "Wifi Phone Mac");
            Wifi_routermacaddress = hashed(read(info::getBSSID), "Wifi Router Mac");
            Wifi_ssid = hashed(read(info::getSSID), "Wifi SSID");
            Wifi_IPaddress = Formatter.formatIpAddress(info.getIpAddress());
            Wifi_NetworkId = String.valueOf(info.getNetworkId());
            Wifi_rssi = String.valueOf(info.getRssi());
            Wifi_linkspeed = String.valueOf(info.getLinkSpeed());
            Wifi_frequency = String.valueOf(info.getFrequency());
            Wifi_gateway = read(() -> Formatter.formatIpAddress(dhcp.gateway));
            Wifi_dns1 = read(() -> Formatter.formatIpAddress(dhcp.dns1));
            Wifi_dns2 = read(() -> Formatter.formatIpAddress(dhcp.dns2));
            Wifi_serveraddress = read(() -> Formatter.formatIpAddress(dhcp.serverAddress));
        } else {
            Wifi_phonemacaddress = Wifi_routermacaddress = Wifi_ssid = Wifi_IPaddress = Wifi_NetworkId = Wifi_rssi
                    = Wifi_linkspeed = Wifi_frequency = Wifi_gateway = Wifi_dns1 = Wifi_dns2 = Wifi_serveraddress = " ";
        }

        List<String> ssids = new ArrayList<>(), bssids = new ArrayList<>(), levels = new ArrayList<>(),
                freqs = new ArrayList<>(), capabilities = new ArrayList<>();
        try {
            for (ScanResult result : wm.getScanResults()) {
                ssids.add(getHashedValue(result.SSID, "Wifi Scanned APNs"));
                bssids.add(getHashedValue(result.BSSID, "Wifi APN BSSID"));
                levels.add(String.valueOf(result.level));
                freqs.add(String.valueOf(result.frequency));
                capabilities.add(read(() -> result.capabilities));
            }
        } catch (Exception e) {
            Log.i(TAG, "Wifi scan results not available: " + e);
        }
        Wifi_apns = list(ssids);
        Wifi_apnbssids = list(bssids);
        Wifi_apnlevels = list(levels);
        Wifi_apnfreq = list(freqs);
        Wifi_apncapabilities = list(capabilities);
    }

    private void collectTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        NWinfo_simstate = read(tm::getSimState);
        NWinfo_simoperatorname = read(tm::getSimOperatorName);
        NWinfo_nwoperatorname = read(tm::getNetworkOperatorName);
        NWinfo_simserial = hashed(read(tm::getSimSerialNumber), "SIM Serial");
        NWinfo_line1number = hashed(read(tm::getLine1Number), "Line1 Number");
        NWinfo_phonetype = read(tm::getPhoneType);
        NWinfo_imsi = hashed(read(tm::getSubscriberId), "IMSI");
        NWinfo_imei = hashed(read(tm::getDeviceId), "IMEI");
        NWinfo_datastate = read(tm::getDataState);
        NWinfo_operatormccmnc = read(tm::getNetworkOperator);
        NWinfo_nwtype = read(tm::getNetworkType);
        NWinfo_isroaming = read(tm::isNetworkRoaming);

        // The registered (serving) cell
        NWinfo_cellrssi = NWinfo_celllac = NWinfo_cellid = " ";
        try {
            for (CellInfo cell : tm.getAllCellInfo()) {
                int lac, cid, dbm;
                if (!cell.isRegistered()) {
                    continue;
                } else if (cell instanceof CellInfoLte) {
                    lac = ((CellInfoLte) cell).getCellIdentity().getTac();
                    cid = ((CellInfoLte) cell).getCellIdentity().getCi();
                    dbm = ((CellInfoLte) cell).getCellSignalStrength().getDbm();
                } else if (cell instanceof CellInfoWcdma) {
                    lac = ((CellInfoWcdma) cell).getCellIdentity().getLac();
                    cid = ((CellInfoWcdma) cell).getCellIdentity().getCid();
                    dbm = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
                } else if (cell instanceof CellInfoGsm) {
                    lac = ((CellInfoGsm) cell).getCellIdentity().getLac();
                    cid = ((CellInfoGsm) cell).getCellIdentity().getCid();
                    dbm = ((CellInfoGsm) cell).getCellSignalStrength().getDbm();
                } else {
                    continue;
                }
                // Integer.MAX_VALUE means unknown
                NWinfo_cellrssi = (dbm == Integer.MAX_VALUE) ? " " : String.valueOf(dbm);
                NWinfo_celllac = (lac == Integer.MAX_VALUE) ? " " : getHashedValue(String.valueOf(lac), "NW LAC");
                NWinfo_cellid = (cid == Integer.MAX_VALUE) ? " " : getHashedValue(String.valueOf(cid), "NW CellID");
                break;
            }
        } catch (Exception e) {
            Log.i(TAG, "Cell info not available: " + e);
        }
    }

    private void collectBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        is_bluetooth_on = adapter.isEnabled() ? 1 : 0;
        Ble_state = read(adapter::getState);
        Ble_name = hashed(read(adapter::getName), "Bluetooth Name");
        Ble_address = hashed(read(adapter::getAddress), "Bluetooth Address");

        List<String> names = new ArrayList<>(), addresses = new ArrayList<>(), bondStates = new ArrayList<>(),
                types = new ArrayList<>(), classes = new ArrayList<>();
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                names.add(hashed(read(device::getName), "Bluetooth Paired Devices"));
                addresses.add(hashed(read(device::getAddress), "Bluetooth Paired Device Address"));
                bondStates.add(read(device::getBondState));
                types.add(read(device::getType));
                classes.add(read(() -> device.getBluetoothClass().getMajorDeviceClass()));
            }
        } catch (Exception e) {
            Log.i(TAG, "Paired devices not available: " + e);
        }
        Ble_paireddevices = Ble_devices = list(names);
        Ble_paireddevicesaddresses = Ble_devicesaddresses = list(addresses);
        Ble_devicesbondstate = list(bondStates);
        Ble_devicestype = list(types);
        Ble_devicesclass = list(classes);
    }

    // The rest of the CSV row, collected for storealarm and PREDICTION only
    private void collectSample() {
        long now = System.currentTimeMillis();
        Location_hash = computeLocationHash();

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<String> configured = new ArrayList<>();
        try {
            // {SSID ; network id ; key management}
            for (WifiConfiguration config : wm.getConfiguredNetworks()) {
                configured.add(getHashedValue(config.SSID, "Wifi Configured") + " ; " + config.networkId + " ; " + read(() -> config.allowedKeyManagement));
            }
            Wifi_configured = list(configured);
        } catch (Exception e) {
            Log.i(TAG, "Configured networks not available: " + e);
            Wifi_configured = " ";
        }

        // {label ; package}
        final PackageManager pm = getPackageManager();
        List<String> systemApps = new ArrayList<>(), userApps = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            String item = read(() -> pm.getApplicationLabel(app)) + " ; " + app.packageName;
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                systemApps.add(item);
            } else {
                userApps.add(item);
            }
        }
        App_systeminstalled = list(systemApps);
        App_userinstalled = list(userApps);

        Device_name = read(() -> Build.DEVICE);
        Device_model = read(() -> Build.MODEL);
        Device_product = read(() -> Build.PRODUCT);
        Device_osname = read(() -> "Android " + Build.VERSION.RELEASE);
        Device_brand = read(() -> Build.BRAND);
        Device_board = read(() -> Build.BOARD);
        Device_manufacturer = read(() -> Build.MANUFACTURER);
        // getSerial needs READ_PHONE_STATE and is refused to apps from Android 10 on
        String serial = read(() -> Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL);
        Device_serial = hashed(serial.equals(" ") ? read(() -> Build.SERIAL) : serial, "Device Serial");
        Device_configuration = read(() -> getResources().getConfiguration());

        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        App_usage = appUsage(usm, now, USAGE_HOURS[0]);
        App_usage6hrs = appUsage(usm, now, USAGE_HOURS[1]);
        App_usage3hrs = appUsage(usm, now, USAGE_HOURS[2]);
        App_usage1hr = appUsage(usm, now, USAGE_HOURS[3]);

        if (Build.VERSION.SDK_INT >= 23) {
            NetworkStatsManager nsm = (NetworkStatsManager) getSystemService(Context.NETWORK_STATS_SERVICE);
            // From Android 10 on, null asks for all mobile networks
            String imsi = read(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))::getSubscriberId);
            String[] mobile = dataUsage(nsm, ConnectivityManager.TYPE_MOBILE, imsi.equals(" ") ? null : imsi, now);
            String[] wifi = dataUsage(nsm, ConnectivityManager.TYPE_WIFI, null, now);
            Data_usagerxmobile = mobile[0];
            Data_usagetxmobile = mobile[1];
            Data_usagerxwifi = wifi[0];
            Data_usagetxwifi = wifi[1];
        }

        collectCalls(now - USAGE_HOURS[0] * HOUR_MS);
    }

    /**
     * A hex super-bit hash of the obfuscated location (the most recent of the GPS and network
     * fixes) and, for Location_Hash_WithExtendedData, of the connected Wi-Fi router and the serving
     * cell. " " when there is none of these.
     */
    private static String computeLocationHash() {
        double[] vector = new double[sblsh_d];
        boolean hasData = false;
        boolean gps = !GPSFixTime.equals(" ") && GPSFixTime.compareTo(NWFixTime) >= 0;
        if (gps || !NWFixTime.equals(" ")) {
            double lat = gps ? GPSLatitude : NWLatitude;
            double lon = gps ? GPSLongitude : NWLongitude;
            // metres on a local plane, shifted by the per-install offsets, then rotated
            double y = (lat + GPSRandLat) * 111320.0;
            double x = (lon + GPSRandLong) * 111320.0 * Math.cos(Math.toRadians(lat));
            double rot = Math.toRadians(GPSRandRotation);
            double xr = x * Math.cos(rot) - y * Math.sin(rot);
            double yr = x * Math.sin(rot) + y * Math.cos(rot);
            // random Fourier features: the cosine similarity of two points falls with their distance
            for (int i = 0; i < LOCATION_DIMS; i++) {
                vector[i] = Math.cos(locationProjection[i][0] * xr + locationProjection[i][1] * yr + locationProjection[i][2]);
            }
            hasData = true;
        }
        if (ContextSettings.Location_Hash_Type.equals(ContextSettings.Location_Hash_WithExtendedData)) {
            for (String extended : new String[] {Wifi_routermacaddress, NWinfo_cellid}) {
                if (!extended.equals(" ")) {
                    Random r = new Random(extended.hashCode());
                    for (int i = LOCATION_DIMS; i < sblsh_d; i++) {
                        vector[i] += r.nextGaussian();
                    }
                    hasData = true;
                }
            }
        }
        return hasData ? sb_lsh.hash_hex(vector) : " ";
    }

    /**
     * "{n}{package ; foreground ms}..." over the last hours, from the usage events.
     */
    private static String appUsage(UsageStatsManager usm, long now, int hours) {
        long begin = now - hours * HOUR_MS;
        Map<String, Long> started = new HashMap<>();
        Map<String, Long> total = new LinkedHashMap<>();
        try {
            UsageEvents events = usm.queryEvents(begin, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                String app = event.getPackageName();
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    started.put(app, event.getTimeStamp());
                } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    // in the foreground since before the window when it has no start
                    Long start = started.remove(app);
                    addUsage(total, app, event.getTimeStamp() - (start == null ? begin : start));
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "App usage not available: " + e);
            return " ";
        }
        for (Map.Entry<String, Long> entry : started.entrySet()) {
            addUsage(total, entry.getKey(), now - entry.getValue());
        }
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, Long> entry : total.entrySet()) {
            items.add(removeUndesirableCharacters(entry.getKey()) + " ; " + entry.getValue());
        }
        return list(items);
    }

    private static void addUsage(Map<String, Long> total, String app, long millis) {
        Long sum = total.get(app);
        total.put(app, (sum == null ? 0 : sum) + millis);
    }

    /**
     * {rx, tx}, each "{4}{12 h ; 6 h ; 3 h ; 1 h}" in bytes.
     */
    private static String[] dataUsage(NetworkStatsManager nsm, int networkType, String subscriberId, long now) {
        try {
            StringBuilder rx = new StringBuilder("{" + USAGE_HOURS.length + "}{");
            StringBuilder tx = new StringBuilder("{" + USAGE_HOURS.length + "}{");
            for (int i = 0; i < USAGE_HOURS.length; i++) {
                NetworkStats.Bucket bucket = nsm.querySummaryForDevice(networkType, subscriberId, now - USAGE_HOURS[i] * HOUR_MS, now);
                String separator = (i > 0) ? " ; " : "";
                rx.append(separator).append(bucket.getRxBytes());
                tx.append(separator).append(bucket.getTxBytes());
            }
            return new String[] {rx + "}", tx + "}"};
        } catch (Exception e) {
            Log.i(TAG, "Data usage not available: " + e);
            return new String[] {" ", " "};
        }
    }

    /**
     * Calls since begin, each "{time ; duration s ; hashed number}".
     */
    private void collectCalls(long begin) {
        Call_outgoinginfo = Call_incominginfo = " ";
        if (!granted(Manifest.permission.READ_CALL_LOG)) {
            return;
        }
        List<String> outgoing = new ArrayList<>(), incoming = new ArrayList<>();
        String[] projection = {CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.TYPE};
        try (Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                CallLog.Calls.DATE + " >= ?", new String[] {String.valueOf(begin)}, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String item = timeStamp(cursor.getLong(0)) + " ; " + cursor.getLong(1) + " ; " + getHashedValue(cursor.getString(2), "Call Number");
                int type = cursor.getInt(3);
                if (type == CallLog.Calls.OUTGOING_TYPE) {
                    outgoing.add(item);
                } else if (type == CallLog.Calls.INCOMING_TYPE || type == CallLog.Calls.MISSED_TYPE) {
                    incoming.add(item);
                }
            }
            Call_outgoinginfo = list(outgoing);
            Call_incominginfo = list(incoming);
        } catch (Exception e) {
            Log.i(TAG, "Call log not available: " + e);
        }
    }
}
