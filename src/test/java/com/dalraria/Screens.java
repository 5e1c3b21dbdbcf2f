package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalraria.host.AppHost;
import com.dalraria.service.RttService;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import orchestrator.OrchestratorStub;

/**
 * What a person does on the screens: type, tap, read the prompt bar.
 */
final class Screens {
    private Screens() {
    }

    /** A user who accepted the privacy notice on an earlier run. */
    static void acceptedPrivacy() {
        CustomApplication.firstCheck = true;
        PreferenceUtil.clearFirstRunning();
        PreferenceUtil.setValue("ACCEPTPOLICY", "1");
    }

    static LoginActivity openLogin() {
        // setup() drives the activity through create, start and resume, so it is on screen when
        // returned.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Enters the customer ID and waits for the username step. */
    static LoginActivity customerStep(String customerId) {
        LoginActivity login = openLogin();
        type(login, R.id.customer, customerId);
        click(login, R.id.btnContinue);
        // The login button turning visible marks the username step.
        AppHost.waitFor(() -> login.findViewById(R.id.login).getVisibility() == View.VISIBLE);
        return login;
    }

    /** Types the username and password and taps Log in. */
    static void tapLogIn(LoginActivity login, String user, String password) {
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        click(login, R.id.login);
    }

    /** Logs in with username and password and returns the screen the login opens. */
    static <T extends Activity> T logIn(LoginActivity login, String user, String password) {
        tapLogIn(login, user, password);
        return AppHost.follow(login);
    }

    /** What a phone gives a connection: the agent, the network's DNS server and the VPN service. */
    static RttService readyToConnect() throws Exception {
        AppHost.installAgent();
        AppHost.setDnsServers("127.0.0.1");
        return AppHost.startVpnService();
    }

    /** Customer 1001's user alice, logged in on a phone ready to connect: her main screen. */
    static MainActivity connectableMainScreen() throws Exception {
        acceptedPrivacy();
        readyToConnect();
        return logIn(customerStep("1001"), "alice", OrchestratorStub.PASSWORD);
    }

    /** How many lines of the app's log contain the text. */
    static long logged(String text) {
        // Matches substrings, so a count of 1 requires exactly one log line to contain the text.
        return LogUtil.getLogList().stream().filter(line -> line.contains(text)).count();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the prompt bar at the top of the screen and returns its text. */
    static String prompt(Activity activity) {
        // Waits only for the bar to exist, not for a given text; callers expecting a later message
        // poll it in waitFor.
        AppHost.waitFor(() -> activity.findViewById(R.id.top_prompt) != null);
        return text(activity, R.id.top_prompt);
    }

    /** Waits for a dialog of that kind to be shown. */
    @SuppressWarnings("unchecked")
    static <T extends Dialog> T dialog(Class<T> type) {
        // Only the latest dialog is checked; an earlier dialog of this type still on screen does
        // not count.
        AppHost.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }
}
