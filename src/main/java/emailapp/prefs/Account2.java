package emailapp.prefs;

import emailapp.storage.PersistentStore;

import java.util.Vector;

/**
 * One mail folder: its flags, paging and MailDetails. A local folder (drafts, outbox) keeps its
 * messages in a PersistentStore: under the folder header the list of message ids, and under
 * buildKey(id, header) each message row.
 */
public class Account2 {
    private static final int MAX_PAGES = 10;
    /** folders holding details, for releaseAll */
    private static Vector loadedFolders = new Vector();

    public String id;
    public String name;
    public String email;
    public short type;
    public boolean remote;
    public boolean readOnly;
    public boolean synced;
    public boolean draft;
    public boolean ordered;
    public boolean flipped;
    public boolean loadRequested;
    public boolean refreshPending;
    public boolean refreshSilent;
    public boolean detailsLoaded;
    public boolean changed;

    private String displayName;
    private int limit;
    private int pageCount;
    private int pageIndex;
    private MailDetails details;
    private PersistentStore store;
    private String header;
    private Object extra;

    public Account2 (String name, String displayName, int limit, boolean remote) {
        this.name = name;
        this.displayName = displayName;
        this.limit = limit;
        this.remote = remote;
    }

    public Account2 (String name, String id, String displayName, short type, short unread, boolean remote,
            boolean readOnly, boolean synced, boolean ordered, int pageCount, int pageIndex, int limit) {
        this(name, displayName, limit, remote);
        this.id = id;
        this.type = type;
        this.readOnly = readOnly;
        this.synced = synced;
        this.ordered = ordered;
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
    }

    public static String buildKey(String messageId, String header) {
        return header + "\n" + messageId;
    }

    public static int getMaxPages() {
        return MAX_PAGES;
    }

    /** Drops the message lists of every folder. */
    public static void releaseAll() {
        synchronized (loadedFolders) {
            for (int i = 0; i < loadedFolders.size(); i++) {
                Account2 f = (Account2) loadedFolders.elementAt(i);
                f.details = null;
                f.detailsLoaded = false;
            }
            loadedFolders.removeAllElements();
        }
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName == null || displayName.length() == 0 ? name : displayName;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public Object getExtra() {
        return extra;
    }

    public MailDetails getDetails() {
        if (details == null) {
            details = new MailDetails(this, limit);
            synchronized (loadedFolders) {
                loadedFolders.addElement(this);
            }
        }
        return details;
    }

    /** Moves to the next or previous page with an empty list. */
    void turnPage(boolean forward) {
        pageIndex += forward ? 1 : -1;
        details = new MailDetails(this, limit);
        detailsLoaded = false;
    }

    /** Reads the stored messages into target (a folder without a store keeps its rows). */
    public void loadDetails(MailDetails target) {
        if (store != null) {
            target.count = 0;
            store.setOpen(true);
            String[] ids = store.read(header);
            for (int i = 0; i < ids.length; i++) {
                target.addRecord(store.read(buildKey(ids[i], header)));
            }
            store.setOpen(false);
        }
        detailsLoaded = true;
    }

    /** Attaches the folder to its store under header and, when load is set, reads its messages. */
    public boolean writeTo(PersistentStore store, int row, boolean load, String header, Object extra) {
        this.store = store;
        this.header = header;
        this.extra = extra;
        if (load) {
            loadDetails(getDetails());
        }
        return true;
    }

    /** Stores the whole folder: its id list and every row. */
    public boolean writeTo(PersistentStore store, String header) {
        MailDetails d = getDetails();
        String[] ids = new String[d.count];
        System.arraycopy(d.ids, 0, ids, 0, d.count);
        this.store = store;
        this.header = header;
        return writeTo(store, ids, true, header, extra) && store.write(header, ids);
    }

    /** Writes the folder back to the store it was read from; the stored rows of removed ids are dropped. */
    public boolean writeBack(String[] removed) {
        if (store == null) {
            return false;
        }
        store.setOpen(true);
        boolean ok = writeTo(store, removed, false, header, extra) && writeTo(store, header);
        store.setOpen(false);
        return ok;
    }

    /** Stores one message row and adds its id to the folder. */
    public boolean writeTo(PersistentStore store, String messageId, String header, Object extra) {
        Vector ids = new Vector();
        ids.addElement(messageId);
        return writeTo(store, new String[]{messageId}, false, header, extra)
                && writeTo(store, ids, false, true, header, extra);
    }

    /** Stores the rows of the given ids; an id without a row has its stored row removed. */
    public boolean writeTo(PersistentStore store, String[] ids, boolean replace, String header, Object extra) {
        MailDetails d = getDetails();
        boolean ok = true;
        for (int i = 0; ids != null && i < ids.length; i++) {
            int row = d.findIndex(ids[i]);
            if (row > -1) {
                ok &= store.write(buildKey(ids[i], header), d.toRecord(row));
            } else {
                store.delete(buildKey(ids[i], header));
            }
        }
        return ok;
    }

    /** Sets the folder's id list (replace) or adds the ids it lacks. */
    public boolean writeTo(PersistentStore store, Vector ids, boolean replace, boolean add, String header, Object extra) {
        Vector all = replace ? new Vector() : AccountManager.toVector(store.read(header));
        for (int i = 0; ids != null && i < ids.size(); i++) {
            if (!all.contains(ids.elementAt(i))) {
                all.addElement(ids.elementAt(i));
            }
        }
        return store.write(header, AccountManager.toStringArray(all));
    }
}
