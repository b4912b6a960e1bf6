/*
 * Estimates the device's altitude from its barometer by comparing the sensor pressure with a
 * reference pressure fetched over HTTP for the device's last known network location. Each intent
 * registers this service as a pressure listener and reads a coarse position. It then fills the
 * static reference pressure, temperature and elevation from either a METAR CSV report of the
 * nearest answering station, taken from a bundled station list and an in-memory cache of the
 * closest entries, or from an OpenWeatherMap JSON reply. After a short wait for a sensor reading,
 * two altitudes are computed, one with the standard atmosphere and one scaled by the reference
 * temperature, and stored in public static fields with a formatted summary string. A local
 * broadcast carrying a status text ends every call.
 */
package com.belvalix.SenseIDStudy;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

/**
 * Runs as an IntentService, so onHandleIntent executes on a worker thread and may block on network
 * reads and sleeps; it is also its own SensorEventListener, which lets onSensorChanged write the
 * pressure fields that onHandleIntent polls.
 */
public class BarometricAltitude extends IntentService implements SensorEventListener {

    private static final String TAG = "BarometricAltitude";


    /**
     * Pieces of the OpenWeatherMap current-weather request; currentWeatherByCoordinates joins them
     * as base, endpoint, then name=value pairs separated by '&'.
     */
    private static final String URL_API          = "http://api.openweathermap.org/data/2.5/";
    private static final String URL_CURRENT      = "weather?";
    private static final String PARAM_APPID      = "appId=";
    private static final String PARAM_MODE       = "mode=";
    private static final String PARAM_UNITS      = "units=";
    private static final String PARAM_LANG       = "lang=";
    private static final String PARAM_LATITUDE   = "lat=";
    private static final String PARAM_LONGITUDE  = "lon=";

    /**
     * Base METAR query read from ContextSettings; metarWeatherByStationID appends pairs that each
     * begin with '&', so this base is expected to end inside a query string.
     */
    private static final String METAR_URL = ContextSettings.metar_url;
    private static final String METAR_STATION_STRING = "stationString=";
    private static final String METAR_HOURS_BEFORE = "hoursBeforeNow=";
    /**
     * Column names looked up in the CSV header row; the pressure column is converted from inches
     * of mercury to hPa in updateMETARReferenceData.
     */
    private static final String METAR_PRESSURE = "altim_in_hg";
    private static final String METAR_TEMP = "temp_c";
    private static final String METAR_ELEVATION = "elevation_m";
    /**
     * A CSV line with at least this many comma-separated fields is taken as the header row;
     * shorter preamble lines before it are skipped.
     */
    private static final int METAR_CSV_HEADER_LENGTH = 30;

    private static final String WEATHER_STATION_OPENWEATHERMAP = "WEATHER_STATION_OPENWEATHERMAP";
    private static final String WEATHER_STATION_METAR = "WEATHER_STATION_METAR";
    /**
     * Selects the reference source in onHandleIntent; any value other than the two constants above
     * only logs an error, leaving the previous reference values in place.
     */
    private static String WEATHER_STATION = WEATHER_STATION_METAR;
    /**
     * Sentinel returned by getMetarFloat when a field is missing, empty or unparsable; a genuine
     * reading equal to it would be treated as missing.
     */
    private static float METAR_INVALID_FLOAT = -1024;
    /*Metar station caching*/
    private static int METAR_CACHE_STATIONS = 50;
    /**
     * Id of the METAR station whose report was last parsed, or a single space when none was found;
     * onHandleIntent hashes it only when it is not that space.
     */
    private static String weather_station_id = null;

    //params: need to match weather server that is going to be used
    private static final String appId = "YOUR_OPENWEATHERMAP_APP_ID";
    /**
     * json mode matters because the reply is parsed with JSONObject; metric units deliver temp in
     * degrees Celsius, the unit the temperature-compensated formula expects.
     */
    private static final String mode  = "json";
    private static final String units = "metric";
    private static final String lang  = "en";


