/*
 * Abstract base for the app's screens: subclasses supply the row builders and callbacks declared
 * abstract, while this class keeps the current mailbox session, a list of 7-cell rows and an
 * account record under edit. handleEvent turns an event of the form {payload, type} into a
 * request. That request is either dispatched directly or first shown on a data-details screen.
 * openFormWith builds the list screen from the controller's current params. Account editing runs
 * setRowData, then setField for each change, then saveRow, which writes the record through
 * AccountManager and clears it. setCurrentForm and releaseForm keep the session registered in the
 * shared data store.
 */
package emailapp.display;

import emailapp.cache.ResourceManager;
import emailapp.compose.MailScreen;
import emailapp.message.BaseMessage;
import emailapp.listener.AbstractMidletApp;
import emailapp.prefs.Account2;
import emailapp.prefs.AccountManager;
import emailapp.prefs.MailDetails;
import emailapp.prefs.MailEntry;
import emailapp.sync.MailboxSync;
import emailapp.transfer.ListenerRegistry;
import emailapp.transfer.RequestInfo;
import emailapp.transfer.ResponseHandler;
import emailapp.ui.BaseItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;
import emailapp.util.EmailUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public abstract class BaseScreen implements ItemCommandHandler, ResponseHandler {
    /**
     * Static, so a single flag is shared by every screen instance; isBusy reads it.
     */
    protected static boolean busy = false;
    /**
     * Each element is a String[7] appended by addRow.
     */
    protected Vector rows = new Vector();
    protected MailboxSync currentForm;
    protected MainController controller;
    /**
     * Account record held between setRowData and saveRow; saveRow reads indices 0 through 34, so
     * the array needs at least 35 entries.
     */
    protected String[] rowData;
    protected String statusText;
    /**
     * Slot passed to addAccount by saveRow; -1 when no record is loaded.
     */
    private int rowIndex = -1;

    public abstract void addAttachmentRow(String id, String name, String type, int size, boolean isSaved, boolean flag, String label, String extra, String folderName);

    public abstract void addContactRow(String id, String name, String detail, int folderIcon, boolean isNew, String email, String extra);

    public abstract void addFolderRow(String label, String folderName, String detail, String mboxName, String[] labels, String[] flags);

    public abstract void addListRow(String[] headers, String[] values, String[] subjects, String cn, String fn, String user, String host, String[] icons);

    public abstract void addStatusRow(int selection, String username, String folderName, boolean halt, String status);

    public abstract void addSummaryRow(String subject, String from, String cc, int unreadCount, int totalCount, String folderName, int index, int offset, int total);

    public abstract void addRecipientRow(String[] labels, String[] values, String[] selected, String name, String email, String[] addresses, String uid, String extra);

    public abstract void addTextRow(String[] labels, String text, String name, String[] values, String[] selected, String[] addresss);

    public abstract void onMailAction(boolean deleted, int count, Account2 folderForm, String label, String folderName, String host, String targetUid);

    public abstract boolean tryApplyAction(int op, int idx, Account2 folderForm, String text, String flag, String uid, Vector keys, boolean flag2);

    public abstract void showEditor(String[] idx, String[] senderName, String[] cc, String flag, String subject, String[] otherInfo, String recipientAddress, String title);

    public abstract boolean tryAddMessage(int op, int idx, String flag, Account2 form, String body, boolean ok, MailDetails details, MailEntry draftForm);

    public abstract void refreshMessage(Account2 messageForm, String uid, boolean isDraft);

    public abstract void showMessageDetails(Account2 directoryForm, String[] cn, String shortName, String[] messageDetail, MailDetails fullName, boolean firstName);

    public abstract void showProgress(String accountName, int percent);

    public abstract void setBusy(boolean busy);

    public abstract void showText(String text);

    public abstract void onComplete(int op, String name, BaseMessage list, Object directoryForm, RequestInfo operationLabel);

    public abstract void onCommand(Command command, BaseItem item, ItemScreen screen);

    public abstract void onEvent(int type, String text);

    public final void onItemSelected(BaseItem item) {
    }

    /**
     * Builds a new empty array on each call, so no commands are offered for any item.
     */
    public final Command[] commandsFor(BaseItem item, ItemScreen screen) {
        return new Command[0];
    }

    public BaseScreen(MainController arg1) {
        this.controller = arg1;
    }

    /**
     * With arg2 set, only the session is stopped, and only when arg1 is true. Otherwise the
     * session is stopped first, then the whole app is shut down when arg1 is true or has
     * everything stopped when it is false.
     */
    public final void showWait(boolean arg1, boolean arg2) {
        if (arg2) {
            if (arg1) {
                if (this.currentForm != null) {
                    this.currentForm.stop(true);
                }
            }
        } else {
            if (this.currentForm != null) {
                this.currentForm.stop(true);
            }

            if (arg1) {
                AbstractMidletApp.instance.shutdown();
            } else {
                AbstractMidletApp.instance.stopAll();
            }
        }
    }

    /**
     * Stops the session with false, whereas showWait passes true.
     */
    public final void stopProgress() {
        if (this.currentForm != null) {
            this.currentForm.stop(false);
        }
    }

    /**
     * The narrowing cast keeps the low 16 bits: 70000 becomes 4464, and 32768 becomes -32768.
     */
    public static short toShort(int arg1) {
        return (short) arg1;
    }

    public final MailboxSync getCurrentForm() {
        return this.currentForm;
    }

    public final boolean isActive() {
        return false;
    }

    public static boolean isBusy() {
        return busy;
    }

    public final void addRow(String label, String folderName, String a, String parmName, String uid, String type, String o) {
        // Appends a 7-cell row to the row list.
        String[] rowCells = new String[7];
        rowCells[0] = label;
        rowCells[1] = folderName;
        rowCells[2] = a;
        rowCells[3] = parmName;
        rowCells[4] = uid;
        rowCells[5] = type;
        rowCells[6] = o;
        // Rows are appended without any check for duplicates, in the same order as the parameters.
        this.rows.addElement(rowCells);
    }

    public final void openForm(String label, boolean needsRefresh) {
        this.openFormWith(label, needsRefresh, null);
    }

    public final void openFormWith(String formName, boolean needsRefresh, ItemScreen form) {
        // Shows the list screen, requesting fresh data when asked to or when none is at hand.
        this.controller.clearTimer(true);
        this.stopProgress();
        Object[] messageInfo = this.getCurrentData();
        if (needsRefresh || messageInfo == null) {
            messageInfo = AbstractMidletApp.makeOpRequestA();
        }

        ItemScreen fullScreen = MailScreen.createDataDetails(1114674, formName, controller, messageInfo);
        // A supplied form receives the built screen through setData and is itself shown; without
        // one, the built screen is shown directly.
        if (form != null) {
            form.setData(fullScreen);
            this.controller.showScreen(form);
        } else {
            this.controller.showScreen(fullScreen);
        }
    }

    /**
     * Returns empty unless forms has exactly 36 entries. When hasForm is set, forms[27] is
     * non-empty and the provider flag for forms[0] is set, forms[27] is returned. Otherwise
     * forms[5] is used, with forms[17] appended when forms[0] is not 6 and forms[5] lacks
     * character code 64. For example, forms[0] "2", forms[5] "ann" and forms[17] "xy" give
     * "annxy". forms[0] must parse as an int, or parseInt throws.
     */
    protected static String extractSubject(String[] forms, boolean hasForm) {
        if (forms == null || forms.length != 36) {
            return "";
        }

        if (hasForm && !EmailUtils.isEmpty(forms[27])) {
            int formIdx = Integer.parseInt(forms[0]);
            if (AccountManager.isProviderFlagSet(formIdx)) {
                return forms[27];
            }

        }

        String subjectText = forms[5];
        int subjectLength = Integer.parseInt(forms[0]);
        if (subjectLength != 6) {
            if (subjectText.indexOf(64) == -1 && !EmailUtils.isEmpty(forms[17])) {
                subjectText = subjectText + forms[17];
            }
        }

        return subjectText;
    }

    public final void handleEvent(Object params) {
        // The event is {payload, type}; type 2 carries the session as payload.
        Object[] eventInfo = (Object[]) params;
        // Any other length is ignored silently; the cast assumes the argument is an array.
        if (eventInfo.length != 2) {
            return;
        }

        // Auto-unboxing throws NullPointerException on a null type and ClassCastException on a
        // non-Integer.
        int eventType = (Integer) eventInfo[1];

        Object[] request = null;
        String alertMsg = null;
        if (eventType == 2) {
            // Shows the message only when the session is in deleting mode and either markRead
            // succeeds on the payload or the controller moved from state 268 to 278. The flag is
            // then cleared so this fires once.
            if ((this.controller.markRead((MailboxSync) eventInfo[0]) || this.controller.getState() == 278 && this.controller.getPreviousState() == 268) && this.currentForm.deleting) {
                this.controller.showMessage(this.currentForm, this.controller.getState() != 278);
                this.currentForm.deleting = false;
            }
            return;
        }

        if (eventType == 5) {
            this.controller.showEmptyState(null, null, null, -1, false, "", "", "");
            return;
        }

        if (eventType == 6) {
            alertMsg = ResourceManager.getMessage(115);
            request = AbstractMidletApp.makeOpRequestB();
        } else {
            if (eventType == 19) {
                // Type 19 builds and dispatches its request on a new thread, so this call returns
                // at once.
                Runnable task = new DataLoadTask(this);
                Thread worker = new Thread(task);
                worker.start();
                return;
            }

            // Types 1 and 17 send a simple request, with an alert only for 1. Type 12 sends
            // makeRequest with true and no alert; type 0 adds an alert and passes false; type 18
            // builds nothing. Unlisted types fall through to handleCommand.
            if (eventType != 0 && eventType != 12 && eventType != 18) {
                if (eventType == 1 || eventType == 17) {
                    if (eventType == 1) {
                        alertMsg = ResourceManager.getMessage(119);
                    }
                    request = AbstractMidletApp.makeSimpleRequest("");
                }
            } else if (eventType == 12) {
                request = AbstractMidletApp.makeRequest("", true);
            } else if (eventType == 0) {
                alertMsg = ResourceManager.getMessage(120);
                request = AbstractMidletApp.makeRequest("", false);
            }
        }

        if (request != null) {
            // With an alert, the request goes to a data-details screen instead of straight to
            // dispatch.
            if (!EmailUtils.isEmpty(alertMsg)) {
                this.controller.showScreen(MailScreen.createDataDetails(1114672, alertMsg, this.controller, request));
                return;
            }

            this.controller.dispatch(request);
            return;
        }

        // Type 18 ends here so that it never reaches handleCommand.
        if (eventType == 18) {
            return;
        }

        this.controller.handleCommand(this.currentForm);
    }

    public final void setRowData(String[] rawRow, int index) {
        this.rowData = rawRow;
        this.rowIndex = index;
    }

    public final String[] getRowData() {
        return this.rowData;
    }

    /**
     * Index 6 is routed to encryptPassword with the whole record instead of being stored raw.
     * setRowData must have been called first, since a null rowData throws here.
     */
    public final synchronized void setField(int index, String value) {
        if (index == 6) {
            AccountManager.encryptPassword(this.rowData, value);
        } else {
            this.rowData[index] = value;
        }
    }

    /**
     * Returns -1 without writing when success is false or no record is loaded. In every case
     * rowData and rowIndex are reset afterwards, so a repeated call returns -1.
     */
    public final int saveRow(boolean success) {
        int accountID = -1;

        if (success && this.rowData != null) {
            if (this.currentForm != null) {
                // Non-empty fields 9 and 12 are copied to the current session's addresses before
                // the account is stored.
                if (!EmailUtils.isEmpty(this.rowData[9])) {
                    this.currentForm.toAddress = this.rowData[9];
                }

                if (!EmailUtils.isEmpty(this.rowData[12]))
                {
                    this.currentForm.fromAddress = this.rowData[12];
                }
            }

            int providerIdx = AccountManager.parseIntOr(this.rowData[0], -1);
            String decryptedPassword = AccountManager.decryptPassword(this.rowData);

            // The boolean comes from field 7 equalling "1", so rowData[7] must be non-null.
            accountID = AccountManager.addAccount(providerIdx, this.rowData[4], this.rowData[5], decryptedPassword, this.rowData[7].equals("1"), this.rowData[9],
                    this.rowData[12], this.rowIndex, this.rowData[10], this.rowData[19], this.rowData[20]);

            AccountManager.setAccountField(accountID, 13, this.rowData[13], false);
            AccountManager.setAccountField(accountID, 15, this.rowData[15], false);
            AccountManager.setAccountField(accountID, 16, this.rowData[16], false);
            AccountManager.setAccountField(accountID, 17, this.rowData[17], false);

            // Fields are read back from the stored account, so this sees the value just written
            // for field 17.
            String domainSuffix = AccountManager.getAccountField(accountID, 17);
            String hostName = AccountManager.getAccountField(accountID, 5);
            int profileIdx = AccountManager.parseIntOr(AccountManager.getAccountField(accountID, 0), -1);
            // For profile 0, field 4 becomes field 5 followed by field 17 when field 17 is set.
            if (!EmailUtils.isEmpty(domainSuffix) && profileIdx == 0) {
                // For example, field 5 "abc" and field 17 "def" give "abcdef".
                AccountManager.setAccountField(accountID, 4, hostName + domainSuffix, false);
            }

            AccountManager.setAccountField(accountID, 14, this.rowData[14], false);
            AccountManager.setAccountField(accountID, 29, this.rowData[29], false);
            AccountManager.setAccountField(accountID, 30, this.rowData[30], false);
            AccountManager.setAccountField(accountID, 31, this.rowData[31], false);
            AccountManager.setAccountField(accountID, 32, this.rowData[32], false);
            AccountManager.setAccountField(accountID, 33, this.rowData[33], false);
            AccountManager.setAccountField(accountID, 34, this.rowData[34], false);
            AccountManager.setAccountField(accountID, 27, this.rowData[27], false);
            AccountManager.setAccountField(accountID, 28, this.rowData[28], false);
            AccountManager.setAccountField(accountID, 1, this.rowData[1], false);
            // Field 18 is "1" only when a session exists and is marked unread; this write alone
            // passes true, and it comes last.
            AccountManager.setAccountField(accountID, 18, this.currentForm != null && this.currentForm.unread ? "1" : "0", true);
        }

        this.rowData = null;
        this.rowIndex = -1;
        return accountID;
    }

    /**
     * An empty subject leaves folderName unchanged; a non-empty one requires a current session.
     */
    public final void setSubject(String subject) {
        if (!EmailUtils.isEmpty(subject)) {
            this.currentForm.folderName = subject;
        }
    }

    protected final String getSubject(String[] mainItem) {
        return extractSubject(mainItem, false);
    }

    /**
     * Returns "" when the session has no last draft, the draft has no details, or no slot can be
     * reserved; otherwise it returns the key used. An empty key is replaced by the session's next
     * uid.
     */
    public final String insertMessage(String targetMsgKey, String[] msgRecord, String label, String content, String[] attachmentNames, String[] recipients, String[] attachments, int selection, String[] headerFields, String[] headerValues, String[] partNames, boolean updateMode, boolean isEditor) {
        Account2 draftForm = null;
        if ((draftForm = this.currentForm.getLastDraft()) == null) {
            return "";
        }

        MailDetails messageList = null;
        if ((messageList = draftForm.getDetails()) == null) {
            return "";
        }

        if (EmailUtils.isEmpty(targetMsgKey)) {
            targetMsgKey = this.currentForm.nextUid();
        }

        if (!draftForm.detailsLoaded) {
            draftForm.loadDetails(messageList);
        }

        // An existing row for the key is overwritten in place. Otherwise the next index is
        // reserved, and only such a new row raises count further down.
        int row = messageList.nextIndex();
        int rowIndex = -1;
        if ((rowIndex = messageList.findIndex(targetMsgKey)) > -1) {
            row = rowIndex;
        } else if (!messageList.reserveSlot(row, targetMsgKey)) {
            return "";
        }

        messageList.ids[row] = targetMsgKey;
        messageList.values[row] = "";
        messageList.labels[row] = label;
        messageList.extra1[row] = "";
        messageList.extra2[row] = "";
        messageList.extra3[row] = "";
        messageList.extra4[row] = "";
        messageList.toAddresses[row] = AccountManager.toVector(msgRecord);
        messageList.toNames[row] = new Vector();
        messageList.toTruncated[row] = false;
        // msgRecord and recipients must be non-null, since their lengths are read.
        messageList.toCounts[row] = msgRecord.length;
        messageList.ccAddresses[row] = AccountManager.toVector(recipients);
        messageList.ccNames[row] = new Vector();
        messageList.ccTruncated[row] = false;
        messageList.ccCounts[row] = recipients.length;
        messageList.bccAddresses[row] = AccountManager.toVector(attachments);
        messageList.bccNames[row] = new Vector();
        // With null attachmentNames, the row's attachment fields keep whatever they already held.
        if (attachmentNames != null) {
            messageList.hasAttachments[row] = attachmentNames.length > 0;
            Vector entries = new Vector();

            for (int idx = 0; idx < attachmentNames.length; ++idx) {
                MailEntry entry = new MailEntry();
                entry.path = attachmentNames[idx];
                entries.addElement(entry);
            }

            messageList.attachmentItems[row] = entries;
        }

        messageList.bodyKeys[row] = "";
        messageList.bodies[row] = "";
        boolean[] deleted = messageList.deletedFlags;
        int[] read = messageList.readStates;
        boolean[] flagged = messageList.flagged;
        read[row] = 0;
        // read[row] was just set to 0, so deleted[row] becomes false.
        deleted[row] = read[row] == 1;
        flagged[row] = false;
        messageList.status[row] = 0;
        messageList.statusCode[row] = 0;
        messageList.priority[row] = selection;
        // Header values are taken only from an array of exactly eight. Anything else gets empty
        // strings, size and flags of "0", and empty vectors.
        if (headerFields != null && headerFields.length == 8) {
            messageList.fromAddresses[row] = headerFields[0];
            messageList.to[row] = headerFields[1];
            messageList.cc[row] = headerFields[2];
            messageList.bcc[row] = headerFields[3];
            messageList.subjects[row] = headerFields[4];
            messageList.dates[row] = headerFields[5];
            messageList.size[row] = headerFields[6];
            messageList.flags[row] = headerFields[7];
            messageList.headers[row] = AccountManager.toVector(headerValues);
            messageList.parts[row] = AccountManager.toVector(partNames);
        } else {
            messageList.fromAddresses[row] = "";
            messageList.to[row] = "";
            messageList.cc[row] = "";
            messageList.bcc[row] = "";
            messageList.subjects[row] = "";
            messageList.dates[row] = "";
            messageList.size[row] = "0";
            messageList.flags[row] = "0";
            messageList.headers[row] = new Vector(0);
            messageList.parts[row] = new Vector(0);
        }

        messageList.cache[row] = null;
        if (rowIndex <= -1) {
            ++messageList.count;
        }

        // content must be non-null; its length is passed as the size.
        messageList.setEntry(targetMsgKey, content.length(), 0, "", false, 0, content, true, false);
        int number = 0;
        // updateMode takes precedence: command 12 when it is set, else 18 for the editor, else 0.
        if (updateMode) {
            number = 12;
        } else if (isEditor) {
            number = 18;
        }

        this.currentForm.enqueueCommand(number, new String[]{targetMsgKey});
        draftForm.changed = true;
        return targetMsgKey;
    }

    /**
     * Returns false when the controller has no params; params[0] must be a Short, or the cast
     * throws.
     */
    protected final boolean matchesEvent(short eventId) {
        Object[] event = null;
        if ((event = this.controller.getParams()) == null) {
            return false;
        }

        short eventIndex = -1;
        if ((eventIndex = (Short) event[0]) == eventId) {
            return true;
        }

        return false;
    }

    protected final void setCurrentForm(MailboxSync newForm) {
        // Puts the session into the first free slot of the data store and makes it current.
        int index = 0;
        ListenerRegistry store = AbstractMidletApp.getDataStore();
        boolean success = false;

        // The old session leaves the store before the scan, so its own slot can be reused.
        if (this.currentForm != null) {
            store.removeListener(this.currentForm);
            this.currentForm = null;
        }

        MailboxSync form = newForm;
        ListenerRegistry registry = store;

        while (index < registry.slots.length) {
            if (registry.slots[index] == null) {
                registry.slots[index] = form;
                success = true;
                break;
            }
            ++index;
        }

        // When every slot is taken, the old session has already been removed and currentForm stays
        // null.
        if (success) {
            this.currentForm = newForm;
        }
    }

    /**
     * Removes the session from the data store and forgets it; nothing happens when none is
     * current.
     */
    public final void releaseForm() {
        ListenerRegistry store = AbstractMidletApp.getDataStore();
        if (this.currentForm != null) {
            store.removeListener(this.currentForm);
            this.currentForm = null;
        }
    }

    /**
     * Returns params[6] only when params[0] is 4103, and null for any other event or when there
     * are no params.
     */
    protected final Object[] getCurrentData() {
        Object[] messageInfo = null;
        Object[] event = null;
        if ((event = this.controller.getParams()) == null) {
            return null;
        }

        short eventIndex = -1;
        int settingNumber = -1;
        if ((eventIndex = (Short) event[0]) == 4103) {
            settingNumber = 6;
        }

        if (settingNumber == -1) {
            return null;
        }

        messageInfo = (Object[]) ((Object[]) event[6]);
        return messageInfo;
    }
}
