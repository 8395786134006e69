/*
 * Static helpers for the mail client: a size-capped attachment cache on disk, a scanner that wraps
 * addresses, URLs, phone numbers and line breaks in private-use marker characters, icon and image
 * loading and drawing, a hex-wrapped three-pass block cipher, and file, string and MIME-word
 * utilities. The cache state (cacheIndex, cacheOrder, cacheSize) is guarded by lock and mirrored
 * in tempAttachmentsInfo.txt, which verifyCache reads back and which storeEntry and removeEntry
 * rewrite. markupText writes the markers that readToken and layoutText later read, so the marker
 * values on both sides must match. The icon name tables and sets, guarded by iconLock, must be set
 * before icon codes are resolved.
 */
package emailapp.util;

import emailapp.ui.FormItem;
import emailapp.ui.ItemScreen;
import emailapp.ui.BaseItem;
import emailapp.prefs.AccountManager;
import emailapp.cache.ResourceCache;
import emailapp.cache.ResourceManager;
import emailapp.attachment.FileEntry;
import emailapp.listener.AbstractMidletApp;
import emailapp.imaging.ImageCropper;
import emailapp.crypto.Base64Decoder;
import emailapp.crypto.BlockCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and the shared state sits in static fields, so all callers in the process
 * see the same cache contents, icon settings and encoding choice.
 */
