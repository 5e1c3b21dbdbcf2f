/*
 * Drives the app's second-factor login steps under Robolectric against OrchestratorStub. It covers
 * binding and verifying an OTP key, showing and copying the recovery codes, resetting the key with
 * a recovery code, an SMS code, the device-binding prompt and the SSO browser round trip. setUp
 * gives each test a fresh OrchestratorStub and accepted privacy terms, and tearDown stops the host
 * so nothing carries over between tests. bindOtp is the shared path that ends on the screen after
 * a successful first OTP verification, and two tests build on it.
 */
package com.dalraria;

import static com.dalraria.Screens.click;
import static com.dalraria.Screens.prompt;
import static com.dalraria.Screens.text;
import static com.dalraria.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalraria.host.AppHost;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import orchestrator.OrchestratorStub;

@RunWith(RobolectricTestRunner.class)
public class SecondFactorTest {
    /**
     * Kept so tests can read what OrchestratorStub issued, such as a user's OTP key or the last
     * SMS code.
     */
    private OrchestratorStub stub;

    @Before
    public void setUp() throws Exception {
        // A fresh OrchestratorStub per test means user otp always starts with a new random key
        // that is not yet bound.
        stub = AppHost.startOrchestrator("5.6.18", "5.0.0");
        Screens.acceptedPrivacy();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Puts one character into each of the six fields and blanks the fields past the code's end,
     * then taps verify. A five-character code such as "12345" leaves num6 empty, and bindOtp
     * expects the app to refuse that with the input-code prompt.
     */
    private static void enterCode(Activity verify, String code) {
        int[] fields = {R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6};
        for (int i = 0; i < fields.length; i++) {
            type(verify, fields[i], i < code.length() ? code.substring(i, i + 1) : "");
        }
        click(verify, R.id.otp_verify);
    }

    /** Binds the OTP key the first login shows and verifies a code; returns the main screen. */
    private Activity bindOtp() throws Exception {
        // User otp of customer 1001 has an unbound key, so OrchestratorStub's login answer carries
        // the key and the app opens the bind screen.
        OtpActivity bind = Screens.logIn(Screens.customerStep("1001"), "otp", OrchestratorStub.PASSWORD);
        click(bind, R.id.copy_key);
        ClipboardManager clipboard = (ClipboardManager) bind.getSystemService(Context.CLIPBOARD_SERVICE);
        String key = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied key must equal the one OrchestratorStub holds, because every code typed later
        // is computed from it.
        assertEquals(stub.otpKey("1001", "otp"), key);
        click(bind, R.id.view_code);
        ImageView code = Screens.dialog(OtpDialog.class).findViewById(R.id.qrcode);
        // The QR code must carry the same key as its secret parameter, followed by another
        // parameter, so an authenticator that scans it gets the key the user copied.
        assertTrue(readQrCode(((BitmapDrawable) code.getDrawable()).getBitmap()).contains("secret=" + key + "&"));
        click(bind, R.id.btnNext);
        OtpCodeVerify verify = AppHost.follow(bind);
        enterCode(verify, "12345");
        assertEquals(verify.getString(R.string.error_3042_input_code), prompt(verify));
        String right = OrchestratorStub.totp(key, System.currentTimeMillis());
        // A wrong but complete code is sent: 000000, or 111111 when 000000 happens to be the
        // current code. OrchestratorStub answers error 1110, which the wait finds at the start of
        // the prompt.
        enterCode(verify, right.equals("000000") ? "111111" : "000000");
        AppHost.waitFor(() -> prompt(verify).startsWith("1110"));
        // The code is computed again at this point instead of reusing right, since a 30-second
        // step may have ended during the wait.
        enterCode(verify, OrchestratorStub.totp(key, System.currentTimeMillis()));
        return AppHost.follow(verify);
    }

    @Test
    public void otpIsBoundThenVerifiedAndTheRecoveryCodeShownOnce() throws Exception {
        Activity main = bindOtp();
        assertTrue(main instanceof MainActivity);
        // The first verification of an unbound key returns three recovery codes, which the app
        // shows once in this dialog with each line starting with "· ".
        OtpSaveCodeDialog save = Screens.dialog(OtpSaveCodeDialog.class);
        String codes = ((TextView) save.findViewById(R.id.recover_code)).getText().toString();
        assertTrue(codes.startsWith("· "));
        // The codes are not stored in preferences, so copying them is the user's only way to keep
        // them.
        assertEquals("", PreferenceUtil.getValue("OTP_RECOVERY_CODE", ""));
        click(save, R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying may finish asynchronously, so the clipboard is polled until it holds the whole
        // dialog text.
        AppHost.waitFor(() -> clipboard.hasPrimaryClip() && codes.equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));
    }

    /** What the user's authenticator app reads from the QR code. */
    private static String readQrCode(Bitmap bitmap) throws Exception {
        // Reads the pixels row by row at full width, turns them into luminance, binarises them
        // with ZXing's HybridBinarizer and decodes them. decode throws when it finds no QR code,
        // which fails the test.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        return new QRCodeReader().decode(image).getText();
    }

    @Test
    public void lostPhoneResetsTheOtpKeyWithARecoveryCode() throws Exception {
        bindOtp();
        String codes = ((TextView) Screens.dialog(OtpSaveCodeDialog.class).findViewById(R.id.recover_code))
                .getText().toString();
        // Each line reads "· CODE", so dropping the first two characters of the first line leaves
        // the bare recovery code.
        String recovery = codes.split("\n")[0].substring(2);
        // The key is bound now, so logging in leads to code verification instead of the bind
        // screen.
        OtpCodeVerify verify = AppHost.follow(Screens.openLogin());
        click(verify, R.id.lost_phone);
        OtpRecoverDialog dialog = Screens.dialog(OtpRecoverDialog.class);
        // A short code is tried first, and the dialog must still accept the valid code afterwards.
        type(dialog, R.id.paste_recover_code, "SHORT");
        click(dialog, R.id.btn_sure);
        type(dialog, R.id.paste_recover_code, recovery);
        click(dialog, R.id.btn_sure);
        // A valid recovery code makes OrchestratorStub remove that code and issue a new unbound
        // key, so the app returns to the bind screen with the reset_ok prompt.
        OtpActivity rebind = AppHost.follow(verify);
        assertEquals(rebind.getString(R.string.reset_ok), prompt(rebind));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void smsCodeCompletesTheLogin() {
        LoginActivity login = Screens.customerStep("1001");
        Screens.tapLogIn(login, "sms", OrchestratorStub.PASSWORD);
        SmsAuthDialog sms = Screens.dialog(SmsAuthDialog.class);
        // OrchestratorStub keeps the code it "sent" for lastCode, so the test types what the user
        // would read in the SMS.
        type(sms, R.id.sms_code, stub.lastCode());
        click(sms, R.id.btn_sure);
        assertTrue(AppHost.follow(login) instanceof MainActivity);
        assertFalse(sms.isShowing());
    }

    @Test
    public void deviceBindingAnswerShowsTheUserAndDevice() {
        LoginActivity login = Screens.customerStep("1001");
        Screens.tapLogIn(login, "binder", OrchestratorStub.PASSWORD);
        BindPromptDialog bind = Screens.dialog(BindPromptDialog.class);
        // User binder always gets error 401 "device binding required" with its account name, and
        // the dialog shows that name after the username label.
        assertEquals(login.getString(R.string.username) + ":binder",
                ((TextView) bind.findViewById(R.id.usernameInfo)).getText().toString());
        click(bind, R.id.btnConfirmCopy);
        ClipboardManager clipboard = (ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE);
        AppHost.waitFor(clipboard::hasPrimaryClip);
        // The copied text is the username and then the device serial number, each followed by a
        // newline.
        assertEquals("binder\n" + DeviceUtil.getSn(login) + "\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void ssoRedirectIsCheckedAndCompletesTheLogin() throws Exception {
        // The controller is kept so that the browser's return can be delivered later through
        // newIntent.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        type(login, R.id.customer, "2002");
        click(login, R.id.btnContinue);
        // Customer 2002 is MIXED at OrchestratorStub, so after Continue the login button turns
        // into the SSO button.
        AppHost.waitFor(() -> text(login, R.id.login).equals(login.getString(R.string.sso)));
        click(login, R.id.login);
        Intent[] browser = new Intent[1];
        // Polls until the app starts an activity; the one-element array lets the lambda store that
        // Intent.
        AppHost.waitFor(() -> (browser[0] = AppHost.nextStarted(login)) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        // authorize acts as the identity provider: it stores a code tied to the PKCE challenge and
        // returns the redirect URL with that code and the same state.
        String redirect = stub.authorize(browser[0].getDataString());

        LoginActivity.m_ReceiveBrowserReturn = true;
        // replaceAll swaps only the state value, for example "state=abc123" becomes "state=WRONG",
        // so the app's state check is the only check that can fail.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.replaceAll("state=\\w+", "state=WRONG"))));
        AppHost.waitFor(() -> login.findViewById(R.id.top_prompt) != null
                && prompt(login).equals(login.getString(R.string.error_3038_invalid_state_param)));

        LoginActivity.m_ReceiveBrowserReturn = true;
        // The untouched redirect completes the login once OrchestratorStub has checked that the
        // app's code verifier hashes to the stored challenge.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        assertTrue(AppHost.follow(login) instanceof MainActivity);
        // An SSO login stores the identity provider's user and marks the session as outer
        // authentication.
        assertEquals("carol", PreferenceUtil.getValue("THIRD_PARTY_USER", ""));
        assertTrue(PreferenceUtil.IsOuterAuth());
    }
}
