package emailapp.display;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import emailapp.cache.ResourceManager;
import emailapp.compose.MailScreen;
import emailapp.listener.AbstractMidletApp;
import emailapp.message.BaseMessage;
import emailapp.prefs.Account;
import emailapp.prefs.Account2;
import emailapp.prefs.AccountManager;
import emailapp.prefs.MailDetails;
import emailapp.prefs.MailEntry;
import emailapp.protocol.ParamTable;
import emailapp.sync.Attachment;
import emailapp.sync.MailboxSync;
import emailapp.sync.SyncRequest;
import emailapp.sync2.OzMailParser;
import emailapp.sync2.SyncMessage;
import emailapp.transfer.RequestInfo;
import emailapp.ui.BaseItem;
import emailapp.ui.ItemScreen;
import emailapp.util.EmailUtils;

/**
 * The mailbox controller: opens the SyncML session of an account, sends its commands and puts
 * the results into the model (the folder index Account, the folders Account2 and their
 * MailDetails). The session's own events come back through handleEvent and onComplete.
 */
public final class MailboxController extends BaseScreen {

    private static final Short TAG_FOLDERS = new Short((short) 1);
    private static final Short TAG_HEADERS = new Short((short) 2);
    private static final Short TAG_BODY = new Short((short) 3);
    private static final Short TAG_LOGIN = new Short((short) 14);

    /** Screens of the account set-up, in the order they were shown. */
    public Stack screens = new Stack();
    /** Profile entries by id, from the last profile answer. */
    public Hashtable profile = new Hashtable();
    /** The provider found for an address: domains, names and server fields. */
    public String[] providerInfo;

    private Account2 fetchFolder;
    /** The draft id of each send waiting for the server, by its command. */
    private Hashtable sentDrafts = new Hashtable();
    /** Where the body part asked for last starts. */
    private int bodyOffset;
    /** The address given in the server set-up wizard. */
    private String setupAddress;
    private int setupProvider = -1;

    public MailboxController(MainController controller) {
        super(controller);
    }

    // -------------------------------------------------------------------------
    // Session
    // -------------------------------------------------------------------------

    /** The request path of a provider: its external service name. */
    public String lookupField(short itemType, String id) {
        String name = AccountManager.getProviderField(itemType, (short) 20);
        if (EmailUtils.isEmpty(name)) {
            return id;
        }
        return name;
    }

    /**
     * Opens a session for the account and signs in. A non-null password replaces the stored one
     * (it may carry "/passcode").
     */
    public void login(int accountIndex, String password, String statusMsg, boolean verify, Object data) {
        String[] acct = AccountManager.getAccount(accountIndex);
        if (acct == null) {
            this.controller.showHome();
            return;
        }
        stopProgress();
        String pwd = password != null ? password : AccountManager.decryptPassword(acct);
        // The code screen passes the stored (encrypted) field 6 followed by "/code".
        if (password != null && !EmailUtils.isEmpty(acct[6]) && password.startsWith(acct[6] + "/")) {
            pwd = AccountManager.decryptPassword(acct) + password.substring(acct[6].length());
        }
        short provider = (short) AccountManager.parseIntOr(acct[0], -1);
        // Argument 16 is MailboxSync's initialDraft (an earlier drafts key to move over): none here.
        SyncRequest sync = new SyncRequest(acct[10], acct[10], provider, acct[9], acct[4], acct[5], pwd,
                acct[2], acct[2], AccountManager.storeKey, null, (short) 0, this, this.controller, false,
                null, AbstractMidletApp.getDataStore());
        sync.setFolderIndex(new Account(false));
        // The local Drafts folder enters the index; the session's worker may have made it before.
        synchronized (sync) {
            if (sync.getLastDraft() != null) {
                sync.getFolderIndex().setLastDraft(sync.getLastDraft());
            }
        }
        setCurrentForm(sync);
        // A new or edited account is stored again once the server has accepted it.
        if (verify) {
            setRowData(acct, accountIndex);
        }
        this.controller.showProgress(statusMsg, 1124096, true, false, true, true, false, true);
        sync.send(new Attachment[]{Attachment.newProfileGet(null, sync.listFolders())}, TAG_LOGIN, this.controller);
    }

