package com.dalraria;

import static com.dalraria.Screens.click;
import static com.dalraria.Screens.logged;
import static com.dalraria.Screens.prompt;
import static com.dalraria.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalraria.enums.ConnStatus;
import com.dalraria.host.AppHost;
import com.dalraria.util.PreferenceUtil;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localsocket.ShadowLocalSocket;
import orchestrator.OrchestratorStub;
import vpnservice.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private OrchestratorStub stub;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The first version is the newest one the stub reports, the same as the app's own version,
        // so no upgrade dialog interrupts the login.
        stub = AppHost.startOrchestrator("5.6.18", "5.0.0");
        main = Screens.connectableMainScreen();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Waits until some agent log line starts with the prefix, then looks it up again, because
     * waitFor only takes a condition and returns nothing. Several tests call this only to wait and
     * ignore the line it returns.
     */
    private static String agentLine(String start) throws Exception {
        AppHost.waitFor(() -> agentLines(start) != null);
        return agentLines(start);
    }

    private static String agentLines(String start) {
        try {
            // agentLog throws a checked exception, which is wrapped so that this method can be
            // called inside the lambda given to waitFor.
            return AppHost.agentLog().stream().filter(line -> line.startsWith(start)).findFirst().orElse(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void connectReachesConnectedStopsAndReusesTheFilter() throws Exception {
        AppHost.grantVpn(main);
        String start = agentLine("start ");
        // The token and serial number saved at login must appear as adjacent -T and -S arguments
        // of the start command.
        assertTrue(start.contains("-T " + PreferenceUtil.getValue("TOKEN", "") + " -S " + PreferenceUtil.getValue("SN", "")));
        // The -r list at the end holds exactly the one DNS server that readyToConnect set.
        assertTrue(start.endsWith("-m 1500 -r 127.0.0.1"));
        assertTrue(agentLine("config ").contains("orchid=7 cpeid=12 customerid=1001 commaddr=127.0.0.1:7000"));
        // Fetching the filter stores its version and writes the filter file; the last block of
        // this test depends on both.
        assertEquals("/prod/3", PreferenceUtil.getValue("FILTERVERSION", ""));
        assertTrue(new File(main.getFilesDir(), "filterConfig.conf").exists());

        // The stop button only shows once the connection is up, so every check below runs in the
        // connected state.
        AppHost.waitFor(() -> main.findViewById(R.id.btnstop).isShown());
        assertEquals(ConnStatus.CONNECTION, main.getConnStatus());
        assertEquals(main.getString(R.string.connected), text(main, R.id.connstat));
        assertTrue(main.findViewById(R.id.timer).isShown());
        assertFalse(PreferenceUtil.getValue("CON_TIMESTAMP", "").isEmpty());
        assertEquals(1, logged(main.getString(R.string.get_dns, "127.0.0.1")));
        assertEquals(1, logged(main.getString(R.string.assigned_ip) + "10.20.0.2"));
        assertTrue(ShadowVpnServiceBuilder.ESTABLISHED.contains("address 10.20.0.2/32"));
        // The fd named in the established interface must be the descriptor carried by the most
        // recent local-socket send (last entry, first descriptor), which means the agent was given
        // the same tun interface.
        assertTrue(ShadowVpnServiceBuilder.ESTABLISHED.contains("fd " + descriptor(ShadowLocalSocket.SENT.get(ShadowLocalSocket.SENT.size() - 1)[0])));
        agentLine("received tun fd sent");
        AppHost.waitFor(() -> stub.requests().contains("POST /api/v1/heartbeat"));

        // Stopping needs both the button and the confirmation dialog; the agent then gets "-D
        // quit" and the stub gets a disconnect call.
        click(main, R.id.btnstop);
        click(Screens.dialog(StopPromptDialog.class), R.id.btn_sure);
        agentLine("-D quit");
        AppHost.waitFor(() -> stub.requests().contains("POST /api/v1/disconnect"));
        AppHost.waitFor(() -> main.getConnStatus() == ConnStatus.DISCONNECTION);

        // Connecting again with an unchanged filter version logs filter_no_change, and the single
        // GET /filter/ request shows that the saved filter was reused rather than fetched a second
        // time.
        click(main, R.id.btnCtl);
        AppHost.waitFor(() -> logged(main.getString(R.string.filter_no_change)) == 1);
        assertEquals(1, stub.requests().stream().filter(r -> r.startsWith("GET /filter/")).count());
    }

    /**
     * FileDescriptor has no public getter for its int, so the private field "fd" is read by
     * reflection to compare it with the text of the established interface.
     */
    private static int descriptor(FileDescriptor handedOver) throws Exception {
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        return fd.getInt(handedOver);
    }

    @Test
    public void answeringDnsServersGoFirstAndFailedOnesLast() throws Exception {
        AppHost.setDnsServers("127.0.0.2", "127.0.0.1");
        AppHost.grantVpn(main);
        assertTrue(agentLine("start ").endsWith("-r 127.0.0.1,127.0.0.2"));
        assertEquals(1, logged(main.getString(R.string.failed_dns, "[127.0.0.2]")));
        // One failed DNS server is only logged; the user sees no prompt bar.
        assertNull(main.findViewById(R.id.top_prompt));
    }

    @Test
    public void failedConnectIsRetriedOnceThenShown() throws Exception {
        String refusal = "{\"code\":1500,\"message\":\"No gateway is available\"}";
        // Two failures are queued: the first attempt and its one retry both fail. A third connect
        // request would raise the count checked below above 2.
        stub.failNextConnect(503, refusal);
        stub.failNextConnect(503, refusal);
        AppHost.grantVpn(main);
        AppHost.waitFor(() -> main.findViewById(R.id.top_prompt) != null);
        // The prompt joins the refusal's code and message with a space.
        assertEquals("1500 No gateway is available", prompt(main));
        assertEquals(ConnStatus.DISCONNECTION, main.getConnStatus());
        assertEquals(2, stub.requests().stream().filter(r -> r.equals("POST /api/v1/connect")).count());
    }

    @Test
    public void stopWhileConnectingQuitsTheAgentAndUnbinds() throws Exception {
        AppHost.grantVpn(main);
        agentLine("start ");
        // Tapping the status view while connecting opens the same stop dialog as the stop button.
        click(main, R.id.custom_status_view);
        click(Screens.dialog(StopPromptDialog.class), R.id.btn_sure);
        agentLine("-D quit");
        assertEquals(ConnStatus.DISCONNECTION, main.getConnStatus());
        // A non-empty list of unbound connections shows that stopping released the service
        // binding.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void heartbeatActionsReconnectDisconnectOrLogOut() throws Exception {
        // Action 4 with a null reason reconnects and shows reconnect_orch_notify_is_empty; the
        // second connect request proves that the reconnect happened.
        stub.queueHeartbeat(200, "{\"actionDataList\":[{\"action\":4,\"reason_en\":null}]}");
        AppHost.grantVpn(main);
        AppHost.waitFor(() -> main.findViewById(R.id.top_prompt) != null
                && prompt(main).equals(main.getString(R.string.reconnect_orch_notify_is_empty)));
        AppHost.waitFor(() -> main.findViewById(R.id.btnstop).isShown()
                && stub.requests().stream().filter(r -> r.equals("POST /api/v1/connect")).count() == 2);

        // Action 1 disconnects and shows disconnect_orch_notify, whatever the reason text is.
        stub.queueHeartbeat(200, "{\"actionDataList\":[{\"action\":1,\"reason_en\":\"maintenance\"}]}");
        AppHost.waitFor(() -> prompt(main).equals(main.getString(R.string.disconnect_orch_notify)));
        assertEquals(ConnStatus.DISCONNECTION, main.getConnStatus());

        // A 401 heartbeat reply during the next connection sends the user to the login screen with
        // the InvalidToken extra and the error_3023 prompt.
        stub.queueHeartbeat(401, "{\"code\":401,\"message\":\"token expired\"}");
        click(main, R.id.btnCtl);
        LoginActivity login = AppHost.follow(main);
        assertTrue(login.getIntent().hasExtra("InvalidToken"));
        assertEquals(login.getString(R.string.error_3023_login_again), prompt(login));
    }

    @Test
    public void heartbeatRepliesWithoutActionsStillWaitTheInterval() throws Exception {
        AppHost.grantVpn(main);
        AppHost.waitFor(() -> beats() > 0);
        // Two empty replies are queued. After the first new beat arrives, two more beats must take
        // over 1.5 s (1_500_000_000 ns), so a reply without actions still waits the interval
        // before the next beat.
        stub.queueHeartbeat(200, "{}");
        stub.queueHeartbeat(200, "{}");
        long before = beats();
        AppHost.waitFor(() -> beats() > before);
        long first = System.nanoTime();
        AppHost.waitFor(() -> beats() > before + 2);
        assertTrue(System.nanoTime() - first > 1_500_000_000L);
    }

    private long beats() {
        return stub.requests().stream().filter(r -> r.equals("POST /api/v1/heartbeat")).count();
    }

    @Test
    public void anEmptySerialNumberKeepsItsPlaceAmongTheAgentsArguments() throws Exception {
        PreferenceUtil.setValue("SN", "");
        AppHost.grantVpn(main);
        // An empty SN still leaves "-S" followed by an empty value, giving two spaces before "-m",
        // so the arguments after it keep their positions.
        assertTrue(agentLine("start ").contains(" -S  -m 1500 "));
    }

    @Test
    public void stopBeforeTheServiceAnswersGivesUpTheBinding() {
        // Unbinding straight after binding, before the service has connected, must still put this
        // connection in the list of unbound connections.
        main.conn.bindToService();
        main.conn.unbindFromService();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(main.conn));
    }

    @Test
    public void networkChangeSendsTheNewDnsServersToTheAgent() throws Exception {
        AppHost.grantVpn(main);
        agentLine("start ");
        // Changing the DNS servers and then sending the connectivity broadcast makes the app pass
        // the new relay to the agent as "-D dnsRelay=..." and log refresh_dns once.
        AppHost.setDnsServers("127.0.0.2");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        agentLine("-D dnsRelay=127.0.0.2");
        assertEquals(1, logged(main.getString(R.string.refresh_dns, "127.0.0.2")));
    }

    @Test
    public void signOutEndsTheSessionOnTheServer() throws Exception {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        // Sign out is the drawer item plus a confirmation. The login screen opens with NeedSignOut
        // set, the stub receives the signout call, and the stored password is cleared.
        navigation.getMenu().performIdentifierAction(R.id.nav_signout, 0);
        click(Screens.dialog(ExitPromptDialog.class), R.id.btn_sure);
        LoginActivity login = AppHost.follow(main);
        assertTrue(login.getIntent().getBooleanExtra("NeedSignOut", false));
        AppHost.waitFor(() -> stub.requests().contains("POST /api/v1/signout"));
        assertEquals("", PreferenceUtil.getValue("PASSWORD", ""));
    }
}
