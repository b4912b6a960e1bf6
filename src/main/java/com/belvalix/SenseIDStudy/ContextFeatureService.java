/*
 * Turns rows of context data into numeric feature vectors, either for a whole training set or for
 * the device's current row. For learning, decrypted training files are merged into one row list
 * with a single header. A dictionary of categorical values and a short list of frequent location
 * hashes are built first. Each complete row is then split into location, device and behaviour
 * vectors, driven by the four-column tables below, and per-column mean and standard deviation are
 * computed to normalize them. Prediction reuses the resolved column indices, dictionary,
 * references and normalizers, all held in static or instance state, so it only runs after learning
 * has succeeded. Both outcomes are announced through local broadcasts.
 */
package com.belvalix.SenseIDStudy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

/**
 * An {@link IntentService} subclass for feature extraction.
 */
public class ContextFeatureService extends IntentService {
    private static final String TAG = "ContextFeatureService";
    private static HashMap<String, Integer> Connectivity_dict,Deviceinfo_dict, Appusage_dict, Sensor_dict, Calllog_dict, Bluetooth_dict, Phonenetwork_dict;

    /**
     * Assigned by computeFeatureVector as location, device and behaviour header names joined in
     * that order, the same order used for merged feature vectors and the merged normalizers.
     */
    public static String[] csv_header_all;
    public static String[] csv_header_behaviour;
    public static String[] csv_header_device;
    public static String[] csv_header_location;
    /**
     * Raw and normalized vectors for the current context row, set by
     * computeFeatureVectorForPrediction; the combined ones are location, device and behaviour
     * entries joined in that order.
     */
    public static Vector<Double> featureCurrent;
    public static Vector<Double> featureCurrentBehaviour;
    public static Vector<Double> featureCurrentBehaviourNormalized;
    public static Vector<Double> featureCurrentDevice;
    public static Vector<Double> featureCurrentDeviceNormalized;
    public static Vector<Double> featureCurrentLocation;
    public static Vector<Double> featureCurrentLocationNormalized;
    public static Vector<Double> featureCurrentNormalized;
    /**
     * Per-row training vectors; the raw lists are set to null at the end of a successful learning
     * run, so only the normalized lists stay populated afterwards.
     */
    public static ArrayList<Vector<Double>> inputFeaturesBehaviour;
    public static ArrayList<Vector<Double>> inputFeaturesBehaviourNormalized;
    public static ArrayList<Vector<Double>> inputFeaturesDevice;
    public static ArrayList<Vector<Double>> inputFeaturesDeviceNormalized;
    public static ArrayList<Vector<Double>> inputFeaturesLocation;
    public static ArrayList<Vector<Double>> inputFeaturesLocationNormalized;
    public static ArrayList<Vector<Double>> inputFeaturesLocationNormalizedTest;
    public static ArrayList<Vector<Double>> inputFeaturesLocationTest;
    public static ArrayList<Vector<Double>> inputFeaturesNormalized;
    /**
     * Per-column mean and standard deviation; the combined vectors are the location, device and
     * behaviour vectors joined in that order, so index i lines up with index i of a merged feature
     * vector.
     */
    public static Vector<Double> normalizerMean;
    public static Vector<Double> normalizerMeanBehaviour;
    public static Vector<Double> normalizerMeanDevice;
    public static Vector<Double> normalizerMeanLocation;
    public static Vector<Double> normalizerStd;
    public static Vector<Double> normalizerStdBehaviour;
    public static Vector<Double> normalizerStdDevice;
    public static Vector<Double> normalizerStdLocation;

    /**
     * Static and not cleared anywhere in this class, so keys added by earlier learning runs in the
     * same process stay present for later ones.
     */
    private static HashMap<String, Integer> Context_dict = new HashMap<>(); // all the dict merged in one dict
    private static boolean oneDict = true;
    public static boolean isFeatureNormalizerReady = false;    // set once the normalizers are computed
    /**
     * Filled by compute_location_hash_reference; cosine features read get(0) and loop over every
     * entry, so it must hold at least one hash before any row with a valid location hash is
     * converted.
     */
    private static List<String> locationHashReference = null; // multiple reference hash

    /**
     * The difference of two constants in SensorCollectDataService; it caps how many reference
     * hashes are kept and so how many location-hash columns each location vector gets.
     */
    private static int locationHashReferenceCount = SensorCollectDataService.sblsh_d - SensorCollectDataService.sblsh_salt;

    private static boolean isMinCosinSimilarity = false; // if false, the location hash header is repeated for every reference hash

    /**
     * Row 0 is the header and every later row is data; set to null once learning has finished with
     * it.
     */
    private List<String[]> allInputRows;
    private String errorLearning;
    private Random generator;

    // feature data field types
    private final String DoubleData = "Double";
    /**
     * Each of these holds a constant expression in a final field, which is what lets the switch
     * statements below use them as case labels; column 1 of every feature table holds one of these
     * values.
     */
    private final String ListDouble = "List<Double>";
    private final String StringData = "String";
    private final String ListString = "List<String>";
    private final String IPData = "IP";
    /**
     * FieldK takes element K from each braced group of a semicolon-separated list; FieldAll keeps
     * every element of every group.
     */
    private final String ListStringField0 = "List<String>Field0";
    private final String ListStringField1 = "List<String>Field1";
    private final String ListStringField2 = "List<String>Field2";
    private final String ListStringField3 = "List<String>Field3";
    private final String ListStringFieldAll = "List<String>FieldAll";
    /**
     * ListNumFieldK parses element K of each group as a number, giving a list that feeds SumValue
     * or MeanValue.
     */
    private final String ListNumField0 = "List<Double>Field0";
    private final String ListNumField1 = "List<Double>Field1";
    private final String ListNumField2 = "List<Double>Field2";
    private final String ListNumField3 = "List<Double>Field3";
    private final String ListNumFieldAll = "List<Double>FieldAll";

    /**
     * NumFieldK takes element K of the first braced group only and treats it as one number.
     */
    private final String NumField0 = "<Double>Field0";
    private final String NumField1 = "<Double>Field1";
    private final String NumField2 = "<Double>Field2";
    private final String NumField3 = "<Double>Field3";


    // feature extraction function types
    private final String CosineDistance = "CosineDistance";
    /**
     * These parse one number and divide it by 1, 1024 or 1024*1024 respectively; for example 2048
     * under ValueKB becomes 2.0.
     */
    private final String Value = "Value";
    private final String ValueKB = "ValueKB";
    private final String ValueMB = "ValueMB";

    /**
     * Reduce a numeric list to one entry, by sum or by mean.
     */
    private final String SumValue = "SumValue";
    private final String MeanValue = "MeanValue";
    /**
     * Map strings to numbers through Context_dict: one value looked up directly, or a list summed
     * or averaged.
     */
    private final String ValueDict = "ValueDict";
    private final String SumDict = "SumDict";
    private final String MeanDict = "MeanDict";
    private final String OneHotEncoded = "OneHotEncoded";

    /**
     * Both read a timestamp of the form yyyy-MM-dd HH:mm:ss, giving the day of the week or the
     * seconds since midnight.
     */
    private final String DayIndex = "DayIndex";
    private final String TimeSeconds = "TimeSeconds";



    private int MaxDictKey = 2048;

    private boolean contextheader_indexing_init = false;  // true once the csv column indices are resolved
    /*
        columns: csv header key, data field type, feature extraction type, csv column index
     */

    private String[][] location_feature_list = {
            {"Location Hash", StringData, CosineDistance, "0"},
            {"Barometric Altitude", DoubleData, Value, "0"},
            {"Sound", DoubleData, Value, "0"},

            {"Wifi Router Mac", StringData, ValueDict, "0"},
            {"Wifi SSID", StringData, ValueDict, "0"},
            {"Wifi IP", StringData, ValueDict, "0"},
            {"Wifi NetworkID", StringData, ValueDict, "0"},
            {"Wifi RSSI", DoubleData, Value, "0"},
            {"Wifi Frequency", StringData, ValueDict, "0"},
            {"Wifi Gateway", StringData, ValueDict, "0"},
            {"Wifi DNS1", StringData, ValueDict, "0"},
            {"Wifi DNS2", StringData, ValueDict, "0"},
            {"Wifi Scanned APNs", ListString, MeanDict, "0"},
            {"Wifi APN BSSID", ListString, MeanDict, "0"},
            {"Wifi APN Freq", ListString, MeanDict, "0"},

            {"NW RSSI", DoubleData, Value, "0"},
            {"NW MCCMNC", StringData, ValueDict, "0"},
            {"NW LAC", StringData, ValueDict, "0"},
            {"NW CellID", StringData, ValueDict, "0"},
            {"Bluetooth Device Connectable", ListString, MeanDict, "0"},
            {"Time Stamp\n", StringData, DayIndex, "0"},
            {"Time Stamp\n", StringData, TimeSeconds, "0"},
    };

