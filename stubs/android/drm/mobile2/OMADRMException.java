// Stand-in for the phone's OMA DRM framework extension (no registry serves it): the error of its agent's calls.
package android.drm.mobile2;

public class OMADRMException extends Exception {

    public OMADRMException(String message) {
        super(message);
    }
}
