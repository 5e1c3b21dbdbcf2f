/*
 * Checks the app's version and privacy checks during login against OrchestratorStub started with
 * different pairs of versions. The cases are an optional upgrade that can be put off, an upgrade
 * when no browser is installed, a forced upgrade when the client is below the lowest accepted
 * version, and a newer privacy version shown before the main screen. Every test begins with
 * accepted privacy terms and stops the host afterwards.
 */
package com.dalraria;

import static com.dalraria.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalraria.host.AppHost;
import com.dalraria.upgrade.ForceUpgradeDialog;
import com.dalraria.upgrade.NormalUpgradeDialog;
import com.dalraria.upgrade.UpgradeMethodDialog;
import com.dalraria.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import orchestrator.OrchestratorStub;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Before
    public void setUp() {
        Screens.acceptedPrivacy();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void optionalUpgradeCanWaitAndTheLoginGoesOn() throws Exception {
        AppHost.startOrchestrator("6.0.0", "5.0.0");
        LoginActivity login = Screens.customerStep("1001");
        Screens.tapLogIn(login, "alice", OrchestratorStub.PASSWORD);
        NormalUpgradeDialog upgrade = Screens.dialog(NormalUpgradeDialog.class);
        assertEquals(login.getString(R.string.discover_new_version) + "6.0.0",
                ((TextView) upgrade.findViewById(R.id.upgrade_newversion)).getText().toString());
        click(upgrade, R.id.buttonLater);
        // Choosing later records 6.0.0 as the postponed version, and tapping login again then goes
        // through to the main screen.
        assertEquals("6.0.0", PreferenceUtil.getValue("KEY_UPGRADE_LATER_VERSION", ""));
        click(login, R.id.login);
        assertTrue(AppHost.follow(login) instanceof MainActivity);
    }

    @Test
    public void upgradeWithNoBrowserOffersNoWayToDownload() throws Exception {
        AppHost.startOrchestrator("6.0.0", "5.0.0");
        LoginActivity login = Screens.customerStep("1001");
        Screens.tapLogIn(login, "alice", OrchestratorStub.PASSWORD);
        click(Screens.dialog(NormalUpgradeDialog.class), R.id.buttonSure);
        RecyclerView list = Screens.dialog(UpgradeMethodDialog.class).findViewById(R.id.upgradeMethodRv);
        // No browser was installed with AppHost.installBrowser here, so the list of download
        // methods is empty.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void tooLowVersionLeadsToTheForcedUpgrade() throws Exception {
        AppHost.installBrowser();
        AppHost.startOrchestrator("6.0.0", "6.0.0");
        PreferenceUtil.setValue("KEY_UPGRADE_LATER_VERSION", "6.0.0");
        // OrchestratorStub's lowest accepted version is 6.0.0, so it refuses the login with error
        // 1301.
        CustomApplication.firstCheck = false;
        LoginActivity login = Screens.customerStep("1001");
        Screens.tapLogIn(login, "alice", OrchestratorStub.PASSWORD);
        VersionLowDialog low = Screens.dialog(VersionLowDialog.class);
        // The title joins the code with the English text from OrchestratorStub's error resource
        // file, not the shorter message of the error answer itself.
        assertEquals("1301 This client version is no longer supported, please upgrade",
                ((TextView) low.findViewById(R.id.vl_prompt_title)).getText().toString());
        click(low, R.id.vl_btn_sure);
        ForceUpgradeDialog force = Screens.dialog(ForceUpgradeDialog.class);
        click(force, R.id.buttonForceUpgrade);
        UpgradeMethodDialog method = Screens.dialog(UpgradeMethodDialog.class);
        RecyclerView list = method.findViewById(R.id.upgradeMethodRv);
        // The dialog's RecyclerView is not laid out in the test, so measuring and laying it out by
        // hand creates the first row that is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        Intent browser = AppHost.nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is sent to OrchestratorStub's download URL for the newest version.
        assertTrue(browser.getDataString().endsWith("/download/app-6.0.0.apk"));
    }

    @Test
    public void updatedPrivacyIsShownBeforeTheLogin() throws Exception {
        AppHost.startOrchestrator("5.6.18", "5.0.0");
        // A stored privacy version of 1 is older than OrchestratorStub's version 2, so the privacy
        // screen appears with the update date OrchestratorStub sends.
        PreferenceUtil.setValue("PRIVACY_VER", "1");
        LoginActivity login = Screens.customerStep("1001");
        PrivacyActivity privacy = Screens.logIn(login, "alice", OrchestratorStub.PASSWORD);
        assertEquals("2026-11-01", Screens.text(privacy, R.id.updateDate));
        click(privacy, R.id.buttonAccept);
        assertEquals("2", PreferenceUtil.getValue("PRIVACY_VER", ""));
        // After the privacy terms are accepted, the app passes through one more activity before
        // the main screen.
        assertTrue(AppHost.follow(AppHost.follow(privacy)) instanceof MainActivity);
    }
}
