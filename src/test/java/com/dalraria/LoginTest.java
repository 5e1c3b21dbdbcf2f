/*
 * Robolectric tests for the first screens against the orchestrator stub: the privacy notice on
 * first run, copying of the agent assets, the customer ID step, password login, and reading stored
 * preferences. Each test starts a fresh stub and stops the host afterwards. Tests that are not
 * about the privacy notice call Screens.acceptedPrivacy first, so that LoginActivity shows its own
 * content instead of redirecting to the notice.
 */
package com.dalraria;

import static com.dalraria.Screens.click;
import static com.dalraria.Screens.prompt;
import static com.dalraria.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.dalraria.host.AppHost;
import com.dalraria.util.AesUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import orchestrator.OrchestratorStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private OrchestratorStub stub;

    @Before
    public void setUp() throws Exception {
        stub = AppHost.startOrchestrator("5.6.18", "5.0.0");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void firstRunShowsPrivacyThenLoginAndInstallsTheAgentAssets() throws Exception {
        LoginActivity first = Screens.openLogin();
        // On first run the login screen finishes at once and hands over to the privacy screen.
        assertTrue(first.isFinishing());
        PrivacyActivity privacy = AppHost.follow(first);
        TextView content = privacy.findViewById(R.id.textContent);
        // The notice text holds two clickable links; the second one opens a detail screen whose
        // "type" extra is "policy".
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(content);
        assertEquals("policy", AppHost.nextStarted(privacy).getStringExtra("type"));
        click(privacy, R.id.buttonAccept);
        assertTrue(PreferenceUtil.IsAcceptPolicy());
        assertFalse(PreferenceUtil.IsFirstRunning());
        LoginActivity login = AppHost.follow(privacy);
        assertEquals(View.VISIBLE, login.findViewById(R.id.customer).getVisibility());

        // Each agent asset must be copied byte for byte from stubs/agent/assets into the files
        // directory, and dp must also be executable.
        for (String asset : new String[]{"dp", "engine.conf", "dispatch"}) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/agent/assets", asset)),
                    Files.readAllBytes(new File(login.getFilesDir(), asset).toPath()));
        }
        assertTrue(new File(login.getFilesDir(), "dp").canExecute());
        assertEquals(0, Screens.logged(login.getString(R.string.init_asset_exception)));
        assertTrue(Screens.logged(login.getString(R.string.dp_init)) > 0);
        assertTrue(Screens.logged(login.getString(R.string.dp_config_init)) > 0);
    }

    @Test
    public void refusingThePrivacyNoticeClosesIt() {
        PrivacyActivity privacy = AppHost.follow(Screens.openLogin());
        // Refusing closes the notice and leaves the first-run flag set, so the notice shows again
        // on the next start.
        click(privacy, R.id.buttonRefuse);
        assertTrue(privacy.isFinishing());
        assertTrue(PreferenceUtil.IsFirstRunning());
    }

    @Test
    public void customerIdIsCheckedThenAskedForItsLoginStyle() {
        Screens.acceptedPrivacy();
        LoginActivity login = Screens.openLogin();
        type(login, R.id.customer, "0123");
        // "0123" is rejected with the invalid-customer message.
        click(login, R.id.btnContinue);
        assertEquals(login.getString(R.string.error_3004_invalid_customer), prompt(login));

        type(login, R.id.customer, "4242");
        click(login, R.id.btnContinue);
        // An ID the stub does not know gives its error 1001 with the stub's own text.
        AppHost.waitFor(() -> prompt(login).startsWith("1001"));
        assertEquals("1001 The customer ID does not exist", prompt(login));
        // After the stub changes the text, the retry shows the new text, so the app uses the
        // server's message rather than a stored one.
        stub.reviseErrorText(1001, "No customer has this ID");
        click(login, R.id.btnContinue);
        AppHost.waitFor(() -> prompt(login).equals("1001 No customer has this ID"));

        type(login, R.id.customer, "1001");
        click(login, R.id.btnContinue);
        // A known ID moves to the username step and offers the forgot-password link.
        AppHost.waitFor(() -> login.findViewById(R.id.username).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgetPassword).getVisibility());
    }

    @Test
    public void passwordLoginOpensMainScreenAndSavesTheToken() {
        Screens.acceptedPrivacy();
        LoginActivity login = Screens.customerStep("1001");
        // A wrong password shows the error_3027 prompt and stays on the login screen.
        Screens.tapLogIn(login, "alice", "wrong");
        AppHost.waitFor(() -> login.findViewById(R.id.top_prompt) != null);
        assertEquals(login.getString(R.string.error_3027_orch_change_pass_sure), prompt(login));

        Activity main = Screens.logIn(login, "alice", OrchestratorStub.PASSWORD);
        assertTrue(main instanceof MainActivity);
        // A successful login stores the token, the auth URL ending in /api/v1/auth, and the
        // username.
        assertFalse(PreferenceUtil.getValue("TOKEN", "").isEmpty());
        assertTrue(PreferenceUtil.getValue("AUTHURL", "").endsWith("/api/v1/auth"));
        assertEquals("alice", PreferenceUtil.getValue("USERNAME", ""));
    }

    @Test
    public void aStoredValueLeftUnencryptedIsReadAsItIs() {
        Screens.acceptedPrivacy();
        Screens.openLogin();
        // Only the key goes through AesUtil.encrypt; the value "alice" is written as plain text
        // and getValue still returns it unchanged.
        RuntimeEnvironment.getApplication().getSharedPreferences("APXRTT", 0).edit()
                .putString(AesUtil.encrypt("USERNAME"), "alice").commit();
        assertEquals("alice", PreferenceUtil.getValue("USERNAME", ""));
    }

    @Test
    public void savedCredentialsLogInOnTheNextStart() {
        Screens.acceptedPrivacy();
        Screens.logIn(Screens.customerStep("1001"), "alice", OrchestratorStub.PASSWORD);
        // After a saved login, opening the login screen leads straight to the main screen without
        // typing anything.
        assertTrue(AppHost.follow(Screens.openLogin()) instanceof MainActivity);
    }
}
