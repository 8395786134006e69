package emailapp.transfer;

import emailapp.message.BaseMessage;

/**
 * Receives the outcome of a queued request.
 */
public interface ResponseHandler {
    void onComplete(int code, String text, BaseMessage message, Object tag, RequestInfo request);
}
