/*
 * Runs a consent-signing screen against the eSignLive REST API. The user enters name and email,
 * then the activity finds a signer role in a template and clones that template into a package for
 * the signer. It then polls the package status until it reads COMPLETED and opens MainActivity.
 * HTTP calls and host lookups run on new threads and report only through local broadcasts, which
 * one receiver turns into updates of static fields. A Handler runnable ticks every 5 seconds to
 * retry failed steps, poll status and re-enable the button. Progress and user details persist in
 * default SharedPreferences.
 */
package com.belvalix.SenseIDStudy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * eSignLive API based consent signing activity
 */

public class ActivityEsignLiveConsent extends AppCompatActivity {

    private static final String TAG = "EsignLiveConsent";

    /**
     * Keys under which progress and user details are saved in the default SharedPreferences;
     * onCreate reads them back.
     */
    private static String SIGNING_STATUS = "SIGNING_STATUS";
    private static String PACKAGEID = "PACKAGEID";

    private static String USER_FIRSTNAME = "USER_FIRSTNAME";
    private static String USER_LASTNAME = "USER_LASTNAME";
    private static String USER_EMAILID = "USER_EMAILID";
    private static String SIGNERID = "SIGNERID";

    private CoordinatorLayout coordinatorLayout;
    private EditText inputUserFirstName, inputUserLastName, inputUserEmailID;
    private TextView viewESignLiveInfo;
    private Button btnSubmitESignLive;

    // Basic authorization credentials for the eSignLive API
    private static String apiKey = "YOUR_ESIGNLIVE_API_KEY";

    /**
     * Base for every package-scoped endpoint; template or package IDs and sub-paths are appended
     * directly, e.g. url+packageID+"/signingStatus".
     */
    private static String url = ContextSettings.esignlive_api_base + "/packages/";

    /**
     * Template that is cloned into a new package for each signer; used only in the clone URL.
     */
    private static String templateID = "YOUR_TEMPLATE_ID";

    /**
     * ID of the package cloned for this user, null when none exists yet; loaded in onCreate,
     * replaced by each clone response, and while non-null every tick polls its status.
     */
    private static String packageID = null;

    /**
     * Signer role ID found in the template; while it is null the retry path restarts from the
     * template lookup instead of only redoing the clone.
     */
    private static String SignerID = null;

    /**
     * Last known package status; only the exact value COMPLETED stops polling and counts as
     * signed. Being static, it outlives the activity within the process.
     */
    private static String SignedStatus = "NOT_COMPLETED";

    /**
     * Trimmed user inputs, saved to preferences as each is accepted and quoted into the clone
     * payload.
     */
    private static String user_firstname = null;
    private static String user_lastname = null;
    private static String user_emailid = null;

    /**
     * Status field of the last resend-notification response; it is only logged.
     */
    private static String ResendStatus = "NOT_OK";

    /**
     * Set once the user has submitted details; gates both the retry logic and the button re-enable
     * timer in the runnable.
     */
    private static boolean signing_in_progress = false;
    /**
     * Set when a step failed (no network, unreachable host, no signer or package ID) so the next
     * tick repeats it; cleared as the retry starts or once signing completes.
     */
    private static boolean is_signing_retry = false;
    /**
     * Elapsed-realtime stamp of the last press that disabled the button; the runnable re-enables
     * it after 20000 ms.
     */
    private static long time_button_pressed = 0;

    /**
     * Result of the last finished host lookup, written only by the ping branch of the receiver;
     * false until a lookup succeeds.
     */
    private static boolean internet_connection = false;
    // handler for scheduling esignlive signing status
    Handler handler = null;

