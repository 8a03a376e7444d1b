/*
 * A foreground service that hosts the poller. onStartCommand logs any missing usage-stats or
 * storage permission. For an intent with action "startservice", it shows an ongoing notification
 * and launches an AppForcer task on the thread-pool executor, passing itself as the Service the
 * task queries and broadcasts through. START_STICKY asks the system to recreate the service after
 * it is killed.
 */
package nl.renlaza.appforcer;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class AppMonitor extends Service {

    private final static String TAG = "AppForcerService";

    public AppMonitor()
    {
        Log.d(TAG, "App forcer background service started.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The permission checks only record what is missing; the service carries on either way.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.PACKAGE_USAGE_STATS) != PackageManager.PERMISSION_GRANTED){
            IssueLogger.writeToFile("B Permission for PACKAGE_USAGE_STATS is missing");
            Log.d("AppForcerPoller", "Permission for PACKAGE_USAGE_STATS is missing");
        }
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            IssueLogger.writeToFile("C Permission for READ_EXTERNAL_STORAGE is missing");
            Log.d("AppForcerPoller", "Permission for READ_EXTERNAL_STORAGE is missing");
        }

        // A sticky restart delivers a null intent
        if (intent != null && "startservice".equals(intent.getAction())) {
            Log.d(TAG, "Received Start Foreground Intent ");
            StartServiceInForegroundWithNotication();
            // Each start intent with this action creates another AppForcer task.
            // THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks instead of queuing it behind
            // them on the default serial executor.
            AppForcer forcer = new AppForcer();
            forcer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
        return START_STICKY;
    }

    public void StartServiceInForegroundWithNotication() {
        // Tapping the notification opens MainActivity in a new task, clearing any existing task
        // for it.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // The large icon is decoded from the same drawable as the small icon and scaled to 128 by
        // 128 pixels.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_stat_simple);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Sample App Forcer")
                .setTicker("Sample App Forcer")
                .setSmallIcon(R.drawable.ic_stat_simple)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();

        // Promotes the service to the foreground under notification id 1, which lowers the chance
        // the system stops it while polling.
        startForeground(1, notification);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null refuses bind requests.
        Log.d(TAG, "onBind is not yet implemented.");

        return null;
    }
}
