/*
 * Keeps a file cache on the device through the JSR-75 FileConnection API, under rootDir/rep_email.
 * load() reads the top-level cds.sys index and finds or creates a numbered cdsNN directory for the
 * current client, operator and country. It then picks a service-level subdirectory beneath that
 * directory and sets currentDir and index. readFile, isCachedFile, getClientId and replaceRecord
 * depend on those two fields and return null or false until load succeeds. Every connection is
 * opened through openConnection, which sleeps about a millisecond first. The top-level index is
 * written as text lines, while each service directory's cds.sys is written with
 * DownloadStore.save.
 */
package emailapp.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import emailapp.util.EmailUtils;

public final class CdsStore {

    /**
     * Base directory; load joins rep_email under it to form the cache root.
     */
    final String rootDir;
    /**
     * When true, replaceRecord rewrites the service directory's cds.sys right after changing the
     * key mapping.
     */
    public final boolean dualWrite;
    /**
     * Identifiers that load and createStore read when looking up or recording the directory for
     * this client; imsi keys the stored service level.
     */
    String clientId;
    String imsi;
    String operatorId;
    String countryId;
    /**
     * Service-level directory of the active cache, ending in '/' as built by joinDirPath; null
     * until load or createStore succeeds.
     */
    public String currentDir;
    /**
     * Store loaded by load or built by createStore; lookups need it and currentDir to be non-null.
     */
    public DownloadStore index;

    public CdsStore(String rootDir, boolean dualWrite) {
        this.rootDir = rootDir;
        this.dualWrite = dualWrite;
    }

    /**
     * Adds a slash only when dir lacks one, so joinPath("root", "cds.sys") and joinPath("root/",
     * "cds.sys") both give "root/cds.sys"; dir must be non-empty or charAt throws.
     */
    public static String joinPath(String dir, String name) {
        if (dir.charAt(dir.length() - 1) == '/')
            return dir + name;
        else
            return dir + "/" + name;
    }

    /**
     * Builds a directory URL that always ends in exactly one '/', as FileConnection expects for
     * directories; joinDirPath("root", "cds01/") gives "root/cds01/". Both arguments must be
     * non-empty.
     */
    static String joinDirPath(String dir, String name) {
        String trimmed = name;
        if (trimmed.charAt(trimmed.length() - 1) == '/')
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        if (dir.charAt(dir.length() - 1) == '/')
            return dir + trimmed + "/";
        else
            return dir + "/" + trimmed + "/";
    }

    /**
     * Accepts null and swallows close errors; returning null lets callers close and clear a
     * variable in one expression.
     */
    private static FileConnection closeConnection(FileConnection conn) {
        if (conn == null)
            return null;
        try {
            conn.close();
        } catch (IOException e) {}
        return null;
    }

    /**
     * Parses the file at path into store, or into a new DownloadStore when store is null, and
     * returns it. It returns null when the path cannot be opened, is missing, is a directory, or
     * fails to parse; in the last two cases the path is deleted so a fresh store can be written
     * there.
     */
    static DownloadStore readStore(DownloadStore store, String path, boolean isIndexFile) {
        try {
            // Pauses about a millisecond before touching the file system; an interruption is
            // ignored and work continues.
            Thread.sleep(1L);
        } catch (InterruptedException e) {}
        FileConnection conn = openConnection(path);
        if (conn == null)
            return null;
        if (conn.exists()) {
            if (!conn.isDirectory()) {
                DownloadStore result = store;
                if (store == null)
                    result = new DownloadStore();
                InputStream in = null;
                try {
                    in = conn.openInputStream();
                    // The top-level index holds directory entries and a service directory's
                    // cds.sys holds file entries, so the flag picks the matching loader.
                    if (isIndexFile)
                        result.loadDirectories(in);
                    else
                        result.loadFiles(in);
                    // The finally block still closes the stream and connection after this return.
                    return result;
                } catch (Exception e) {
                    // an unreadable file is deleted below
                } finally {
                    try {
                        if (in != null)
                            in.close();
                        if (conn != null)
                            conn.close();
                    } catch (IOException ignored) {}
                }
            }
            // a directory or unreadable file in place of the store is removed
            closeConnection(conn);
            // Passing true removes the path itself, not only its contents, clearing the way for
            // writeStore to create a file there.
            deleteRecursive(path, true);
        } else {
            closeConnection(conn);
        }
        return null;
    }