    /** A session without an account for the server set-up of a provider (CreateService). */
    public void openSetup(int provider) {
        stopProgress();
        this.setupProvider = provider;
        String url = AccountManager.getProviderField(provider, (short) 1);
        SyncRequest sync = new SyncRequest("", "", (short) provider, "", "", "", "", url, url,
                AccountManager.storeKey, null, (short) 0, this, this.controller, false, null,
                AbstractMidletApp.getDataStore());
        sync.setFolderIndex(new Account(false));
        setCurrentForm(sync);
    }

    /** Signs in again on the current session, after a passcode was given. */
    public void resume(String statusMsg, int provider) {
        SyncRequest sync = (SyncRequest) this.currentForm;
        if (sync == null) {
            login(AccountManager.getCurrentAccountIndex(), null, statusMsg, false, null);
            return;
        }
        this.controller.showProgress(statusMsg, 1124096, true, false, true, true, false, true);
        sync.send(new Attachment[]{Attachment.newProfileGet(null, sync.listFolders())}, TAG_LOGIN, this.controller);
    }

    /** Signs in again with address as the user name. */
    public void connect(String address) {
        SyncRequest sync = (SyncRequest) this.currentForm;
        if (sync == null) {
            return;
        }
        sync.storeDraft(address);
        resume(ResourceManager.getMessage(ResourceManager.CONNECTING), -1);
    }

    /** A status for a mailbox that is not online. */
    public void showStatus(String text, String mailboxName) {
        this.controller.showAlert(text);
    }

    public void setDisplayName(String name) {
        int index = AccountManager.getCurrentAccountIndex();
        if (index >= 0) {
            AccountManager.setAccountField(index, 27, name, false);
        }
    }

    /** Ends the set-up: the edited account is stored and signed in. */
    public void commit() {
        this.screens.removeAllElements();
        AccountManager.saveIfDirty();
        login(AccountManager.getCurrentAccountIndex(), null, ResourceManager.getMessage(ResourceManager.CONNECTING),
                true, null);
    }

    /** The manual POP/IMAP set-up: asks the server to create the service. */
    public void addAccount(String address, String email, String incoming, int incomingSecurity, int incomingAuth,
                           String outgoing, int outgoingSecurity, int outgoingAuth, int protocol) {
        SyncRequest sync = (SyncRequest) this.currentForm;
        if (sync == null) {
            return;
        }
        this.setupAddress = address;
        this.controller.showProgress(ResourceManager.getMessage(ResourceManager.CONNECTING), 1124096, true, false,
                true, true, false, true);
        sync.send(new Attachment[]{Attachment.newCreateService(null, sync.listFolders(), email, incoming,
                String.valueOf(incomingSecurity), String.valueOf(incomingAuth), outgoing,
                String.valueOf(outgoingSecurity), String.valueOf(outgoingAuth), String.valueOf(protocol))},
                new Short((short) 19), this.controller);
    }

    /** The stored session of the mailbox is dropped, so the next request signs in again. */
    public void resetAuth(MailDetails details, String mailboxId) {
        int index = AccountManager.findAccountIndex(mailboxId);
        if (index >= 0) {
            AccountManager.setAccountField(index, 15, "", true);
        }
    }

    /** Downloads one attachment of a message; TransferManager stores it and dispatches 4107. */
    public void requestAttachment(String mailboxId, Object extra, boolean save, MailDetails details, MailEntry entry,
                                  int retry) {
        SyncRequest sync = (SyncRequest) this.currentForm;
        if (sync == null || entry == null) {
            return;
        }
        if (EmailUtils.containsEntry(entry.path)) {
            // Already in the cache: no second copy is fetched.
            this.controller.dispatch(AbstractMidletApp.makePairRequest(this.controller.getParams(), entry.path));
            return;
        }
        Attachment download = Attachment.newEntryWithDetails(null, sync.listFolders(), entry, details, mailboxId,
                entry.displayName, entry.getFolder());
        sync.sendBatch(new Attachment[]{download}, new Short((short) 24), this.controller, this, retry);
    }

    // -------------------------------------------------------------------------
    // Folder requests
    // -------------------------------------------------------------------------

