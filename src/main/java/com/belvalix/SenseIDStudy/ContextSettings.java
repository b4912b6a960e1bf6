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

}
