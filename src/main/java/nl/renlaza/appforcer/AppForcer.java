/*
 * Keeps one configured package in the foreground by polling on a background thread. doInBackground
 * registers a receiver for toggle requests. Then, once per pollingRateInMs, it reads the most
 * recent app from usage stats, broadcasts whether forcing is paused, and passes the last known top
 * app to StartVRAppOrMoveToFront, which launches the target through AppStarter. ToggleForcing
 * flips the static pauseForcing flag, which VolumeChangeReceiver and the broadcast receiver also
 * use. After a launch, shouldWaitBeforeForcing and timeToWaitBeforeStartForcing suspend forcing
 * for a grace period that is counted down after each sleep.
 */
package nl.renlaza.appforcer;

import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppForcer extends AsyncTask<Service, Integer, Integer> {
    private static final String TAG = "AppForcerPoller";
    private static final String INTENTTOUNITY = "nl.renlaza.appforcer.tounity";
    private static final String INTENTFROMUNITY = "nl.renlaza.appforcer.fromunity";

    /**
     * Set after each launch and cleared by the loop once timeToWaitBeforeStartForcing, in
     * milliseconds, reaches zero; while it is set, no forcing is attempted.
     */
    static public boolean shouldWaitBeforeForcing = false;
    static public float timeToWaitBeforeStartForcing = 0;
    /**
     * Records whether the previous call wanted to force, so a launch needs two calls in a row that
     * both want it.
     */
    private boolean wantedToForceLastFrame = false;
    private static volatile boolean pauseForcing = false;
    String lastKnownTopApp;
    int pollingRateInMs = 1000;

    Service service;

    /**
     * Reloads the config so an edited target package takes effect, inverts pauseForcing, and plays
     * the close sound when pausing or the open sound when resuming.
     */
    public static final void ToggleForcing(Context context) {
        ConfigLoader.ReloadConfigFile();

        pauseForcing = !pauseForcing;

        MediaPlayer mp;

        if(pauseForcing){
            mp = MediaPlayer.create(context, R.raw.confirmclose);
        }else{
            mp = MediaPlayer.create(context, R.raw.confirmopen);
        }

        // MediaPlayer.create returns null when the sound cannot be prepared; otherwise the player
        // releases itself once playback completes.
        if(mp != null) {
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }
    }

    @Override
    protected Integer doInBackground(Service... params){
        Log.d(TAG, "Starting app forcer.");

        // Loads the target package and exceptions before the first poll, since
        // StartVRAppOrMoveToFront compares against them.
        ConfigLoader.ReloadConfigFile();

        Looper.prepare();

        service = params[0];

        lastKnownTopApp = "";
        // Each run starts unpaused, even if an earlier task left forcing paused.
        pauseForcing = false;

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(INTENTFROMUNITY)){
                    String receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if(receivedText != null){
                        Log.d(TAG, "Received message from Unity: '" + receivedText + "'.");

                        // Only the exact text "req_toggle" acts; any other text is just logged.
                        if(receivedText.equals("req_toggle")){
                            ToggleForcing(context);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENTFROMUNITY);

        service.registerReceiver(receiver, filter);

        do {
            String topApp = GetTopApp();

            // GetTopApp returns an empty string when nothing was used in its ten-second window, so
            // the last non-empty result is kept and forcing continues while the device is idle.
            if(!topApp.equals("")){
                lastKnownTopApp = topApp;
            }

            // The paused state is broadcast on every poll, not only when it changes.
            if(pauseForcing)
            {
                SendMessageToUnity("disabled");
            }else{
                SendMessageToUnity("enabled");
            }

            if(pauseForcing == false && shouldWaitBeforeForcing == false){
                StartVRAppOrMoveToFront(lastKnownTopApp);
            }

            try {
                Thread.sleep(pollingRateInMs);

                // With 5000 ms set after a launch and 1000 ms polling, the value drops to 4000,
                // 3000, 2000, 1000 and 0, so forcing resumes after five sleeps.
                if(shouldWaitBeforeForcing){
                    timeToWaitBeforeStartForcing -= pollingRateInMs;

                    if(timeToWaitBeforeStartForcing <= 0){
                        shouldWaitBeforeForcing = false;
                    }
                }
            } catch (InterruptedException e) {
                // Interruption ends the task with a null result; cancellation ends it with 0 after
                // the current iteration finishes.
                IssueLogger.writeToFile("G The thread has been interrupted: " + e.toString());
                return null;
            }
        } while (!isCancelled());

        return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Integer result) {
    }

    /**
     * Launches the target only when the top app is not the target, not one of two fixed system
     * packages and not a configured exception, and the previous call also wanted to force. For
     * example, if an unrelated app is on top at poll 1 and still on top at poll 2, the launch
     * happens at poll 2. A launch starts the 5000 ms wait. This method is not called during the
     * wait, so if the target is still not on top when the wait ends, the launch repeats at once.
     */
    private void StartVRAppOrMoveToFront(String topApp)
    {
        // Don't start the app when Android has permissions up or the Oculus is dashboard is up.
        boolean wantToForce = true;
        if(topApp.equals(ConfigLoader.GetBundleId()) ||
                topApp.equals("com.android.packageinstaller") ||
                topApp.equals("com.oculus.os.clearactivity")){
            wantToForce = false;
        }

        boolean hasExtraExceptions = ConfigLoader.topAppHasExtraException(topApp);

        if(wantToForce && !hasExtraExceptions && wantedToForceLastFrame){
            Log.d(TAG, "Forcing " + ConfigLoader.GetBundleId() + " App, old app was " + topApp);
            AppStarter.StartApp(service);
            shouldWaitBeforeForcing = true;
            timeToWaitBeforeStartForcing = 5000.0f;
        }

        wantedToForceLastFrame = wantToForce;
    }

    /**
     * Queries daily-interval stats covering the last ten seconds and returns the package with the
     * newest last-use time. The TreeMap orders entries by timestamp, so lastKey is the most
     * recent; when two entries share a timestamp, the later one in the list replaces the earlier.
     * Returns an empty string below Lollipop or when no entries were found.
     */
    private String GetTopApp(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager =
                    (UsageStatsManager) service.getSystemService("usagestats");
            long time = System.currentTimeMillis();
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
            Log.d(TAG, "Usage Stats : " + stats.size());

            if (stats != null) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    String topApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    Log.d(TAG, "Top app : " + topApp);

                    return topApp;
                }
            }
        }

        return "";
    }

    private void SendMessageToUnity(String message) {
        Intent sendIntent = new Intent();
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped packages get the broadcast too.
        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES|
                Intent.FLAG_FROM_BACKGROUND|
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        sendIntent.setAction(INTENTTOUNITY);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        service.sendBroadcast(sendIntent);

        Log.d(TAG, "Send message to Unity: " + message);
    }
}
