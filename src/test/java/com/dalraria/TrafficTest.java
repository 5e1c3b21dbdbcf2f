/*
 * Checks that the main screen shows the agent's traffic rates and totals and reacts to its link
 * status while connected through OrchestratorStub. agentReportsStatus changes the reported status
 * by rewriting a file named status in the app's native library folder between steps.
 */
package com.dalraria;

import static com.dalraria.Screens.logged;
import static com.dalraria.Screens.prompt;
import static com.dalraria.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalraria.enums.ConnStatus;
import com.dalraria.host.AppHost;
import com.dalraria.util.ToolUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /** The link status the agent stand-in reports from now on. */
    private static void agentReportsStatus(int status) throws Exception {
        // The status is written as plain decimal text, for example "-2".
        String lib = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
        Files.write(new File(lib, "status").toPath(), String.valueOf(status).getBytes());
    }

    /**
     * Expects text such as "512.0 Kbps" and returns the number before the first space, here 512.0.
     * The unit check reports the whole text when it fails.
     */
    private static double rate(String text, String unit) {
        assertTrue(text, text.endsWith(" " + unit));
        return Double.parseDouble(text.substring(0, text.indexOf(' ')));
    }

    @Test
    public void agentReportsShowRatesTotalsAndLinkStatus() throws Exception {
        AppHost.startOrchestrator("5.6.18", "5.0.0");
        MainActivity main = Screens.connectableMainScreen();
        AppHost.grantVpn(main);
        AppHost.waitFor(() -> main.findViewById(R.id.btnstop).isShown());

        AppHost.waitFor(() -> text(main, R.id.text_mobile).equals(ToolUtil.transBytes(125000)));
        double down = rate(text(main, R.id.textdown), "Kbps");
        double up = rate(text(main, R.id.textup), "Kbps");
        assertTrue(down > 300 && down < 1000);
        // Download must be about ten times upload, within 80. For example, a download of 500 needs
        // an upload between 42 and 58.
        assertEquals(down, 10 * up, 80);
        assertEquals(main.getString(R.string.mb0), text(main, R.id.text_wifi));

        // Status 1 shows the all-connections-down prompt while the app stays connected. Status 0
        // then clears the prompt and logs the restore exactly once.
        agentReportsStatus(1);
        assertEquals(main.getString(R.string.error_3011_all_connection_down), prompt(main));
        assertEquals(ConnStatus.CONNECTION, main.getConnStatus());
        agentReportsStatus(0);
        AppHost.waitFor(() -> main.findViewById(R.id.top_prompt) == null);
        assertEquals(1, logged(main.getString(R.string.network_restore)));

        // A negative status such as -2 disconnects the app and is logged with that number.
        agentReportsStatus(-2);
        AppHost.waitFor(() -> main.getConnStatus() == ConnStatus.DISCONNECTION);
        assertEquals(1, logged(main.getString(R.string.dp_abnormal, -2)));
    }
}