    /**
     * Cache entry for one METAR station: index is its position among the accepted lines of the
     * station file, and value is its distance in metres from the user, which is the sort key.
     */
    class Element implements Comparable<Element> {
        int index;
        float value;
        double latitude, longitude;
        float elevation;
        String name;

        Element (int idx, float val, String station_name, double lat, double lon, float elev) {
            index = idx;
            value = val;
            name = station_name;
            latitude = lat;
            longitude = lon;
            elevation = elev;
        }

        @Override
        public int compareTo(Element e) {
            // Orders by distance ascending, so after sorting element 0 is the nearest station; the
            // difference is cast to int, so stations less than one metre apart compare equal.
            return (int)(value - e.value);
        }
    }

    /**
     * Nearest stations from the bundled list, kept across intents because the field is static;
     * refreshed when empty or when the nearest entry is over 100 km away.
     */
    private static List<Element> Metar_Cached_Stations = new ArrayList<Element>();

    private static String BARO_SUCCESS = "BAROMETRIC_ALTITUDE_SUCCESS";
    /**
     * Outcome code for the current run, overwritten by each parsing step; onHandleIntent maps it
     * to the broadcast text at the end.
     */
    private static String baro_status = BARO_SUCCESS;


    /**
     * Passed as the second argument to SensorCollectDataService.getHashedValue when the station id
     * is hashed.
     */
    public final static String BarometricAltitude = "Barometric Altitude";
    public final static String WeatherStationInfo = "Weather Station Info";

    /**
     * Latest results, readable after the broadcast; onHandleIntent resets the valid flag and
     * summary string at the start of each run but leaves the altitudes unchanged until a new
     * reading arrives.
     */
    public static Float barometricAltitude = 0.0f;
    public static Float barometricAltitudeTempComp = 0.0f;
    public static String barometricAltitudeString = " ";
    public static String Weather_station_info = " ";
    public static boolean is_barometricaltitude_valid = false;
    /**
     * SystemClock.elapsedRealtime in milliseconds when a METAR pressure was last accepted; the
     * OpenWeatherMap path does not update it.
     */
    public static long p0_calibration_time = 0;

    /**
     * Reference pressure in hPa, the unit Android reports for TYPE_PRESSURE; it starts at standard
     * atmosphere (1013.25 hPa) so an altitude can be computed even if no reference is fetched.
     */
    private static float referencePressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
    /**
     * Reference temperature in degrees Celsius; it stays 0 until a report supplies one, which
     * makes the compensated formula use 273.15 K.
     */
    private static float referenceTemperature = 0;
    private static float referenceElevation = 0;


    /**
     * Last barometer reading in hPa, written by onSensorChanged and read by onHandleIntent and by
     * the station summary strings.
     */
    private static float pressureData = 0;

    /**
     * Coarse location from updateLocation; -1024 in either value marks that no usable fix was
     * obtained.
     */
    private double nw_latitude = 0;
    private double nw_longitude = 0;

    private SensorManager mSensorManager;
    private Sensor mPressure;

    /**
     * Set by onSensorChanged when a pressure event arrives; onHandleIntent clears it before
     * registering the listener and polls it afterwards.
     */
    boolean pressure_data_ready = false;


    // URL to metar server
    public String metarWeatherByStationID(String station_id, int hours_before) {
        // Example: station id ABCD and hours 2 give the base URL followed by
        // &stationString=ABCD&hoursBeforeNow=2&mostRecent=true.
        return METAR_URL + "&" + METAR_STATION_STRING + station_id + "&" + METAR_HOURS_BEFORE + String.valueOf(hours_before) + "&mostRecent=true";
    }

