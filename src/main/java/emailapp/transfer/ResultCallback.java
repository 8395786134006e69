package emailapp.transfer;

import emailapp.message.BaseMessage;

/**
 * Receives progress (percent) of a request under its label.
 */
public interface ResultCallback {
    void deliver(String label, int percent, BaseMessage payload, Object tag, boolean first);
}
