/*
 * Displays a live readout of the values gathered by SensorCollectDataService and asks for the
 * runtime permissions that collection needs. onCreate binds every row TextView into per-section
 * arrays and fills them with white headings and placeholders. onResume registers a local receiver
 * for a data-ready action and a permission action, starts the service with a display-start action,
 * and begins a Handler loop that sends a display-alarm action every 2500 ms. When data-ready
 * arrives, the receiver reads the service's static fields directly and formats them into the rows;
 * when the permission action arrives, it starts a batched permission request. onPause undoes these
 * steps: it unregisters the receiver, stops the loop, then sends display-stop.
 */
package com.belvalix.SenseIDStudy;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen with no state of its own beyond view references and the refresh loop. All sensor,
 * network and radio values live in SensorCollectDataService static fields and are copied into the
 * views only when the data-ready broadcast is received.
 */
public class ViewSensorDataActivity extends AppCompatActivity {
    /**
     * Created in onCreate on the main thread, so it is bound to the main looper. runnableCode
     * therefore runs on the UI thread, and removeCallbacks in onPause can find the pending post.
     */
    Handler handler;
    /**
     * Slot 0 of every array is the section heading and later slots are value rows. The 14 location
     * slots hold two blocks of seven: a GPS heading with six values (0 to 6) and a network heading
     * with six values (7 to 13).
     */
    private TextView[] viewLocation = new TextView[14];
    /**
     * Each five-slot vector array has the layout heading, x, y, z, m. The receiver writes slots 1
     * to 4 and only recolours slot 0.
     */
    private TextView[] viewAccelerometer = new TextView[5];
    private TextView[] viewGravity = new TextView[5];
    private TextView[] viewLinearAccel = new TextView[5];
    private TextView[] viewGyroscope = new TextView[5];
    /**
     * Each two-slot scalar array is a heading plus one value row, written at index 1 by the
     * receiver.
     */
    private TextView[] viewLight = new TextView[2];
    private TextView[] viewMagneticField = new TextView[5];
    private TextView[] viewOrientation = new TextView[5];
    private TextView[] viewProximity = new TextView[2];
    private TextView[] viewPressure = new TextView[2];
    private TextView[] viewSoundLevel = new TextView[2];
    private TextView[] viewAmbientTemp = new TextView[2];
    private TextView[] viewDeviceTemp = new TextView[2];
    private TextView[] viewRelativeHumidity = new TextView[2];
    private TextView[] viewRotationVector = new TextView[5];
    /**
     * onCreate binds indices 0 to 18 only, so slots 19 and 20 stay null. A new Wi-Fi row needs a
     * findViewById here before resetTextViews or the receiver can touch that index.
     */
    private TextView[] viewWifiInfo = new TextView[21];
    /**
     * All 17 slots are bound. The receiver refreshes indices 1 to 15, so index 16 keeps the label
     * that resetTextViews wrote.
     */
    private TextView[] viewGSMNWInfo = new TextView[17];
    /**
     * onCreate binds indices 0 to 8; index 9 stays null and is never dereferenced.
     */
    private TextView[] viewBluetoothInfo = new TextView[10];
    /**
     * A one-element array, which keeps the same indexed access style as the other sections.
     */
    private TextView[] viewTimeStamp = new TextView[1];