    /**
     * Loads a folder: with no folder the folder list, else a page of its headers (page 1 the
     * next page after the rows held).
     */
    public void fetch(boolean user, int page, Account2 folder, String name, String query, String anchor,
                      String statusMsg) {
        SyncRequest sync = (SyncRequest) this.currentForm;
        if (sync == null) {
            return;
        }
        if (folder == null) {
            sync.send(new Attachment[]{Attachment.newAccountGet(null, sync.listFolders())}, TAG_FOLDERS,
                    this.controller);
            return;
        }
        MailDetails details = folder.getDetails();
        String anchorId = anchor;
        boolean forward = page >= 0;
        if (page != 0 && details.getCount() > 0) {
            anchorId = details.getMessageId(details.getCount() - 1);
        } else {
            details.count = 0;
            // A later page (MailDetails.loadPage) is fetched again from its anchor row.
            if (folder.getPageIndex() > 0 && details.pageAnchor != null) {
                anchorId = details.pageAnchor;
                forward = details.pageForward;
            }
        }
        this.fetchFolder = folder;
        Attachment get = Attachment.newFilteredGet(null, sync.listFolders(), details.ids.length, folder.name, query,
                anchorId, "", forward);
        // ParamTable 201: the direction of a page after (next) or before (previous) the anchor row.
        get.paramTable.setParam((short) 201, false, forward ? 0 : 1, null);
        sync.send(new Attachment[]{get}, TAG_HEADERS, this.controller);
    }

    /** Asks for the first 1024-character part of a message body; offset 1 or -1 the next or previous part. */
    public void fetchBody(MailboxSync session, Account2 folder, String messageId, int offset) {
        SyncRequest sync = (SyncRequest) session;
        this.fetchFolder = folder;
        MailDetails details = folder.getDetails();
        int row = details.findIndex(messageId);
        this.bodyOffset = 0;
        if (row > -1 && offset > 0) {
            this.bodyOffset = details.partOffsets[row] + details.partSizes[row];
        } else if (row > -1 && offset < 0) {
            this.bodyOffset = Math.max(0, details.partOffsets[row] - 1024);
        }
        Attachment get = Attachment.newMessageListGet(null, sync.listFolders(), folder.name, messageId, "", "");
        get.paramTable.setParam((short) 109, false, this.bodyOffset, null);
        get.paramTable.setParam((short) 110, false, 1024, null);
        sync.send(new Attachment[]{get}, TAG_BODY, this.controller);
    }

    /** Moves message id, or without one the marked messages (else the selected one), to target. */
    public void moveSelection(Account2 target, String id) {
        Account2 folder = currentFolder();
        if (folder == null || target == null) {
            return;
        }
        Vector keys = selection(folder.getDetails(), false);
        if (id != null) {
            keys.removeAllElements();
            keys.addElement(id);
        }
        folder.getDetails().clearMarks();
        tryApplyAction(9, -1, folder, target.name, null, null, keys, false);
    }

    /** Server action op (6 delete, 11 seen) on the selected message or the marked ones. */
    public void applyToSelection(int op, boolean single, Boolean seen) {
        Account2 folder = currentFolder();
        if (folder == null) {
            return;
        }
        Vector keys = selection(folder.getDetails(), single);
        folder.getDetails().clearMarks();
        tryApplyAction(op, -1, folder, null, null, null, keys, seen != null && seen.booleanValue());
    }

    /** Drops the marked messages of a local folder. */
    public void removeLocal(MailboxSync sync) {
        Account2 folder = currentFolder();
        if (folder == null) {
            return;
        }
        removeLocal(folder, AccountManager.toStringArray(selection(folder.getDetails(), false)));
    }

