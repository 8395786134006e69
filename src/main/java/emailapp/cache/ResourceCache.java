/*
 * Keeps an in-memory table of cache entries, keyed by string and by nonzero server index, on top
 * of a CdsStore, and tracks where each entry's data lives as bit flags. Flag 1 means a classpath
 * resource named by the entry's value exists, and flags 2, 4 and 8 mean the store holds a record
 * under the text ("T_"), binary ("C_") or image ("P_") key. open must run first: it passes the
 * account settings to the store, loads it, and builds the table. update then checks entries and
 * moves text records to binary keys, and commit moves binary records to image keys and writes the
 * index file. The readers (loadImage, loadBytes, getString) choose a source by these flags.
 */
package emailapp.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import emailapp.prefs.AccountManager;
import emailapp.util.EmailUtils;

public final class ResourceCache {

    /**
     * Backing store; open, switchAccount and the size getters also change or read its fields
     * directly (clientId, imsi, currentDir, index).
     */
    public final CdsStore store;
    private String accountName;
    private String serverUrl;
    private String authToken;
    private String deviceId;
    private Hashtable entriesById = new Hashtable();  // Integer (server index) -> DataEntry
    /**
     * Used as the monitor by the synchronized blocks in this class, so the same lock also covers
     * entriesById.
     */
    public Hashtable entries = new Hashtable();        // String (key) -> DataEntry

    /**
     * commit writes the index through this static reference rather than through this object, so it
     * must be set before commit is called.
     */
    public static ResourceCache instance;

    /**
     * Only stores the arguments; nothing is read from the store until open.
     */
    public ResourceCache(CdsStore store, String accountName, String serverUrl, String authToken, String deviceId) {
        this.serverUrl = serverUrl;
        this.accountName = accountName;
        this.authToken = authToken;
        this.deviceId = deviceId;
        this.store = store;
    }

    ///***********************************************************************
    //***********************************************************************
    //*** Initialization
    //***********************************************************************
    //***********************************************************************

    public final boolean open(CdsRecord[] records) {
        synchronized (entries) {
            entriesById.clear();
            entries.clear();
        }
        CdsStore current = this.store;
        String accName = this.accountName;
        String srvUrl = this.serverUrl;
        String auth = this.authToken;
        String dev = this.deviceId;
        // Copies the settings onto the store under its own field names: accountName becomes
        // clientId, serverUrl imsi, authToken operatorId and deviceId countryId. They are set
        // before load so that load sees the values for this account.
        String clientId = accName;
        String imsi = srvUrl;
        String operatorId = auth;
        String countryId = dev;

        current.clientId = clientId;
        current.imsi = imsi;
        current.operatorId = operatorId;
        current.countryId = countryId;

        // The table is filled from the records whether or not the store loaded, so the return
        // value reports only the load result, not whether entries exist.
        if (!current.load()) {
            fillEntries(records);
            return false;
        }
        fillEntries(records);
        return true;
    }

    ///***********************************************************************
    //***********************************************************************
    //*** Key builders
    //***********************************************************************
    //***********************************************************************

    private static String binaryKey(String keyStr) {
        // The three prefixes keep the stages of one key apart in the store: for key "inbox" the
        // binary record is "C_inbox", the image record "P_inbox" and the text record "T_inbox".
        return new StringBuffer().append("C_").append(keyStr).toString();
    }

    private static String imageKey(String keyStr) {
        return new StringBuffer().append("P_").append(keyStr).toString();
    }

    public static String textKey(String keyStr) {
        return new StringBuffer().append("T_").append(keyStr).toString();
    }

    ///***********************************************************************
    //***********************************************************************
    //*** Bitmap/image methods
    //***********************************************************************
    //***********************************************************************

