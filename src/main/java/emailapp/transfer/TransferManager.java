/*
 * Queues request descriptors and sends them from background worker threads, either through an
 * HttpConnection or over a raw socket carrying hand-built HTTP/1.1 headers, while keeping up to
 * two labelled cookie tables in a persistent store. enqueue starts the workers and puts a
 * RequestInfo on requestQueue. processLoop takes the queue head, branches on request.state and
 * reports the outcome through notifyListener, where claimPhase lets each request be answered at
 * most once. monitorLoop watches the persistent worker's timestamp and restarts that worker when a
 * request runs too long. The connection, its streams, lastMode, lastUrl and the selected cookie
 * fields are instance state shared between calls, so resolveUrl must run before sendOverPlainHttp
 * or sendOverPersistentSocket.
 */
package emailapp.transfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

import emailapp.cache2.EntryStore;
import emailapp.transport.HttpTransport;
import emailapp.display.MailboxController;
import emailapp.message.BaseMessage;
import emailapp.sync2.SyncMessage;
import emailapp.multipart.MultipartReader;
import emailapp.prefs.MailDetails;
import emailapp.prefs.MailEntry;
import emailapp.sync.Attachment;
import emailapp.template.MessageTemplate;

/**
 * Network transport manager for HTTP/socket transfers.
 */
public final class TransferManager implements Runnable {
    /**
     * Static flag: start sets it false and stopTransfers sets it true; enqueue drops a request
     * while it is true.
     */
    private static boolean idle = true;
    /**
     * Worker started with type 1; stopTransfers cancels it and clears the field.
     */
    private ReplyTask plainWorker;
    /**
     * Worker started with type 2; enqueue wakes it, streamFile stamps its timestamp on every
     * chunk, and monitorLoop replaces it when that timestamp is too old.
     */
    private ReplyTask persistentWorker;
    /**
     * Pending RequestInfo objects, with the head being the one processed; additions and removals
     * go through queueLock.
     */
    private Vector requestQueue = null;
    /**
     * BaseMessage entries that monitorLoop removes one per pass.
     */
    private Vector taskQueue = null;
    /**
     * Transport used by the last resolveUrl call: 0 and 4 go through HttpConnection, 1 and 2
     * through a socket; closeQuietly and connection reuse both read it.
     */
    private short lastMode;
    /**
     * URL produced by the last resolveUrl call; a different URL on the next call closes the
     * current connection first.
     */
    private String lastUrl;
    /**
     * Shared connection and streams, set by openSocket or sendOverPlainHttp and reset to null by
     * closeConnection.
     */
    private Connection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    private emailapp.media.CameraController networkInfo = null;
    /**
     * Split once when the class loads and passed to valueForEnvironment to get the proxy address
     * for transport 2.
     */
    private static final String[] separators =
            emailapp.util.EmailUtils.splitSemicolons(";;;");
    /**
     * Guards the lazy creation of the shared codec so two threads cannot each build one.
     */
    private static Object compressorLock = new Object();
    /**
     * Shared compression codec, created on first use by sendRequest or sendWithRetries.
     */
    public static emailapp.protocol.WbxmlCodec codec;
    private static TransferManager instance;
    private ListenerRegistry host = null;
    /**
     * 0 while stopped and 1 after start; start returns at once when it is already 1.
     */
    private short state = 0;
    private Object queueLock = new Object();
    /**
     * Request being processed; monitorLoop reads it to choose a timeout, and cancelQueued and
     * stopTransfers use it to cancel in-flight work.
     */
    public RequestInfo currentRequest = null;
    private Thread thread = null;
    /**
     * Static guard that keeps the close in run from running twice at once.
     */
    private static boolean running = false;
    /**
     * Cache from "transport:address" keys to resolved URLs, filled by resolveAddress and never
     * cleared here.
     */
    private static Hashtable resolvedUrls = new Hashtable();
    /**
     * URL parts cached under the same keys as resolvedUrls, stored as copies.
     */
    private static Hashtable resolvedHeaders = new Hashtable();
    private static String cookieStoreName = "COOKF";
    /**
     * Set by updateCookieState and cleared by saveCookies, which writes to the store only while it
     * is set.
     */
    private boolean cookiesDirty;
    /**
     * Number learned from a server reply; stays null until then, and buildHeaders skips the value
     * "N_RECEIVED".
     */
    private static String msisdn = null;
    /**
     * Labels of the cookie tables, at most two; each index lines up with cookieValues, the marker
     * arrays and cookieEnabled.
     */
    private static String[] cookieNames;
    /**
     * One flat array per label: even slots hold a target URL and the slot after each holds that
     * URL's value as "millis;header", or an empty string.
     */
    private String[][] cookieValues = null;
    private String[] cookieStartMarkers;
    private String[] cookieEndMarkers;
    private boolean[] cookieEnabled;
    /**
     * A stored record is [start marker, end marker, "T" or "F" enabled flag] followed by the
     * values, so the values begin at index 3.
     */
    private short headerOffset = 3; // offset of real data in cookie
    /**
     * Table picked by selectCookies for the request being sent, or null when no label matches.
     */
    private String[] currentCookies = null;
    private String currentCookieName = null;
    /**
     * Index of the picked table in cookieNames, or -1.
     */
    private short currentCookieIndex = -1;
    /**
     * Odd index in currentCookies of the value for the current target, or -1; resolveUrl and
     * selectCookies set it.
     */
    private int currentCookieSlot;

    /**
     * Cookies load here so the tables exist before the first request selects one.
     */
    private TransferManager(ListenerRegistry host) {
        this.host = host;

        this.requestQueue = new Vector(1, 1);
        this.taskQueue = new Vector(2, 2);

        this.loadCookies();

        // Kept in a field; this class reads it nowhere else.
        this.networkInfo = emailapp.prefs.AccountManager.getSession();

    }

    public final void run() {
        Thread t = Thread.currentThread();

        if (t == null) {
            if (!running) {
                running = true;

                // Closes only when nothing is queued, so a socket that a waiting request could
                // reuse stays open.
                if (this.requestQueue != null && this.requestQueue.size() == 0) {
                    try {
                        this.closeConnection();
                    } catch (IOException e) {
                        ;
                    }
                }

                running = false;
            }

            this.thread = null;
        }
    }

    /**
     * Singleton accessor.
     *
     * @param host listener registry
     *
     * @return the shared instance
     */
    public static synchronized TransferManager getInstance(
            ListenerRegistry host) {
        // An existing instance takes the newest caller's registry, which stopTransfers then reads
        // through host.slots.
        if (instance != null) {
            instance.host = host;
        } else {
            instance = new TransferManager(host);
        }

        return instance;
    }

    /**
     * An empty value is ignored, so a number learned earlier is never replaced by an empty one.
     */
    private static void setMsisdn(String msisdn) {
        if (!emailapp.util.EmailUtils.isEmpty(msisdn)) {
            TransferManager.msisdn = msisdn;
        }

    }

    /**
     * Rebuilds the cookie tables from the store: first the list of labels, then one record per
     * label, read with the layout described at headerOffset.
     */
    private void loadCookies() {
        this.cookieValues = new String[2][];
        this.cookieStartMarkers = new String[2];
        this.cookieEndMarkers = new String[2];
        this.cookieEnabled = new boolean[2];
        this.cookieNames = new String[0];

        emailapp.storage.PersistentStore store = new emailapp.storage.PersistentStore(
                "HTTPCOOKIES", 2048, 2048, false,
                "!@$234*@_MISC_TRANSPORT");
        this.cookieNames = store.read(cookieStoreName);

        // The tables are sized for two, so labels past the second are not loaded.
        int names = this.cookieNames == null ? 0
                : Math.min(this.cookieNames.length, 2);

        for (int count = 0; count < names; ++count) {
            String[] data = store.read(this.cookieNames[count]);
            // For example, a record of 7 strings gives a value array of 7 - 3 = 4 entries, copied
            // from index 3 onward.
            this.cookieValues[count] = new String[data.length - this.headerOffset];
            this.cookieStartMarkers[count] = data[0];
            this.cookieEndMarkers[count] = data[1];
            this.cookieEnabled[count] = data[this.headerOffset - 1].equals("T");
            System.arraycopy(data, this.headerOffset,
                    this.cookieValues[count], 0,
                    this.cookieValues[count].length);
        }

        store.close();
    }

    private void saveCookies() {
        // The flag is cleared before writing, so a second call without new changes does nothing.
        if (this.cookiesDirty) {
            this.cookiesDirty = false;
            emailapp.storage.PersistentStore store = new emailapp.storage.PersistentStore(
                    "HTTPCOOKIES", 2048, 2048, true,
                    "!@$234*@_MISC_TRANSPORT");
            // Writes the label list first and then, for each label, the three header strings
            // followed by its values, the layout loadCookies reads back.
            store.write(cookieStoreName, this.cookieNames);

            for (int loop = 0; loop < this.cookieNames.length; ++loop) {
                String[] data = new String[this.headerOffset];
                data[0] = this.cookieStartMarkers[loop];
                data[1] = this.cookieEndMarkers[loop];
                data[this.headerOffset - 1] = this.cookieEnabled[loop] ? "T"
                        : "F";
                store.write(this.cookieNames[loop], data);
                store.appendArray(this.cookieNames[loop],
                        this.cookieValues[loop]);
            }

            store.close();
        }
    }

