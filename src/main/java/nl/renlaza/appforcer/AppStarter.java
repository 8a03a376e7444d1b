/*
 * Launches the package that ConfigLoader.GetBundleId names, from a running service. When that
 * package has no launch intent, it logs issue code A and does nothing else.
 */
package nl.renlaza.appforcer;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

public final class AppStarter {
    private final static String TAG = "AppForcerStarter";

    public static void StartApp(Service service) {
        String bundleId = ConfigLoader.GetBundleId();
        Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(bundleId);

        if (launchIntent == null) {
            IssueLogger.writeToFile("A No launch activity found for " + bundleId);
            return;
        }

        Log.d(TAG, "Starting " + bundleId);
        // A service has no task of its own, so Android requires a new task when an activity is
        // started from it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(launchIntent);
    }
}
