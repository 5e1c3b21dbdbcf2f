/*
 * Drives AppexMainActivity end to end against an orchestrator started through AppHost: after the
 * navigation header logo loads and VPN permission is granted, the connect button must pass from
 * connecting to stop. Queued heartbeat replies then steer the screen: action 4 must show the
 * reconnect prompt and lead to a second connect request, action 1 the disconnect prompt and a
 * return to the connect label.
 */
package com.dalraria;

import static com.dalraria.Screens.logged;
import static com.dalraria.Screens.prompt;
import static com.dalraria.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalraria.host.AppHost;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import orchestrator.OrchestratorStub;

/**
 * The main screen of the other brand (BuildConfig.SUPPORT_APPEX), opened as that brand's login
 * opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppexMainTest {

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void appexScreenShowsTheLogoConnectsAndObeysTheHeartbeat() throws Exception {
        OrchestratorStub stub = AppHost.startOrchestrator("5.6.18", "5.0.0");
        Screens.connectableMainScreen();
        AppexMainActivity appex = AppHost.open(AppexMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppexMainActivity.class));

        NavigationView navigation = appex.findViewById(R.id.nav_view);
        ImageView logo = navigation.getHeaderView(0).findViewById(R.id.cusResImg);
        // The logo counts as loaded once its drawable is a BitmapDrawable.
        AppHost.waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);

        AppHost.grantVpn(appex);
        AppHost.waitFor(() -> logged(appex.getString(R.string.socket_init)) > 0);
        // startsWith allows extra text after the connecting label.
        assertTrue(text(appex, R.id.usa_btn_connect).startsWith(appex.getString(R.string.usa_connecting)));
        AppHost.waitFor(() -> text(appex, R.id.usa_btn_connect).equals(appex.getString(R.string.usa_stop)));
        stub.queueHeartbeat(200, "{\"actionDataList\":[{\"action\":4,\"reason_en\":\"gateway moved\"}]}");
        AppHost.waitFor(() -> appex.findViewById(R.id.top_prompt) != null
                && prompt(appex).equals(appex.getString(R.string.reconnect_orch_notify)));
        // A count of exactly two POST /api/v1/connect requests shows the reconnect sent a fresh
        // connect request.
        AppHost.waitFor(() -> text(appex, R.id.usa_btn_connect).equals(appex.getString(R.string.usa_stop))
                && stub.requests().stream().filter(r -> r.equals("POST /api/v1/connect")).count() == 2);
        stub.queueHeartbeat(200, "{\"actionDataList\":[{\"action\":1,\"reason_en\":\"maintenance\"}]}");
        AppHost.waitFor(() -> appex.findViewById(R.id.top_prompt) != null
                && prompt(appex).equals(appex.getString(R.string.disconnect_orch_notify)));
        AppHost.waitFor(() -> text(appex, R.id.usa_btn_connect).equals(appex.getString(R.string.usa_connect)));
        // No can_not_send_fd message may have been logged over the whole run.
        assertEquals(0, logged(appex.getString(R.string.can_not_send_fd)));
    }
}