    /**
     * Binds every row and then writes the initial text. The layout must be inflated before any
     * lookup, and every lookup must finish before resetTextViews runs, because that method
     * dereferences each bound slot.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls the superclass first, as AppCompatActivity requires, before the content view is
        // set.
        super.onCreate(savedInstanceState);
        // Inflates the layout that holds every R.id used below; without it each findViewById
        // returns null.
        setContentView(R.layout.activity_view_sensor_data);

        // Must exist before onResume posts runnableCode. onCreate always runs before the first
        // onResume, so scheduleSensorReadHandler never sees a null handler.
        handler = new Handler();
        // Each lookup is cast to TextView. An id missing from the layout gives null here and a
        // NullPointerException later in resetTextViews, not at this line.
        viewLocation[0] = (TextView) findViewById(R.id.textViewLocation);
        viewLocation[1] = (TextView) findViewById(R.id.textViewLocation1);
        viewLocation[2] = (TextView) findViewById(R.id.textViewLocation2);
        viewLocation[3] = (TextView) findViewById(R.id.textViewLocation3);
        viewLocation[4] = (TextView) findViewById(R.id.textViewLocation4);
        viewLocation[5] = (TextView) findViewById(R.id.textViewLocation5);
        viewLocation[6] = (TextView) findViewById(R.id.textViewLocation6);
        viewLocation[7] = (TextView) findViewById(R.id.textViewLocation7);
        viewLocation[8] = (TextView) findViewById(R.id.textViewLocation8);
        viewLocation[9] = (TextView) findViewById(R.id.textViewLocation9);
        viewLocation[10] = (TextView) findViewById(R.id.textViewLocation10);
        viewLocation[11] = (TextView) findViewById(R.id.textViewLocation11);
        viewLocation[12] = (TextView) findViewById(R.id.textViewLocation12);
        viewLocation[13] = (TextView) findViewById(R.id.textViewLocation13);

        viewAccelerometer[0] = (TextView) findViewById(R.id.textViewAccel);
        viewAccelerometer[1] = (TextView) findViewById(R.id.textViewAccel1);
        viewAccelerometer[2] = (TextView) findViewById(R.id.textViewAccel2);
        viewAccelerometer[3] = (TextView) findViewById(R.id.textViewAccel3);
        viewAccelerometer[4] = (TextView) findViewById(R.id.textViewAccel4);

        viewGravity[0] = (TextView) findViewById(R.id.textViewGravity);
        viewGravity[1] = (TextView) findViewById(R.id.textViewGravity1);
        viewGravity[2] = (TextView) findViewById(R.id.textViewGravity2);
        viewGravity[3] = (TextView) findViewById(R.id.textViewGravity3);
        viewGravity[4] = (TextView) findViewById(R.id.textViewGravity4);

        viewLinearAccel[0] = (TextView) findViewById(R.id.textViewLinearAccel);
        viewLinearAccel[1] = (TextView) findViewById(R.id.textViewLinearAccel1);
        viewLinearAccel[2] = (TextView) findViewById(R.id.textViewLinearAccel2);
        viewLinearAccel[3] = (TextView) findViewById(R.id.textViewLinearAccel3);
        viewLinearAccel[4] = (TextView) findViewById(R.id.textViewLinearAccel4);

        viewGyroscope[0] = (TextView) findViewById(R.id.textViewGyroscope);
        viewGyroscope[1] = (TextView) findViewById(R.id.textViewGyroscope1);
        viewGyroscope[2] = (TextView) findViewById(R.id.textViewGyroscope2);
        viewGyroscope[3] = (TextView) findViewById(R.id.textViewGyroscope3);
        viewGyroscope[4] = (TextView) findViewById(R.id.textViewGyroscope4);

        viewLight[0] = (TextView) findViewById(R.id.textViewLight);
        viewLight[1] = (TextView) findViewById(R.id.textViewLight1);

        viewMagneticField[0] = (TextView) findViewById(R.id.textViewMagneticField);
        viewMagneticField[1] = (TextView) findViewById(R.id.textViewMagneticField1);
        viewMagneticField[2] = (TextView) findViewById(R.id.textViewMagneticField2);
        viewMagneticField[3] = (TextView) findViewById(R.id.textViewMagneticField3);
        viewMagneticField[4] = (TextView) findViewById(R.id.textViewMagneticField4);

        viewOrientation[0] = (TextView) findViewById(R.id.textViewOrientation);
        viewOrientation[1] = (TextView) findViewById(R.id.textViewOrientation1);
        viewOrientation[2] = (TextView) findViewById(R.id.textViewOrientation2);
        viewOrientation[3] = (TextView) findViewById(R.id.textViewOrientation3);
        viewOrientation[4] = (TextView) findViewById(R.id.textViewOrientation4);

        viewProximity[0] = (TextView) findViewById(R.id.textViewProximity);
        viewProximity[1] = (TextView) findViewById(R.id.textViewProximity1);

        viewPressure[0] = (TextView) findViewById(R.id.textViewPressure);
        viewPressure[1] = (TextView) findViewById(R.id.textViewPressure1);

        viewSoundLevel[0] = (TextView) findViewById(R.id.textViewSoundLevel);
        viewSoundLevel[1] = (TextView) findViewById(R.id.textViewSoundLevel1);

        viewAmbientTemp[0] = (TextView) findViewById(R.id.textViewAmbientTemp);
        viewAmbientTemp[1] = (TextView) findViewById(R.id.textViewAmbientTemp1);

        viewDeviceTemp[0] = (TextView) findViewById(R.id.textViewDeviceTemp);
        viewDeviceTemp[1] = (TextView) findViewById(R.id.textViewDeviceTemp1);

        viewRelativeHumidity[0] = (TextView) findViewById(R.id.textViewRelativeHumidity);
        viewRelativeHumidity[1] = (TextView) findViewById(R.id.textViewRelativeHumidity1);

        viewRotationVector[0] = (TextView) findViewById(R.id.textViewRotationVector);
        viewRotationVector[1] = (TextView) findViewById(R.id.textViewRotationVector1);
        viewRotationVector[2] = (TextView) findViewById(R.id.textViewRotationVector2);
        viewRotationVector[3] = (TextView) findViewById(R.id.textViewRotationVector3);
        viewRotationVector[4] = (TextView) findViewById(R.id.textViewRotationVector4);

        // Wi-Fi rows use different id names from the sensor rows, so the order here decides which
        // slot each label and value lands in. Slots 14 to 18 hold the scan-result lists.
        viewWifiInfo[0] = (TextView) findViewById(R.id.textViewWifiInfo);
        viewWifiInfo[1] = (TextView) findViewById(R.id.textViewWifistate);
        viewWifiInfo[2] = (TextView) findViewById(R.id.textViewWifiPhoneMac);
        viewWifiInfo[3] = (TextView) findViewById(R.id.textViewWifiRouterMac);
        viewWifiInfo[4] = (TextView) findViewById(R.id.textViewWifiSSID);
        viewWifiInfo[5] = (TextView) findViewById(R.id.textViewWifiIPAddress);
        viewWifiInfo[6] = (TextView) findViewById(R.id.textViewWifiNetworkID);
        viewWifiInfo[7] = (TextView) findViewById(R.id.textViewWifiRSSI);
        viewWifiInfo[8] = (TextView) findViewById(R.id.textViewWifiLinkSpeed);
        viewWifiInfo[9] = (TextView) findViewById(R.id.textViewWifiFreq);
        viewWifiInfo[10] = (TextView) findViewById(R.id.textViewWifiGateway);
        viewWifiInfo[11] = (TextView) findViewById(R.id.textViewWifiDNS1);
        viewWifiInfo[12] = (TextView) findViewById(R.id.textViewWifiDNS2);
        viewWifiInfo[13] = (TextView) findViewById(R.id.textViewWifiServerAddress);
        viewWifiInfo[14] = (TextView) findViewById(R.id.textViewWifiapnlist);
        viewWifiInfo[15] = (TextView) findViewById(R.id.textViewWifiapnbssids);
        viewWifiInfo[16] = (TextView) findViewById(R.id.textViewWifiapnlevels);
        viewWifiInfo[17] = (TextView) findViewById(R.id.textViewWifiapnfreq);
        viewWifiInfo[18] = (TextView) findViewById(R.id.textViewWifiapncapabilities);

        // Slot order must match both resetTextViews and the receiver, which address these rows by
        // index only.
        viewGSMNWInfo[0] = (TextView) findViewById(R.id.textViewNWinfo);
        viewGSMNWInfo[1] = (TextView) findViewById(R.id.textViewNWinfoSIMstate);
        viewGSMNWInfo[2] = (TextView) findViewById(R.id.textViewNWinfoSIMoperator);
        viewGSMNWInfo[3] = (TextView) findViewById(R.id.textViewNWinfoNWoperator);
        viewGSMNWInfo[4] = (TextView) findViewById(R.id.textViewNWinfoSIMSerial);
        viewGSMNWInfo[5] = (TextView) findViewById(R.id.textViewNWinfoSIMlinenumber);
        viewGSMNWInfo[6] = (TextView) findViewById(R.id.textViewNWinfoSIMphonetype);
        viewGSMNWInfo[7] = (TextView) findViewById(R.id.textViewNWInfoIMSI);
        viewGSMNWInfo[8] = (TextView) findViewById(R.id.textViewNWInfoIMEI);
        viewGSMNWInfo[9] = (TextView) findViewById(R.id.textViewNWInfoDataState);
        viewGSMNWInfo[10] = (TextView) findViewById(R.id.textViewNWInfoMCCMNC);
        viewGSMNWInfo[11] = (TextView) findViewById(R.id.textViewNWInfoNWType);
        viewGSMNWInfo[12] = (TextView) findViewById(R.id.textViewNWInfoIsRoaming);
        viewGSMNWInfo[13] = (TextView) findViewById(R.id.textViewNWInfoCellRSSI);
        viewGSMNWInfo[14] = (TextView) findViewById(R.id.textViewNWInfoLAC);
        viewGSMNWInfo[15] = (TextView) findViewById(R.id.textViewNWInfoCellID);
        viewGSMNWInfo[16] = (TextView) findViewById(R.id.textViewNWInfoLTEPCI);

        // Slot 0 is the Bluetooth heading, slots 1 to 3 describe the local adapter, and slots 4 to
        // 8 hold the nearby-device lists.
        viewBluetoothInfo[0] = (TextView) findViewById(R.id.textViewBLE);
        viewBluetoothInfo[1] = (TextView) findViewById(R.id.textViewBLEname);
        viewBluetoothInfo[2] = (TextView) findViewById(R.id.textViewBLEaddress);
        viewBluetoothInfo[3] = (TextView) findViewById(R.id.textViewBLEstate);
        viewBluetoothInfo[4] = (TextView) findViewById(R.id.textViewBLEdevices);
        viewBluetoothInfo[5] = (TextView) findViewById(R.id.textViewBLEdeviceaddresses);
        viewBluetoothInfo[6] = (TextView) findViewById(R.id.textViewBLEbondstate);
        viewBluetoothInfo[7] = (TextView) findViewById(R.id.textViewBLEdevicetype);
        viewBluetoothInfo[8] = (TextView) findViewById(R.id.textViewBLEdeviceclass);

        viewTimeStamp[0] = (TextView) findViewById(R.id.textViewTimeStamp);

        // Runs last, once every array slot it touches has been bound.
        resetTextViews();
    }

    /**
     * Writes the starting text and white colour for every bound row. It is called only from
     * onCreate. The receiver only ever turns rows grey and never back to white, so a section
     * greyed once stays grey until the activity is recreated and this runs again.
     */
    private void resetTextViews() {
        // GPS block: heading at 0, then latitude, longitude, altitude, speed, accuracy and fix
        // time in slots 1 to 6, each showing NA until the first data-ready broadcast.
        viewLocation[0].setText("Location GPS ");
        viewLocation[0].setTextColor(Color.WHITE);
        viewLocation[1].setText("Latitude: NA");
        viewLocation[1].setTextColor(Color.WHITE);
        viewLocation[2].setText("Longitude: NA");
        viewLocation[2].setTextColor(Color.WHITE);
        viewLocation[3].setText("Altitude: NA");
        viewLocation[3].setTextColor(Color.WHITE);
        viewLocation[4].setText("Speed: NA");
        viewLocation[4].setTextColor(Color.WHITE);
        viewLocation[5].setText("Accuracy: NA");
        viewLocation[5].setTextColor(Color.WHITE);
        viewLocation[6].setText("Fix time: NA");
        viewLocation[6].setTextColor(Color.WHITE);

        // Network-location block with the same six value rows as the GPS block, shifted by seven
        // (slots 7 to 13).
        viewLocation[7].setText("Location NW ");
        viewLocation[7].setTextColor(Color.WHITE);
        viewLocation[8].setText("Latitude: NA");
        viewLocation[8].setTextColor(Color.WHITE);
        viewLocation[9].setText("Longitude: NA");
        viewLocation[9].setTextColor(Color.WHITE);
        viewLocation[10].setText("Altitude: NA");
        viewLocation[10].setTextColor(Color.WHITE);
        viewLocation[11].setText("Speed: NA");
        viewLocation[11].setTextColor(Color.WHITE);
        viewLocation[12].setText("Accuracy: NA");
        viewLocation[12].setTextColor(Color.WHITE);
        viewLocation[13].setText("Fix time: NA");
        viewLocation[13].setTextColor(Color.WHITE);

        // Vector sensors start with x, y, z and m placeholders in slots 1 to 4. This layout
        // repeats for gravity, linear acceleration, gyroscope, magnetic field, orientation and
        // rotation vector.
        viewAccelerometer[0].setText("Accelerometer ");
        viewAccelerometer[0].setTextColor(Color.WHITE);
        viewAccelerometer[1].setText("x: NA");
        viewAccelerometer[1].setTextColor(Color.WHITE);
        viewAccelerometer[2].setText("y: NA");
        viewAccelerometer[2].setTextColor(Color.WHITE);
        viewAccelerometer[3].setText("z: NA");
        viewAccelerometer[3].setTextColor(Color.WHITE);
        viewAccelerometer[4].setText("m: NA");
        viewAccelerometer[4].setTextColor(Color.WHITE);

        viewGravity[0].setText("Gravity ");
        viewGravity[0].setTextColor(Color.WHITE);
        viewGravity[1].setText("x: NA");
        viewGravity[1].setTextColor(Color.WHITE);
        viewGravity[2].setText("y: NA");
        viewGravity[2].setTextColor(Color.WHITE);
        viewGravity[3].setText("z: NA");
        viewGravity[3].setTextColor(Color.WHITE);
        viewGravity[4].setText("m: NA");
        viewGravity[4].setTextColor(Color.WHITE);

        viewLinearAccel[0].setText("Linear Acceleration ");
        viewLinearAccel[0].setTextColor(Color.WHITE);
        viewLinearAccel[1].setText("x: NA");
        viewLinearAccel[1].setTextColor(Color.WHITE);
        viewLinearAccel[2].setText("y: NA");
        viewLinearAccel[2].setTextColor(Color.WHITE);
        viewLinearAccel[3].setText("z: NA");
        viewLinearAccel[3].setTextColor(Color.WHITE);
        viewLinearAccel[4].setText("m: NA");
        viewLinearAccel[4].setTextColor(Color.WHITE);

        viewGyroscope[0].setText("Gyroscope ");
        viewGyroscope[0].setTextColor(Color.WHITE);
        viewGyroscope[1].setText("x: NA");
        viewGyroscope[1].setTextColor(Color.WHITE);
        viewGyroscope[2].setText("y: NA");
        viewGyroscope[2].setTextColor(Color.WHITE);
        viewGyroscope[3].setText("z: NA");
        viewGyroscope[3].setTextColor(Color.WHITE);
        viewGyroscope[4].setText("m: NA");
        viewGyroscope[4].setTextColor(Color.WHITE);

        // Scalar sensors start with a single m placeholder in slot 1.
        viewLight[0].setText("Light ");
        viewLight[0].setTextColor(Color.WHITE);
        viewLight[1].setText("m: NA");
        viewLight[1].setTextColor(Color.WHITE);

        viewMagneticField[0].setText("Magnetic field ");
        viewMagneticField[0].setTextColor(Color.WHITE);
        viewMagneticField[1].setText("x: NA");
        viewMagneticField[1].setTextColor(Color.WHITE);
        viewMagneticField[2].setText("y: NA");
        viewMagneticField[2].setTextColor(Color.WHITE);
        viewMagneticField[3].setText("z: NA");
        viewMagneticField[3].setTextColor(Color.WHITE);
        viewMagneticField[4].setText("m: NA");
        viewMagneticField[4].setTextColor(Color.WHITE);

        viewOrientation[0].setText("Orientation ");
        viewOrientation[0].setTextColor(Color.WHITE);
        viewOrientation[1].setText("x: NA");
        viewOrientation[1].setTextColor(Color.WHITE);
        viewOrientation[2].setText("y: NA");
        viewOrientation[2].setTextColor(Color.WHITE);
        viewOrientation[3].setText("z: NA");
        viewOrientation[3].setTextColor(Color.WHITE);
        viewOrientation[4].setText("m: NA");
        viewOrientation[4].setTextColor(Color.WHITE);

        viewProximity[0].setText("Proximity ");
        viewProximity[0].setTextColor(Color.WHITE);
        viewProximity[1].setText("m: NA");
        viewProximity[1].setTextColor(Color.WHITE);

        viewPressure[0].setText("Pressure ");
        viewPressure[0].setTextColor(Color.WHITE);
        viewPressure[1].setText("m: NA");
        viewPressure[1].setTextColor(Color.WHITE);

        // The sound section is written here like the other scalars. The receiver has no
        // availability check for it, so it always stays white.
        viewSoundLevel[0].setText("Sound ");
        viewSoundLevel[0].setTextColor(Color.WHITE);
        viewSoundLevel[1].setText("m: NA");
        viewSoundLevel[1].setTextColor(Color.WHITE);

        viewAmbientTemp[0].setText("Ambient Temperature ");
        viewAmbientTemp[0].setTextColor(Color.WHITE);
        viewAmbientTemp[1].setText("m: NA");
        viewAmbientTemp[1].setTextColor(Color.WHITE);

        viewDeviceTemp[0].setText("Device Temperature ");
        viewDeviceTemp[0].setTextColor(Color.WHITE);
        viewDeviceTemp[1].setText("m: NA");
        viewDeviceTemp[1].setTextColor(Color.WHITE);

        viewRelativeHumidity[0].setText("Relative Humidity ");
        viewRelativeHumidity[0].setTextColor(Color.WHITE);
        viewRelativeHumidity[1].setText("m: NA");
        viewRelativeHumidity[1].setTextColor(Color.WHITE);

        viewRotationVector[0].setText("Rotation Vector ");
        viewRotationVector[0].setTextColor(Color.WHITE);
        viewRotationVector[1].setText("x: NA");
        viewRotationVector[1].setTextColor(Color.WHITE);
        viewRotationVector[2].setText("y: NA");
        viewRotationVector[2].setTextColor(Color.WHITE);
        viewRotationVector[3].setText("z: NA");
        viewRotationVector[3].setTextColor(Color.WHITE);
        viewRotationVector[4].setText("m: NA");
        viewRotationVector[4].setTextColor(Color.WHITE);

        // Wi-Fi, network and Bluetooth rows start as bare labels without NA, because the receiver
        // replaces the whole string through formatted resources.
        viewWifiInfo[0].setText("WIFI Info ");
        viewWifiInfo[0].setTextColor(Color.WHITE);
        viewWifiInfo[1].setText("state: ");
        viewWifiInfo[1].setTextColor(Color.WHITE);
        viewWifiInfo[2].setText("Phone MAC: ");
        viewWifiInfo[2].setTextColor(Color.WHITE);
        viewWifiInfo[3].setText("Router MAC: ");
        viewWifiInfo[3].setTextColor(Color.WHITE);
        viewWifiInfo[4].setText("SSID: ");
        viewWifiInfo[4].setTextColor(Color.WHITE);
        viewWifiInfo[5].setText("IP: ");
        viewWifiInfo[5].setTextColor(Color.WHITE);
        viewWifiInfo[6].setText("NW ID: ");
        viewWifiInfo[6].setTextColor(Color.WHITE);
        viewWifiInfo[7].setText("RSSI: ");
        viewWifiInfo[7].setTextColor(Color.WHITE);
        viewWifiInfo[8].setText("Speed: ");
        viewWifiInfo[8].setTextColor(Color.WHITE);
        viewWifiInfo[9].setText("Freq: ");
        viewWifiInfo[9].setTextColor(Color.WHITE);
        viewWifiInfo[10].setText("Gateway: ");
        viewWifiInfo[10].setTextColor(Color.WHITE);
        viewWifiInfo[11].setText("DNS1: ");
        viewWifiInfo[11].setTextColor(Color.WHITE);
        viewWifiInfo[12].setText("DNS2: ");
        viewWifiInfo[12].setTextColor(Color.WHITE);
        viewWifiInfo[13].setText("ServerAddress: ");
        viewWifiInfo[13].setTextColor(Color.WHITE);
        viewWifiInfo[14].setText("APNs: ");
        viewWifiInfo[14].setTextColor(Color.WHITE);
        viewWifiInfo[15].setText("BSSIDs: ");
        viewWifiInfo[15].setTextColor(Color.WHITE);
        viewWifiInfo[16].setText("Levels: ");
        viewWifiInfo[16].setTextColor(Color.WHITE);
        viewWifiInfo[17].setText("Freqs: ");
        viewWifiInfo[17].setTextColor(Color.WHITE);
        viewWifiInfo[18].setText("Caps: ");
        viewWifiInfo[18].setTextColor(Color.WHITE);

        // Labels for slots 0 to 16. The receiver later overwrites only slots 1 to 15.
        viewGSMNWInfo[0].setText("NW Info ");
        viewGSMNWInfo[0].setTextColor(Color.WHITE);
        viewGSMNWInfo[1].setText("SIM State: ");
        viewGSMNWInfo[1].setTextColor(Color.WHITE);
        viewGSMNWInfo[2].setText("SIM operator: ");
        viewGSMNWInfo[2].setTextColor(Color.WHITE);
        viewGSMNWInfo[3].setText("NW operator: ");
        viewGSMNWInfo[3].setTextColor(Color.WHITE);
        viewGSMNWInfo[4].setText("SIM Serial: ");
        viewGSMNWInfo[4].setTextColor(Color.WHITE);
        viewGSMNWInfo[5].setText("SIM Line Number: ");
        viewGSMNWInfo[5].setTextColor(Color.WHITE);
        viewGSMNWInfo[6].setText("Phone Type: ");
        viewGSMNWInfo[6].setTextColor(Color.WHITE);
        viewGSMNWInfo[7].setText("IMSI: ");
        viewGSMNWInfo[7].setTextColor(Color.WHITE);
        viewGSMNWInfo[8].setText("IMEI: ");
        viewGSMNWInfo[8].setTextColor(Color.WHITE);
        viewGSMNWInfo[9].setText("Data Connection: ");
        viewGSMNWInfo[9].setTextColor(Color.WHITE);
        viewGSMNWInfo[10].setText("MCCMNC: ");
        viewGSMNWInfo[10].setTextColor(Color.WHITE);
        viewGSMNWInfo[11].setText("NW Type: ");
        viewGSMNWInfo[11].setTextColor(Color.WHITE);
        viewGSMNWInfo[12].setText("Roaming: ");
        viewGSMNWInfo[12].setTextColor(Color.WHITE);
        viewGSMNWInfo[13].setText("Signal: ");
        viewGSMNWInfo[13].setTextColor(Color.WHITE);
        viewGSMNWInfo[14].setText("LAC: ");
        viewGSMNWInfo[14].setTextColor(Color.WHITE);
        viewGSMNWInfo[15].setText("CELL ID: ");
        viewGSMNWInfo[15].setTextColor(Color.WHITE);
        viewGSMNWInfo[16].setText("PCI ID: ");
        viewGSMNWInfo[16].setTextColor(Color.WHITE);

        // Labels for slots 0 to 8, matching the bindings in onCreate.
        viewBluetoothInfo[0].setText("Bluetooth Info ");
        viewBluetoothInfo[0].setTextColor(Color.WHITE);
        viewBluetoothInfo[1].setText("Name: ");
        viewBluetoothInfo[1].setTextColor(Color.WHITE);
        viewBluetoothInfo[2].setText("Address: ");
        viewBluetoothInfo[2].setTextColor(Color.WHITE);
        viewBluetoothInfo[3].setText("State: ");
        viewBluetoothInfo[3].setTextColor(Color.WHITE);
        viewBluetoothInfo[4].setText("Nearby devices: ");
        viewBluetoothInfo[4].setTextColor(Color.WHITE);
        viewBluetoothInfo[5].setText("Addresses: ");
        viewBluetoothInfo[5].setTextColor(Color.WHITE);
        viewBluetoothInfo[6].setText("States: ");
        viewBluetoothInfo[6].setTextColor(Color.WHITE);
        viewBluetoothInfo[7].setText("Type: ");
        viewBluetoothInfo[7].setTextColor(Color.WHITE);
        viewBluetoothInfo[8].setText("Class: ");
        viewBluetoothInfo[8].setTextColor(Color.WHITE);

        // The timestamp row starts as a label and later shows
        // SensorCollectDataService.SensorTimeStamp on each data-ready broadcast.
        viewTimeStamp[0].setText("Time Stamp: ");
        viewTimeStamp[0].setTextColor(Color.WHITE);
    }

