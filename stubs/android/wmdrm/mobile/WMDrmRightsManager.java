// Stand-in for the phone's WMDRM agent (a framework extension that no registry serves):
// it logs what it is given.
package android.wmdrm.mobile;

import android.util.Log;

public class WMDrmRightsManager {
    private static final String TAG = "WMDrmRightsManager";

    private static final WMDrmRightsManager sInstance = new WMDrmRightsManager();

    public static WMDrmRightsManager getDefaultInstance() {
        return sInstance;
    }

    public void createHDSAndCerts() throws WMDRMDRMException {
        Log.i(TAG, "createHDSAndCerts");
    }

    public void setWMDrmSecureClock(long seconds) throws WMDRMDRMException {
        Log.i(TAG, "setWMDrmSecureClock " + seconds);
    }

    public void updateWMDrmSecureClock(long before, long now) throws WMDRMDRMException {
        Log.i(TAG, "updateWMDrmSecureClock " + before + " " + now);
    }
}
