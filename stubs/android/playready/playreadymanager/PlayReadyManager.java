// Stand-in for the phone's PlayReady agent (a framework extension that no registry serves):
// it logs what it is given and reports success.
package android.playready.playreadymanager;

import android.util.Log;

public class PlayReadyManager {
    private static final String TAG = "PlayReadyManager";

    public boolean createHDSAndCerts() {
        Log.i(TAG, "createHDSAndCerts");
        return true;
    }

    public boolean setSecureClockFromNitz(int year, int month, int day, int hour, int minute, int second) {
        Log.i(TAG, String.format("setSecureClockFromNitz %04d-%02d-%02d %02d:%02d:%02d",
                year, month, day, hour, minute, second));
        return true;
    }

    public boolean updateSecureClock(long before, long now) {
        Log.i(TAG, "updateSecureClock " + before + " " + now);
        return true;
    }
}
