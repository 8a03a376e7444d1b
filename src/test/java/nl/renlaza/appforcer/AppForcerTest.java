/*
 * Robolectric tests drive the launcher activity, the AppMonitor polling service, config loading,
 * forcing of the configured package, the tounity and fromunity broadcasts, and the volume toggle.
 * AsyncTask work runs on a thread pool owned by the test. Each poll is observed through the state
 * broadcast it sends, which a receiver collects in order. Helpers put config files and usage stats
 * in the shadow storage and UsageStatsManager. tearDown resets static fields so one test's state
 * can't leak into the next.
 */
package nl.renlaza.appforcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppForcerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A cached pool gives each task its own thread, so no task has to queue behind a long-running
     * one.
     */
    private final ExecutorService pollers = Executors.newCachedThreadPool();
    /**
     * This holds the text extra of each tounity broadcast, in arrival order. The receiver runs on
     * the main looper, so entries appear only when polls() idles it.
     */
    private final List<String> toUnity = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        // AsyncTasks run on the pool instead of Robolectric's default executor, so they really run
        // in the background while the test sleeps.
        ShadowPausedAsyncTask.overrideExecutor(pollers);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toUnity.add(intent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }, new IntentFilter("nl.renlaza.appforcer.tounity"));
    }

    @After
    public void tearDown() throws Exception {
        pollers.shutdownNow();
        // The test fails if a poller thread ignores interruption and is still running after five
        // seconds.
        assertTrue(pollers.awaitTermination(5, TimeUnit.SECONDS));
        // Static fields outlive a single test in the same JVM. The forcing flags, the exception
        // list and the volume event log are therefore reset here.
        AppForcer.shouldWaitBeforeForcing = false;
        ReflectionHelpers.setStaticField(AppForcer.class, "pauseForcing", false);
        ReflectionHelpers.setStaticField(ConfigLoader.class, "exceptionPackages", null);
        ReflectionHelpers.setStaticField(VolumeChangeReceiver.class, "eventLog", null);
    }

    // Waits until the poller has broadcast its state n more times.
    private void polls(int n) throws InterruptedException {
        // Counting from the current size means earlier broadcasts don't satisfy the wait. The
        // deadline allows three seconds per expected poll; for example, polls(2) gives up after
        // six seconds.
        int target = toUnity.size() + n;
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3L * n); toUnity.size() < target; ) {
            assertTrue("poller stopped", System.nanoTime() < end);
            Thread.sleep(20);
            // Broadcasts sent from the background thread queue on the main looper. Idling the
            // looper delivers them to the receiver that fills toUnity.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startPoller() {
        // The arguments are no flags and start id 1, the values a first start passes to
        // onStartCommand.
        Robolectric.buildService(AppMonitor.class, new Intent("startservice")).create().startCommand(0, 1);
    }

    /**
     * The counter rises with each call, so every topApp call records a package that is newer than
     * any added before it.
     */
    private long lastUsed = 1;

    private void topApp(String packageName) {
        // The range from 0 to Long.MAX_VALUE puts these stats inside any query window.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(lastUsed++).build());
    }

    private static void writeConfig(String name, String text) throws Exception {
        // Files are written to the shadow external storage root, the same directory IssueLogger
        // writes to.
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), text.getBytes());
    }

    private static String issueLog() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "appforcerissues.txt");
        // Returns an empty string when nothing was logged yet, so contains() checks fail instead
        // of throwing.
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    @Test
    public void launcherStartsForegroundServiceThatPolls() throws Exception {
        // setup() runs onCreate, which only records the service start. The service is then built
        // by hand from that same intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("startservice", started.getAction());

        AppMonitor monitor = Robolectric.buildService(AppMonitor.class, started).create().startCommand(0, 1).get();

        // The service is expected to run in the foreground, with an ongoing notification whose
        // content intent reopens MainActivity.
        Notification notification = shadowOf(monitor).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Sample App Forcer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_stat_simple, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Robolectric grants no permissions here. By the second poll the test expects issue codes
        // B and C to be logged, and the first broadcast to read enabled.
        polls(2);
        assertEquals("enabled", toUnity.get(0));
        assertTrue(issueLog().contains("B Permission for PACKAGE_USAGE_STATS is missing"));
        assertTrue(issueLog().contains("C Permission for READ_EXTERNAL_STORAGE is missing"));
    }

    @Test
    public void configIsReadFromXmlThenTxtElseDefault() throws Exception {
        // With no config files, the default package is returned and code D is logged for the
        // missing txt file.
        assertEquals("nl.renlaza.eventapp.android", ConfigLoader.ReloadConfigFile());
        assertTrue(issueLog().contains("D Failed to read/write appforcerconfig.txt"));

        // Only the first line of the txt file is used.
        writeConfig("appforcerconfig.txt", "com.txt\nignored\n");
        assertEquals("com.txt", ConfigLoader.ReloadConfigFile());

        // The xml file wins over the txt file that still exists, and each exception element adds
        // one package.
        writeConfig("appforcerconfig.xml", "<config><force>com.forced</force>"
                + "<exception>com.ex1</exception><exception>com.ex2</exception></config>");
        assertEquals("com.forced", ConfigLoader.ReloadConfigFile());
        assertTrue(ConfigLoader.topAppHasExtraException("com.ex1"));
        assertTrue(ConfigLoader.topAppHasExtraException("com.ex2"));
        assertFalse(ConfigLoader.topAppHasExtraException("com.other"));

        // The unclosed force element makes the xml malformed, which is logged as code E.
        writeConfig("appforcerconfig.xml", "<config><force>com.broken</config>");
        ConfigLoader.ReloadConfigFile();
        assertTrue(issueLog().contains("E Failed to parse appforcerconfig.xml"));
    }

    @Test
    public void otherTopAppGetsForcedAppStartedAfterTwoPolls() throws Exception {
        writeConfig("appforcerconfig.txt", "com.forced");
        ComponentName launcher = new ComponentName("com.forced", "com.forced.Main");
        // Registering a MAIN/LAUNCHER activity makes getLaunchIntentForPackage return an intent
        // for com.forced.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        topApp("com.other");

        startPoller();
        polls(1);
        // After only one poll with the other app on top, nothing should have started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        polls(2);
        // Within two more polls, the forced app's launcher is expected to start with the new-task
        // flag that AppStarter adds.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        polls(2);
        // No repeat start is expected over the next two polls, even though the usage stats still
        // show the other app on top.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedInstallerAndExceptionAppsAreLeftAlone() throws Exception {
        // No launch activity is registered for com.forced here, so any forcing attempt logs code
        // A, which makes that line the probe.
        writeConfig("appforcerconfig.xml", "<config><force>com.forced</force><exception>com.ex</exception></config>");
        startPoller();
        // The forced app, the package installer and an exception package each stay on top for two
        // polls without triggering forcing.
        for (String packageName : new String[] {"com.forced", "com.android.packageinstaller", "com.ex"}) {
            topApp(packageName);
            polls(2);
        }
        assertFalse(issueLog().contains("A "));

        topApp("com.other");
        // Three polls with an unlisted app on top are enough for a forcing attempt, which then
        // fails and logs code A.
        polls(3);
        assertTrue(issueLog().contains("A No launch activity found for com.forced"));
    }

    @Test
    public void unityReqToggleDisablesForcingAndReloadsConfig() throws Exception {
        startPoller();
        polls(1);
        // An unrecognised text is sent first and is expected to change nothing.
        Intent hello = new Intent("nl.renlaza.appforcer.fromunity").putExtra(Intent.EXTRA_TEXT, "hello");
        app.sendBroadcast(hello);
        // The config is rewritten before req_toggle, so the later GetBundleId check shows that the
        // toggle reloaded it.
        writeConfig("appforcerconfig.txt", "com.txt");
        app.sendBroadcast(new Intent(hello).putExtra(Intent.EXTRA_TEXT, "req_toggle"));
        polls(3);
        // The first poll broadcasts enabled and the next three broadcast disabled. With forcing
        // off, no code A is logged.
        assertEquals(Arrays.asList("enabled", "disabled", "disabled", "disabled"), toUnity);
        assertEquals("com.txt", ConfigLoader.GetBundleId());
        assertFalse(issueLog().contains("A "));
    }

    private void changeVolume(int times) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int i = 0; i < times; i++) {
            // Switching between 5 and 6 makes every set a real change. The broadcast is then sent
            // by hand and delivered by idling the main looper.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5 ? 6 : 5, 0);
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fiveVolumeChangesWithinThreeSecondsToggleForcing() throws Exception {
        startPoller();
        polls(1);
        // Four changes don't toggle anything, but a fifth within three seconds turns forcing off.
        changeVolume(4);
        polls(1);
        assertEquals("enabled", toUnity.get(toUnity.size() - 1));
        changeVolume(1);
        polls(2);
        assertEquals("disabled", toUnity.get(toUnity.size() - 1));

        changeVolume(4);
        // The 3.1-second sleep spreads the next five changes over more than three seconds, so the
        // state stays disabled.
        Thread.sleep(3100);
        changeVolume(1);
        polls(2);
        assertEquals("disabled", toUnity.get(toUnity.size() - 1));
    }
}