    /**
     * Reads every station line from the asset file, measures its distance from the given point,
     * sorts ascending and replaces the cache with the first METAR_CACHE_STATIONS entries. Returns
     * the nearest station id, or null when reading or parsing throws; the exception is logged, and
     * one raised before the clear leaves the old cache intact.
     */
    private String cacheMetarStationIDs(double latitude, double longitude) {
        String station_id = null;

        Location locationUser = new Location("Location User");
        locationUser.setLatitude(latitude);
        locationUser.setLongitude(longitude);

        Location locationStation = new Location("Location station");
        double station_latitude, station_longitude;
        float station_elevation;

        InputStream fin;

        List<Element> elements = new ArrayList<Element>();

        try {
            fin = getAssets().open("stations_metar.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(fin));
            String tmpStr = null;

            String[] metar_station_info;
            int i = 0;

            while((tmpStr = in.readLine()) != null) { //station_id, lat, lon, elevation
                metar_station_info = tmpStr.split(",");

                // Lines with fewer than four fields are skipped and do not advance i, so index
                // counts only accepted stations; a non-numeric field throws and ends the whole
                // read.
                if (metar_station_info.length >= 4) {
                    station_latitude = Double.parseDouble(metar_station_info[1]);
                    station_longitude = Double.parseDouble(metar_station_info[2]);
                    station_elevation = Float.parseFloat(metar_station_info[3]);

                    locationStation.setLatitude(station_latitude);
                    locationStation.setLongitude(station_longitude);

                    // Location.distanceTo returns metres, so every cached value and the 100 km
                    // check later are in metres.
                    float distance = locationUser.distanceTo(locationStation);
                    elements.add(new Element(i, distance, metar_station_info[0], station_latitude, station_longitude, station_elevation));
                    i++;
                }
            }

            in.close();
            Collections.sort(elements);
            station_id = elements.get(0).name;

            Log.i(TAG, "Nearest station: " + station_id + ", distance: " + elements.get(0).value);

            Metar_Cached_Stations.clear();
            for(int j = 0; j < METAR_CACHE_STATIONS; j++) {
                Metar_Cached_Stations.add(elements.get(j));
            }

            Log.i(TAG, "Cached metar stations size: " + Metar_Cached_Stations.size());
        } catch (Exception ex) {
            Log.i(TAG, "Error opening metar file....");
            ex.printStackTrace();
        }

        return station_id;
    }

    /**
     * Recomputes each cached station's distance from the new point and re-sorts without reading
     * the file again, so the nearest cached station moves to index 0. Entries are replaced rather
     * than mutated, keeping name, coordinates, elevation and original index.
     */
    private void updateCachedMetarStations(double latitude, double longitude) {

        Location locationUser = new Location("Location User");
        locationUser.setLatitude(latitude);
        locationUser.setLongitude(longitude);

        Location locationStation = new Location("Location station");
        double station_latitude, station_longitude;
        float station_elevation;
        int station_index;

        for(int i = 0; i < Metar_Cached_Stations.size(); i ++) {
            station_latitude = Metar_Cached_Stations.get(i).latitude;
            station_longitude = Metar_Cached_Stations.get(i).longitude;
            station_elevation = Metar_Cached_Stations.get(i).elevation;
            station_index = Metar_Cached_Stations.get(i).index;

            locationStation.setLatitude(station_latitude);
            locationStation.setLongitude(station_longitude);

            float distance_new = locationUser.distanceTo(locationStation);
            Metar_Cached_Stations.set(i, new Element(station_index, distance_new, Metar_Cached_Stations.get(i).name, station_latitude, station_longitude, station_elevation));
        }

        Collections.sort(Metar_Cached_Stations);
    }

    private int getLineNumberOfMetarHeader(String[] metar_respose_array) {
        // Returns the index of the first line with at least METAR_CSV_HEADER_LENGTH fields, or -1
        // when none qualifies; any later line of equal width is treated as data.
        int index = -1;
        String[] metar_response_line;
        for (int i = 0; i < metar_respose_array.length; i++) {
            metar_response_line = metar_respose_array[i].split(",");
            if (metar_response_line.length >= METAR_CSV_HEADER_LENGTH) {
                index = i;
                break;
            }
        }
        return index;
    }

    private int getMetarIndex(String[] metar_response_header, String data_name) {
        // Linear search that keeps scanning after a match, so a duplicated column name resolves to
        // its last occurrence; -1 when absent.
        int index = -1;
        for(int i = 0; i < metar_response_header.length; i++) {
            if(metar_response_header[i].equals(data_name)) {
                index = i;
            }
        }
        return index;
    }

    private float getMetarFloat(String[] metar_response_dataline, String[] metar_response_header, String data_name) {
        // Returns METAR_INVALID_FLOAT unless the row has exactly as many fields as the header and
        // the named column holds a parsable number. An empty field returns the sentinel without
        // touching baro_status; the other failures record a specific code there.
        float value = METAR_INVALID_FLOAT;

        if(metar_response_dataline.length == metar_response_header.length) {
            int index_data = getMetarIndex(metar_response_header, data_name);
            if (index_data != -1) {
                String data = metar_response_dataline[index_data];
                if (data != null) {
                    try {
                        if(data.length() > 0) {
                            value = Float.valueOf(data);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "getMetarFloat wrong data format: " + data);
                        baro_status = "BAROCALIB_DATA_WRONG_FORMAT_" + data_name;
                    }
                }
            } else {
                baro_status = "BAROCALIB_DATA_NOT_FOUND_" + data_name;
            }
        } else {
            baro_status = "BAROCALIB_DATA_LENGTH_DONOTMATCH_HEADER_LENGTH";
        }

        return value;
    }

    private void updateMETARReferenceData(String metar_response_dataline, String metar_response_header) {
        if(metar_response_dataline != null) {
            String[] metar_resp = metar_response_dataline.split(",");
            String[] metar_resp_header = metar_response_header.split(",");

            // Fields are read in the order pressure, temperature, elevation, and each valid one
            // sets BARO_SUCCESS, so a failure code survives only if no later field parses; a
            // missing field keeps the previous reference value.
            float ref_p = getMetarFloat(metar_resp, metar_resp_header, METAR_PRESSURE);
            if(ref_p != METAR_INVALID_FLOAT) {
                // Converts inches of mercury to hPa: 1 inHg is 3386.39 Pa, divided by 100 for hPa.
                // Example: 30.00 inHg gives 101591.7 Pa, stored as 1015.92 hPa.
                referencePressure =  (ref_p * 3386.39f / 100.0f);
                baro_status = BARO_SUCCESS;
                Log.i(TAG, "METAR p0: " + String.valueOf(referencePressure));
                p0_calibration_time = SystemClock.elapsedRealtime();
            }

            float ref_t = getMetarFloat(metar_resp, metar_resp_header, METAR_TEMP);
            if(ref_t != METAR_INVALID_FLOAT) {
                referenceTemperature = ref_t;
                baro_status = BARO_SUCCESS;
                Log.i(TAG, "METAR t0: " + String.valueOf(referenceTemperature));
            }

            float ref_elevation = getMetarFloat(metar_resp, metar_resp_header, METAR_ELEVATION);
            if(ref_elevation != METAR_INVALID_FLOAT) {
                referenceElevation = ref_elevation;
                baro_status = BARO_SUCCESS;
                Log.i(TAG, "METAR elevation: " + String.valueOf(referenceElevation));
            }
        }
    }

    private boolean parseMETARResponseCSV(String metar_response) {
        // Splits the body into lines, finds the header row and passes it with the next line as the
        // data row. Returns true whenever such a data line exists, even if none of its fields
        // parsed; returns false without a status change when no header line is found.
        boolean status = false;
        if(metar_response != null) {
            String[] metar_respose_array = metar_response.split("\n");
            int index_header = getLineNumberOfMetarHeader(metar_respose_array);
            if (index_header != -1) {
                //The data line follows the header line
                if (metar_respose_array.length > index_header + 1) {
                    updateMETARReferenceData(metar_respose_array[index_header+1], metar_respose_array[index_header]);
                    status = true;
                } else {
                    baro_status = "BAROCALIB_DATA_INVALID_LENGTH_" + String.valueOf(metar_respose_array.length);
                    Log.i(TAG, "METAR invalid length....");
                }
            }
        } else {
            Log.i(TAG, "METAR response is empty....");
            baro_status = "BAROCALIB_RESPONSE_EMPTY";
        }
        return status;
    }

    private String httpGETMETAR(String requestAddress) {
        // Fetches a METAR report and returns the whole body with each line followed by a newline,
        // or null on a non-200 status or an I/O error. The body is decoded as gzip or raw deflate
        // when the server declares that encoding, otherwise read as is.
        String response = null;
        HttpURLConnection connection = null;

        try {

            URL request = new URL(requestAddress);
            connection = (HttpURLConnection) request.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(false);

            connection.connect();

            String tmpStr;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = null;
                String encoding = connection.getContentEncoding();
                Log.i(TAG, "Getting METAR success....");
                try {
                    if (encoding != null && "gzip".equalsIgnoreCase(encoding)) {
                        in = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream())));
                    } else if (encoding != null && "deflate".equalsIgnoreCase(encoding)) {
                        in = new BufferedReader(new InputStreamReader(new InflaterInputStream(connection.getInputStream(), new Inflater(true))));
                    } else {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    }

                    StringBuilder metar_response = new StringBuilder();

                    while((tmpStr = in.readLine()) != null) {
                        metar_response.append(tmpStr);
                        metar_response.append("\n");
                    }
                    response = metar_response.toString();
                }
                catch (IOException e) {
                    Log.i(TAG,"Error: " + e.getMessage());
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.i(TAG,"Error: " + e.getMessage());
                        }
                    }
                }
            } else {
                Log.i(TAG, "METAR connection not OK....");
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                    while ((tmpStr = reader.readLine()) != null) {
                        response = tmpStr;
                    }
                }
                catch (IOException e) {
                    Log.i(TAG,"Error: " + e.getMessage());
                }
                finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.i(TAG,"Error: " + e.getMessage());
                        }
                    }
                }
                // The error body is only logged; the caller gets no response
                Log.i(TAG,"Error: " + response);
                response = null;
            }
        }
        catch (IOException e) {
            Log.i(TAG,"Error: " + e.getMessage());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /*Get current weather url for coordinates*/
    public String currentWeatherByCoordinates(double latitude, double longitude) {
        return URL_API + URL_CURRENT + PARAM_LATITUDE + Double.toString(latitude) + "&" + PARAM_LONGITUDE + Double.toString(longitude) + "&" + PARAM_MODE + mode + "&" + PARAM_UNITS + units + "&" + PARAM_APPID + appId;
    }

    /*Http get weather information*/
    private String httpGET(String requestAddress) {
        // Same request pattern as httpGETMETAR but asks for gzip or deflate; on success only the
        // last line read is kept, so the JSON reply must sit on its final line. Returns null on a
        // non-200 status or an I/O error.
        String response = null;
        HttpURLConnection connection = null;

        try {
            URL request = new URL(requestAddress);
            connection = (HttpURLConnection) request.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

            connection.connect();

            String tmpStr;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = null;
                String encoding = connection.getContentEncoding();
                try {
                    if (encoding != null && "gzip".equalsIgnoreCase(encoding)) {
                        in = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream())));
                    } else if (encoding != null && "deflate".equalsIgnoreCase(encoding)) {
                        in = new BufferedReader(new InputStreamReader(new InflaterInputStream(connection.getInputStream(), new Inflater(true))));
                    } else {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    }

                    while((tmpStr = in.readLine()) != null) {
                        response = tmpStr;
                    }
                }
                catch (IOException e) {
                    Log.i(TAG,"Error: " + e.getMessage());
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.i(TAG,"Error: " + e.getMessage());
                        }
                    }
                }
            } else {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                    while ((tmpStr = reader.readLine()) != null) {
                        response = tmpStr;
                    }
                }
                catch (IOException e) {
                    Log.i(TAG,"Error: " + e.getMessage());
                }
                finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.i(TAG,"Error: " + e.getMessage());
                        }
                    }
                }
                // The error body is only logged; the caller gets no response
                Log.i(TAG,"Error: " + response);
                response = null;
            }
        }
        catch (IOException e) {
            Log.i(TAG,"Error: " + e.getMessage());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /*Round value to decimal places*/
    private static float round(double value, int places) {
        // Example: value 47.3768 with places 1 gives scale 10, Math.round(473.768) = 474, result
        // 47.4.
        int scale = (int) Math.pow(10, places);
        return (float)Math.round(value * scale) / scale;
    }

    private void updateLocation() {
        LocationManager mLocationManager;

        // Set to the -1024 marker first so that an early return, a disabled network provider, a
        // null or mock location, or an exception all leave onHandleIntent seeing no location.
        nw_latitude = -1024.0;
        nw_longitude = -1024.0;

        try {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = null;

            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Without fine-location permission the method returns before querying, keeping the
                // marker values.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Uses only the last cached fix of the network provider; no fresh update is
                // requested, so the result can be old or null.
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (location != null && !location.isFromMockProvider()) {
                // Rounded to one decimal place, about 11 km of latitude, which coarsens both the
                // position sent in the weather query and the station distances.
                nw_latitude = round(location.getLatitude(), 1);
                nw_longitude = round(location.getLongitude(), 1);
            }
        }
        catch (Exception e) {
            Log.i(TAG,"Location manager failed");
        }
    }

    /**
     * Accuracy changes are ignored; only the values delivered to onSensorChanged are used.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        Sensor sensor;

        sensor = event.sensor;

        // Only the first value of a pressure event is read; for TYPE_PRESSURE it is the
        // atmospheric pressure in hPa.
        if (sensor.getType() == Sensor.TYPE_PRESSURE) {
            pressureData = event.values[0];
            pressure_data_ready = true;
        }
    }

    private boolean getPressureSensorData() {

        // Registers this service for pressure events at the fastest rate and returns true, or
        // returns false when the device has no barometer. onHandleIntent unregisters the listener
        // on each path that follows a successful registration.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            mSensorManager.registerListener(this, mPressure, SensorManager.SENSOR_DELAY_FASTEST);

            return true;
        } else {
            return false;
        }
    }

    //Compute altitude from pressure with the standard-atmosphere formula.
    private float computeAltitude(float referencePressure, final float pressure) {
        // Example: 1000 hPa against 1013.25 hPa gives ratio 0.98692, which raised to 1/5.255 is
        // 0.99750, so altitude is 44330 × 0.00250 ≈ 110.9 m; equal pressures give 0.
        final float altitude = 44330.0f*(1.0f-(float)Math.pow(pressure/referencePressure, 1f/5.255f));
        return altitude;
    }

    //Compute altitude from pressure, using the reference temperature instead of the standard one.
    private float computeAltitude(float referencePressure, final float referenceTemperature, final float pressure) {
        // 44330 in the standard formula equals 288.15 K / 0.0065 K/m, so this overload matches it
        // at 15 °C. Example: at 0 °C the factor is 273.15 / 0.0065 ≈ 42023, and the 1000 hPa case
        // gives about 105.1 m.
        final float altitude = (referenceTemperature+273.15f)/0.0065f*(1.0f-(float)Math.pow(pressure/referencePressure, 1f/5.255f));
        return altitude;
    }

    private float getAverageValue (float[] data) {
        // Returns the arithmetic mean; an empty array returns 0 instead of dividing by zero.
        float data_mean = 0;

        for(int i = 0; i < data.length; i++) {
            data_mean +=  data[i];
        }

        if(data.length > 0) {
            data_mean /= data.length;
        }

        return data_mean;
    }

    private String getJsonObj(JSONObject jsObj, String name) {
        // Returns the named value as a string, or a single space when the object is null or the
        // key is missing, so one absent field does not abort the summary string.
        String obj_data = " ";

        if(jsObj != null) {
            try {
                obj_data = jsObj.getString(name);
            }
            catch(Exception e){
                obj_data = " ";
                Log.i(TAG, "exception on getting data from json ");
            }
        }
        return obj_data;
    }

    private void getRefPressureDataFromOpenWeatherMap(double latitude, double longitude) {
        String weather_get_url = currentWeatherByCoordinates(nw_latitude, nw_longitude);
        String current_weather_response = httpGET(weather_get_url);

        if(current_weather_response != null) {
            try {

                JSONObject jsonObj = new JSONObject(current_weather_response);

                JSONObject main = jsonObj.getJSONObject("main");

                // Pressure and temperature are stored before the coord and wind lookups, so a
                // missing object later still leaves these references updated while the summary
                // string is skipped.
                referencePressure = (float)main.getDouble("pressure");
                referenceTemperature = (float)main.getDouble("temp");

                // Throws if the response has no coordinates
                jsonObj.getJSONObject("coord");

                JSONObject wind = jsonObj.getJSONObject("wind");

                Weather_station_info =
                        "{" + String.valueOf(10) + "}{" +
                                getJsonObj(jsonObj, "base")  + " ; " +
                                getJsonObj(main, "temp")+ " ; " +
                                getJsonObj(main, "pressure")+ " ; " +
                                getJsonObj(main, "humidity")+ " ; " +
                                getJsonObj(main, "temp_min")+ " ; " +
                                getJsonObj(main, "temp_max")+ " ; " +
                                getJsonObj(main, "sea_level")+ " ; " +
                                getJsonObj(main, "grnd_level")+ " ; " +
                                getJsonObj(wind, "speed") + " ; " +
                                getJsonObj(wind, "deg")  + " ; " +
                                String.valueOf(pressureData) + "}";
            } catch (Exception e) {
                Log.i(TAG, "exception on reading weather info json ");
            }
        }
    }

    private void getRefPressureDataFromMETAR(double latitude, double longitude)  {
        // Refreshes the cache as needed, then asks each cached station, nearest first, for its
        // latest report from the last two hours, stopping at the first response with a header and
        // a data line. weather_station_id stays a single space when no station qualifies.
        Log.i(TAG, "Get from METAR");
        String metar_response;
        String station_id = " ";
        String weather_get_url;
        weather_station_id = " ";

        if(Metar_Cached_Stations.size() == 0) {
            cacheMetarStationIDs(latitude, longitude);
        }

        updateCachedMetarStations(latitude, longitude);

        if(Metar_Cached_Stations.size() > 0) {
            // Distances are in metres, so this means the nearest cached station is over 100 km
            // away, as after a long move; the full file is then re-read for the new position.
            if (Metar_Cached_Stations.get(0).value > 100000.0f) {
                cacheMetarStationIDs(latitude, longitude);
                Log.i(TAG, "Re-cached METAR stations distance: " + Metar_Cached_Stations.get(0).value);
            }
        }

        for(int i = 0; i < Metar_Cached_Stations.size(); i++) {
            station_id = Metar_Cached_Stations.get(i).name;
            weather_get_url = metarWeatherByStationID(station_id, 2);

            metar_response = httpGETMETAR(weather_get_url);
            if(parseMETARResponseCSV(metar_response)) {
                Log.i(TAG, "Found valid nearest cached METAR station: " + station_id);
                weather_station_id = station_id;

                Weather_station_info =
                        "{" + String.valueOf(3) + "}{" +
                                weather_station_id + " ; " +
                                String.valueOf(referenceTemperature)+ " ; " +
                                String.valueOf(referencePressure)+ " ; " +
                                String.valueOf(pressureData) + "}";
                break;
            }
        }
    }

    private String getDoubleString(double value, int decimal_places) {
        // Keeps the first decimal_places characters of the text, not digits after the point.
        // Example: 123.456789 with 6 gives "123.45"; "1.5" is shorter than 6 and is returned
        // whole.
        String value_str = String.valueOf(value);
        return value_str.substring(0, value_str.length() <= decimal_places ? value_str.length() : decimal_places);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // State is reset first so a failed run cannot leave an earlier run's valid flag or summary
        // string in place; the status starts as a failure code and is overwritten by later steps.
        if (intent != null) {
            pressure_data_ready = false;
            is_barometricaltitude_valid = false;
            Weather_station_info = "";
            barometricAltitudeString = "{0}";
            baro_status = "BAROCALIB_NOT_SUCCESS";

            // The listener is registered before the location and network work, so a reading that
            // arrives during the fetch is already recorded when the wait loop starts.
            boolean is_baro_sensor_present = getPressureSensorData();

            if(is_baro_sensor_present) {
                updateLocation();

                if (nw_latitude != -1024.0 && nw_longitude != -1024.0) {

                    if(WEATHER_STATION.equals(WEATHER_STATION_OPENWEATHERMAP)) {
                        getRefPressureDataFromOpenWeatherMap(nw_latitude, nw_longitude);
                    } else if(WEATHER_STATION.equals(WEATHER_STATION_METAR)) {
                        getRefPressureDataFromMETAR(nw_latitude, nw_longitude);
                    } else {
                        Log.i(TAG, "Invalid source for ref pressure: " + WEATHER_STATION);
                    }

                    // Polls up to 20 times with 20 ms sleeps, about 400 ms in total; on the first
                    // ready check it unregisters, computes both altitudes with the current
                    // references and breaks.
                    for (int i = 0; i < 20; i++) {
                        if (!pressure_data_ready) {
                            SystemClock.sleep(20);
                        } else {

                            if (mSensorManager != null) {
                                mSensorManager.unregisterListener(this);
                            }

                            barometricAltitude = computeAltitude(referencePressure, pressureData);
                            barometricAltitudeTempComp = computeAltitude(referencePressure, referenceTemperature, pressureData);

                            String weather_station = weather_station_id;
                            // The station id is hashed before it enters the summary string; the
                            // single-space marker for no station is passed through unchanged.
                            if (!weather_station_id.equals(" ")) {
                                weather_station = SensorCollectDataService.getHashedValue(weather_station_id, BarometricAltitude);
                            }

                            barometricAltitudeString =
                                    "{" + String.valueOf(3) + "}{" +
                                            barometricAltitude + " ; " +
                                            barometricAltitudeTempComp + " ; " +
                                            weather_station  + "}";

                            is_barometricaltitude_valid = true;
                            Log.i(TAG, "Barometric pressure: " + pressureData + ", p0: " + referencePressure + " , t0: " + referenceTemperature);
                            Log.i(TAG, "Barometric altitude: " + barometricAltitude);
                            baro_status = BARO_SUCCESS;

                            break;
                        }
                    }

                    // When no reading arrived in time the listener is still removed, so the sensor
                    // stops reporting after this run.
                    if(!is_barometricaltitude_valid) {
                        if (mSensorManager != null) {
                            mSensorManager.unregisterListener(this);
                        }
                    }

                } else {
                    baro_status = "BAROCALIB_NO_LOCATION_DATA_AVAILIABLE";
                    if (mSensorManager != null) {
                        mSensorManager.unregisterListener(this);
                    }
                }

            } else {
                baro_status = "BAROCALIB_NO_PRESSURE_SENSOR";
            }
        }

        // Sent locally on every call, even for a null intent: a readable line on success, fixed
        // texts for the two setup failures and the raw status code otherwise.
        Intent in = new Intent(ContextModuleConstants.CONTEXT_MODULE_BAROCALIB_STATUS);

        if(baro_status.equals(BARO_SUCCESS)) {
            // The success text lists the station id, both altitudes and both pressures, each cut
            // to six characters by getDoubleString.
            in.putExtra("Status", weather_station_id + ", " +  getDoubleString(barometricAltitude, 6) + ", " +  getDoubleString(barometricAltitudeTempComp, 6) + "m, " + "p0: " + getDoubleString(referencePressure, 6) + ", " + "p: " + getDoubleString(pressureData, 6));
        } else if(baro_status.equals("BAROCALIB_NO_LOCATION_DATA_AVAILIABLE")) {
            in.putExtra("Status", "Location data bot available");
        } else if(baro_status.equals("BAROCALIB_NO_PRESSURE_SENSOR")) {
            in.putExtra("Status", "Pressure sensor not present");
        } else {
            in.putExtra("Status", baro_status);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    /**
     * IntentService requires a name for its worker thread, supplied here as TAG.
     */
    public BarometricAltitude() {
        super(TAG);
    }
}