    /** Drops the rows keyed in ids from a local folder and writes the folder back to its store. */
    private static void removeLocal(Account2 folder, String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            removeRow(folder.getDetails(), ids[i]);
        }
        folder.changed = true;
        folder.writeBack(ids);
    }

    /** Sends a new message, a reply (4), a reply to all (12) or a forward (0). */
    public void sendMessage(short action, String[] to, String[] cc, String[] bcc, String subject, String body,
                            String[] paths, String sender, String origId, String draftId, boolean receipt) {
        SyncRequest sync = (SyncRequest) this.currentForm;
        if (sync == null) {
            return;
        }
        Short kind = action == 4 ? SyncRequest.COMMAND_REPLACE : action == 12 ? SyncRequest.COMMAND_MAP
                : action == 0 ? SyncRequest.STATE_NONE : SyncRequest.COMMAND_DELETE;
        String[] acct = AccountManager.getAccount(AccountManager.getCurrentAccountIndex());
        Account2 folder = currentFolder();
        String mailbox = folder == null ? "" : folder.name;
        Attachment send = Attachment.newSendRequest(kind, null, sync.listFolders(), mailbox,
                origId == null ? "" : origId, "", "", subject, acct == null ? "" : acct[27],
                acct == null ? "" : acct[9], to, to, cc, bcc, AccountManager.getCurrentDateString(), body, "");
        if (draftId != null) {
            this.sentDrafts.put(send, draftId);
        }
        sync.send(new Attachment[]{send}, new Short(action), this.controller);
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                String id = sync.nextUid();
                sync.sendMultipart(Attachment.newAttachmentPut(null, sync.listFolders(), id, paths[i]),
                        new Short((short) 25), this.controller, paths[i], id, sync.nextSequence(), true, paths[i]);
            }
        }
    }

    private Account2 currentFolder() {
        if (this.currentForm == null || this.currentForm.getFolderIndex() == null) {
            return null;
        }
        return this.currentForm.getFolderIndex().getCurrentFolder();
    }

    /** The ids of the marked rows; with single, or none marked, the selected row. */
    private static Vector selection(MailDetails details, boolean single) {
        Vector keys = new Vector();
        if (!single) {
            for (int i = 0; i < details.getCount(); i++) {
                if (details.marked[i]) {
                    keys.addElement(details.ids[i]);
                }
            }
        }
        if (keys.size() == 0 && details.getMessageId(details.getSelectedIndex()) != null) {
            keys.addElement(details.getMessageId(details.getSelectedIndex()));
        }
        return keys;
    }

    private static void removeRow(MailDetails details, String id) {
        int row = details.findIndex(id);
        if (row > -1) {
            details.removeRow(row);
        }
    }

    // -------------------------------------------------------------------------
    // Results
    // -------------------------------------------------------------------------

    public void onComplete(int code, String text, BaseMessage message, Object tag, RequestInfo request) {
        MailboxSync sync = this.currentForm;
        if (code != 0) {
            setBusy(false);
            if (code == 2011) {
                return;
            }
            if (code == 401 || code == 407) {
                signInAgain((short) code);
                return;
            }
            String msg = text;
            if (EmailUtils.isEmpty(msg)) {
                msg = ResourceManager.getMessage(231);
            }
            this.controller.showScreen(MailScreen.createDataDetails(1114674, msg, this.controller,
                    AbstractMidletApp.makeOpRequestB()));
            return;
        }
        short kind = ((Short) tag).shortValue();
        // A command refused on its own (header 200) is handled like a refused session.
        short status = message instanceof SyncMessage ? ((SyncMessage) message).getCodeFor(kind) : -1;
        if (status == 401 || status == 407) {
            signInAgain(status);
            return;
        }
        this.statusText = null;
        if (message != null) {
            OzMailParser.parse(message, this, kind);
        }
        // A send the server took: its draft leaves the local Drafts folder.
        Object draftId = request == null || request.attachments == null || request.attachments.length == 0 ? null
                : this.sentDrafts.remove(request.attachments[0]);
        if (draftId != null && status == 200 && sync != null && sync.getLastDraft() != null) {
            removeLocal(sync.getLastDraft(), new String[]{(String) draftId});
        }
        if (kind == 14) {
            if (this.rowData != null) {
                saveRow(true);
            }
            // The folder list goes with the upload limits (type 26, account fields 31-33).
            ((SyncRequest) sync).send(new Attachment[]{Attachment.newAccountGet(null, sync.listFolders()),
                    Attachment.newUploadLimitsGet(null, sync.listFolders())}, TAG_FOLDERS, this.controller);
        } else if (kind == 1) {
            Account index = sync.getFolderIndex();
            Account2 inbox = index.getInbox();
            if (inbox == null) {
                this.controller.dispatch(AbstractMidletApp.makeSimpleRequest(null));
                return;
            }
            index.shiftIndex(index.indexOfName(inbox.name) - index.getSelectedIndex());
            fetch(false, 0, inbox, inbox.name, "", "", null);
        } else if (kind == 2) {
            Account2 folder = this.fetchFolder;
            if (folder != null) {
                folder.getDetails().setComplete(folder.getDetails().isComplete());
                folder.detailsLoaded = true;
            }
            this.controller.dispatch(AbstractMidletApp.makeSimpleRequest(null));
        } else if (kind == 3) {
            this.controller.showMessage(sync, false);
        } else if (kind == 19) {
            // The service exists now: the user signs in to it with the address given.
            AccountManager.setCurrentAccountIndex(-1);
            this.controller.openNewAccount(this.setupProvider, this.setupAddress, null);
        } else if (kind == 18) {
            this.controller.showHome();
        } else if (kind != 24 && kind != 25) {
            if (!EmailUtils.isEmpty(this.statusText)) {
                // A refused command: its status is shown, then the list.
                this.controller.showScreen(MailScreen.createDataDetails(1114674, this.statusText, this.controller,
                        AbstractMidletApp.makeSimpleRequest(null)));
                return;
            }
            this.controller.dispatch(AbstractMidletApp.makeSimpleRequest(null));
        }
    }

    /**
     * The server wants the user again: with an activation code pending (account field 14 bit 2)
     * the code screen, else the refusal and home.
     */
    private void signInAgain(short status) {
        setBusy(false);
        int index = AccountManager.findAccountIndex(this.currentForm.getName());
        if (index > -1 && (AccountManager.parseIntOr(AccountManager.getAccountField(index, 14), 0) & 2) != 0) {
            MailScreen codeScreen = new MailScreen(this.controller);
            this.controller.showScreen(codeScreen.createCodeScreen(codeScreen, index, null, null, null,
                    AbstractMidletApp.makeOpRequestB()));
            return;
        }
        this.controller.showScreen(MailScreen.createDataDetails(1114674, SyncMessage.statusText(status),
                this.controller, AbstractMidletApp.makeOpRequestB()));
    }

    /** The session's text events: 27 gives the address entered for the account. */
    public void onEvent(int type, String text) {
        this.statusText = text;
        if (type == 27 && this.rowData != null) {
            this.rowData[4] = text;
        }
    }

    public void addFolderRow(String displayName, String mailboxName, String type, String function,
                             String[] counterNames, String[] counterValues) {
        Account index = this.currentForm.getFolderIndex();
        short kind = folderType(type);
        int unread = 0;
        for (int i = 0; counterNames != null && i < counterNames.length; i++) {
            if ("Unseen".equals(counterNames[i])) {
                unread = AccountManager.parseIntOr(counterValues[i], 0);
            }
        }
        // The Inbox is the synced folder: its new mail is notified (sync options).
        Account2 folder = new Account2(mailboxName, mailboxName, displayName, kind, (short) unread, true,
                false, kind == 0, false, Account2.getMaxPages(), 0, 20);
        index.addFolder(folder);
    }

    private static short folderType(String type) {
        String[] names = {"inbox", "outbox", "spam", "sent", "draft", "trash", "saved", "other"};
        for (short i = 0; i < names.length; i++) {
            if (names[i].equals(type)) {
                return i;
            }
        }
        return 7;
    }

    public void addSummaryRow(String subject, String fromName, String fromAddress, int seen, int size,
                              String messageId, int row, int attachmentCount, int flagged) {
        Account2 folder = this.fetchFolder;
        if (folder == null) {
            return;
        }
        MailDetails details = folder.getDetails();
        int at = details.findIndex(messageId);
        if (at < 0) {
            at = details.nextIndex();
            if (!details.reserveSlot(at, messageId)) {
                return;
            }
            details.count++;
        }
        details.subjects[at] = subject;
        details.fromNames[at] = fromName;
        details.fromAddresses[at] = fromAddress;
        details.replyAddresses[at] = fromAddress;
        details.readStates[at] = seen == 1 ? 1 : 0;
        details.size[at] = String.valueOf(size);
        details.hasAttachments[at] = attachmentCount > 0;
        details.flagged[at] = flagged == 1;
        details.folders[at] = folder.name;
        details.attachmentItems[at] = new Vector();
        addContactRow(messageId, fromName, subject, 0, false, fromAddress, folder.name);
    }

    public void addListRow(String[] toNames, String[] toAddresses, String[] ccNames, String messageId, String date,
                           String replyTo, String mailboxName, String[] ccAddresses) {
        Account2 folder = this.fetchFolder;
        if (folder == null) {
            return;
        }
        MailDetails details = folder.getDetails();
        int at = details.findIndex(messageId);
        if (at < 0) {
            return;
        }
        details.toNames[at] = AccountManager.toVector(toNames);
        details.toAddresses[at] = AccountManager.toVector(toAddresses);
        details.ccNames[at] = AccountManager.toVector(ccNames);
        details.ccAddresses[at] = AccountManager.toVector(ccAddresses);
        details.dates[at] = date;
        details.times[at] = date;
        if (!EmailUtils.isEmpty(replyTo)) {
            details.replyAddresses[at] = replyTo;
        }
        addRecipientRow(toNames, toAddresses, null, null, null, null, messageId, mailboxName);
        addRecipientRow(ccNames, ccAddresses, null, null, null, null, messageId, mailboxName);
    }

    /** The end of a header page, or the status of a Put, Delete, Move or Replace command. */
    public void addStatusRow(int code, String mailboxName, String query, boolean ended, String text) {
        if ("Put".equals(mailboxName) || "Delete".equals(mailboxName) || "Move".equals(mailboxName)
                || "Replace".equals(mailboxName)) {
            if (!EmailUtils.isEmpty(text)) {
                this.statusText = text;
                // A refused delete or move: the folder is fetched again when the list is shown.
                if (("Delete".equals(mailboxName) || "Move".equals(mailboxName)) && currentFolder() != null) {
                    currentFolder().getDetails().reload(false, false, true);
                }
            }
            return;
        }
        Account2 folder = this.fetchFolder;
        if (folder != null) {
            folder.getDetails().setComplete(ended);
        }
    }

    public boolean tryAddMessage(int currentSize, int totalSize, String messageId, Account2 folder, String text,
                                 boolean complete, MailDetails details, MailEntry entry) {
        if (folder == null) {
            folder = this.fetchFolder;
        }
        if (folder == null) {
            return false;
        }
        if (details == null) {
            details = folder.getDetails();
        }
        int row = details.findIndex(messageId);
        if (row < 0) {
            return false;
        }
        details.setEntry(messageId, currentSize, this.bodyOffset, "", !complete, totalSize, text, complete, false);
        details.setRead(row, true);
        return true;
    }

    public void addAttachmentRow(String attachmentId, String name, String mimeType, int size, boolean downloadable,
                                 boolean inline, String messageId, String estimate, String mailboxName) {
        Account2 folder = this.fetchFolder;
        if (folder == null) {
            return;
        }
        MailDetails details = folder.getDetails();
        int row = details.findIndex(messageId);
        if (row < 0) {
            return;
        }
        MailEntry entry = new MailEntry();
        entry.path = attachmentId;
        entry.displayName = name;
        entry.fileName = name;
        entry.mimeType = mimeType;
        entry.size = size;
        entry.available = downloadable;
        if (details.attachmentItems[row] == null) {
            details.attachmentItems[row] = new Vector();
        }
        details.attachmentItems[row].addElement(entry);
        details.hasAttachments[row] = true;
    }

    /** An address book entry: its display name is remembered and it enters the folder's address book. */
    public void addContactRow(String id, String name, String detail, int icon, boolean isNew, String email,
                              String extra) {
        Account.validatePair(email, name);
        addAddress(email, name);
    }

    /** Named addresses: each name is remembered and each pair enters the folder's address book. */
    public void addRecipientRow(String[] names, String[] addresses, String[] selected, String name, String email,
                                String[] others, String uid, String extra) {
        for (int i = 0; names != null && addresses != null && i < names.length && i < addresses.length; i++) {
            Account.validatePair(addresses[i], names[i]);
            addAddress(addresses[i], names[i]);
        }
        Account.validatePair(email, name);
        addAddress(email, name);
    }

    /** Adds an address once to the address book of the folder being fetched (MailDetails addresses/names). */
    private void addAddress(String address, String name) {
        if (this.fetchFolder == null || EmailUtils.isEmpty(address)) {
            return;
        }
        MailDetails details = this.fetchFolder.getDetails();
        if (ParamTable.indexOf(details.addresses, address) > -1) {
            return;
        }
        int n = details.addresses.length;
        String[] addresses = new String[n + 1];
        String[] names = new String[n + 1];
        System.arraycopy(details.addresses, 0, addresses, 0, n);
        System.arraycopy(details.names, 0, names, 0, Math.min(n, details.names.length));
        addresses[n] = address;
        names[n] = EmailUtils.isEmpty(name) ? null : name;
        details.addresses = addresses;
        details.names = names;
    }

    /** Profile entries of one category; the upload limits are kept in the account (fields 31-33). */
    public void addTextRow(String[] ids, String category, String name, String[] values, String[] selected,
                           String[] addresses) {
        int index = AccountManager.findAccountIndex(this.currentForm.getName());
        for (int i = 0; ids != null && values != null && i < ids.length && i < values.length; i++) {
            this.profile.put(ids[i], values[i]);
            int field = "maxFileSizeKb".equals(ids[i]) ? 31 : "maxSizeKb".equals(ids[i]) ? 32
                    : "maxCount".equals(ids[i]) ? 33 : -1;
            if (field > 0 && "uploadAttachment".equals(category)) {
                AccountManager.setAccountField(index, field, values[i], true);
            }
        }
    }

    /** The provider found for an address. */
    public void showEditor(String[] domains, String[] names, String[] values, String selectorName,
                           String brandedBarName, String[] serverFields, String uniqueUserId, String termsOfUse) {
        this.providerInfo = serverFields;
    }

    /** A delete or move answered: the rows leave the folder. */
    public void onMailAction(boolean deleted, int count, Account2 folder, String label, String folderName,
                             String host, String targetUid) {
        if (folder != null && targetUid != null) {
            removeRow(folder.getDetails(), targetUid);
            folder.changed = true;
        }
    }

    /** Sends op (6 delete, 9 move to text, 11 seen flag) for the rows keyed in keys. */
    public boolean tryApplyAction(int op, int idx, Account2 folder, String text, String flag, String uid,
                                  Vector keys, boolean seen) {
        SyncRequest sync = (SyncRequest) this.currentForm;
        if (sync == null || keys == null || keys.size() == 0) {
            return false;
        }
        MailDetails details = folder.getDetails();
        Attachment[] commands = new Attachment[keys.size()];
        for (int i = 0; i < commands.length; i++) {
            String id = (String) keys.elementAt(i);
            if (op == 6) {
                commands[i] = Attachment.newDelete(null, sync.listFolders(), folder.name, id, "", "");
                onMailAction(true, 1, folder, null, folder.name, null, id);
            } else if (op == 9) {
                commands[i] = Attachment.newMove(null, sync.listFolders(), folder.name, "", text, "", id, "");
                onMailAction(false, 1, folder, null, text, null, id);
            } else {
                commands[i] = Attachment.newSetSeen(null, sync.listFolders(), folder.name, id, "", "",
                        new short[]{(short) (seen ? 1 : 0)}, new boolean[]{seen});
                int row = details.findIndex(id);
                if (row >= 0) {
                    details.setRead(row, seen);
                }
            }
        }
        sync.send(commands, new Short((short) op), this.controller);
        return true;
    }

    public void refreshMessage(Account2 folder, String uid, boolean isDraft) {
        this.controller.dispatch(AbstractMidletApp.makeSimpleRequest(null));
    }

    public void showMessageDetails(Account2 folder, String[] names, String shortName, String[] detail,
                                   MailDetails details, boolean first) {
        this.controller.showMessage(this.currentForm, !first);
    }

    public void showProgress(String text, int percent) {
        this.controller.deliver(text, percent, null, null, false);
    }

    public void setBusy(boolean busy) {
        BaseScreen.busy = busy;
    }

    public void showText(String text) {
        this.controller.showAlert(text);
    }

    public void onCommand(Command command, BaseItem item, ItemScreen screen) {
        this.controller.onCommand(command, item, screen);
    }
}
