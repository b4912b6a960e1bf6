/*
 * Exercises the activation code screen and the completion code against an Apache MINA SSHD SFTP
 * server on the loopback address. The server is started before each test on a fresh temporary
 * folder and stopped after it. Each test decides what the app can read by writing files into the
 * served folder first: nothing, an activation_codes file, or a confirmation_key file. The app does
 * its server work on its own threads, so the tests poll with await() until the server has seen a
 * request or the screen has changed. Only then do they check the screen, the started activity and
 * the default shared preferences.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The activation code screen and the completion code, both read from the SFTP server. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest extends ContextRig {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SshServer server;
    private Path root;

    @Before
    public void startServer() throws Exception {
        // A new folder per test, so a file written by one test is never seen by the next;
        // sftpServer() makes it the root of the user's file system, so a file written here sits at
        // the top of the server.
        root = temp.newFolder("sftp").toPath();
        // the user name and password as ActivityCheckActivationCode sends them
        server = sftpServer(root, "<SFTP_USER>", "<SFTP_PASSWORD>");
    }

    @After
    public void stopServer() throws Exception {
        // Passing true closes the server at once instead of waiting for open sessions to end.
        server.stop(true);
    }

    @Test
    public void typedCodeIsRefusedWhileTheServerHoldsNoActivationCodes() throws Exception {
        // Copy-on-write because the listener adds entries from the server's session threads while
        // await() reads the list on the test thread.
        final List<Integer> requests = new CopyOnWriteArrayList<>();
        ((SftpSubsystemFactory) server.getSubsystemFactories().get(0)).addSftpEventListener(new SftpEventListener() {
            @Override
            public void received(ServerSession session, int type, int id) {
                requests.add(type);
            }
        });
        ActivityCheckActivationCode screen = Robolectric.setupActivity(ActivityCheckActivationCode.class);
        // the screen looked its codes up on this server (a get starts with a stat), which has none
        await(() -> requests.contains(SftpConstants.SSH_FXP_STAT));

        EditText code = (EditText) screen.findViewById(R.id.input_activation_code);
        code.setText("4711-2342");
        screen.findViewById(R.id.btn_submit_activation_code).performClick();
        // Idling the main looper lets everything the click posted run before the checks, which
        // expect the error text on the field, the field emptied, no next activity and no
        // ACTIVATION_STATUS key.
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.err_msg_activation_code), code.getError().toString());
        assertEquals("", code.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("ACTIVATION_STATUS"));
    }

    @Test
    public void acceptedCodeIsStoredAndOpensTheMainScreen() throws Exception {
        Files.write(root.resolve("activation_codes"), "4711-2342\n".getBytes("UTF-8"));
        ActivityCheckActivationCode screen = Robolectric.setupActivity(ActivityCheckActivationCode.class);
        EditText code = (EditText) screen.findViewById(R.id.input_activation_code);
        // until the codes are read from the server a typed code is refused
        await(() -> {
            // Each try types the code again because a refused click clears the field; the loop
            // ends on the first click that leaves the text in place, which is the accepted one.
            code.setText("4711-2342");
            screen.findViewById(R.id.btn_submit_activation_code).performClick();
            return code.getText().length() > 0;
        });

        // An accepted code starts MainActivity and makes getActivationStatus() read true; in the
        // first test, with no codes on the server, neither happens.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ActivityCheckActivationCode.getActivationStatus(app));
    }

    @Test
    public void completionCodeIsSixRandomBytesAndTheirHmacUnderTheServersKey() throws Exception {
        String key = "confirmation-key-2";
        // Two keys, one per line; the check below expects the HMAC under the last line, so a code
        // keyed with the first line would fail it.
        Files.write(root.resolve("confirmation_key"), ("confirmation-key-1\n" + key + "\n").getBytes("UTF-8"));

        // the first request waits for the key's download
        String[] code = {ActivityCheckActivationCode.getConfirmationCode(app)};
        assertFalse(code[0].isEmpty());

        // The code must decode to 12 bytes, which NO_WRAP Base64 writes as 16 characters; the
        // first six are the message and the last six must equal the first six bytes of HMAC-SHA256
        // over them.
        byte[] bytes = Base64.decode(code[0], Base64.NO_WRAP);
        assertEquals(12, bytes.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        byte[] hmac = mac.doFinal(Arrays.copyOfRange(bytes, 0, 6));
        assertArrayEquals(Arrays.copyOfRange(hmac, 0, 6), Arrays.copyOfRange(bytes, 6, 12));
        // The code is kept under Confirmation_Code in the default preferences, which is why the
        // call after the server stops returns the same code without needing the key again.
        assertEquals(code[0], PreferenceManager.getDefaultSharedPreferences(app).getString("Confirmation_Code", null));
        // stored: the same code again, with the server gone
        server.stop(true);
        assertEquals(code[0], ActivityCheckActivationCode.getConfirmationCode(app));
    }
}
