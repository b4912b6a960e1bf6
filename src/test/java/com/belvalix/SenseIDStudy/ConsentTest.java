/*
 * Drives the consent screen against an EsignLiveStub on this machine, which holds one template and
 * tracks the package and notifications it creates for each email. Before each test the app's API
 * base, its host and the screen's static package URL are pointed at the stub. The screen is opened
 * and the test waits for its ping broadcast. press() fills the form and clicks submit, message()
 * reads the newest snackbar, and prefs shows what the screen stored.
 */
package com.belvalix.SenseIDStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvalix.stubs.EsignLiveStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/** Consent signing on the eSignLive stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest extends ContextRig {

    private EsignLiveStub stub;
    private ActivityEsignLiveConsent screen;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void startStub() throws Exception {
        // the app's placeholder API key and template id
        stub = new EsignLiveStub(0, "YOUR_ESIGNLIVE_API_KEY");
        stub.addTemplate("YOUR_TEMPLATE_ID", "signer1");
        stub.start();
        ContextSettings.esignlive_api_base = stub.baseUrl();
        ContextSettings.esignlive_host = "127.0.0.1";
        // a new process: the class reads its URL when it is loaded
        setStatic(ActivityEsignLiveConsent.class, "url", stub.baseUrl() + "/packages/");
        // Listening starts before the screen is created so its ping broadcast cannot be missed;
        // await() then holds the test until the screen's network thread has reached the stub.
        List<String> ping = listen("CONTEXT_MODULE_ESIGNLIVE_PING_STATUS");
        screen = Robolectric.setupActivity(ActivityEsignLiveConsent.class);
        await(() -> !ping.isEmpty());
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private Button press(String first, String last, String email) {
        ((EditText) screen.findViewById(R.id.input_user_first_name)).setText(first);
        ((EditText) screen.findViewById(R.id.input_user_last_name)).setText(last);
        ((EditText) screen.findViewById(R.id.input_user_email_id)).setText(email);
        Button button = (Button) screen.findViewById(R.id.btn_submit_esign_live);
        button.performClick();
        ShadowLooper.idleMainLooper();
        return button;
    }

    /** The text of the newest snackbar. */
    private String message() {
        ViewGroup layout = (ViewGroup) screen.findViewById(R.id.coordinatorLayoutESConsent);
        // Each snackbar is added as a child of the coordinator layout, so the last child is the
        // newest; its text is found by the support library's snackbar_text id.
        return ((TextView) layout.getChildAt(layout.getChildCount() - 1)
                .findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void signedPackageIsStoredAsCompletedAndOpensMainActivity() throws Exception {
        String email = "ada@example.org";
        press("Ada", "Lovelace", email);
        // The click's network work finishes off the main thread; SIGNING_PENDING in the
        // preferences shows the package was created and its id stored under PACKAGEID.
        await(() -> "SIGNING_PENDING".equals(prefs.getString("SIGNING_STATUS", null)));
        String pkg = stub.packageIdFor(email);
        assertEquals(pkg, prefs.getString("PACKAGEID", null));
        // Nothing is started while signing is pending, so the screen stays open.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // 25 s later the app is restarted: a new process, the screen again; the same email resends the link
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(25));
        // These statics outlive the activity and newProcess() does not reset them, so they are
        // cleared here to match a fresh process.
        for (String name : new String[]{"SignerID", "packageID", "user_emailid"}) {
            setStatic(ActivityEsignLiveConsent.class, name, null);
        }
        setStatic(ActivityEsignLiveConsent.class, "signing_in_progress", false);
        List<String> ping = listen("CONTEXT_MODULE_ESIGNLIVE_PING_STATUS");
        screen = Robolectric.setupActivity(ActivityEsignLiveConsent.class);
        await(() -> !ping.isEmpty());
        press("Ada", "Lovelace", email);
        // The same email finds the stored package, so the screen shows the resend message and the
        // stub counts a second notification for that package; the last check shows no new package
        // was made.
        assertEquals("Web link not in your mail box? please verify your email id...", message());
        await(() -> stub.notificationsSent(pkg) == 2);

        stub.sign(pkg);
        // the next status polls, every 5 s
        await(() -> {
            // Each try advances virtual time by one polling interval so the screen's next status
            // request runs.
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(5));
            return "COMPLETED".equals(prefs.getString("SIGNING_STATUS", null));
        });
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(pkg, stub.packageIdFor(email));
    }

    @Test
    public void emptyFirstNameOrBadEmailShowsItsMessageAndSendsNothing() throws Exception {
        press(" ", "Lovelace", "ada@example.org");
        // A first name of only a space is refused like an empty one.
        assertEquals("Please enter valid first name.", message());

        // The address has no @ and is refused before any request is sent.
        Button button = press("Ada", "Lovelace", "ada.example.org");
        assertEquals("Please enter valid email address.", message());

        // Both refusals leave the button clickable, no email stored and no package created on the
        // stub.
        assertTrue(button.isClickable());
        assertFalse(prefs.contains("USER_EMAILID"));
        assertNull(stub.packageIdFor("ada@example.org"));
        assertNull(stub.packageIdFor("ada.example.org"));
    }
}
