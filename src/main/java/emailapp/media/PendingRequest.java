/*
 * Records one sent request: its id, slot number, listener and flag.
 */
package emailapp.media;

public final class PendingRequest {

    public int		option;
    public int		requestId;
    public int		slot;
    public ResultListener	callback;

    PendingRequest(CameraController controller) {
    }
}