    /**
     * Sets the dirty flag to the current table's enabled flag: a change to a disabled table sets
     * it to false, so saveCookies writes nothing for it.
     */
    private void updateCookieState() {
        if (this.cookieEnabled[currentCookieIndex]) {
            this.cookiesDirty = true;
        } else {
            this.cookiesDirty = false;
        }
    }

    /**
     * Creates whichever of the two workers is missing, then marks the manager as started; a second
     * call while started returns true at once.
     */
    public final boolean start() {
        if (this.state == 1) {
            return true;
        }
        idle = false;

        if (this.plainWorker == null) {
            this.plainWorker = this.startWorker(1);
        }

        if (this.persistentWorker == null) {
            this.persistentWorker = this.startWorker(2);
        }

        this.state = 1;
        return true;
    }

    public final void stop() {
        this.stopTransfers(false);
    }

    /**
     * When wait is false, the call returns without stopping if any host slot holds a MailboxSync
     * that reports isReady; otherwise it clears both queues, cancels the current request, stops
     * both workers, saves cookies and closes the connection.
     */
    public final void stopTransfers(boolean wait) {
        boolean empty = true;
        int loop;
        if (!wait) {
            for (loop = 0; loop < this.host.slots.length; ++loop) {
                if (this.host.slots[loop] != null && ((emailapp.sync.MailboxSync) this.host.slots[loop]).isReady()) {
                    empty = false;
                    break;
                }
            }

            if (!empty) {
                return;
            }
        }

        this.taskQueue.removeAllElements();
        this.requestQueue.removeAllElements();

        RequestInfo current;
        if ((current = this.currentRequest) != null) {
            // Phase 2 is the cancelled state that the send and read loops check between steps, so
            // a transfer in progress stops at its next check.
            current.claimPhase(2);
        }

        idle = true;

        if (this.plainWorker != null) {
            this.plainWorker.cancel();
            this.plainWorker = null;
        }

        if (this.persistentWorker != null) {
            this.persistentWorker.cancel();
            this.persistentWorker = null;
        }

        // Runs before the close so cookies set during this session reach the store.
        this.saveCookies();

        try {
            this.closeConnection();
        } catch (Exception e) {
            ;
        }

        this.state = 0;
    }

    /**
     * Starts a ReplyTask of the given type on a minimum-priority thread, then sleeps 100 ms to let
     * the thread begin before the task is returned.
     */
    private ReplyTask startWorker(int type) {
        ReplyTask task = new ReplyTask(this, type);
        Thread thread = new Thread(task);
        thread.setPriority(1);
        thread.start();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            ;
        }

