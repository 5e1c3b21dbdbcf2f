package com.dalraria.host;

import android.app.Activity;

import com.dalraria.LoginActivity;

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
 * and writes a picture of each to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startOrchestrator("5.6.18", "5.0.0");
        try {
            Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
            if (screen.isFinishing()) {
                Activity privacy = AppHost.follow(screen);
                System.out.println("screen: " + AppHost.screenshot(privacy, new File("target/screens/privacy.png")));
                privacy.findViewById(com.dalraria.R.id.buttonAccept).performClick();
                screen = AppHost.follow(privacy);
            }
            AppHost.waitFor(() -> true);
            System.out.println("screen: " + AppHost.screenshot(screen, new File("target/screens/login.png")));
        } finally {
            AppHost.stopOrchestrator();
        }
    }
}
