/*
 * Holds the shared string and number constants for the context module: intent actions that request
 * work, result and status action strings, storage keys, notification ids, a detection interval and
 * state labels. ContextVerificationModule puts the ACTION_* request strings on intents addressed
 * to ContextModuleService, and DetectedActivitiesIntentService uses BROADCAST_DETECTED_ACTIVITY as
 * the action of its local broadcasts. Intent actions are matched as whole strings, so every action
 * value has to stay unique and must not be edited on only one side of a sender and receiver pair.
 */
package com.belvalix.SenseIDStudy;

public class ContextModuleConstants {

    /**
     * ContextVerificationModule sends START through startForegroundService on Android 8.0 and
     * later. It sends every other request action it uses through plain startService.
     */
    public static final String ACTION_CONTEXT_MODULE_START = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_START";
    public static final String ACTION_CONTEXT_MODULE_STOP = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_STOP";
    public static final String ACTION_CONTEXT_MODULE_CLEARDATA = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_CLEARDATA";
    public static final String ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA";
    /**
     * This value extends ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA with a suffix. Only an exact
     * equality check tells the two apart, because a prefix test would treat them as the same
     * action. uploadContextData is the method that sends this one.
     */
    public static final String ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA_USERREQUEST = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA_USERREQUEST";
    public static final String ACTION_CONTEXT_MODULE_FTP_LOGIN_ERROR = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_FTP_LOGIN_ERROR";
    public static final String ACTION_CONTEXT_MODULE_BUILD_PROFILE = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_BUILD_PROFILE";
    public static final String ACTION_CONTEXT_MODULE_UPDATE_PROFILE = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_UPDATE_PROFILE";
    public static final String ACTION_CONTEXT_MODULE_GET_VERIFICATION_SCORE = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_GET_VERIFICATION_SCORE";
    /**
     * RETRY also shares the FTP_CONTEXTDATA prefix, so the same exact-match rule applies to it.
     */
    public static final String ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA_RETRY = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA_RETRY";
    public static final String ACTION_CONTEXT_MODULE_DATA_UPLOAD_ERROR = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_DATA_UPLOAD_ERROR";
    public static final String ACTION_CONTEXT_MODULE_DATA_FINAL_UPLOAD_ERROR = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_DATA_FINAL_UPLOAD_ERROR";

    public static final String ACTION_CONTEXT_LEARNING_DATACOLLECTION_COMPLETED = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_LEARNING_DATACOLLECTION_COMPLETED";

    public static final String ACTION_CONTEXT_MODULE_NOTIFY_ADMIN = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_NOTIFY_ADMIN";
    public static final String ACTION_CONTEXT_NOTIFY_SELECTED_USER = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_NOTIFY_SELECTED_USER";

    /**
     * The result and status strings live in the same ".action." namespace as the requests. Their
     * names carry no ACTION_ prefix, but their values still must not collide with any request
     * value.
     */
    public static final String CONTEXT_MODULE_START_SUCCESSFUL = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_START_SUCCESSFUL";
    public static final String CONTEXT_MODULE_STOP_SUCCESSFUL = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_STOP_SUCCESSFUL";
    public static final String CONTEXT_MODULE_DATAFILE_CLEAR_SUCCESSFUL = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_DATAFILE_CLEAR_SUCCESSFUL";
    public static final String CONTEXT_MODULE_PROFILE_BUILD_SUCCESSFUL = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_PROFILE_BUILD_SUCCESSFUL";
    public static final String CONTEXT_MODULE_DATAFILE_CLEAR_ERROR = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_DATAFILE_CLEAR_ERROR";
    public static final String CONTEXT_MODULE_DATA_STORE_FILE_CREATION_ERROR = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_DATA_STORE_FILE_CREATION_ERROR";
    public static final String CONTEXT_MODULE_PROFILE_BUILD_ERROR = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_PROFILE_BUILD_ERROR";
    public static final String CONTEXT_MODULE_PROFILE_UPDATE_SUCCESSFUL = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_PROFILE_UPDATE_SUCCESSFUL";
    public static final String CONTEXT_MODULE_PROFILE_UPDATE_ERROR = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_PROFILE_UPDATE_ERROR";

    /**
     * The NOT_ENOUGHDATA errors are separate strings from the general PROFILE_BUILD_ERROR and
     * PROFILE_UPDATE_ERROR. A receiver that wants every failure has to match both kinds.
     */
    public static final String CONTEXT_MODULE_PROFILE_UPDATE_NOT_ENOUGHDATA_ERROR = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_PROFILE_UPDATE_NOT_ENOUGHDATA_ERROR";
    public static final String CONTEXT_MODULE_PROFILE_BUILD_NOT_ENOUGHDATA_ERROR = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_PROFILE_BUILD_NOT_ENOUGHDATA_ERROR";
    public static final String CONTEXT_MODULE_VERIFICATION_PROFILE_NOTREADY_ERROR = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_VERIFICATION_PROFILE_NOTREADY_ERROR";