        return task;
    }

    /**
     * Tries the download up to request.retryCount times: each pass resolves the address, opens an
     * HttpConnection for transports 0 and 4 and hands it to HttpTransport. The first non-null
     * response ends the loop with a completion call; if every pass fails, or retryCount is 0 or
     * less, the listener gets code 3.
     */
    private void runDownload(RequestInfo request) throws Exception {
        for (int retry = request.retryCount; retry > 0; --retry) {
            EntryStore entry = null;
            String address = request.body;
            String[] urlParts = new String[3];
            try {
                String url = this.resolveUrl(request, address, urlParts);
                // For socket transports resolveUrl has already opened the socket and returned
                // null, so only the HTTP transports open a connection here.
                if (request.transport == 0 || request.transport == 4) {
                    if (!emailapp.util.EmailUtils.isEmpty(url)) {
                        address = url;
                    }

                    this.connection = (HttpConnection) Connector.open(
                            address, 3, true);
                }

                // A request cancelled while its connection opened is dropped from the queue, and
                // the thrown exception ends the download.
                if (request.phase == 2) {
                    this.currentRequest = null;
                    this.removeRequest(request);
                    throw new Exception();
                }
            } catch (SecurityException e) {
                throw e;
            } catch (Exception e) {
                if (request.phase == 2) {
                    this.currentRequest = null;
                    this.removeRequest(request);
                    throw e;
                }
            }

            emailapp.multipart.HttpResponse response = null;
            if (this.connection != null) {
                HttpTransport sender = new HttpTransport(
                        new MultipartReader(
                                (emailapp.cache.BrandingCache) request.listener, request.tag),
                        this.connection, this.outputStream,
                        this.inputStream);
                // errorCode 2 makes monitorLoop measure this stage against the request's endTime
                // when that is positive.
                request.errorCode = 2;
                response = sender.sendRequest(request,
                        emailapp.cache.ResourceManager.getMessage(100), this);
            }

            if (response != null) {
                entry = (EntryStore) response;
                // A done value of 1 is reported as full success; any other value goes to the
                // listener with a partial-success message.
                if (1 == response.done) {
                    request.listener.onComplete(((EntryStore) response).done, null,
                            response, request.tag, request);
                } else {
                    request.listener.onComplete(((EntryStore) response).done,
                            "Partially succeed in download", response, request.tag,
                            request);
                }
                this.closeQuietly();
                return;
            }

            this.closeQuietly();
        }

        request.listener.onComplete(3, "Download is failed", null, request.tag,
                request);
    }

    /**
     * Secure requests get a limit of 0 and others 3; both the attachment path and the send retry
     * path compare retryCount against it.
     */
    private static final int retryLimit(RequestInfo request) {
        return request.secure ? 0 : 3;
    }

    /**
     * Used by monitorLoop on a timeout: the request leaves the queue and, if it has a listener,
     * gets code 2001 through notifyListener.
     */
    private void failRequest(RequestInfo request) {
        this.currentRequest = null;
        this.removeRequest(request);
        if (request.listener != null) {
            try {
                this.notifyListener(2001, "", null, request);
            } catch (Exception e) {
                ;
            }
        }

    }

    public final void cancelRequestsFor(String targetUrl) {
        synchronized (this.queueLock) {
            // The index steps back after each removal so the element that shifts into the freed
            // slot is checked too.
            for (int loop = 0; loop < this.requestQueue.size(); ++loop) {
                RequestInfo request;
                if ((request = (RequestInfo) this.requestQueue.elementAt(loop)) != null && request.url.compareTo(targetUrl) == 0) {
                    this.requestQueue.removeElementAt(loop);
                    --loop;
                }
            }

        }
    }

    public final void removeRequest(RequestInfo request) {
        synchronized (this.queueLock) {
            this.requestQueue.removeElement(request);
        }
    }

    /**
     * Starts the manager if needed, queues the request and wakes the type 2 worker, creating that
     * worker if it is missing; a null request is ignored.
     */
    public final void enqueue(RequestInfo request, boolean start) {
        if (request != null) {
            this.start();
            if (idle) {
                return;
            }

            System.gc();
            synchronized (this.queueLock) {
                // A request with positive type jumps to the head and runs next; all others wait in
                // arrival order.
                if (request.type > 0) {
                    this.requestQueue.insertElementAt(request, 0);
                } else {
                    this.requestQueue.addElement(request);
                }
            }

            if (this.persistentWorker == null) {
                this.persistentWorker = this.startWorker(2);
            } else {
                this.persistentWorker.wakeUp();
            }
        }
    }

    /**
     * Opens a read-write socket and both of its streams; on any failure everything opened so far
     * is closed before the exception is rethrown, so no half-open state is left.
     */
    private synchronized void openSocket(String socketUrl) throws IOException {
        try {
            SocketConnection socket = (SocketConnection) Connector.open(
                    socketUrl, 3, true);
            this.connection = socket;
            this.outputStream = ((OutputConnection) socket).openOutputStream();
            this.inputStream = ((InputConnection) socket).openInputStream();
        } catch (Exception e) {
            String cause = this.getClass().toString()
                    + " openPersistentSocket: Failed to open the socket";
            this.closeConnection();
            throw e;
        }
    }

    /**
     * Closes the output stream, then the input stream, then the connection; the finally block
     * clears all three fields even if a close throws, so the next call starts from nothing.
     */
    private synchronized void closeConnection() throws IOException {
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }

            if (this.inputStream != null) {
                this.inputStream.close();
            }

            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            this.inputStream = null;
            this.outputStream = null;
            this.connection = null;
        }

    }

    /**
     * Cancels the current request and everything queued: each request whose claimPhase(1) returns
     * 0 gets code 2011 and is set to phase 2. The queue is copied and emptied under the lock, and
     * the listeners run afterwards outside it.
     */
    public final void cancelQueued() {
        RequestInfo current;
        if ((current = this.currentRequest) != null && current.claimPhase(1) == 0) {
            try {
                current.listener.onComplete(2011, "", null, current.tag, current);
            } catch (Exception e) {
                ;
            }

            current.phase = 2;
        }

        Vector queued = null;
        synchronized (this.queueLock) {
            queued = new Vector();

            for (int i = 0; i < this.requestQueue.size(); ++i) {
                queued.addElement(this.requestQueue.elementAt(i));
            }

            this.requestQueue.removeAllElements();
        }

        for (int loop = 0; loop < queued.size(); ++loop) {
            RequestInfo request;
            if ((request = (RequestInfo) queued.elementAt(loop)) != null && request.claimPhase(1) == 0) {
                try {
                    request.listener.onComplete(2011, "", null, request.tag,
                            request);
                } catch (Exception e) {
                    ;
                }

                request.phase = 2;
            }
        }

    }

    /**
     * Reports an outcome at most once: only when claimPhase(1) returns 0 is the listener called,
     * after which the request is set to phase 2. A return of 2 removes the request from the queue
     * instead, and any other value does nothing.
     */
    private void notifyListener(int reason, String detail,
            BaseMessage message, RequestInfo request) {
        if (request != null) {
            int phase;
            if ((phase = request.claimPhase(1)) != 2) {
                if (phase == 0) {
                    if (request.listener != null) {
                        request.listener.onComplete(reason, detail, message,
                                request.tag, request);
                    }

                    request.phase = 2;
                }
            } else {
                this.removeRequest(request);
            }
        }

    }

    /**
     * Refuses a cancelled request, sends through sendWithRetries and turns the reply bytes into
     * text, then reports 60 percent progress for non-secure requests.
     */
    private String sendRequest(byte[] payload, RequestInfo request,
            boolean resetCookies, Object[] responseInfo) throws Exception {
        if (request.phase == 2) {
            this.currentRequest = null;
            this.removeRequest(request);
            throw new Exception();
        }

        byte[] response = this.sendWithRetries(payload, request, resetCookies, responseInfo);
        String result = null;
        // A reply is decoded with the codec only when this is a send and the reply names the
        // compressed encoding. Any other reply is read as UTF-8. A reply without a body gives null.
        if (request.state == 3 && "x-ozmail-compress".equals(responseInfo[3])) {
            if (response != null) {
                synchronized (compressorLock) {
                    if (codec == null) {
                        codec = new emailapp.protocol.WbxmlCodec();
                    }
                }

                result = codec.decode(response);
            }
        } else if (response != null) {
            result = emailapp.util.EmailUtils.decodeUtf8(response, 0, response.length);
        }

        if (request.callback != null && !request.secure) {
            request.callback.deliver(request.contentType, 60, null, request.tag, false);
        }

        return result;
    }

    /**
     * Runs up to a chain of passes controlled by bootstrapAttempts, which starts at 1 and is
     * decremented per pass. A number-query pass adds one pass for the real send, and a 303 reply
     * with the ozdata table adds one GET to the redirect path. For example, a configured query URL
     * with no known number gives query, then send, then possibly redirect, three passes at most;
     * the bytes from the last pass are returned.
     */
    private byte[] sendWithRetries(byte[] payload, RequestInfo request,
            boolean resetCookies, Object[] result) throws Exception {
        System.gc();
        boolean useMsisdnQuery = true;
        boolean forceCookie = false;
        byte[] responseBytes = null;
        int bootstrapAttempts = 1;
        String target = request.body;
        int p = 0;
        this.selectCookies(request);
        String msisdnConfigured = emailapp.prefs.AccountManager.getGlobalString(
                (short) 36);
        // The query pass runs only while a query URL is configured in global setting 36 and no
        // number has been learned.
        useMsisdnQuery = !emailapp.util.EmailUtils.isEmpty(msisdnConfigured) && null == msisdn;
        // forceCookie marks that the target has no unexpired cookie, so the transport is chosen
        // with getTimeout(true) and no further redirect pass is added.
        if (resetCookies && !useMsisdnQuery && !this.hasValidCookie(target)) {
            forceCookie = true;
        }

        while (true) {
            while (true) {
                int responseCode;
                if (bootstrapAttempts <= 0) {
                    return responseBytes;
                }

                --bootstrapAttempts;
                String targetUrl = target;
                if (useMsisdnQuery) {
                    request.transport = 0;
                    targetUrl = emailapp.prefs.AccountManager.getGlobalString(
                            (short) 36);
                } else if (forceCookie) {
                    request.transport = request.getTimeout(true);
                }

                String[] urlParts = new String[3];

                try {
                    String url = this.resolveUrl(request, targetUrl, urlParts);
                    // Socket transports return null here and keep the original address; HTTP
                    // transports switch to the resolved URL when there is one.
                    switch (request.transport) {
                        case 1:
                        case 2:
                            break;
                        default:
                            if (!emailapp.util.EmailUtils.isEmpty(url)) {
                                targetUrl = url;
                            }
                    }
                } catch (SecurityException e) {
                    throw e;
                } catch (Exception e) {
                    throw e;
                }

                byte[] body = payload;

                if (useMsisdnQuery) {
                    // The query pass sends a fixed placeholder body with its own content type and
                    // always uses transport 0.
                    body = (new String("dummyReq")).getBytes();
                    request.putHeader("Content-Type", "application/msisdn-query");
                    request.transport = 0;
                } else {
                    request.putHeader("Content-Type", request.sessionId);
                }

                // Only a non-secure state 3 send of a real payload is compressed: the bytes are
                // decoded to text and re-encoded with the shared codec.
                if (!useMsisdnQuery && payload != null && request.state == 3 && !request.secure) {
                    synchronized (compressorLock) {
                        if (codec == null) {
                            codec = new emailapp.protocol.WbxmlCodec();
                        }
                    }

                    String xmlText = emailapp.util.EmailUtils.decodeBytes(payload);
                    body = codec.encode(xmlText, 0);
                }

                // A null body means GET; the redirect pass clears payload so that it becomes a
                // GET.
                String method = body == null ? "GET" : "POST";
                // A secure state 3 send wraps the body in the opening boundary and part headers;
                // the file itself is streamed later by streamFile, followed by the closing
                // boundary.
                if (request.state == 3 && request.secure) {
                    String boundaryHeader = "Content-Type: application/xop+xml";
                    String partHeader = "Content-Transfer-Encoding: binary";
                    String contentId = "Content-ID: " + request.clientCode;
                    String boundaryMarker = "--MIMEBOUNDARYasxcdwfwefadas4q2feff34gsd9\r\n"
                            + boundaryHeader + "\r\n\r\n";
                    String boundaryTail = "\r\n\r\n--MIMEBOUNDARYasxcdwfwefadas4q2feff34gsd9\r\n"
                            + contentId + "\r\n" + partHeader + "\r\n\r\n";
                    byte[] minBound = boundaryMarker.getBytes();
                    byte[] finBound = boundaryTail.getBytes();
                    int fullLen = minBound.length + finBound.length + body.length;
                    byte[] full = new byte[fullLen];
                    int idx = 0;
                    System.arraycopy(minBound, 0, full, idx, minBound.length);
                    idx += minBound.length;
                    System.arraycopy(body, 0, full, idx, body.length);
                    idx += body.length;
                    System.arraycopy(finBound, 0, full, idx, finBound.length);
                    body = full;
                }

                request.errorCode = 2;

                try {
                    switch (request.transport) {
                        case 0:
                        case 4:
                            responseBytes = this.sendOverPlainHttp(body, method, targetUrl, request, result);
                            break;
                        case 1:
                        case 2:
                            int contentLength = body == null ? 0 : body.length;
                            if (request.state == 3 && request.secure) {
                                // The declared length also counts the file and the closing
                                // boundary, which is CRLF, two dashes, the boundary text, two
                                // dashes and CRLF, hence boundary length + 8.
                                contentLength = body.length + (int) emailapp.util.EmailUtils.getFileSize(request.token) + "MIMEBOUNDARYasxcdwfwefadas4q2feff34gsd9".length() + 8;
                            }

                            byte[] headers = this.buildHeaders(contentLength, method, targetUrl, urlParts, request);
                            byte[] finalPayload;
                            if (body != null) {
                                finalPayload = new byte[headers.length + body.length];
                                System.arraycopy(headers, 0, finalPayload, 0, headers.length);
                                System.arraycopy(body, 0, finalPayload, headers.length, body.length);
                            } else {
                                finalPayload = headers;
                            }

                            responseBytes = this.sendOverPersistentSocket(finalPayload, request, result);
                            break;
                        // Transport 99 sends nothing and leaves responseBytes and the result slots
                        // as they were.
                        case 99:
                            break;
                        default:
                            throw new RuntimeException("Unsupported connection mode");
                    }
                } catch (Throwable e) {
                    // Any failure closes the connection so the next attempt opens a fresh one,
                    // then goes up to the caller.
                    this.closeQuietly();
                    throw e;
                }

                // Stays -1 when the pass stored no status.
                responseCode = -1;
                if (result[0] != null) {
                    responseCode = ((Integer) result[0]).intValue();
                }

                // Slot 2 set means the connection must not be reused: HTTP sends always set it,
                // and socket sends set it when keep-alive does not apply.
                boolean authMode = result[2] != null;
                if (authMode) {
                    this.closeQuietly();
                }

                System.gc();
                if (!useMsisdnQuery) {
                    // A 303 for a state 3 or 4 send with the ozdata table, and not yet forcing a
                    // cookie, adds a pass to the same scheme and host with the Location's path
                    // part, sent as a GET.
                    if (this.currentCookieSlot != -1 && this.currentCookieName.equals("ozdata")) {
                        if (resetCookies && (request.state == 3 || request.state == 4) && responseCode == 303 && !forceCookie) {
                            String location = (String) result[1];
                            if (!forceCookie && !emailapp.util.EmailUtils.isEmpty(location)) {
                                String[] locUrlParts = new String[3];
                                emailapp.util.EmailUtils.splitUrl(location, locUrlParts);
                                ++bootstrapAttempts;
                                forceCookie = true;
                                payload = null;
                                target = urlParts[0] + urlParts[1] + locUrlParts[2];
                            }
                        }
                    }
                } else {
                    // After the query pass the real target, cookie table and transport are picked,
                    // and the cookie check is done again for that target.
                    useMsisdnQuery = false;
                    ++bootstrapAttempts;
                    target = request.body;
                    this.selectCookies(request);
                    request.transport = request.getTimeout(false);
                    if (resetCookies && !forceCookie && !this.hasValidCookie(target)) {
                        forceCookie = true;
                    }
                }
            }
        }
    }

    /**
     * Builds the request line and headers for the socket transports: transports 1 and 6 put only
     * the path in the request line, others the full URL as a proxy expects. Transport 2 asks the
     * proxy to keep the connection alive, others ask the server.
     */
    private byte[] buildHeaders(int contentLength, String method,
            String tagName, String[] parts, RequestInfo request) {
        String path = request.transport != 1 && request.transport != 6 ? tagName
                : parts[2];
        StringBuffer httpRequest = new StringBuffer(method + " " + path + " HTTP/1.1\r\n" + "Host: " + parts[1] + "\r\n" + "User-Agent: \"Profile/MIDP-2.0 Configuration/CLDC-1.0\"\r\n" + "Accept: " + request.host + "\r\n");
        StringBuffer extra;
        if ("POST".equals(method)) {
            extra = new StringBuffer();
            // Compression headers go on the POST only for non-secure state 3 sends, matching the
            // body compressed in sendWithRetries.
            if (request.state == 3 && !request.secure) {
                extra.append("Content-Encoding: x-ozmail-compress\r\n");
                extra.append("Accept-Encoding: x-ozmail-compress;v=");
                extra.append("1.3");
                extra.append("\r\n");
            }

            httpRequest.append("Content-Language: en-US\r\n");
            httpRequest.append(extra);
            httpRequest.append("Content-Length: ").append(contentLength).append("\r\n");
        } else if ("GET".equals(method) && request.state == 3) {
            httpRequest.append("Accept-Encoding: x-ozmail-compress;v=");
            httpRequest.append("1.3");
            httpRequest.append("\r\n");
        }

        if (request.transport == 2) {
            httpRequest.append("Proxy-Connection: Keep-Alive\r\n");
        } else {
            httpRequest.append("Connection: Keep-Alive\r\n");
        }

        String cookie;
        int separator;
        // The stored value is "millis;header"; the text after the first ';' is sent under the
        // label with its first letter upper-cased, so label "ozdata" becomes the header "Ozdata".
        if (this.currentCookieSlot != -1 && !emailapp.util.EmailUtils.isEmpty(cookie = this.currentCookies[this.currentCookieSlot]) && this.currentCookieName.equals("ozdata") && (separator = cookie.indexOf(59)) > 0 && !emailapp.util.EmailUtils.isEmpty(this.currentCookieName)) {
            extra = new StringBuffer(this.currentCookieName.substring(0, 1).toUpperCase());
            extra.append(this.currentCookieName.substring(1, this.currentCookieName.length()));
            extra.append(": ");
            httpRequest.append(extra).append(cookie.substring(separator + 1)).append("\r\n");
        }

        // The number header is left out until a real number has been learned.
        if (!emailapp.util.EmailUtils.isEmpty(msisdn) && !"N_RECEIVED".equals(msisdn)) {
            extra = new StringBuffer("X-Oz-Msisdn");
            extra.append(": ");
            httpRequest.append(extra).append(msisdn).append("\r\n");
        }

        // Device identity headers: IMSI and IMEI become empty strings when unknown, and the
        // network ids come straight from system properties.
        String imsi = emailapp.listener.AbstractMidletApp.instance.controller.imsi;
        if (emailapp.util.EmailUtils.isEmpty(imsi)) {
            imsi = "";
        }
        httpRequest.append("X-Oz-imsi: " + imsi + "\r\n");
        String imei = System.getProperty("com.nokia.mid.imei");
        if (emailapp.util.EmailUtils.isEmpty(imei)) {
            imei = "";
        }
        httpRequest.append("X-Oz-imei: " + imei + "\r\n");
        httpRequest.append("X-Oz-ClientId: "
                + emailapp.prefs.AccountManager.storeKey + "\r\n");
        httpRequest.append("X-Oz-HomeNetworkId: "
                + System.getProperty("com.nokia.mid.mnc") + "\r\n");
        httpRequest.append("X-Oz-CurrentNetworkId: "
                + System.getProperty("com.nokia.mid.networkID") + "\r\n");
        String locale = emailapp.cache.ResourceManager.getLocale();
        httpRequest.append("Accept-Language: " + locale + "\r\n");
        if (request.headers != null) {
            // The loop's update step appends the CRLF that ends each extra header line.
            for (Enumeration names = request.headers.keys(); names.hasMoreElements(); httpRequest.append("\r\n")) {
                String headerName = (String) names.nextElement();
                String headerValue = (String) request.headers.get(headerName);
                httpRequest.append(headerName).append(": ").append(headerValue);
            }
        }

        // The blank line ends the header block; the caller appends the body right after it.
        httpRequest.append("\r\n");
        return httpRequest.toString().getBytes();
    }

    /**
     * Resolves the address, closes the old connection when the URL or transport changed, and
     * reuses an open socket when the transport is unchanged and the socket still answers. HTTP
     * transports get the URL back to open themselves; socket transports get null after the socket
     * opens here. The cookie slot for the address is set on both paths.
     */
    private String resolveUrl(RequestInfo request, String tagName,
            String[] parts) throws IOException {
        short transport = request.transport;
        String url = resolveAddress(tagName, transport, parts);
        boolean changed = this.lastUrl != null
                && !this.lastUrl.equals(url);
        if (changed) {
            this.closeConnection();
        } else if (transport != this.lastMode) {
            this.closeQuietly();
        }

        if (transport == this.lastMode && (this.lastMode == 2 || this.lastMode == 1)) {
            try {
                if (this.inputStream != null) {
                    // available() serves as a liveness probe; an IOException means the socket is
                    // dead and a new one is opened below.
                    this.inputStream.available();
                    this.currentCookieSlot = this.findCookieIndex(tagName);
                    return null;
                }
            } catch (IOException e) {
                this.closeQuietly();
            }
        }

        this.lastMode = transport;
        this.lastUrl = url;
        this.currentCookieSlot = this.findCookieIndex(tagName);
        switch (this.lastMode) {
            case 0:
            case 4:
                return url;
            case 1:
            case 2:
                this.openSocket(url);
                return null;
            default:
                throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    /**
     * Searches the even key slots and returns the odd slot after the match; for ["u1", "", "u2",
     * "123;x"] and tag "u2" the result is 3, and with no table or no match it is -1.
     */
    private int findCookieIndex(String tag) {
        if (this.currentCookies == null) {
            return -1;
        }

        for (int loop = 0; loop < this.currentCookies.length; loop += 2) {
            if (tag.equals(this.currentCookies[loop])) {
                return loop + 1;
            }
        }

        return -1;
    }

    /**
     * Picks the table whose label equals request.label and records its name and index; with no
     * match the table and slot are reset so no cookie header is sent.
     */
    private String[] selectCookies(RequestInfo request) {
        this.currentCookies = null;
        this.currentCookieName = null;
        this.currentCookieIndex = -1;
        if (request.label != null && cookieNames != null) {
            for (int i = 0; i < cookieNames.length; ++i) {
                if (cookieNames[i].equals(request.label)) {
                    this.currentCookies = this.cookieValues[i];
                    this.currentCookieName = request.label;
                    this.currentCookieIndex = (short) i;
                    break;
                }
            }
        }

        if (this.currentCookies == null) {
            this.currentCookieSlot = -1;
            return null;
        }
        return this.currentCookies;
    }

    /**
     * Closes the shared connection only when lastMode is 0, 1 or 2, and ignores any error from the
     * close.
     */
    private void closeQuietly() {
        try {
            switch (this.lastMode) {
                case 0:
                case 1:
                case 2:
                    this.closeConnection();
                    break;
                default:
            }
        } catch (Exception e) {
            ;
        }

    }

    public static final synchronized String resolveAddress(String tagName,
            short transport, String[] urlParts) {
        String key = transport + ":" + tagName;
        String url = null;
        if (resolvedUrls.containsKey(key)) {
            url = (String) resolvedUrls.get(key);
            String[] parts = (String[]) resolvedHeaders.get(key);
            // A cache hit copies the stored parts into the caller's array, so the caller sees the
            // same parts as on the first call.
            System.arraycopy(parts, 0, urlParts, 0, urlParts.length);
            return url;
        }
        // Transport 0 does not split the address, so the caller's parts array is cached as it came
        // in.
        if (transport == 0) {
            url = tagName;
        } else {
            emailapp.util.EmailUtils.splitUrl(tagName, urlParts);
            switch (transport) {
                case 1:
                    url = urlParts[1].indexOf(":") == -1 ? "socket://"
                            + urlParts[1] + ":80" : "socket://" + urlParts[1];
                    break;
                case 2:
                    url = emailapp.prefs.AccountManager.valueForEnvironment(
                            separators);
                    break;
                case 4:
                    if (tagName.indexOf("https") == -1) {
                        String data = "";
                        if (!emailapp.util.EmailUtils.isEmpty(urlParts[2]) && !urlParts[2].equals("/")) {
                            data = urlParts[2];
                        }

                        int idx = urlParts[1].indexOf(":");
                        String foundHost = urlParts[1];
                        if (idx > -1) {
                            foundHost = foundHost.substring(0, idx);
                        }
                        url = "https://" + foundHost + ":443" + data;
                    } else {
                        url = tagName;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported connection mode");
            }
        }

        // The parts are stored as a copy so later changes to the caller's array do not alter the
        // cache.
        String[] saveParts = new String[urlParts.length];
        System.arraycopy(urlParts, 0, saveParts, 0, urlParts.length);
        resolvedHeaders.put(key, saveParts);
        resolvedUrls.put(key, url);
        return url;
    }

    /**
     * Sends one request through an HttpConnection opened read-write for POST and read-only for
     * GET, checking for cancellation between steps and returning an empty array when it is found.
     * It fills responseInfo as [0] status, [1] Location, [2] close flag, [3] content encoding, [4]
     * auth text, [5] auth URL. The finally block closes everything whatever happens.
     */
    private byte[] sendOverPlainHttp(byte[] body, String method,
            String url, RequestInfo request, Object[] responseInfo) throws Exception {
        HttpConnection client = null;
        InputStream responseStream = null;
        OutputStream out = null;
        byte[] responseBytes = null;
        int accessMode = "POST".equals(method) ? 3 : 1;

        byte[] emptyResult;
        try {
            this.connection = Connector.open(url, accessMode, true);
            client = (HttpConnection) this.connection;
            if (request.callback != null && !request.secure) {
                // Progress is reported at 25 once connected and at 40 once the body is sent.
                request.callback.deliver(request.contentType, 25,
                        null, request.tag, false);
            }

            client.setRequestMethod(method);
            client.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            client.setRequestProperty("Accept", request.host);
            String imsi = emailapp.listener.AbstractMidletApp.instance.controller.imsi;
            if (emailapp.util.EmailUtils.isEmpty(imsi)) {
                imsi = "";
            }
            client.setRequestProperty("X-Oz-imsi", imsi);
            String imei = System.getProperty("com.nokia.mid.imei");
            if (emailapp.util.EmailUtils.isEmpty(imei)) {
                imei = "";
            }
            client.setRequestProperty("X-Oz-imei", imei);
            client.setRequestProperty("X-Oz-ClientId", emailapp.prefs.AccountManager.storeKey);
            client.setRequestProperty("X-Oz-HomeNetworkId", System.getProperty("com.nokia.mid.mnc"));
            client.setRequestProperty("X-Oz-CurrentNetworkId", System.getProperty("com.nokia.mid.networkID"));
            String locale = emailapp.cache.ResourceManager.getLocale();
            client.setRequestProperty("Accept-Language", locale);
            if ("POST".equals(method)) {
                if (request.state == 3 && !request.secure) {
                    client.setRequestProperty("Content-Encoding", "x-ozmail-compress");
                    client.setRequestProperty("Accept-Encoding", "x-ozmail-compress;v=" + "1.3");
                }

                client.setRequestProperty("Content-Language", "en-US");
                client.setRequestProperty("Content-Type", request.sessionId);
                String cookie = null;
                int semi = -1;
                // The cookie and number headers go only on POST, with the same rules as
                // buildHeaders uses for socket sends.
                if (this.currentCookieSlot != -1 && !emailapp.util.EmailUtils.isEmpty(cookie = this.currentCookies[this.currentCookieSlot]) && this.currentCookieName.equals("ozdata") && (semi = cookie.indexOf(59)) > 0 && !emailapp.util.EmailUtils.isEmpty(this.currentCookieName)) {
                    StringBuffer cookieHeader = new StringBuffer(this.currentCookieName.substring(0, 1).toUpperCase());
                    cookieHeader.append(this.currentCookieName.substring(1, this.currentCookieName.length()));
                    client.setRequestProperty(cookieHeader.toString(), cookie.substring(semi + 1));
                }

                if (!emailapp.util.EmailUtils.isEmpty(msisdn) && !"N_RECEIVED".equals(msisdn)) {
                    client.setRequestProperty("X-Oz-Msisdn", msisdn);
                }
            } else {
                if ("GET".equals(method) && request.state == 3) {
                    client.setRequestProperty("Accept-Encoding", "x-ozmail-compress;v=" + "1.3");
                }
            }

            String headerName;
            if (request.headers != null) {
                for (Enumeration e = request.headers.keys(); e.hasMoreElements(); client.setRequestProperty(headerName, (String) request.headers.get(headerName))) {
                    headerName = (String) e.nextElement();
                }
            }

            if (request.phase == 2) {
                this.closeConnection();
                emptyResult = new byte[0];
                return emptyResult;
            } else {
                // A GET (the redirect pass) has no body and opens no output stream.
                if (body != null) {
                    this.outputStream = out = ((OutputConnection) client).openOutputStream();
                }
                if (request.phase == 2) {
                    this.closeConnection();
                    emptyResult = new byte[0];
                    return emptyResult;
                } else {
                    if (out != null) {
                        out.write(body);
                        // For a secure send the file follows the already-written opening part, and
                        // the closing boundary is written only if the request was not cancelled
                        // while the file streamed.
                        if (request.secure) {
                            this.streamFile(request, out);
                            String closingBoundary = "\r\n--MIMEBOUNDARYasxcdwfwefadas4q2feff34gsd9--\r\n";
                            if (request.phase == 2) {
                                this.closeConnection();
                                emptyResult = new byte[0];
                                return emptyResult;
                            }

                            out.write(closingBoundary.getBytes());
                        }

                        out.flush();
                    }
                    if (request.callback != null && !request.secure) {
                        request.callback.deliver(request.contentType, 40,
                                null, request.tag, false);
                    }

                    if (request.phase == 2) {
                        this.closeConnection();
                        emptyResult = new byte[0];
                        return emptyResult;
                    }

                    this.inputStream = responseStream = ((InputConnection) client).openInputStream();
                    // A cancellation noticed right after the response stream opens throws instead
                    // of returning an empty array, so it is reported as a failure.
                    if (request.phase == 2) {
                        try {
                            responseStream.close();
                            client.close();
                        } catch (Exception e) {
                            ;
                        }

                        throw new Exception("work cancelled");
                    }

                    if (request.phase == 2) {
                        this.closeConnection();
                        emptyResult = new byte[0];
                        return emptyResult;
                    }

                    int statusCode;
                    int length;
                    try {
                        statusCode = client.getResponseCode();
                        length = (int) ((ContentConnection) client).getLength();
                    } catch (Throwable e) {
                        throw e;
                    }

                    responseInfo[0] = new Integer(statusCode);
                    // The body is read only for status 200; other codes leave responseBytes null,
                    // and callers see only the status and headers.
                    if (statusCode == 200) {
                        if (request.phase == 2) {
                            this.closeConnection();
                            emptyResult = new byte[0];
                            return emptyResult;
                        }

                        responseBytes = this.readBody(responseStream, length,
                                request);
                    }

                    // HTTP connections are never reused, so the close flag is set on every reply.
                    responseInfo[2] = new Boolean(true);
                    responseInfo[1] = client.getHeaderField("Location");
                    responseInfo[3] = client.getHeaderField("Content-Encoding");
                    // When the standard encoding header is missing, the server's own encoding
                    // header is used instead.
                    if (emailapp.util.EmailUtils.isEmpty((String) responseInfo[3])) {
                        responseInfo[3] = client.getHeaderField(
                                "Oz-Content-Encoding");
                    }

                    responseInfo[4] = client.getHeaderField("x-oznokia-auth-text");
                    responseInfo[5] = client.getHeaderField("x-oznokia-auth-url");
                    Object finalObj = null;
                    // While no number is known, the body is searched for the fixed marker, and the
                    // trimmed text after it becomes the number.
                    if (null == msisdn) {
                        String bodyText = responseBytes == null ? null
                                : emailapp.util.EmailUtils.decodeUtf8(responseBytes, 0, responseBytes.length);
                        if (request.phase == 2) {
                            this.closeConnection();
                            emptyResult = new byte[0];
                            return emptyResult;
                        }

                        int msisdnIndex = -1;
                        if (bodyText != null) {
                            msisdnIndex = bodyText.indexOf("WV12RL1 ST=(401,\"Further authorization required\") MSISDN=");
                        }

                        if (msisdnIndex > -1) {
                            String bodyMsisdn = bodyText.substring(msisdnIndex + "WV12RL1 ST=(401,\"Further authorization required\") MSISDN=".length()).trim();
                            setMsisdn(bodyMsisdn);
                        }
                    }

                    // A set-<label> header replaces the stored value with "now;header", and
                    // hasValidCookie later measures the cookie's age from that timestamp.
                    if (this.currentCookieSlot != -1 && this.currentCookieName.equals("ozdata")) {
                        String actualHeader = client.getHeaderField(
                                "set-" + this.currentCookieName);
                        if (actualHeader != null) {
                            String timestamped = String.valueOf(System.currentTimeMillis()) + ";" + actualHeader;
                            this.currentCookies[this.currentCookieSlot] = timestamped;
                            this.updateCookieState();
                        }
                    }

                    return responseBytes;
                }
            }
        } catch (Throwable e) {
            String cause = this.getClass().toString()
                    + " sendOverPlainHttp: Throwable Caught:";
            throw e;
        } finally {
            // The shared fields are cleared by closeConnection, and the local references are
            // closed again separately, with any errors ignored.
            this.closeConnection();
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    ;
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ;
                }
            }

            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    ;
                }
            }

        }
    }

    /**
     * With a known length, reads until that many bytes arrive; for 10 bytes, reads of 4 and 6 fill
     * the array. With length -1, reads one byte, blocking, then whatever available() reports until
     * it reports 0. A cancellation during that unknown-length read returns an empty array.
     */
    private byte[] readBody(InputStream in, int length,
            RequestInfo request) throws IOException {
        byte[] result;
        if (length == -1) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (request.phase == 2) {
                this.closeConnection();
                return new byte[0];
            }

            out.write(in.read());
            int available;

            for (available = in.available(); available > 0; available = in.available()) {
                if (request.phase == 2) {
                    this.closeConnection();
                    return new byte[0];
                }

                byte[] chunk = new byte[available];
                int bytesRead;
                if ((bytesRead = in.read(chunk)) != -1) {
                    out.write(chunk, 0, bytesRead);
                }
            }

            result = out.toByteArray();
        } else {
            result = new byte[length];

            int offset;
            for (offset = 0; offset < length; offset += in.read(result, offset, length - offset)) {
                ;
            }
        }

        return result;
    }

    /**
     * Writes the prepared request on the open socket, streams the file for secure sends, then
     * reads the reply headers one byte at a time until a blank line. It fills the same
     * responseInfo slots as sendOverPlainHttp and reads the body with the content length, or with
     * -1 when there is none.
     */
    private byte[] sendOverPersistentSocket(byte[] data, RequestInfo request,
            Object[] responseInfo) throws IOException {
        OutputStream out = this.outputStream;
        InputStream in = this.inputStream;
        if (request.phase == 2) {
            this.closeConnection();
            return new byte[0];
        }

        out.write(data);
        if (request.secure) {
            this.streamFile(request, out);
            out.write("\r\n--MIMEBOUNDARYasxcdwfwefadas4q2feff34gsd9--\r\n".getBytes());
        }

        if (request.phase == 2) {
            this.closeConnection();
            return new byte[0];
        }

        out.flush();
        if (request.callback != null && !request.secure) {
            request.callback.deliver(request.contentType, 40,
                    null, request.tag, false);
        }

        System.gc();
        StringBuffer answer = new StringBuffer(256);
        byte[] responseBytes = null;
        int len = -1;

        int bytesRead;
        do {
            if (request.phase == 2) {
                this.closeConnection();
                return new byte[0];
            }

            if ((bytesRead = in.read()) == -1) {
                throw new IOException(
                        "Remote side has closed the connection");
            }

            answer.append((char) bytesRead);
        } while (!answer.toString().endsWith("\r\n\r\n") && !answer.toString().endsWith("\n\n"));

        String value = answer.toString();
        String header2 = answer.toString().toLowerCase();
        // Headers are searched in a lower-cased copy, while values are cut from the raw text at
        // the same offsets so they keep their case.
        if ((value = findHeader("content-length", header2, value)) != null) {
            len = Integer.parseInt(value);
        }

        responseInfo[1] = findHeader("location", header2, answer.toString());
        responseInfo[3] = findHeader("content-encoding", header2, answer.toString());
        if (emailapp.util.EmailUtils.isEmpty((String) responseInfo[3])) {
            responseInfo[3] = findHeader("oz-content-encoding", header2, answer.toString());
        }

        responseInfo[4] = findHeader("x-oznokia-auth-text", header2, answer.toString());
        responseInfo[5] = findHeader("x-oznokia-auth-url", header2, answer.toString());
        // A non-secure reply with no encoding header is treated as compressed.
        if (emailapp.util.EmailUtils.isEmpty((String) responseInfo[3]) && !request.secure) {
            responseInfo[3] = "x-ozmail-compress";
        }

        responseBytes = this.readBody(in, len, request);
        Object finalObj = null;
        if (msisdn != null) {
            String bodyText = emailapp.util.EmailUtils.decodeUtf8(responseBytes, 0, responseBytes.length);
            int msisdnIndex = bodyText.indexOf("WV12RL1 ST=(401,\"Further authorization required\") MSISDN=");
            if (msisdnIndex > -1) {
                String bodyMsisdn = bodyText.substring(msisdnIndex + "WV12RL1 ST=(401,\"Further authorization required\") MSISDN=".length()).trim();
                setMsisdn(bodyMsisdn);
            }
        }

        if (this.currentCookieSlot != -1 && this.currentCookieName.equals("ozdata")) {
            value = findHeader("set-" + this.currentCookieName, header2,
                    answer.toString());
            if (value != null) {
                this.currentCookies[this.currentCookieSlot] = String.valueOf(System.currentTimeMillis()) + ";" + value;
                this.updateCookieState();
            }
        }

        // The socket stays reusable for an HTTP/1.1 reply without "connection: close", or for any
        // reply saying keep-alive, and only when a content length was given; otherwise the close
        // flag is set.
        boolean connectionKeepAlive = (header2.startsWith("http/1.1") && header2.indexOf("connection: close") == -1 || header2.indexOf("connection: keep-alive") != -1) & len != -1;
        if (!connectionKeepAlive) {
            responseInfo[2] = new Boolean(true);
        }

        // Characters 9 to 11 of the status line hold the code, so "http/1.1 200 ok" gives 200;
        // headers shorter than 12 characters are taken as 500.
        if (header2.length() >= 12) {
            bytesRead = Integer.parseInt(header2.substring(9, 12));
            responseInfo[0] = new Integer(bytesRead);
        } else {
            responseInfo[0] = new Integer(500);
        }

        return responseBytes;
    }

    /**
     * Streams the file named by request.token in chunks of at most 8192 bytes, reporting percent
     * progress after each chunk and stamping the persistent worker so monitorLoop sees the
     * transfer is alive. For a 20000-byte file the reports are 0, 40, 81, 100 and a final 100. A
     * missing file throws, and an aborted request deletes the file in the finally block.
     */
    private void streamFile(RequestInfo request, OutputStream out) throws IOException {
        InputStream in = null;
        FileConnection file = null;

        try {
            file = (FileConnection) Connector.open(request.token, Connector.READ);
            if (!file.exists()) {
                file.close();
                throw new IOException("file not exist");
            }

            in = file.openInputStream();
            if (request.phase == 2) {
                return;
            }

            long fileSize = file.fileSize();
            long sent = 0L;
            int count = 0;
            // An empty file gets a zero-length buffer, so the read loop ends at once and only 0
            // and 100 are reported.
            byte[] chunk = new byte[fileSize < 8192L ? (int) fileSize : 8192];
            request.callback.deliver(request.contentType, 0, null,
                    request.tag, false);

            int bytesRead;
            while ((bytesRead = in.read(chunk)) > 0) {
                out.write(chunk, 0, bytesRead);
                int progress = (int) ((sent += (long) bytesRead) * 100L / fileSize);
                request.callback.deliver(request.contentType, progress,
                        null, request.tag, false);
                if (request.phase == 2) {
                    return;
                }

                long temp = System.currentTimeMillis();
                this.persistentWorker.timestamp = System.currentTimeMillis();
            }

            request.callback.deliver(request.contentType, 100,
                    null, request.tag, false);
        } catch (IOException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    ;
                }
            }

            if (request.aborted && file != null) {
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    ;
                }
            }

            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                    ;
                }
            }

        }

    }

    /**
     * Finds "name: " in the lower-cased headers and returns the raw value up to the end of its
     * line; for "Content-Length: 42\r\n" the result is "42", and a missing header gives null.
     */
    private static String findHeader(String name, String lower,
            String raw) {
        int idx;
        if ((idx = lower.indexOf(name + ": ")) != -1) {
            int end = Math.min(lower.indexOf("\r", idx),
                    lower.indexOf("\n", idx));
            return raw.substring(idx + name.length() + 2, end);
        } else {
            return null;
        }
    }

    /**
     * Checks whether the selected ozdata table holds an unexpired value for the URL. The start
     * marker must appear after the timestamp, the end marker after that, and the number after the
     * end marker, up to the next ';', is a max-age in seconds. For example, timestamp 1,000,000
     * and max-age 60 is valid until 1,060,000 ms; unparsable numbers count as invalid.
     */
    private boolean hasValidCookie(String targetUrl) {
        String currentCookie;
        if (this.currentCookies == null) {
            return false;
        }

        for (int loop = 0; loop < this.currentCookies.length; loop += 2) {
            if (targetUrl.equals(this.currentCookies[loop])) {
                currentCookie = this.currentCookies[loop + 1];
                if (this.currentCookieSlot == -1 || !this.currentCookieName.equals("ozdata")) {
                    return false;
                }

                if (emailapp.util.EmailUtils.isEmpty(currentCookie)) {
                    return false;
                }

                int idxTag = -1;
                if (this.currentCookieIndex > -1) {
                    idxTag = currentCookie.indexOf(this.cookieStartMarkers[this.currentCookieIndex]);
                }

                // The index is only a starting value; it is replaced once the end marker is
                // searched for.
                int idxEnd = this.currentCookieIndex;
                if (idxTag <= 0 ? false : (idxEnd = currentCookie.indexOf(this.cookieEndMarkers[this.currentCookieIndex], idxTag)) > 0) {
                    int start = idxEnd + this.cookieEndMarkers[this.currentCookieIndex].length();

                    try {
                        long time = Long.parseLong(currentCookie.substring(0, currentCookie.indexOf(59)));

                        idxEnd = currentCookie.indexOf(59, start);
                        int maxAge = Integer.parseInt(currentCookie.substring(
                                start,
                                idxEnd == -1 ? currentCookie.length()
                                        : idxEnd));
                        if ((long) (maxAge * 1000) + time > System.currentTimeMillis()) {
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        ;
                    }
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Adds a labelled table with one key/value pair per key and returns the label: ["a", "b"]
     * becomes ["a", "", "b", ""]. An existing label is returned unchanged, and null comes back
     * when two tables already exist. The new table starts with its enabled flag off.
     */
    public final String addCookie(String conductorUrl,
            String from, String endMarker, String[] keys, boolean persist) {
        if (cookieNames == null) {
            this.loadCookies();
        }

        for (int loop = 0; loop < cookieNames.length; ++loop) {
            if (cookieNames[loop].equals(conductorUrl)) {
                return conductorUrl;
            }
        }

        // The new table takes the next free index, and the label array and value arrays each grow
        // by one to hold it.
        int index = cookieNames.length;
        if (cookieNames.length < 2) {
            String[] names = new String[keys.length << 1];
            this.cookieStartMarkers[index] = from;
            this.cookieEndMarkers[index] = endMarker;
            this.cookieEnabled[index] = false;

            for (int loop = 0; loop < names.length; loop += 2) {
                names[loop] = keys[loop >> 1];
                names[loop + 1] = "";
            }

            String[][] values = new String[index + 1][];
            System.arraycopy(this.cookieValues, 0, values, 0, index);
            this.cookieValues = values;
            this.cookieValues[index] = names;
            String[] newNames = new String[index + 1];
            System.arraycopy(cookieNames, 0, newNames, 0, index);
            cookieNames = newNames;
            cookieNames[index] = conductorUrl;
            this.currentCookieIndex = (short) index;
            this.updateCookieState();
            this.saveCookies();
            return conductorUrl;
        } else {
            return null;
        }
    }

    /**
     * Runs until its worker is cancelled: each pass takes one entry off taskQueue and checks how
     * long the persistent worker's current stage has run. On a timeout the queue head is failed
     * and the persistent worker is replaced, then the loop waits 10 s when idle or 200 ms while a
     * request is active.
     */
    static void monitorLoop(TransferManager owner, ReplyTask task) {
        BaseWorker worker = task;
        TransferManager manager = owner;

        while (!worker.cancelled) {
            try {
                if (!manager.taskQueue.isEmpty()) {
                    BaseMessage message = (BaseMessage) manager.taskQueue.firstElement();
                    manager.taskQueue.removeElement(message);
                }

                if (!worker.cancelled) {
                    long now = System.currentTimeMillis();
                    int limit = 120000;
                    if (manager.persistentWorker != null) {
                        // A timestamp of 0 means no stage is being timed; processLoop sets it at
                        // the start of each request and resets it when the request ends.
                        if (manager.persistentWorker.timestamp != 0L) {
                            long started = manager.persistentWorker.timestamp;
                            RequestInfo current = manager.currentRequest;
                            boolean expired;
                            if (current != null) {
                                // errorCode 1 (preparing) is timed against startTime and errorCode
                                // 2 (sending) against endTime when those are positive; otherwise
                                // the limit is 120 s. For example, with errorCode 2 and endTime
                                // 30000, a stage stamped 31 s ago is expired.
                                if (current.errorCode == 1 && current.startTime > 0L) {
                                    expired = now - started > current.startTime;
                                } else if (current.errorCode != 0 && current.endTime > 0L) {
                                    expired = now - started > current.endTime;
                                } else {
                                    expired = now - started > limit;
                                }
                            } else {
                                expired = now - started > limit;
                            }

                            if (expired) {
                                manager.failRequest((RequestInfo) manager.requestQueue.firstElement());
                                if (manager.persistentWorker != null) {
                                    manager.persistentWorker.cancel();
                                }

                                manager.persistentWorker = manager.startWorker(2);
                            }
                        }
                    }
                }

                if (!worker.cancelled && manager.taskQueue.isEmpty()) {
                    int millis = manager.taskQueue.isEmpty() && manager.currentRequest == null ? 10000 : 200;
                    worker.await(millis);
                }
            } catch (Throwable e) {
                ;
            }
        }

    }

    /**
     * Runs until its worker is cancelled: after a 200 ms pause it takes the queue head. State 9
     * runs runDownload, state 8 fetches an attachment, and other states build a payload and, for
     * state 3, send it; each outcome goes to the listener. A retryable send failure leaves the
     * request at the head with its payload kept, so the next pass sends it again.
     */
    static void processLoop(TransferManager owner, ReplyTask worker) {
        BaseWorker task = worker;
        TransferManager dispatcher = owner;
        byte[] payload = null;
        HttpClient fetcher = new HttpClient();

        while (!task.cancelled) {
            RequestInfo request = null;
            int code = -1;

            try {
                if (!dispatcher.requestQueue.isEmpty()) {
                    Thread.sleep(200L);
                    // A new head clears the cached payload; the same head returning after a retry
                    // keeps it.
                    if (dispatcher.currentRequest != (RequestInfo) dispatcher.requestQueue.firstElement()) {
                        request = (RequestInfo) dispatcher.requestQueue.firstElement();
                        payload = null;
                        dispatcher.currentRequest = request;
                    } else {
                        request = dispatcher.currentRequest;
                    }

                    if (request.phase == 2) {
                        dispatcher.currentRequest = null;
                        dispatcher.removeRequest(request);
                        throw new Exception();
                    }

                    task.timestamp = System.currentTimeMillis();
                    // errorCode 1 makes monitorLoop time this stage against startTime.
                    request.errorCode = 1;
                    if (request.state == 9) {
                        dispatcher.closeQuietly();
                        dispatcher.runDownload(request);
                        dispatcher.closeQuietly();
                        dispatcher.currentRequest = null;
                        dispatcher.removeRequest(request);
                    } else if (request.state == 8) {
                        dispatcher.closeQuietly();
                        HttpClient client = fetcher;
                        RequestInfo download = request;
                        TransferManager manager = dispatcher;
                        if (download.attachments[0] instanceof Attachment) {
                            System.currentTimeMillis();
                            MailEntry entry = (MailEntry) ((Attachment) download.attachments[0]).getObject(0);
                            MailDetails details = (MailDetails) ((Attachment) download.attachments[0]).getObject(1);
                            String mailboxId = ((Attachment) download.attachments[0]).getValue(0);
                            String progressId = ((Attachment) download.attachments[0]).getValue(1);
                            String destination = ((Attachment) download.attachments[0]).getValue(2);
                            String attachmentUrl = HttpClient.attachmentUrl(entry.path, 2);
                            Object pending = null;

                            HttpResponse response;
                            try {
                                download.callback.deliver(progressId, 10, null, download.tag, false);
                                response = client.request(attachmentUrl, download.callback, destination, download);
                                download.callback.deliver(download.contentType, 100, null, download.tag, false);
                            } catch (Exception e) {
                                response = null;
                            }

                            // Secure requests have a limit of 0, so for them this branch is
                            // skipped and the listener gets 2009.
                            if (response != null && download.retryCount < retryLimit(download)) {
                                // Success needs HTTP 200, a status of 200 or 0 and a non-empty
                                // body; the data is then stored and a follow-up request is
                                // dispatched, or 2009 is reported if storing fails.
                                if (response.httpCode == 200 && (response.status == 200 || response.status == 0) && response.data.length > 0) {
                                    entry.size = response.data.length;
                                    entry.mimeType = response.mimeType;
                                    boolean stored;
                                    if (stored = emailapp.util.EmailUtils.storeEntry(entry.path, response.data, entry.getFolder(), true)) {
                                        Object[] topLevelParams = emailapp.listener.AbstractMidletApp.makePairRequest(emailapp.listener.AbstractMidletApp.instance.getParams(), entry.path);
                                        emailapp.listener.AbstractMidletApp.instance.dispatch(topLevelParams);
                                    } else {
                                        manager.notifyListener(2009, "", null, download);
                                    }
                                } else if (response.httpCode != 200 && response.status == 407) {
                                    // Statuses 407, 401 and 508 reset the mailbox's authorization
                                    // and request the attachment again with the retry count raised
                                    // by one, when the listener is a MailboxController; other
                                    // listeners get 2005.
                                    if (download.listener instanceof MailboxController) {
                                        ((MailboxController) download.listener).resetAuth(details, mailboxId);
                                        ((MailboxController) download.listener).requestAttachment(mailboxId, null, false, details, entry, ++download.retryCount);
                                    } else {
                                        manager.notifyListener(2005, "", null, download);
                                    }
                                } else if (response.httpCode != 200 && response.status == 401) {
                                    if (download.listener instanceof MailboxController) {
                                        ((MailboxController) download.listener).resetAuth(details, mailboxId);
                                        ((MailboxController) download.listener).requestAttachment(mailboxId, null, false, details, entry, ++download.retryCount);
                                    } else {
                                        manager.notifyListener(2005, "", null, download);
                                    }
                                } else if (response.httpCode != 200 && response.status == 508) {
                                    if (download.listener instanceof MailboxController) {
                                        ((MailboxController) download.listener).resetAuth(details, mailboxId);
                                        ((MailboxController) download.listener).requestAttachment(mailboxId, null, false, details, entry, ++download.retryCount);
                                    } else {
                                        manager.notifyListener(2005, "", null, download);
                                    }
                                } else {
                                    if (response.status != 2011) {
                                        manager.notifyListener(2009, "", null, download);
                                    }
                                }
                            } else {
                                manager.notifyListener(2009, "", null, download);
                            }
                        } else {
                            manager.notifyListener(2009, "", null, download);
                        }

                        dispatcher.currentRequest = null;
                        dispatcher.removeRequest(request);
                    } else {
                        // The payload is built once per request; after an OutOfMemoryError it is
                        // rebuilt once, and a second failure reports 2010.
                        if (payload == null) {
                            try {
                                payload = emailapp.template.MessageTemplate.toBytes(request.attachments, request.state);
                            } catch (Throwable e) {
                                payload = null;
                                if (e instanceof OutOfMemoryError) {
                                    try {
                                        payload = emailapp.template.MessageTemplate.toBytes(request.attachments, request.state);
                                    } catch (Throwable retryError) {
                                        dispatcher.notifyListener(2010, "", null, request);
                                        payload = null;
                                    }
                                }
                            }
                        }

                        // With no payload the request fails with code 2004 through the outer
                        // handler.
                        if (payload == null) {
                            code = 2004;
                            throw new IllegalArgumentException("Unsupported transaction, empty send message");
                        }

                        boolean failed = false;
                        String replyText = null;
                        Object[] replies = new Object[6];

                        try {
                            if (request.state == 3) {
                                // Only state 3 sends; other states skip the network and go on to
                                // report success with no parsed message.
                                replyText = dispatcher.sendRequest(payload, request, request.usesOverride && request.label != null, replies);
                            }
                        } catch (Throwable t) {
                            // Failures are classified as follows: an IOException whose text
                            // contains "HTTP" gives 200202 plus the number parsed from
                            // request.url, a SecurityException gives 2008, and a
                            // CertificateException is not retried. A non-secure OutOfMemoryError
                            // goes straight to the outer handler, which reports 2010.
                            int reason = 0;
                            if (t instanceof OutOfMemoryError && !request.secure) {
                                throw t;
                            }

                            failed = true;
                            if (!task.cancelled) {
                                boolean retry = true;
                                if (t instanceof IOException && t.toString().indexOf("HTTP") > -1) {
                                    reason = 200202 + Integer.parseInt(request.url);
                                } else if (t instanceof SecurityException) {
                                    reason = 2008;
                                } else if (t instanceof CertificateException) {
                                    retry = false;
                                }

                                if (retry) {
                                    // A non-cancelled request under its retry limit counts one
                                    // more attempt and stays queued; for example, a non-secure
                                    // request may fail 3 times before reporting 2009.
                                    if (request.phase != 2 && request.retryCount < retryLimit(request)) {
                                        request.retryCount++;
                                    } else {
                                        retry = false;
                                    }
                                }

                                if (!retry) {
                                    code = 2009;
                                    reason = 2009;
                                }

                                if (reason != 0) {
                                    code = reason;
                                    throw t;
                                }

                                if (!retry) {
                                    code = 2003;
                                    throw t;
                                }
                            }
                        }

                        if (!failed && !task.cancelled) {
                            System.currentTimeMillis();
                            SyncMessage message = null;
                            // The reply is parsed into a SyncMessage only when it is non-empty and
                            // the request's first template is an Attachment.
                            if (replyText instanceof String && replyText != null && ((String) replyText).length() > 0) {
                                String text = (String) replyText;
                                MessageTemplate[] templates = request.attachments;
                                if (templates[0] instanceof Attachment) {
                                    message = new SyncMessage(text, (Attachment[]) templates);
                                }
                            }

                            System.gc();
                            if (request.callback != null && !request.secure) {
                                // Progress 80 marks the reply as received and parsed.
                                request.callback.deliver(request.contentType, 80, null, request.tag, false);
                            }

                            dispatcher.currentRequest = request;
                            if (request.listener != null) {
                                // When the server sent auth text, the listener gets reason 10 with
                                // the decoded text, its URL tag filled from the auth URL header,
                                // instead of plain success.
                                if (replies[4] != null) {
                                    String authText = (String) replies[4];
                                    String authUrl = (String) replies[5];
                                    String rawText = authText;
                                    authText = emailapp.util.EmailUtils.decodeMimeWord(authText);
                                    dispatcher.notifyListener(10, emailapp.util.EmailUtils.replaceUrlTag(authText, authUrl), message, request);
                                } else {
                                    dispatcher.notifyListener(0, "", message, request);
                                }
                            }

                            System.gc();
                            dispatcher.currentRequest = null;
                            dispatcher.removeRequest(request);
                        }
                    }
                } else {
                    request = null;
                    payload = null;
                }
            } catch (Throwable e) {
                // Failure path: an OutOfMemoryError gives 2010, an IOException the 200202-based
                // code, and a certificate outside its validity dates 2012. An error with no code
                // set is reported as 2011, and the connection is closed so the next request starts
                // fresh.
                dispatcher.currentRequest = null;
                if (e instanceof OutOfMemoryError) {
                    code = 2010;
                }

                if (e instanceof IOException) {
                    code = 200202 + Integer.parseInt(request.url);
                }

                if (e instanceof CertificateException) {
                    Certificate cert = ((CertificateException) e).getCertificate();
                    long now = (new Date()).getTime();
                    if (now < cert.getNotBefore() || now > cert.getNotAfter()) {
                        code = 2012;
                    }
                }

                if (request != null) {
                    // errorCode 0 takes the request out of the startTime and endTime timing rules
                    // in monitorLoop.
                    request.errorCode = 0;
                    dispatcher.removeRequest(request);
                    if (request.listener != null) {
                        try {
                            dispatcher.notifyListener(code != -1 ? code : 2011, "", null, request);
                        } catch (Exception notifyError) {
                            ;
                        }
                    }
                }

                dispatcher.closeQuietly();
            }

            if (!task.cancelled) {
                // Clearing the timestamp stops monitorLoop from timing an idle worker; with an
                // empty queue the worker then waits, and enqueue calls wakeUp on the persistent
                // worker after adding a request.
                task.timestamp = 0L;
                if (!task.cancelled && dispatcher.requestQueue.isEmpty()) {
                    task.await(0);
                }
            }
        }

    }

}
