package com.belvalix.SenseIDStudy;

/**
 * ContextSettings - used exclusively for configuring features, flags used by the context module
 */
public class ContextSettings {

    public static String Location_Hash = "Location_Hash";
    public static String Location_Hash_WithExtendedData = "Location_Hash_WithExtendedData";
    public static String ContextDataCollectionTest = "ContextDataCollectionTest";
    public static String ContextDataCollectionSecondPhase = "ContextDataCollectionSecondPhase";

    /**
     * Defaults to the extended location hash. It is mutable static state, so a change applies
     * process-wide.
     */
    public static String Location_Hash_Type = Location_Hash_WithExtendedData;
    public static boolean enable_model_computation = false;

    /**
     * Selects the second data-collection phase by default.
     */
    public static String ConTextDataCollection = ContextDataCollectionSecondPhase;

    /**
     * Servers the module talks to. Runs and tests point them at a local stand-in; the URLs are
     * read when ActivityEsignLiveConsent and BarometricAltitude are first loaded.
     */
    public static String sftp_host = "sftp.example";
    public static int sftp_port = 22;
    public static String esignlive_api_base = "https://sandbox.esignlive.com/api";
    public static String esignlive_host = "esignlive.com";
    public static String metar_url = "https://www.aviationweather.gov/adds/dataserver_current/httpparam?dataSource=metars&requestType=retrieve&format=csv";

}
