/*
 * Detects a quick up-and-down pattern on the music volume and uses it to toggle forcing. Each
 * volume-change broadcast appends the current STREAM_MUSIC level, with a timestamp, to a static
 * log capped at MAX_LOG_LENGTH entries. CheckEventLogForCombo looks for four alternating changes
 * within COMBO_TIMER_MS. On a match, the log is cleared and AppForcer.ToggleForcing is called.
 */
package nl.renlaza.appforcer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.util.Pair;

import java.util.Date;
import java.util.LinkedList;

public class VolumeChangeReceiver extends BroadcastReceiver {

    private final static String TAG = "VolumeChangeRec";

    // Max values for user combination
    private final static int MAX_LOG_LENGTH = 20;
    /**
     * Five log entries, meaning four alternating volume steps, make a combo.
     */
    private final static int UP_DOWN_COMBO_LENGTH = 5;
    private final static long COMBO_TIMER_MS = 3000;

    /**
     * Static, so every instance of this receiver shares one history.
     */
    private static LinkedList<Pair<Integer, Date>> eventLog;
    /**
     * prevVolume is only logged and plays no part in detecting the combo.
     */
    private static int prevVolume;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
            Log.d(TAG, "Received volume change.");

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int volume = am.getStreamVolume( AudioManager.STREAM_MUSIC );
            Log.d(TAG, "Old volume: " + prevVolume);
            Log.d(TAG, "New volume: " + volume);

            UpdateEventLog(volume);
            if(CheckEventLogForCombo()) {
                Log.d(TAG, "COMBO ACCEPTED");
                // Clearing the log stops the same entries from triggering another toggle on the
                // next broadcast.
                eventLog.clear();
                AppForcer.ToggleForcing(context);
            }

            // Update the new state to the previous state
            prevVolume = volume;
        }
    }

    private void UpdateEventLog(int newVolume){
        if(eventLog == null){
            eventLog = new LinkedList<>();
        }

        // Add a keychange
        eventLog.addLast(new Pair<>(newVolume, new Date()));

        // Cut away eventLog elements outside history
        if(eventLog.size() > MAX_LOG_LENGTH){
            // Drops the oldest entry once more than 20 are held, so the combo search never looks
            // at more than 20 entries.
            eventLog.removeFirst();
        }
    }

    /**
     * Tries each start entry that has at least four entries after it and walks forward counting
     * changes. The first change in either direction counts; after that, only a move opposite to
     * the last counted one counts, and same-direction moves are skipped without updating oldState.
     * For volumes 5,6,5,6,5, the count reaches four at the last entry, which matches if it is at
     * most 3000 ms after the first. If the four changes took longer, the next start entry is
     * tried.
     */
    private boolean CheckEventLogForCombo(){
        for(int start = 0; start < eventLog.size() && eventLog.size() - start >= UP_DOWN_COMBO_LENGTH; start++) {
            int startVolume = eventLog.get(start).first;
            int upDownEvents = 0;
            int oldState = startVolume;
            boolean newStateGoingUp = false;
            for (int j = start + 1; j < eventLog.size(); j++){
                int newState = eventLog.get(j).first;
                if(upDownEvents == 0 && newState != oldState ||
                        newStateGoingUp && newState > oldState ||
                        !newStateGoingUp && newState < oldState){
                    upDownEvents++;
                    // True means the last counted change went down, so the next change counted
                    // must go up.
                    newStateGoingUp = newState < oldState;
                    oldState = newState;
                }

                // The correct combination has been made
                if(upDownEvents >= UP_DOWN_COMBO_LENGTH - 1){
                    long diff = eventLog.get(j).second.getTime() - eventLog.get(start).second.getTime();

                    if(diff <= COMBO_TIMER_MS){
                        return true;
                    }else{
                        break;
                    }
                }
            }
        }

        return false;
    }
}