    /**
     * Same four columns as the location table. Column 3 starts as "0" and is overwritten with the
     * resolved CSV index by updateCSVIndexFeatureList, so these tables are mutable state. The
     * order of rows fixes the order of entries in the device vector and in csv_header_device.
     */
    private String[][] device_feature_list = {
            {"SIM Serial", StringData, ValueDict, "0"},
            {"IMSI", StringData, ValueDict, "0"},
            {"IMEI", StringData, ValueDict, "0"},

            {"Phone Type", StringData, ValueDict, "0"},
            {"Bluetooth Name", StringData, ValueDict, "0"},
            {"Bluetooth Address", StringData, ValueDict, "0"},
            {"Bluetooth Paired Devices", ListString, MeanDict, "0"},
            {"Bluetooth Paired Device Address", ListString, MeanDict, "0"},
            {"Wifi Configured", ListStringField0, MeanDict, "0"},
            {"Wifi Configured", ListStringField1, MeanDict, "0"},
            {"Wifi Configured", ListStringField2, MeanDict, "0"},

            {"App System Installed", ListStringField1, MeanDict, "0"},

            {"App User Installed", ListStringFieldAll, MeanDict, "0"},
            {"Device Name", StringData, ValueDict, "0"},
            {"Device Model", StringData, ValueDict, "0"},
            {"Device Product", StringData, ValueDict, "0"},
            {"Device OS Name", StringData, ValueDict, "0"},
            {"Device Brand", StringData, ValueDict, "0"},
            {"Device Board", StringData, ValueDict, "0"},
            {"Device Manufacturer", StringData, ValueDict, "0"},
            {"Device Serial", StringData, ValueDict, "0"},

            {"Device Configuration", StringData, ValueDict, "0"},
    };

    /**
     * One CSV column may appear on several rows to pull different fields from it; the app usage
     * columns, for instance, give a dictionary mean of field 0 and a numeric mean of field 1 from
     * the same cell.
     */
    private String[][] behaviour_feature_list = {
            {"App Usage 6 Hrs", ListStringField0, MeanDict, "0"},
            {"App Usage 6 Hrs", ListNumField1, MeanValue, "0"},
            {"App Usage 3 Hrs", ListStringField0, MeanDict, "0"},
            {"App Usage 3 Hrs", ListNumField1, MeanValue, "0"},
            {"App Usage 1 Hr", ListStringField0, MeanDict, "0"},
            {"App Usage 1 Hr", ListNumField1, MeanValue, "0"},

            {"Data Usage RX Mobile", NumField1, ValueKB, "0"},
            {"Data Usage RX Mobile", NumField2, ValueKB, "0"},
            {"Data Usage RX Mobile", NumField3, ValueKB, "0"},
            {"Data Usage TX Mobile", NumField1, ValueKB, "0"},
            {"Data Usage TX Mobile", NumField2, ValueKB, "0"},
            {"Data Usage TX Mobile", NumField3, ValueKB, "0"},
            {"Data Usage RX Wifi", NumField1, ValueMB, "0"},
            {"Data Usage RX Wifi", NumField2, ValueKB, "0"},
            {"Data Usage RX Wifi", NumField3, ValueKB, "0"},
            {"Data Usage TX Wifi", NumField1, ValueMB, "0"},
            {"Data Usage TX Wifi", NumField2, ValueMB, "0"},
            {"Data Usage TX Wifi", NumField3, ValueKB, "0"},

            {"Device Unlocked", NumField1, Value, "0"},
            {"Device Unlocked", NumField2, Value, "0"},
            {"Device Unlocked", NumField3, Value, "0"},

            {"Outgoing Info", ListStringField2, MeanDict, "0"},
            {"Incoming Info", ListStringField2, MeanDict, "0"},
    };

    /**
     * Used only to score how complete a row is: column 1 picks how validity is measured, column 3
     * the CSV index, and column 2 is not read during scoring. Its 22 rows each give one entry in
     * the score vector.
     */
    private String[][] completenescheck_feature_list = {
            {"Location Hash", StringData, CosineDistance, "0"},
            {"Wifi Scanned APNs", ListString, MeanDict, "0"},
            {"Wifi APN BSSID", ListString, MeanDict, "0"},
            {"Wifi APN Freq", ListString, MeanDict, "0"},

            {"NW Operator Name", StringData, ValueDict, "0"},
            {"SIM Serial", StringData, ValueDict, "0"},
            {"IMSI", StringData, ValueDict, "0"},
            {"IMEI", StringData, ValueDict, "0"},

            {"NW MCCMNC", StringData, ValueDict, "0"},
            {"NW LAC", StringData, ValueDict, "0"},
            {"NW CellID", StringData, ValueDict, "0"},
            {"App Usage", ListStringField0, MeanDict, "0"},

            {"App User Installed", ListStringFieldAll, MeanDict, "0"},
            {"App System Installed", ListStringField1, MeanDict, "0"},

            {"Device Name", StringData, ValueDict, "0"},
            {"Device Model", StringData, ValueDict, "0"},
            {"Device Product", StringData, ValueDict, "0"},
            {"Device Brand", StringData, ValueDict, "0"},
            {"Device Board", StringData, ValueDict, "0"},
            {"Device Manufacturer", StringData, ValueDict, "0"},
            {"Device Serial", StringData, ValueDict, "0"},
            {"Time Stamp\n", StringData, ValueDict, "0"},
    };

    /**
     * New valid keys are stored with 1; a key already present is written back with its existing
     * value, so every value stored through this helper stays 1. The return value is the stored
     * value plus one for a repeat and the passed value otherwise; callers in this class discard
     * it. Null, empty and single-space keys are ignored.
     */
    private int addToDictionary(HashMap<String, Integer> dict, String key, int value) {
        if (isValidData(key)) {
            if (dict.containsKey(key)) {
                value = dict.get(key);
                dict.put(key, value);
                value++;
            } else {
                dict.put(key, 1);
            }
        }
        return value;
    }

    /**
     * Stores each valid element not yet present with the value 1 and leaves existing keys
     * untouched; the value argument is returned unchanged.
     */
    private int addListToDictionary(HashMap<String, Integer> dict, List<String> key, int value) {
        for (String k : key) {
            if (isValidData(k)) {
                if (!dict.containsKey(k)) {
                    dict.put(k, 1);
                }
            }
        }
        return value;
    }

    /**
     * Only null, the empty string and exactly one space count as missing; a string of two spaces
     * counts as valid.
     */
    private boolean isValidData(String data) {
        if (data == null || data.equals("") || data.equals(" ")) {
            return false;
        }
        return true;
    }

    /**
     * A value with four or more dot-separated parts loses its last part and the last dot; any
     * other value yields a single space, which isValidData treats as missing. The fields argument
     * does not change the result.
     */
    private String IPAddressFields(String data, int fields) {
        String first_three_field = " ";
        String[] ipaddress_split = data.split("\\.");
        if (ipaddress_split.length >= 4) {
            first_three_field = data.substring(0, data.lastIndexOf("."));
        }

        return first_three_field;
    }

    // takes a string of single data entries enclosed in curly brackets
    private List<String> getListSingleDataCurlyBracket(String data) {
        // Splits on every opening brace and skips the first two pieces, which hold whatever
        // precedes the second brace. Each remaining piece loses its final character and all
        // spaces. An invalid input, or one with fewer than three pieces, gives an empty list.
        List<String> data_list = new ArrayList<>();
        if (isValidData(data)) {
            String[] datalist_splitted = data.split("\\{");
            if (datalist_splitted.length >= 2) {
                for (int j = 2; j < datalist_splitted.length; j++) {
                    data_list.add(datalist_splitted[j].substring(0, datalist_splitted[j].length() - 1).replace(" ", ""));
                }
            }
        }
        return data_list;
    }

    // takes a string of single numeric entries enclosed in curly brackets
    private List<Double> getListSingleDataCurlyBracketDouble(String data) {
        // Same splitting as getListSingleDataCurlyBracket, but each piece is parsed as a double,
        // so a piece that is not numeric throws NumberFormatException.
        List<Double> data_list = new ArrayList<>();
        if (isValidData(data)) {
            String[] datalist_splitted = data.split("\\{");
            if (datalist_splitted.length >= 2) {
                for (int j = 2; j < datalist_splitted.length; j++) {
                    data_list.add(Double.parseDouble(datalist_splitted[j].substring(0, datalist_splitted[j].length() - 1).replace(" ", "")));
                }
            }
        }
        return data_list;
    }

    // takes a multiple data string enclosed in curly bracket {{a0;b0}, {a1;b1}, ... } separated by semicolon
    private List<String> getListMultipleDataCurlyBracketSemiColonAll(String data) {
        // Pieces are found as in getListSingleDataCurlyBracket, then every semicolon-separated
        // field of every piece is added, giving one flat list with spaces removed.
        List<String> data_list = new ArrayList<>();
        if (isValidData(data)) {
            String[] datalist_splitted = data.split("\\{");
            if (datalist_splitted.length >= 2) {
                for (int j = 2; j < datalist_splitted.length; j++) {
                    String[] datalist_fields = datalist_splitted[j].substring(0, datalist_splitted[j].length() - 1).split(";");
                    for (int k = 0; k < datalist_fields.length; k++) {
                        data_list.add(datalist_fields[k].replace(" ", ""));
                    }
                }
            }
        }
        return data_list;
    }

