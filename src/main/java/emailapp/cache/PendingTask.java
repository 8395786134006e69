/*
 * Holds one queued request: its key, payload, response handler and result callback, stamped with
 * its creation time from System.currentTimeMillis.
 */
package emailapp.cache;

final class PendingTask {

    emailapp.transfer.ResultCallback callback;
    emailapp.transfer.ResponseHandler handler;
    Object payload;
    final String key;
    long createdAt;

    PendingTask(final String key, final int unused, final Object payload,
            final emailapp.transfer.ResponseHandler handler,
            final emailapp.transfer.ResultCallback callback) {
        this.createdAt = System.currentTimeMillis();
        this.key = key;
        this.payload = payload;
        this.handler = handler;
        this.callback = callback;
    }
}
