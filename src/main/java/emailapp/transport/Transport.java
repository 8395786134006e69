/*
 * Runs one low-priority worker thread that takes jobs in FIFO order from a Vector. Each job is an
 * Object[] of the path and an int[] of width, height, slot and a released flag. Callers queue jobs
 * with sendRangeRequest or sendRequest, and the thread starts on the first start() call;
 * releaseSlot flags jobs that are still queued, so the worker answers them with reason 1 without
 * touching the file. Scaling samples the nearest source pixels, and the result is written by a
 * built-in PNG encoder that uses stored (uncompressed) deflate blocks with Adler-32 and CRC-32.
 * Any Throwable during a job gives a null result, and exceptions thrown by onResponse are
 * swallowed so the loop keeps running.
 */
package emailapp.transport;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import emailapp.media.CameraController;
import emailapp.util.EmailUtils;

/**
 * The thumbnail service: scales a stored image to fit the size asked, writes it as a PNG file next
 * to the other stored files and answers CameraController.onResponse(reason, slot, path) on its own
 * thread. Reason 0 is ok, 1 failed or released.
 */
public final class Transport implements Runnable {
    /**
     * Shared by every instance; it is guarded by the class lock of nextRequestId.
     */
    private static int lastRequestId = 0;
    private CameraController owner;
    /**
     * Guarded by its own monitor in queue, releaseSlot and run.
     */
    private Vector jobs = new Vector();
    private Thread thread;
    /**
     * Built on the first crc call and reused after that.
     */
    private static int[] crcTable;

    public Transport(CameraController owner) {
        this.owner = owner;
    }

