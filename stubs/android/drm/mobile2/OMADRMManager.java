// Stand-in for the phone's OMA DRM agent (a framework extension that no registry serves):
// it logs the secure clock it is given and reads the content type of an OMA DRM version 1 DCF file.
package android.drm.mobile2;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class OMADRMManager {
    private static final String TAG = "OMADRMManager";

    private static final OMADRMManager sInstance = new OMADRMManager();

    public static OMADRMManager getInstance() {
        return sInstance;
    }

    public void setSecureClock(int year, int month, int day, int hour, int minute, int second)
            throws OMADRMException {
        Log.i(TAG, String.format("setSecureClock %04d-%02d-%02d %02d:%02d:%02d",
                year, month, day, hour, minute, second));
    }

    public void updateSecureClock(long beforeSeconds, long nowSeconds) throws OMADRMException {
        Log.i(TAG, "updateSecureClock " + beforeSeconds + " " + nowSeconds);
    }

    /**
     * A version 1 DCF starts with its version byte (1), the length of the content type,
     * the length of the content URI, then the content type and the content URI.
     */
    public String getMimeType(String path) throws IOException, OMADRMException {
        byte[] header;
        try (FileInputStream in = new FileInputStream(path)) {
            header = in.readNBytes(3 + 255 + 255);
        }
        int typeLength = header.length < 3 ? 0 : header[1] & 0xff;
        if (typeLength == 0 || header[0] != 1 || header.length < 3 + typeLength + (header[2] & 0xff)) {
            throw new OMADRMException(path + " is not an OMA DRM version 1 DCF file");
        }
        return new String(header, 3, typeLength, StandardCharsets.US_ASCII);
    }
}
