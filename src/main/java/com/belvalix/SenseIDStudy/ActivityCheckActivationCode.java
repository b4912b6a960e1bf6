/*
 * Gates the app behind an activation code. On first launch it downloads the list of valid codes
 * from an SFTP server on a background thread and compares the user's entry against each of them.
 * Success is recorded in default SharedPreferences, so later launches go straight to MainActivity.
 * The public static helpers read and write default SharedPreferences strings and booleans.
 * getConfirmationCode downloads a key over SFTP and blocks until that download thread ends. It
 * then builds a Base64 code once and stores it, so later calls return the same value.
 */
package com.belvalix.SenseIDStudy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This application activity authenticates the user using an activation code.
 * The activation code will be verified.
 * If the user fails to provide a correct activation code, an error is shown.
 */

public class ActivityCheckActivationCode extends AppCompatActivity {
    private static String TAG = ActivityCheckActivationCode.class .getSimpleName();
    private static String ActivationCode = "study123";
    /**
     * Static, so it outlives any single activity instance; the download thread fills it and the
     * click handler reads it.
     */
    private static List<String> ActivationCodeList = new ArrayList<String>();
    /**
     * Stays null until the download thread reads a line from the key file.
     */
    private static String ConfirmationKey = null;
    /**
     * Preference key under which the generated confirmation code is stored.
     */
    private static String Confirmation_Code = "Confirmation_Code";
    private static String ACTIVATION_STATUS = "ACTIVATION_STATUS";
    /**
     * setActivationStatus persists whatever this field holds at the moment it is called, not a
     * parameter.
     */
    private static boolean activation_status = false;
    private static boolean activation_code_check_status = false;

    private CoordinatorLayout coordinatorLayout;
    private TextInputLayout inputLayoutActivationCode;
    private EditText inputActivationCode;
    private Button btnSubmitActivation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // empty the arraylist - we will get the validated codes from the sftp
        ActivationCodeList.clear();