    public final void start() {
        // Further start calls do nothing, so at most one worker thread exists per instance.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.setPriority(1);
            this.thread.start();
        }
    }

    /**
     * Never 0, which marks a free slot in the caller.
     */
    public static synchronized int nextRequestId() {
        // Once the counter reaches 0x7ffffff (134217727), it resets to 0, so the next id is 1; the
        // result is always positive.
        if (lastRequestId >= 0x7ffffff) {
            lastRequestId = 0;
        }
        return ++lastRequestId;
    }

    /**
     * Asks for path scaled to fit width x height.
     */
    public final void sendRangeRequest(String path, int width, int height, int slot) {
        this.queue(new Object[]{path, new int[]{width, height, slot, 0}});
    }

    /**
     * Asks for path as it is; the answer is the stored file itself.
     */
    public final void sendRequest(String path, int requestId, int slot) {
        // Width and height of 0 send run to the absolute-path branch, so the file is never
        // decoded.
        this.queue(new Object[]{path, new int[]{0, 0, slot, 0}});
    }

    /**
     * A queued job for the slot is answered with reason 1 without being done.
     */
    public final void releaseSlot(int slot) {
        // Only jobs still in the queue are flagged; a job that run has already removed is answered
        // normally.
        synchronized (this.jobs) {
            for (int i = 0; i < this.jobs.size(); ++i) {
                int[] args = (int[]) ((Object[]) this.jobs.elementAt(i))[1];
                if (args[2] == slot) {
                    args[3] = 1;
                }
            }
        }
    }

    private void queue(Object[] job) {
        synchronized (this.jobs) {
            this.jobs.addElement(job);
            this.jobs.notify();
        }
    }

    public final void run() {
        while (true) {
            Object[] job;
            synchronized (this.jobs) {
                // Waits in a loop, so an interrupt or a spurious wakeup with an empty queue goes
                // back to waiting.
                while (this.jobs.isEmpty()) {
                    try {
                        this.jobs.wait();
                    } catch (InterruptedException e) {
                    }
                }
                job = (Object[]) this.jobs.firstElement();
                // The job is removed under the lock, so a later releaseSlot no longer sees it.
                this.jobs.removeElementAt(0);
            }
            String path = (String) job[0];
            int[] args = (int[]) job[1];
            String result = null;
            if (args[3] == 0) {
                try {
                    // A width or height of zero or less means no scaling, and the answer is the
                    // path itself.
                    result = args[0] <= 0 || args[1] <= 0 ? absolute(path)
                            : this.scale(path, args[0], args[1], args[2]);
                } catch (Throwable e) {
                    result = null;
                }
            }
            try {
                this.owner.onResponse(result == null ? 1 : 0, args[2], result);
            } catch (Throwable e) {
            }
        }
    }

    // The caller strips "file:///"; the answer is the path after "file://".
    private static String absolute(String path) {
        if (path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    private String scale(String path, int width, int height, int slot) throws Exception {
        byte[] data = EmailUtils.readFileBytes("file://" + absolute(path));
        Image image = Image.createImage(data, 0, data.length);
        // The encoded bytes are dropped as soon as the image is decoded, so they are not held
        // while the pixel arrays are allocated.
        data = null;
        int w = image.getWidth();
        int h = image.getHeight();
        // An image that already fits is not rewritten; the answer is the original file.
        if (w <= width && h <= height) {
            return absolute(path);
        }
        // Keep the aspect ratio: the larger side fills the box.
        int tw = width;
        // Fits the width first: 640x480 into 100x100 gives th = 480*100/640 = 75, which fits.
        // 480x640 gives th = 133, too tall, so th becomes 100 and tw = 480*100/480... that is, tw
        // = 480*100/640 = 75.
        int th = h * width / w;
        if (th > height) {
            th = height;
            tw = w * height / h;
        }
        // With extreme aspect ratios the integer division can give 0, so each side is held at a
        // minimum of 1.
        if (tw < 1) {
            tw = 1;
        }
        if (th < 1) {
            th = 1;
        }
        int[] row = new int[w];
        int[] pixels = new int[tw * th];
        for (int y = 0; y < th; ++y) {
            // Reads only source row y*h/th, and column x*w/tw is sampled below, so just one row of
            // w pixels is in memory at a time.
            image.getRGB(row, 0, w, 0, y * h / th, w, 1);
            for (int x = 0; x < tw; ++x) {
                pixels[y * tw + x] = row[x * w / tw];
            }
        }
        image = null;
        String dir = this.owner.getStorageDir();
        FileConnection fc = (FileConnection) Connector.open(dir);
        try {
            if (!fc.exists()) {
                fc.mkdir();
            }
        } finally {
            fc.close();
        }
        // The slot and the current time in milliseconds make the file name distinct, as in dir +
        // "thumb3_" + millis + ".png".
        String target = dir + "thumb" + slot + "_" + System.currentTimeMillis() + ".png";
        fc = (FileConnection) Connector.open(target);
        OutputStream out = null;
        try {
            if (!fc.exists()) {
                fc.create();
            }
            out = fc.openOutputStream();
            out.write(encodePng(pixels, tw, th));
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
            fc.close();
        }
        return absolute(target);
    }

    /**
     * RGBA PNG with the image data in stored (uncompressed) zlib blocks.
     */
    private static byte[] encodePng(int[] argb, int w, int h) {
        // Each scanline is a filter byte of 0 (no filter) followed by 4 bytes per pixel.
        int rowLength = w * 4 + 1;
        byte[] raw = new byte[rowLength * h];
        for (int y = 0; y < h; ++y) {
            int o = y * rowLength;
            raw[o++] = 0;
            for (int x = 0; x < w; ++x) {
                int p = argb[y * w + x];
                // Reorders ARGB into PNG's RGBA byte order.
                raw[o++] = (byte) (p >> 16);
                raw[o++] = (byte) (p >> 8);
                raw[o++] = (byte) p;
                raw[o++] = (byte) (p >>> 24);
            }
        }
        // A stored deflate block holds at most 65535 bytes, and this rounds up; for example,
        // 100000 raw bytes need 2 blocks.
        int blocks = (raw.length + 65534) / 65535;
        // 2 bytes of zlib header, 5 bytes of header per block, the raw bytes, and a 4-byte
        // Adler-32.
        byte[] zlib = new byte[2 + raw.length + blocks * 5 + 4];
        int o = 0;
        // The zlib header for deflate with a 32 KB window; 0x7801 is 30721 = 31*991, so the header
        // check passes.
        zlib[o++] = 0x78;
        zlib[o++] = 0x01;
        for (int pos = 0; pos < raw.length; pos += 65535) {
            int n = Math.min(65535, raw.length - pos);
            // Only the last block has its final bit set; the zero type bits mean a stored block.
            zlib[o++] = (byte) (pos + n >= raw.length ? 1 : 0);
            // LEN is little-endian, followed by NLEN, its ones' complement.
            zlib[o++] = (byte) n;
            zlib[o++] = (byte) (n >> 8);
            zlib[o++] = (byte) ~n;
            zlib[o++] = (byte) (~n >> 8);
            System.arraycopy(raw, pos, zlib, o, n);
            o += n;
        }
        // Adler-32 over the uncompressed scanlines, modulo 65521, stored big-endian after the
        // blocks.
        int a = 1;
        int b = 0;
        for (int i = 0; i < raw.length; ++i) {
            a = (a + (raw[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        putInt(zlib, o, (b << 16) | a);
        byte[] header = new byte[13];
        putInt(header, 0, w);
        putInt(header, 4, h);
        // Bit depth 8 and colour type 6 (RGBA); compression, filter and interlace stay 0.
        header[8] = 8;
        header[9] = 6;
        // The 8-byte signature, then each chunk's 12 bytes of length, type and CRC around its
        // data: IHDR 12+13 = 25, IDAT 12 + zlib, IEND 12.
        byte[] png = new byte[8 + 25 + 12 + zlib.length + 12];
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        System.arraycopy(signature, 0, png, 0, 8);
        o = chunk(png, 8, "IHDR", header);
        o = chunk(png, o, "IDAT", zlib);
        chunk(png, o, "IEND", new byte[0]);
        return png;
    }

    /**
     * Writes the length, the type, the data, then a CRC over the type and data, and returns the
     * offset just past the chunk.
     */
    private static int chunk(byte[] out, int o, String type, byte[] data) {
        putInt(out, o, data.length);
        for (int i = 0; i < 4; ++i) {
            out[o + 4 + i] = (byte) type.charAt(i);
        }
        System.arraycopy(data, 0, out, o + 8, data.length);
        putInt(out, o + 8 + data.length, crc(out, o + 4, data.length + 4));
        return o + 12 + data.length;
    }

    private static int crc(byte[] data, int off, int len) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    // Uses the reflected CRC-32 polynomial that PNG chunks require.
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        // Starts from all ones and complements the result at the end, as CRC-32 defines.
        int c = 0xffffffff;
        for (int i = off; i < off + len; ++i) {
            c = crcTable[(c ^ data[i]) & 0xff] ^ (c >>> 8);
        }
        return ~c;
    }

    /**
     * Big-endian, as PNG and the zlib trailer both need.
     */
    private static void putInt(byte[] out, int o, int v) {
        out[o] = (byte) (v >> 24);
        out[o + 1] = (byte) (v >> 16);
        out[o + 2] = (byte) (v >> 8);
        out[o + 3] = (byte) v;
    }
}