    /**
     * A self-reposting loop. Each run asks the service for a refresh and then queues itself again,
     * so the delay counts from the end of one run to the start of the next. The loop keeps going
     * until cancelSensorReadHandler removes the pending post in onPause.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // Sends the display-alarm action through startService. Its arrival is all that happens
            // here; the rows change only when the service's data-ready broadcast reaches
            // sensorDataReceiver.
            dataViewSensorDataCollectionService();
            // Example: with the first post made in onResume at time 0, refresh requests go out at
            // about 0, 2500 and 5000 ms. Handler timing is approximate and follows the main
            // looper.
            handler.postDelayed(runnableCode, 2500);
        }
    };

    /**
     * Registered through LocalBroadcastManager, which delivers on the main thread. That is why
     * onReceive can call setText and Toast directly without posting to the UI thread.
     */
    private BroadcastReceiver sensorDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a null intent; nothing is updated in that case.
            if (intent != null) {
                // Only two actions are handled below, and any other action is ignored.
                final String action = intent.getAction();

                // The literal is the receiver of equals, so a null action falls through without
                // throwing. This string must match the action the service broadcasts and the one
                // added to the IntentFilter in onResume.
                if ("com.vasco.contextauthenticator.action.DATAREADY".equals(action)) {
                    // getString(resId, arg) formats the static field into the resource text. Each
                    // resource's format specifier must suit that field's type, or String.format
                    // throws IllegalFormatConversionException at runtime.
                    viewLocation[1].setText(getString(R.string.GPSLatitude, SensorCollectDataService.GPSLatitude));
                    viewLocation[2].setText(getString(R.string.GPSLongitude, SensorCollectDataService.GPSLongitude));
                    viewLocation[3].setText(getString(R.string.GPSAltitude, SensorCollectDataService.GPSAltitude));
                    viewLocation[4].setText(getString(R.string.GPSSpeed, SensorCollectDataService.GPSSpeed));
                    viewLocation[5].setText(getString(R.string.GPSAccuracy, SensorCollectDataService.GPSAccuracy));
                    viewLocation[6].setText(getString(R.string.GPSFixTime, SensorCollectDataService.GPSFixTime));
                    viewLocation[8].setText(getString(R.string.NWLatitude, SensorCollectDataService.NWLatitude));
                    viewLocation[9].setText(getString(R.string.NWLongitude, SensorCollectDataService.NWLongitude));
                    viewLocation[10].setText(getString(R.string.NWAltitude, SensorCollectDataService.NWAltitude));
                    viewLocation[11].setText(getString(R.string.NWSpeed, SensorCollectDataService.NWSpeed));
                    viewLocation[12].setText(getString(R.string.NWAccuracy, SensorCollectDataService.NWAccuracy));
                    viewLocation[13].setText(getString(R.string.NWFixTime, SensorCollectDataService.NWFixTime));

                    // Sensors that are not available are greyed out
                    if(SensorCollectDataService.is_accel_available==0) {
                        // 0xFF808080 is an ARGB colour with full alpha. It is applied to the
                        // heading and every value row whenever the service reports the
                        // availability flag as 0.
                        viewAccelerometer[0].setTextColor(0xFF808080);
                        viewAccelerometer[1].setTextColor(0xFF808080);
                        viewAccelerometer[2].setTextColor(0xFF808080);
                        viewAccelerometer[3].setTextColor(0xFF808080);
                        viewAccelerometer[4].setTextColor(0xFF808080);
                    }
                    // Values are still written for greyed sections, so an absent sensor shows
                    // whatever the service holds in its static field.
                    viewAccelerometer[1].setText(getString(R.string.AccelX, SensorCollectDataService.accelerometerDataX));
                    viewAccelerometer[2].setText(getString(R.string.AccelY, SensorCollectDataService.accelerometerDataY));
                    viewAccelerometer[3].setText(getString(R.string.AccelZ, SensorCollectDataService.accelerometerDataZ));
                    viewAccelerometer[4].setText(getString(R.string.AccelM, SensorCollectDataService.accelerometerDataM));

                    // Same rule as the accelerometer block: a flag of exactly 0 greys the section,
                    // and any other value leaves the current colour unchanged.
                    if(SensorCollectDataService.is_gravity_available==0) {
                        viewGravity[0].setTextColor(0xFF808080);
                        viewGravity[1].setTextColor(0xFF808080);
                        viewGravity[2].setTextColor(0xFF808080);
                        viewGravity[3].setTextColor(0xFF808080);
                        viewGravity[4].setTextColor(0xFF808080);
                    }
                    viewGravity[1].setText(getString(R.string.GravityX, SensorCollectDataService.gravityDataX));
                    viewGravity[2].setText(getString(R.string.GravityY, SensorCollectDataService.gravityDataY));
                    viewGravity[3].setText(getString(R.string.GravityZ, SensorCollectDataService.gravityDataZ));
                    viewGravity[4].setText(getString(R.string.GravityM, SensorCollectDataService.gravityDataM));

                    if(SensorCollectDataService.is_linearaccel_available==0) {
                        viewLinearAccel[0].setTextColor(0xFF808080);
                        viewLinearAccel[1].setTextColor(0xFF808080);
                        viewLinearAccel[2].setTextColor(0xFF808080);
                        viewLinearAccel[3].setTextColor(0xFF808080);
                        viewLinearAccel[4].setTextColor(0xFF808080);
                    }
                    viewLinearAccel[1].setText(getString(R.string.LinearAccelX, SensorCollectDataService.linearaccelerationDataX));
                    viewLinearAccel[2].setText(getString(R.string.LinearAccelY, SensorCollectDataService.linearaccelerationDataY));
                    viewLinearAccel[3].setText(getString(R.string.LinearAccelZ, SensorCollectDataService.linearaccelerationDataZ));
                    viewLinearAccel[4].setText(getString(R.string.LinearAccelM, SensorCollectDataService.linearaccelerationDataM));

                    if(SensorCollectDataService.is_gyroscope_available==0) {
                        viewGyroscope[0].setTextColor(0xFF808080);
                        viewGyroscope[1].setTextColor(0xFF808080);
                        viewGyroscope[2].setTextColor(0xFF808080);
                        viewGyroscope[3].setTextColor(0xFF808080);
                        viewGyroscope[4].setTextColor(0xFF808080);
                    }
                    viewGyroscope[1].setText(getString(R.string.GyroscopeX, SensorCollectDataService.gyroscopeDataX));
                    viewGyroscope[2].setText(getString(R.string.GyroscopeY, SensorCollectDataService.gyroscopeDataY));
                    viewGyroscope[3].setText(getString(R.string.GyroscopeZ, SensorCollectDataService.gyroscopeDataZ));
                    viewGyroscope[4].setText(getString(R.string.GyroscopeM, SensorCollectDataService.gyroscopeDataM));

                    // Scalar sections grey only slots 0 and 1, because they have no x, y, z or m
                    // rows.
                    if(SensorCollectDataService.is_light_available==0) {
                        viewLight[0].setTextColor(0xFF808080);
                        viewLight[1].setTextColor(0xFF808080);
                    }
                    viewLight[1].setText(getString(R.string.Light, SensorCollectDataService.lightData));

                    if(SensorCollectDataService.is_magneticfield_available==0) {
                        viewMagneticField[0].setTextColor(0xFF808080);
                        viewMagneticField[1].setTextColor(0xFF808080);
                        viewMagneticField[2].setTextColor(0xFF808080);
                        viewMagneticField[3].setTextColor(0xFF808080);
                        viewMagneticField[4].setTextColor(0xFF808080);
                    }
                    viewMagneticField[1].setText(getString(R.string.MagneticFieldX, SensorCollectDataService.magneticFieldDataX));
                    viewMagneticField[2].setText(getString(R.string.MagneticFieldY, SensorCollectDataService.magneticFieldDataY));
                    viewMagneticField[3].setText(getString(R.string.MagneticFieldZ, SensorCollectDataService.magneticFieldDataZ));
                    viewMagneticField[4].setText(getString(R.string.MagneticFieldM, SensorCollectDataService.magneticFieldDataM));

                    if(SensorCollectDataService.is_orientation_available==0) {
                        viewOrientation[0].setTextColor(0xFF808080);
                        viewOrientation[1].setTextColor(0xFF808080);
                        viewOrientation[2].setTextColor(0xFF808080);
                        viewOrientation[3].setTextColor(0xFF808080);
                        viewOrientation[4].setTextColor(0xFF808080);
                    }
                    viewOrientation[1].setText(getString(R.string.OrientationX, SensorCollectDataService.orientationDataX));
                    viewOrientation[2].setText(getString(R.string.OrientationY, SensorCollectDataService.orientationDataY));
                    viewOrientation[3].setText(getString(R.string.OrientationZ, SensorCollectDataService.orientationDataZ));
                    viewOrientation[4].setText(getString(R.string.OrientationM, SensorCollectDataService.orientationDataM));

                    if(SensorCollectDataService.is_proximity_available==0) {
                        viewProximity[0].setTextColor(0xFF808080);
                        viewProximity[1].setTextColor(0xFF808080);
                    }
                    viewProximity[1].setText(getString(R.string.Proximity, SensorCollectDataService.proximityData));

                    if(SensorCollectDataService.is_pressure_available==0) {
                        viewPressure[0].setTextColor(0xFF808080);
                        viewPressure[1].setTextColor(0xFF808080);
                    }
                    viewPressure[1].setText(getString(R.string.Pressure, SensorCollectDataService.pressureData));

                    // Sound has no availability flag here and is written on every broadcast.
                    viewSoundLevel[1].setText(getString(R.string.Sound, SensorCollectDataService.soundData));

                    if(SensorCollectDataService.is_ambienttemp_available==0) {
                        viewAmbientTemp[0].setTextColor(0xFF808080);
                        viewAmbientTemp[1].setTextColor(0xFF808080);
                    }
                    viewAmbientTemp[1].setText(getString(R.string.ambientTemperature, SensorCollectDataService.ambientTemperatureData));

                    if(SensorCollectDataService.is_devicetemp_available==0) {
                        viewDeviceTemp[0].setTextColor(0xFF808080);
                        viewDeviceTemp[1].setTextColor(0xFF808080);
                    }
                    viewDeviceTemp[1].setText(getString(R.string.deviceTemperature, SensorCollectDataService.deviceTemperatureData));

                    if(SensorCollectDataService.is_relativehumidity_available==0) {
                        viewRelativeHumidity[0].setTextColor(0xFF808080);
                        viewRelativeHumidity[1].setTextColor(0xFF808080);
                    }
                    viewRelativeHumidity[1].setText(getString(R.string.relativeHumidity, SensorCollectDataService.relativeHumidityData));

                    if(SensorCollectDataService.is_rotationvector_available==0) {
                        viewRotationVector[0].setTextColor(0xFF808080);
                        viewRotationVector[1].setTextColor(0xFF808080);
                        viewRotationVector[2].setTextColor(0xFF808080);
                        viewRotationVector[3].setTextColor(0xFF808080);
                        viewRotationVector[4].setTextColor(0xFF808080);
                    }
                    viewRotationVector[1].setText(getString(R.string.RotationVectorX, SensorCollectDataService.rotationVectorDataX));
                    viewRotationVector[2].setText(getString(R.string.RotationVectorY, SensorCollectDataService.rotationVectorDataY));
                    viewRotationVector[3].setText(getString(R.string.RotationVectorZ, SensorCollectDataService.rotationVectorDataZ));
                    viewRotationVector[4].setText(getString(R.string.RotationVectorM, SensorCollectDataService.rotationVectorDataM));

                    // Wifi info
                    viewWifiInfo[1].setText(getString(R.string.Wifi_State, SensorCollectDataService.Wifi_state));
                    // Each Wi-Fi row is rebuilt from its own string resource, so the resource
                    // supplies the label text as well as the value.
                    viewWifiInfo[2].setText(getString(R.string.Wifi_Phonemacaddress, SensorCollectDataService.Wifi_phonemacaddress));
                    viewWifiInfo[3].setText(getString(R.string.Wifi_Routermacaddress, SensorCollectDataService.Wifi_routermacaddress));
                    viewWifiInfo[4].setText(getString(R.string.Wifi_SSID, SensorCollectDataService.Wifi_ssid));
                    viewWifiInfo[5].setText(getString(R.string.Wifi_IP, SensorCollectDataService.Wifi_IPaddress));
                    viewWifiInfo[6].setText(getString(R.string.Wifi_NWID, SensorCollectDataService.Wifi_NetworkId));
                    viewWifiInfo[7].setText(getString(R.string.Wifi_RSSI, SensorCollectDataService.Wifi_rssi));
                    viewWifiInfo[8].setText(getString(R.string.Wifi_Speed, SensorCollectDataService.Wifi_linkspeed));
                    viewWifiInfo[9].setText(getString(R.string.Wifi_Freq, SensorCollectDataService.Wifi_frequency));
                    viewWifiInfo[10].setText(getString(R.string.Wifi_Gateway, SensorCollectDataService.Wifi_gateway));
                    viewWifiInfo[11].setText(getString(R.string.Wifi_DNS1, SensorCollectDataService.Wifi_dns1));
                    viewWifiInfo[12].setText(getString(R.string.Wifi_DNS2, SensorCollectDataService.Wifi_dns2));
                    viewWifiInfo[13].setText(getString(R.string.Wifi_ServerAddress, SensorCollectDataService.Wifi_serveraddress));
                    // Slots 14 to 18 show the scan-result fields exactly as the service stores
                    // them; any joining or separators come from the service side.
                    viewWifiInfo[14].setText(getString(R.string.Wifi_apns, SensorCollectDataService.Wifi_apns));
                    viewWifiInfo[15].setText(getString(R.string.Wifi_apnbssids, SensorCollectDataService.Wifi_apnbssids));
                    viewWifiInfo[16].setText(getString(R.string.Wifi_apnlevels, SensorCollectDataService.Wifi_apnlevels));
                    viewWifiInfo[17].setText(getString(R.string.Wifi_apnfreq, SensorCollectDataService.Wifi_apnfreq));
                    viewWifiInfo[18].setText(getString(R.string.Wifi_apncapabilities, SensorCollectDataService.Wifi_apncapabilities));

                    // Network rows 1 to 15 are refreshed from the service's NWinfo fields. Slot 16
                    // is outside this range.
                    viewGSMNWInfo[1].setText(getString(R.string.NWinfo_simstate, SensorCollectDataService.NWinfo_simstate));
                    viewGSMNWInfo[2].setText(getString(R.string.NWinfo_simoperator, SensorCollectDataService.NWinfo_simoperatorname));
                    viewGSMNWInfo[3].setText(getString(R.string.NWinfo_nwoperator, SensorCollectDataService.NWinfo_nwoperatorname));
                    viewGSMNWInfo[4].setText(getString(R.string.NWinfo_simserial, SensorCollectDataService.NWinfo_simserial));
                    viewGSMNWInfo[5].setText(getString(R.string.NWinfo_line1number, SensorCollectDataService.NWinfo_line1number));
                    viewGSMNWInfo[6].setText(getString(R.string.NWinfo_phonetype, SensorCollectDataService.NWinfo_phonetype));
                    viewGSMNWInfo[7].setText(getString(R.string.NWinfo_imsi, SensorCollectDataService.NWinfo_imsi));
                    viewGSMNWInfo[8].setText(getString(R.string.NWinfo_imei, SensorCollectDataService.NWinfo_imei));
                    viewGSMNWInfo[9].setText(getString(R.string.NWinfo_datastate, SensorCollectDataService.NWinfo_datastate));
                    viewGSMNWInfo[10].setText(getString(R.string.NWinfo_operatormccmnc, SensorCollectDataService.NWinfo_operatormccmnc));
                    viewGSMNWInfo[11].setText(getString(R.string.NWinfo_nwtype, SensorCollectDataService.NWinfo_nwtype));
                    viewGSMNWInfo[12].setText(getString(R.string.NWinfo_isroaming, SensorCollectDataService.NWinfo_isroaming));
                    viewGSMNWInfo[13].setText(getString(R.string.NWinfo_cellrssi, SensorCollectDataService.NWinfo_cellrssi));
                    viewGSMNWInfo[14].setText(getString(R.string.NWinfo_celllac, SensorCollectDataService.NWinfo_celllac));
                    viewGSMNWInfo[15].setText(getString(R.string.NWinfo_cellid, SensorCollectDataService.NWinfo_cellid));

                    // Bluetooth rows 1 to 8: slots 1 to 3 show the local adapter, and slots 4 to 8
                    // show the nearby-device lists held by the service.
                    viewBluetoothInfo[1].setText(getString(R.string.Ble_name, SensorCollectDataService.Ble_name));
                    viewBluetoothInfo[2].setText(getString(R.string.Ble_address, SensorCollectDataService.Ble_address));
                    viewBluetoothInfo[3].setText(getString(R.string.Ble_state, SensorCollectDataService.Ble_state));
                    viewBluetoothInfo[4].setText(getString(R.string.Ble_devices, SensorCollectDataService.Ble_devices));
                    viewBluetoothInfo[5].setText(getString(R.string.Ble_devicesaddresses, SensorCollectDataService.Ble_devicesaddresses));
                    viewBluetoothInfo[6].setText(getString(R.string.Ble_devicesbondstate, SensorCollectDataService.Ble_devicesbondstate));
                    viewBluetoothInfo[7].setText(getString(R.string.Ble_devicestype, SensorCollectDataService.Ble_devicestype));
                    viewBluetoothInfo[8].setText(getString(R.string.Ble_devicesclass, SensorCollectDataService.Ble_devicesclass));

                    // Updated last, so the timestamp row changes together with the rest of the
                    // data from the same broadcast.
                    viewTimeStamp[0].setText(getString(R.string.TimeStamp, SensorCollectDataService.SensorTimeStamp));

                } else if ("com.vasco.contextauthenticator.action.PERMISSION".equals(action)) {
                    // permission needed
                    Toast.makeText(ViewSensorDataActivity.this, "Permission needed", Toast.LENGTH_SHORT).show();

                    // Request all possible permissions at the same time
                    requestMultiplePermissions();
                }

            }
        }
    };

    /**
     * Registers the receiver before starting the service. This ordering means a data-ready or
     * permission broadcast sent as soon as the service starts is not missed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The filter covers exactly the two actions that onReceive handles; an action removed here
        // would never reach the receiver.
        IntentFilter filter = new IntentFilter("com.vasco.contextauthenticator.action.DATAREADY");
        filter.addAction("com.vasco.contextauthenticator.action.PERMISSION");
        // Must be balanced by the unregisterReceiver in onPause, or the receiver would be
        // registered twice after the next resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorDataReceiver, filter);
        // Sends the display-start action. startService delivers a new command each time, so every
        // resume sends one.
        startSensorDataCollectionService();
        // Posts runnableCode immediately, so the first refresh request follows the start command
        // on the main looper.
        scheduleSensorReadHandler();
    }

    /**
     * Reverses onResume: stop receiving updates, stop the refresh loop, then tell the service to
     * stop displaying.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered first, so no broadcast touches the views while the activity is being
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorDataReceiver);
        // Removes the pending runnableCode post. Without this the loop would keep sending
        // display-alarm intents while the screen is not visible.
        cancelSensorReadHandler();
        // Still goes through startService. Stopping is a command carrying an action, and what the
        // service does with it is decided by SensorCollectDataService.
        stopSensorDataCollectionService();
    }

    /**
     * Each of the three service helpers builds an explicit intent to SensorCollectDataService and
     * differs only in its action string, which the service uses to tell the commands apart.
     */
    private void startSensorDataCollectionService() {
        Intent i = new Intent(this, SensorCollectDataService.class);
        i.setAction("com.vasco.contextauthenticator.action.displaystart");
        startService(i);
    }

    private void stopSensorDataCollectionService() {
        Intent i = new Intent(this, SensorCollectDataService.class);
        i.setAction("com.vasco.contextauthenticator.action.displaystop");
        startService(i);
    }

    /**
     * Called from runnableCode every tick. Each call delivers one more display-alarm command to
     * the service.
     */
    private void dataViewSensorDataCollectionService(){
        Intent i = new Intent(this, SensorCollectDataService.class);
        i.setAction("com.vasco.contextauthenticator.action.displayalarm");
        startService(i);
    }

    /**
     * Each call adds another post of the same runnable. Calling it twice without cancelling would
     * run two interleaved loops, each reposting itself, until removeCallbacks clears both.
     */
    public void scheduleSensorReadHandler() {
        handler.post(runnableCode);
    }

    /**
     * removeCallbacks removes every pending post of runnableCode on this handler. A run already
     * executing can still repost once if it is in progress on the same thread, but both run on the
     * main looper, so this call cannot interleave with it.
     */
    private void cancelSensorReadHandler() {
        handler.removeCallbacks(runnableCode);
    }

    // Setup a recurring alarm every 1 second
    public void scheduleSensorReadAlarm() {
        // Construct an intent that will execute the alarm receiver
        Intent intent = new Intent(getApplicationContext(), SensorReadingAlarmFrequency.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, SensorReadingAlarmFrequency.REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Setup periodic alarm every second from this point onwards
        long firstMillis = System.currentTimeMillis(); // first run of alarm is immediate
        // Milliseconds between alarms. It is passed as an int and widened to long by setRepeating.
        int intervalMillis = 1000;
        // The same system AlarmManager is fetched in cancelSensorReadAlarm, so both methods act on
        // one registration.
        AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP schedules against wall-clock time and wakes the device when the alarm fires.
        // From API 19 on, setRepeating is inexact, so the 1000 ms spacing is not guaranteed.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstMillis, intervalMillis, pIntent);
        // Logged under the activity name as the tag, which is also used by cancelSensorReadAlarm.
        Log.i("ViewSensorDataActivity", "Alarm registered");
    }

    // Cancels the alarm
    public void cancelSensorReadAlarm() {
        // Construct an intent that will execute the alarm receiver
        Intent intent = new Intent(getApplicationContext(), SensorReadingAlarmFrequency.class);
        // Create a PendingIntent matching the one used to schedule the alarm
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, SensorReadingAlarmFrequency.REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancel alarms
        AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // cancel matches on the same target class, request code REQUEST_CODE and Intent equality, with
        // extras ignored. That is why the PendingIntent is rebuilt exactly as in
        // scheduleSensorReadAlarm. A different request code or class on either side would leave
        // the repeating alarm running.
        alarm.cancel(pIntent);
        // Logged even when no matching alarm was registered, since AlarmManager.cancel does not
        // report whether anything was removed.
        Log.i("ViewSensorDataActivity", "Alarm cancelled");
    }

    /**
     * Builds one batch request for the five permissions the collection needs. addPermission fills
     * permissionsList with every missing permission and reports, by returning false, those for
     * which the platform advises no rationale. If any are missing, the whole batch goes out under
     * request code 6000, either after an explanatory dialog or straight away. Example: location
     * denied with no rationale advised and audio denied with rationale advised gives
     * permissionsList = [ACCESS_FINE_LOCATION, RECORD_AUDIO] and permissionsNotGranted = ["GPS"],
     * so the dialog reads "You need to grant access to GPS".
     */
    private void requestMultiplePermissions(){
        // Permissions that are not granted yet and will be requested
        List<String> permissionsList = new ArrayList<>();
        // Labels of the missing permissions for which no rationale is shown
        List<String> permissionsNotGranted = new ArrayList<>();

        // The label passed in is also the one appended here. The order of these checks sets the
        // order of names in the dialog and of permissions in the request array.
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION, "GPS",6001))
            permissionsNotGranted.add("GPS");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE, "External storage",6002))
            permissionsNotGranted.add("External storage");
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE, "Read phone state",6003))
            permissionsNotGranted.add("Read phone state");
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO, "Record audio",6004))
            permissionsNotGranted.add("Record audio");
        if (!addPermission(permissionsList, Manifest.permission.READ_CALL_LOG, "Read call log",6005))
            permissionsNotGranted.add("Read call log");

        // When all five are already granted, nothing is shown or requested.
        if (permissionsList.size() > 0) {
            // The dialog appears only when at least one missing permission has no advised
            // rationale; otherwise the system prompt opens at once.
            if (permissionsNotGranted.size() > 0) {
                // Joins the labels with ", ". For example ["GPS", "Record audio"] gives "You need
                // to grant access to GPS, Record audio".
                String message = "You need to grant access to " + permissionsNotGranted.get(0);
                for (int i = 1; i < permissionsNotGranted.size(); i++)
                    message = message + ", " + permissionsNotGranted.get(i);
                // The request is deferred to the OK button. Cancel has no listener, so choosing it
                // closes the dialog and requests nothing.
                showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the activity reference, because this inside the listener is the
                        // anonymous OnClickListener. permissionsList is captured as an effectively
                        // final local.
                        ActivityCompat.requestPermissions(ViewSensorDataActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 6000);
                    }
                });
            } else {
                // Same request as the OK path, with the array sized to the list so toArray fills
                // it in place.
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 6000);
            }
        }

    }

    /**
     * Builds and shows a two-button dialog. Only OK carries a listener, so the caller decides what
     * OK does and Cancel only dismisses.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Returns true when the permission is granted, leaving the list unchanged. Returns true when
     * it is missing but a rationale is advised, after adding it to the list. Returns false when it
     * is missing and no rationale is advised, also after adding it.
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chose not to be asked again, so both situations take the false path. The
     * permission_code argument is not read.
     */
    private boolean addPermission(List<String> permissionsList, String permission, String AccessString, int permission_code) {
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Returns false when no rationale should be shown for this permission
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        // Reached for granted permissions and for missing ones with an advised rationale.
        return true;
    }

    /**
     * Routes results by request code. Batch requests from requestMultiplePermissions come back as
     * 6000; codes 6001 to 6005 each expect a single-permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A single-permission branch: it treats the result as granted only when exactly one
            // result came back and it is PERMISSION_GRANTED, so an empty array takes the
            // not-granted path.
            case 6001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Fine location permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Fine location permission is not granted", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // The same single-result rule, for the storage permission.
            case 6002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "External storage permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "External storage permission is not granted", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // The same single-result rule, for the phone-state permission.
            case 6003: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Read phone state permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Read phone state permission is not granted", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // The same single-result rule, for the microphone permission.
            case 6004: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Microphone permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Microphone permission is not granted", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // The same single-result rule, for the call-log permission.
            case 6005: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Read call log permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Read call log permission is not granted", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // The map starts with all five permissions marked granted, and the loop then
            // overwrites the entries the user actually answered. Permissions already held, and so
            // left out of the request, still count as granted. Example: a request of
            // [RECORD_AUDIO] answered with [PERMISSION_DENIED] sets only RECORD_AUDIO to denied,
            // so the second toast is shown.
            case 6000: {
                // Keys are permission strings and values are PackageManager grant codes; the loop
                // relies on permissions and grantResults lining up index by index.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with all requested permissions
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CALL_LOG, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Every key was inserted above, so perms.get never returns null here and unboxing
                // the Integer for == cannot throw. All five must be granted for the first toast.
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                    ) {
                    // A toast is the only effect. The service is not restarted or signalled from
                    // here.
                    Toast.makeText(this, "All permissions are granted", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(this, "Some permission is denied", Toast.LENGTH_SHORT).show();
                }

                break;
            }
            default:
                // Codes this activity does not handle go to the superclass so fragments or the
                // support library can still receive their results.
                super.onRequestPermissionsResult(requestCode, permissions,grantResults);
        }
    }

}
