package com.belvalix.SenseIDStudy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.crypto.Cipher;

/**
 * While started, appends each collected context sample (DATAREADYSTORE) as one encrypted row to
 * the context data file of the current week, then broadcasts DATASTORED.
 * Context data files are data/ContextData_WEEK.txt in the app's external files folder, beside the
 * gait folder data/gait of DBDataStore.
 */
public class StoreDataService extends Service {
    private static final String TAG = "StoreDataService";
    static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String PUBLIC_KEY_FILE = "VascoContextAuthPublic.der";
    private static final String CONTEXT_FILE_PREFIX = "ContextData_";
    private static final String CONTEXT_FILE_EXT = ".txt";

    public static boolean state_init = false;    // true while the service listens for samples to store

    private PublicKey rsa_publickey;
    private BroadcastReceiver storeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.vasco.contextauthenticator.action.DATAREADYSTORE".equals(intent.getAction())) {
                if (storeContextData()) {
                    Intent in = new Intent("com.vasco.contextauthenticator.action.DATASTORED");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            Log.i(TAG, "onStartCommand: " + action);
            if ("com.vasco.contextauthenticator.action.storestart".equals(action)) {
                if (!state_init) {
                    rsa_publickey = readPublicKeyFromFile(PUBLIC_KEY_FILE);
                    getDataDir(this).mkdirs();
                    IntentFilter filter = new IntentFilter("com.vasco.contextauthenticator.action.DATAREADYSTORE");
                    LocalBroadcastManager.getInstance(this).registerReceiver(storeBroadcastReceiver, filter);
                    state_init = true;
                }
            } else if ("com.vasco.contextauthenticator.action.storestop".equals(action)) {
                stopSelf();
            } else if ("com.vasco.contextauthenticator.action.ACTION_TRAINING_FILE_RESET".equals(action)) {
                for (String file : readListOfFilesTraining(this)) {
                    deleteContextDataFileFullPath(file);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (state_init) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(storeBroadcastReceiver);
            state_init = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PublicKey readPublicKeyFromFile(String pubKeyFile) {
        PublicKey publicKey = null;
        try {
            InputStream fin = getAssets().open(pubKeyFile);
            byte[] keyBytes = new byte[fin.available()];
            fin.read(keyBytes);
            fin.close();
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (Exception ex) {
            Log.i(TAG, "Error reading public key from file: " + pubKeyFile);
        }
        return publicKey;
    }

    // the header row is written first when the file is new
    private boolean storeContextData() {
        File file = new File(GetContextFileName(this));
        try {
            boolean is_new = file.length() == 0;
            FileWriter fileWriter = new FileWriter(file, true);
            if (is_new) {
                fileWriter.write(encryptRow(ConstructCSVContextDataStringHeader()));
            }
            fileWriter.write(encryptRow(ConstructCSVContextDataString()));
            fileWriter.close();
            Log.i(TAG, "Context data stored: " + file);
            return true;
        } catch (Exception e) {
            Log.i(TAG, "Error storing context data: " + e.getMessage());
            return false;
        }
    }

    // one line per row: the Base64 RSA-encrypted chunks of the row, separated by ","
    private String encryptRow(String row) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, rsa_publickey);
        byte[] data = row.getBytes("UTF-8");
        int chunk = ((RSAPublicKey) rsa_publickey).getModulus().bitLength() / 8 - 11;
        List<String> chunks = new ArrayList<>();
        for (int i = 0; i < data.length; i += chunk) {
            chunks.add(Base64.encodeToString(cipher.doFinal(data, i, Math.min(chunk, data.length - i)), Base64.NO_WRAP));
        }
        return TextUtils.join(",", chunks) + "\n";
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String ConstructCSVContextDataStringHeader() {
        return "Location Hash,Barometric Altitude,Sound,"
                + "Wifi Router Mac,Wifi SSID,Wifi IP,Wifi NetworkID,Wifi RSSI,Wifi Frequency,Wifi Gateway,Wifi DNS1,Wifi DNS2,"
                + "Wifi Scanned APNs,Wifi APN BSSID,Wifi APN Freq,"
                + "NW RSSI,NW MCCMNC,NW LAC,NW CellID,NW Operator Name,Bluetooth Device Connectable,"
                + "SIM Serial,IMSI,IMEI,Phone Type,Bluetooth Name,Bluetooth Address,Bluetooth Paired Devices,Bluetooth Paired Device Address,"
                + "Wifi Configured,App System Installed,App User Installed,"
                + "Device Name,Device Model,Device Product,Device OS Name,Device Brand,Device Board,Device Manufacturer,Device Serial,Device Configuration,"
                + "App Usage,App Usage 6 Hrs,App Usage 3 Hrs,App Usage 1 Hr,"
                + "Data Usage RX Mobile,Data Usage TX Mobile,Data Usage RX Wifi,Data Usage TX Wifi,"
                + "Device Unlocked,Outgoing Info,Incoming Info,Time Stamp\n";
    }

    // same column order as the header
    public static String ConstructCSVContextDataString() {
        String[] values = {
                SensorCollectDataService.Location_hash,
                BarometricAltitude.is_barometricaltitude_valid ? String.valueOf(BarometricAltitude.barometricAltitude) : " ",
                SensorCollectDataService.soundData,
                SensorCollectDataService.Wifi_routermacaddress, SensorCollectDataService.Wifi_ssid, SensorCollectDataService.Wifi_IPaddress,
                SensorCollectDataService.Wifi_NetworkId, SensorCollectDataService.Wifi_rssi, SensorCollectDataService.Wifi_frequency,
                SensorCollectDataService.Wifi_gateway, SensorCollectDataService.Wifi_dns1, SensorCollectDataService.Wifi_dns2,
                SensorCollectDataService.Wifi_apns, SensorCollectDataService.Wifi_apnbssids, SensorCollectDataService.Wifi_apnfreq,
                SensorCollectDataService.NWinfo_cellrssi, SensorCollectDataService.NWinfo_operatormccmnc, SensorCollectDataService.NWinfo_celllac,
                SensorCollectDataService.NWinfo_cellid, SensorCollectDataService.NWinfo_nwoperatorname, SensorCollectDataService.Ble_devicesconnectable,
                SensorCollectDataService.NWinfo_simserial, SensorCollectDataService.NWinfo_imsi, SensorCollectDataService.NWinfo_imei,
                SensorCollectDataService.NWinfo_phonetype, SensorCollectDataService.Ble_name, SensorCollectDataService.Ble_address,
                SensorCollectDataService.Ble_paireddevices, SensorCollectDataService.Ble_paireddevicesaddresses,
                SensorCollectDataService.Wifi_configured, SensorCollectDataService.App_systeminstalled, SensorCollectDataService.App_userinstalled,
                SensorCollectDataService.Device_name, SensorCollectDataService.Device_model, SensorCollectDataService.Device_product,
                SensorCollectDataService.Device_osname, SensorCollectDataService.Device_brand, SensorCollectDataService.Device_board,
                SensorCollectDataService.Device_manufacturer, SensorCollectDataService.Device_serial, SensorCollectDataService.Device_configuration,
                SensorCollectDataService.App_usage, SensorCollectDataService.App_usage6hrs, SensorCollectDataService.App_usage3hrs,
                SensorCollectDataService.App_usage1hr,
                SensorCollectDataService.Data_usagerxmobile, SensorCollectDataService.Data_usagetxmobile,
                SensorCollectDataService.Data_usagerxwifi, SensorCollectDataService.Data_usagetxwifi,
                SensorCollectDataService.Device_unlocked, SensorCollectDataService.Call_outgoinginfo, SensorCollectDataService.Call_incominginfo,
                SensorCollectDataService.SensorTimeStamp + "\n"
        };
        return TextUtils.join(",", values);
    }

    private static File getDataDir(Context context) {
        return new File(context.getExternalFilesDir(null), "data");
    }

    // context data file of the current week
    public static String GetContextFileName(Context context) {
        return new File(getDataDir(context), CONTEXT_FILE_PREFIX + ContextModuleService.WeekNumber + CONTEXT_FILE_EXT).getAbsolutePath();
    }

    // file name on the upload server: device id, suffix and extension
    public static String GetUploadContextFileName(Context context, String suffix, String extension) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + suffix + extension;
    }

    // the current week's file, covering the whole running time
    public static Map<String, Long> GetContextFilesWithCurrentWeekNumberUploadSize(Context context, long runningTime) {
        Map<String, Long> files = new HashMap<>();
        String file = GetContextFileName(context);
        if (new File(file).exists()) {
            files.put(file, runningTime);
        }
        return files;
    }

    // the files of earlier weeks, each covering the running time up to the end of its week
    public static ConcurrentMap<String, Long> GetContextFilesWithoutCurrentWeekNumberUploadSize(Context context, long runningTime) {
        ConcurrentMap<String, Long> files = new ConcurrentHashMap<>();
        String current = GetContextFileName(context);
        for (String file : readListOfFilesTraining(context)) {
            if (!file.equals(current)) {
                String name = new File(file).getName();
                long week = Long.parseLong(name.substring(CONTEXT_FILE_PREFIX.length(), name.length() - CONTEXT_FILE_EXT.length()));
                files.put(file, Math.min((week + 1) * ContextModuleService.context_data_ftp_interval, runningTime));
            }
        }
        return files;
    }

    // DBDataStore's gait files, each covering the recorded walking or non-walking time
    public static Map<String, Long> GetGaitFilesInDirectoryWithfullPath(Context context, long walkingTotal, long nonWalkingTotal) {
        Map<String, Long> files = new HashMap<>();
        File[] list = new File(getDataDir(context), "gait").listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.getName().endsWith(".db")) {
                    files.put(f.getAbsolutePath(), f.getName().contains("NonWalking") ? nonWalkingTotal : walkingTotal);
                }
            }
        }
        return files;
    }

    public static void deleteContextDataFileFullPath(String file) {
        Log.i(TAG, "Delete file: " + file + " " + new File(file).delete());
    }

    // all stored context data files, sorted by name
    public static List<String> readListOfFilesTraining(Context context) {
        List<String> files = new ArrayList<>();
        File[] list = getDataDir(context).listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.getName().startsWith(CONTEXT_FILE_PREFIX) && f.getName().endsWith(CONTEXT_FILE_EXT)) {
                    files.add(f.getAbsolutePath());
                }
            }
        }
        Collections.sort(files);
        return files;
    }

    // hashing salt, created once and kept in a private file
    public static String readSaltFromFile(String name, Context context) {
        byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);
        List<String> lines = readOrCreatePrivateFile(context, name, Base64.encodeToString(salt, Base64.NO_WRAP));
        return lines.isEmpty() ? " " : lines.get(0);
    }

    // random latitude and longitude offsets and rotation (degrees) for the location hash, created once
    public static List<Double> readGPSRandFromFile(String name, Context context) {
        SecureRandom r = new SecureRandom();
        String init = (r.nextDouble() * 180 - 90) + "\n" + (r.nextDouble() * 360 - 180) + "\n" + (r.nextDouble() * 360);
        List<Double> values = new ArrayList<>();
        for (String line : readOrCreatePrivateFile(context, name, init)) {
            values.add(Double.parseDouble(line));
        }
        return values;
    }

    private static List<String> readOrCreatePrivateFile(Context context, String name, String init) {
        File file = new File(context.getFilesDir(), name);
        List<String> lines = new ArrayList<>();
        try {
            if (!file.exists()) {
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(init);
                fileWriter.close();
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            Log.i(TAG, "Error reading private file: " + name);
        }
        return lines;
    }

    public static boolean checkFileExist(Context context, String name) {
        return new File(getDataDir(context), name).exists();
    }

    // scores for a companion app, one line "all,location,device,behaviour" in ContextAuthenticator
    public static void writeCtxtScoresToCompanion(String file, double all, double location, double device, double behaviour) {
        if (isExternalStorageWritable()) {
            File dir = new File(Environment.getExternalStorageDirectory(), "ContextAuthenticator");
            dir.mkdirs();
            try {
                FileWriter fileWriter = new FileWriter(new File(dir, file));
                fileWriter.write(all + "," + location + "," + device + "," + behaviour + "\n");
                fileWriter.close();
            } catch (IOException e) {
                Log.i(TAG, "Error writing scores: " + file);
            }
        }
    }
}
