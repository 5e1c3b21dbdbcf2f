/*
 * A single Robolectric test walks the forgotten-password flow against the stub: customer step,
 * username check, SMS code, password rules, reset, then a fresh login with the new password. An
 * unknown username is refused with a 1041 prompt before a known one is accepted. The code typed on
 * the reset screen is the one the stub last issued, read back through stub.lastCode.
 */
package com.dalraria;

import static com.dalraria.Screens.click;
import static com.dalraria.Screens.prompt;
import static com.dalraria.Screens.text;
import static com.dalraria.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalraria.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import orchestrator.OrchestratorStub;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void forgottenPasswordIsResetWithAPhoneCode() throws Exception {
        OrchestratorStub stub = AppHost.startOrchestrator("5.6.18", "5.0.0");
        Screens.acceptedPrivacy();
        LoginActivity login = Screens.customerStep("1001");
        click(login, R.id.forgetPassword);
        VerificationInfoActivity verify = AppHost.follow(login);
        // The customer ID entered on the login screen carries over to the verification screen.
        assertEquals("1001", text(verify, R.id.customerId));
        type(verify, R.id.username, "nobody");
        click(verify, R.id.submit);
        AppHost.waitFor(() -> prompt(verify).startsWith("1041"));

        type(verify, R.id.username, "alice");
        click(verify, R.id.submit);
        ResetPasswordActivity reset = AppHost.follow(verify);
        click(reset, R.id.sendcodeP);
        assertEquals(reset.getString(R.string.sms_password_ok), prompt(reset));
        type(reset, R.id.editTextPassword, "short");
        // A password that is too short shows a tip below the field, and a valid one hides it
        // (GONE).
        assertEquals("At least 8 characters", text(reset, R.id.editTextPasswordTips));
        type(reset, R.id.editTextPassword, "NewPassw0rd");
        assertEquals(View.GONE, reset.findViewById(R.id.editTextPasswordTips).getVisibility());
        type(reset, R.id.editTextPassword2, "NewPassw0rd");
        type(reset, R.id.editAuthCodeP, stub.lastCode());
        click(reset, R.id.submit);
        click(Screens.dialog(ResetPassDialog.class), R.id.btn_sure);

        LoginActivity again = AppHost.follow(reset);
        // The login screen opened after the reset starts at the customer step again, so the ID has
        // to be re-entered before the password can be typed.
        type(again, R.id.customer, "1001");
        click(again, R.id.btnContinue);
        AppHost.waitFor(() -> again.findViewById(R.id.login).getVisibility() == View.VISIBLE);
        assertTrue(Screens.logIn(again, "alice", "NewPassw0rd") instanceof MainActivity);
    }
}
