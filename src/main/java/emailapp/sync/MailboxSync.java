/*
 * Keeps a mailbox session's local drafts, its folder-name list and its sent-record history in
 * persistent stores. All storage work runs on one low-priority worker thread, fed by a first-in,
 * first-out queue of numbered commands. Callers post work through enqueueCommand, setPendingFolder
 * or appendSentRecords; run decodes each entry, does the store writes and then reports most op
 * codes to eventSink. Transport replies arrive through onComplete and go to the subclass's
 * dispatchCommand, while sendMessage and sendRequest hand requests to the transport queue. The
 * constructor queues command 3 before any other command, and stop ends the worker, after which run
 * drops the store handles.
 */
package emailapp.sync;

import emailapp.transfer.ResponseHandler;
import emailapp.transfer.TransferManager;
import emailapp.transfer.RequestInfo;
import emailapp.transfer.ListenerRegistry;
import emailapp.prefs.AccountManager;
import emailapp.prefs.Account;
import emailapp.prefs.Account2;
import emailapp.storage.PersistentStore;
import emailapp.message.BaseMessage;
import emailapp.display.BaseScreen;
import emailapp.display.MainController;
import emailapp.cache.ResourceManager;
import emailapp.util.EmailUtils;

import java.util.Vector;

/**
 * Subclasses supply the folder list, the handling of replies and the building of draft entries;
 * this base class owns the worker thread, the command queue and the stores.
 */
public abstract class MailboxSync implements ResponseHandler, Runnable {
    public TransferManager transport;
    /**
     * Account index that storeDraft pushes each new last draft into; set only through
     * setFolderIndex and cleared when the worker ends.
     */
    private Account folderIndex;
    /**
     * Created at the end of construction and dropped by stop.
     */
    private Account tempIndex;
    /**
     * Store holding the main drafts entry and its saved UID counter; command 2 recreates it, other
     * paths create it lazily.
     */
    private PersistentStore draftsStore;
    /**
     * Current main drafts entry; every storeDraft replaces it, and while it is null the folder
     * update and replace commands write nothing.
     */
    private Account2 lastDraft;
    /**
     * Stays true until the first storeDraft finishes.
     */
    private boolean firstSync = true;
    public boolean saving = false;
    public boolean deleting = false;
    public String folderName;
    /**
     * Static, so storeDraft calls from all sessions run one at a time.
     */
    public static Object draftsLock = new Object();
    /**
     * Next UID handed out by nextUid; storeDraft overwrites it with the stored counter when that
     * reads back as a single number.
     */
    private int lastDraftUid = 100101;
    /**
     * Store for per-folder draft entries and the folder-name list; saveDraft and command 8 write
     * it while holding sendLock.
     */
    private PersistentStore draftsFile;
    /**
     * Folder that command 8 writes to, read when the command runs rather than when it is queued,
     * so a later setPendingFolder call also redirects commands still waiting.
     */
    private Account2 pendingFolder;
    /**
     * Names of folders with stored drafts; command 3 loads them and command 8 adds new ones.
     */
    private Vector folderNames;
    private PersistentStore sentStore;
    /**
     * appendSentRecords caps this at 20 entries; reads and swaps go through sentRecordsLock.
     */
    private String[] sentRecords;
    private final Object sentRecordsLock = new Object();
    protected short flags;
    protected BaseScreen eventSink;
    private int sequence;
    protected String accountId;
    public String name;
    public short folderType;
    public String folderKey;
    public String fromAddress;
    public String toAddress;
    public String messageInfo;
    public String extraInfo;
    public long timestamp;
    public boolean unread;
    public boolean flagged;
    public boolean deleted;
    public boolean answered;
    /**
     * This class only sets it to 1, here and in stop; isReady is true only at 3.
     */
    protected int state;
    public boolean closed = false;
    private Thread worker;
    /**
     * Checked by the worker between commands, so once it is set the loop ends after the command in
     * progress.
     */
    private boolean stopRequested = false;
    /**
     * Encoded commands in arrival order, touched only while queueLock is held.
     */
    private Vector pendingCommands;
    /**
     * Fewest fields a decoded command needs before its op code is parsed.
     */
    private int minArgs = 1;
    private Object queueLock;
    /**
     * Serializes the draftsFile writes made by saveDraft and by command 8.
     */
    private Object sendLock;
    private MainController progressListener;
    /**
     * The session query of the last reply, sent back in the next header.
     */
    public String folder = "";
    /**
     * Set by listFolders from the account and after each reply; true sends an empty token.
     */
    public boolean blocked;
    /**
     * Time in milliseconds before which a 212 reply asked not to sync again.
     */
    public long retryTime;
    /**
     * A sync of the shown folder was asked for, and whether its progress is shown.
     */
    public boolean syncRequested;
    public boolean reportProgress;
    /**
     * The session belongs to an account that is being set up.
     */
    public boolean inSetup;
    /**
     * A passcode the server asked for and the user has not given yet.
     */
    public String pendingCode = "";