        // if activation code check is already complete then go to the next activity
        // else display the validation check activity
        if(getActivationStatus(ActivityCheckActivationCode.this) == true ) {
            // Already activated, so the entry screen is skipped and finished, and back navigation
            // does not return to it.
            Intent intent = new Intent(ActivityCheckActivationCode.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_check_activation_code);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

            // get the activation codes from sftp
            getActivationCodeFromServer();
            // The download started just above runs concurrently with this setup. A tap before it
            // completes compares against only the codes read so far, possibly none, and fails.
            inputLayoutActivationCode = (TextInputLayout) findViewById(R.id.input_layout_activation_code);
            inputActivationCode = (EditText) findViewById(R.id.input_activation_code);
            btnSubmitActivation = (Button) findViewById(R.id.btn_submit_activation_code);

            // add validation checks when the user clicks the button
            btnSubmitActivation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // check to see if user has entered the correct activation code
                    if (validateActivationCodeFromServer()) {
                        Context context = v.getContext();
                        // Must be set before setActivationStatus, which writes this static field;
                        // reversing the two lines would store false.
                        activation_status = true;
                        setActivationStatus(context);
                        CharSequence text = "Activation code accepted. Thank you for participating....";
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();

                        // open the main activity
                        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
                        startActivity(intent);

                    } else {
                        // On a mismatch the field shows the error string and is emptied for
                        // another attempt.
                        inputActivationCode.setError(getString(R.string.err_msg_activation_code));
                        inputActivationCode.setText("");
                    }
                }
            });
        }
    }

    /**
     * Returns true only when the trimmed text in the input field equals activation_code exactly,
     * case included; the argument itself is not trimmed. For example, a typed " AB12 " matches a
     * list entry "AB12" but not "AB12 ".
     */
    private boolean validateActivationCode(String activation_code)
    {
        boolean status = false;
        // check if input code matches the given activation code
        String activation_code_input = inputActivationCode.getText().toString().trim();
        if (activation_code_input.equals(activation_code))
        {
            status = true;
        }

        return status;
    }

    public static boolean getActivationStatus(Context ctxt)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);

        // Defaults to false when the key is absent, so a fresh install shows the entry screen.
        return sharedPref.getBoolean(ACTIVATION_STATUS, false);
    }

    public static void setActivationStatus(Context ctxt)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(ACTIVATION_STATUS ,activation_status );
        // commit() writes synchronously before returning, so the flag is stored before
        // MainActivity is started by the caller.
        editor.commit();
    }

    public static String getSharedPrefString(Context ctxt , String name)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);

        // Returns "" for a missing key; getConfirmationCode uses that to tell that no code has
        // been generated yet.
        return sharedPref.getString(name, "");
    }

    public static void setSharedPrefString(Context ctxt , String name , String value)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(name ,value);
        editor.commit();
    }

    /**
     * Linear search that stops at the first list entry the input matches; an empty list always
     * yields false.
     */
    private boolean validateActivationCodeFromServer()
    {
        boolean status = false;
        // iterate over the list of valid activation codes
        for(String activation_code: ActivationCodeList) {
            if (validateActivationCode(activation_code)) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * The thread is started but not returned, so callers cannot wait for it, unlike
     * getConfirmationKeyFromServer.
     */
    private void getActivationCodeFromServer()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSch jsch = new JSch();
                    Log.i(TAG, "Begin SFTP connection....");
                    Session session = jsch.getSession("<SFTP_USER>", ContextSettings.sftp_host, ContextSettings.sftp_port);
                    // With this setting JSch accepts the server's host key without consulting a
                    // known-hosts list, so connect() does not fail on an unknown host.
                    session.setConfig("StrictHostKeyChecking", "no");
                    session.setPassword("<SFTP_PASSWORD>");
                    session.connect();
                    Log.i(TAG, "SFTP connection successful....");

                    Channel channel = session.openChannel("sftp");
                    channel.connect();
                    ChannelSftp sftpChannel = (ChannelSftp) channel;

                    Log.i(TAG, "SFTP read activation codes.....");

                    // reading the file activation_codes from SFTP server
                    InputStream in = sftpChannel.get("activation_codes");
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(in);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        // readLine strips line terminators, so each list entry is one line of the
                        // remote file; blank lines become empty entries.
                        while ((line = bufferedReader.readLine()) != null) {
                            Log.i(TAG, "Activation code read.....");
                            ActivationCodeList.add(line); // add to the list
                        }
                    } catch (IOException e) {
                            // A read error keeps the codes already added, and the channel and
                            // session are still closed below.
                            Log.i(TAG, "Error reading activation code: " + e.getMessage());
                    }

                    sftpChannel.exit();
                    channel.disconnect();
                    session.disconnect();
                    Log.i(TAG, "SFTP connection closed.....");

                } catch (JSchException e) {
                    // A connection or transfer failure ends the thread with the list as it was.
                    // Every submission then fails until the activity is recreated and downloads
                    // again.
                    e.printStackTrace();
                    Log.i(TAG, "JSch connection JSchException...." + e.getMessage());
                } catch (SftpException e) {
                    e.printStackTrace();
                    Log.i(TAG, "JSch connection SftpException...." + e.getMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Same SFTP sequence as getActivationCodeFromServer but reads the key file, and returns the
     * started thread so getConfirmationCode can join it.
     */
    private static Thread getConfirmationKeyFromServer()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSch jsch = new JSch();
                    Log.i(TAG, "Begin SFTP connection....");
                    Session session = jsch.getSession("<SFTP_USER>", ContextSettings.sftp_host, ContextSettings.sftp_port);
                    session.setConfig("StrictHostKeyChecking", "no");
                    session.setPassword("<SFTP_PASSWORD>");
                    session.connect();
                    Log.i(TAG, "SFTP connection successful....");

                    Channel channel = session.openChannel("sftp");
                    channel.connect();
                    ChannelSftp sftpChannel = (ChannelSftp) channel;

                    Log.i(TAG, "SFTP read confirmation key.....");

                    // reading the file confirmation_key from SFTP server
                    InputStream in = sftpChannel.get("confirmation_key");
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(in);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            Log.i(TAG, "Confirmation key read.....");
                            // Each line overwrites the previous one, so with several lines the
                            // last one becomes the key; an empty file leaves it null.
                            ConfirmationKey = line;
                        }
                    } catch (IOException e) {
                        Log.i(TAG, "Error reading confirmation key: " + e.getMessage());
                    }

                    sftpChannel.exit();
                    channel.disconnect();
                    session.disconnect();
                    Log.i(TAG, "SFTP connection closed.....");

                } catch (JSchException e) {
                    e.printStackTrace();
                    Log.i(TAG, "JSch connection JSchException confirmation key...." + e.getMessage());
                } catch (SftpException e) {
                    e.printStackTrace();
                    Log.i(TAG, "JSch connection SftpException confirmation key...." + e.getMessage());
                }
            }
        });
        thread.start();
        return thread;
    }

    public static String getConfirmationCode(Context ctxt)
    {
        String confirmation_code = getSharedPrefString(ctxt , Confirmation_Code);

        // if confirmation_code has not been generated then get the key from the server
        // generate a new code and stored it on the device
        if(confirmation_code.equals(""))
        {
            // get the confirmation key from the server
            // wait until the download has ended, however long it takes
            try {
                // join blocks the calling thread until the download ends. If interrupted,
                // execution continues with whatever key has been read so far.
                getConfirmationKeyFromServer().join();
            } catch (InterruptedException e) {
                Log.i(TAG, "Interrupted while reading the confirmation key...");
            }

            // With no key, nothing is stored and the empty value read above is returned, so the
            // next call downloads again.
            if(ConfirmationKey != null) {

                // generate a code : 6 random bytes + first 6 bytes of HMAC(random bytes)
                SecureRandom random = new SecureRandom();
                // Code layout: 6 random bytes followed by the first 6 bytes of HMAC-SHA256 over
                // those bytes under the server key, so a holder of the key can recompute the
                // second half from the first.
                byte bytes[] = new byte[6];
                random.nextBytes(bytes);
                try {

                    Mac mac = Mac.getInstance("HmacSHA256");
                    // getBytes uses the platform default charset to turn the key line into HMAC
                    // key bytes.
                    SecretKeySpec secretKeySpec = new SecretKeySpec(ConfirmationKey.getBytes(), "HmacSHA256");
                    mac.init(secretKeySpec);

                    byte[] dgst = mac.doFinal(bytes);
                    // Keeps only the first 6 bytes of the 32-byte SHA-256 digest.
                    byte[] dgst_subpart = Arrays.copyOfRange(dgst, 0, 6);

                    // 6 + 6 = 12 bytes encode to exactly 16 Base64 characters with no padding, and
                    // NO_WRAP keeps them on one line. Storing the result means later calls return
                    // it without contacting the server.
                    confirmation_code = Base64.encodeToString(ArrayUtils.addAll(bytes,dgst_subpart), Base64.NO_WRAP);

                    // store the confirmation code
                    setSharedPrefString(ctxt, Confirmation_Code, confirmation_code);

                } catch (NoSuchAlgorithmException e) {
                    // On either exception nothing is stored and the empty value read at the start
                    // is returned.
                    Log.i(TAG, "No such algorithm exception...");
                } catch (InvalidKeyException e) {
                    Log.i(TAG, "Invalid key exception...");
                }


            }
            else
            {
                Log.i(TAG, "Invalid confirmation key...");
            }
        }

        // Returns the stored code, a newly generated one, or the empty default when generation did
        // not succeed.
        return confirmation_code;
    }
}
