/*
 * Holds everything needed to send a request later, once onResponse frees a slot.
 */
package emailapp.media;

public final class QueuedRequest {

    public int	  option;
    public boolean	  extended;
    public String	  path;
    public int	  start;
    public int	  end;
    public int	  requestId;
    public ResultListener	  callback;

    QueuedRequest(CameraController controller) {
    }
}