    protected MailboxSync(String accountId, String name, short folderType, String folderKey,
                          String fromAddress, String toAddress, String messageInfo, String extraInfo,
                          short flags, BaseScreen eventSink, MainController progressListener,
                          boolean unread, String initialDraft, ListenerRegistry listeners) {
        this.accountId = accountId;
        this.name = name;
        this.folderType = folderType;
        this.folderKey = folderKey;
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.messageInfo = messageInfo;
        this.unread = unread;
        this.flags = flags;
        this.eventSink = eventSink;
        this.progressListener = progressListener;
        this.state = 1;
        this.extraInfo = extraInfo;
        this.stopRequested = false;
        // The queue and both locks exist before the worker starts, because run uses them at once.
        this.worker = new Thread(this);
        this.pendingCommands = new Vector(1);
        this.queueLock = new Object();
        this.sendLock = new Object();
        this.worker.start();
        this.worker.setPriority(1);

        // Command 3 runs first. It loads sentRecords and folderNames; records appended before it
        // are kept after the stored ones.
        this.enqueueCommand(3, new String[]{""});
        // Only a session with a folder key gets a main drafts entry, a command 2 to store it, and
        // a command 7 for an initial draft that differs from the key.
        if (!EmailUtils.isEmpty(this.folderKey)) {
            this.lastDraft = this.createDraftEntry("DRAFTS_MB_ID^###^\n",
                    ResourceManager.getStringFromTable(ResourceManager.styleSlotA), 10, false);
            this.lastDraft.draft = true;
            this.enqueueCommand(2, new String[]{""});
            if (!EmailUtils.isEmpty(initialDraft) && !initialDraft.equals(this.folderKey)) {
                this.enqueueCommand(7, new String[]{initialDraft});
            }
        }
        // The transport is the registry's shared queue and is started here.
        this.transport = listeners.queue;
        this.transport.start();
        this.tempIndex = new Account(true);
    }

    public abstract String[] listFolders();

    protected abstract void dispatchCommand(int code, String folderKey, BaseMessage message, Object extra, RequestInfo request);

    protected abstract Account2 createDraftEntry(String key, String label, int limit, boolean add);

    public final void setPendingFolder(Account2 folder, Vector items) {
        this.pendingFolder = folder;
        this.enqueueCommand(8, AccountManager.toStringArray(items));
    }

    /**
     * Joins body, folder type and name with newlines in that order: body "K", type 2 and name
     * "Inbox" give "K\n2\nInbox". Callers pass either the folder key or a draft body as the first
     * part.
     */
    private String buildDraftHeader(String name, String body) {
        StringBuffer sb = new StringBuffer(body);
        sb.append("\n");
        sb.append(Integer.toString(folderType));
        sb.append("\n");
        sb.append(name);
        return sb.toString();
    }