    public final Image loadImage(String keyStr) {
        // Image records (flag 8) win over a bundled resource (flag 1). Returns null when the key
        // is unknown, when neither flag is set, when the store has no bytes, or when the resource
        // cannot be decoded.
        synchronized (entries) {
            DataEntry entry;
            if ((entry = (DataEntry) entries.get(keyStr)) != null) {
            	 if (hasFlag(entry.flags, (byte) 8)) {
                    byte[] bytes = store.readFile(imageKey(entry.key));
                    if (bytes != null) {
                        return Image.createImage(bytes, 0, bytes.length);
                    }
                } else if (hasFlag(entry.flags, (byte) 1)) {
                    if (entry.value != null) {
                        try {
                            return Image.createImage(entry.value);
                        } catch (IOException ioe) {
                            return null;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * True only for a known key whose data has been committed to an image record.
     */
    public final boolean isPersisted(String keyStr) {
        synchronized (entries) {
            DataEntry entry = (DataEntry) entries.get(keyStr);
            return entry != null && hasFlag(entry.flags, (byte) 8);
        }
    }

    /**
     * Same source priority as loadImage, but returns raw bytes: the image record from the store,
     * or the whole bundled resource read into memory. Null when nothing applies or reading fails.
     */
    public final byte[] loadBytes(String keyStr) {
        synchronized (entries) {
            byte[] result = null;
            DataEntry entry;
            if ((entry = (DataEntry) entries.get(keyStr)) != null) {
                if (hasFlag(entry.flags, (byte) 8)) {
                    result = store.readFile(imageKey(keyStr));
                } else if (hasFlag(entry.flags, (byte) 1)) {
                    if (entry.value != null) {
                        // Starts with 5120 bytes of capacity and copies in 512-byte chunks; a
                        // 6000-byte resource takes 12 reads, and the buffer grows once past 5120.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(5120);
                        byte[] buf = new byte[512];
                        InputStream is = null;
                        try {
                            is = this.getClass().getResourceAsStream(entry.value);
                            if (is == null) {
                                return null;
                            }
                            // Stops when read returns -1 at end of stream, and also on a zero-byte
                            // read.
                            for (int bytesRead = is.read(buf); bytesRead > 0; bytesRead = is.read(buf)) {
                                baos.write(buf, 0, bytesRead);
                            }
                            result = baos.toByteArray();
                        } catch (IOException ioe) {
                            result = null;
                        } finally {
                            if (is != null) {
                                // Both streams are closed whatever the outcome; close errors are
                                // ignored so that they cannot replace the result.
                                try { is.close(); } catch (Exception e) { }
                            }
                            try { baos.close(); } catch (Exception e) { }
                        }
                        return result;
                    }
                }
            }
            return result;
        }
    }

    ///***********************************************************************
    //***********************************************************************
    //*** String accessor
    //***********************************************************************
    //***********************************************************************

    public final String getString(String keyStr) {
        // Checks the flags in a fixed order (text, binary, image, resource) and uses the first one
        // set, so an entry with flags 2 and 8 gives the store value for the "T_" key. Null for an
        // unknown key or an entry with no flags.
        synchronized (entries) {
            DataEntry entry;
            if ((entry = (DataEntry) entries.get(keyStr)) != null) {
                String clientId = null;
                if (hasFlag(entry.flags, (byte) 2)) {
                    clientId = store.getClientId(textKey(keyStr));
                } else if (hasFlag(entry.flags, (byte) 4)) {
                    clientId = store.getClientId(binaryKey(keyStr));
                } else if (hasFlag(entry.flags, (byte) 8)) {
                    clientId = store.getClientId(imageKey(keyStr));
                } else if (hasFlag(entry.flags, (byte) 1)) {
                    // Entries backed only by a bundled resource return the label taken from their
                    // record.
                    clientId = entry.label;
                }

                return clientId;
            }
            return null;
        }
    }

    ///***********************************************************************
    //***********************************************************************
    //*** Update (mark/validate entries)
    //***********************************************************************
    //***********************************************************************

    public final boolean update(String[] persisted, String[] removed, String[] deleted) {
        // Works in two passes. The first checks every key in persisted and removed against the
        // store and handles deleted; the second runs only if all checks passed and moves text
        // records to binary keys. Flags cleared and entries dropped during the first pass stay
        // changed even when it returns false.
        boolean allValid = true;
        if (persisted != null) {
            // A persisted key is valid only if its entry exists, has the text flag, and the store
            // still holds the "T_" record; a missing record also clears flag 2.
            for (int i = 0; i < persisted.length; i++) {
                boolean valid = true;
                DataEntry entry;
                if ((entry = (DataEntry) entries.get(persisted[i])) != null) {
                    if (!hasFlag(entry.flags, (byte) 2)) {
                        valid = false;
                    }
                    if (!store.isCachedFile(textKey(persisted[i]))) {
                        valid = false;
                        entry.flags = withFlag(entry.flags, (byte) 2, false);
                    }
                } else {
                    valid = false;
                }
                if (!valid) {
                    allValid = false;
                }
            }
        }
        if (removed != null) {
            // For removed keys only the first storage flag found, in text, binary, image, resource
            // order, is checked, and a missing record clears just that flag.
            for (int i = 0; i < removed.length; i++) {
                boolean valid = true;
                DataEntry entry;
                if ((entry = (DataEntry) entries.get(removed[i])) == null) {
                    valid = false;
                } else if (hasFlag(entry.flags, (byte) 2)) {
                    if (!store.isCachedFile(textKey(removed[i]))) {
                        valid = false;
                        entry.flags = withFlag(entry.flags, (byte) 2, false);
                    }
                } else if (hasFlag(entry.flags, (byte) 4)) {
                    if (!store.isCachedFile(binaryKey(removed[i]))) {
                        valid = false;
                        entry.flags = withFlag(entry.flags, (byte) 4, false);
                    }
                } else if (hasFlag(entry.flags, (byte) 8)) {
                    if (!store.isCachedFile(imageKey(removed[i]))) {
                        valid = false;
                        entry.flags = withFlag(entry.flags, (byte) 8, false);
                    }
                } else if (hasFlag(entry.flags, (byte) 1)) {
                    InputStream is = null;
                    is = this.getClass().getResourceAsStream(entry.value);
                    if (is == null) {
                        valid = false;
                        entry.flags = withFlag(entry.flags, (byte) 1, false);
                    } else {
                        try { is.close(); } catch (IOException e) { }
                    }
                } else {
                    valid = false;
                }
                if (!valid) {
                    allValid = false;
                }
            }
        }
        // Deletions are applied whatever the checks found. An entry with a bundled resource is
        // reset to flag 1 alone, falling back to that resource; any other entry leaves both maps.
        if (deleted != null) {
            for (int i = 0; i < deleted.length; i++) {
                DataEntry entry;
                if ((entry = (DataEntry) entries.get(deleted[i])) != null) {
                    if (hasFlag(entry.flags, (byte) 1)) {
                        entry.flags = (byte) 1;
                    } else {
                        entries.remove(deleted[i]);
                        entriesById.remove(new Integer(entry.index));
                    }
                }
            }
        }
        // A single failed check blocks every promotion below.
        if (!allValid) {
            return false;
        } else {
            DataEntry entry2;
            if (removed != null) {
                for (int i = 0; i < removed.length; i++) {
                    if ((entry2 = (DataEntry) entries.get(removed[i])) == null) {
                        return false;
                    }
                    if (hasFlag(entry2.flags, (byte) 2)) {
                        // Moves the "T_" record to the "C_" key, then swaps the flags: flags 3
                        // (text plus resource) become 5 (binary plus resource). A failed move
                        // returns false at once, and keys moved before it stay moved.
                        if (!store.replaceRecord(textKey(removed[i]), binaryKey(removed[i]))) {
                            return false;
                        }
                        entry2.flags = withFlag(withFlag(entry2.flags, (byte) 2, false), (byte) 4, true);
                    } else if (!hasFlag(entry2.flags, (byte) 4)
                            && !hasFlag(entry2.flags, (byte) 8)
                            && !hasFlag(entry2.flags, (byte) 1)) {
                        return false;
                    }
                }
            }
            if (persisted != null) {
                for (int i = 0; i < persisted.length; i++) {
                    entry2 = (DataEntry) entries.get(persisted[i]);
                    if (hasFlag(entry2.flags, (byte) 2)) {
                        if (!store.replaceRecord(textKey(persisted[i]), binaryKey(persisted[i]))) {
                            return false;
                        }
                        entry2.flags = withFlag(withFlag(entry2.flags, (byte) 2, false), (byte) 4, true);
                    } else if (!hasFlag(entry2.flags, (byte) 4)
                            && !hasFlag(entry2.flags, (byte) 8)
                            && !hasFlag(entry2.flags, (byte) 1)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    ///***********************************************************************
    //***********************************************************************
    //*** Commit (persist image entries)
    //***********************************************************************
    //***********************************************************************

    public final boolean commit() {
        // Promotes every entry holding a binary record to an image record, moving "C_" to "P_" and
        // flag 4 to 8. Returns true only if at least one entry moved.
        boolean committed = false;
        synchronized (entries) {
            Enumeration keys;
            if ((keys = entries.keys()) != null) {
                while (keys.hasMoreElements()) {
                    String keyStr = (String) keys.nextElement();
                    DataEntry entry = (DataEntry) entries.get(keyStr);
                    if (hasFlag(entry.flags, (byte) 4)) {
                        if (!store.replaceRecord(binaryKey(keyStr), imageKey(keyStr))) {
                            // A failed move returns at once without writing the index, and entries
                            // moved before it keep their new flags.
                            return false;
                        }
                        entry.flags = withFlag(withFlag(entry.flags, (byte) 4, false), (byte) 8, true);
                        committed = true;
                    }
                }
            }
        }
        // The index is written after the loop even when nothing moved.
        instance.loadIndex();
        if (committed) {
            // The garbage-collection call and the global flag follow only an actual promotion.
            EmailUtils.collectGarbage();
            AccountManager.setGlobalFlag((short) 26, true);
        }
        return committed;
    }

    /**
     * Passes the current index to CdsStore.writeStore with cds.sys in the current directory,
     * and returns its result.
     */
    public final boolean loadIndex() {
        boolean saved = false;
        CdsStore current = this.store;
        // The path depends on currentDir, so it writes the copy for whichever directory load or
        // switchAccount last selected; the false third argument differs from the true passed in
        // switchAccount.
        String indexPath = CdsStore.joinPath(current.currentDir, "cds.sys");
        saved = CdsStore.writeStore(indexPath, current.index, false);
        return saved;
    }

    ///***********************************************************************
    //***********************************************************************
    //*** Misc utilities
    //***********************************************************************
    //***********************************************************************

    public final String getPlan() {
        // "premium" is used only when the store has no index; otherwise the value stored under the
        // imsi key is returned as it is.
        String plan = "premium";
        CdsStore current;
        if ((current = this.store).index == null) {
            plan = "premium";
        } else {
            plan = current.index.getProperty(current.imsi);
        }
        return plan;
    }

    /**
     * Records the plan name under the imsi key and writes the index to cds.sys in the rep_email
     * directory under rootDir. It then finds the directory for this client, operator and country.
     * If a subdirectory named after the plan exists, it becomes currentDir and its own cds.sys is
     * read into the index; otherwise the store reloads itself. The index must not be null here.
     */
    public final void switchAccount(String account) {
        CdsStore current = this.store;
        String planName = account;
        CdsStore store = current;
        current.index.setProperty(current.imsi, planName);
        String rootDir = CdsStore.joinDirPath(store.rootDir, "rep_email");
        CdsStore.writeStore(CdsStore.joinPath(rootDir, "cds.sys"), store.index, true);
        rootDir = store.index.findName(store.clientId, store.operatorId, store.countryId);
        String combinedPath = CdsStore.joinDirPath(rootDir, planName);
        if (!CdsStore.fileExists(combinedPath, 1)) {
            store.load();
        } else {
            store.currentDir = CdsStore.joinDirPath(rootDir, planName);
            CdsStore.readStore(store.index, CdsStore.joinPath(store.currentDir, "cds.sys"), false);
        }
    }

    /**
     * Reads slot 1 of the Long pair that the index keeps per path in downloadTimes. Returns 0 when
     * there is no current directory, no index, no pair for the path, or an empty slot.
     */
    public final long getPrimarySize(String path) {
        CdsStore current = this.store;
        String repPath = path;
        CdsStore store = current;
        if (current.currentDir != null && store.index != null) {
            Long[] times = (Long[]) store.index.downloadTimes.get(repPath);
            if (times != null && times[1] != null) {
                return times[1].longValue();
            } else {
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    /**
     * Same lookup as getPrimarySize but on slot 0 of the pair.
     */
    public final long getSecondarySize(String path) {
        CdsStore current = this.store;
        String repPath = path;
        CdsStore store = current;
        if (current.currentDir != null && store.index != null) {
            Long[] times = (Long[]) store.index.downloadTimes.get(repPath);
            if (times != null && times[0] != null) {
                return times[0].longValue();
            } else {
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    ///***********************************************************************
    //***********************************************************************
    //*** Helpers
    //***********************************************************************
    //***********************************************************************

    private static boolean hasFlag(byte flags, byte flag) {
        // Tests one bit: flags 5 with flag 4 gives 5 & 4 = 4, so the result is true; with flag 2
        // it gives 0, so false.
        return (flags & flag) != 0;
    }

    /**
     * Sets or clears one bit; the cast is needed because the bitwise operators yield int. Clearing
     * 2 from 6 gives 6 & ~2 = 4; setting 8 on 4 gives 12.
     */
    public static byte withFlag(byte flags, byte flag, boolean value) {
        byte result;
        if (value) {
            result = (byte) (flags | flag);
        } else {
            result = (byte) (flags & ~flag);
        }
        return result;
    }

    /**
     * Builds one entry per record and derives its flags from what actually exists: the bundled
     * resource and each of the three store keys. Several flags can be set together. A null array
     * leaves the table empty.
     */
    private void fillEntries(CdsRecord[] records) {
        if (records != null) {
            synchronized (entries) {
                for (int i = 0; i < records.length; i++) {
                    DataEntry entry = new DataEntry(records[i].index, records[i].path, records[i].clientId, records[i].alias);
                    // Records with index 0 are reachable only by key. When two records share a
                    // path the later one replaces the earlier in entries, but the earlier one can
                    // stay in entriesById under its own index.
                    if (records[i].index != 0) {
                        entriesById.put(new Integer(records[i].index), entry);
                    }
                    entries.put(records[i].path, entry);
                    // Probes for the resource only when the entry has a value, and closes the
                    // stream straight away; only its existence sets flag 1.
                    InputStream res = entry.value != null ? this.getClass().getResourceAsStream(entry.value) : null;
                    if (res != null) {
                        try { res.close(); } catch (IOException e) { }
                        entry.flags = withFlag(entry.flags, (byte) 1, true);
                    }
                    if (store.getClientId(textKey(entry.key)) != null) {
                        entry.flags = withFlag(entry.flags, (byte) 2, true);
                    }
                    if (store.getClientId(binaryKey(entry.key)) != null) {
                        entry.flags = withFlag(entry.flags, (byte) 4, true);
                    }
                    if (store.getClientId(imageKey(entry.key)) != null) {
                        entry.flags = withFlag(entry.flags, (byte) 8, true);
                    }
                }
            }
        }
    }
}
