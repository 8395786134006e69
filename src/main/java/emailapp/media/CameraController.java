/*
 * Drives the device camera for photo capture and routes file requests through a Transport.
 * startPreview opens a capture player and shows its video on a canvas, takeSnapshot grabs JPEG
 * bytes from that preview, and stopPreview releases both, so a snapshot needs a successful
 * startPreview first. File requests share ten slot entries guarded by lock: sendRequestInternal
 * takes a free entry or parks the request in queue, and onResponse frees the matching entry, hands
 * it to the oldest queued request and then calls the listener. The remaining methods read device
 * properties for the storage path, network codes, model string and SIM identity.
 */
package emailapp.media;

import java.io.IOException;
import java.util.Vector;

import emailapp.photo.PhotoCaptureScreen;
import emailapp.prefs.AccountManager;
import emailapp.transport.Transport;
import emailapp.util.EmailUtils;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraController implements CommandListener {

    /**
     * Created and started lazily by the first sendRequestInternal; onResponse only uses it to send
     * a queued request, and a request can be queued only after that creation.
     */
    public Transport	transport;
    /**
     * Requests already sent and awaiting a response; onResponse finds each one by request id and
     * removes it.
     */
    public Vector		pending;
    //各slot中正在处理的请求ID
    private int[]	slots = new int[256];

    /**
     * Guards slots, pending and the hand-off from queue to transport; sendRequestInternal and
     * onResponse hold it for all of that work. Only the first ten entries of slots are used: zero
     * marks a free entry, any other value is the id of the request using it.
     */
    public Object		lock;

    /**
     * SIM identity read once in the constructor; checkImsi compares it with the stored copy.
     */
    public String	imsi;

    private boolean	  started;
    /**
     * Holds requests that found all ten slot entries busy; onResponse sends one of them each time
     * an entry frees.
     */
    public RequestQueue queue;

    /**
     * Set by startPreview and cleared by stopPreview or by a failed start.
     */
    public Player		  player;
    public VideoControl videoControl;
    private String		  lastError;

    /**
     * Returns "image/jpeg" when a live preview is showing, and null when the camera gives no
     * VideoControl or any step throws. In both null cases the player is closed and cleared, so the
     * caller does not need stopPreview after a failed start.
     */
    public final String startPreview(PhotoCaptureScreen screen, Canvas canvas) {
        //开启相机
        try {
            this.player = Manager.createPlayer("capture://image");
            this.player.realize();
            this.videoControl = (VideoControl) ((Controllable) this.player)
                    .getControl("VideoControl");

            if (this.videoControl != null) {
                this.videoControl.initDisplayMode(
                        VideoControl.USE_DIRECT_VIDEO, canvas);
                // The preview fills the area below the form's items, inset 20 pixels on each side:
                // on a 240-pixel-wide canvas it is 200 pixels wide and starts at x = 20.
                int top = screen.form.getItemsHeight();
                int width = canvas.getWidth() - 40;
                int height = screen.form.getRemainingHeight();
                this.videoControl.setDisplaySize(width, height);
                this.videoControl.setDisplayLocation(20, top);
                this.player.start();
                this.videoControl.setVisible(true);
                return "image/jpeg";
            }
            if (this.player == null) {
                return "image/jpeg";
            }
            this.player.close();
            this.player = null;
            return null;
        } catch (Exception localException) {
            // Any failure, including realize or the display setup, releases the player so that a
            // later startPreview starts fresh.
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
            this.videoControl = null;
            return null;
        }
    }

    /**
     * Returns JPEG bytes of the current preview frame, or null when no preview is active or both
     * attempts below fail.
     */
    public final byte[] takeSnapshot() {
        //获取照片
        byte[] result = null;

        final String prefix = "MediaException: ";
        if (this.videoControl != null) {
            try {
                result = this.videoControl.getSnapshot("encoding=jpeg&"
                        + "width=1200&height=1600");
            } catch (MediaException exception) {
                // The failure text is kept in lastError; if the fallback also fails, its message
                // is appended after a newline.
                this.lastError = (new StringBuffer()).append(prefix)
                        .append(exception.getMessage()).toString();
            }
            // When the explicit 1200×1600 JPEG request throws or yields null, it retries with
            // null, which leaves encoding and size to the player's defaults.
            if (result == null) {
                try {
                    result = this.videoControl.getSnapshot(null);
                } catch (MediaException exception) {
                    this.lastError = (new StringBuffer()).append(this.lastError)
                            .append("\n").append(prefix)
                            .append(exception.getMessage()).toString();
                }
            }
        }
        return result;
    }

    /**
     * Hides the preview, then stops and closes the player. It returns true also when nothing was
     * open; false means stop or close threw, and in that case player and videoControl keep their
     * old values.
     */
    public final boolean stopPreview() {
        //关闭相机
        if (this.videoControl != null) {
            this.videoControl.setVisible(false);
        }
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.close();

                this.videoControl = null;
                this.player = null;
            }
            return true;
        } catch (Exception localException) {
            return false;
        }
    }

    @Override
    public final void commandAction(Command arg0, Displayable arg1) {

    }

    /**
     * Returns the directory for saved photos: the platform's private file directory, or, when that
     * property is empty, the photos directory plus a fixed subfolder. It tries to create the
     * directory if missing but swallows every failure, so the returned path may not exist.
     */
    public final String getStorageDir() {
        // 设置保存照片路径
        String storagePath = System.getProperty("fileconn.dir.private");
        if (EmailUtils.isEmpty(storagePath)) {
            storagePath = (new StringBuffer())
                    .append(System.getProperty("fileconn.dir.photos"))
                    .append("oz_client/").toString();
        }

        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection) Connector.open(storagePath);
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
            }
        } catch (Throwable exception) {
        }
        // Closing is a separate step so that a connection opened before a failing exists or mkdir
        // call is still released.
        if (fileConnection != null) {
            try {
                fileConnection.close();
            } catch (IOException exception) {
            }
        }

        return storagePath;
    }

    /**
     * Returns the property text after its first three characters, or null when the property is
     * absent or has three characters or fewer; for "12345" it gives "45".
     */
    public final String getMnc() {
        String result = null;
        final String prop = System.getProperty("com.nokia.mid.mnc");
        if (prop != null && prop.length() > 3) {
            result = prop.substring(3);
        }
        return result;
    }

    /**
     * Returns the first three characters of the same property under the same null rule; for
     * "12345" it gives "123".
     */
    public final String getMcc() {
        String result = null;
        final String prop = System.getProperty("com.nokia.mid.mnc");
        if (prop != null && prop.length() > 3) {
            result = prop.substring(0, 3);
        }
        return result;
    }

    /**
     * Always takes the range form: num and total become the start and end of the range, and the
     * request id argument is 0, which the range path does not use.
     */
    public final int sendRequest(String filepath, int num, int total,
                                 ResultListener Listener, int flag) {
        return sendRequestInternal(true, filepath, num, total, 0, Listener,
                flag);
    }

    /**
     * Returns a fresh id from Transport.nextRequestId whether the request is sent now or queued,
     * so the caller can match it with the id later passed to ResultListener.onResult.
     */
    public final int sendRequestInternal(boolean extended, String path,
                                          int start, int end, int requestId, ResultListener callback,
                                          int flag) {
        int localRequestId;
        synchronized (this.lock) {
            String filepath;
            int index;
            // The transport is created and started inside the lock, so two threads sending at once
            // cannot both create one.
            if (this.transport == null) {
                this.started = false;
                this.transport = new Transport(this);
                this.transport.start();
            }
            filepath = EmailUtils.unescapePercent(path);
            if (filepath.startsWith("file:///")) {
                filepath = filepath.substring("file:///".length(),
                        filepath.length());
            }
            index = -1;
            localRequestId = Transport.nextRequestId();
            //前端视为最多可以同时保持10个独立的发送请求
            for (int i = 0; i < 10; i++) {
                if (this.slots[i] == 0) {
                    this.slots[i] = localRequestId;
                    // The slot number sent with the request is (id % 255) + 1, which lies in
                    // 1..255 for non-negative ids: id 300 gives 46. onResponse maps back by
                    // applying the same formula to each stored id.
                    index = (localRequestId % 255) + 1;
                    break;
                }
            }
            if (index == -1) {
                //10个slot均已占用，放入等待队列
                QueuedRequest queuedRequest = new QueuedRequest(this);
                queuedRequest.extended = true;
                queuedRequest.path = filepath;
                queuedRequest.start = start;
                queuedRequest.end = end;
                queuedRequest.callback = callback;
                queuedRequest.option = flag;
                queuedRequest.requestId = localRequestId;
                // The queued request keeps the id already returned to the caller and takes a slot
                // entry later in onResponse.
                this.queue.enqueue(queuedRequest);
            } else {
                //发送请求消息
                final PendingRequest pendingRequest = new PendingRequest(this);
                this.pending.addElement(pendingRequest);
                pendingRequest.requestId = localRequestId;//和响应比较id是否相等
                pendingRequest.slot = index;//相当于localRequestId取模后+1
                pendingRequest.callback = callback;
                pendingRequest.option = flag;
                if (extended) {
                    //发送文件路径及起止范围
                    this.transport.sendRangeRequest(filepath, start, end,
                            pendingRequest.slot);
                } else {
                    // The plain form sends the caller's requestId instead of a range.
                    this.transport.sendRequest(filepath, requestId, pendingRequest.slot);
                }
            }
        }
        return localRequestId;
    }

    public final void onResponse(int reason, int slot, String path) {
        int requestId = 0;
        ResultListener callback = null;
        String filepath = null;

        synchronized (this.lock) {
            int index = -1;
            //回调消息保存在本端第几个slot
            for (int i = 0; i < 10; i++) {
                if (this.slots[i] != 0
                        && (this.slots[i] % 255) + 1 == slot) {
                    index = i;
                    requestId = this.slots[i];
                    break;
                }
            }
            if (index == -1) {
                return;
            }
            PendingRequest pendingRequest = null;

            for (int i = 0; i < this.pending.size(); i++) {
                PendingRequest searchRequest = (PendingRequest) this.pending
                        .elementAt(i);
                if (searchRequest != null
                        && searchRequest.requestId == requestId) {
                    pendingRequest = searchRequest;
                    this.pending.removeElementAt(i);
                    break;
                }
            }

            // If no pending request carries the id, no listener is called, but the slot entry is
            // still freed or reused below.
            if (pendingRequest != null) {
                callback = pendingRequest.callback;

                if (reason == 0 && path != null) {
                    // 成功返回的路径文件增加前缀
                    if (reason == 0 && path != null) {
                        filepath = (new StringBuffer())
                                .append("file://")
                                .append(EmailUtils.escapePercent(path))
                                .toString();
                    }
                }
            }
            //多余请求队列
            QueuedRequest queuedRequest = (QueuedRequest) this.queue.dequeue();
            // The queue is drained only here, one request per response, which keeps at most ten
            // requests in flight.
            if (queuedRequest != null) {
                // The queued request takes over the entry at index under its own id, so its slot
                // number comes from that id rather than from the freed one: id 520 gives (520 %
                // 255) + 1 = 11.
                int tempId = (queuedRequest.requestId % 255) + 1;
                PendingRequest pendingRequest2 = new PendingRequest(this);
                pendingRequest2.requestId = queuedRequest.requestId;
                pendingRequest2.slot = tempId;
                pendingRequest2.callback = queuedRequest.callback;
                pendingRequest2.option = queuedRequest.option;
                this.pending.addElement(pendingRequest2);
                if (queuedRequest.extended) {
                    this.transport.sendRangeRequest(queuedRequest.path,
                            queuedRequest.start, queuedRequest.end, tempId);
                } else {
                    this.transport.sendRequest(queuedRequest.path, 0, tempId);
                }
                this.slots[index] = queuedRequest.requestId;
            } else {
                this.slots[index] = 0;
            }
        }

        // The listener runs after the synchronized block ends, so other threads can use the
        // controller meanwhile; it receives the id of the request whose slot was freed.
        if (callback != null) {
            callback.onResult(filepath, requestId);
        }
    }

    /**
     * Returns true when the current SIM identity is empty or equals the copy stored under global
     * key 19. Otherwise it stores the current value and returns false, so a changed or first-seen
     * identity reports false once and true on later calls with the same value.
     */
    public final boolean checkImsi() {
        boolean lock = true;
        final String currImsi = this.imsi;
        final String oldImsi = AccountManager.getGlobalString((short) 19);

        if (!EmailUtils.isEmpty(currImsi)) {
            if (!EmailUtils.isEmpty(oldImsi)) {
                lock = oldImsi.equals(currImsi);
                if (!lock) {
                    AccountManager.setGlobalString((short) 19, currImsi);
                }
            } else {
                AccountManager.setGlobalString((short) 19, currImsi);
                lock = false;
            }
        }
        return lock;
    }

    /**
     * Builds a model string from the platform property and appends AccountManager.keySuffix. The
     * property must be at least four characters longer than the fixed five-character prefix
     * checked below; the text between that prefix and the first '/' is compared with three known
     * values, two of which return fixed strings without the suffix. Otherwise the four characters
     * after the prefix are used, so "VVVVVABCD/1.0" with suffix "s" gives "ABCDs"; a missing or
     * short property gives "XXXX" plus the suffix.
     */
    public final String getDeviceModel() {
        String string = "XXXX";
        final String model = AccountManager.keySuffix;

        final String platformProperty = System
                .getProperty("microedition.platform");
        if (platformProperty != null) {
            final String platform = "Nokia";
            final int length = platform.length();
            if (length + 4 <= platformProperty.length()) {
                final int index = platformProperty.indexOf('/');
                if (index != -1) {
                    final String prefix = platformProperty.substring(length,
                            index);
                    if ("3208c".equals(prefix)) {
                        return "3208C";
                    }
                    if ("X3-00".equals(prefix)) {
                        return "5230";
                    }
                    if ("X2-00".equals(prefix)) {
                        return (new StringBuffer()).append("X2").append(model)
                                .toString();
                    }
                }
                final String tempStr = platformProperty.substring(length,
                        length + 4);
                return (new StringBuffer()).append(tempStr).append(model)
                        .toString();
            }
        }
        return (new StringBuffer()).append(string).append(model).toString();
    }

    /**
     * Returns false only when the platform property has a '/' and the text after it holds at least
     * two 'w' characters and at least one '_', as in "a/1w2w_3"; every other case, including a
     * missing property, returns true.
     */
    public final boolean isStandardPlatform() {
        final String platformProperty = System
                .getProperty("microedition.platform");
        if (platformProperty != null) {
            final int index = platformProperty.indexOf("/");
            if (index != -1) {
                final String temp = platformProperty.substring(index + 1);
                final int index2 = temp.indexOf("w");
                if (index2 != -1) {
                    final int index3 = temp.indexOf("w", index2 + 1);
                    final int index4 = temp.indexOf("_");
                    if (index3 != -1 && index4 != -1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets up the lock, queue and pending list and leaves the transport null until the first send.
     * The SIM identity is read once here, so checkImsi always sees the value from construction
     * time.
     */
    public CameraController() {
        this.lock = new Object();
        new Vector();
        this.lastError = "";
        this.queue = new RequestQueue(this);
        this.pending = new Vector();
        this.transport = null;
        this.started = false;

        final String[] itemNames = {"fileconn.dir.memorycard",
                "fileconn.dir.photos", "fileconn.dir.videos",
                "fileconn.dir.graphics", "fileconn.dir.tones",
                "fileconn.dir.music", "fileconn.dir.recordings",
                "fileconn.dir.themes"};
        final String[] displayNames = {"fileconn.dir.memorycard.name",
                "fileconn.dir.photos.name", "fileconn.dir.videos.name",
                "fileconn.dir.graphics.name", "fileconn.dir.tones.name",
                "fileconn.dir.music.name", "fileconn.dir.recordings.name",
                "fileconn.dir.themes.name"};

        this.imsi = System.getProperty("com.nokia.mid.imsi");
    }
}