    /**
     * Creates the directory when absent and makes it visible, writable and readable. It returns
     * true when anything already exists at path, without checking that it is a directory.
     */
    private static boolean ensureDirectory(String path, boolean readOnly, boolean hidden, boolean exists) {
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {}
        FileConnection conn = openConnection(path);
        if (conn == null)
            return false;
        if (!conn.exists()) {
            try {
                conn.mkdir();
            } catch (IOException e) {
                closeConnection(conn);
                return false;
            }
            // If the attributes cannot be set, the new directory is deleted so no partly
            // configured directory is left behind.
            try {
                conn.setHidden(false);
                conn.setWritable(true);
                conn.setReadable(true);
            } catch (IOException e) {
                try {
                    conn.delete();
                } catch (IOException ignored) {}
                closeConnection(conn);
                return false;
            }
        }
        closeConnection(conn);
        return true;
    }

    /**
     * Turns an IOException from Connector.open into null; every caller treats null as failure.
     */
    private static FileConnection openConnection(String path) {
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {}
        FileConnection conn = null;
        try {
            conn = (FileConnection) Connector.open(path);
        } catch (IOException e) {
            conn = null;
        }
        return conn;
    }

    /**
     * Replaces the whole content of path with data, creating the file if needed. It returns false
     * when path is a directory or any step throws IOException.
     */
    public static boolean writeFile(String path, byte[] data) {
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {}
        FileConnection conn = openConnection(path);
        if (conn == null)
            return false;
        try {
            if (conn.exists()) {
                if (conn.isDirectory()) {
                    closeConnection(conn);
                    return false;
                }
                // Truncating to zero first means a shorter write leaves no tail of the old
                // content.
                conn.truncate(0L);
            } else {
                conn.create();
            }
        } catch (IOException e) {
            try {
                if (conn != null)
                    conn.close();
            } catch (IOException ignored) {}
            return false;
        }
        OutputStream out = null;
        try {
            out = conn.openOutputStream(0L);
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
                if (conn != null)
                    conn.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Deletes every child directory whose name starts with prefix, leaving plain files alone. A
     * missing or non-directory path counts as success, and only a listing error returns false.
     */
    private static boolean deleteSubdirectories(String path, String prefix) {
        FileConnection conn = openConnection(path);
        if (conn != null && conn.exists()) {
            if (!conn.isDirectory()) {
                closeConnection(conn);
                return true;
            }
            try {
                Enumeration e = conn.list();
                do {
                    if (!e.hasMoreElements())
                        break;
                    String name = EmailUtils.escapePercent((String) e.nextElement());
                    // FileConnection.list marks directories with a trailing '/', which tells
                    // subdirectories from files here.
                    if (name.endsWith("/") && name.startsWith(prefix))
                        deleteRecursive(joinDirPath(path, name), true);
                } while (true);
            } catch (IOException e) {
                closeConnection(conn);
                return false;
            }
            closeConnection(conn);
        } else {
            closeConnection(conn);
        }
        return true;
    }

    /**
     * Depth-first delete. A plain file is deleted whether or not deleteSelf is set, and for a
     * directory deleteSelf decides whether the emptied directory itself is removed. A missing or
     * unopenable path returns true.
     */
    private static boolean deleteRecursive(String path, boolean deleteSelf) {
        FileConnection conn = openConnection(path);
        if (conn != null) {
            if (conn.exists()) {
                if (conn.isDirectory()) {
                    try {
                        Enumeration entries = conn.list();
                        // The parent connection is closed before descending, so each recursion
                        // level holds no open connection of its own.
                        closeConnection(conn);
                        do {
                            if (!entries.hasMoreElements())
                                break;
                            String name = EmailUtils.escapePercent((String) entries.nextElement());
                            if (name.endsWith("/")) {
                                // The first subdirectory that fails stops the walk and returns
                                // false, leaving later entries in place.
                                if (!deleteRecursive(joinDirPath(path, name), true))
                                    return false;
                            } else {
                                FileConnection child = openConnection(joinPath(path, name));
                                if (child != null && child.exists())
                                    child.delete();
                                closeConnection(child);
                            }
                        } while (true);
                        // Reopened after the children are gone, because the directory can only be
                        // deleted once it is empty.
                        if (deleteSelf) {
                            FileConnection selfConn = openConnection(path);
                            if (selfConn != null && selfConn.exists())
                                selfConn.delete();
                            closeConnection(selfConn);
                        }
                        return true;
                    } catch (IOException e) {
                        return false;
                    }
                }
                try {
                    conn.delete();
                } catch (IOException e) {
                    closeConnection(conn);
                    return false;
                }
                closeConnection(conn);
            } else {
                closeConnection(conn);
            }
        }
        return true;
    }

    /**
     * Looks name up in index and returns the whole file as bytes, or null when nothing is loaded,
     * the name is unknown, or reading fails.
     */
    public final byte[] readFile(String name) {
        if (currentDir == null || index == null)
            return null;
        String fileInfo[] = index.getFileInfo(name);
        if (fileInfo == null)
            return null;
        // Element 0 of the file info is a name relative to currentDir.
        String path = joinPath(currentDir, fileInfo[0]);
        FileConnection conn = openConnection(path);
        if (conn == null)
            return null;
        ByteArrayOutputStream bos = null;
        InputStream in = null;
        try {
            byte buf[] = new byte[512];
            bos = new ByteArrayOutputStream(2048);
            in = conn.openInputStream();
            int len;
            // Copies 512-byte chunks until read returns -1 at end of stream, so a 1300-byte file
            // takes three reads of 512, 512 and 276.
            for (len = in.read(buf); len > 0; len = in.read(buf))
                bos.write(buf, 0, len);

            bos.flush();
            byte bytes[] = bos.toByteArray();
            return bytes;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (bos != null)
                    bos.close();
                if (in != null)
                    in.close();
                if (conn != null)
                    conn.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Returns element 1 of the file info for key, or null when nothing is loaded or the key is
     * unknown.
     */
    public final String getClientId(String key) {
        String s;
        if (currentDir == null || index == null)
            s = null;
        else {
            String fileInfo[] = index.getFileInfo(key);
            if (fileInfo == null)
                return null;
            s = fileInfo[1];
        }
        return s;
    }

    /**
     * True only when index knows name and a non-directory exists at its path; an index entry whose
     * file is gone gives false.
     */
    public final boolean isCachedFile(String name) {
        if (currentDir == null || index == null)
            return false;
        String fileInfo[] = index.getFileInfo(name);
        if (fileInfo == null)
            return false;
        String path = joinPath(currentDir, fileInfo[0]);
        FileConnection conn = openConnection(path);
        if (conn == null)
            return false;
        if (conn.exists()) {
            if (conn.isDirectory()) {
                closeConnection(conn);
                return false;
            } else {
                closeConnection(conn);
                return true;
            }
        } else {
            closeConnection(conn);
            return false;
        }
    }

    /**
     * Moves the index entry of oldKey to newKey without renaming the file on disk. If newKey
     * already had an entry, that entry's file is deleted first. It returns false and leaves the
     * mapping untouched when the old file is missing or that delete fails.
     */
    public final boolean replaceRecord(String oldKey, String newKey) {
        if (currentDir == null || index == null) {
            return false;
        } else {
            FileConnection conn = null;
            String oldInfo[] = index.getFileInfo(oldKey);
            if (oldInfo == null)
                return false;
            String oldPath = oldInfo[0];
            String newPath = joinPath(currentDir, oldPath);
            conn = openConnection(newPath);
            // The old file is checked before the index is touched, so an early return leaves the
            // mapping unchanged.
            if (conn == null || !conn.exists() || conn.isDirectory()) {
                closeConnection(conn);
                return false;
            }
            String existingInfo[] = index.getFileInfo(newKey);
            if (existingInfo != null) {
                String existingPath = existingInfo[0];
                // newPath is reused here for the file of the entry newKey already had.
                if (!deleteRecursive(newPath = joinPath(currentDir, existingPath), true)) {
                    closeConnection(conn);
                    return false;
                }
                index.removeFile(newKey);
            }
            closeConnection(conn);
            // Removal comes before putFile, so the entry keeps its path and element 1 but is
            // reachable only under newKey.
            index.removeFile(oldKey);
            index.putFile(newKey, oldInfo[0], oldInfo[1]);
            // Without dualWrite, the change stays in memory until something else writes the store.
            if (dualWrite) {
                String indexPath = joinPath(currentDir, "cds.sys");
                return writeStore(indexPath, index, false);
            } else {
                return true;
            }
        }
    }

    /**
     * Writes store to path, either as readable text (textMode) or through DownloadStore.save. It
     * truncates or creates the file first and returns false when path is a directory or an
     * IOException occurs.
     */
    public static boolean writeStore(String path, DownloadStore store, boolean textMode) {
        FileConnection conn = openConnection(path);
        if (conn == null)
            return false;
        try {
            if (conn.exists()) {
                if (conn.isDirectory()) {
                    closeConnection(conn);
                    return false;
                }
                conn.truncate(0L);
            } else {
                conn.create();
            }
        } catch (IOException e) {
            try {
                if (conn != null)
                    conn.close();
            } catch (IOException ignored) {}
            return false;
        }
        OutputStream out = null;
        try {
            // The literal "cds" is an interned string, so every writeStore call in the VM
            // serializes on the same lock.
            synchronized ("cds") {
                out = conn.openOutputStream(0L);
                if (textMode) {
                    DownloadStore s = store;
                    PrintStream printStream = new PrintStream(out);
                    int entryCount = s.downloadKeys.size();
                    int prefixCount = 1;
                    Integer curKey = new Integer(1);
                    // Walks Integer keys from 1 upward until downloadKeys.size() entries are
                    // printed, skipping gaps and renumbering output. With keys 1 and 3 and a size
                    // of 2, key 1 prints as dir.1, key 2 is skipped, and key 3 prints as dir.2.
                    // The loop ends only once that many keys are found.
                    while (entryCount > 0) {
                        if (s.downloads.containsKey(curKey)) {
                            String fileInfo[] = (String[]) s.downloads.get(curKey);
                            StringBuffer key = new StringBuffer(100);
                            String entryPrefix;
                            (key.append("dir")).append('.');
                            key.append(Integer.toString(prefixCount++));
                            key.append('.');
                            entryPrefix = key.toString();
                            printStream.print(entryPrefix);
                            printStream.print("name");
                            printStream.print('=');
                            printStream.println(fileInfo[0]);
                            printStream.print(entryPrefix);
                            printStream.print("clientid");
                            printStream.print('=');
                            printStream.println(fileInfo[1]);
                            printStream.print(entryPrefix);
                            printStream.print("operatorid");
                            printStream.print('=');
                            printStream.println(fileInfo[2]);
                            printStream.print(entryPrefix);
                            printStream.print("countryid");
                            printStream.print('=');
                            printStream.println(fileInfo[3]);
                            printStream.print(entryPrefix);
                            printStream.print("last_accessed");
                            printStream.print('=');
                            printStream.println(fileInfo[4]);
                            printStream.print(entryPrefix);
                            printStream.print("date_translated");
                            printStream.print('=');
                            // fileInfo[4] must be a decimal millisecond count, since it is parsed
                            // here and also printed raw as last_accessed.
                            printStream.println(new Date(Long.parseLong(fileInfo[4])).toString());
                            printStream.print(entryPrefix);
                            printStream.print("cds_version");
                            printStream.print('=');
                            printStream.println("1.0");
                            printStream.println();
                            curKey = new Integer(curKey.intValue() + 1);
                            entryCount--;
                        } else {
                            curKey = new Integer(curKey.intValue() + 1);
                        }
                    }
                    // Each property becomes an imsi.N block, with the property key as value and
                    // the stored string as service_level.
                    Enumeration props = s.properties.keys();
                    prefixCount = 1;
                    do {
                        if (!props.hasMoreElements())
                            break;
                        String key = (String) props.nextElement();
                        StringBuffer keyPrefix = new StringBuffer(30);
                        String propPrefix;
                        (keyPrefix.append("imsi")).append('.');
                        keyPrefix.append(Integer.toString(prefixCount++));
                        keyPrefix.append('.');
                        propPrefix = keyPrefix.toString();
                        printStream.print(propPrefix);
                        printStream.print("value");
                        printStream.print('=');
                        printStream.println(key);
                        String value = (String) s.properties.get(key);
                        printStream.print(propPrefix);
                        printStream.print("service_level");
                        printStream.print('=');
                        printStream.println(value);
                        printStream.println();
                    } while (true);
                    // PrintStream reports errors only through checkError, so write failures
                    // surface here as false; the finally block still closes the stream and
                    // connection.
                    if (printStream.checkError())
                        return false;
                    printStream.flush();
                    printStream.close();
                } else {
                    // Binary form, used for each service directory's cds.sys.
                    store.save(out);
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
                if (conn != null)
                    conn.close();
            } catch (Exception ignored) {
            }

        }
        return true;
    }

    /**
     * Selects the cache for the current identifiers and sets index and currentDir, returning false
     * if any file step fails. A missing top-level index starts a fresh cache. An unknown client
     * gets a new cdsNN directory, possibly after evicting one. A known client gets its
     * service-level subdirectory opened or rebuilt.
     */
    boolean load() {
        String repDir = joinDirPath(rootDir, "rep_email");
        String indexPath = joinPath(repDir, "cds.sys");
        DownloadStore store = null;
        // With no readable index, earlier cds* directories under rep_email are cleared and
        // createStore starts over with cds01.
        if ((store = readStore(null, indexPath, true)) == null) {
            boolean dirOk = ensureDirectory(rootDir, false, true, true);
            if (!dirOk)
                return false;
            dirOk = ensureDirectory(repDir, false, true, true);
            if (!dirOk)
                return false;
            boolean cleared = deleteSubdirectories(repDir, "cds");
            if (!cleared)
                return false;
            else
                return createStore(store, repDir, clientId, operatorId, countryId, "premium");
        }
        String imsiDir;
        // findName gives the existing cds directory for this client, operator and country, or
        // null.
        if ((imsiDir = store.findName(clientId, operatorId, countryId)) == null) {
            // with more than two stored directories the least recently accessed one is evicted
            if (store.downloads.size() > 2) {
                // Finds the entry with the smallest last-access time in fileInfo[4]; among times
                // 100, 50 and 200 the entry at 50 is evicted.
                Enumeration entries = store.downloads.keys();
                String oldest[] = null;
                long oldestTime = Long.MAX_VALUE;
                do {
                    if (!entries.hasMoreElements())
                        break;
                    Integer key = (Integer) entries.nextElement();
                    String fileInfo[] = (String[]) store.downloads.get(key);
                    if (oldestTime > Long.parseLong(fileInfo[4])) {
                        oldest = fileInfo;
                        oldestTime = Long.parseLong(fileInfo[4]);
                    }
                } while (true);
                // Element 0 is the full directory path, because createStore records cdsDir after
                // joining it with repDir.
                String oldestPath = oldest[0];
                FileConnection conn = openConnection(oldestPath);
                if (conn != null && conn.exists()) {
                    closeConnection(conn);
                    if (!deleteRecursive(oldestPath, true))
                        return false;
                    // The index is not rewritten here because createStore writes the top-level
                    // index afterwards with this entry removed.
                    store.removeDownload(oldest[1], oldest[2], oldest[3]);
                } else {
                    store.removeDownload(oldest[1], oldest[2], oldest[3]);
                    // The directory is already gone, so only the stale entry is dropped and the
                    // index is saved at once.
                    boolean statusOk = writeStore(joinPath(repDir, "cds.sys"), store, true);
                    if (!statusOk)
                        return false;
                }
            }
            return createStore(store, repDir, clientId, operatorId, countryId, "premium");
        }
        String service_level;
        boolean updated = false;
            {
                // The service level stored for imsi picks the subdirectory. When none is stored,
                // premium is recorded, and a missing directory is rebuilt through createStore.
                if ((service_level = store.getProperty(imsi)) == null) {
                    service_level = "premium";
                    store.setProperty(imsi, service_level);
                    updated = true;
                    imsiDir = joinDirPath(imsiDir, service_level);
                    // True when anything, file or directory, exists at imsiDir.
                    boolean exists = fileExists(imsiDir, 1);
                    if (!exists)
                        return createStore(store, repDir, clientId, operatorId, countryId, service_level);
                } else {
                    imsiDir = joinDirPath(imsiDir, service_level);
                }
                boolean status = ensureDirectory(imsiDir, false, true, true);
                if (!status)
                    return false;
                indexPath = joinPath(imsiDir, "cds.sys");
                // The file list is loaded into the same store that holds the directory entries, so
                // one object serves both index files.
                if (readStore(store, indexPath, false) == null) {
                    // An unreadable or missing file list means the directory's contents are
                    // cleared, keeping the directory itself, and an empty list is written.
                    deleteRecursive(imsiDir, false);
                    status = writeStore(indexPath, store, false);
                    if (!status)
                        return false;
                }
                // The top-level index is rewritten only when a default service level was just
                // added.
                if (updated) {
                    status = writeStore(joinPath(repDir, "cds.sys"), store, true);
                    if (!status)
                        return false;
                }
                // Assigned last, so any earlier failure leaves index and currentDir as they were.
                index = store;
                currentDir = imsiDir;
            }
            return true;
        }

    /**
     * Returns whether anything exists at path; type is not consulted.
     */
    static boolean fileExists(String path, int type) {
        FileConnection conn = null;
        boolean ret = false;
        if ((conn = openConnection(path)) != null) {
            ret = conn.exists();
            conn.isDirectory();
            closeConnection(conn);
        }
        return ret;
    }

    /**
     * Creates the next cdsNN directory with a service-level subdirectory and records it in store,
     * or in a new store when store is null. It then writes the top-level index as text and the
     * subdirectory's cds.sys in binary, and sets currentDir and index.
     */
    private boolean createStore(DownloadStore store, String repDir, String clientId,
            String operatorId, String countryId, String service_level) {
        int nextKey;
        String cdsDir;
        // Names are zero-padded below 10, so nextKey 3 gives cds03 and 12 gives cds12.
        if (store == null)
            cdsDir = "cds01";
        else if ((nextKey = store.nextKey()) < 10) {
            StringBuffer sb = new StringBuffer();
            sb.append("cds0").append(Integer.toString(nextKey));
            cdsDir = sb.toString();
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("cds").append(Integer.toString(nextKey));
            cdsDir = sb.toString();
        }
        cdsDir = joinDirPath(repDir, cdsDir);
        boolean dirOk = ensureDirectory(cdsDir, false, true, true);
        if (!dirOk)
            return false;
        String imsiDir = joinDirPath(cdsDir, service_level);
        dirOk = ensureDirectory(imsiDir, false, true, true);
        if (!dirOk)
            return false;
        DownloadStore s = store;
        if (store == null)
            s = new DownloadStore();
        long now = System.currentTimeMillis();
        // The current time becomes the entry's last-access value, which load later compares when
        // choosing what to evict.
        s.putDownload(cdsDir, clientId, operatorId, countryId, now);
        s.setProperty(imsi, service_level);
        String indexPath = joinPath(repDir, "cds.sys");
        // The top-level index goes out first; if it fails, currentDir and index keep their
        // previous values.
        boolean statusOk = writeStore(indexPath, s, true);
        if (!statusOk)
            return false;
        currentDir = imsiDir;
        String dataPath = joinPath(imsiDir, "cds.sys");
        // The per-directory file is written in binary form, matching the loadFiles path in
        // readStore.
        statusOk = writeStore(dataPath, s, false);
        if (!statusOk)
            return false;
        index = s;
        return true;
    }
}