    /**
     * Returns false without writing when the folder is null or the body empty; otherwise it
     * returns writeTo's success. The store is opened only around the write, and sendLock keeps
     * this write from interleaving with command 8.
     */
    public final boolean saveDraft(Account2 folder, String draftBody) {
        if (folder != null && !EmailUtils.isEmpty(draftBody)) {
            boolean failed;
            synchronized (this.sendLock) {
                if (this.draftsFile == null) {
                    this.draftsFile = new PersistentStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false,
                            "!@$234*@_DRAFTS_FOLDER");
                }
                this.draftsFile.setOpen(true);
                failed = !folder.writeTo(this.draftsFile, draftBody,
                        this.buildDraftHeader(folder.name, this.folderKey), folder.getExtra());
                this.draftsFile.setOpen(false);
            }
            return !failed;
        }
        return false;
    }

    /**
     * Run on the worker by commands 5, 6, 7 and 19, reporting progress 25, 45, 65 and 90. With an
     * empty body it writes a fresh main drafts entry under the folder key. Otherwise storeDraft
     * first makes a new last draft, which is then written under a header built from the body.
     * Afterwards each known folder name gets an empty entry in draftsFile; this is skipped until
     * command 3 or saveDraft has created that store.
     */
    private synchronized void persistDrafts(String body) {
        if (this.progressListener != null) {
            this.progressListener.deliver(null, 25, null, null, false);
        }
        if (this.draftsStore == null) {
            this.draftsStore = new PersistentStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false,
                    "!@$234*@_DRAFTS_FOLDER");
        }
        PersistentStore store = this.draftsStore;
        Account2 mainDraft = new Account2("DRAFTS_MB_ID^###^\n",
                ResourceManager.getStringFromTable(ResourceManager.styleSlotA), 10, false);
        mainDraft.draft = true;
        if (EmailUtils.isEmpty(body)) {
            store.setOpen(true);
            mainDraft.writeTo(store, this.buildDraftHeader(mainDraft.name, this.folderKey));
            store.setOpen(false);
        } else {
            this.draftsStore.setOpen(true);
            // storeDraft replaces lastDraft, so the write below uses the new entry.
            this.storeDraft(body);
            this.draftsStore.setOpen(false);
            if (this.progressListener != null) {
                this.progressListener.deliver(null, 45, null, null, false);
            }
            this.draftsStore.setOpen(true);
            this.lastDraft.writeTo(this.draftsStore, this.buildDraftHeader(this.lastDraft.name, body));
            this.draftsStore.setOpen(false);
        }
        if (this.progressListener != null) {
            this.progressListener.deliver(null, 65, null, null, false);
        }
        if (this.draftsFile != null && this.folderNames != null) {
            PersistentStore target = this.draftsFile;
            for (int i = 0; i < this.folderNames.size(); i++) {
                String n = (String) ((String) this.folderNames.elementAt(i));
                Account2 f = new Account2(n, "", "dummy", (short) 0, (short) 0, false, false,
                        false, false, 0, 0, 10);
                target.setOpen(true);
                f.writeTo(target, this.buildDraftHeader(f.name, this.folderKey));
                target.setOpen(false);
            }
        }
        if (this.progressListener != null) {
            this.progressListener.deliver(null, 90, null, null, false);
        }
    }

    /**
     * Builds a new main drafts entry, writes it, then reads the saved UID counter back under a key
     * made from the body's header. Progress goes out only while saving is set.
     */
    private synchronized void storeDraft(String body) {
        synchronized (MailboxSync.draftsLock) {
            if (this.progressListener != null && this.saving) {
                this.progressListener.deliver(null, 10, null, null, false);
            }
            Account2 freshLast = this.createDraftEntry("DRAFTS_MB_ID^###^\n",
                    ResourceManager.getStringFromTable(ResourceManager.styleSlotA), 10, false);
            freshLast.draft = true;
            if (this.draftsStore == null) {
                this.draftsStore = new PersistentStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false,
                        "!@$234*@_DRAFTS_FOLDER");
            }
            if (this.progressListener != null && this.saving) {
                this.progressListener.deliver(null, 20, null, null, false);
            }
            try {
                freshLast.writeTo(this.draftsStore, -1, true,
                        this.buildDraftHeader(freshLast.name, body), freshLast.getExtra());
                if (this.progressListener != null && this.saving) {
                    this.progressListener.deliver(null, 50, null, null, false);
                }
                // The read must yield exactly one value. Any other result, or a non-numeric value,
                // ends in the empty catch, so lastDraftUid keeps its current value and the method
                // carries on.
                String[] raw = this.draftsStore.read("LD_L@($93482" + this.buildDraftHeader(freshLast.name, body));
                if (raw == null || raw.length != 1) {
                    throw new Exception("Invalid mLastDraftsUID!");
                }
                this.lastDraftUid = Integer.parseInt(raw[0]);
            } catch (Exception ignored) {
            }
            if (this.progressListener != null && this.saving) {
                this.progressListener.deliver(null, 75, null, null, false);
            }
            // The new entry becomes lastDraft even if the write or the read failed, and the folder
            // index is told of it.
            this.lastDraft = freshLast;
            if (this.folderIndex != null) {
                this.folderIndex.setLastDraft(this.lastDraft);
            }
            if (this.progressListener != null && this.saving) {
                this.progressListener.deliver(null, 90, null, null, false);
            }
        }
        // Both flags clear after every call, whether or not it was a save.
        this.firstSync = false;
        this.saving = false;
    }

    public final String[] getSentRecords() {
        return this.sentRecords;
    }

    /**
     * A null argument is ignored. Otherwise the merged list is built under sentRecordsLock, and
     * command 4 is queued afterwards to persist it.
     */
    public final void appendSentRecords(String[] fresh) {
        if (fresh == null) {
            return;
        }
        synchronized (this.sentRecordsLock) {
        if (this.sentRecords == null) {
            this.sentRecords = new String[0];
        }
        // only the 20 newest entries are kept
        if (fresh.length >= 20) {
            // Twenty or more new records replace the whole list with the first 20 of fresh.
            this.sentRecords = new String[20];
            System.arraycopy(fresh, 0, this.sentRecords, 0, 20);
        } else if (this.sentRecords.length + fresh.length >= 20) {
            String[] old = this.sentRecords;
            this.sentRecords = new String[20];
            // fresh is below 20 here, so drop stays below old.length. With 15 old and 8 new, drop
            // is 3: old[3..14] fill slots 0 to 11 and the 8 new fill slots 12 to 19.
            int drop = old.length + fresh.length - 20;
            System.arraycopy(old, drop, this.sentRecords, 0, old.length - (drop));
            System.arraycopy(fresh, 0, this.sentRecords, old.length - (drop), fresh.length);
        } else {
            // Below 20 in total, the arrays are concatenated with the old entries first.
            String[] old = this.sentRecords;
            this.sentRecords = new String[this.sentRecords.length + fresh.length];
            System.arraycopy(old, 0, this.sentRecords, 0, old.length);
            System.arraycopy(fresh, 0, this.sentRecords, old.length, fresh.length);
        }
        }
        this.enqueueCommand(4, new String[]{""});
    }

    public final boolean isFirstSync() {
        return this.firstSync;
    }

    public final Account2 getLastDraft() {
        return this.lastDraft;
    }

    /**
     * Returns the current UID and then advances it, so calls give 100101, 100102 and so on until
     * storeDraft loads a stored counter.
     */
    public final String nextUid() {
        String uid = Integer.toString(this.lastDraftUid);
        ++this.lastDraftUid;
        return uid;
    }

    /**
     * Does nothing while lastDraft is null. Writes the payload to the main drafts entry twice,
     * first as raw strings and then as the vector AccountManager builds from them, passing false
     * where applyFolderReplace passes true. It then rewrites the saved UID counter so the next
     * storeDraft reads back the current lastDraftUid.
     */
    private synchronized void applyFolderUpdate(String[] payload, boolean reportProgress) {
        if (this.lastDraft != null) {
            String header = this.buildDraftHeader(this.lastDraft.name, this.folderKey);
            if (this.progressListener != null && reportProgress) {
                this.progressListener.deliver(null, 25, null, null, false);
            }
            this.draftsStore.setOpen(true);
            this.lastDraft.writeTo(this.draftsStore, payload, false, header, this.lastDraft.getExtra());
            Vector parsed = AccountManager.toVector(payload);
            if (this.progressListener != null && reportProgress) {
                this.progressListener.deliver(null, 45, null, null, false);
            }
            this.lastDraft.writeTo(this.draftsStore, parsed, false, false, header, this.lastDraft.getExtra());
            if (this.progressListener != null && reportProgress) {
                this.progressListener.deliver(null, 75, null, null, false);
            }
            // The old counter is deleted before the new one is written, which leaves the single
            // value that storeDraft's length check expects.
            this.draftsStore.delete("LD_L@($93482" + header);
            this.draftsStore.writeValue("LD_L@($93482" + header, Integer.toString(this.lastDraftUid));
            this.draftsStore.setOpen(false);
        }
    }

    /**
     * Makes the same two writes as applyFolderUpdate but with the flag true. Instead of saving the
     * counter, it calls storeDraft, which creates a new lastDraft and reloads the counter.
     */
    private synchronized void applyFolderReplace(String[] payload, boolean reportProgress) {
        if (this.lastDraft != null) {
            String header = this.buildDraftHeader(this.lastDraft.name, this.folderKey);
            if (this.progressListener != null && reportProgress) {
                this.progressListener.deliver(null, 25, null, null, false);
            }
            this.draftsStore.setOpen(true);
            this.lastDraft.writeTo(this.draftsStore, payload, true, header, this.lastDraft.getExtra());
            Vector parsed = AccountManager.toVector(payload);
            if (this.progressListener != null && reportProgress) {
                this.progressListener.deliver(null, 65, null, null, false);
            }
            this.lastDraft.writeTo(this.draftsStore, parsed, true, false, header, this.lastDraft.getExtra());
            if (this.progressListener != null && reportProgress) {
                this.progressListener.deliver(null, 80, null, null, false);
            }
            // draftsStore is still open here, and storeDraft writes to it as well.
            this.storeDraft(this.folderKey);
            this.draftsStore.setOpen(false);
        }
    }

    public final Account getFolderIndex() {
        return this.folderIndex;
    }

    public final void setFolderIndex(Account account) {
        this.folderIndex = account;
    }

    public final Account getTempIndex() {
        return this.tempIndex;
    }

    /**
     * False when no draftsFile exists yet, the folder is null or the body is empty. Otherwise it
     * looks up the key that Account2.buildKey makes from the body and the folder's header.
     */
    public final boolean containsDraft(Account2 folder, String body) {
        return this.draftsFile != null && folder != null && !EmailUtils.isEmpty(body) &&
                this.draftsFile.hasRecord(Account2.buildKey(body, this.buildDraftHeader(folder.name, this.folderKey)));
    }

    /**
     * Marks the request as type 1 before queuing it; sendRequest below queues requests unchanged.
     */
    public final void sendMessage(RequestInfo request) {
        request.type = 1;
        this.transport.enqueue(request, true);
    }

    public final short getFolderType() {
        return this.folderType;
    }

    /**
     * Sets the flag before notifying, so a worker woken from wait sees it and leaves the loop;
     * join then waits for any command in progress. The transport stops only when flush is true.
     */
    public final void stop(boolean flush) {
        this.stopRequested = true;
        synchronized (this.queueLock) {
            this.queueLock.notify();
        }
        try {
            if (this.worker.isAlive()) {
                this.worker.join();
            }
        } catch (InterruptedException ignored) {
        }
        if (flush) {
            this.transport.stop();
        }
        this.state = 1;
        this.tempIndex = null;
    }

    /**
     * Transport callbacks are passed unchanged to the subclass.
     */
    public final void onComplete(int code, String name, BaseMessage msg, Object extra, RequestInfo request) {
        this.dispatchCommand(code, name, msg, extra, request);
    }

    public abstract void onError(String errorMsg);

    /**
     * Takes a new password; the credentials are rebuilt with the passcode, if any.
     */
    public final void setPassword(String password, String passcode) {
        this.fromAddress = password;
        this.setMessageInfo(null, passcode);
    }

    public void setMessageInfo(String info, String extra) {
        if (info != null) {
            this.messageInfo = info;
        }
    }

    /**
     * Cycles from 1 to 999: from 0 it returns "1", from 998 it returns "999", and the call after
     * that returns "1" again.
     */
    public final String nextSequence() {
        if (this.sequence >= 999) {
            this.sequence = 1;
        } else {
            ++this.sequence;
        }
        return Integer.toString(this.sequence);
    }

    /**
     * Looks up the account by this session's name and saves it at that index.
     */
    protected final void clearFolder() {
        int idx = AccountManager.findAccountIndex(this.name);
        AccountManager.saveAccount(idx);
    }

    // Worker loop: each queued command is a newline-joined list whose first field is the op code.
    public void run() {
        try {
            // queueLock is held only while one command is taken off the queue; the work itself
            // runs outside it, so enqueueCommand never waits on storage.
            while (!this.stopRequested) {
                String raw;
                int opCode;
                String[] fields;
                synchronized (this.queueLock) {
                    // With nothing queued the thread waits for a notify and then rechecks from the
                    // top. The stop check keeps it from waiting after stop has already notified.
                    if (this.pendingCommands.isEmpty()) {
                        try {
                            if (!this.stopRequested) {
                                this.queueLock.wait();
                            }
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }
                    raw = (String) this.pendingCommands.firstElement();
                    this.pendingCommands.removeElementAt(0);
                    opCode = -1;
                    fields = null;
                    if (!EmailUtils.isEmpty(raw)) {
                        fields = EmailUtils.splitString(raw, '\n', false);
                        if (fields != null && fields.length >= this.minArgs) {
                            // An op code that fails to parse becomes -1, and the command is
                            // dropped.
                            opCode = AccountManager.parseIntOr(fields[0], -1);
                        }
                    }
                }
                if (opCode < 0) continue;
                try {
                // Each command runs inside its own try, so an exception skips only the rest of
                // that command.
                switch (opCode) {
                    case 0:
                    case 12:
                    // Folder update: op 0 reports progress, 12 and 18 do not. The fields after the
                    // op code form the payload.
                    case 18: {
                        String[] body = new String[fields.length - 1];
                        System.arraycopy(fields, 1, body, 0, body.length);
                        boolean progress = true;
                        if (opCode == 12 || opCode == 18) {
                            progress = false;
                        }
                        this.applyFolderUpdate(body, progress);
                        break;
                    }
                    // Folder replace: only op 1 reports progress.
                    case 1:
                    case 17: {
                        String[] body = new String[fields.length - 1];
                        System.arraycopy(fields, 1, body, 0, body.length);
                        boolean progress = true;
                        if (opCode == 17) {
                            progress = false;
                        }
                        this.applyFolderReplace(body, progress);
                        break;
                    }
                    // Opens a new drafts store and stores the main draft under the folder key.
                    case 2: {
                        this.draftsStore = new PersistentStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false,
                                "!@$234*@_DRAFTS_FOLDER");
                        this.draftsStore.setOpen(true);
                        this.storeDraft(this.folderKey);
                        this.draftsStore.setOpen(false);
                        break;
                    }
                    // Overwrites the stored sent list with a snapshot taken under sentRecordsLock.
                    case 4: {
                        if (this.sentStore == null) {
                            this.sentStore = new PersistentStore("LD@((%##!#!#_Sent", -1, -1, false,
                                    "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        this.sentStore.setOpen(true);
                        this.sentStore.delete("LD@((%##!#!#_SentRecord");
                        String[] snapshot;
                        synchronized (this.sentRecordsLock) {
                            snapshot = this.sentRecords;
                        }
                        this.sentStore.write("LD@((%##!#!#_SentRecord", snapshot);
                        this.sentStore.setOpen(false);
                        break;
                    }
                    // Loads the stored sent records, then appends any records added before this
                    // command ran; appending also queues command 4 to save the merged list. It
                    // then loads the folder-name list kept under this folder key and type.
                    case 3: {
                        if (this.sentStore == null) {
                            this.sentStore = new PersistentStore("LD@((%##!#!#_Sent", -1, -1, false,
                                    "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        this.sentStore.setOpen(true);
                        String[] stored = this.sentStore.read("LD@((%##!#!#_SentRecord");
                        this.sentStore.setOpen(false);
                        synchronized (this.sentRecordsLock) {
                            String[] early = this.sentRecords;
                            this.sentRecords = stored;
                            if (early != null) {
                                this.appendSentRecords(early);
                            }
                        }
                        if (this.draftsFile == null) {
                            this.draftsFile = new PersistentStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false,
                                    "!@$234*@_DRAFTS_FOLDER");
                        }
                        this.draftsFile.setOpen(true);
                        this.folderNames = AccountManager.toVector(this.draftsFile.read(
                                "LD@^^#%#_Folder_List(@#$\n" + this.folderKey + "\n" + this.folderType));
                        this.draftsFile.setOpen(false);
                        break;
                    }
                    // Only the first payload field is used as the draft body; with no payload, an
                    // empty body is passed.
                    case 5:
                    case 6:
                    case 7:
                    case 19: {
                        String[] body = null;
                        if (fields.length > 1) {
                            body = new String[fields.length - 1];
                            System.arraycopy(fields, 1, body, 0, body.length);
                        }
                        if (body == null) {
                            this.persistDrafts("");
                        } else {
                            this.persistDrafts(body[0]);
                        }
                        break;
                    }
                    // Writes the queued items to pendingFolder. When the folder's name is new, it
                    // is first added to folderNames and the stored list is rewritten. Nothing is
                    // written if the folder is null or the items do not convert.
                    case 8: {
                        String[] body = new String[fields.length - 1];
                        System.arraycopy(fields, 1, body, 0, body.length);
                        Vector items = AccountManager.toVector(body);
                        Account2 folder = this.pendingFolder;
                        if (folder == null || items == null) break;
                        synchronized (this.sendLock) {
                            if (this.draftsFile == null) {
                                this.draftsFile = new PersistentStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false,
                                        "!@$234*@_DRAFTS_FOLDER");
                            }
                            this.draftsFile.setOpen(true);
                            // folderNames is loaded by command 3, or starts empty when none was stored.
                            if (this.folderNames == null) {
                                this.folderNames = new Vector();
                            }
                            int idx = this.folderNames.indexOf(folder.name);
                            if (idx < 0) {
                                this.folderNames.addElement(folder.name);
                                MailboxSync self = this;
                                synchronized (self.sendLock) {
                                    String k = "LD@^^#%#_Folder_List(@#$\n" + self.folderKey + "\n" + self.folderType;
                                    if (self.draftsFile != null && self.folderNames != null) {
                                        String[] arr = AccountManager.toStringArray(self.folderNames);
                                        // Delete then write replaces the stored list instead of
                                        // adding to it.
                                        self.draftsFile.delete(k);
                                        self.draftsFile.write(k, arr);
                                    }
                                }
                            }
                            folder.writeTo(this.draftsFile, items, false, true,
                                    this.buildDraftHeader(folder.name, this.folderKey), folder.getExtra());
                            this.draftsFile.setOpen(false);
                        }
                        break;
                    }
                    default:
                        break;
                }
                } catch (Exception ignored) {
                }
                try {
                    // Only these op codes are reported, and none once stop has been asked;
                    // commands 3, 4, 7 and 8 finish without an event.
                    if ((opCode == 0 || opCode == 12 || opCode == 18 || opCode == 1 || opCode == 17 ||
                            opCode == 15 || opCode == 14 || opCode == 2 || opCode == 5 || opCode == 6 || opCode == 19) && !this.stopRequested) {
                        this.eventSink.handleEvent(new Object[]{this, new Integer(opCode)});
                    }
                } catch (Exception ignored) {
                }
                continue;
            }
            // After the loop, the store handles and the last draft are dropped and Account2's
            // shared resources are released.
            this.folderIndex = null;
            this.lastDraft = null;
            this.draftsFile = null;
            this.draftsStore = null;
            this.sentStore = null;
            Account2.releaseAll();
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts the op code in front of the data and joins all with newlines, so code 7 with data {"x"}
     * decodes as fields "7" and "x". The notify wakes the worker if it is waiting.
     */
    public final void enqueueCommand(int code, String[] data) {
        String[] strings = new String[data.length + 1];
        strings[0] = Integer.toString(code);
        System.arraycopy(data, 0, strings, 1, data.length);
        String raw = EmailUtils.joinStrings(strings, '\n', true);
        synchronized (this.queueLock) {
            this.pendingCommands.addElement(raw);
            this.queueLock.notify();
        }
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isReady() {
        return this.state == 3;
    }

    /**
     * True only when provider field 15 for this folder type is the string "1".
     */
    public final boolean isSpecialFolder() {
        return "1".equals(AccountManager.getProviderField((int) this.folderType, (short) 15));
    }

    protected final void sendRequest(RequestInfo req) {
        this.transport.enqueue(req, true);
    }
}