    /**
     * Runs on the main thread every 5000 ms until signing is COMPLETED. Each tick starts a fresh
     * host lookup whose result arrives later, so the retry check below uses reachability from an
     * earlier lookup.
     */
    private Runnable runnableEsignLiveSigningStatus = new Runnable() {
        public void run() {

            isInternetAvailable(getApplicationContext());

            Log.i(TAG, "Signing progress: "+signing_in_progress+", internet connection: "+internet_connection);

            if(signing_in_progress && internet_connection ) {
                Log.i(TAG, "Signing retry: "+is_signing_retry+", SignerID: "+SignerID+", packageID: "+packageID);
                // Retry resumes at the earliest failed step: no signer ID restarts from the
                // template lookup, while a known signer without a package only redoes the clone.
                if (SignerID == null && is_signing_retry) {
                    is_signing_retry = false;
                    time_button_pressed = SystemClock.elapsedRealtime();
                    btnSubmitESignLive.setAlpha(0.5f);
                    btnSubmitESignLive.setClickable(false);
                    showMessage("Creating document to sign...");
                    if (btnSubmitESignLive != null) {
                        btnSubmitESignLive.setText(getString(R.string.btn_submit_esignlive_consent));
                    }

                    Log.i(TAG, "createPackageForSigning().");

                    createPackageForSigning();
                } else if (packageID == null && is_signing_retry) {
                    is_signing_retry = false;
                    Log.i(TAG, "clonePackageForSigning().");
                    clonePackageForSigning();
                }
            }
            // Polls regardless of signing_in_progress, so a package restored from preferences is
            // checked before the user presses anything.
            if(packageID != null){
                getPackageSigningStatus();
            }
            if(signing_in_progress){
                // Example: pressed at elapsed 100000 ms; the tick at 121000 sees 21000 > 20000 and
                // re-enables the button. Ticks are 5 s apart, so the button stays disabled for 20
                // to about 25 seconds.
                if (SystemClock.elapsedRealtime() - time_button_pressed > 20000) {
                    btnSubmitESignLive.setAlpha(1.0f);
                    btnSubmitESignLive.setClickable(true);
                }
            }
            // Once the status is COMPLETED the runnable stops queuing itself; otherwise it
            // reposts, and onPause/onDestroy remove it.
            if(!SignedStatus.equals("COMPLETED")) {
                handler.postDelayed(this, 5000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SignedStatus keeps its in-memory value when nothing was stored, while both IDs are
        // overwritten even with null.
        String signing_status = getUserData(this, SIGNING_STATUS);
        if(signing_status != null){
            SignedStatus=signing_status;
        }
        Log.i(TAG, "Signing status: "+ SignedStatus);

        packageID = getUserData(this, PACKAGEID);
        SignerID = getUserData(this, SIGNERID);

        // When already signed, the layout is never inflated and handler stays null, so the
        // lifecycle methods skip all handler calls; the screen closes behind MainActivity.
        if(isConsentPackageSigned()) {
            Intent intent = new Intent(this, com.belvalix.SenseIDStudy.MainActivity.class);
            startActivity(intent);
            finish();
        }else {
            setContentView(R.layout.activity_esign_live_consent);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutESConsent);
            TextInputLayout inputLayoutUserFirstName = (TextInputLayout) findViewById(R.id.input_layout_user_first_name);
            inputUserFirstName = (EditText) findViewById(R.id.input_user_first_name);
            TextInputLayout inputLayoutUserLastName = (TextInputLayout) findViewById(R.id.input_layout_user_last_name);
            inputUserLastName = (EditText) findViewById(R.id.input_user_last_name);
            TextInputLayout inputLayoutUserEmailID = (TextInputLayout) findViewById(R.id.input_layout_user_email_id);
            inputUserEmailID = (EditText) findViewById(R.id.input_user_email_id);
            btnSubmitESignLive = (Button) findViewById(R.id.btn_submit_esign_live);

            // The receiver has to be registered before any lookup or request below, since their
            // results arrive only as broadcasts.
            registerLocalBroadcastIntents();

            // Starts the first reachability lookup so internet_connection can be set before the
            // user submits.
            isInternetAvailable(this);

            // A saved SIGNING_PENDING status shows the same green sign-now text that the receiver
            // shows after a successful clone.
            if (SignedStatus.equals("SIGNING_PENDING")) {

                viewESignLiveInfo = (TextView) findViewById(R.id.text_view_id);
                viewESignLiveInfo.setText(getString(R.string.esignlive_message_sign));
                viewESignLiveInfo.setTextColor(Color.rgb(0, 100, 0));


            } else {
                viewESignLiveInfo = (TextView) findViewById(R.id.text_view_id);
                viewESignLiveInfo.setText(getString(R.string.esignlive_message));
            }

            // Prefills the fields; user_emailid holds the saved email so validation can tell a
            // resend request from a new address.
            user_firstname = getUserData(this, USER_FIRSTNAME);
            if (user_firstname != null)
                inputUserFirstName.setText(user_firstname);
            user_lastname = getUserData(this, USER_LASTNAME);
            if (user_lastname != null)
                inputUserLastName.setText(user_lastname);
            user_emailid = getUserData(this, USER_EMAILID);
            if (user_emailid != null)
                inputUserEmailID.setText(user_emailid);

            // Created only in this branch; a non-null handler is what lets the lifecycle methods
            // touch the runnable.
            handler = new Handler();

            // Queues the first tick to run at once.
            scheduleEsignLiveSigningStatusHandler();

            btnSubmitESignLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    // Validation also updates state and the button; only a true result, meaning a
                    // new package is needed and the host looked reachable, starts the template
                    // lookup.
                    if (validateInputUserData(context)) {
                        Log.i(TAG, "createPackageForSigning()...");
                        createPackageForSigning();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.i(TAG, "Activity esignLive consent resumed....");

        if (handler != null)
            scheduleEsignLiveSigningStatusHandler();

        return;
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, "Activity esignLive consent Paused....");
        // Stops ticks while the screen is not visible; onResume queues them again.
        if (handler != null)
            cancelEsignLiveSigningStatusHandler();

        return;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null)
            cancelEsignLiveSigningStatusHandler();

        // Removes the single receiver from all five actions in one call.
        unregisterLocalBroadcastIntents();

        return;
    }

    private boolean isValidEmail(String str) {
        // Matches the platform email pattern against the whole string, so any extra text makes it
        // fail.
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(str).matches();
    }

    private boolean checkInternetConnection(Context ctxt) {
        ConnectivityManager cm =
                (ConnectivityManager)ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);

        // False when no network is active; otherwise the active network's connected state.
        return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isConnected() : false;
    }

    /**
     * Checks reachability by resolving the eSignLive host name on a new thread; the answer comes
     * back only as a PING_STATUS broadcast.
     */
    private void isInternetAvailable(final Context ctxt) {
        Log.i(TAG, "ping esignlive.com");

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress ipAddr = InetAddress.getByName(ContextSettings.esignlive_host);
                    String ip_str = ipAddr.getHostAddress();
                    // This local flag shadows the static field of the same name; the field changes
                    // only when the receiver handles the broadcast.
                    boolean internet_connection = false;
                    if (!ip_str.equals(""))
                        internet_connection = true;
                    Log.i(TAG, "ping esignlive.com status: "+internet_connection);
                    Intent i = new Intent(ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_PING_STATUS);
                    i.putExtra("PingStatus", internet_connection);
                    // Broadcast the result locally
                    LocalBroadcastManager.getInstance(ctxt).sendBroadcast(i);
                } catch (Exception e) {
                    // A failed lookup sends no broadcast, so internet_connection keeps its
                    // previous value.
                    Log.i(TAG, "esignlive.com exception: "+e.getMessage()+" "+e.toString());
                }
            }
        });
        thread.start();
    }

    /**
     * Checks first name, last name, email, device network and host reachability in that order,
     * returning false with a snackbar at the first failure. Each accepted name is saved at once,
     * so a later failure still keeps it.
     */
    private boolean validateInputUserData(Context context) {

        boolean valid = false;

        if (inputUserFirstName.getText().toString().trim().length() <= 0) {
            showMessage("Please enter valid first name.");
            return valid;
        } else {
            user_firstname = inputUserFirstName.getText().toString().trim();

            storeUserData(this, USER_FIRSTNAME, user_firstname);
        }

        if (inputUserLastName.getText().toString().trim().length() <= 0) {
            showMessage("Please enter valid last name.");
            return valid;
        } else {
            user_lastname = inputUserLastName.getText().toString().trim();

            storeUserData(this, USER_LASTNAME, user_lastname);

        }

        if (!isValidEmail(inputUserEmailID.getText().toString().trim())) {
            showMessage("Please enter valid email address.");
            return valid;
        } else {
            String emailID = inputUserEmailID.getText().toString().trim();

            // The saved email plus an existing package means the user wants the link again: a
            // resend is requested instead, and returning false keeps the click from creating a new
            // package.
            if(emailID.equals(user_emailid) && packageID != null) {
                showMessage("Web link not in your mail box? please verify your email id...");
                resendLinkForSigning();
                signing_in_progress = true;
                time_button_pressed = SystemClock.elapsedRealtime();
                btnSubmitESignLive.setAlpha(0.5f);
                btnSubmitESignLive.setClickable(false);

                return valid;
            }else{
                // A different email goes on to create a new package; the old packageID stays until
                // the clone response replaces it.
                user_emailid = emailID;

                storeUserData(this, USER_EMAILID, user_emailid);
            }
        }

        // Both network failures leave signing in progress with retry set, so a later tick starts
        // package creation by itself once it sees internet_connection true.
        if(!checkInternetConnection(context)){
            showMessage("Please check internet connection.");
            signing_in_progress = true;
            is_signing_retry = true;

            Log.i(TAG, "Please check internet connection. signing progress: "+signing_in_progress);

            return valid;

        }
        // internet_connection comes from the last finished background lookup, not from a check
        // made here.
        if(!internet_connection){
            showMessage("Seems esignlive.com is not reachable.");
            signing_in_progress = true;
            is_signing_retry = true;

            Log.i(TAG, "Seems esignlive.com is not reachable. signing progress: "+signing_in_progress);

            return valid;

        }

        // Success path: marks signing in progress, starts the 20 s re-enable timer and greys out
        // the button until then.
        signing_in_progress = true;
        is_signing_retry = false;
        time_button_pressed = SystemClock.elapsedRealtime();
        btnSubmitESignLive.setAlpha(0.5f);
        btnSubmitESignLive.setClickable(false);
        showMessage("Creating document to sign...");
        if(btnSubmitESignLive != null)
            btnSubmitESignLive.setText(getString(R.string.btn_submit_esignlive_consent));

        valid = true;
        return valid;
    }

    private void toastGreen(String msg){
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    private void toastRed(String msg){
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Hides the soft keyboard so the snackbar is not covered; needs coordinatorLayout, which is
     * set only when the layout was inflated.
     */
    private void showMessage(String message){
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(coordinatorLayout.getWindowToken(), 0);
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Body of the latest successful response, written from worker threads; receivers read the copy
     * carried in the broadcast.
     */
    private static String http_response = null;

    /**
     * Posts the runnable for immediate execution; it then keeps rescheduling itself.
     */
    public void scheduleEsignLiveSigningStatusHandler() {
        handler.post(runnableEsignLiveSigningStatus);
    }

    private void cancelEsignLiveSigningStatusHandler() {
        if (handler != null)
            handler.removeCallbacks(runnableEsignLiveSigningStatus);
    }

    /**
     * Sends one request on a new thread and returns at once. On HTTP 200 the whole body is
     * broadcast under the action named by command with extra Response, and the receiver passes it
     * to the matching parser. Any other status or I/O error is only logged, so no broadcast is
     * sent and the receiver never sees that call.
     */
    private static void httpESignLiveRestAPI(final String requestURL, final String method,
                                             final String payload, final String command, final Context ctxt){
        http_response = null;

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                HttpURLConnection connection = null;

                try {

                    BufferedReader reader = null;

                    URL url = new URL(requestURL);
                    connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // apiKey goes into the Basic credential as is, with no encoding applied here.
                    connection.setRequestProperty("Authorization", "Basic " + apiKey);
                    connection.setRequestProperty("Accept", "application/json");

                    // A null payload, as in the GETs, sends no body; any non-null payload,
                    // including the resend one, is written as UTF-8.
                    if(payload != null) {
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        os.write(payload.getBytes("UTF-8"));
                        os.close();
                    }

                    connection.connect();

                    // Only exactly 200 counts as success; a 201, for example, is dropped without a
                    // broadcast.
                    if(connection.getResponseCode() != 200) {
                        Log.i(TAG, "HTTP connection not OK:  "+connection.getResponseCode());

                        return;
                    }

                    String encoding = connection.getContentEncoding();
                    try {
                        // Chooses the decoder by Content-Encoding; Inflater(true) reads raw
                        // deflate data with no zlib header.
                        if ((encoding != null) && "gzip".equalsIgnoreCase(encoding)) {
                            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
                                                                               connection.getInputStream())));
                        }
                        else if ((encoding != null) && "deflate".equalsIgnoreCase(encoding)) {
                            reader = new BufferedReader(new InputStreamReader(new InflaterInputStream(
                                                                               connection.getInputStream(), new Inflater(true))));
                        }
                        else {
                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        }
                        StringBuilder responseBuilder = new StringBuilder();
                        // Reads line by line and adds a newline after each, so the body always
                        // ends with one.
                        for(String tmpStr; (tmpStr=reader.readLine()) != null; ) {
                            responseBuilder.append(tmpStr);
                            responseBuilder.append("\n");
                        }

                        http_response = responseBuilder.toString();

                        Intent i = new Intent(command);
                        i.putExtra("Response", http_response);
                        // Broadcast the response locally
                        LocalBroadcastManager.getInstance(ctxt).sendBroadcast(i);

                    } catch(IOException e) {
                        Log.i(TAG, "HTTP Error: "+e.getMessage());
                    } finally{
                        if (reader != null) {
                            try{
                                reader.close();
                            } catch (IOException e) {
                                Log.i(TAG, "HTTP Error: "+e.getMessage());
                            }
                        }
                    }

                } catch (IOException e) {
                    Log.i(TAG, "Error: "+e.getMessage());
                } finally{
                    if (connection != null) {
                        // Runs on every path, including the non-200 early return.
                        connection.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    private void resendLinkForSigning(){

        // Builds the URL from packageID and SignerID as they are at call time.
        httpESignLiveRestAPI(url+packageID+"/roles/"+SignerID+"/notifications", "POST", "",
                ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_RESEND_LINK, this);
    }

    private void getSignerIDFromTemplate(){

        // Lists template packages; the receiver hands the response to
        // parseHttpResponseSignerIDFromTemplate.
        httpESignLiveRestAPI(ContextSettings.esignlive_api_base + "/packages?type=TEMPLATE", "GET", null,
                ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_GET_SIGNERID_FROM_TEMPLATE, this);
    }

    /**
     * Walks every result's roles and keeps the id of a SIGNER role named PlaceholderId1; if
     * several match, the last one wins. A missing results array or field ends the scan with a
     * JSONException, keeping any match found before it; with no match SignerID becomes null.
     */
    private void parseHttpResponseSignerIDFromTemplate(String response){

        String signer_id = null;

        try {
            JSONArray results = new JSONObject(response).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject results_ = results.getJSONObject(i);
                if (results_.has("roles")) {
                    JSONArray roles = results_.getJSONArray("roles");
                    for (int j = 0; j < roles.length(); j++) {
                        JSONObject roles_ = roles.getJSONObject(j);
                        if (roles_.getString("type").equals("SIGNER")) {
                            if (roles_.getString("name").equals("PlaceholderId1")) {
                                signer_id = roles_.getString("id");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.i(TAG,"JSON signer ID decode exception: "+e.getMessage());
        }

        SignerID = signer_id;

    }

    private void clonePackageForSigning(){

        String firstname = user_firstname;
        String lastname = user_lastname;
        String emailid = user_emailid;

        // Built by concatenation: names and email pass through JSONObject.quote so embedded quotes
        // are escaped, while SignerID is inserted between quotes as is. The body sets the signer
        // role, package name, type PACKAGE, language en, visibility ACCOUNT and status SENT.
        String payload = "{\"roles\":[ "+"{\"id\":\""+SignerID+
                         "\",\"type\":\"SIGNER\", \"signers\":[{\"firstName\":"+ JSONObject.quote(firstname) +
                         ",\"lastName\":"+ JSONObject.quote(lastname) +
                         ",\"email\":"+ JSONObject.quote(emailid) + "}]}],"+"\"name\":"+" \"SenseID contextual data collection consent form\""+","+"\"type\":\"PACKAGE\","+"\"language\":\"en\","+"\"visibility\":\"ACCOUNT\","+"\"status\":\"SENT\"}";

        Log.i(TAG, "payload: " + payload);

        httpESignLiveRestAPI(url+templateID+"/clone", "POST", payload,
                ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_CLONEPACKAGE_FROM_TEMPLATE, this);
    }

    /**
     * A body without id, or one that fails to parse, sets packageID to null, which the receiver
     * treats as a failed clone.
     */
    private void parseHttpResponsePackageID(String http_response){

        String package_id = null;

        try {
            JSONObject mainObject = new JSONObject(http_response);
            if(mainObject.has("id"))
                package_id = mainObject.getString("id");

        } catch (JSONException e) {
            Log.i(TAG,"JSON package ID decode exception: "+e.getMessage());
        }

        packageID = package_id;

    }

    /**
     * Package creation always begins by refreshing SignerID from the template; the receiver then
     * triggers the clone.
     */
    private void createPackageForSigning() {

        getSignerIDFromTemplate();

    }

    private void getPackageSigningStatus() {

        // The receiver hands the response to parseHttpResponsePackageSignedStatus.
        httpESignLiveRestAPI(url+packageID+"/signingStatus", "GET", null,
                ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_GET_PACKAGE_SIGNEDSTATUS, this);

    }

    /**
     * A missing status or parse error yields NOT_COMPLETED, so a bad reply never counts as signed
     * and overwrites any earlier value.
     */
    private void parseHttpResponsePackageSignedStatus(String http_response){

        String signing_status = "NOT_COMPLETED";

        try {
            JSONObject mainObject = new JSONObject(http_response);

            if(mainObject.has("status"))
                signing_status = mainObject.getString("status");

        } catch (JSONException e) {
            Log.i(TAG,"JSON signing status decode exception: "+e.getMessage());
        }

        SignedStatus = signing_status;

    }

    /**
     * Same defaulting as the status parser, with NOT_OK when status is absent or parsing fails.
     */
    private void parseHttpResponseResendLinkStatus(String http_response){

        String resend_status = "NOT_OK";

        try {
            JSONObject mainObject = new JSONObject(http_response);

            if(mainObject.has("status"))
                resend_status = mainObject.getString("status");

        } catch (JSONException e) {
            Log.i(TAG,"JSON signing status decode exception: "+e.getMessage());
        }

        ResendStatus = resend_status;

    }

    /**
     * Static so other classes can call it without an instance; it reports only the in-memory
     * value, which onCreate loads from preferences.
     */
    public static boolean isConsentPackageSigned() {

        boolean signed = false;

        if(SignedStatus.equals("COMPLETED")){
            Log.i(TAG, "Signing status COMPLETED.");
            signed = true;
        }else {
            Log.i(TAG,"Signing status NOT COMPLETED.");

        }

        return signed;
    }

    private static String getUserData(Context ctxt, String data_name){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        // Returns null when the key was never stored, which callers treat as no saved value.
        String user_data = sharedPref.getString(data_name, null);
        return user_data;
    }

    private static void storeUserData(Context ctxt, String data_name, String data){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(data_name, data);
        // commit writes synchronously on the calling thread, here the main thread.
        editor.commit();
    }

    /**
     * One receiver for all five actions; it runs on the main thread, so it can update views and
     * the static fields the runnable reads.
     */
    private BroadcastReceiver consentBoradcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                final String action = intent.getAction();

                if (ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_GET_SIGNERID_FROM_TEMPLATE.equals(action)) {

                    // Response holds the raw body sent by httpESignLiveRestAPI.
                    String androidid = intent.getStringExtra("Response");
                    parseHttpResponseSignerIDFromTemplate(androidid);

                    Log.i(TAG, "Signer id: "+ SignerID);

                    // With a signer ID the clone request goes out at once; without one the retry
                    // flag lets a later tick restart from the template lookup.
                    if(SignerID != null) {
                        storeUserData(context, SIGNERID, SignerID);
                        Log.i(TAG, "clonePackageForSigning(): "+SignerID);
                        clonePackageForSigning();
                    }
                    else {

                        showMessage("Cannot get consent document from esignlive.com...");
                        is_signing_retry = true;

                    }

                }else if(ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_CLONEPACKAGE_FROM_TEMPLATE.equals(action)) {

                    String androidid = intent.getStringExtra("Response");
                    parseHttpResponsePackageID(androidid);
                    Log.i(TAG, "Package id: "+packageID);

                    // On success: green sign-now text, an immediate status check without waiting
                    // for a tick, the package ID saved, and the button relabelled for resending,
                    // matching the resend branch in validation.
                    if(packageID != null) {
                        showMessage("The web-link to sign document is emailed to you by esignlive.com...");
                        viewESignLiveInfo = (TextView) findViewById(R.id.text_view_id);
                        viewESignLiveInfo.setText(getString(R.string.esignlive_message_sign));
                        viewESignLiveInfo.setTextColor(Color.rgb(0, 100, 0));

                        getPackageSigningStatus();

                        storeUserData(context, PACKAGEID, packageID);

                        if(btnSubmitESignLive != null)
                            btnSubmitESignLive.setText("Resend link to sign consent");
                    }
                    else {

                        showMessage("Cannot get consent document from esignlive...");
                        is_signing_retry = true;

                    }

                }else if (ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_GET_PACKAGE_SIGNEDSTATUS.equals(action)) {
                    String androidid = intent.getStringExtra("Response");

                    parseHttpResponsePackageSignedStatus(androidid);

                    Log.i(TAG, "Signed status: "+SignedStatus);

                    // The parsed status is saved on every response, including the NOT_COMPLETED
                    // default from a bad reply.
                    storeUserData(context, SIGNING_STATUS, SignedStatus);

                    // Completion stops polling and opens MainActivity; the saved COMPLETED status
                    // makes the next onCreate skip this screen.
                    if(SignedStatus.equals("COMPLETED")) {
                        //User has already signed the consent form

                        cancelEsignLiveSigningStatusHandler();

                        Intent intent_ = new Intent(ActivityEsignLiveConsent.this,
                                com.belvalix.SenseIDStudy.MainActivity.class);
                        startActivity(intent_);

                        is_signing_retry = false;
                    }

                }else if (ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_RESEND_LINK.equals(action)) {
                    String androidid = intent.getStringExtra("Response");

                    parseHttpResponseResendLinkStatus(androidid);
                    Log.i(TAG, "Resend status: "+ResendStatus);

                }else if (ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_PING_STATUS.equals(action)) {
                    // Defaults to false when the extra is missing; a false result also shows a
                    // snackbar.
                    internet_connection = intent.getBooleanExtra("PingStatus", false);
                    Log.i(TAG, "esignlive.com ping status: "+internet_connection);
                    if(!internet_connection)
                        showMessage("Seems esignlive.com is not reachable ...");
                }
            }
        }
    };

    private void registerLocalBroadcastIntents() {

        // The same receiver is registered once per action, five filters in all.
        IntentFilter filter = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_GET_SIGNERID_FROM_TEMPLATE);

        // Register locally. That way we make sure it is secured and only for our app
        LocalBroadcastManager.getInstance(this).registerReceiver(consentBoradcastReceiver, filter);

        IntentFilter filter1 = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_CLONEPACKAGE_FROM_TEMPLATE);
        // Register locally. That way we make sure it is secured and only for our app
        LocalBroadcastManager.getInstance(this).registerReceiver(consentBoradcastReceiver, filter1);

        IntentFilter filter2 = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_GET_PACKAGE_SIGNEDSTATUS);
        // Register locally. That way we make sure it is secured and only for our app
        LocalBroadcastManager.getInstance(this).registerReceiver(consentBoradcastReceiver, filter2);

        IntentFilter filter3 = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_RESEND_LINK);
        // Register locally. That way we make sure it is secured and only for our app
        LocalBroadcastManager.getInstance(this).registerReceiver(consentBoradcastReceiver, filter3);

        IntentFilter filter4 = new IntentFilter(ContextModuleConstants.CONTEXT_MODULE_ESIGNLIVE_PING_STATUS);
        // Register locally. That way we make sure it is secured and only for our app
        LocalBroadcastManager.getInstance(this).registerReceiver(consentBoradcastReceiver, filter4);

    }

    private void unregisterLocalBroadcastIntents() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(consentBoradcastReceiver);
    }


}
