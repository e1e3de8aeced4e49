// Stand-in for the phone's media framework extension isAnyDrmVideoPlaying(). Robolectric loads it
// from the classpath, outside its sandbox (see DrmTestRunner), so it imports no android class.
package android.media;

public class MediaPlayer {

    public boolean isAnyDrmVideoPlaying() {
        System.out.println("MediaPlayer: asked whether any DRM video is playing: no");
        return false;
    }
}
