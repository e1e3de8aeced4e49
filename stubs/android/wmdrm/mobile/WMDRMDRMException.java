// Stand-in for the phone's WMDRM framework extension (no registry serves it): the error of its agent's calls.
package android.wmdrm.mobile;

public class WMDRMDRMException extends Exception {

    public WMDRMDRMException(String message) {
        super(message);
    }
}
