package emailapp.transfer;

import java.util.Hashtable;

import emailapp.template.MessageTemplate;

/**
 * One queued request: what to send, where, and who hears the result.
 */
public final class RequestInfo {
    public MessageTemplate[] attachments;
    public ResponseHandler listener;
    public Object tag;
    public String url;
    public ResultCallback callback;
    public String contentType;
    // 3 sync send, 8 attachment fetch, 9 CDS bundle
    public short state;
    public short transport;
    public short timeoutA;
    public short timeoutB;
    public int retryCount;
    public boolean secure;
    public String token;
    public String clientCode;
    public boolean cached;
    public boolean aborted;
    public String label;
    public String body;
    public short type;
    public short priority;
    public String sessionId;
    public String host;
    public boolean usesOverride;
    public Hashtable headers;
    // 0 idle, 1 claimed, 2 cancelled or done
    public volatile int phase;
    // watchdog phase: 1 build, 2 send
    public int errorCode;
    public long startTime;
    public long endTime;

    public RequestInfo(MessageTemplate[] attachments, ResponseHandler listener, Object tag,
                       String url, ResultCallback callback, String contentType) {
        this.attachments = attachments;
        this.listener = listener;
        this.tag = tag;
        this.url = url;
        this.callback = callback;
        this.contentType = contentType;
    }

    public final void putHeader(String name, String value) {
        if (this.headers == null) {
            this.headers = new Hashtable();
        }
        this.headers.put(name, value);
    }

    public final short getTimeout(boolean first) {
        return first ? this.timeoutA : this.timeoutB;
    }

    /**
     * Returns the old phase; p is set only when the old phase was 0.
     */
    public final synchronized int claimPhase(int p) {
        int old = this.phase;
        if (old == 0) {
            this.phase = p;
        }
        return old;
    }
}
