/*
 * Robolectric tests for the diagnosis run that opens from settings: it checks network and
 * orchestrator access, uploads a zip of logs to the stub and shows a result dialog. Setup and
 * teardown match the connection tests: a fresh stub and a connectable main screen for alice.
 * runDiagnosis walks drawer, settings and diagnosis and returns the dialog, uploads() reads the
 * uploaded names from the stub's request log, and connect() brings up the VPN service so that the
 * retry and heartbeat paths can run.
 */
package com.dalraria;

import static com.dalraria.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalraria.host.AppHost;
import com.dalraria.util.PreferenceUtil;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import orchestrator.OrchestratorStub;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {
    private OrchestratorStub stub;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        stub = AppHost.startOrchestrator("5.6.18", "5.0.0");
        main = Screens.connectableMainScreen();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * The Start button must be disabled while the run is going and enabled again once the result
     * dialog is up; both states are checked here so that every test covers them.
     */
    private CheckResultDialog runDiagnosis() {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        SettingTotalActivity settings = AppHost.follow(main);
        click(settings, R.id.diagnosis);
        DiagnosisActivity diagnosis = AppHost.follow(settings);
        click(diagnosis, R.id.buttonStart);
        assertFalse(diagnosis.findViewById(R.id.buttonStart).isEnabled());
        CheckResultDialog result = Screens.dialog(CheckResultDialog.class);
        assertTrue(diagnosis.findViewById(R.id.buttonStart).isEnabled());
        return result;
    }

    /**
     * Strips the prefix from each upload request, so "PUT /upload/x.zip" gives "x.zip".
     */
    private List<String> uploads() {
        List<String> names = new ArrayList<>();
        for (String request : stub.requests()) {
            if (request.startsWith("PUT /upload/")) {
                names.add(request.substring("PUT /upload/".length()));
            }
        }
        return names;
    }

    /** Connects and waits until the VPN service has set itself up. */
    private void connect() {
        click(main, R.id.btnCtl);
        AppHost.grantVpn(main);
        // The socket_init log line is the sign that the VPN service has finished setting itself
        // up.
        AppHost.waitFor(() -> Screens.logged(main.getString(R.string.socket_init)) > 0);
    }

    @Test
    public void diagnosisUploadsTheZippedLogsAndShowsTheResult() throws Exception {
        CheckResultDialog result = runDiagnosis();
        assertEquals(main.getString(R.string.network_normal), ((TextView) result.findViewById(R.id.networkResult)).getText());
        assertEquals(main.getString(R.string.orch_connected), ((TextView) result.findViewById(R.id.orchResult)).getText());
        assertEquals(1, uploads().size());
        assertTrue(uploads().get(0).startsWith("android_diagnosis_"));
        List<String> entries = new ArrayList<>();
        // stub.upload returns the uploaded bytes; only the zip entry names are collected, so the
        // check below ignores extra entries.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(stub.upload(uploads().get(0))))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.containsAll(List.of("device.log", "ui.log", "ping.log", "logcat.log")));
    }

    @Test
    public void failedUploadIsRetriedAfterTheUserStops() throws Exception {
        // While the stub refuses uploads, the result says orch_not_connected and DIAGNOSIS_FAIL is
        // stored as "1".
        stub.refuseUploads(true);
        CheckResultDialog result = runDiagnosis();
        assertEquals(main.getString(R.string.orch_not_connected), ((TextView) result.findViewById(R.id.orchResult)).getText());
        assertEquals("1", PreferenceUtil.getValue("DIAGNOSIS_FAIL", ""));
        stub.refuseUploads(false);

        connect();
        System.gc();
        // Stopping the connection triggers the pending upload; afterwards the flag drops to "0"
        // and a new result dialog appears, not the first one.
        click(main, R.id.custom_status_view);
        click(Screens.dialog(StopPromptDialog.class), R.id.btn_sure);
        AppHost.waitFor(() -> uploads().size() == 1);
        AppHost.waitFor(() -> "0".equals(PreferenceUtil.getValue("DIAGNOSIS_FAIL", "")));
        CheckResultDialog retried = Screens.dialog(CheckResultDialog.class);
        assertNotSame(result, retried);
    }

    @Test
    public void heartbeatAskingForTheLogsUploadsThem() throws Exception {
        connect();
        // A heartbeat that asks for the logs leads to exactly one upload, with no diagnosis run.
        stub.askForLogs(true);
        AppHost.waitFor(() -> uploads().size() == 1);
    }
}