public final class EmailUtils {
    /**
     * Preallocated boxed flags, so code that stores flags in a Hashtable or Vector can reuse these
     * two instances instead of creating new ones.
     */
    public static final Boolean TRUE = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);
    /**
     * Guards cacheSize, cacheIndex and cacheOrder; storeEntry calls removeEntry while already
     * holding it, which works because Java monitors are reentrant.
     */
    private static Object lock = new Object();
    /**
     * Total size in bytes of the files named in cacheIndex; storeEntry recomputes it from the file
     * system after every store and compares it with its 409600-byte budget.
     */
    private static int cacheSize = 0;
    /**
     * Maps a cache key to the bare file name inside the cache directory; getCachedPath and
     * readEntry prepend the directory URL themselves.
     */
    private static Hashtable cacheIndex = new Hashtable();
    /**
     * Keys in the order they were stored, oldest first; storeEntry evicts from the front, and
     * saveCacheIndex writes the index lines in this order.
     */
    private static Vector cacheOrder = new Vector();
    /**
     * Strings that end an address when searched forward from its start; ". " carries its space so
     * a dot inside a domain name does not end the address.
     */
    private static final String[] emailEndMarkers = {"}", "]", ">", "\"", " ", ". ", "\'", ",", ";", "(", ")"};
    /**
     * Strings searched backwards from the '@'; findDelimiter is called with reverse set, so the
     * address begins just past the matched string, for example after "mailto:".
     */
    private static final String[] emailStartMarkers = {"{", "[", "<", "\"", " ", "mailto:", "\'", ",", ";", "(", ")", ":"};
    /**
     * Prefixes that start a URL; "<URLSTART>" is the opening tag replaceUrlTag writes, which
     * processLine handles as a whole tagged link.
     */
    private static final String[] urlPrefixes = {"http://", "https://", "www.", "rtsp://", "wap://", "<URLSTART>"};
    private static final String[] urlPrefixesUpper = {"HTTP://", "HTTPS://", "WWW.", "RTSP://", "WAP://", "<URLSTART>"};
    /**
     * URL terminators; ", " and "; " include a space so a comma or semicolon directly inside a URL
     * does not cut it.
     */
    private static final String[] urlEndMarkers = {"}", "]", "<", ">", "\"", " ", ". ", "\'", ", ", "; ", "(", ")"};
    /**
     * Class object for Image, set by setImageCache; getIconPath uses it to probe for icon
     * resources, so setImageCache has to run before icon paths are resolved with a fallback set
     * configured.
     */
    private static Class imageClass = null;
    private static Object iconLock = new Object();
    private static Vector imageList = new Vector();
    private static int screenWidth = 640;
    private static int screenHeight = 480;
    /**
     * Charset name chosen lazily by initEncoding: "UTF-8" when the runtime supports it, otherwise
     * the microedition.encoding system property.
     */
    private static String encoding;
    /**
     * Folder under /email/icons/ used for icons whose code does not name a set explicitly.
     */
    private static String iconSet;
    /**
     * Set folder tried instead when the icon is absent from the chosen set; an empty or null value
     * turns the probe off.
     */
    private static String fallbackIconSet;
    /**
     * Icon name tables indexed by bits 8 to 15 of an icon code; getIconName picks one of the two
     * by bit 16.
     */
    private static String[] primaryIconNames;
    private static String[] secondaryIconNames;
    /**
     * Set folder names indexed by bits 24 to 27 of an icon code when bit 28 is set.
     */
    private static String[] iconSetNames;
    /**
     * File extensions treated as images; filled once in the static initializer.
     */
    private static final Vector imageExtensions = new Vector();
    /**
     * Base directory for resolvePhotoPath, which dereferences it, so it must be non-null by the
     * time that method is called.
     */
    private static String photosDir;
    private static String videosDir;

    static {
        String filetype;
        // The cache collections start empty here; verifyCache repopulates them from the index file
        // on disk.
        synchronized (lock) {
            cacheSize = 0;
            cacheIndex = new Hashtable();
            cacheOrder = new Vector();
        }
        // With a session and the fileconn.dir.photos system property present, that property
        // supplies the photo directory; otherwise the midlet's "pictures" attribute is used, and
        // with no midlet photosDir stays null.
        if (AccountManager.getSession() != null) {
            AccountManager.getSession();
            if (System.getProperty("fileconn.dir.photos") != null) {
                String str = "fileconn.dir.photos";
                AccountManager.getSession();
                filetype = System.getProperty(str);
            } else {
                filetype = AbstractMidletApp.midlet == null ? null : AbstractMidletApp.midlet.getAppProperty("pictures");
            }
        } else {
            filetype = AbstractMidletApp.midlet == null ? null : AbstractMidletApp.midlet.getAppProperty("pictures");
        }
        photosDir = filetype;
        // The videos directory comes only from the midlet's "videos" attribute and is null without
        // a midlet.
        videosDir = AbstractMidletApp.midlet == null ? null : AbstractMidletApp.midlet.getAppProperty("videos");
        String filetype2 = ".png";
        if (".png".indexOf(".png") == -1) {
            filetype2 = ".png";
        }
        String filetype3 = filetype2;
        // The extension list built here holds the single entry ".png".
        String[] extensions = {filetype3};
        for (int k = 0; k < extensions.length; k++) {
            imageExtensions.addElement(extensions[k]);
        }
        new Vector();
    }

    /**
     * Brings the in-memory cache in line with the cache directory: creates the directory if
     * needed, replays each "key,fileName" line of the index file into storeEntry with null data,
     * so no file is written and the index is not re-saved, and deletes every cached file when the
     * index is missing, unreadable or disagrees with the directory's file count. An IOException
     * from opening the directory or index ends the work early, keeping whatever was loaded so far.
     */
    public static void verifyCache() {
        FileConnection fc = null;
        InputStream is = null;
        InputStreamReader isr = null;
        try {
            fc = (FileConnection) Connector.open(getCacheDir());
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc.close();
            fc = (FileConnection) Connector.open(getCacheDir() + "tempAttachmentsInfo.txt");
            // Without an index nothing maps keys to files, so every leftover file in the directory
            // is deleted.
            if (!fc.exists()) {
                fc.close();
                deleteTempFiles();
            } else {
                try {
                    is = fc.openInputStream();
                    isr = new InputStreamReader(is);
                    String line = readLine(isr);
                    while (true) {
                        String iterator = line;
                        if (iterator == null) {
                            break;
                        }
                        // The split is at the first comma: the key is everything before it and the
                        // file name everything after. A line with no comma makes substring throw,
                        // which lands in the catch below and wipes the cached files.
                        int commaIndex = iterator.indexOf(",");
                        // Passing false keeps storeEntry from rewriting the index file while it is
                        // still being read.
                        storeEntry(iterator.substring(0, commaIndex), null, iterator.substring(commaIndex + 1), false);
                        line = readLine(isr);
                    }
                    isr.close();
                    is.close();
                    fc.close();
                } catch (Exception e) {
                    if (is != null) {
                        is.close();
                    }
                    if (fc != null) {
                        fc.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    deleteTempFiles();
                }
            }
            // Counts every entry in the directory; with N keys loaded a consistent cache holds N+1
            // entries, the extra one being the index. Example: 3 keys and 4 entries match, while 3
            // keys and 5 entries delete all files and clear both collections.
            fc = (FileConnection) Connector.open(getCacheDir());
            Enumeration fileList = fc.list();
            int fileCount = 0;
            while (fileList.hasMoreElements()) {
                fileCount++;
                fileList.nextElement();
            }
            // the directory also holds the index file itself
            if ((fileCount - 1) != cacheOrder.size()) {
                deleteTempFiles();
                cacheOrder.removeAllElements();
                cacheIndex.clear();
            }
        } catch (IOException e2) {
        }
        // Closes whatever connection or stream is still open after an early exit; close failures
        // are ignored.
        try {
            if (is != null) {
                is.close();
            }
            if (fc != null) {
                fc.close();
            }
            if (isr != null) {
                isr.close();
            }
        } catch (Exception e3) {
        }
    }

    /**
     * Deletes every entry listed in the cache directory, the index file included, one connection
     * per file; the in-memory collections are left alone, so callers clear them separately. The
     * first IOException stops the remaining deletions.
     */
    private static void deleteTempFiles() {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(getCacheDir());
            if (fc.exists()) {
                Enumeration fileList = fc.list();
                fc.close();
                while (fileList.hasMoreElements()) {
                    String strFile = (String) fileList.nextElement();
                    if (strFile != null) {
                        // Each listed name goes through escapePercent before being appended to the
                        // URL, so a literal '%' in a file name is written as "%25".
                        fc = (FileConnection) Connector.open(getCacheDir() + escapePercent(strFile));
                        fc.delete();
                        fc.close();
                    }
                }
            }
        } catch (IOException e) {
        }
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Builds the cache folder URL from the session's storage directory plus "tempAttachments/"; it
     * dereferences getSession(), so a session must exist, and assumes the storage directory ends
     * with a separator.
     */
    private static String getCacheDir() {
        return new StringBuffer().append(AccountManager.getSession().getStorageDir()).append("tempAttachments/").toString();
    }

    /**
     * Reads characters up to a line feed (10), dropping every carriage return (13) and leaving the
     * line feed out of the result. End of stream returns null even when characters were buffered,
     * so only lines ending in a line feed are returned; saveCacheIndex ends every line that way.
     */
    private static String readLine(InputStreamReader isr) throws IOException {
        StringBuffer buf = new StringBuffer(50);
        int b = isr.read();
        while (true) {
            if (b == -1) {
                return null;
            }
            int ch = b;
            if (ch == 13) {
                b = isr.read();
            } else if (ch == 10) {
                return buf.toString();
            } else {
                buf.append((char) ch);
                b = isr.read();
            }
        }
    }

    /**
     * Rewrites the index file from scratch: deletes it, creates it and writes one "key,fileName"
     * line per key in cacheOrder order, the format verifyCache reads back. I/O errors are
     * swallowed; a missing or short index makes verifyCache's checks wipe the cache on its next
     * run.
     */
    private static void saveCacheIndex() {
        OutputStream os = null;
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(getCacheDir() + "tempAttachmentsInfo.txt");
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            os = fc.openOutputStream();
            // The lock is held only while the lines are written, so the keys and file names
            // written come from one consistent state of both collections.
            synchronized (lock) {
                for (int k = 0; k < cacheOrder.size(); k++) {
                    String key = (String) cacheOrder.elementAt(k);
                    // getBytes() uses the platform default charset, matching the default
                    // InputStreamReader that verifyCache reads with.
                    os.write(new StringBuffer().append(key).append(",").append((String) cacheIndex.get(key)).append('\n').toString().getBytes());
                }
            }
        } catch (IOException e) {
        }
        try {
            if (os != null) {
                os.close();
            }
            if (fc != null) {
                fc.close();
            }
        } catch (IOException e2) {
        }
    }

    /** A forward-locked (OMA DRM .dm) file. */
    public static boolean isLocked(String fileName) {
        // The check ignores case, so "song.DM" counts; null gives false.
        return fileName != null && fileName.toLowerCase().endsWith(".dm");
    }

    /** An OMA DRM message or content type. */
    public static boolean isDrmType(String mimeType) {
        // The prefix match ignores case; null gives false.
        return mimeType != null && mimeType.toLowerCase().startsWith("application/vnd.oma.drm.");
    }

    /** This runtime has no DRM agent, so no rights are ever held. */
    public static boolean hasRights(String mimeType, String contentId) {
        return false;
    }

    /**
     * Returns the full file URL for key, built from the stored bare file name, or null when the
     * key is not cached.
     */
    public static String getCachedPath(String key) {
        synchronized (lock) {
            String path = (String) cacheIndex.get(key);
            if (path != null) {
                return new StringBuffer().append(getCacheDir()).append(path).toString();
            }
            return null;
        }
    }

    /**
     * Drops the key from both collections, deletes its file and returns that file's size in bytes,
     * which storeEntry adds to its free-space count while evicting. cacheSize is not adjusted
     * here; storeEntry recomputes it after every store. The index file is rewritten after the lock
     * is released.
     */
    public static long removeEntry(String key) {
        long fileSize = 0;
        synchronized (lock) {
            String path = (String) cacheIndex.get(key);
            cacheIndex.remove(key);
            cacheOrder.removeElement(key);
            FileConnection fc = null;
            try {
                // Mode 3 is Connector.READ_WRITE, which delete needs. An unknown key leaves path
                // null, so the URL ends in "null"; on any IOException the result is whatever
                // fileSize returned, 0 if it did not return.
                fc = (FileConnection) Connector.open(getCacheDir() + path, 3);
                fileSize = fc.fileSize();
                fc.delete();
            } catch (IOException e) {
            }
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e2) {
            }
        }
        saveCacheIndex();
        return fileSize;
    }

    /**
     * Adds key to the cache. With data it evicts the oldest keys until the 409600-byte budget has
     * room, then writes data to a new file named "temp" plus the current time in milliseconds plus
     * the extension from name; with null data, as from verifyCache, it only records name as an
     * existing file. cacheSize is then recomputed and the index saved when save is true. Returns
     * false only when writing the new file failed, in which case the key is not recorded.
     */
    public static boolean storeEntry(String key, byte[] data, String name, boolean save) {
        boolean stored = true;
        // Eviction example: with cacheSize 300000 and a 150000-byte attachment, free starts at
        // 109600; removing a 50000-byte oldest entry raises it to 159600 and the loop stops. Data
        // larger than the whole budget evicts every entry and is still written.
        synchronized (lock) {
            // evict the oldest entries until the new data fits into the 400 KB budget
            for (int free = 409600 - cacheSize; data != null && free < data.length && cacheOrder.size() > 0; free = (int) (free + removeEntry((String) cacheOrder.firstElement()))) {
            }
            FileConnection fc = null;
            OutputStream os = null;
            try {
                String fileName;
                if (data != null) {
                    String extension = "";
                    // 46 is '.': "report.pdf" gives ".pdf" and a name without a dot gives no
                    // extension; name must not be null when data is given.
                    int dot = name.lastIndexOf(46);
                    if (dot != -1) {
                        extension = name.substring(dot);
                    }
                    fileName = new StringBuffer().append("temp").append(System.currentTimeMillis()).append(extension).toString();
                    fc = (FileConnection) Connector.open(getCacheDir() + fileName);
                    // If a file of that name already exists, create() throws IOException and the
                    // store reports false.
                    fc.create();
                    os = fc.openOutputStream();
                    os.write(data);
                    os.flush();
                } else {
                    fileName = name;
                }
                // Storing a key that is already present adds a second copy to cacheOrder and
                // replaces its file name in cacheIndex; the earlier file is not deleted.
                cacheOrder.addElement(key);
                cacheIndex.put(key, fileName);
            } catch (IOException e) {
                stored = false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The total is rebuilt by opening every indexed file and summing fileSize; a file that
            // fails to open adds nothing.
            cacheSize = 0;
            Enumeration files = cacheIndex.elements();
            while (files.hasMoreElements()) {
                String fileName = (String) files.nextElement();
                try {
                    fc = (FileConnection) Connector.open(getCacheDir() + fileName);
                    cacheSize = (int) (cacheSize + fc.fileSize());
                } catch (IOException e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        if (save) {
            saveCacheIndex();
        }
        return stored;
    }

    /**
     * Returns the whole file stored for key, or null on any failure, including an unknown key
     * whose path ends in "null".
     */
    public static byte[] readEntry(String key) {
        synchronized (lock) {
            String filePath = (String) cacheIndex.get(key);
            try {
                return readFileBytes(getCacheDir() + filePath);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Looks in cacheOrder; storeEntry and removeEntry add and remove keys in cacheOrder and
     * cacheIndex together.
     */
    public static boolean containsEntry(String key) {
        boolean contains;
        synchronized (lock) {
            contains = cacheOrder.contains(key);
        }
        return contains;
    }

    /**
     * Encodes with the lazily chosen charset; an unsupported charset yields an empty array instead
     * of an exception.
     */
    private static byte[] encodeString(String s) {
        if (encoding == null) {
            initEncoding();
        }
        try {
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * Decodes b as UTF-8 through decodeUtf8 whatever charset initEncoding chose. Malformed input
     * makes decodeUtf8 return null, which is passed on; a null array throws inside both attempts
     * and gives "".
     */
    public static String decodeBytes(byte[] b) {
        if (encoding == null) {
            initEncoding();
        }
        try {
            return decodeUtf8(b, 0, b.length);
        } catch (Exception e) {
            try {
                return decodeUtf8(b, 0, b.length);
            } catch (Exception e2) {
                return "";
            }
        }
    }

    /**
     * Probes UTF-8 support by encoding an empty string; the property fallback is used only when
     * that throws UnsupportedEncodingException.
     */
    private static void initEncoding() {
        try {
            "".getBytes("UTF-8");
            encoding = "UTF-8";
        } catch (UnsupportedEncodingException e) {
            encoding = System.getProperty("microedition.encoding");
        }
    }

    private static int readToken(char[] text, int offset, int end, StringBuffer word, char[] markerReturn, short[] markerCode) {
        word.setLength(0);
        markerReturn[0] = 0;
        markerCode[0] = -1;
        int i = offset + 1;
        char ch = text[offset];
        boolean inMarker = false;
        if (isMarkerChar(ch)) {
            if ((ch & 256) == 256) {
                markerReturn[0] = (char) (ch ^ 256);
                int i2 = i + 1;
                markerCode[0] = (short) (text[i] - 57600);
                return i2;
            }
            markerReturn[0] = ch;
            inMarker = true;
        } else {
            // Plain text starts at offset itself, so the first character is read again by the loop
            // below.
            i--;
        }
        while (i < end) {
            int i3 = i;
            i++;
            char ch2 = text[i3];
            if (!isMarkerChar(ch2) || ch2 == 57352) {
                if (inMarker && ch2 == 57352) {
                    return i;
                }
            } else if (i - 1 > offset) {
                // A marker char other than the closer ends the token before it, so the next call
                // starts at that marker.
                return i - 1;
            }
            word.append(ch2);
        }
        return i;
    }

    /**
     * Builds marked text for layoutText: control characters other than line feed become spaces,
     * and the text is cut into chunks that each begin at a line feed, each chunk passed to
     * processLine. With enableLinks false only line breaks are marked.
     */
    public static StringBuffer markupText(char[] text, boolean enableLinks) {
        boolean lineBreak;
        int size = text.length;
        StringBuffer buffer = new StringBuffer(size);
        StringBuffer line = new StringBuffer();
        new String(text);
        for (int i = 0; i < size; i++) {
            char c = text[i];
            // Tabs and carriage returns also turn into spaces, so "a\r\nb" yields the chunk "a "
            // and then the chunk "\nb".
            if (c < ' ' && c != 10) {
                c = ' ';
            }
            if (c == ' ') {
                lineBreak = false;
            } else {
                lineBreak = c == '\n';
            }
            if (lineBreak) {
                processLine(buffer, line, enableLinks);
                line.setLength(0);
            }
            line.append(c);
        }
        processLine(buffer, line, enableLinks);
        return buffer;
    }

    /**
     * Repeatedly moves the text of {@code line} into {@code result}, wrapping the first e-mail
     * address, URL, phone number or line break found in marker characters.
     */
    private static void processLine(StringBuffer result, StringBuffer line, boolean enableLinks) {
        // Each pass picks the earliest candidate span among an address, a URL and a phone number,
        // appends the text before it plus the wrapped span, and deletes the line through the
        // span's end. With no candidate a line feed is wrapped on its own; with neither, the rest
        // is appended as it is and the method returns.
        while (line.length() > 0) {
            String lineStr = line.toString();
            int newlineIndex = line.toString().indexOf(10);
            int[] emailSpan = {-1, lineStr.length()};
            // 64 is '@'; address detection runs only when the '@' comes before any line feed and
            // the line is longer than 3 characters.
            int firstAt = lineStr.indexOf(64);
            if ((newlineIndex == -1 || firstAt < newlineIndex) && lineStr.length() > 3 && firstAt != -1) {
                int start = findDelimiter(firstAt, lineStr, true, false, emailStartMarkers);
                if (start > 0) {
                    emailSpan[0] = start;
                } else {
                    emailSpan[0] = 0;
                }
                int end = findDelimiter(emailSpan[0], lineStr, false, true, emailEndMarkers);
                if (end > 0) {
                    emailSpan[1] = end;
                }
                // 46 is '.'; the address needs a dot after the '@' and no later than the span end,
                // so "user@host" on its own is not linked.
                int dot = lineStr.indexOf(46, firstAt);
                if (dot == -1 || dot > emailSpan[1]) {
                    emailSpan[0] = -1;
                }
            }
            int[] span = null;
            int limit = newlineIndex;
            // The marker char used for an address span; a URL span switches it to 57346 and a
            // phone span to 57349.
            int marker = 57345;
            if (enableLinks && emailSpan[0] > -1) {
                // A line feed after the address start is ignored for this pass, so the address is
                // emitted first and the line feed is handled by a later pass.
                if (newlineIndex > -1 && newlineIndex > emailSpan[0]) {
                    newlineIndex = -1;
                }
                span = emailSpan;
            }
            if (span != null && span[0] > -1) {
                limit = Math.min(span[0], limit);
            }
            int[] urlSpan = new int[]{-1, lineStr.length()};
            // Lower-case prefixes are searched first, upper-case ones only when none is found; no
            // URL search runs with enableLinks false.
            urlSpan[0] = enableLinks ? findDelimiter(limit, lineStr, false, true, urlPrefixes) : -1;
            if (enableLinks && urlSpan[0] <= -1) {
                urlSpan[0] = findDelimiter(limit, lineStr, false, true, urlPrefixesUpper);
            }
            if (urlSpan[0] > -1) {
                boolean handled = false;
                // A tagged link of the form "<URLSTART>…<URLSEP>…<URLEND>" from replaceUrlTag is
                // taken whole, closing tag included, when both later tags are present.
                if (lineStr.startsWith("<URLSTART>", urlSpan[0])) {
                    int urlSep = lineStr.indexOf("<URLSEP>", urlSpan[0]);
                    if (urlSep > -1) {
                        int urlEnd = lineStr.indexOf("<URLEND>", urlSep);
                        if (urlEnd > -1) {
                            urlSpan[1] = urlEnd + "<URLEND>".length();
                            handled = true;
                        }
                    }
                }
                if (!handled && (urlSpan[0] < limit || limit == -1)) {
                    // An untagged URL ends at the nearest urlEndMarkers string; with none found
                    // the span runs to the end of the line.
                    int urlEnd = findDelimiter(urlSpan[0], lineStr, false, true, urlEndMarkers);
                    if (urlEnd > -1) {
                        urlSpan[1] = urlEnd;
                    }
                }
            }
            if (urlSpan[0] > -1) {
                // The URL replaces the address only when it starts earlier or when there is no
                // address.
                if (span != null && span[0] > -1 && span[0] > urlSpan[0] || span == null) {
                    span = urlSpan;
                    marker = 57346;
                }
                if (newlineIndex > -1 && newlineIndex > urlSpan[0]) {
                    newlineIndex = -1;
                }
                if (span[0] < limit || limit == -1) {
                    limit = span[0];
                }
            }
            int lineLength = lineStr.length();
            int[] phoneSpan = {-1, lineLength};
            // The phone scan starts at the first digit in the line and may step back one character
            // to include a leading separator from ".-()+".
            int phoneStart = indexOfDigit(lineStr, 0);
            if (enableLinks && (phoneStart <= limit || limit == -1)) {
                while (phoneStart != -1 && phoneStart < lineLength) {
                    int firstDigit = phoneStart;
                    if (phoneStart > 0) {
                        phoneStart--;
                        if (".-()+".indexOf(lineStr.charAt(phoneStart)) == -1) {
                            phoneStart++;
                        }
                    }
                    // A digit run spanning more than 20 characters from phoneStart is treated as
                    // no phone number and the scan moves past it.
                    int digitEnd = firstDigit;
                    while (digitEnd < lineLength) {
                        char c = lineStr.charAt(digitEnd);
                        if (c < '0' || c > '9') {
                            break;
                        }
                        digitEnd++;
                    }
                    if (digitEnd - phoneStart > 20) {
                        phoneStart = digitEnd == lineLength ? -1 : digitEnd + 1;
                        continue;
                    }
                    int digitCount = 0;
                    int separatorRun = 0;
                    int phoneEnd = phoneStart;
                    int separatorCount = 0;
                    boolean parenthesesOpen = false;
                    // The scan stops at 15 digits, 5 separators other than '+', any character that
                    // is neither digit, separator nor space, or two separators in a row.
                    for (; phoneEnd < lineLength && digitCount < 15 && separatorCount < 5; phoneEnd++) {
                        char ch = lineStr.charAt(phoneEnd);
                        if (Character.isDigit(ch)) {
                            digitCount++;
                            separatorRun = 0;
                        } else {
                            if (".-()+".indexOf(ch) == -1 && ch != ' ') {
                                break;
                            }
                            separatorRun++;
                            if (ch != '+') {
                                separatorCount++;
                            }
                            if (phoneEnd + 1 < lineLength && lineStr.charAt(phoneEnd + 1) == '(') {
                                phoneEnd++;
                                parenthesesOpen = true;
                            }
                            if (ch == '(') {
                                parenthesesOpen = true;
                            }
                            if (ch == ')' && parenthesesOpen && phoneEnd + 1 < lineLength) {
                                char after = lineStr.charAt(phoneEnd + 1);
                                if (".-()+".indexOf(after) != -1 || after == ' ') {
                                    phoneEnd++;
                                    parenthesesOpen = false;
                                }
                            }
                            // With two separators in a row the span ends before the first of them.
                            if (separatorRun > 1) {
                                phoneEnd--;
                                break;
                            }
                        }
                    }
                    // A separator at the very end of the line is left out of the span.
                    if (phoneEnd == lineLength && separatorRun > 0) {
                        phoneEnd--;
                    }
                    // Accepted when the span has at least 7 characters and 7 digits. Example: in
                    // "Tel 555-1234567" the scan starts at 4 and runs to the line end, giving
                    // "555-1234567" with 10 digits.
                    if (phoneEnd - phoneStart >= 7 && digitCount >= 7) {
                        phoneSpan[0] = phoneStart;
                        phoneSpan[1] = phoneEnd;
                        break;
                    }
                    // The next attempt searches for a digit from where this one stopped.
                    phoneStart = indexOfDigit(lineStr, phoneEnd);
                }
            }
            if (phoneSpan[0] > -1) {
                // The phone number wins only when it starts before the current choice or nothing
                // else was found.
                if (span != null && span[0] > -1 && span[0] > phoneSpan[0] || span == null) {
                    span = phoneSpan;
                    marker = 57349;
                }
                if (newlineIndex > -1 && newlineIndex > phoneSpan[0]) {
                    newlineIndex = -1;
                }
            }
            if (span != null && span[0] > -1 && newlineIndex == -1) {
                appendSpan(result, (char) marker, line, span);
            } else {
                if (newlineIndex == -1) {
                    result.append(line);
                    return;
                }
                span = new int[]{newlineIndex, newlineIndex + 1};
                appendSpan(result, '\ue009', line, span);
            }
            // Removes everything up to the end of the emitted span, so the next pass works on the
            // text after it.
            line.delete(0, span[1]);
        }
    }

    /**
     * True for chars from 57344 (0xE000) up to but not including 0xF8FF; all markers written in
     * this class lie in that range.
     */
    private static boolean isMarkerChar(char c) {
        if (c < 57344 || c >= '\uf8ff') {
            return false;
        }
        return true;
    }

    /**
     * Returns the smallest index at or after fromIndex holding any of '0' to '9', or -1; it runs
     * one indexOf per digit, ten scans in all.
     */
    private static int indexOfDigit(String text, int fromIndex) {
        int result = -1;
        for (char digit = '0'; digit <= '9'; digit = (char) (digit + 1)) {
            int position = text.indexOf(digit, fromIndex);
            if (position == -1) {
                continue;
            } else {
                if (result == -1) {
                    result = position;
                } else {
                    result = Math.min(result, position);
                }
            }
        }
        return result;
    }

    /**
     * Finds the nearest delimiter after {@code begin} (forward) or the last one before it;
     * with {@code reverse} set the delimiter's length is added to the result.
     */
    private static int findDelimiter(int begin, String word, boolean reverse, boolean forward, String[] delimiters) {
        int start = 0;
        int end = -1;
        int inc = 0;
        int ret = -1;
        // Forward mode returns the smallest index of any delimiter found from begin + 1 on, or -1
        // when none occurs.
        if (forward) {
            for (int i = 0; i < delimiters.length; i++) {
                int ret2 = word.indexOf(delimiters[i], begin + 1);
                if (ret2 != -1 && ret2 < end) {
                    end = ret2;
                    if (reverse) {
                        inc = delimiters[i].length();
                    }
                } else if (ret2 != -1 && end == -1) {
                    end = ret2;
                    if (reverse) {
                        inc = delimiters[i].length();
                    }
                }
            }
            ret = end + inc;
        } else {
            // Backward mode returns the largest index of any delimiter before begin plus, with
            // reverse set, the length of the delimiter found there; with none found it returns -1.
            for (int i2 = 0; i2 < delimiters.length; i2++) {
                while (start != -1 && start < begin) {
                    start = word.indexOf(delimiters[i2], end + 1);
                    if (start > end && start < begin) {
                        end = start;
                        if (reverse) {
                            inc = delimiters[i2].length();
                        }
                    }
                }
                start = 0;
            }
            ret = end + inc;
        }
        return ret;
    }

    private static void appendSpan(StringBuffer result, char marker, StringBuffer line, int[] indices) {
        if (indices[0] > 0) {
            result.append(line.toString().substring(0, indices[0]));
        }
        result.append(marker);
        result.append(line.toString().substring(indices[0], indices[1]));
        result.append('\ue008');
    }

    /**
     * Returns badString with every occurrence of badChar removed; a null string throws
     * NullPointerException.
     */
    public static String removeChar(char badChar, String badString) {
        StringBuffer output = new StringBuffer("");
        for (int i = 0; i < badString.length(); i++) {
            if (badString.charAt(i) != badChar) {
                output.append(badString.charAt(i));
            }
        }
        return output.toString();
    }

    /**
     * Returns fromThis with each line feed replaced by a space.
     */
    public static String newlinesToSpaces(char changeTo, char findThis, String fromThis) {
        StringBuffer output = new StringBuffer("");
        for (int i = 0; i < fromThis.length(); i++) {
            if (fromThis.charAt(i) == '\n') {
                output.append(' ');
            } else {
                output.append(fromThis.charAt(i));
            }
        }
        return output.toString();
    }

    public static void appendMarker(StringBuffer buffer, char marker_type, short marker_value) {
        buffer.append((char) (marker_type | 256));
        buffer.append((char) (57600 + marker_value));
    }

    /**
     * Loads the Image class object once, which getIconPath uses for resource probes; a runtime
     * without it gets a NullPointerException. The previous list is emptied before the new one is
     * stored, so passing the vector already held leaves it empty.
     */
    public static void setImageCache(Vector images) {
        if (imageClass == null) {
            try {
                imageClass = Class.forName("javax.microedition.lcdui.Image");
            } catch (ClassNotFoundException e) {
                throw new NullPointerException("*** FAIL during smoke test ***");
            }
        }
        if (imageList != null) {
            imageList.removeAllElements();
            imageList = null;
            System.gc();
        }
        imageList = images;
    }

    /**
     * Bubble-sorts an index array instead of the strings, comparing lower-cased values; equal
     * strings keep their order and a pass without swaps ends early. Example: {"b", "A", "c"}
     * ascending gives {1, 0, 2}. A null element throws NullPointerException.
     */
    public static int[] sortIndicesIgnoreCase(String[] sortMe, boolean sortAscending) {
        int[] indices = new int[sortMe.length];
        int len = indices.length;
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        for (int i2 = 0; i2 < len - 1; i2++) {
            boolean swapped = false;
            for (int j = 0; j < (len - 1) - i2; j++) {
                if ((sortAscending ? 1 : -1) * sortMe[indices[j]].toLowerCase().compareTo(sortMe[indices[j + 1]].toLowerCase()) > 0) {
                    int temp = indices[j];
                    indices[j] = indices[j + 1];
                    indices[j + 1] = temp;
                    swapped = true;
                }
            }
            if (!swapped) {
                break;
            }
        }
        return indices;
    }

    public static final boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Encrypts the encoded input under the password and returns two lowercase hex digits per byte;
     * the output always has a multiple of 16 characters, so "abc" (3 bytes, padded to 8) gives 16.
     */
    public static String encryptToHex(String password, String input) {
        byte[] encrypted = cipherBlocks(encodeString(input), encodeString(password), true);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < encrypted.length; i++) {
            int n = encrypted[i] & 255;
            // Bytes below 16 get a leading zero so each byte takes exactly two hex digits, which
            // decryptFromHex relies on.
            if (n < 16) {
                buf.append('0');
            }
            buf.append(Integer.toString(n, 16));
        }
        return buf.toString();
    }

    /**
     * Reverses encryptToHex; an odd trailing character is ignored by the length / 2 count, and a
     * non-hex pair throws NumberFormatException.
     */
    public static String decryptFromHex(String password, String input) {
        String input2 = input;
        byte[] b = new byte[input2.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(input2.substring(i << 1, (i << 1) + 2), 16);
        }
        return decodeBytes(cipherBlocks(b, encodeString(password), false));
    }

    /**
     * Pads the data with zero bytes to a multiple of 8, at least one block (13 bytes give 2
     * blocks, 16 bytes), and sizes the key to 24 bytes, padding with zeros or truncating. Each
     * 8-byte block is processed on its own with no chaining between blocks.
     */
    private static byte[] cipherBlocks(byte[] b0, byte[] passwordBytes, boolean encrypt) {
        int nBlocks = (b0.length + 7) / 8;
        if (nBlocks == 0) {
            nBlocks++;
        }
        byte[] b = resizeBytes(b0, nBlocks << 3);
        byte[] key = resizeBytes(passwordBytes, 24);
        BlockCipher bc = new BlockCipher();
        for (int i = 0; i < nBlocks; i++) {
            int offset = i << 3;
            boolean enc = true;
            int iKey = 0;
            int keyInc = 8;
            // Encryption runs encrypt, decrypt, encrypt with the 8-byte key slices at offsets 0, 8
            // and 16; decryption runs decrypt, encrypt, decrypt with the slices at 16, 8 and 0,
            // undoing the steps in reverse.
            if (!encrypt) {
                enc = false;
                iKey = 16;
                keyInc = -8;
            }
            for (int j = 0; j < 3; j++) {
                bc.setKey(key, iKey);
                if (enc) {
                    BlockCipher.writeLong(bc.encrypt(BlockCipher.readLong(b, offset)), b, offset);
                } else {
                    BlockCipher.writeLong(bc.decrypt(BlockCipher.readLong(b, offset)), b, offset);
                }
                enc = !enc;
                iKey += keyInc;
            }
        }
        // After decryption every trailing zero byte is dropped to remove the padding, so plaintext
        // that itself ended in zero bytes comes back without them.
        if (!encrypt) {
            int n = b.length - 1;
            while (n >= 0 && b[n] == 0) {
                n--;
            }
            return resizeBytes(b, n + 1);
        }
        return b;
    }

    /**
     * Copies b0 into a new array of newLength, truncating or padding with zero bytes.
     */
    private static byte[] resizeBytes(byte[] b0, int newLength) {
        byte[] b = new byte[newLength];
        System.arraycopy(b0, 0, b, 0, Math.min(newLength, b0.length));
        return b;
    }

    /**
     * Stores the name tables and fallback set together under iconLock, so a concurrent icon lookup
     * sees either the old or the new settings.
     */
    public static void setIconSets(String[] secondaryNames, String[] primaryNames, String[] setNames, String defaultIconSet) {
        synchronized (iconLock) {
            primaryIconNames = primaryNames;
            secondaryIconNames = secondaryNames;
            iconSetNames = setNames;
            fallbackIconSet = defaultIconSet;
        }
    }

    /**
     * Sets bit 28 (268435456), which getIconPath reads as an explicit set, puts frames in bits 24
     * and up and adds id without shifting. Example: id 3 with frames 2 gives 268435456 + 33554432
     * + 3 = 301989891.
     */
    public static int makeIconCode(int id, int frames) {
        return 268435456 + id + (frames << 24);
    }

    /**
     * Synchronized on the class, so it cannot run while loadImage, which shares that monitor, is
     * running.
     */
    public static synchronized void collectGarbage() {
        System.gc();
    }

    /**
     * Treats path as a cache key for readEntry, not a file URL. When the bytes cannot be read or
     * decoded it falls back to the icon for code 1122866 and, failing that, to a 10x10 image
     * filled with a fixed colour.
     */
    public static synchronized Image loadImage(String path) {
        Image img = null;
        new Exception();
        try {
            byte[] b = readEntry(path);
            img = Image.createImage(b, 0, b.length);
        } catch (Exception e) {
        }
        if (img == null) {
            int flags = 1122866;
            img = getIconFrame(1122866, true);
            if (img == null) {
                img = Image.createImage(10, 10);
                Graphics g = img.getGraphics();
                g.setColor(13882323);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
            }
        }
        return img;
    }

    /**
     * Also takes a cache key; returns true only when the stored bytes decode to an image with
     * positive width and height, and false for null or any failure.
     */
    public static boolean isValidImage(String path) {
        if (path == null) {
            return false;
        }
        boolean valid = false;
        try {
            byte[] b = readEntry(path);
            Image img = Image.createImage(b, 0, b.length);
            valid = img.getWidth() > 0 && img.getHeight() > 0;
        } catch (Exception e) {
        }
        return valid;
    }

    /**
     * Resolves the icon through the resource cache first.
     */
    public static Image getIcon(int iconCode) {
        return getIconFrame(iconCode, true);
    }

    /**
     * Resolves the resource path for the code, loads the image from ResourceCache when checkCache
     * is set or from the application resources otherwise, and returns null on IOException. When
     * bits 4 to 7 are non-zero the image is a horizontal strip of that many equal frames, and the
     * frame in bits 0 to 3 is cropped out.
     */
    public static Image getIconFrame(int iconCode, boolean checkCache) {
        synchronized (iconLock) {
            int frames = (iconCode >> 4) & 15;
            int frame = iconCode & 15;
            String name = getIconName(iconCode);
            String path = getIconPath(iconCode);
            Image image;
            try {
                if (checkCache) {
                    image = ResourceCache.instance.loadImage(path);
                    if (image == null) {
                        image = Image.createImage(path);
                    }
                } else {
                    image = Image.createImage(path);
                }
            } catch (IOException e) {
                return null;
            }
            // Example: a 64-pixel-wide strip with 4 frames and frame 2 is cropped at x 32 with
            // width 16.
            if (frames != 0) {
                int frameWidth = image.getWidth() / frames;
                image = ImageCropper.crop(image, frame * frameWidth, 0, frameWidth, image.getHeight());
            }
            return image;
        }
    }

    /**
     * When bit 16 (0x10000) is clear the name comes from primaryIconNames, otherwise from
     * secondaryIconNames; bits 8 to 15 index the table, and an index beyond its length throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String getIconName(int iconCode) {
        String name;
        synchronized (iconLock) {
            boolean secondary = (iconCode & 0x10000) == 0;
            int id = (iconCode >> 8) & 255;
            name = secondary ? primaryIconNames[id] : secondaryIconNames[id];
        }
        return name;
    }

    /**
     * With bit 16 clear the path is "/email/icons/" + set + "/" + name + ".png", where set comes
     * from iconSetNames via bits 24 to 27 when bit 28 is set and from iconSet otherwise. With bit
     * 16 set the set folder is left out. Example: iconSet "s" and name "mail" give
     * "/email/icons/s/mail.png".
     */
    public static String getIconPath(int iconCode) {
        String path;
        String set;
        synchronized (iconLock) {
            boolean secondary = (iconCode & 0x10000) == 0;
            String name = getIconName(iconCode);
            StringBuffer result = new StringBuffer("/email/icons/");
            if (secondary) {
                boolean explicitSet = (iconCode & 268435456) != 0;
                if (explicitSet) {
                    set = iconSetNames[(iconCode >> 24) & 15];
                } else {
                    set = iconSet;
                }
                result.append(set);
                result.append("/");
                result.append(name);
                result.append(".png");
                // When a different fallback set is configured, the chosen resource is opened as a
                // probe and, if it is absent, the path is rebuilt under the fallback set; the
                // probe stream is closed when found.
                if (!isEmpty(fallbackIconSet) && !fallbackIconSet.equals(set)) {
                    InputStream is = imageClass.getResourceAsStream(result.toString());
                    if (is == null) {
                        result = new StringBuffer("/email/icons/");
                        result.append(fallbackIconSet);
                        result.append("/");
                        result.append(name);
                        result.append(".png");
                    } else {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                result.append(name);
                result.append(".png");
            }
            path = result.toString();
        }
        return path;
    }

    /**
     * Changes the folder used for icons whose code does not name a set; later lookups use it.
     */
    public static void setIconSet(String set) {
        synchronized (iconLock) {
            if (iconSet == null || !iconSet.equals(set)) {
                iconSet = set;
            }
        }
    }

    /**
     * Passes -1 as the icon code so drawImageAligned draws the image itself rather than painting
     * an icon.
     */
    public static void drawImage(Image source, Graphics g, int frames, int frame, int anchor, int offset) {
        drawImageAligned(-1, source, g, frames, frame, anchor, offset);
    }

    /**
     * Passes the icon code along, so a single-frame icon is painted through FormItem.paintIcon;
     * the image is still loaded first, and a null image draws nothing.
     */
    public static void drawIcon(int icon, Graphics g, int frames, int frame, int anchor, int offset) {
        int i = icon;
        drawImageAligned(icon, getIconFrame(icon, true), g, frames, frame, anchor, offset);
    }

    /**
     * Loads the image by cache key and, when maxWidth is positive and the image exceeds either
     * limit, shrinks it by keeping every xStep-th column and yStep-th row, each step the ceiling
     * of original over target size. Example: 300x200 into 100x100 gives steps 3 and 2 and a
     * 100x100 result, so the aspect ratio is not kept.
     */
    public static void drawScaledImage(String attfile_full_path, Graphics g, int frames, int frame, int anchor, int offset, int maxWidth, int maxHeight) {
        System.gc();
        Image img = loadImage(attfile_full_path);
        if (img == null) {
            collectGarbage();
            img = loadImage(attfile_full_path);
            if (img == null) {
                img = null;
            }
        }
        if (img != null && maxWidth > 0 && (maxWidth < img.getWidth() || maxHeight < img.getHeight())) {
            try {
                Image original = img;
                int width = Math.min(maxWidth, original.getWidth());
                int height = Math.min(maxHeight, original.getHeight());
                if (width == 0 || height == 0) {
                    img = null;
                } else {
                    int origWidth = original.getWidth();
                    int origHeight = original.getHeight();
                    // When the width does not divide evenly, the sampled columns fill only part of
                    // each row: a 250-pixel width into 100 gives step 3 and 84 columns, and the
                    // rest of the row stays 0, fully transparent since alpha is processed.
                    int xStep = origWidth % width > 0 ? (origWidth / width) + 1 : origWidth / width;
                    int yStep = origHeight % height > 0 ? (origHeight / height) + 1 : origHeight / height;
                    int[] scaledRgb = new int[width * height];
                    int imgSize = origWidth * origHeight;
                    // Images above 10000 pixels are read in bands of 10000 / origWidth rows, so
                    // the temporary buffer never holds more than 10000 ints at once.
                    if (imgSize > 10000) {
                        // large images are read in bands of at most 10000 pixels
                        int processed = 0;
                        int MAX_ROWS = 10000 / origWidth;
                        int scanline = 0;
                        int remainingInMem = MAX_ROWS * origWidth;
                        int[] rgbData = new int[remainingInMem];
                        while (processed < imgSize && scanline < origHeight) {
                            // The last band shrinks to the rows left, and its buffer is
                            // reallocated to that size.
                            if (MAX_ROWS + scanline > origHeight) {
                                MAX_ROWS = origHeight - scanline;
                                remainingInMem = MAX_ROWS * origWidth;
                                rgbData = new int[remainingInMem];
                            }
                            original.getRGB(rgbData, 0, origWidth, 0, scanline, origWidth, MAX_ROWS);
                            int editedLines = 0;
                            while (editedLines < MAX_ROWS && ((scanline + editedLines) / yStep) < height) {
                                int i = ((scanline + editedLines) / yStep) * width;
                                int scanlineOffset = editedLines * origWidth;
                                for (int k = 0; (k * xStep) < origWidth; k++) {
                                    scaledRgb[i + k] = rgbData[scanlineOffset + (k * xStep)];
                                }
                                editedLines += yStep;
                            }
                            processed = processed + rgbData.length;
                            scanline += MAX_ROWS;
                        }
                    } else {
                        int[] rgbData2 = new int[imgSize];
                        original.getRGB(rgbData2, 0, origWidth, 0, 0, origWidth, origHeight);
                        for (int l = 0; l < origHeight && (l / yStep) < height; l++) {
                            int i2 = (l / yStep) * width;
                            int scanlineOffset2 = l * origWidth;
                            for (int j = 0; (j * xStep) < origWidth; j++) {
                                scaledRgb[i2 + j] = rgbData2[scanlineOffset2 + (j * xStep)];
                            }
                        }
                    }
                    img = Image.createRGBImage(scaledRgb, width, height, true);
                }
            } catch (Throwable e) {
                screenWidth /= 2;
                screenHeight /= 2;
                Image original2 = Image.createImage(maxWidth, maxHeight);
                Graphics tmp_g = original2.getGraphics();
                tmp_g.setColor(0);
                tmp_g.fillRect(0, 0, maxWidth, maxHeight);
                img = Image.createImage(original2);
            }
        }
        if (img != null) {
            drawImage(img, g, frames, frame, anchor, offset);
        }
        System.gc();
    }

    /**
     * The frame width is the image width divided by frames, so frames must be at least 1. Anchor 1
     * (Graphics.HCENTER) centres the frame in the clip width, anchor 8 (Graphics.RIGHT) places it
     * offset pixels from the clip's right edge, and any other value uses offset as x; y is always
     * 0 and 20 is Graphics.TOP | Graphics.LEFT.
     */
    private static void drawImageAligned(int iconCode, Image img, Graphics g, int frames, int frame, int anchor, int offset) {
        if (img != null) {
            int imageWidth = img.getWidth() / frames;
            int finalOffset = offset;
            // Example: clip width 240 and a 48-pixel image with 2 frames give a frame width of 24,
            // centred at x 108.
            if (anchor == 1) {
                finalOffset = (g.getClipWidth() - imageWidth) / 2;
            } else if (anchor == 8) {
                finalOffset = (g.getClipWidth() - imageWidth) - offset;
            }
            // A multi-frame strip is clipped to one frame and shifted left by frame * frameWidth
            // so only that frame shows; the previous clip is restored afterwards.
            if (frames > 1) {
                int oldX = g.getClipX();
                int oldY = g.getClipY();
                int oldWidth = g.getClipWidth();
                int oldHeight = g.getClipHeight();
                int i = frame * imageWidth;
                g.clipRect(finalOffset, 0, imageWidth, img.getHeight());
                g.drawImage(img, finalOffset - i, 0, 20);
                g.setClip(oldX, oldY, oldWidth, oldHeight);
            } else if (iconCode != -1) {
                FormItem.paintIcon(g, iconCode, finalOffset, 0, 20);
            } else {
                g.drawImage(img, finalOffset, 0, 20);
            }
        }
    }

    /**
     * Reads a midlet attribute, returning def when it is missing or empty; the midlet must already
     * be set.
     */
    public static final String getPropertyOrDefault(String name, String def) {
        String ret = AbstractMidletApp.midlet.getAppProperty(name);
        if (isEmpty(ret)) {
            return def;
        }
        return ret;
    }

    /**
     * Joins tokens with delim, adding one after the last token only when trailing is set: {"a",
     * "b"} with ',' gives "a,b" or "a,b,". A null array gives "" and a null element is appended as
     * "null".
     */
    public static final String joinStrings(String[] tokens, char delim, boolean trailing) {
        if (tokens == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tokens.length; i++) {
            sb.append(tokens[i]);
            if (i == tokens.length - 1) {
                if (trailing) {
                    sb.append(delim);
                }
            } else {
                sb.append(delim);
            }
        }
        return sb.toString();
    }

    /**
     * Splits list at delim, keeping the delimiter at the end of each piece when include is set;
     * null or empty input gives null. Example: "a;;b" gives {"a", "", "b"}, "a;b;" gives {"a",
     * "b"} with no empty last piece, and "a b" split on ' ' with include gives {"a ", "b"}.
     */
    public static final String[] splitString(String list, char delim, boolean include) {
        if (isEmpty(list)) {
            return null;
        }
        int count = 0;
        int offs = 0;
        while (true) {
            int i = list.indexOf(delim, offs);
            if (-1 != i) {
                offs = i + 1;
                count++;
            } else {
                // A trailing delimiter adds no piece, so the count matches the pieces the second
                // loop fills.
                if (list.charAt(list.length() - 1) != delim) {
                    count++;
                }
                String[] nodes = new String[count];
                int nodeCount = 0;
                int ldex = 0;
                while (true) {
                    int rdex = list.indexOf(delim, ldex);
                    if (-1 != rdex) {
                        if (!include) {
                            nodes[nodeCount] = list.substring(ldex, rdex);
                            ldex = rdex + 1;
                        } else {
                            nodes[nodeCount] = list.substring(ldex, rdex + 1);
                            ldex = rdex + 1;
                        }
                        nodeCount++;
                    } else {
                        // The text after the last delimiter becomes the final piece unless every
                        // slot is already filled.
                        if (nodeCount < count) {
                            nodes[count - 1] = list.substring(ldex);
                        }
                        return nodes;
                    }
                }
            }
        }
    }

    public static final String[] splitSemicolons(String list) {
        return splitString(list, ';', false);
    }

    /**
     * Decodes UTF-8 by the high nibble of each lead byte: 0 to 7 take one byte, 12 and 13 two, 14
     * three and 15 four. A continuation byte in lead position returns null, and a sequence cut off
     * by the end of the array throws inside the try and also returns null. Example: 0xC3 0xA9
     * gives (3 << 6) | 41 = 233, 'é'.
     */
    public static final String decodeUtf8(byte[] b, int offset, int len) {
        // The char array is as long as the byte array, which suffices because every sequence
        // yields no more chars than it has bytes.
        char[] chars = new char[b.length];
        int ch = 0;
        int i = 0;
        try {
            while (i < len) {
                byte currentByte = b[i];
                switch (((currentByte & 255) >> 4) & 15) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        chars[ch++] = (char) currentByte;
                        i++;
                        break;
                    case 12:
                    case 13:
                        chars[ch++] = (char) (((currentByte & 31) << 6) | (b[i + 1] & 63));
                        i += 2;
                        break;
                    case 14:
                        chars[ch++] = (char) (((currentByte & 15) << 12) | ((b[i + 1] & 63) << 6) | (b[i + 2] & 63));
                        i += 3;
                        break;
                    case 15:
                        // Four-byte sequences become a surrogate pair. Example: 0xF0 0x9F 0x98
                        // 0x80 gives 0x1F600, minus 0x10000 is 0xF600, so the chars are 0xD83D and
                        // 0xDE00.
                        int uc = (((currentByte & 3) << 18) | ((b[i + 1] & 63) << 12) | ((b[i + 2] & 63) << 6) | (b[i + 3] & 63)) - 65536;
                        // encode as a surrogate pair
                        chars[ch++] = (char) (0xd800 | ((uc & 1047552) >> 10));
                        chars[ch++] = (char) (0xdc00 | (uc & 1023));
                        i += 4;
                        break;
                    default:
                        return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return new String(chars, 0, ch);
    }

    /**
     * UTF-8 goes through decodeUtf8 and may therefore return null; any other charset uses the
     * String constructor, and an unsupported one falls back to the platform default.
     */
    private static String decodeWithCharset(byte[] data, String charset) {
        String result;
        try {
            if ("UTF-8".equals(charset)) {
                result = decodeUtf8(data, 0, data.length);
            } else {
                result = new String(data, charset);
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * An unsupported charset falls back to the platform default encoding instead of throwing.
     */
    public static byte[] getStringBytes(String str, String charset) {
        try {
            return str.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }

    public static void splitUrl(String url, String[] fields) {
        int hostStart = -1;
        int hostEnd = url.indexOf("://");
        String host = null;
        String path = "/";
        if (hostEnd != -1) {
            // 47 is '/', the first one after the scheme separator.
            hostStart = url.indexOf(47, hostEnd + 3);
            if (hostStart != -1) {
                path = url.substring(hostStart);
                host = url.substring(hostEnd + 3, hostStart);
            } else {
                host = url.substring(hostEnd + 3);
            }
            fields[0] = url.substring(0, hostEnd + 3);
            fields[1] = host;
            fields[2] = path;
        }
    }

    /**
     * Turns text marked by markupText into screen items. Spans of types 57345, 57346 and 57349 are
     * passed to FormItem.appendPieces whole with newpara set; other tokens are split on spaces,
     * each piece keeping its space, and appended one by one. The line-break type 57353 sets the
     * expandable flag on the last item, or adds a single-space piece when there is none yet; the
     * final item always has the flag cleared.
     */
    public static BaseItem[] layoutText(ItemScreen screen, char[] textBody, boolean useHeading, boolean integratedList, Font font) {
        Vector itemList = new Vector();
        int len = textBody.length;
        int offset = 0;
        StringBuffer token = new StringBuffer();
        char[] markerType = new char[1];
        short[] markerValue = new short[1];
        String targetText = null;
        String lastWritten = null;
        boolean newpara = false;
        while (offset < len) {
            offset = readToken(textBody, offset, len, token, markerType, markerValue);
            char type = markerType[0];
            int iMarkerValue = 0;
            if (type == 57345 || type == 57349 || type == 57346) {
                newpara = true;
            }
            if (type == 57353) {
                if (itemList.size() > 0) {
                    ((BaseItem) itemList.elementAt(itemList.size() - 1)).setExpandable(true);
                } else {
                    itemList.addElement(FormItem.newStyledPiece(screen, " ", false, true, -1, false, false));
                }
            } else if (!newpara) {
                String[] pieces = splitString(token.toString(), ' ', true);
                if (pieces != null) {
                    for (int i = 0; i < pieces.length; i++) {
                        if (!isEmpty(pieces[i])) {
                            FormItem.appendPieces(screen, itemList, font, pieces[i], false, -1, false, false, false, 0, newpara, screen.getWidth2(), type, false);
                        }
                    }
                }
            } else {
                FormItem.appendPieces(screen, itemList, font, token.toString(), false, -1, false, false, false, 0, newpara, screen.getWidth2(), type, false);
            }
            newpara = false;
        }
        BaseItem[] result = new BaseItem[itemList.size()];
        for (int i2 = 0; i2 < itemList.size(); i2++) {
            result[i2] = (BaseItem) itemList.elementAt(i2);
        }
        if (result.length >= 1) {
            result[result.length - 1].setExpandable(false);
        }
        return result;
    }

    /**
     * 64, 0 and 8 are Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN and Font.SIZE_SMALL.
     */
    public static Font getDefaultFont() {
        return Font.getFont(64, 0, 8);
    }

    /**
     * Opens the file read-only (mode 1), throws when it does not exist, and reads fileSize bytes
     * in a loop because one read may return fewer; if the stream ends early the remaining bytes
     * stay zero. The finally block closes both again, with errors ignored.
     */
    public static byte[] readFileBytes(String fileName) throws Exception {
        InputStream is = null;
        FileConnection fc = null;
        byte[] b;
        try {
            fc = (FileConnection) Connector.open(fileName, 1);
            if (!fc.exists()) {
                fc.close();
                throw new Exception("file not exist");
            }
            is = fc.openInputStream();
            b = new byte[((int) fc.fileSize())];
            int off = 0;
            while (off < b.length) {
                int n = is.read(b, off, b.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            is.close();
            fc.close();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e3) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e4) {
                }
            }
        }
        return b;
    }

    /**
     * Returns the size in bytes, or -1 when the file is missing or any exception occurs; the
     * connection is closed on every path.
     */
    public static long getFileSize(String fileName) {
        FileConnection fc = null;
        long lSize = -1;
        try {
            fc = (FileConnection) Connector.open(fileName);
            if (fc.exists()) {
                lSize = fc.fileSize();
            }
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e4) {
                }
            }
        } catch (Throwable th) {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e3) {
            }
            throw th;
        }
        return lSize;
    }

    /**
     * Returns false when the file is missing or the connection cannot be opened or queried.
     */
    public static boolean fileExists(String fileName) {
        Connection c = null;
        boolean bResult = false;
        try {
            FileConnection fc = (FileConnection) Connector.open(fileName);
            c = fc;
            if (fc.exists()) {
                bResult = true;
            }
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e4) {
                }
            }
        } catch (Throwable th) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e3) {
            }
            throw th;
        }
        return bResult;
    }

    /**
     * True only when the file's last-modified time is strictly later than modificationDate; any
     * exception gives false.
     */
    public static boolean isModifiedSince(String fileName, long modificationDate) {
        Connection c = null;
        boolean bResult = false;
        try {
            FileConnection fc = (FileConnection) Connector.open(fileName);
            c = fc;
            if (fc.lastModified() > modificationDate) {
                bResult = true;
            }
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e4) {
                }
            }
        } catch (Throwable th) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e3) {
            }
            throw th;
        }
        return bResult;
    }

    /**
     * Returns the file's last-modified time, or 0 when the connection fails.
     */
    public static long getLastModified(String fileName) {
        Connection c = null;
        long result = 0;
        try {
            FileConnection fc = (FileConnection) Connector.open(fileName);
            c = fc;
            result = fc.lastModified();
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e4) {
                }
            }
        } catch (Throwable th) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e3) {
            }
            throw th;
        }
        return result;
    }

    public static String resolvePhotoPath(short pic_num, String file_name) {
        String ret = null;
        return photosDir + (!photosDir.endsWith("/") ? "/" : "") + file_name;
    }

    /**
     * Creates the file when it is missing; when it exists and bResobj is false it throws "file
     * exists". It then reopens in write mode (2), truncates to zero and writes content, so bResobj
     * true replaces an existing file's contents.
     */
    public static void writeFile(String filename, byte[] content, boolean bResobj) throws Exception {
        FileConnection fc = null;
        OutputStream os = null;
        try {
            fc = (FileConnection) Connector.open(filename);
            if (!fc.exists()) {
                fc.create();
                fc.close();
            } else if (!bResobj) {
                fc.close();
                throw new Exception("file exists");
            }
            fc.close();
            fc = (FileConnection) Connector.open(filename, 2);
            fc.truncate(0);
            os = fc.openOutputStream();
            os.write(content);
            os.flush();
            os.close();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e3) {
            }
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e4) {
            }
        }
    }

    /**
     * Deletes the file when it exists; a missing file or any failure is ignored.
     */
    public static void deleteFile(String filename) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(filename);
            if (fc.exists()) {
                fc.delete();
            }
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e4) {
                }
            }
        } catch (Throwable th) {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e3) {
            }
            throw th;
        }
    }

    public static String getFileName(String full_file_name) {
        try {
            char[] c = full_file_name.toCharArray();
            int idx = -1;
            for (int i = c.length - 1; i > -1; i--) {
                if (c[i] == "/".charAt(0)) {
                    idx = i;
                    i = -1;
                }
            }
            if (idx != -1) {
                full_file_name = full_file_name.substring(idx + "/".length());
            }
        } catch (Exception e) {
        }
        return full_file_name;
    }

    /**
     * Removes the text from the last '.' on: "a.b.c" gives "a.b", ".profile" gives "" and "name"
     * stays as it is.
     */
    public static String stripExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int idx = fileName.lastIndexOf(46);
        if (idx == 0) {
            return "";
        }
        if (idx >= 0) {
            return fileName.substring(0, idx);
        }
        return fileName;
    }

    /**
     * Returns the text after the last '.': "a.b.c" gives "c", while "a." and a name without a dot
     * give "".
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int idx = fileName.lastIndexOf(46);
        if (idx >= 0) {
            if ((idx + 1) < fileName.length()) {
                return fileName.substring(idx + 1, fileName.length());
            }
            return "";
        }
        return "";
    }

    /**
     * Starts by guessing dir from a trailing '/' in filePath, then replaces the guess with
     * isDirectory() and reads directorySize(true), which counts subdirectories, or fileSize. On
     * any failure valid is false and size stays -1 with the guessed dir. One trailing '/' is
     * removed from fileName before the entry is built.
     */
    public static FileEntry createFileInfo(String fileName, String filePath) {
        long size = -1;
        boolean dir = filePath.charAt(filePath.length() - 1) == '/';
        boolean valid = true;
        FileConnection currentFile = null;
        try {
            currentFile = (FileConnection) Connector.open(filePath);
            dir = currentFile.isDirectory();
            if (dir) {
                size = currentFile.directorySize(true);
            } else {
                size = currentFile.fileSize();
            }
        } catch (SecurityException e) {
            valid = false;
        } catch (Exception e2) {
            valid = false;
        } finally {
            if (currentFile != null) {
                try {
                    currentFile.close();
                } catch (IOException iOException) {
                }
            }
        }
        if (fileName.charAt(fileName.length() - 1) == '/') {
            fileName = fileName.substring(0, fileName.length() - 1);
        }
        return new FileEntry(fileName, filePath, size, dir, valid);
    }

    /**
     * Uses the part of the path after the last '/' as the display name.
     */
    public static FileEntry getFileInfo(String filePath) {
        return createFileInfo(getFileName(filePath), filePath);
    }

    /**
     * Divides by 1024 at most twice to pick the unit message (288, 289 or 290), then shows three
     * significant digits using integer steps of * 1000 / 1024. Example: 1536 gives remainder 1500
     * and divisor 1000, so "1" plus ".50"; 150000 gives "146" with no fraction; 2621440 gives
     * "2.50".
     */
    public static String formatSize(long size) {
        long size2 = size;
        int suffixLength2 = 0;
        while (size2 >= 1024 && suffixLength2 < 2) {
            size2 /= 1024;
            suffixLength2++;
        }
        long remainder = size;
        long divisor = 1;
        for (int i = 0; i < suffixLength2; i++) {
            remainder = (remainder * 1000) / 1024;
            divisor *= 1000;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(remainder / divisor);
        // The fraction digits are taken from the decimal string of remainder just after the
        // integer part, enough to make three digits in total.
        if (sb.length() < 3 && suffixLength2 > 0) {
            int mantissaInt = sb.length();
            int mantissaFract = 3 - sb.length();
            sb.append(".");
            sb.append(Long.toString(remainder).substring(mantissaInt, mantissaInt + mantissaFract));
        }
        sb.append(" ");
        if (suffixLength2 == 0) {
            sb.append(ResourceManager.getMessage(288));
        } else if (suffixLength2 == 1) {
            sb.append(ResourceManager.getMessage(289));
        } else {
            sb.append(ResourceManager.getMessage(290));
        }
        return sb.toString();
    }

    /**
     * Decodes a header made of one or more encoded words "=?charset?encoding?text?=". Input not
     * starting with "=?" and ending with "?=" is returned unchanged; a malformed word returns "".
     * Text between encoded words is dropped, and an encoding other than Q or B contributes
     * nothing. Example: "=?UTF-8?Q?caf=C3=A9?=" gives "café".
     */
    public static String decodeMimeWord(String encodedWord) {
        if (isEmpty(encodedWord) || !encodedWord.startsWith("=?") || !encodedWord.endsWith("?=")) {
            return encodedWord;
        }
        int pos = 0;
        StringBuffer result = new StringBuffer();
        int pos9;
        do {
            int pos2 = pos + "=?".length();
            int pos3 = encodedWord.indexOf("?", pos2);
            int pos4 = pos3;
            if (pos3 == -1) {
                return "";
            }
            String charset = encodedWord.substring(pos2, pos4);
            int pos5 = pos4 + "?".length();
            int pos6 = pos5;
            if (pos5 == -1) {
                return "";
            }
            int pos7 = encodedWord.indexOf("?", pos6);
            int pos8 = pos7;
            if (pos7 == -1) {
                return "";
            }
            String encType = encodedWord.substring(pos6, pos8);
            pos9 = pos8 + "?".length();
            int pos10 = pos9;
            if (pos9 == -1) {
                return "";
            }
            pos6 = encodedWord.indexOf("?=", pos10);
            pos9 = pos6;
            if (pos6 == -1) {
                return "";
            }
            String rest = encodedWord.substring(pos10, pos9);
            if (encType.equals("Q") || encType.equals("q")) {
                result.append(decodeQuotedPrintable(rest, charset));
            } else if (encType.equals("B") || encType.equals("b")) {
                result.append(decodeWithCharset(Base64Decoder.decode(rest), charset));
            }
        } while ((pos = encodedWord.indexOf("=?", pos9 + "?=".length())) != -1);
        return result.toString();
    }

    /**
     * Q decoding: "=XX" becomes the byte with that hex value and '_' a space; other characters are
     * written as their low byte. A '=' without two following characters throws
     * ArrayIndexOutOfBoundsException and bad hex NumberFormatException, both reaching the caller.
     */
    private static String decodeQuotedPrintable(String source, String charset) {
        char[] inputData = source.toCharArray();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(inputData.length);
        for (int i = 0; i < inputData.length; i++) {
            if (inputData[i] == '=') {
                i++;
                char high = inputData[i];
                i++;
                char low = inputData[i];
                bos.write((Integer.parseInt(new StringBuffer().append("").append(high).toString(), 16) << 4) + Integer.parseInt(new StringBuffer().append("").append(low).toString(), 16));
            } else if (inputData[i] == '_') {
                bos.write(32);
            } else {
                bos.write(inputData[i]);
            }
        }
        return decodeWithCharset(bos.toByteArray(), charset);
    }

    public static String replaceUrlTag(String body, String url) {
        int pos2;
        if (isEmpty(url)) {
            return body;
        }
        int pos1 = body.indexOf("<URL/>");
        int pos = pos1;
        if (pos1 >= 0) {
            return new StringBuffer().append(body.substring(0, pos)).append("<URLSTART>").append(url).append("<URLSEP>").append(url).append("<URLEND>").append(body.substring(pos + 6)).toString();
        }
        int pos3 = body.indexOf("<URL>");
        int posStart = pos3;
        if (pos3 < 0 || (pos2 = body.indexOf("</URL>")) < 0) {
            return body;
        }
        return new StringBuffer().append(body.substring(0, posStart)).append("<URLSTART>").append(url).append("<URLSEP>").append(body.substring(posStart + 5, pos2)).append("<URLEND>").append(body.substring(pos2 + 6)).toString();
    }

    /**
     * Returns def for null or empty s, otherwise s.
     */
    public static String defaultIfEmpty(String s, String def) {
        if (!isEmpty(s)) {
            return s;
        }
        return def;
    }

    /**
     * Replaces each '%' with "%25": "a%b" gives "a%25b"; a string without '%' is returned as it
     * is.
     */
    public static String escapePercent(String str) {
        int pos = str.indexOf('%');
        if (pos == -1) {
            return str;
        }
        StringBuffer sb = new StringBuffer(str.length() + 16);
        int lastPos = 0;
        do {
            sb.append(str.substring(lastPos, pos));
            sb.append("%25");
            lastPos = pos + 1;
            pos = str.indexOf('%', lastPos);
        } while (pos != -1);
        sb.append(str.substring(lastPos, str.length()));
        return sb.toString();
    }

    /**
     * Reverses escapePercent: "a%25b" gives "a%b". Every '%' must begin "%25"; any other, as in
     * "a%20b", throws IllegalArgumentException.
     */
    public static String unescapePercent(String str) {
        int pos = str.indexOf('%');
        if (pos == -1) {
            return str;
        }
        StringBuffer sb = new StringBuffer(str.length() + 16);
        int lastPos = 0;
        while (str.length() >= pos + 3 && "%25".equals(str.substring(pos, pos + 3))) {
            sb.append(str.substring(lastPos, pos));
            sb.append("%");
            lastPos = pos + 3;
            pos = str.indexOf('%', lastPos);
            if (pos == -1) {
                sb.append(str.substring(lastPos, str.length()));
                return sb.toString();
            }
        }
        throw new IllegalArgumentException("Parameter to unescapePercentSign contains unescaped '%' char.");
    }
}