    public static final String CONTEXT_MODULE_VERIFICATION_SCORE = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_VERIFICATION_SCORE";
    public static final String CONTEXT_MODULE_VERIFICATION_SCORE_KMEANS = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_VERIFICATION_SCORE_KMEANS";

    public static final String CONTEXT_MODULE_VERIFICATION_SCORE_SOM = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_VERIFICATION_SCORE_SOM";

    /**
     * This is the only value here that uses a ".status." segment instead of ".action.". Any filter
     * built on the ".action." prefix will miss it.
     */
    public static final String CONTEXT_MODULE_BAROCALIB_STATUS = "com.vasco.contextauthenticator.status.CONTEXT_MODULE_BAROCALIB_STATUS";
    /**
     * DetectedActivitiesIntentService uses this as the action of every local broadcast it sends,
     * so receivers register for this exact string.
     */
    public static final String BROADCAST_DETECTED_ACTIVITY = "com.vasco.contextauthenticator.action.BROADCAST_DETECTED_ACTIVITY";

    public static final String CONTEXT_MODULE_ESIGNLIVE_PING_STATUS = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_ESIGNLIVE_PING_STATUS";
    public static final String CONTEXT_MODULE_ESIGNLIVE_CLONEPACKAGE_FROM_TEMPLATE = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_ESIGNLIVE_CLONEPACKAGE_FROM_TEMPLATE";
    public static final String CONTEXT_MODULE_ESIGNLIVE_GET_SIGNERID_FROM_TEMPLATE = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_ESIGNLIVE_GET_SIGNERID_FROM_TEMPLATE";
    public static final String CONTEXT_MODULE_ESIGNLIVE_GET_PACKAGE_SIGNEDSTATUS = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_ESIGNLIVE_GET_PACKAGE_SIGNEDSTATUS";
    public static final String CONTEXT_MODULE_ESIGNLIVE_RESEND_LINK = "com.vasco.contextauthenticator.action.CONTEXT_MODULE_ESIGNLIVE_RESEND_LINK";

    /**
     * These are plain keys with no package prefix. The constant names do not match their values:
     * NORMALIZER_LOCATION_KEY holds "NORMALIZER_LOCATION_DATA". Code should refer to the constants
     * rather than rebuild the strings from the names.
     */
    public static final String NORMALIZER_LOCATION = "NORMALIZER_LOCATION";
    public static final String NORMALIZER_LOCATION_KEY = "NORMALIZER_LOCATION_DATA";
    public static final String NORMALIZER_LOCATION_EXTENDED = "NORMALIZER_LOCATION_EXTENDED";
    public static final String NORMALIZER_LOCATION_KEY_EXTENDED = "NORMALIZER_LOCATION_DATA_EXTENDED";
    /**
     * Each time window has its own key, from 1 to 12 hours, alongside the undecorated UNLOCK_COUNT
     * key.
     */
    public static final String UNLOCK_COUNT = "UNLOCK_COUNT";
    public static final String UNLOCK_COUNT_1HR = "UNLOCK_COUNT_1HR";
    public static final String UNLOCK_COUNT_3HRS = "UNLOCK_COUNT_3HRS";
    public static final String UNLOCK_COUNT_6HRS = "UNLOCK_COUNT_6HRS";
    public static final String UNLOCK_COUNT_12HRS = "UNLOCK_COUNT_12HRS";

    /**
     * These are mutable static ints rather than final constants. They hold the distinct values 100
     * and 101, and keeping them distinct matters wherever they are used as ids.
     */
    public static int FOREGROUND_SERVICE = 100;
    public static int NOTIFY_SERVICE = 101;
    public static final String ACTION_CONTEXT_MODULE_DYNAMIC_UPDATE = "com.vasco.contextauthenticator.action.ACTION_CONTEXT_MODULE_DYNAMIC_UPDATE";


    /**
     * 1000 * 10 is evaluated in int and then widened to long, which gives 10,000 ms, or 10
     * seconds.
     */
    public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 1000 * 10;

    /**
     * The state values are human-readable phrases that can contain spaces. For example,
     * STATE_LEARNING holds "Recording" and STATE_RANDOM_WAITING holds a full sentence, so
     * comparisons must use these constants and not the constant names.
     */
    public static final String STATE_CTXT = "State";
    public static final String STATE_ACTIVE = "Active";
    public static final String STATE_STOPPED = "Stopped";
    public static final String STATE_TRAINING = "Training";
    public static final String STATE_LEARNING = "Recording";
    public static final String STATE_FINAL_DATA_UPLOADING = "Data Uploading";
    public static final String STATE_RANDOM_WAITING = "Random Waiting before Notifying Admin";
    /**
     * SUCCESS holds "Successful" while FAIL holds "Fail", so the two outcome strings are not
     * parallel word forms.
     */
    public static final String SUCCESS = "Successful";
    public static final String FAIL = "Fail";

}
