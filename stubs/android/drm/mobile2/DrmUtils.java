// Stand-in for the phone's OMA DRM framework extension (no registry serves it): the DRM folders
// belong to the phone, so this only logs the folder and writes nothing on this machine.
package android.drm.mobile2;

import android.util.Log;

public class DrmUtils {

    public static void createDir(String path) {
        Log.i("DrmUtils", "createDir " + path);
    }
}
