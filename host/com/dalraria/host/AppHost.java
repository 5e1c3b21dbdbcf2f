package com.dalraria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dalraria.service.RttService;
import com.dalraria.util.HttpClient;
import com.dalraria.util.NetworkCheckUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import dns.DnsStub;
import orchestrator.OrchestratorStub;

/**
 * The host's part of running the app under Robolectric, as a phone's system would do it: points
 * the app at the orchestrator stand-in, builds the activities the app starts and lets the main
 * thread run while the app waits for answers.
 */
public class AppHost {
    /**
     * Static so that stop() can end whatever the last startOrchestrator started; stopOrchestrator
     * sets both back to null once they are stopped.
     */
    private static OrchestratorStub orchestrator;
    private static DnsStub dns;
    /**
     * Every controller that open built, kept so closeScreens can destroy the screens that are
     * still alive at the end of a run.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /**
     * Starts a fresh orchestrator stand-in and points the app's domain authorization server and
     * its network check at it; starts the network's DNS server stand-in on 127.0.0.1 port 53.
     */
    public static OrchestratorStub startOrchestrator(String newestVersion, String minVersion) throws IOException {
        stopOrchestrator();
        orchestrator = OrchestratorStub.start(newestVersion, minVersion);
        dns = DnsStub.start("127.0.0.1", 53);
        System.setProperty(HttpClient.ASSIGN_SERVER_SETTING, orchestrator.baseUrl());
        System.setProperty(HttpClient.BACKUP_ASSIGN_SERVER_SETTING, orchestrator.baseUrl());
        System.setProperty(NetworkCheckUtil.PING_TARGETS_SETTING, "127.0.0.1");
        System.setProperty(NetworkCheckUtil.TCP_TARGETS_SETTING, orchestrator.baseUrl());
        return orchestrator;
    }

    /**
     * Ends a run: closes the screens (and with them a connection), tells a running agent to quit
     * and stops the orchestrator and DNS stand-ins.
     */
    public static void stop() throws IOException, InterruptedException {
        closeScreens();
        stopAgent();
        stopOrchestrator();
    }

    private static void stopOrchestrator() {
        if (orchestrator != null) {
            orchestrator.stop();
            orchestrator = null;
        }
        if (dns != null) {
            dns.stop();
            dns = null;
        }
    }

    /**
     * Runs the main thread, its clock keeping pace with real time, until the condition holds, for
     * at most 30 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 30-second limit is measured on the wall clock, not on the main looper's clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Sleeping 10 ms of real time and then advancing the looper by 10 ms keeps the
                // main thread's clock in step with the background threads that are waiting for
                // answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt this returns with the flag set, without the condition holding.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The final idle runs what is already due, such as callbacks posted by whatever made the
        // condition true; waitFor(() -> true) therefore only does this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity the app asked for, or null.
     */
    public static Intent nextStarted(Activity from) {
        // Each call takes the intent off the queue, so a second call returns the next one or null.
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Waits until the app starts one of its own activities, then builds and shows it; requests for
     * the system's screens (VPN consent, browser) on the way are passed over.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        final Intent[] next = new Intent[1];
        // Every poll takes one started intent. Intents without a component, such as the VPN
        // consent request or the browser, are dropped for good, so grantVpn must wait on an
        // activity that follow is not polling.
        waitFor(() -> (next[0] = nextStarted(from)) != null && next[0].getComponent() != null);
        try {
            // The class comes from the intent's component; the cast is not checked, so T is
            // whatever the caller expects.
            return open((Class<T>) Class.forName(next[0].getComponent().getClassName()), next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds and shows a screen of the app, as the system does for the intent that names it.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // launch would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /**
     * Closes every screen follow opened, as the system does when the app's task goes away; a
     * main screen's connection is ended with it.
     */
    private static void closeScreens() {
        for (ActivityController<?> controller : OPENED) {
            // Screens the app already finished and destroyed are skipped, so each one is destroyed
            // only once.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        OPENED.clear();
    }

    /**
     * A phone has a browser: one that opens http addresses.
     */
    public static void installBrowser() {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = "org.example.browser";
        activity.name = "org.example.browser.Browse";
        activity.nonLocalizedLabel = "Browser";
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = activity.packageName;
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity;
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.setData(Uri.parse("http://"));
        // Without a matching resolve entry, an ACTION_VIEW request for an http address finds no
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, info);
    }

    /**
     * Puts the agent stand-ins where the app looks for its native programs: a lib folder of the
     * app's own, named as the app's native library folder.
     */
    public static File installAgent() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // A folder inside the app's data dir, so the copies can be marked executable and run.
        File lib = new File(app.getDataDir(), "lib");
        lib.mkdirs();
        for (String name : new String[]{"dp", "dispatch"}) {
            // Each file is named lib<name>.so: "dp" becomes libdp.so and "dispatch" becomes
            // libdispatch.so.
            File target = new File(lib, "lib" + name + ".so");
            // The source path is relative to the working directory; REPLACE_EXISTING lets a second
            // install overwrite the first.
            Files.copy(new File("stubs/agent/assets", name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The app starts these files as programs, so they need the executable bit.
            target.setExecutable(true);
        }
        // Set only after both copies are in place, so the app never sees a half-filled folder.
        app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        return lib;
    }

    /**
     * Tells an agent stand-in that may still run to quit, as the app does on a disconnect.
     */
    private static void stopAgent() throws IOException, InterruptedException {
        String lib = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
        // A null folder or a missing libdp.so means no agent was installed, and there is nothing
        // to tell.
        if (lib != null && new File(lib, "libdp.so").exists()) {
            // Blocks until the quit command itself exits.
            new ProcessBuilder(lib + "/libdp.so", "-D", "quit").start().waitFor();
        }
    }

    /**
     * What the agent stand-in and the dump tool recorded so far.
     */
    public static List<String> agentLog() throws IOException {
        File log = new File(RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir, "agent.log");
        // Returns an empty list when the agent never wrote a log.
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
    }

    /**
     * Creates the VPN service and hands its binder to whoever binds to it, as the system would.
     */
    public static RttService startVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create() runs; the service is never started through startService.
        RttService service = Robolectric.buildService(RttService.class).create().get();
        // Any bindService call for this component then connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RttService.class),
                service.onBind(new Intent(app, RttService.class)));
        return service;
    }

    /**
     * The user's consent to the VPN: answers the activity's request for the system's consent
     * screen with RESULT_OK. As on a phone, the consent is then held: {@code VpnService.prepare}
     * returns null until Robolectric resets it before the next test.
     */
    public static void grantVpn(Activity activity) {
        final Intent[] consent = new Intent[1];
        // Waits for a request without a component, which is the system's consent screen; a request
        // with a component that arrives first is taken off the queue and lost.
        waitFor(() -> (consent[0] = nextStarted(activity)) != null && consent[0].getComponent() == null);
        // Set before the result is delivered, so that when the activity checks prepare again it
        // already gets null.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent[0], Activity.RESULT_OK, null);
    }

    /**
     * The DNS servers of the active network.
     */
    public static void setDnsServers(String... servers) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = new LinkProperties();
        List<InetAddress> addresses = new ArrayList<>();
        for (String server : servers) {
            // Address literals are parsed without a lookup; a host name here would be looked up.
            addresses.add(InetAddress.getByName(server));
        }
        properties.setDnsServers(addresses);
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the laid-out size of the window; before layout the width or height is 0 and
        // createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // file must have a parent folder; a bare file name makes getParentFile return null.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