    // takes a multiple data string enclosed in curly bracket {{a0;b0}, {a1;b1}, ... } separated by semicolon
    private List<String> getListMultipleDataCurlyBracketSemiColonIndex(String data, int index) {
        // Adds only field index of each piece; a piece with fewer fields than index + 1 is
        // skipped, so the result can be shorter than the number of groups.
        List<String> data_list = new ArrayList<>();
        if (isValidData(data)) {
            String[] datalist_splitted = data.split("\\{");
            if (datalist_splitted.length >= 2) {
                for (int j = 2; j < datalist_splitted.length; j++) {
                    String[] datalist_fields = datalist_splitted[j].substring(0, datalist_splitted[j].length() - 1).split(";");
                    if (index < datalist_fields.length) {
                        data_list.add(datalist_fields[index].replace(" ", ""));
                    }
                }
            }
        }
        return data_list;
    }

    /**
     * Registers, for one data row, the categorical values of every table row whose extraction
     * reads the dictionary. Columns are looked up by name in the header; a name that is absent
     * yields -1, and reading line[-1] throws ArrayIndexOutOfBoundsException.
     */
    private void addContextDataToDictionary(String[][] FeatureListTable, String[] header, String[] line) {
        for (String[] featurelist : FeatureListTable) {
            // Only the dictionary-based extraction types need keys; numeric rows such as Value or
            // MeanValue are skipped here.
            if (featurelist[2].equals(ValueDict) || featurelist[2].equals(MeanDict) || featurelist[2].equals(SumDict)) {
                int ctxt_csv_index = Arrays.asList(header).indexOf(featurelist[0]);

                if (featurelist[1].equals(StringData)) {
                    addToDictionary(Context_dict, line[ctxt_csv_index], 0);
                } else if (featurelist[1].equals(ListString)) {
                    List<String> list_string_data = getListSingleDataCurlyBracket(line[ctxt_csv_index]);
                    addListToDictionary(Context_dict, list_string_data, 0);
                } else if (featurelist[1].equals(ListStringField0)) {
                    List<String> list_string_data = getListMultipleDataCurlyBracketSemiColonIndex(line[ctxt_csv_index], 0);
                    addListToDictionary(Context_dict, list_string_data, 0);
                } else if (featurelist[1].equals(ListStringField1)) {
                    List<String> list_string_data = getListMultipleDataCurlyBracketSemiColonIndex(line[ctxt_csv_index], 1);
                    addListToDictionary(Context_dict, list_string_data, 0);
                } else if (featurelist[1].equals(ListStringField2)) {
                    List<String> list_string_data = getListMultipleDataCurlyBracketSemiColonIndex(line[ctxt_csv_index], 2);
                    addListToDictionary(Context_dict, list_string_data, 0);
                } else if (featurelist[1].equals(ListStringField3)) {
                    List<String> list_string_data = getListMultipleDataCurlyBracketSemiColonIndex(line[ctxt_csv_index], 3);
                    addListToDictionary(Context_dict, list_string_data, 0);
                } else if (featurelist[1].equals(ListStringFieldAll))   {
                    List<String> list_string_data = getListMultipleDataCurlyBracketSemiColonAll(line[ctxt_csv_index]);
                    addListToDictionary(Context_dict, list_string_data, 0);
                } else {
                    Log.i(TAG, "Generating dictionary unknown feature data type: " + featurelist[1]);
                }
            }
        }
    }
    /**
     * Returns the entries ordered by value, largest first. Collections.sort is stable, so entries
     * with equal values keep the iteration order of the source HashMap.
     */
    private <K extends Comparable, V extends Comparable> Map<K, V> sortByValues(HashMap<K, V> map) {
        List<Map.Entry<K, V>> entries = new LinkedList<>(map.entrySet());

        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                // Comparing o2 to o1 rather than o1 to o2 reverses the natural order, giving
                // descending values.
                return o2.getValue().compareTo(o1.getValue());
            }
        });

        //LinkedHashMap keeps the entries in insertion order,
        //which is descending order of value
        Map<K, V> sortedMap = new LinkedHashMap<>();

        for (Map.Entry<K, V> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Counts how often each value in column 0 of the data rows occurs, including empty ones, and
     * keeps the most frequent ones as references. For example, counts A:5, B:3, C:1 with a
     * reference count of 2 keep A then B. With fewer distinct values than the count, the list is
     * shorter than the count.
     */
    private void compute_location_hash_reference() {
        int row_index = 0;
        Log.i(TAG, "Computing location-hash references: " + locationHashReferenceCount);
        String[] header = allInputRows.get(0);
        HashMap<String, Integer> LocationHash_Dict = new HashMap<>();
        int ctxt_csv_index = 0;
        for (String[] line : allInputRows) {
            if (row_index > 0) {
                String location_hash = line[ctxt_csv_index];
                if (LocationHash_Dict.containsKey(location_hash)) {
                    Integer c = LocationHash_Dict.get(location_hash);
                    LocationHash_Dict.put(location_hash, c + 1);
                } else {
                    LocationHash_Dict.put(location_hash, 1);
                }


            }
            row_index++;
        }
        Log.i(TAG, "Location-hash dict size: " + LocationHash_Dict.size());
        // sort
        Map<String, Integer> LocationHash_Dict_Sorted = sortByValues(LocationHash_Dict);
        Log.i(TAG, "Location-hash sorted values: " + LocationHash_Dict_Sorted.values());

        locationHashReference = new ArrayList<>();

        Set<Map.Entry<String, Integer>> set = LocationHash_Dict_Sorted.entrySet();
        Iterator<Map.Entry<String, Integer>> iterator = set.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> me = iterator.next();

            // keep the most frequent hashes as references
            if (count < locationHashReferenceCount) {
                locationHashReference.add(me.getKey());
            }
            count++;

        }
    }

    /**
     * Must run before computeFeatureVector, because dictionary features and cosine features read
     * Context_dict and locationHashReference. The header row is skipped so its column names never
     * become dictionary keys.
     */
    private void generateDictionary() {
        Log.i(TAG, "Generating dictionary....");
        String[] header = allInputRows.get(0);
        compute_location_hash_reference();
        int rowindex = 0;

        for (String[] line : allInputRows) {

            if (rowindex > 0) {
                addContextDataToDictionary(location_feature_list, header, line);
                addContextDataToDictionary(device_feature_list, header, line);
                addContextDataToDictionary(behaviour_feature_list, header, line);
            }
            rowindex++;
        }

        Log.i(TAG, "Generating dictionary done....");
    }

    /**
     * Appends 1.0 for a present string and 0.0 for a missing one.
     */
    private void checkDataFieldValidity(Vector<Double> feature, String value) {
        if (isValidData(value)) {
            feature.add(1.0);
        } else {
            feature.add(0.0);
        }
    }
    /**
     * NaN and the value -127.0 both count as missing.
     */
    private void checkDataFieldValidity(Vector<Double> feature, Double value) {
        if (!Double.isNaN(value) && value != -127.0) {
            feature.add(1.0);
        } else {
            feature.add(0.0);
        }
    }

    /**
     * Appends the share of valid elements: 3 valid out of 4 gives 0.75, and an empty list gives
     * 0.0. Elements that are neither String nor Double still count in the divisor but never as
     * valid.
     */
    private void checkDataFieldValidity(Vector<Double> feature, List values) {
        Double sdata = 0.0;
        for (Object v: values) {
            if (v instanceof String) {
                if (isValidData((String)v)) {
                    sdata = sdata + 1.0;
                }
            } else if (v instanceof Double) {
                if (!Double.isNaN((Double)v) && (Double)v != -127.0) {
                    sdata = sdata + 1.0;
                }
            }
        }
        if (values.size() == 0) {
            feature.add(sdata);
        } else {
            feature.add(sdata / values.size()); // average
        }
    }

    /**
     * Each recognized type appends exactly one entry; an unrecognized type only logs and appends
     * nothing. DoubleData uses Double.parseDouble, which throws on empty or non-numeric text.
     */
    private void checkDataFieldValidity(Vector<Double> feature, String featurefield, String featurefield_type) {
        switch (featurefield_type) {
            case DoubleData:
                Double ddata = Double.parseDouble(featurefield);
                checkDataFieldValidity(feature, ddata);
                break;

            case StringData:
                checkDataFieldValidity(feature, featurefield);
                break;

            case ListDouble:
                List<Double> list_double = getListSingleDataCurlyBracketDouble(featurefield);
                checkDataFieldValidity(feature, list_double);
                break;

            case ListString:
                List<String> list_string = getListMultipleDataCurlyBracketSemiColonAll(featurefield);
                checkDataFieldValidity(feature, list_string);
                break;

            case ListStringField0:
                List<String> list_stringfield0 = getListMultipleDataCurlyBracketSemiColonIndex(featurefield, 0);
                checkDataFieldValidity(feature, list_stringfield0);
                break;

            case ListStringField1:
                List<String> list_stringfield1 = getListMultipleDataCurlyBracketSemiColonIndex(featurefield, 1);
                checkDataFieldValidity(feature, list_stringfield1);
                break;

            case ListStringField2:
                List<String> list_stringfield2 = getListMultipleDataCurlyBracketSemiColonIndex(featurefield, 2);
                checkDataFieldValidity(feature, list_stringfield2);
                break;

            case ListStringField3:
                List<String> list_stringfield3 = getListMultipleDataCurlyBracketSemiColonIndex(featurefield, 3);
                checkDataFieldValidity(feature, list_stringfield3);
                break;

            case ListStringFieldAll:
                List<String> list_stringfieldAll = getListMultipleDataCurlyBracketSemiColonAll(featurefield);
                checkDataFieldValidity(feature, list_stringfieldAll);
                break;

            case ListNumField0:
                List<String> list_stringdatafield0 = getListMultipleDataCurlyBracketSemiColonIndex(featurefield, 0);
                List<Double> list_doublefield0 = convertToListDouble(list_stringdatafield0);
                checkDataFieldValidity(feature, list_doublefield0);

                break;
            case ListNumField1:
                List<String> list_stringdatafield1 = getListMultipleDataCurlyBracketSemiColonIndex(featurefield, 1);
                List<Double> list_doublefield1 = convertToListDouble(list_stringdatafield1);
                checkDataFieldValidity(feature, list_doublefield1);
                break;
            case ListNumField2:
                List<String> list_stringdatafield2 = getListMultipleDataCurlyBracketSemiColonIndex(featurefield, 2);
                List<Double> list_doublefield2 = convertToListDouble(list_stringdatafield2);
                checkDataFieldValidity(feature, list_doublefield2);
                break;
            case ListNumField3:
                List<String> list_stringdatafield3 = getListMultipleDataCurlyBracketSemiColonIndex(featurefield, 3);
                List<Double> list_doublefield3 = convertToListDouble(list_stringdatafield3);
                checkDataFieldValidity(feature, list_doublefield3);
                break;


            default:
                Log.i(TAG,"Unrecognized feature type while checking data validity: " + featurefield_type);
        }

    }


    /**
     * Always appends exactly one entry, 0.0 when the value is missing or the type is unknown, and
     * returns true only when a number was parsed. For example "3145728" under ValueMB gives 3.0.
     * Non-numeric text throws NumberFormatException.
     */
    private boolean addToFeatureVector(Vector<Double> feature, String value, String feature_type) {
        boolean status = false;
        Double data = 0.0;
        if (feature_type.equals(Value)) {
            if (isValidData(value)) {
                data = Double.parseDouble(value);
                status = true;
            }
        } else if (feature_type.equals(ValueKB)) {
            if (isValidData(value)) {
                data = Double.parseDouble(value) / 1024.0;
                status = true;
            }
        } else if (feature_type.equals(ValueMB)) {
            if (isValidData(value)) {
                data = Double.parseDouble(value) / (1024.0*1024.0);
                status = true;
            }
        } else {
            Log.i(TAG, "Unrecognized feature type for double data: " + feature_type);
        }
        feature.add(data);
        return status;
    }

    /**
     * Appends one entry: the sum, or the mean, of the list; [2, 4, 9] under MeanValue gives 5.0.
     * An empty list gives 0.0 and returns false. Skipping the division for a single element does
     * not change the result.
     */
    private boolean addToFeatureVector(Vector<Double> feature, List<Double> value, String feature_type) {
        boolean status = false;
        Double data = 0.0;
        if (feature_type.equals(SumValue)) {
            for (Double v : value) {
                data = data + v;
                status = true;
            }
        } else if (feature_type.equals(MeanValue)) {
            for (Double v : value) {
                data = data + v;
                status = true;
            }
            if (value.size() > 1) {
                data = data / value.size();
            }
        }else {
            Log.i(TAG, "Unrecognized feature type for list double data: " + feature_type);
        }
        feature.add(data);
        return status;
    }


    /**
     * Handles single string fields. CosineDistance can append one entry per reference hash and
     * never sets status; ValueDict, DayIndex and TimeSeconds append exactly one entry, 0.0 when
     * missing or unparseable; an unknown type appends nothing. Status is true only when a real
     * value was produced.
     */
    private boolean addToFeatureVectorDictData(HashMap<String, Integer> dict, Vector<Double> feature, String value, String feature_type) {
        boolean status = false;
        Double data = 0.0;

        if (feature_type.equals(CosineDistance)) {
            Vector<Double> simValues = new Vector<>();
            if (isValidData(value)) {
                // A valid hash is compared only when its length equals the length of the first
                // reference hash.
                if (value.length() == locationHashReference.get(0).length()) {
                    for (int i = 0; i < locationHashReference.size(); i++) {
                        // Each entry is one minus the similarity that sb_lsh reports, times
                        // sblsh_scaler, so a higher similarity gives a smaller entry.
                        data = (1 - SensorCollectDataService.sb_lsh.similarity_hex(value, locationHashReference.get(i))) * SensorCollectDataService.sblsh_scaler;
                        simValues.add(data);
                    }
                    feature.addAll(simValues);
                }
            } else {
                // A missing hash still fills one slot per reference, with -1024.0, so the columns
                // after it keep their positions.
                data = -1024.0;
                Log.i(TAG, "Found invalid location-hash: " + value);
                for (int i = 0; i < locationHashReference.size(); i++) {
                    feature.add(data);
                }
            }
        } else if (feature_type.equals(ValueDict)) {
            if (isValidData(value) &&  dict.containsKey(value)) {
                // The stored dictionary value for a known key; a value never seen during
                // dictionary building gives 0.0 instead.
                data = (double) dict.get(value);
                status = true;
            }
            feature.add(data);
        } else if (feature_type.equals(DayIndex)) {
            if (isValidData(value)) {
                Calendar c = Calendar.getInstance();
                // Parsed in the default time zone and locale; a ParseException is logged and
                // leaves 0.0 in the vector.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    Date date = format.parse(value);
                    c.setTime(date);
                    // Calendar numbers the days from 1 for Sunday to 7 for Saturday, so 0.0 can
                    // only mean missing or unparseable.
                    data = (double) c.get(Calendar.DAY_OF_WEEK);
                    status = true;
                } catch (ParseException e) {
                    Log.i(TAG, "Date parsing failed: " + value +", " + feature_type);
                }
            }
            feature.add(data);
        } else if (feature_type.equals(TimeSeconds)) {
            if (isValidData(value)) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    Date date = format.parse(value);
                    c.setTime(date);

                    // Seconds since midnight, for example 13:45:30 gives 13*3600 + 45*60 + 30 =
                    // 49530.
                    data = (double) (c.get(Calendar.HOUR_OF_DAY) * (60 * 60) + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND));
                    status = true;
                } catch (ParseException e) {
                    Log.i(TAG, "Date parsing failed: " + value +", " + feature_type);
                }
            }
            feature.add(data);
        } else {
            Log.i(TAG, "Unrecognized feature type for string data: " + feature_type);
        }
        return status;
    }

    /**
     * Handles string lists and always appends one entry: MeanDict or SumDict of the dictionary
     * values of the known elements, or 0.0 for an unknown type. Status is true once any element is
     * found in the dictionary.
     */
    private boolean addToFeatureVectorDictData(HashMap<String, Integer> dict, Vector<Double> feature, List<String> value, String feature_type) {
        boolean status = false;
        Double data = 0.0;
        if (feature_type.equals(MeanDict)) {
            for (String v : value) {
                if (isValidData(v)) {
                    if (dict.containsKey(v)) {
                        data = data + (double) dict.get(v);
                        status = true;
                    }
                }
            }
            // The divisor is the whole list size, including missing and unknown elements: four
            // elements of which three are known with value 1 give 3 / 4 = 0.75.
            if (value.size() > 1) {
                data = data / value.size();
            }
        } else if (feature_type.equals(SumDict)) {
            for (String v : value) {
                if (isValidData(v)) {
                    if (dict.containsKey(v)) {
                        data = data + (double) dict.get(v);
                        status = true;
                    }
                }
            }
        } else {
            Log.i(TAG, "Unrecognized feature type for list string data: " + feature_type);
        }
        feature.add(data);
        return status;
    }

    /**
     * Throws NumberFormatException on any element that is not a number, which ends the extraction
     * of the current row.
     */
    private List<Double> convertToListDouble(List<String> listDataString) {
        List<Double> listDataDouble = new ArrayList<>();
        for (String s: listDataString) {
            listDataDouble.add(Double.parseDouble(s));
        }
        return listDataDouble;
    }

    /**
     * Routes one CSV cell by its data type to the parser that turns it into a string or number
     * list, then to the matching extraction method. The extraction method decides how many entries
     * are appended; an unrecognized data type only logs and appends nothing.
     */
    private void addFeatureFieldToFeatureVector(HashMap<String, Integer> dict, Vector<Double> feature_vec, String ctxtdatafield, String ctxtdatafield_type, String feature_type) {
        switch (ctxtdatafield_type) {
            case DoubleData:
                addToFeatureVector(feature_vec, ctxtdatafield, feature_type);
                break;

            case StringData:
                addToFeatureVectorDictData(dict, feature_vec, ctxtdatafield, feature_type);
                break;

            case ListDouble:
                List<Double> list_double = getListSingleDataCurlyBracketDouble(ctxtdatafield);
                addToFeatureVector(feature_vec, list_double, feature_type);
                break;

            case ListString:
                List<String> list_string = getListMultipleDataCurlyBracketSemiColonAll(ctxtdatafield);
                addToFeatureVectorDictData(dict, feature_vec, list_string, feature_type);
                break;

            case ListStringField0:
                List<String> list_stringfield0 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 0);
                addToFeatureVectorDictData(dict, feature_vec, list_stringfield0, feature_type);
                break;

            case ListStringField1:
                List<String> list_stringfield1 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 1);
                addToFeatureVectorDictData(dict, feature_vec, list_stringfield1, feature_type);
                break;

            case ListStringField2:
                List<String> list_stringfield2 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 2);
                addToFeatureVectorDictData(dict, feature_vec, list_stringfield2, feature_type);
                break;

            case ListStringField3:
                List<String> list_stringfield3 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 3);
                addToFeatureVectorDictData(dict, feature_vec, list_stringfield3, feature_type);
                break;

            case ListStringFieldAll:
                List<String> list_stringfieldAll = getListMultipleDataCurlyBracketSemiColonAll(ctxtdatafield);
                addToFeatureVectorDictData(dict, feature_vec, list_stringfieldAll, feature_type);
                break;

            case ListNumField0:
                List<String> list_stringdatafield0 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 0);
                List<Double> list_doublefield0 = convertToListDouble(list_stringdatafield0);
                addToFeatureVector(feature_vec, list_doublefield0, feature_type);

                break;
            case ListNumField1:
                List<String> list_stringdatafield1 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 1);
                List<Double> list_doublefield1 = convertToListDouble(list_stringdatafield1);
                addToFeatureVector(feature_vec, list_doublefield1, feature_type);
                break;
            case ListNumField2:
                List<String> list_stringdatafield2 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 2);
                List<Double> list_doublefield2 = convertToListDouble(list_stringdatafield2);
                addToFeatureVector(feature_vec, list_doublefield2, feature_type);
                break;
            case ListNumField3:
                List<String> list_stringdatafield3 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 3);
                List<Double> list_doublefield3 = convertToListDouble(list_stringdatafield3);
                addToFeatureVector(feature_vec, list_doublefield3, feature_type);
                break;

            case NumField0:
                // Only the first group's field is used; further groups are logged and ignored.
                // With no group the value passed on is null, which isValidData treats as missing,
                // so 0.0 is appended.
                List<String> stringdatafield0 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 0);
                String doublefield0 = null;
                if (stringdatafield0.size() >= 1) {
                    doublefield0 = stringdatafield0.get(0);
                }

                if (stringdatafield0.size() > 1) {
                    Log.i(TAG,"Ctxt data field NumField0 greater than 1: " + stringdatafield0.size() + ", " + feature_type);
                }
                addToFeatureVector(feature_vec, doublefield0, feature_type);
                break;
            case NumField1:
                List<String> stringdatafield1 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 1);
                String doublefield1 = null;
                if (stringdatafield1.size() >= 1) {
                    doublefield1 = stringdatafield1.get(0);
                }

                if (stringdatafield1.size() > 1) {
                    Log.i(TAG,"Ctxt data field NumField1 greater than 1: " + stringdatafield1.size() + ", " + feature_type);
                }
                addToFeatureVector(feature_vec, doublefield1, feature_type);
                break;
            case NumField2:
                List<String> stringdatafield2 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 2);
                String doublefield2 = null;
                if (stringdatafield2.size() >= 1) {
                    doublefield2 = stringdatafield2.get(0);
                }

                if (stringdatafield2.size() > 1) {
                    Log.i(TAG,"Ctxt data field NumField2 greater than 1: " + stringdatafield2.size() + ", " + feature_type);
                }
                addToFeatureVector(feature_vec, doublefield2, feature_type);
                break;
            case NumField3:
                List<String> stringdatafield3 = getListMultipleDataCurlyBracketSemiColonIndex(ctxtdatafield, 3);
                String doublefield3 = null;
                if (stringdatafield3.size() >= 1) {
                    doublefield3 = stringdatafield3.get(0);
                }

                if (stringdatafield3.size() > 1) {
                    Log.i(TAG,"Ctxt data field NumField3 greater than 1: " + stringdatafield3.size() + ", " + feature_type);
                }
                addToFeatureVector(feature_vec, doublefield3, feature_type);
                break;


            default:
                Log.i(TAG,"Unrecognized feature type: " + ctxtdatafield_type + ", " + feature_type);
        }
    }

    /**
     * Appends the mean validity of the completeness fields, each between 0 and 1, as a single
     * entry.
     */
    private void compute_contextdata_completeness_score(Vector<Double> feature, String[] line) {
        Vector<Double> score_feature = new Vector<>();

        for (String[] featurelist : completenescheck_feature_list) {
            int csv_index = Integer.parseInt(featurelist[3]);
            checkDataFieldValidity(score_feature,  line[csv_index], featurelist[1]);
        }
        Double summedValue = 0.0;
        for (int i =0; i < score_feature.size(); i++) {
            summedValue =  summedValue + score_feature.elementAt(i);
        }
        feature.add(summedValue / score_feature.size());
    }

    /**
     * Same score as the overload above, returned instead of appended; 1.0 means every checked
     * field is fully present.
     */
    private Double compute_contextdata_completeness_score(String[] line) {
        Vector<Double> score_feature = new Vector<>();

        for (String[] featurelist : completenescheck_feature_list) {
            int csv_index = Integer.parseInt(featurelist[3]);
            checkDataFieldValidity(score_feature,  line[csv_index], featurelist[1]);
        }
        Double summedValue = 0.0;
        for (int i =0; i < score_feature.size(); i++) {
            summedValue =  summedValue + score_feature.elementAt(i);
        }
        return summedValue / score_feature.size();
    }

    /**
     * Reads each cell through the index in column 3, so updateCSVIndexFeatureList must run first;
     * until then every row points at column 0.
     */
    private Vector<Double> compute_feature_context(String[][] ContextFieldList, String[] ctxtdata_row) {
        Vector<Double> feature_vec = new Vector<>();
        for (String[] featurelist : ContextFieldList) {

            int csv_index = Integer.parseInt(featurelist[3]);
            addFeatureFieldToFeatureVector(Context_dict, feature_vec, ctxtdata_row[csv_index], featurelist[1], featurelist[2]);
        }
        return feature_vec;
    }

    /**
     * Returns the three vectors in the fixed order location, device, behaviour; callers rely on
     * indices 0, 1 and 2 meaning exactly that.
     */
    private ArrayList<Vector<Double>> compute_feature_context(String[] ctxtdata_row) {
        ArrayList<Vector<Double>> ctxt_features = new ArrayList<>();

        Vector<Double> feature_location = compute_feature_context(location_feature_list, ctxtdata_row);
        Vector<Double> feature_device = compute_feature_context(device_feature_list, ctxtdata_row);
        Vector<Double> feature_behaviour = compute_feature_context(behaviour_feature_list, ctxtdata_row);
        ctxt_features.add(feature_location);
        ctxt_features.add(feature_device);
        ctxt_features.add(feature_behaviour);

        return ctxt_features;
    }

    /**
     * Replaces column 3 of all four tables with the header position of each key. indexOf finds the
     * first match, so a duplicate header name always resolves to its first column, and an absent
     * name becomes -1. Callers check the flag set at the end, so this runs once per service
     * instance.
     */
    private void updateCSVIndexFeatureList(String[] header) {
        int j = 0;
        for (String[] featurelist : location_feature_list) {
            int csv_index = Arrays.asList(header).indexOf(featurelist[0]);
            location_feature_list[j][3] = String.valueOf(csv_index);
            j++;
        }

        j = 0;
        for (String[] featurelist : device_feature_list) {
            int csv_index = Arrays.asList(header).indexOf(featurelist[0]);
            device_feature_list[j][3] = String.valueOf(csv_index);
            j++;
        }

        j = 0;
        for (String[] featurelist : behaviour_feature_list) {
            int csv_index = Arrays.asList(header).indexOf(featurelist[0]);
            behaviour_feature_list[j][3] = String.valueOf(csv_index);
            j++;
        }

        j = 0;
        for (String[] featurelist : completenescheck_feature_list) {
            int csv_index = Arrays.asList(header).indexOf(featurelist[0]);
            completenescheck_feature_list[j][3] = String.valueOf(csv_index);
            j++;
        }
        contextheader_indexing_init = true;
    }

    /**
     * One header name per table row, in table order, which matches one vector entry per row for
     * tables whose extraction appends exactly one value.
     */
    private String[] get_headers_csv(String[][] feature_list) {
        ArrayList<String> header_csv = new ArrayList();
        for (String[] feature : feature_list) {
            header_csv.add(feature[0]);
        }
        return  header_csv.toArray(new String[header_csv.size()]);
    }
    /**
     * The location hash produces one column per reference, so its name is added
     * locationHashReferenceCount - 1 extra times before the table's names; with 3 references the
     * name appears three times.
     */
    private String[] get_headers_location_csv() {
        ArrayList<String> header_csv = new ArrayList();

        String[][] feature_list = location_feature_list;
        if(!isMinCosinSimilarity) {
            for (int i = 0; i < locationHashReferenceCount - 1; i++) {
                header_csv.add(location_feature_list[0][0]);
            }
        }

        for (String[] feature : feature_list) {
            header_csv.add(feature[0]);
        }
        return  header_csv.toArray(new String[header_csv.size()]);
    }

    /**
     * Converts every data row into its three vectors and keeps only rows whose completeness score
     * is effectively 1. The header names are built only when at least one row was kept.
     */
    private void computeFeatureVector() {
        int rowindex = 0;
        // Needs at least one data row after the header; otherwise none of the feature lists or
        // headers are assigned here, and learning reports failure.
        if (allInputRows.size() > 1) {
            String[] header = allInputRows.get(0);

            inputFeaturesLocation = new ArrayList<>();
            inputFeaturesDevice = new ArrayList<>();
            inputFeaturesBehaviour = new ArrayList<>();

            if (!contextheader_indexing_init) {
                updateCSVIndexFeatureList(header);
            }

            for (String[] line : allInputRows) {
                if (rowindex > 0) {
                    ArrayList<Vector<Double>> context_features = compute_feature_context(line);
                    Double score = compute_contextdata_completeness_score(line);
                    // Every score entry is at most 1, so the mean reaches 1 only when every field
                    // is fully valid; the small tolerance absorbs floating-point rounding. With 22
                    // fields and one at 0.5, the score is 21.5 / 22 ≈ 0.977 and the row is
                    // dropped.
                    if (score >= 1 - 0.001) {
                        inputFeaturesLocation.add(context_features.get(0));
                        inputFeaturesDevice.add(context_features.get(1));
                        inputFeaturesBehaviour.add(context_features.get(2));
                    } else {
                        Log.i(TAG, "Context data outlier: " + score + ", line number: " + rowindex);
                    }
                }
                rowindex++;
            }
            // No row passed the completeness filter: nothing to learn from.
            if (inputFeaturesLocation.isEmpty()) {
                return;
            }
            Log.i(TAG, "Features location: " + inputFeaturesLocation.size() + " x " + inputFeaturesLocation.get(0).size());
            Log.i(TAG, "Features device: " + inputFeaturesDevice.size() + " x " + inputFeaturesDevice.get(0).size());
            Log.i(TAG, "Features behaviour: " + inputFeaturesBehaviour.size() + " x " + inputFeaturesBehaviour.get(0).size());
            csv_header_location = get_headers_location_csv();
            csv_header_device = get_headers_csv(device_feature_list);
            csv_header_behaviour = get_headers_csv(behaviour_feature_list);
            // Concatenated in location, device, behaviour order to line up with merged vectors and
            // normalizers.
            csv_header_all = new String[csv_header_location.length + csv_header_device.length + csv_header_behaviour.length];
            System.arraycopy(csv_header_location, 0, csv_header_all, 0, csv_header_location.length);
            System.arraycopy(csv_header_device, 0, csv_header_all, csv_header_location.length, csv_header_device.length);
            System.arraycopy(csv_header_behaviour, 0, csv_header_all, csv_header_location.length + csv_header_device.length, csv_header_behaviour.length);
        }
    }


    /**
     * Returns the per-column mean and the population standard deviation, dividing by n rather than
     * n - 1. For a column holding 2, 4 and 6, the mean is 4 and the std is sqrt(8 / 3) ≈ 1.633.
     * Requires a non-empty list whose vectors are all at least as long as the first.
     */
    private ArrayList<Vector<Double>> computFeatureNormalizer(ArrayList<Vector<Double>> inputFeatures) {
        ArrayList<Vector<Double>> featureNormalizer = new ArrayList<>();

        Vector<Double> normalizerMean = new Vector<>();
        Vector<Double> normalizerStd = new Vector<>();

        Vector<Double> sumdata = new Vector<>();
        for (int i = 0; i < inputFeatures.get(0).size(); i++) {
            sumdata.add(0.0);
        }

        // mean
        for (Vector<Double> vdata : inputFeatures) {
            for (int i = 0; i < vdata.size(); i++) {
                sumdata.setElementAt(sumdata.elementAt(i) + vdata.elementAt(i), i);
            }
        }

        for (int i = 0; i < sumdata.size(); i++) {
            normalizerMean.add(sumdata.elementAt(i) / inputFeatures.size());
        }

        // std
        for (int i = 0; i < sumdata.size(); i++) {
            sumdata.setElementAt(0.0, i);
        }
        for (Vector<Double> vdata : inputFeatures) {
            for (int i = 0; i < vdata.size(); i++) {
                double diff = vdata.elementAt(i) - normalizerMean.elementAt(i);
                sumdata.setElementAt((sumdata.elementAt(i) + (diff * diff)), i);
            }
        }

        for (int i = 0; i < sumdata.size(); i++) {
            double std = Math.sqrt(sumdata.elementAt(i) / inputFeatures.size());
            // Any deviation up to 1, including 0 for a constant column, becomes 1, so such columns
            // are only centered and no division by zero can occur.
            if (std <= 1) {
                std = 1; // clamp small deviations
            }
            normalizerStd.add(std);
        }

        featureNormalizer.add(normalizerMean);
        featureNormalizer.add(normalizerStd);

        return featureNormalizer;
    }

    /**
     * Computes (x - mean) / std element by element; with mean 4 and std 1.633, the value 7 becomes
     * about 1.837. Both normalizer vectors must be at least as long as the feature.
     */
    public static Vector<Double> normalizeFeatureVector(Vector<Double> feature, Vector<Double> normalizerMean, Vector<Double> normalizerStd) {
        Vector<Double> normalizedFeature = new Vector<>();
        for (int i = 0; i < feature.size(); i++) {
           double norm = (feature.elementAt(i) - normalizerMean.elementAt(i)) / normalizerStd.elementAt(i);
            normalizedFeature.add(norm);
        }
        return normalizedFeature;
    }

    /**
     * Inverse of normalizeFeatureVector: x * std + mean, so 1.837 with the same stats gives back
     * about 7.
     */
    public static Vector<Double> denormalizeFeatureVector(Vector<Double> feature, Vector<Double> normalizerMean, Vector<Double> normalizerStd) {
        Vector<Double> denormalizedFeature = new Vector<>();
        for (int i = 0; i < feature.size(); i++) {
            double denorm = feature.elementAt(i) * normalizerStd.elementAt(i) + normalizerMean.elementAt(i);
            denormalizedFeature.add(denorm);
        }
        return denormalizedFeature;
    }

    /**
     * Applies the same mean and std to every vector and returns new vectors; the inputs are not
     * modified.
     */
    private ArrayList<Vector<Double>> normalizeFeatureVectors(ArrayList<Vector<Double>> inputFeatures, Vector<Double> normalizerMean, Vector<Double> normalizerStd) {
        ArrayList<Vector<Double>> inputFeaturesNormalized = new ArrayList<>();
        Vector<Double> normfeature = new Vector<>();

        for (Vector<Double> vdata : inputFeatures) {
            normfeature = normalizeFeatureVector(vdata, normalizerMean, normalizerStd);
            inputFeaturesNormalized.add(normfeature);
        }
        return inputFeaturesNormalized;
    }


    // concatenate the three feature vectors of each row
    private ArrayList<Vector<Double>> merge_vectors(ArrayList<Vector<Double>> list1, ArrayList<Vector<Double>> list2, ArrayList<Vector<Double>> list3) {
        // Indexes all three lists by position, so list2 and list3 must hold at least as many
        // vectors as list1, one per kept row.
        ArrayList<Vector<Double>> mergedList = new ArrayList<>();
        for (int i = 0; i < list1.size(); i++) {
            Vector<Double> mlist = new Vector<>();
            mlist.addAll(list1.get(i));
            mlist.addAll(list2.get(i));
            mlist.addAll(list3.get(i));
            mergedList.add(mlist);
        }
        return mergedList;
    }

    /**
     * Full learning run; returns false without a readable key, without training files, or when no
     * row survives the completeness filter. Only after every normalizer and normalized list is
     * assigned does it set isFeatureNormalizerReady.
     */
    private boolean computeFeatureVectorForLearning() {
        generator = new Random();
        allInputRows = new ArrayList<>();
        String private_key_file = "VascoContextAuthCert.der";

        // The RSA key comes from the app's assets and is needed to decrypt every training file.
        PrivateKey rsa_privatekey = readPrivateKeyFromFile(private_key_file);
        if(rsa_privatekey == null) {
            return  false;
        }
        List<String> trainingFiles = StoreDataService.readListOfFilesTraining(getApplicationContext());
        if(trainingFiles.size() < 1) {
            return false;
        }
        int i = 0;
        for(String file: trainingFiles) {
            List<String[]> ctxt_data_rows = readCSVFileEncrypted(file, rsa_privatekey);
            // remove header
            if (i > 0) {
                ctxt_data_rows.remove(0);
            }
            allInputRows.addAll(ctxt_data_rows);
            i++;
        }

        // Order matters: the dictionary and location references must exist before vectors are
        // extracted from rows.
        generateDictionary();
        computeFeatureVector();
        // No data rows, or none complete: learning reports failure.
        if (inputFeaturesLocation == null || inputFeaturesLocation.isEmpty()) {
            return false;
        }


        ArrayList<Vector<Double>> featureNormalizerLocation = computFeatureNormalizer(inputFeaturesLocation);
        normalizerMeanLocation = featureNormalizerLocation.get(0);
        normalizerStdLocation = featureNormalizerLocation.get(1);

        ArrayList<Vector<Double>> featureNormalizerDevice = computFeatureNormalizer(inputFeaturesDevice);
        normalizerMeanDevice = featureNormalizerDevice.get(0);
        normalizerStdDevice = featureNormalizerDevice.get(1);

        ArrayList<Vector<Double>> featureNormalizerBehaviour = computFeatureNormalizer(inputFeaturesBehaviour);
        normalizerMeanBehaviour = featureNormalizerBehaviour.get(0);
        normalizerStdBehaviour = featureNormalizerBehaviour.get(1);

        // Combined normalizers follow the same location, device, behaviour order as merged vectors
        // and csv_header_all.
        normalizerMean = new Vector<>();
        normalizerMean.addAll(normalizerMeanLocation);
        normalizerMean.addAll(normalizerMeanDevice);
        normalizerMean.addAll(normalizerMeanBehaviour);

        normalizerStd = new Vector<>();
        normalizerStd.addAll(normalizerStdLocation);
        normalizerStd.addAll(normalizerStdDevice);
        normalizerStd.addAll(normalizerStdBehaviour);

        inputFeaturesLocationNormalized = normalizeFeatureVectors(inputFeaturesLocation, normalizerMeanLocation, normalizerStdLocation);
        inputFeaturesDeviceNormalized = normalizeFeatureVectors(inputFeaturesDevice, normalizerMeanDevice, normalizerStdDevice);
        inputFeaturesBehaviourNormalized = normalizeFeatureVectors(inputFeaturesBehaviour, normalizerMeanBehaviour, normalizerStdBehaviour);

        inputFeaturesNormalized = merge_vectors(inputFeaturesLocationNormalized, inputFeaturesDeviceNormalized, inputFeaturesBehaviourNormalized);
        isFeatureNormalizerReady = true;

        // The raw rows and unnormalized lists are released once normalized copies exist.
        inputFeaturesLocation = null;
        inputFeaturesDevice = null;
        inputFeaturesBehaviour = null;
        allInputRows = null;

        Log.i(TAG, "Features normalized all: " + inputFeaturesNormalized.size() + " x " + inputFeaturesNormalized.get(0).size());
        return true;
    }


    /**
     * Builds the current row's vectors from the header and row text produced by StoreDataService,
     * split on commas, and normalizes them with the stored statistics. Needs a successful learning
     * run first, for the normalizers, the dictionary and the reference hashes.
     */
    private void computeFeatureVectorForPrediction() {
        String[] contextHeaderArray = StoreDataService.ConstructCSVContextDataStringHeader().split(",");
        String[] contextDataArray = StoreDataService.ConstructCSVContextDataString().split(",");

        // Indices resolved from the training header are reused here, so the current row must put
        // each field in the same column position as the training files.
        if (!contextheader_indexing_init) {
            updateCSVIndexFeatureList(contextHeaderArray);
        }
        ArrayList<Vector<Double>> context_features = compute_feature_context(contextDataArray);
        featureCurrentLocation = context_features.get(0);
        featureCurrentDevice = context_features.get(1);
        featureCurrentBehaviour = context_features.get(2);

        featureCurrentLocationNormalized = normalizeFeatureVector(featureCurrentLocation, normalizerMeanLocation, normalizerStdLocation);
        featureCurrentDeviceNormalized = normalizeFeatureVector(featureCurrentDevice, normalizerMeanDevice, normalizerStdDevice);
        featureCurrentBehaviourNormalized = normalizeFeatureVector(featureCurrentBehaviour, normalizerMeanBehaviour, normalizerStdBehaviour);


        featureCurrent = new Vector<>();
        featureCurrent.addAll(featureCurrentLocation);
        featureCurrent.addAll(featureCurrentDevice);
        featureCurrent.addAll(featureCurrentBehaviour);

        featureCurrentNormalized = new Vector<>();
        featureCurrentNormalized.addAll(featureCurrentLocationNormalized);
        featureCurrentNormalized.addAll(featureCurrentDeviceNormalized);
        featureCurrentNormalized.addAll(featureCurrentBehaviourNormalized);
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public ContextFeatureService() {
        super("ContextFeatureService");
    }



    /**
     * Runs on the IntentService worker thread, one intent at a time. Learning always broadcasts
     * either a success or an error action; prediction broadcasts only when normalizers are ready
     * and otherwise sends nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.vasco.contextauthenticator.action.CONTEXTFEATURELEARNING".equals(action)) {
                if(computeFeatureVectorForLearning()) {
                    Intent in = new Intent("com.vasco.contextauthenticator.action.CONTEXTFEATURELEARNINGCOMPUTED");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                } else {
                    Intent in = new Intent("com.vasco.contextauthenticator.action.ACTION_CONTEXT_FEATURE_LEARNING_ERROR");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                }
            } else if ("com.vasco.contextauthenticator.action.CONTEXTFEATUREFOREPREDICYION".equals(action)) {
                if (isFeatureNormalizerReady) {
                    computeFeatureVectorForPrediction();
                    Intent in = new Intent("com.vasco.contextauthenticator.action.CONTEXTFEATUREFORPREDICTIONCOMPUTED");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                }
            }
        }
    }

    /**
     * Reads the asset bytes as a PKCS#8 encoded RSA private key. Any exception, from opening the
     * asset through key generation, is logged and yields null, which
     * computeFeatureVectorForLearning treats as failure.
     */
    private PrivateKey readPrivateKeyFromFile(String privKeyFile) {
        PrivateKey privateKey = null;
        try {
            InputStream fin = getAssets().open(privKeyFile);
            int data_length = fin.available();
            byte[] keyBytes = new byte[data_length];
            int read_length = fin.read(keyBytes);
            fin.close();
            Log.i(TAG, "Private key file length: " + read_length);

            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
            Log.i(TAG, "RSA private key read successfully...");
        } catch (Exception ex) {
            Log.i(TAG, "Error reading private key from file: " + privKeyFile);
            ex.printStackTrace();
        }
        return privateKey;
    }

    // decrypt chunks of encrypted data string
    private List<String[]> readCSVFileEncrypted(String context_data_file, PrivateKey rsa_privatekey) {
        // Each returned list holds one file's rows with its header at index 0, which
        // computeFeatureVectorForLearning depends on when it drops later headers.
        return CSVFileReader.readContextEncryptedFile(context_data_file, rsa_privatekey);
    }

    /**
     * Loads a plain CSV from external storage into allInputRows and checks that every row has as
     * many cells as the first. A length mismatch throws a RuntimeException that neither catch
     * block handles; open and read failures only set errorLearning.
     */
    private void readCSVFilelib() {
        try {
            CSVReader reader = new CSVReader(new FileReader(getBasePath() + "ContextData.csv"));
            int i = 0;
            try {
                allInputRows = reader.readAll();
                // test consistent line length
                String[] line0 = allInputRows.get(0);
                i = 0;
                for (String[] line: allInputRows) {
                    if(line0.length != line.length) {
                        Log.i(TAG, "Reading line length: " + line.length + " : " + i);
                        throw new RuntimeException("Each line should contain the same number of entries in csv.");
                    }
                    i++;
                }
                Log.i(TAG, "Read success: " + allInputRows.size() + " x " + line0.length);
            } catch (IOException e) {
                Log.i(TAG, "Error reading file");
                errorLearning = "Error reading file";
            }
        } catch (FileNotFoundException e) {
            Log.i(TAG, "Error opening file");
            errorLearning = "Error opening file";
        }
    }
    /*
        Functions to read or write files, for debugging purposes
     */

    private void readCSVFile() {
        // Same result as readCSVFilelib but reads row by row, keeping the first row as the header
        // and rejecting any later row of a different length with a RuntimeException.
        allInputRows = new ArrayList<>();
        int headerlength = 0;
        try {
            CSVFileReader reader = new CSVFileReader(new FileReader(getBasePath() + "ContextData.csv"));
            String[] nextLine;
            int i = 0;
            try {
                nextLine = reader.readNext();
                if(nextLine != null) {
                    Log.i(TAG, "header length: " + nextLine.length);
                    headerlength = nextLine.length;
                    allInputRows.add(nextLine);
                }
                i = 0;
                while ((nextLine = reader.readNext()) != null) {
                    if (headerlength != nextLine.length) {
                        Log.i(TAG, "Reading line: " + i);
                        throw new RuntimeException("Each line should contain the same number of entries in csv.");
                    }
                    allInputRows.add(nextLine);
                    i++;
                }
                Log.i(TAG, "Read success: " + allInputRows.size() + " x " + allInputRows.get(0).length);
            } catch (IOException e) {
                Log.i(TAG, "Error reading file");
                errorLearning = "Error reading file";
            }
        } catch (FileNotFoundException e) {
            Log.i(TAG, "Error opening file");
            errorLearning = "Error opening file";
        }
    }

    /**
     * Returns the app folder on external storage with a trailing slash, or null when external
     * storage is not writable.
     */
    private String getBasePath(){
        String FileName = null;
        if (StoreDataService.isExternalStorageWritable()) {
            File sdCard = Environment.getExternalStorageDirectory();
            FileName = sdCard.getAbsolutePath() + "/ContextAuthenticator/";
        }
        return FileName;
    }

    /**
     * Overwrites the file with two lines: the means, then the standard deviations, each value
     * followed by a tab.
     */
    private void dumpNormalizerToFile(String filename, Vector<Double> mean, Vector<Double> std) {
        // Find the root of the external storage.
        if (StoreDataService.isExternalStorageWritable()) {
            File sdCard = Environment.getExternalStorageDirectory();
            String basePath = sdCard.getAbsolutePath() + "/ContextAuthenticator";
            File dir = new File(basePath);
            dir.mkdirs();
            String FileName = basePath + "/" + filename;
            File file = new File(FileName);
            try {
                file.delete();
                file.createNewFile();
                try {
                    FileWriter fileWriter = new FileWriter(FileName);
                    for (Double data : mean) {
                        fileWriter.write(String.valueOf(data));
                        fileWriter.write("\t");
                    }
                    fileWriter.write("\n");
                    for (Double data : std) {
                        fileWriter.write(String.valueOf(data));
                        fileWriter.write("\t");
                    }
                    fileWriter.close();
                } catch (Exception e) {
                    Log.i(TAG, "Error writing normalizer dump");
                }
            } catch (Exception e) {
                Log.i(TAG, "Error creating normalizer dump file");
            }
        } else {
            Log.i(TAG, "Error opening external storage disk");
        }
    }

    /**
     * Overwrites the file with one line per key and its value, in HashMap iteration order.
     */
    private void dumpDictToFile(String filename, HashMap<String, Integer> dict) {
        // Find the root of the external storage.
        if (StoreDataService.isExternalStorageWritable()) {
            File sdCard = Environment.getExternalStorageDirectory();
            String basePath = sdCard.getAbsolutePath() + "/ContextAuthenticator";
            File dir = new File(basePath);
            dir.mkdirs();
            String FileName = basePath + "/" + filename;
            File file = new File(FileName);
            try {
                file.delete();
                file.createNewFile();
                try {
                    FileWriter fileWriter = new FileWriter(FileName);
                    for (String key : dict.keySet()) {
                        String data = key + "\t\t\t : " +  String.valueOf(dict.get(key));
                        fileWriter.write(data);
                        fileWriter.write("\n");
                    }
                    fileWriter.close();
                } catch (Exception e) {
                    Log.i(TAG, "Error writing dict dump");
                }
            } catch (Exception e) {
                Log.i(TAG, "Error creating dict dump file");
            }
        } else {
            Log.i(TAG, "Error opening external storage disk");
        }
    }


    /**
     * Overwrites the file with one line per vector, values separated by a comma and a tab; the log
     * call reads element 0, so an empty list ends in the catch block after the file was recreated.
     */
    public static void dumpFeatureToFile(String filename, List<Vector<Double>>  FeatureVectors) {

        // Find the root of the external storage.
        if (StoreDataService.isExternalStorageWritable()) {
            File sdCard = Environment.getExternalStorageDirectory();
            String basePath = sdCard.getAbsolutePath() + "/ContextAuthenticator";
            File dir = new File(basePath);
            dir.mkdirs();
            String FileName = basePath + "/" + filename;
            File file = new File(FileName);
            try {
                file.delete();
                file.createNewFile();
                try {
                    FileWriter fileWriter = new FileWriter(FileName);
                    Log.i(TAG, "Writing feature vectors: " + FeatureVectors.size() + " x " + FeatureVectors.get(0).size());
                    for(int j = 0; j < FeatureVectors.size(); j++) {
                        Vector<Double> feature = FeatureVectors.get(j);
                        for (int i = 0; i < feature.size(); i++) {
                            fileWriter.write(String.valueOf(feature.get(i)));
                            fileWriter.write(",\t");
                        }
                        fileWriter.write(System.lineSeparator());
                    }
                    fileWriter.close();
                } catch (Exception e) {
                    Log.i(TAG, "Error writing feature...");
                }
            } catch (Exception e) {
                Log.i(TAG, "Error creating feature dump file...");
            }

        } else {
            Log.i(TAG, "Error opening external storage disk...");
        }
    }

    //header, feature, scores, timestamp
    // scores may be empty and timestamp may be null
    public static void dumpFeatureToFileCSV(String filename, String[] header, List<Vector<Double>>  FeatureVectors, Vector<Double> scores, String timestamp, boolean is_append) {

        // A header whose length differs from the first vector's is only logged; the file is still
        // written.
        if(header.length != FeatureVectors.get(0).size()) {
            Log.i(TAG, "CSV header and feature data column do not match: " + filename);
        }

        // Find the root of the external storage.
        if (StoreDataService.isExternalStorageWritable()) {
            File sdCard = Environment.getExternalStorageDirectory();
            String basePath = sdCard.getAbsolutePath() + "/ContextAuthenticator";
            String FileName = basePath + "/" + filename;
            File file = new File(FileName);
            try {
                // When appending, the file is left in place and a header row is still written on
                // every call, ahead of the new rows.
                if (!is_append) {
                    file.delete();
                    file.createNewFile();
                }
                try {
                    FileWriter fileWriter = new FileWriter(FileName, is_append);
                    // header
                    Log.i(TAG, "Writing headers: " + header.length);
                    for (int j = 0; j < header.length; j++) {
                        // Newlines are removed so a key such as the timestamp header, which ends
                        // in one, stays on the header line.
                        fileWriter.write(header[j].replace("\n",""));
                        fileWriter.write(",");
                    }
                    fileWriter.write(System.lineSeparator());


                    Log.i(TAG, "Writing feature vectors: " + FeatureVectors.size() + " x " + FeatureVectors.get(0).size());
                    for(int j = 0; j < FeatureVectors.size(); j++) {
                        Vector<Double> feature = FeatureVectors.get(j);
                        for (int i = 0; i < feature.size(); i++) {
                            fileWriter.write(String.valueOf(feature.get(i)));
                            fileWriter.write(",");
                        }
                        fileWriter.write(System.lineSeparator());
                    }
                    if (scores.size() > 0) {
                        for (int j = 0; j < scores.size(); j++) {
                            fileWriter.write(String.valueOf(scores.get(j)));
                            fileWriter.write(",");
                        }
                        fileWriter.write(System.lineSeparator());
                    }

                    if (timestamp != null) {
                        fileWriter.write(timestamp);
                        fileWriter.write(System.lineSeparator());
                    }
                    fileWriter.close();
                } catch (Exception e) {
                    Log.i(TAG, "Error writing feature...");
                }
            } catch (Exception e) {
                Log.i(TAG, "Error creating feature dump file...");
            }

        } else {
            Log.i(TAG, "Error opening external storage disk...");
        }
    }

    //header and feature rows only, file is overwritten
    public static void dumpFeatureToFileCSV(String filename, String[] header, List<Vector<Double>>  FeatureVectors) {

        // Overwrites the file with the header and one row per vector; unlike the appending
        // overload, header cells are written unchanged.
        if(header.length != FeatureVectors.get(0).size()) {
            Log.i(TAG, "CSV header and feature data column do not match: " + filename);
        }

        // Find the root of the external storage.
        if (StoreDataService.isExternalStorageWritable()) {
            File sdCard = Environment.getExternalStorageDirectory();
            String basePath = sdCard.getAbsolutePath() + "/ContextAuthenticator";
            String FileName = basePath + "/" + filename;
            File file = new File(FileName);
            try {
                file.delete();
                file.createNewFile();
                try {
                    FileWriter fileWriter = new FileWriter(FileName);
                    // header
                    Log.i(TAG, "Writing headers: " + header.length);
                    for (int j = 0; j < header.length; j++) {
                        fileWriter.write(header[j]);
                        fileWriter.write(",");
                    }
                    fileWriter.write(System.lineSeparator());


                    Log.i(TAG, "Writing feature vectors: " + FeatureVectors.size() + " x " + FeatureVectors.get(0).size());
                    for(int j = 0; j < FeatureVectors.size(); j++) {
                        Vector<Double> feature = FeatureVectors.get(j);
                        for (int i = 0; i < feature.size(); i++) {
                            fileWriter.write(String.valueOf(feature.get(i)));
                            fileWriter.write(",");
                        }
                        fileWriter.write(System.lineSeparator());
                    }

                    fileWriter.close();
                } catch (Exception e) {
                    Log.i(TAG, "Error writing feature...");
                }
            } catch (Exception e) {
                Log.i(TAG, "Error creating feature dump file...");
            }

        } else {
            Log.i(TAG, "Error opening external storage disk...");
        }
    }


}
