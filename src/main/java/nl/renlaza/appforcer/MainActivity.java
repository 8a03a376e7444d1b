/*
 * Starts the AppMonitor service with the action "startservice" when created; the activity sets no
 * layout of its own.
 */
package nl.renlaza.appforcer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = new Intent(this, AppMonitor.class);
        startIntent.setAction("startservice");
        startService(startIntent);
    }
}
