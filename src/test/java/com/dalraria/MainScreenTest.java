/*
 * Robolectric tests for what the main screen and its drawer open: the custom logo, the About
 * version check, the log viewer, and changing the password from settings. mainScreen starts the
 * stub with a given newest version and logs alice in; when that version equals the app's, no
 * upgrade dialog appears. openFromDrawer performs a drawer item and returns whatever activity it
 * started. The generic type is only inferred from the caller, so a mismatch fails at the
 * assignment in the test.
 */
package com.dalraria;

import static com.dalraria.Screens.click;
import static com.dalraria.Screens.prompt;
import static com.dalraria.Screens.text;
import static com.dalraria.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraria.host.AppHost;
import com.dalraria.upgrade.NormalUpgradeDialog;
import com.dalraria.util.LogUtil;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import orchestrator.OrchestratorStub;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    private static MainActivity mainScreen(String newestVersion) throws Exception {
        AppHost.startOrchestrator(newestVersion, "5.0.0");
        Screens.acceptedPrivacy();
        return Screens.logIn(Screens.customerStep("1001"), "alice", OrchestratorStub.PASSWORD);
    }

    private static <T extends android.app.Activity> T openFromDrawer(MainActivity main, int item) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        return AppHost.follow(main);
    }

    @Test
    public void customLogoIsSavedAndShownInTheDrawer() throws Exception {
        MainActivity main = mainScreen("5.6.18");
        // The logo from the stub is saved under the customer ID's folder in external files; the
        // header's bitmap width of 32 shows that this image is the one displayed.
        File logo = new File(main.getExternalFilesDir("CustomResource"), "1001/pictureLogo/homeLogo.png");
        assertTrue(logo.exists());
        NavigationView navigation = main.findViewById(R.id.nav_view);
        ImageView header = navigation.getHeaderView(0).findViewById(R.id.cusResImg);
        AppHost.waitFor(() -> header.getDrawable() instanceof BitmapDrawable);
        assertEquals(32, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aboutSaysThisIsTheNewestVersion() throws Exception {
        AboutActivity about = openFromDrawer(mainScreen("5.6.18"), R.id.nav_about);
        assertEquals(about.getString(R.string.version) + " 5.6.18", text(about, R.id.version));
        AppHost.waitFor(() -> text(about, R.id.textNewVersion).equals(about.getString(R.string.already_new_version)));
        // When no newer version exists, the yellow dot stays INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, about.findViewById(R.id.imageyellowdot).getVisibility());
        click(about, R.id.layoutPrivacy);
        PrivacyDetailActivity detail = AppHost.follow(about);
        assertEquals(detail.getString(R.string.privacy_policy_text), text(detail, R.id.detailText));
    }

    @Test
    public void newerVersionMarksTheDrawerAndAboutOpensTheUpgrade() throws Exception {
        // With 6.0.0 offered, the upgrade dialog appears during login. Choosing Later leaves the
        // login screen in place, so Log in has to be tapped again to reach the main screen.
        AppHost.startOrchestrator("6.0.0", "5.0.0");
        Screens.acceptedPrivacy();
        LoginActivity login = Screens.customerStep("1001");
        Screens.tapLogIn(login, "alice", OrchestratorStub.PASSWORD);
        click(Screens.dialog(NormalUpgradeDialog.class), R.id.buttonLater);
        click(login, R.id.login);
        MainActivity main = AppHost.follow(login);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        // An icon on the About item marks the newer version in the drawer.
        assertNotNull(navigation.getMenu().findItem(R.id.nav_about).getIcon());

        AboutActivity about = openFromDrawer(main, R.id.nav_about);
        AppHost.waitFor(() -> text(about, R.id.textNewVersion).equals(about.getString(R.string.version) + " 6.0.0"));
        assertEquals(View.VISIBLE, about.findViewById(R.id.imageyellowdot).getVisibility());
        click(about, R.id.layoutUpdate);
        assertTrue(Screens.dialog(NormalUpgradeDialog.class).isShowing());
    }

    @Test
    public void aboutSaysWhenTheCheckFails() throws Exception {
        MainActivity main = mainScreen("5.6.18");
        // Stopping the host before opening About makes the version check fail; the update row then
        // shows check_failed and cannot be clicked.
        AppHost.stop();
        AboutActivity about = openFromDrawer(main, R.id.nav_about);
        AppHost.waitFor(() -> text(about, R.id.textNewVersion).equals(about.getString(R.string.check_failed)));
        assertFalse(about.findViewById(R.id.layoutUpdate).isClickable());
    }

    @Test
    public void logShowsThisRunByDateAndFifteenDaysOnRequest() throws Exception {
        MainActivity main = mainScreen("5.6.18");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        long day = 24L * 3600 * 1000;
        // Two lines are put in front of the existing log file, one 3 days old and one 30 days old,
        // in the format the log viewer parses.
        String recent = format.format(new Date(System.currentTimeMillis() - 3 * day)) + " [WARN] link slow";
        String old = format.format(new Date(System.currentTimeMillis() - 30 * day)) + " [INFO] long ago";
        File file = new File(LogUtil.getLogName());
        List<String> lines = new ArrayList<>();
        lines.add(old);
        lines.add(recent);
        lines.addAll(Files.readAllLines(file.toPath()));
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        LogUtil.w(" ");
        LogUtil.e("link lost");

        LogActivity log = openFromDrawer(main, R.id.nav_log);
        ListView list = log.findViewById(R.id.listView_list);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(new Date());
        // Row 0 is a date header for today and row 1 is the error, drawn in 0xFFFF5555; the
        // 3-day-old line is not in the default view.
        assertEquals(today, rowText(list, 0, R.id.logDate));
        TextView lost = row(list, 1).findViewById(R.id.log_text);
        assertEquals("link lost", lost.getText().toString());
        assertEquals(0xFFFF5555, lost.getCurrentTextColor());
        assertFalse(rows(list).contains("link slow"));

        // After viewAll the button is disabled. The 3-day-old line is inside the longer window and
        // the 30-day-old one is still outside it.
        click(log, R.id.viewAll);
        assertFalse(log.findViewById(R.id.viewAll).isEnabled());
        List<String> all = rows(list);
        assertTrue(all.contains("link slow"));
        assertFalse(all.contains("long ago"));
    }

    private static View row(ListView list, int position) {
        // Passing null for the recycled view makes the adapter build a new row, so rows can be
        // read without laying out the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = row(list, i).findViewById(R.id.log_text);
            // Date header rows have no log_text view, so their date text is used in its place.
            texts.add(text == null ? rowText(list, i, R.id.logDate) : text.getText().toString());
        }
        return texts;
    }

    @Test
    public void passwordIsChangedFromSettingsAndUsedForTheNextLogin() throws Exception {
        MainActivity main = mainScreen("5.6.18");
        SettingTotalActivity settings = openFromDrawer(main, R.id.nav_setting);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.changePassword).getVisibility());
        click(settings, R.id.changePassword);
        ChangePasswordActivity change = AppHost.follow(settings);
        // Saving with empty fields asks for the old password; a mismatched confirmation is caught
        // next; a wrong old password is refused by the stub with 1201.
        click(change, R.id.buttonSave);
        assertEquals(change.getString(R.string.require_old_password), prompt(change));
        type(change, R.id.editOldPassword, "wrong");
        type(change, R.id.editNewPassword, "NewPassw0rd");
        type(change, R.id.editConfirmPassword, "NewPassw0rd!");
        click(change, R.id.buttonSave);
        assertEquals(change.getString(R.string.password_not_match), prompt(change));
        type(change, R.id.editConfirmPassword, "NewPassw0rd");
        click(change, R.id.buttonSave);
        AppHost.waitFor(() -> prompt(change).equals("1201 The old password is wrong"));

        type(change, R.id.editOldPassword, OrchestratorStub.PASSWORD);
        click(change, R.id.buttonSave);
        // Confirming the change goes back through the main screen to the login screen, where the
        // password field is already visible and only the new password works.
        click(Screens.dialog(ChangePassDialog.class), R.id.btn_change_pass_sure);
        MainActivity relogin = AppHost.follow(change);
        LoginActivity login = AppHost.follow(relogin);
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        assertTrue(Screens.logIn(login, "alice", "NewPassw0rd") instanceof MainActivity);
    }
}
