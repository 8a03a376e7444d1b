/*
 * Appends timestamped issue lines to a text file in the external storage root. If the write fails,
 * the failure goes to the debug log instead.
 */
package nl.renlaza.appforcer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public final class IssueLogger {
    private final static String TAG = "AppForcerIssueLogger";

    // Written beside appforcerconfig.xml / appforcerconfig.txt.
    private final static String LOGFILENAME = "appforcerissues.txt";

    /**
     * The method is synchronized on the class, so lines from concurrent callers can't interleave.
     * The file is reopened for each call.
     */
    public static synchronized void writeToFile(String issue) {
        File file = new File(Environment.getExternalStorageDirectory(), LOGFILENAME);

        try {
            // The second argument, true, opens the file in append mode, so earlier issues are
            // kept.
            FileWriter writer = new FileWriter(file, true);
            writer.write(new Date() + " " + issue + "\n");
            writer.close();
        } catch (IOException e) {
            Log.d(TAG, "Failed to write the issue log: " + e);
        }
    }
}
