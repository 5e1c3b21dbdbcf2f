/*
 * Drives the app's start under Robolectric from the launcher screen onward, following a first run
 * through the privacy screen and picturing each screen it reaches. The orchestrator is started
 * before any screen is built, so the app's first requests have a server to reach. AppHost.stop
 * runs in finally, so screens, agent and servers are ended even when a wait times out. The
 * optional login path puts the agent, DNS servers and VPN service in place before the login click,
 * ahead of the main screen that the click leads to.
 */
package com.dalraria.host;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.dalraria.LoginActivity;
import com.dalraria.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: starts the orchestrator stand-in, opens the launcher
 * LoginActivity (which sends a first run on to the privacy screen), follows the screens it opens
 * and writes a picture of each to target/screens. With -Dstart.login=customer/user/password it
 * also logs in, connects and pictures the connected screen after a few traffic reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The two versions go to OrchestratorStub.start as the newest and the minimum version it
        // reports.
        AppHost.startOrchestrator("5.6.18", "5.0.0");
        try {
            Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // A launcher that finished itself in onCreate has sent the run on to the privacy
            // screen; accepting there leads to the login screen, which then replaces screen.
            if (screen.isFinishing()) {
                Activity privacy = AppHost.follow(screen);
                picture(privacy, "privacy");
                privacy.findViewById(R.id.buttonAccept).performClick();
                screen = AppHost.follow(privacy);
            }
            // A condition that already holds still idles the main looper once, so posted layout
            // and work run before the picture is taken.
            AppHost.waitFor(() -> true);
            picture(screen, "login");
            String login = System.getProperty("start.login", "");
            if (!login.isEmpty()) {
                // The value is split into at most three parts, customer, user and password, so a
                // password may itself contain '/'.
                connect(screen, login.split("/", 3));
            }
        } finally {
            AppHost.stop();
        }
    }

    /**
     * The login screen asks for the customer first; only after Continue does the username field
     * show, which is what the first wait watches for.
     */
    private static void connect(Activity login, String[] account) throws Exception {
        AppHost.installAgent();
        AppHost.setDnsServers("127.0.0.1");
        AppHost.startVpnService();
        ((EditText) login.findViewById(R.id.customer)).setText(account[0]);
        login.findViewById(R.id.btnContinue).performClick();
        AppHost.waitFor(() -> login.findViewById(R.id.username).isShown());
        ((EditText) login.findViewById(R.id.username)).setText(account[1]);
        ((EditText) login.findViewById(R.id.password)).setText(account[2]);
        login.findViewById(R.id.login).performClick();
        Activity main = AppHost.follow(login);
        // Answers the main screen's request for VPN consent; the service was registered for
        // binding beforehand so the main screen can bind to it.
        AppHost.grantVpn(main);
        AppHost.waitFor(() -> main.findViewById(R.id.custom_status_view).isShown());
        picture(main, "connecting");
        // The stop button showing marks the connection as up; the next wait holds until either
        // traffic text differs from R.string.mb0, and four more seconds let further reports arrive
        // before the picture.
        AppHost.waitFor(() -> main.findViewById(R.id.btnstop).isShown());
        TextView wifi = main.findViewById(R.id.text_wifi);
        TextView mobile = main.findViewById(R.id.text_mobile);
        String none = main.getString(R.string.mb0);
        AppHost.waitFor(() -> !wifi.getText().toString().equals(none) || !mobile.getText().toString().equals(none));
        long end = System.currentTimeMillis() + 4000;
        AppHost.waitFor(() -> System.currentTimeMillis() > end);
        picture(main, "connected");
    }

    /**
     * Prints the path of the PNG written under target/screens, named after the screen.
     */
    private static void picture(Activity screen, String name) throws Exception {
        System.out.println("screen: " + AppHost.screenshot(screen, new File("target/screens/" + name + ".png")));
    }
}
