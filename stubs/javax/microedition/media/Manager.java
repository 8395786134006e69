// Stand-in for the phone's media manager (JSR-135), for running in MicroEmulator: it takes the
// place of MicroEmulator's Manager, whose createPlayer(String) always returns null, so that the
// camera locator "capture://..." gets a player (CameraPlayer, a stand-in camera). Any other
// locator still gets null, as under MicroEmulator. Only the member the code calls.
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CameraPlayer();
        }
        return null;
    }
}
