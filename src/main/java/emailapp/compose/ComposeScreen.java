/*
 * Drives one message-composition form on an ItemScreen. The constructor settles a mode: 0 for a
 * new message, 1 to 3 for messages built on an existing one, and 4 to 7 for stored drafts, where a
 * draft's mode is 4 plus its stored type code. It then builds the fields through setupForm and
 * pre-fills them from the account's MailDetails. The screen calls commandsFor to get the menu for
 * the focused item and onCommand when a command fires; onCommand acts at once, opens a yes/no
 * dialog whose commands come back to onCommand, or sets screenState, which refreshCommands turns
 * into the form, a folder list or a read-only recipient list. Saving goes through buildAndSave to
 * controller.saveDraft, and sending goes through sendMessage, which checks addresses, stores
 * non-draft modes as a draft first and then hands the fields to one of four controller calls
 * chosen by mode. Fields are addressed by index 1 to 6 (to, cc, subject, body, bcc and reply-to
 * objects) in every field helper.
 */
package emailapp.compose;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import emailapp.attachment.FileEntry;
import emailapp.attachment.FolderBrowser;
import emailapp.cache.ResourceManager;
import emailapp.display.MainController;
import emailapp.listener.AbstractMidletApp;
import emailapp.photo.PhotoCaptureScreen;
import emailapp.prefs.Account2;
import emailapp.prefs.AccountManager;
import emailapp.prefs.MailDetails;
import emailapp.prefs.MailEntry;
import emailapp.prefs.MailHeader;
import emailapp.prefs.Account;
import emailapp.sync.MailboxSync;
import emailapp.ui.BaseItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;
import emailapp.ui.LabelItem;
import emailapp.util.EmailUtils;

/**
 * Screen for writing a new message, a reply, a forward or an edited draft.
 */
public class ComposeScreen implements ItemCommandHandler  {

    // array for the return state before this screen started
    private Object[] returnData;
    /**
     * Account the message is composed from; null for a plain new message. sendMessage replaces it
     * with the newest draft account once a non-draft message has been stored as a draft.
     */
    private Account2 account;
    /**
     * Message store of the account, read for the original message's text, address lists, header
     * and attachments; set to null whenever account is null.
     */
    private MailDetails details;
    /**
     * Id of the original message or of the draft being edited; sendMessage replaces it with the
     * saved draft's id after its first save.
     */
    private String messageId;

    /**
     * 0 for a new message, 1 to 3 for messages built on an existing one, 4 for a draft and 5 to 7
     * for drafts of modes 1 to 3. sendMessage adds 4 after saving, so code that tests mode >= 4
     * treats the message as already stored.
     */
    protected short mode;

    /** Form fields */
    protected Object toField = null;
    protected Object ccField = null;
    protected Object subjectField = null;
    protected Object bodyField = null;
    protected Object bccField = null;
    protected Object replyToField = null;
    protected Object attachmentField = null;
    /**
     * FileEntry objects in the order tryAddAttachment accepted them; their paths feed saving and
     * sending, and their sizes feed the total-size limit.
     */
    protected Vector attachments = new Vector();
    /**
     * Static, so the value carries over between instances; the constructor sets it from the
     * account reference index or from a loaded draft, and setupForm uses it as the starting state
     * of the receipt choice.
     */
    public static boolean saveToSent = false;
    /**
     * Static starting state of the read choice; each constructor clears it and sets it only when a
     * loaded draft's stored flag parses to 1. sendMessage uses a local of the same name instead.
     */
    private static boolean requestReceipt = false;
    /**
     * Incremented each time the cc command runs; reset puts it back to 0.
     */
    private int sendCount;
    /**
     * Static item that commandsFor saw last, so the cursor is moved home only when focus arrives
     * from another item; buildAndSave and reset clear it.
     */
    private static BaseItem lastFocused;

    // menu commands
    Command sendCommand;
    Command backCommand;
    Command showBccCommand;
    Command clearBccCommand;
    private Command clearBccNoCommand;
    private Command clearToNoCommand;
    private Command clearBccYesCommand;
    Command saveToOutboxCommand;
    Command ccCommand;
    Command clearToCommand;
    private Command clearToYesCommand;
    Command ccPickCommand;
    Command bccPickCommand;
    Command replyToPickCommand;
    Command replyCommand;
    Command replyAllCommand;
    Command photoCommand;
    Command fileCommand;
    Command attachFileCommand;
    private Command attachYesCommand;
    private Command attachNoCommand;
    Command helpCommand;
    private Command discardYesCommand;
    private Command discardNoCommand;
    /**
     * Read-only recipient list built fresh each time screen state 2 is shown.
     */
    private ItemScreen recipientScreen;
    Command toPickCommand;
    /**
     * Set to ItemScreen.okCommand; it is the only command on the recipient list, and onCommand
     * falls through to screen state 0 when it fires.
     */
    private Command defaultCommand;
    Command optionsCommand;

    // miscellaneous state variables

    /** Sync object serving as the contact point between all tasks */
    Object sync = null;

    // ItemScreen to render this form
    protected Object screen = null;

    /**
     * The user's own address from the current account record, removed from recipient lists built
     * from the original message; stays empty when neither account slot has text.
     */
    private String ownAddress = "";

    /**
     * In modes 1 to 3 holds the original's reply address, or its sender address; for a loaded
     * draft holds the stored folder value. It seeds field 1 and the first entry of the recipient
     * list in screen state 2.
     */
    protected String folderName = "";

    /**
     * To and cc addresses stored with a loaded draft; mode 6 uses them in place of the original
     * message's lists.
     */
    private String[] ownTo = null;
    private String[] ownCc = null;

    protected MainController controller = null;

    /** Current field with focus */
    private Object focusItem = null;

    private String pendingText = null;

    /**
     * Set from the constructor's activateReceipt flag; only when true does setupForm create
     * readField, and only then are the read choice's state stored and sent.
     */
    protected boolean showOptions;

    protected Object receiptField;
    protected Object readField;
    /**
     * Set by setupForm from the current account record; caps the subject field and the length of
     * the prefixed original text in modes 1 to 3.
     */
    protected int maxLength = 0;
    private static String ELLIPSIS = "...";
    /**
     * Makes moveCursorHome run at most once for this instance.
     */
    private boolean focusMoved = false;
    /**
     * Passed on to every alert and dialog this screen opens and to tryAddAttachment from the
     * constructor.
     */
    protected boolean allowBack = true;
    /**
     * Set by onAttachmentChosen so that a later unmatched command in onCommand reopens the folder
     * browser; refreshCommands clears both this and pendingPicker.
     */
    private boolean hasPicker = false;
    private FolderBrowser pendingPicker = null;

    /**
     * 0 shows the compose form, 1 a folder list for picking addresses, 2 a read-only recipient
     * list; refreshCommands reads it to choose the screen.
     */
    private short screenState;

    // separators between addresses in recipient list
    private static String SEPARATORS = new String(" ,;><&\'\"");

    /**
     * Builds the form and fills it from the message being replied to, forwarded or edited.
     *
     * @param initialData initial screen id, initial text and the state to return to
     * @param acctEx Account that the compose is being sent from.
     */
    public ComposeScreen(Object[] initialData, Account2 acctEx, String messageId,
            short mode, String subject, Object sync, MainController controller, boolean activateReceipt) {

        this.sync = sync;
        this.controller = controller;
        this.screenState = 0;
        showOptions = activateReceipt;
        this.focusMoved = false;

        // Check for a invalid set of parameters
        if (acctEx == null && mode == 4) {
            // A draft cannot be edited without the account that stores it, so this combination is
            // refused before any field is built.
            throw new RuntimeException("Invalid mailbox or messageID for this DRAFT send operation");
        }

        // True only when the mailbox's account reference index is 0; a loaded draft overrides it
        // below.
        saveToSent = (AccountManager.getAccountRefIndex(((MailboxSync)sync).getName()) == 0);
        requestReceipt = false;

        // initialData[0] is a Short screen id and initialData[1] the initial text, which is not
        // taken when the id is 4101; initialData[3] is the state array dispatched when the user
        // leaves.
        String initialText = null;
        returnData = (Object[])initialData[3];
        if (((Short)initialData[0]).shortValue() != 4101) {
            initialText = (String)initialData[1];
        }
        this.account = acctEx;
        this.details = (account != null) ? account.getDetails() : null;

        this.messageId = messageId;
        String[] acctDiplay;
        // ownAddress prefers slot 20 of the current account record and falls back to slot 9; a
        // null record leaves it empty.
        if ((acctDiplay = AccountManager.getAccount(AccountManager.getCurrentAccountIndex())) != null && acctDiplay[20].length() > 0) {
            this.ownAddress = acctDiplay[20];
        } else if (acctDiplay != null && acctDiplay[9].length() > 0) {
            this.ownAddress = acctDiplay[9];
        }

        // A draft's stored type code is added to 4, so a stored mode-2 message comes back as mode
        // 6. An IndexOutOfBoundsException keeps whatever was set before it, and a non-numeric
        // answered flag stops after mode, folderName, ownTo, ownCc and saveToSent are set.
        if (mode == 4) {
            this.mode = 4;
            if (!EmailUtils.isEmpty(this.messageId)) {
                int drafEntry = details.findIndex(this.messageId);
                try {
                    // load the entry into the details
                    details.loadEntry(drafEntry);
                    this.mode = (short)(4 + details.typeCodes[drafEntry]);
                    this.folderName = details.folders[drafEntry];
                    this.ownTo = AccountManager.toStringArray(details.toAddresses[drafEntry]);
                    this.ownCc = AccountManager.toStringArray(details.ccAddresses[drafEntry]);
                    saveToSent = (details.readStates[drafEntry] == 1);
                    requestReceipt = (Integer.parseInt(details.answeredFlags[drafEntry]) == 1);
                } catch (IndexOutOfBoundsException x) {
                    // skip the index
                } catch (NumberFormatException e) {
                }
            }
        } else {
            this.mode = mode;
        }
        // Modes 1 to 3 need the original message; folderName gets its reply address, or its sender
        // address when that is empty.
        if (this.mode == 1 || this.mode == 2 || this.mode == 3) {
            // Make sure we have an account and messageID
            if (acctEx == null || EmailUtils.isEmpty(messageId)) {
                throw new RuntimeException("Invalid mailbox or messageID for this send operation");
            }
            this.folderName = details.getReplyAddress(this.messageId);
            if (EmailUtils.isEmpty(this.folderName)) {
                this.folderName = details.getSenderAddress(this.messageId);
            }
        }

        // title texts are looked up but not kept
        ResourceManager.getMessage(ResourceManager.COMPOSE_TITLE);
        switch (this.mode) {
        case 1:
            ResourceManager.getMessage(390);
            break;
        case 2:
            ResourceManager.getMessage(389);
            break;
        case 3:
            ResourceManager.getMessage(366);
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            ResourceManager.getMessage(358);
            break;
        default:
            break;
        }

        // The ItemScreen must exist before the commands below are made, because every create
        // helper asks the screen for its Command.
        ensureForm();

        // commands
        this.backCommand = ItemScreen.defaultPopupCommand;
        // backCommand is the screen's shared popup command; the others are new Command objects
        // from the screen. onCommand recognises all of them only by identity.
        this.sendCommand = createBackCommand(ResourceManager.getMessage(441),
                ResourceManager.getMessage(352), 4);
        this.ccPickCommand = createCommandWithId(ResourceManager.getMessage(437),
                ResourceManager.getMessage(348), 2);
        this.bccPickCommand = createCommandWithId(ResourceManager.getMessage(437),
                ResourceManager.getMessage(348), 3);
        this.replyToPickCommand = createCommandWithId(ResourceManager.getMessage(437),
                ResourceManager.getMessage(348), 4);
        this.toPickCommand = makeCommand(ResourceManager.getMessage(487),
                ResourceManager.getMessage(399), 5);
        this.defaultCommand = ItemScreen.okCommand;
        this.showBccCommand = createCommandWithId(ResourceManager.getMessage(435),
                ResourceManager.getMessage(346), 7);
        this.clearBccCommand = createCommand(ResourceManager.getMessage(438),
                ResourceManager.getMessage(349));
        this.ccCommand = createCommandWithId(ResourceManager.getMessage(436),
                ResourceManager.getMessage(347), 6);
        this.clearToCommand = createCommand(ResourceManager.getMessage(439),
                ResourceManager.getMessage(350));
        this.attachFileCommand = createCommand(ResourceManager.getMessage(424), ResourceManager.getMessage(335));
        this.replyCommand = createCommand(ResourceManager.getMessage(460),
                ResourceManager.getMessage(371));
        this.replyAllCommand = createCommand(ResourceManager.getMessage(460),
                ResourceManager.getMessage(371));
        this.saveToOutboxCommand = createCommandWithId(ResourceManager.getMessage(440),
                ResourceManager.getMessage(351), 11);
        this.optionsCommand = makeCommand(ResourceManager.getMessage(114),
                ResourceManager.getMessage(113), 12);
        this.photoCommand = createCommandWithId(ResourceManager.getMessage(426),
                ResourceManager.getMessage(337), 8);
        this.fileCommand = createCommandWithId(ResourceManager.getMessage(423),
                ResourceManager.getMessage(334), 9);
        this.helpCommand = createCommandWithId(ResourceManager.getMessage(458),
                ResourceManager.getMessage(369), 10);
        // drafts of replies and forwards use a fixed footer text
        if ((this.mode == 5) || (this.mode == 6)) {
            subject = ResourceManager.getMessage(315);
        } else if (this.mode == 7) {
            subject = ResourceManager.getMessage(298);
        }
        // setupForm sets maxLength, which the prefix truncation in the switch below depends on, so
        // it must run first.
        setupForm(subject, acctDiplay);

        this.addCommand(this.backCommand);

        // Pre-filling needs both an account and a message id; a mode-0 message skips the whole
        // switch.
        if (this.account != null && !EmailUtils.isEmpty(this.messageId)) {
            String topic = null;
            switch (this.mode) {
            // The original's text is prefixed and, if needed, shortened to maxLength. Example:
            // maxLength 20, a 4-character prefix and a 30-character text give 34 > 20, so size is
            // 20 - 4 - 3 = 13 and the result is the prefix, 13 characters and the ellipsis,
            // exactly 20 characters.
            case 1:
            {
                StringBuffer stringBufferText;
                String forwardText = ResourceManager.getMessage(ResourceManager.REPLY_PREFIX);
                if (EmailUtils.isEmpty(forwardText)) {
                    forwardText = "";
                }
                String text = details.getText(this.messageId);
                // The length test runs only for a non-empty text; a shorter text is copied whole
                // after the prefix.
                if (!EmailUtils.isEmpty(text) && text.length() + forwardText.length() > this.maxLength) {
                    int size = this.maxLength - forwardText.length() - ELLIPSIS.length();
                    stringBufferText = new StringBuffer(forwardText);
                    stringBufferText.append(truncate(text, size));
                    stringBufferText.append(ELLIPSIS);
                    topic = stringBufferText.toString();
                } else {
                    stringBufferText = new StringBuffer(forwardText);
                    stringBufferText.append(text);
                    topic = stringBufferText.toString();
                }

                // The prefixed text goes into field 3.
                setFieldText(3, topic);

                String recipient = null;

                // For provider 1 field 2 stays empty, because setupForm already put folderName
                // into field 1 for mode 1.
                if (AccountManager.getSelectedProvider() != 1) {
                    recipient = details.getReplyAddress(this.messageId);
                    if (EmailUtils.isEmpty(recipient)) {
                        recipient = details.getSenderAddress(this.messageId);
                    }

                    setFieldText(2, recipient);
                }
            }
            break;

            // Same prefix and truncation as mode 1, but no recipient is written here: setupForm
            // already put folderName and the remaining recipients into field 1.
            case 2:
            {
                StringBuffer stringBufferText;
                String forwardText = ResourceManager.getMessage(ResourceManager.REPLY_PREFIX);

                if (EmailUtils.isEmpty(forwardText)) {
                    forwardText = "";
                }

                String text = details.getText(this.messageId);

                if ((!EmailUtils.isEmpty(text)) &&
                        (text.length() + forwardText.length() > this.maxLength)) {

                    int size = (this.maxLength - forwardText.length() - ELLIPSIS.length());

                    stringBufferText = new StringBuffer(forwardText);
                    stringBufferText.append(truncate(text, size));
                    stringBufferText.append(ELLIPSIS);
                    topic = stringBufferText.toString();
                } else {
                    stringBufferText = new StringBuffer(forwardText);
                    stringBufferText.append(text);
                    topic = stringBufferText.toString();
                }

                setFieldText(3, topic);
            }
            break;

            // Same truncation with the forward prefix instead of the reply prefix; no recipient is
            // filled in.
            case 3:
            {
                StringBuffer stringBufferText;
                String forwardText = ResourceManager.getMessage(ResourceManager.FORWARD_PREFIX);

                if (EmailUtils.isEmpty(forwardText)) {
                    forwardText = "";
                }

                String text = details.getText(this.messageId);

                if ((!EmailUtils.isEmpty(text)) &&
                        (text.length() + forwardText.length() > this.maxLength)) {

                    int size = (this.maxLength - forwardText.length() - ELLIPSIS.length());

                    stringBufferText = new StringBuffer(forwardText);
                    stringBufferText.append(truncate(text, size));
                    stringBufferText.append(ELLIPSIS);
                    topic = stringBufferText.toString();
                } else {
                    stringBufferText = new StringBuffer(forwardText);
                    stringBufferText.append(text);
                    topic = stringBufferText.toString();
                }

                setFieldText(3, topic);
            }
            break;

            // Restores a stored draft: address lists are joined with commas, the last joinStrings
            // argument being false only for a plain draft in mode 4, and fields 2, 5 and 6 are
            // shown only when they have content.
            case 4:
            case 5:
            case 6:
            case 7:
            {
                // get toList and set in new form
                Vector toList = details.getToList(messageId);

                if ((toList != null) && (toList.size() > 0)) {
                    setFieldText(2, EmailUtils.joinStrings(AccountManager.toStringArray(toList),
                            ',', (this.mode != 4)));
                    setFieldVisible(2, true);
                }

                // Field 3 gets the stored text and, when a header exists, field 4 gets the
                // header's value.
                setFieldText(3, details.getText(messageId));

                MailHeader header = details.getHeader(messageId);

                if (header != null) {
                    setFieldText(4, header.value);
                }

                // get ccList and set in new form if it exists
                Vector ccList = details.getCcList(messageId);

                if ((ccList != null) && (ccList.size() > 0)) {
                    setFieldVisible(5, true);
                    setFieldVisible(6, true);
                    setFieldText(5, EmailUtils.joinStrings(AccountManager.toStringArray(ccList),
                            ',', (this.mode != 4)));
                }

                Vector bccList = details.getBccList(messageId);

                if ((bccList != null) && (bccList.size() > 0)) {
                    // isFieldNonEmpty tests whether field 5 is on screen, so fields 5 and 6 are
                    // added only if the cc step above did not already add them.
                    if (!this.isFieldNonEmpty(5)) {
                        setFieldVisible(5, true);
                        setFieldVisible(6, true);
                    }

                    setFieldText(6, EmailUtils.joinStrings(AccountManager.toStringArray(bccList),
                            ',', (this.mode != 4)));
                }

                // get attachments and set in new form
                Vector attachments = details.getAttachments(messageId);

                // Each stored attachment is checked again against the current account limits; one
                // that fails shows an alert and is left out, while the rest are still tried.
                if (attachments != null) {
                    for (int i = 0; i < attachments.size(); ++i) {
                        MailEntry entryEntry = (MailEntry)attachments.elementAt(i);
                        tryAddAttachment(EmailUtils.getFileInfo(entryEntry.path), this.allowBack);
                    }
                }
            }
            break;

            default:
                break;
            }
        }

        // Only a new message takes the initial text from initialData, and it goes into field 2.
        if (this.mode == 0 && initialText != null) {
            setFieldText(2, initialText);
        }

        // replies start in the body field
        if (this.mode == 2 || this.mode == 6 || this.mode == 1 || this.mode == 5) {
            // focusItem is set along with the screen focus so that commandsFor and appendAddresses
            // agree with what the screen shows.
            this.focusItem = this.bodyField;
            this.focusField(4);
        }
    }

    /**
     * Releases the references held by this screen.
     */
    public void reset() {
        // Drops every reference so the form and its commands can be collected; the static
        // saveToSent and lastFocused are cleared too, which also affects the next instance.
        account = null;
        details = null;
        messageId = null;
        mode = 0;
        toField = null;
        ccField = null;
        subjectField = null;
        bodyField = null;
        bccField = null;
        replyToField = null;
        // Remove all the attachments
        attachments.removeAllElements();
        sendCommand = null;
        backCommand = null;
        showBccCommand = null;
        clearBccCommand = null;
        clearBccNoCommand = null;
        clearToNoCommand = null;
        clearBccYesCommand = null;
        saveToOutboxCommand = null;
        ccCommand = null;
        clearToCommand = null;
        clearToYesCommand = null;
        helpCommand = null;
        ccPickCommand = null;
        bccPickCommand = null;
        replyToPickCommand = null;
        replyCommand = null;
        replyAllCommand = null;
        discardYesCommand = null;
        discardNoCommand = null;
        toPickCommand = null;
        defaultCommand = null;
        optionsCommand = null;
        saveToSent = false;
        sendCount = 0;
        lastFocused = null;
        recipientScreen = null;
        sync = null;
        screen = null;
        ownAddress = null;
        folderName = null;
        ownTo = null;
        ownCc = null;
        controller = null;
        focusItem = null;
        pendingText = null;
        showOptions = false;
        receiptField = null;
        readField = null;
        screenState = 0;
    }

    /**
     * Returns the 1 to 6 index of the tracked item, 0 if it is not one of the six fields, or -1
     * when nothing is tracked yet.
     */
    final public int getFocusedFieldIndex() {
        if (this.focusItem != null)
            return indexOfField(this.focusItem);
        else
            return -1;
    }

    /**
     * Keeps the first length characters; length must lie between 0 and text.length(), which
     * callers get by subtracting the prefix and ellipsis from maxLength.
     */
    private static String truncate(String text, int length) {
        return text.substring(0, length);
    }

    protected void ensureForm() {
        if (this.screen == null) {
            this.screen = new ItemScreen(this);
        }
    }

    /**
     * maxLength comes from the account record through getCheckIntervalSeconds and must be set
     * before the subject field is created with it.
     */
    protected void setupForm(String title, String[] acctEx) {
        this.maxLength = AccountManager.getCheckIntervalSeconds(acctEx);

        //need to ensure form is set up
        ensureForm();
        ((ItemScreen)this.screen).setCommandMode(ItemScreen.hiddenLevel);
        ((ItemScreen)this.screen).resetFocus();
        ((ItemScreen)this.screen).setWrapFocus(false);
        ((ItemScreen)this.screen).setScreenMode((short)0);

        // Three layouts. Provider 1 with mode 1 or 5 puts folderName into field 1 and indents
        // field 2 to the label's width; modes other than 2 and 6 show only field 2 with the
        // recipient label; modes 2 and 6 put folderName plus the other recipients into field 1. In
        // the first and third, field 2 is created but not appended, so setFieldVisible adds it
        // later.
        if ((AccountManager.getSelectedProvider() == 1) &&
        		((this.mode == 1) || (this.mode == 5))) {
            this.toField = FormItem.newFlaggedField((ItemScreen)this.screen, ResourceManager.getMessage(323),
            		this.folderName, 41943040, this.folderName.length());
            this.ccField = FormItem.newFlaggedField((ItemScreen)this.screen, "", "", 8388610, 300);
            ((FormItem)this.ccField).setIndent(ItemScreen.plainFont.stringWidth(ResourceManager.getMessage(323)));

            ((ItemScreen)this.screen).appendItem((FormItem)this.toField);
            this.focusItem = this.toField;
        } else if ((this.mode != 2) && (this.mode != 6)) {
            this.ccField = FormItem.newFlaggedField((ItemScreen)this.screen, ResourceManager.getMessage(323),
                    "", 8388610, 300);
            ((ItemScreen)this.screen).appendItem((FormItem)this.ccField);
            this.focusItem = this.ccField;
        } else {
            // reply to all: the original sender plus the other recipients
            String rEntity = this.folderName;
            // Each non-empty list from getRecipientLists is joined with commas and added after
            // folderName and a comma, to entries before cc entries, with ownAddress already
            // removed.
            String[][] gToList = getRecipientLists();

            if (gToList[0].length > 0) {
                rEntity = rEntity + "," +
                    EmailUtils.joinStrings(gToList[0], ',', false);
            }

            if (gToList[1].length > 0) {
                rEntity = rEntity + "," +
                    EmailUtils.joinStrings(gToList[1], ',', false);
            }

            // The field's limit is set to the length of the text it starts with.
            this.toField = FormItem.newFlaggedField((ItemScreen)this.screen, ResourceManager.getMessage(323), rEntity,
            		41943040, rEntity.length());
            ((ItemScreen)this.screen).appendItem((FormItem)this.toField);
            this.ccField = FormItem.newFlaggedField((ItemScreen)this.screen, "", "", 8388610, 300);
            ((FormItem)this.ccField).setIndent(ItemScreen.plainFont.stringWidth(ResourceManager.getMessage(323)));
            this.focusItem = this.toField;
        }

        // Flag values passed to the FormItem factories are kept as they are; subject and body
        // share this base flag.
        int commonField = 4194304;

        // The subject field is capped at maxLength and the body field at 1000 characters.
        this.subjectField = FormItem.newFlaggedField((ItemScreen)this.screen, ResourceManager.getMessage(294), "", commonField | 0x800000, maxLength);
        this.bodyField = FormItem.newEditField((ItemScreen)this.screen, ResourceManager.getMessage(300), "", commonField, 1000, 5);

        // Bcc and reply-to fields are created but not appended; setFieldVisible inserts them when
        // a command or a loaded draft needs them.
        this.bccField = FormItem.newFlaggedField((ItemScreen)this.screen, ResourceManager.getMessage(292), "", 8388610, 300);
        this.replyToField = FormItem.newFlaggedField((ItemScreen)this.screen, ResourceManager.getMessage(291), "", 8388610, 300);

        ((ItemScreen)this.screen).appendItem((FormItem)this.subjectField);
        ((ItemScreen)this.screen).appendItem((FormItem)this.bodyField);

        // One-choice group whose state starts from the static saveToSent; isReceiptChecked reads
        // it back for saving and sending.
        this.receiptField = FormItem.newChoiceGroup((ItemScreen)this.screen, null, 2, new String[]{ ResourceManager.getMessage(299)}, new int[]{1117248, 1117249});
        ((ItemScreen)this.screen).appendItem((FormItem)this.receiptField);

        ((FormItem)this.receiptField).setSelected(0, ComposeScreen.saveToSent);

        // set up a footer on the form
        if (!EmailUtils.isEmpty(title)) {
            // The title text is split into display pieces appended after the choice group.
            BaseItem[] pieces = FormItem.splitPieces((ItemScreen)this.screen, title, false, true, -1, false, 0, false);

            for (int i = 0; i < pieces.length; i++) {
                ((ItemScreen)this.screen).appendItem(pieces[i]);
            }
        }

        // The read choice exists only when showOptions is true; isReadChecked depends on it having
        // been created here.
        if (this.showOptions) {
            this.readField = FormItem.newChoiceGroup((ItemScreen)this.screen, null, 2, new String[]{ ResourceManager.getMessage(400)}, new int[]{1117248, 1117249});
            ((ItemScreen)this.screen).appendItem((FormItem)this.readField);

            ((FormItem)this.readField).setSelected(0, ComposeScreen.requestReceipt);
        }

    }

    /**
     * Returns {to, cc} with ownAddress removed. Mode 6 uses the draft's stored lists, since
     * messageId then names the draft; other modes read the original message through details.
     */
    protected final String[][] getRecipientLists() {
        String[][] recipients = new String[2][];
        if (mode == 6) {
            recipients[0] = removeAddress(ownTo, ownAddress);
            recipients[1] = removeAddress(ownCc, ownAddress);
        } else {
            recipients[0] = removeAddress(AccountManager.toStringArray(details.getToList(messageId)), ownAddress);
            recipients[1] = removeAddress(AccountManager.toStringArray(details.getCcList(messageId)), ownAddress);
        }
        return recipients;
    }

    /**
     * Every command is made by the screen, so this and the three helpers below work only after
     * ensureForm has run.
     */
    protected Command createCommand(String name, String helpText) {
        return ((ItemScreen)this.screen).createCommand(name, helpText);
    }

    protected Command createCommandWithId(String name, String helpText, int id) {
        return this.createCommand(name, helpText);
    }

    protected Command createBackCommand(String name, String helpText, int id) {
        return this.createCommand(name, helpText);
    }

    protected Command makeCommand(String name, String helpText, int id) {
        return this.createCommand(name, helpText);
    }

    protected Command addCommand(Command command) {
        return ((ItemScreen)this.screen).addCommand(command);
    }

    /**
     * Returns null for an index outside 1 to 6. Each field is cast to FormItem, so it must have
     * been created by setupForm; it need not be on screen.
     */
    protected String getFieldText(int index) {
        String text = null;

        switch (index) {
        case 1:
            text = ((FormItem)this.toField).getTextValue();
            break;
        case 2:
            text = ((FormItem)this.ccField).getTextValue();
            break;
        case 3:
            text = ((FormItem)this.subjectField).getTextValue();
            break;
        case 4:
            text = ((FormItem)this.bodyField).getTextValue();
            break;
        case 5:
            text = ((FormItem)this.bccField).getTextValue();
            break;
        case 6:
            text = ((FormItem)this.replyToField).getTextValue();
            break;
        default:
            break;
        }

        return text;
    }

    protected boolean isReceiptChecked() {
        return ((FormItem)this.receiptField).isChoiceSelected(0);
    }

    /**
     * readField exists only when showOptions was true; both callers check showOptions before
     * calling.
     */
    protected boolean isReadChecked() {
        return ((FormItem)this.readField).isChoiceSelected(0);
    }

    /**
     * Writes into the field object whether or not it is on screen; an index outside 1 to 6 is
     * ignored.
     */
    public void setFieldText(int index, String text) {
        switch (index) {
        case 1:
            ((FormItem)this.toField).setText(text);
            return;

        case 2:
            ((FormItem)this.ccField).setText(text);
            return;

        case 3:
            ((FormItem)this.subjectField).setText(text);
            return;

        case 4:
            ((FormItem)this.bodyField).setText(text);
            return;

        case 5:
            ((FormItem)this.bccField).setText(text);
            return;

        case 6:
            ((FormItem)replyToField).setText(text);
            break;

        default:
            break;
        }
    }

    /**
     * Field 2 is inserted with the bcc field as anchor when that is on screen, otherwise with the
     * subject field; fields 5 and 6 always use the subject field. Showing a field already present,
     * hiding one already absent, or any other index does nothing.
     */
    protected void setFieldVisible(int index, boolean visible) {
        ItemScreen itemScreen = (ItemScreen)this.screen;

        // add or remove the optional fields
        switch (index) {
        case 2:

            // if the screen does not have the item in it, add it
            if (visible && !itemScreen.containsItem((FormItem)ccField)) {

                if (itemScreen.containsItem((FormItem)bccField)) {
                    itemScreen.insertItemAfter((FormItem)ccField, (FormItem)bccField);
                    return;
                }

                itemScreen.insertItemAfter((FormItem)ccField, (FormItem)subjectField);
                return;
            } else if (!visible && itemScreen.containsItem((FormItem)ccField)) {
                itemScreen.removeItem((FormItem)ccField);
                return;
            }

            break;

        case 5:

            if (visible && !itemScreen.containsItem((FormItem)bccField)) {
                itemScreen.insertItemAfter((FormItem)bccField, (FormItem)subjectField);
                return;
            } else if (!visible && itemScreen.containsItem((FormItem)bccField)) {
                itemScreen.removeItem((FormItem)bccField);
                return;
            }

            break;

        case 6:

            if (visible && !itemScreen.containsItem((FormItem)replyToField)) {
                itemScreen.insertItemAfter((FormItem)replyToField, (FormItem)subjectField);
                return;
            } else if (!visible && itemScreen.containsItem((FormItem)replyToField)) {
                itemScreen.removeItem((FormItem)replyToField);
            }

            break;

        default:
            break;
        }
    }

    /**
     * Reports whether the field is on the screen, not whether it holds text; index 3, index 4 and
     * any other index give true.
     */
    protected boolean isFieldNonEmpty(int index) {
        boolean nonEmpty = true;

        switch (index) {
        case 1:
            nonEmpty = ((ItemScreen)this.screen).containsItem((FormItem)toField);
            break;

        case 2:
            nonEmpty = ((ItemScreen)this.screen).containsItem((FormItem)ccField);
            break;

        case 5:
            nonEmpty = ((ItemScreen)this.screen).containsItem((FormItem)bccField);
            break;

        case 6:
            nonEmpty = ((ItemScreen)this.screen).containsItem((FormItem)replyToField);
            break;

        default:
            break;
        }

        return nonEmpty;
    }

    /**
     * The default target, field 2 or field 3 in the layouts where field 2 is not appended, applies
     * only to an index outside 1 to 6; focusItem is not changed here.
     */
    protected void focusField(int index) {
        // default field to focus
        Object field = ccField;

        if (((AccountManager.getSelectedProvider() == 1) &&
        		((this.mode == 1) || (this.mode == 5)))
        		|| (this.mode == 2)
        		|| (this.mode == 6)) {
            field = this.subjectField;
        }

        switch (index) {
        case 1:
            field = this.toField;
            break;

        case 2:
            field = this.ccField;
            break;

        case 3:
            field = this.subjectField;
            break;

        case 4:
            field = this.bodyField;
            break;

        case 5:
            field = this.bccField;
            break;

        case 6:
            field = this.replyToField;
            break;

        default:
            break;
        }

        ((ItemScreen)this.screen).setFocusedItem((FormItem)field);
    }

    /**
     * Maps a field object back to its index by identity; null and unknown objects both give 0,
     * which getFieldText and setFieldText treat as no field.
     */
    private int indexOfField(Object field) {
        int followingItemIndex = 0;

        if (field == null) {
            return 0;
        }
        if (field == this.toField) {
            followingItemIndex = 1;
        } else if (field == this.ccField) {
            followingItemIndex = 2;
        } else if (field == this.subjectField) {
            followingItemIndex = 3;
        } else if (field == this.bodyField) {
            followingItemIndex = 4;
        } else if (field == this.bccField) {
            followingItemIndex = 5;
        } else if (field == this.replyToField) {
            followingItemIndex = 6;
        }

        return followingItemIndex;
    }

    /**
     * Puts this compose form back on the display; used for screen state 0.
     */
    protected void showSendingOptions() {
        AbstractMidletApp.instance.showScreen((ItemScreen)this.screen);
    }

    /**
     * Checks that the form is not blank (when saving) or has a recipient (when sending);
     * shows an alert and returns false otherwise.
     */
    public final boolean validateAndSend(boolean checkBlankDraft) {
        boolean validated = true;

        // When saving, modes 2 and 6 are never treated as blank, because field 1 holds the
        // recipients; other modes need text in at least one of fields 2 to 6. When sending, field
        // 2 must have text except in modes 2 and 6 and in modes 1 and 5 for provider 1.
        // Attachments alone do not count as content.
        if (checkBlankDraft && this.mode != 2 && this.mode != 6) {
            if (EmailUtils.isEmpty(getFieldText(2)) &&
                    EmailUtils.isEmpty(getFieldText(3)) &&
                    EmailUtils.isEmpty(getFieldText(4)) &&
                    EmailUtils.isEmpty(getFieldText(5)) &&
                    EmailUtils.isEmpty(getFieldText(6))) {
                ItemScreen screen1 = MailScreen.createModelDetails(1114674, ResourceManager.getMessage(255), this, null, true, this.allowBack);
                AbstractMidletApp.instance.showScreen(screen1);
                validated = false;
            }
        } else if (EmailUtils.isEmpty(getFieldText(2)) && !checkBlankDraft &&
                this.mode != 2 && this.mode != 6 &&
                (AccountManager.getSelectedProvider() != 1 || this.mode != 1 && this.mode != 5)) {
            ItemScreen screen2 = MailScreen.createModelDetails(1114674, ResourceManager.getMessage(249),
                    this, null, true, this.allowBack);
            AbstractMidletApp.instance.showScreen(screen2);
            validated = false;
        }

        return validated;
    }

    /**
     * Returns the id from controller.saveDraft, or null when the draft limit is reached or the
     * form is blank; both of these cases show an alert first.
     */
    private String buildAndSave(boolean isSend, boolean useOutBox) {
        lastFocused = null;

        // Modes 0 to 3 add a new draft, so the draft store must have room: fewer than 10 entries
        // for sendMessage's save, fewer than 9 otherwise. Example: with 9 drafts a plain save is
        // refused while sendMessage's save still goes ahead.
        if (this.mode >= 0 && this.mode <= 3) {
            int maxDrafts = 10;

            if (!useOutBox) maxDrafts = 9;

            Account2 lastDraft = ((MailboxSync)sync).getLastDraft();
            if (lastDraft != null && lastDraft.getDetails().getCount() >= maxDrafts) {
                ItemScreen screen = MailScreen.createModelDetails(1114674, ResourceManager.getMessage(234), this, null, true, this.allowBack);
                AbstractMidletApp.instance.showScreen(screen);
                return null;
            }
        }

        String[] draftValues = null;
        String[] to = null;
        String[] cc = null;
        // Eight draft values come from an existing draft's stored record in modes 4 to 7, from
        // empty strings for a new message, or from the original message in modes 1 to 3. Slot 6 is
        // the receipt choice and slot 7 the read choice, 0 unless showOptions. If a draft id is
        // not found, draftValues, to and cc stay null.
        if (this.mode != 1 && this.mode != 2 && this.mode != 3 ||
                this.account == null ||
                EmailUtils.isEmpty(this.messageId)) {

            if (this.mode >= 4 && this.mode <= 7 &&
                    this.account != null &&
                    !EmailUtils.isEmpty(this.messageId)) {
                int index = -1;
                try {
                    index = details.findIndex(this.messageId);
                } catch (Exception e) {
                }

                if (index > -1) {
                    draftValues = new String[8];
                    draftValues[0] = details.ids[index];
                    draftValues[1] = details.fromAddresses[index];
                    draftValues[2] = details.recipients[index];
                    draftValues[3] = details.dates[index];
                    draftValues[4] = details.folders[index];
                    draftValues[5] = details.bodies[index];
                    draftValues[6] = String.valueOf(isReceiptChecked() ? 1 : 0);
                    draftValues[7] = "0";
                    if (showOptions) {
                        draftValues[7] = String.valueOf(isReadChecked() ? 1 : 0);
                    }

                    to = AccountManager.toStringArray(details.toAddresses[index]);
                    cc = AccountManager.toStringArray(details.ccAddresses[index]);
                }
            } else {
                // truly blank draft
                draftValues = new String[8];

                draftValues[0] = "";
                draftValues[1] = "";
                draftValues[2] = "";
                draftValues[3] = "";
                draftValues[4] = "";
                draftValues[5] = "";
                draftValues[6] = String.valueOf(isReceiptChecked() ? 1 : 0);
                draftValues[7] = "0";
                if (showOptions) {
                    draftValues[7] = String.valueOf(isReadChecked() ? 1 : 0);
                }

                to = new String[0];
                cc = new String[0];
            }
        } else {
            draftValues = new String[8];
            draftValues[0] = this.messageId;
            draftValues[1] = this.details.getSenderName(this.messageId);
            draftValues[2] = this.account.email;
            draftValues[3] = this.account.getDisplayName();
            draftValues[4] = this.folderName;
            draftValues[5] = "";
            draftValues[6] = String.valueOf(isReceiptChecked() ? 1 : 0);
            draftValues[7] = "0";
            if (showOptions) {
                draftValues[7] = String.valueOf(isReadChecked() ? 1 : 0);
            }

            to = AccountManager.toStringArray(details.getToList(this.messageId));
            cc = AccountManager.toStringArray(details.getCcList(this.messageId));
        }

        String bodyTxt = getFieldText(4);
        String arrayPipe = null;

        // The blank check runs after the draft-limit check, so a blank form shows its alert only
        // when the limit allows a save.
        if (validateAndSend(true)) {
            FileEntry fileAttachment = null;
            String[] filepaths = new String[attachments.size()];
            for (int i = 0; i < filepaths.length; i++) {
                fileAttachment = (FileEntry)attachments.elementAt(i);
                filepaths[i] = fileAttachment.path;
            }

            // The last arguments tell saveDraft whether an existing draft is being updated (modes
            // 4 to 7 with an id), the base mode 0 to 3, and whether the outbox slot is used.
            arrayPipe = controller.saveDraft(splitAddresses(getFieldText(2)),
                    getFieldText(3),
                    bodyTxt,
                    filepaths,
                    splitAddresses(getFieldText(5)),
                    splitAddresses(getFieldText(6)),
                    sync,
                    this.mode >= 4 ? !EmailUtils.isEmpty(this.messageId) : false,
                    this.mode >= 4 ? this.mode - 4 : (int)this.mode,
                    draftValues,
                    to,
                    cc,
                    false,
                    useOutBox);
        }
        return arrayPipe;
    }

    /**
     * Commands are matched by identity. Dialog yes/no commands are created fresh each time a
     * dialog opens, so only the pair from the latest dialog matches. Branches that return keep the
     * current screen; the rest fall through to setScreenState(0), which shows the form again.
     */
    public final void onCommand(Command cmd, BaseItem item, ItemScreen screen) {
        // Saves without the outbox slot and writes 0 to account field 34; sendMessage writes 1 to
        // the same field after its own save.
        if (cmd == this.saveToOutboxCommand) {
            buildAndSave(false, false);
            AccountManager.setAccountField(AccountManager.getCurrentAccountIndex(), 34, "0", false);
            return;
        }
        if (cmd == this.helpCommand) {
            controller.showDialogWith(null, ResourceManager.getMessage(267), ResourceManager.getMessage(262));
            return;
        }
        if (cmd == this.sendCommand) {
            if (this.validateAndSend(false)) {
                sendMessage();
            }
            return;
        }
        // Leaving resumes idle handling if polling is paused, then returns at once when fields 2
        // to 6 and the attachment list are all empty; otherwise it asks whether to discard, and
        // the answer comes back as discardYesCommand or discardNoCommand.
        if (cmd == backCommand) {
            if (AbstractMidletApp.isPollingPaused()) {
                AbstractMidletApp.instance.resetIdle();
            }

            ComposeScreen composeScreen = this;
            String bodyMessage = getFieldText(4);

            boolean bodyEmpty = EmailUtils.isEmpty(bodyMessage) || bodyMessage.equals(null);

            // nothing to keep: leave without asking
            if (EmailUtils.isEmpty(composeScreen.getFieldText(2)) && EmailUtils.isEmpty(composeScreen.getFieldText(3))
                    && bodyEmpty && EmailUtils.isEmpty(composeScreen.getFieldText(5))
                    && EmailUtils.isEmpty(composeScreen.getFieldText(6)) && this.attachments.size() == 0) {
                AbstractMidletApp.instance.dispatch(returnData);
                return;
            }

            // ask whether the message should be discarded
            discardYesCommand = new Command(ResourceManager.getMessage(468), ResourceManager.getMessage(380), Command.SCREEN, 1);
            discardNoCommand = new Command(ResourceManager.getMessage(427), ResourceManager.getMessage(338), Command.SCREEN, 1);

            ItemScreen screen1 = MailScreen.createDialog(ResourceManager.getMessage(181), null, discardYesCommand, discardNoCommand, this, 1114673, false, true, false, this.allowBack);

            controller.showScreen(screen1);
            return;
        }
        // Shows field 2, focuses it and counts the request in sendCount.
        if (cmd == this.ccCommand) {
            sendCount++;
            this.focusItem = this.ccField;

            setFieldVisible(2, true);

            this.focusField(2);
        } else if (cmd != ItemScreen.okCommand) {
            // With text in field 2, clearToCommand opens a yes/no dialog. With an empty field, or
            // on the yes answer, field 2 is emptied and removed and focus tracking moves to the
            // body; handleCommand runs first only when the display is not showing a Form.
            if ((cmd == this.clearToCommand) ||
                (cmd == this.clearToYesCommand)) {

                // ask before clearing a field that has text
                if (cmd == this.clearToCommand &&
                    getFieldText(2).trim().length() > 0) {
                    clearToYesCommand = new Command(ResourceManager.getMessage(468),
                    		ResourceManager.getMessage(380), Command.SCREEN, 1);
                    clearToNoCommand = new Command(ResourceManager.getMessage(427),
                    		ResourceManager.getMessage(338), Command.SCREEN, 1);
                    ItemScreen confirmScreen = MailScreen.createDialog(ResourceManager.getMessage(186),
                    		null,
                    		clearToYesCommand, clearToNoCommand, this, 1114673, false, true, false, this.allowBack);

                    controller.showScreen(confirmScreen);

                    return;
                }

                if (!(AbstractMidletApp.instance.display.getCurrent() instanceof Form)) {
                    controller.handleCommand(this.sync);
                }

                this.focusItem = this.bodyField;

                setFieldText(2, "");
                setFieldVisible(2, false);
            } else if (cmd == this.clearToNoCommand) {
                controller.handleCommand(this.sync);
            } else if (cmd == this.showBccCommand) {
                this.focusItem = bccField;

                setFieldVisible(5, true);
                setFieldVisible(6, true);

                this.focusField(5);
            } else if ((cmd == this.clearBccCommand) ||
                (cmd == this.clearBccYesCommand)) {
                // popup a confirmation screen if the value is non-empty
                if ((cmd == this.clearBccCommand) &&
                    ((this.getFieldText(5).trim().length() > 0) ||
                         (this.getFieldText(6).trim().length() > 0))) {
                    clearBccYesCommand = new Command(ResourceManager.getMessage(468), ResourceManager.getMessage(380), Command.SCREEN, 1);
                    clearBccNoCommand = new Command(ResourceManager.getMessage(427), ResourceManager.getMessage(338), Command.SCREEN, 1);

                    ItemScreen confirmScreen = MailScreen.createDialog(ResourceManager.getMessage(186), null, clearBccYesCommand, clearBccNoCommand, this, 1114673, false, true, false, this.allowBack);

                    controller.showScreen(confirmScreen);

                    return;
                }
                // Unlike the to branch, handleCommand runs only for the yes answer, so clearing
                // empty fields directly skips it.
                if (cmd == this.clearBccYesCommand && !(AbstractMidletApp.instance.display.getCurrent() instanceof Form)) {
                    controller.handleCommand(this.sync);
                }

                this.focusItem = this.bodyField;

                setFieldText(5, "");
                setFieldText(6, "");
                setFieldVisible(5, false);
                setFieldVisible(6, false);
            } else if (cmd == this.clearBccNoCommand) {
                controller.handleCommand(this.sync);
            } else {
                // Yes returns to the saved state without saving; no lets the controller handle the
                // return and keeps the form as it is.
                if (cmd == this.discardYesCommand) {
                    AbstractMidletApp.instance.dispatch(returnData);
                    return;
                }
                if (cmd == this.discardNoCommand) {
                    controller.handleCommand(this.sync);
                    return;
                }
                // Both commands open the controller's reply flow; focusItem becomes the subject
                // for replyCommand and the body for replyAllCommand first.
                if (cmd == this.replyCommand || cmd == this.replyAllCommand) {
                    this.focusItem = cmd == this.replyCommand ? this.subjectField : this.bodyField;
                    controller.composeReply(this.sync);
                    return;
                }
                // Fills the temporary account with three address lists: sent records with null
                // names, the current folder's addresses paired with names where the names array is
                // long enough, and the unique contacts. The sent list is selected, the target
                // field is remembered in focusItem for appendAddresses, and screen state 1 shows
                // the folder list.
                if (cmd == this.replyToPickCommand ||
                       cmd == bccPickCommand ||
                       cmd == ccPickCommand) {
                    Account i = ((MailboxSync)this.sync).getTempIndex();
                    Account j = ((MailboxSync)this.sync).getFolderIndex();

                    // address book of the folder
                    MailDetails details = j.getCurrentFolder().getDetails();
                    String[] addressesAvail = details.addresses;
                    // A null addresses array gives an empty list instead of failing.
                    int galSize = (addressesAvail != null) ? addressesAvail.length : 0;
                    String[][] availableTo = new String[galSize][Account.PAIR_SIZE];
                    for (int k = 0; k < availableTo.length; k++) {
                        availableTo[k][Account.KEY_INDEX] = details.addresses[k];
                        if (details.names.length > k && details.names[k] != null) {
                            availableTo[k][Account.VALUE_INDEX] = details.names[k];
                        }
                        Account.validatePair(availableTo[k][Account.KEY_INDEX], availableTo[k][Account.VALUE_INDEX]);
                    }

                    // previously used addresses
                    String[] sent = ((MailboxSync)this.sync).getSentRecords();
                    int sentSize = (sent != null) ? sent.length : 0;
                    String[][] gal2Contact = new String[sentSize][Account.PAIR_SIZE];
                    for (int k = 0; k < gal2Contact.length; k++) {
                        gal2Contact[k][Account.KEY_INDEX] = sent[k];
                        gal2Contact[k][Account.VALUE_INDEX] = null;
                        Account.validatePair(gal2Contact[k][Account.KEY_INDEX], gal2Contact[k][Account.VALUE_INDEX]);
                    }

                    i.putList(ResourceManager.getMessage(407), gal2Contact);
                    i.putList(ResourceManager.getMessage(405), availableTo);
                    i.putList(ResourceManager.getMessage(406), ContactEmailLinker.getUniqueContacts());

                    i.select(ResourceManager.getMessage(407));

                    if (this.replyToPickCommand == cmd) {
                        this.focusItem = replyToField;
                    } else if (bccPickCommand == cmd) {
                        this.focusItem = bccField;
                    } else {
                        this.focusItem = ccField;
                    }

                    this.setScreenState((short)1);
                    return;
                }
                // State 2 shows the read-only recipient list.
                if (this.toPickCommand == cmd) {
                    setScreenState((short)2);
                    return;
                }
                // keepState runs before the account options screen takes over the display.
                if (cmd == this.optionsCommand) {
                    controller.keepState();
                    MailScreen editorScreen = new MailScreen(this.controller);
                    controller.showScreen(editorScreen.createAccountOptionsScreen(editorScreen, this.sync, true));
                    return;
                }
                // The capture screen gets this object, so a captured file can come back through
                // this class's attachment methods.
                if (cmd == this.photoCommand) {
                    PhotoCaptureScreen media = new PhotoCaptureScreen(this, AccountManager.getSession());
                    media.showCapture();
                    return;
                }
                // Each root name is used both as label and as value for the browser; copyInto
                // needs both arrays sized to the root count beforehand.
                if (cmd == fileCommand) {
                    // list the file system roots
                    Vector dirRootList = new Vector();
                    Enumeration i = FileSystemRegistry.listRoots();

                    while (i.hasMoreElements()) {
                        dirRootList.addElement(i.nextElement());
                    }

                    String[][] roots = new String[2][dirRootList.size()];

                    dirRootList.copyInto(roots[0]);
                    dirRootList.copyInto(roots[1]);

                    new FolderBrowser(this, roots[0], roots[1]).show();
                    return;
                }
                // Asks for confirmation; the answer returns as attachYesCommand or
                // attachNoCommand.
                if (cmd == this.attachFileCommand) {
                    attachYesCommand = new Command(ResourceManager.getMessage(424), ResourceManager.getMessage(335), Command.SCREEN, 1);
                    attachNoCommand = new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), Command.SCREEN, 1);
                    ItemScreen confirmScreen = MailScreen.createDialog(ResourceManager.getMessage(185), null, attachYesCommand, attachNoCommand, this, 1114673, false, true, false, this.allowBack);
                    controller.showScreen(confirmScreen);
                    return;
                }
                // The yes answer resets to state 0, shows the form and then calls onExit, a
                // protected hook that does nothing in this class.
                if (cmd == this.attachYesCommand) {
                    setScreenState((short)0);
                    showSendingOptions();
                    onExit();
                    return;
                }
                if (cmd == attachNoCommand) {
                    controller.handleCommand(this.sync);
                    return;
                }
                // hasPicker is still set only when tryAddAttachment refused the file, because
                // refreshCommands clears it otherwise; the next command that matches nothing above
                // reopens that picker instead of the form.
                if (this.hasPicker) {
                    this.hasPicker = false;
                    this.pendingPicker.show();
                    this.pendingPicker = null;
                    return;
                }
            }
        }
        // Any command that did not return, including okCommand, leads back to the compose form.
        setScreenState((short)0);
    }

    /**
     * Changes the screen state and shows the screen that belongs to it.
     */
    public final void setScreenState(short state) {
        // The state is stored before refreshCommands runs, since that method reads it to choose
        // the screen.
        screenState = state;

        refreshCommands();
    }

    /**
     * Splits a recipient string at the separator characters into trimmed addresses
     * (an empty array if the string is empty).
     */
    public static String[] splitAddresses(String numbers) {
        // Example: "a, b;c" gives start 0; the separator at 1 ends "a" and the next token starts
        // at 3; ';' at 4 ends "b", next 5; "c" has no separator, so it ends at the length 6 and
        // the next start is 7, after which findSeparator returns -1. The result is {"a","b","c"};
        // a string of only separators gives an empty array.
        if (EmailUtils.isEmpty(numbers)) {
            return new String[0];
        }

        Vector number = new Vector();
        int beg = skipSeparators(numbers, 0);

        for (int[] bounds = findSeparator(numbers, beg); bounds[0] > -1; bounds = findSeparator(numbers, beg)) {
            number.addElement(numbers.substring(beg, bounds[0]));
            beg = bounds[1];
        }

        String[] numberArray = new String[number.size()];

        for (int index = 0; index < number.size(); index++) {
            numberArray[index] = ((String)number.elementAt(index)).trim();
        }

        return numberArray;
    }

    /**
     * Returns {nearest separator at or after start, or the string length when none follows; start
     * of the next token}, or {-1, -1} when the string is empty or start is outside it.
     */
    private static final int[] findSeparator(String str, int start) {
        if (EmailUtils.isEmpty(str)) {
            return new int[]{-1, -1};
        }

        if ((start < str.length()) && (start >= 0)) {
            int i = str.length();

            for (int index = 0; index < SEPARATORS.length(); index++) {
                int charEquals = str.indexOf(SEPARATORS.charAt(index), start);

                if ((charEquals < i) && (charEquals > -1)) {
                    i = charEquals;
                }
            }

            // next can be one past the end when the token ran to the end of the string; the
            // following call then returns {-1, -1} and stops the loop in splitAddresses.
            int next = skipSeparators(str, i + 1);

            return new int[]{i, next};
        }

        return new int[]{-1, -1};
    }

    /**
     * Returns the first index at or after start that is not a separator, or the string length.
     */
    private static final int skipSeparators(String str, int start) {
        int i = start;

        while (i < str.length() && SEPARATORS.indexOf(str.charAt(i)) > -1) {
            i++;
        }

        return i;
    }

    /**
     * Appends the addresses to the focused field. Shows an alert and returns false
     * when the text would reach 300 characters.
     */
    public final boolean appendAddresses(String[] email, boolean joinWithSpace, boolean forceToFront) {
        // The 300 limit counts the field's current text plus the new addresses, not the separators
        // added. Example: 280 characters present and addresses of 10 and 15 characters give 290,
        // then 305, so nothing is appended and the alert is shown. A null focusItem resolves to
        // index 0, so the addresses are checked but written to no field.
        boolean mayBeValid = true;

        if (email == null) {
            return true;
        }

        boolean containsSeparator = false;
        String focusItemText = this.getFieldText(indexOfField(this.focusItem));
        String added = "";
        int focusItemTextLength = 0;

        // add a separator if the field does not already end with one
        if (focusItemText != null && focusItemText.length() != 0) {
            focusItemTextLength = focusItemText.length();

            char lastCharacter = focusItemText.charAt(focusItemText.length() - 1);

            for (int sepIndex = 0; sepIndex < SEPARATORS.length(); sepIndex++) {
                if (lastCharacter == SEPARATORS.charAt(sepIndex)) {
                    containsSeparator = true;
                    break;
                }
            }

            // A separator is added between the old text and the first new address only if the text
            // does not already end in one; joinWithSpace chooses a space, otherwise a semicolon.
            if (!containsSeparator) {
                if (joinWithSpace) {
                    added = added + " ";
                } else {
                    added = added + ";";
                }
            }
        }

        for (int sepIndex = 0; sepIndex < email.length; ++sepIndex) {
            if ((focusItemTextLength += email[sepIndex].length()) >= 300) {
                mayBeValid = false;
                break;
            }

            added = added + email[sepIndex];

            // With spaces no trailing separator is left; with semicolons every address, the last
            // included, is followed by one, so a later append adds no extra separator.
            if (joinWithSpace) {
                if (sepIndex != email.length - 1)
                    added = added + " ";   //don't put one on the end
            } else {
                added = added + ";";
            }
        }

        if (mayBeValid) {
            int index = indexOfField(this.focusItem);

            Object field = null;

            switch (index) {
                case 1:
                    field = this.toField;
                    break;
                case 2:
                    field = this.ccField;
                    break;
                case 3:
                    field = this.subjectField;
                    break;
                case 4:
                    field = this.bodyField;
                    break;
                case 5:
                    field = this.bccField;
                    break;
                case 6:
                    field = this.replyToField;
                    break;
                default:
                    break;
            }

            if (field != null) {
                // appended through setFieldText, so both the item and the native form work
                setFieldText(index, getFieldText(index) + added);
            }

            // forceToFront moves the screen focus to the field that just received the addresses.
            if (forceToFront) {
                focusField(index);
            }
        } else {
            ItemScreen screen2 = MailScreen.createModelDetails(1114674, ResourceManager.getMessage(257), this, null, true, this.allowBack);
            AbstractMidletApp.instance.showScreen(screen2);
        }

        return mayBeValid;
    }

    public final short getMode() {
        return this.mode;
    }


    /**
     * Shows the screen for screenState; clearing hasPicker and pendingPicker here means any state
     * change cancels a pending picker reopen.
     */
    public final void refreshCommands() {
        this.hasPicker = false;
        this.pendingPicker = null;

        switch (screenState) {
        case 0:
            showSendingOptions();
            return;

        case 1:
        {
            if (AbstractMidletApp.isPollingPaused()) {
                AbstractMidletApp.instance.resetIdle();
            }

            // State 1 shows the folder list only when the temporary account exists; otherwise the
            // display is left as it is.
            Account si = ((MailboxSync)sync).getTempIndex();

            if (si != null) {
                MailScreen listScreen = new MailScreen(controller);

                listScreen.showFolders(sync);
            }
            return;
        }

        case 2:
        {
            if (AbstractMidletApp.isPollingPaused()) {
                AbstractMidletApp.instance.resetIdle();
            }

            // read-only list of the recipients
            recipientScreen = new ItemScreen(this);
            recipientScreen.setWrapFocus(false);

            String[] activeList = null;
            String[] activeCC = null;

            // Provider 1 in mode 1 or 5 lists folderName alone; mode 6 lists folderName plus the
            // draft's stored to list, with its stored cc; other modes list folderName plus the
            // original message's lists. For other providers modes 1 and 5 leave both lists null.
            switch (this.mode) {
            case 1:
            case 5:

                if (AccountManager.getSelectedProvider() == 1) {
                    activeList = new String[1];
                    activeList[0] = this.folderName;
                }

                break;

            case 6:
                activeList = new String[this.ownTo.length + 1];
                activeList[0] = this.folderName;
                System.arraycopy(this.ownTo, 0, activeList, 1, this.ownTo.length);
                activeCC = this.ownCc;

                break;

            default:
            {
                String[] toList = AccountManager.toStringArray(this.details.getToList(this.messageId));

                activeList = new String[toList.length + 1];
                activeList[0] = this.folderName;
                System.arraycopy(toList, 0, activeList, 1, toList.length);
                activeCC = AccountManager.toStringArray(this.details.getCcList(this.messageId));
                break;
            }
            }

            // ownAddress is removed, then folderName is put back in front if it equals ownAddress,
            // so replying to one's own message still lists it. Example: folderName "me", list
            // {"me","B"}, after removal {"B"}, then {"me","B"}.
            if (activeList != null) {
                activeList = removeAddress(activeList, this.ownAddress);
            }

            if (this.ownAddress.equals(this.folderName)) {
                String[] availableTo = activeList;
                activeList = new String[activeList.length + 1];
                activeList[0] = this.folderName;
                System.arraycopy(availableTo, 0, activeList, 1, availableTo.length);
            }

            if (activeCC != null) {
                activeCC = removeAddress(activeCC, this.ownAddress);
            }

            LabelItem toLabel = FormItem.createPiece(recipientScreen,
                    ResourceManager.getMessage(323),
                    false, true);
            recipientScreen.appendItem(toLabel);

            int length = activeList.length;

            // Every entry but the last gets a trailing comma before being split into display
            // pieces.
            if ((activeList != null) && (length > 0)) {
                for (int index = 0; index < length; index++) {
                    if (index < length - 1) {
                        activeList[index] = activeList[index] + ",";
                    }

                    recipientScreen.addItems(
                        FormItem.splitPieces(recipientScreen, activeList[index],
                            false, false, 0, false, 0, false), true);
                }
            }

            if ((activeCC != null) && (activeCC.length > 0)) {

                recipientScreen.appendItem(FormItem.createPiece(recipientScreen, " ",
                        false, true));

                LabelItem ccLabel = FormItem.createPiece(recipientScreen, ResourceManager.getMessage(292),
                        false, true);
                recipientScreen.appendItem(ccLabel);
                int ccLength = activeCC.length;

                for (int index = 0; index < ccLength; index++) {
                    if (index < ccLength - 1) {
                        activeCC[index] = activeCC[index] + ",";
                    }

                    recipientScreen.addItems(
                        FormItem.splitPieces(recipientScreen, activeCC[index], false,
                            false, 0, false, 0, false), true);
                }
            }

            // The list carries only okCommand, which onCommand answers with screen state 0.
            recipientScreen.setDefaultCommand((Command)null);
            recipientScreen.addCommand(this.defaultCommand);
            AbstractMidletApp.instance.showScreen(recipientScreen);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Return the index of the invalid address, or -1 if everything is valid
     */
    private static final int indexOfInvalidAddress(String[] toNumbers) {
        for (int i = 0; i < toNumbers.length; i++) {
            if (toNumbers[i].indexOf(" ") != -1) {
                return i;
            }

            int emailIndex = toNumbers[i].indexOf("@");
            int startExt = toNumbers[i].indexOf(".", emailIndex);
            int strLength = toNumbers[i].length();

            if (emailIndex <= 0 || startExt <= emailIndex + 1 || startExt >= strLength - 1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Fields 2, 5 and 6 are checked in that order and focus goes to the first bad one; an empty
     * field splits to no addresses and passes.
     */
    public final void sendMessage() {
        // verify that the recipient fields hold well-formed addresses
        if (ComposeScreen.indexOfInvalidAddress(ComposeScreen.splitAddresses(this.getFieldText(2))) != -1) {
            this.focusField(2);
            ItemScreen alert = MailScreen.createModelDetails(1114674, ResourceManager.getMessage(218), this, null, true, this.allowBack);
            AbstractMidletApp.instance.showScreen(alert);
            return;
        }
        if (ComposeScreen.indexOfInvalidAddress(ComposeScreen.splitAddresses(this.getFieldText(5))) != -1) {
            this.focusField(5);
            ItemScreen alert = MailScreen.createModelDetails(1114674, ResourceManager.getMessage(218), this, null, true, this.allowBack);
            AbstractMidletApp.instance.showScreen(alert);
            return;
        }
        if (ComposeScreen.indexOfInvalidAddress(ComposeScreen.splitAddresses(this.getFieldText(6))) != -1) {
            this.focusField(6);
            ItemScreen alert = MailScreen.createModelDetails(1114674, ResourceManager.getMessage(218), this, null, true, this.allowBack);
            AbstractMidletApp.instance.showScreen(alert);
            return;
        }

        //save for a list of previously sent addresses
        ((MailboxSync)this.sync).appendSentRecords(ComposeScreen.splitAddresses(this.getFieldText(2)));

        String bcc = this.getFieldText(5);
        if (bcc != null) {
            ((MailboxSync)this.sync).appendSentRecords(ComposeScreen.splitAddresses(bcc));
        }

        String replyTo = this.getFieldText(6);
        if (replyTo != null) {
            ((MailboxSync)this.sync).appendSentRecords(ComposeScreen.splitAddresses(replyTo));
        }

        // For drafts of modes 5 to 7 the original sender, id and body come from the stored draft
        // record; otherwise the account email, the current messageId and an empty body are used.
        String sender = (this.account == null) ? "" : this.account.email;
        String originalId = this.messageId;
        String originalBody = "";

        if ((this.mode >= 5) && (this.mode <= 7) && !EmailUtils.isEmpty(this.messageId)) {
            int index = details.findIndex(this.messageId);

            try {
                details.loadEntry(index);
                sender = details.recipients[index];
                originalId = details.ids[index];
                originalBody = details.bodies[index];
            } catch (IndexOutOfBoundsException x) {
                // skip the index
            }
        }
        // Local read-receipt value taken from readField, separate from the static field of the
        // same name.
        boolean requestReceipt = (this.showOptions && this.readField != null) ? isReadChecked() : false;

        String body = getFieldText(4);

        // A ticked first choice appends two newlines and the current date string to the
        // body.
        if (isReceiptChecked()) {
            body = body + "\n\n" + AccountManager.getCurrentDateString();
        }

        FileEntry fileAttachment = null;
        String[] paths = new String[attachments.size()];

        for (int i = 0; i < paths.length; i++) {
            fileAttachment = (FileEntry)attachments.elementAt(i);
            paths[i] = fileAttachment.path;
        }

        String messageId2;
        // Modes 0 to 3 are first saved as a draft with the outbox slot; mode then rises by 4,
        // account field 34 is set to 1 and account and details switch to the newest draft, so a
        // later send from this instance takes the draft path. A refused save ends the send here.
        if (this.mode != 4 && this.mode != 5 && this.mode != 6 && this.mode != 7) {
            // store as draft first, then send it as that draft
            String savedId = buildAndSave(false, true);
            if (savedId == null) {
                return;
            }
            this.messageId = savedId;
            this.mode += 4;
            AccountManager.setAccountField(AccountManager.getCurrentAccountIndex(), 34, "1", true);
            this.account = controller.screen.getCurrentForm().getLastDraft();
            this.details = account.getDetails();
            messageId2 = this.messageId;
        } else {
            messageId2 = this.messageId;
        }

        // Given a starting mode of 0 to 7, mode is 4 to 7 by now; each pair of labels chooses one
        // controller call, and only the mode 0 and 4 call takes no sender, original id or original
        // body.
        switch (this.mode) {
        case 0:
        case 4:
            controller.sendMessageNow(ComposeScreen.splitAddresses(this.getFieldText(2)), this.getFieldText(3),
                body, paths, ComposeScreen.splitAddresses(this.getFieldText(5)), ComposeScreen.splitAddresses(this.getFieldText(6)),
                messageId2, requestReceipt);
            return;

        case 1:
        case 5:
            controller.sendNewMessage(ComposeScreen.splitAddresses(this.getFieldText(2)), ComposeScreen.splitAddresses(this.getFieldText(5)),
                ComposeScreen.splitAddresses(this.getFieldText(6)),
                this.getFieldText(3), body, paths, sender, originalId, messageId2,
                originalBody, requestReceipt);
            return;

        case 2:
        case 6:
        {
            String[] to = ComposeScreen.splitAddresses(this.getFieldText(2));
            String[] cc = ComposeScreen.splitAddresses(this.getFieldText(5));

            controller.queueMessage(to, cc, ComposeScreen.splitAddresses(this.getFieldText(6)),
                this.getFieldText(3), body, paths, sender, originalId, messageId2,
                originalBody, requestReceipt);
            return;
        }

        case 3:
        case 7:
            controller.sendReplyMessage(ComposeScreen.splitAddresses(this.getFieldText(2)), ComposeScreen.splitAddresses(this.getFieldText(5)),
                ComposeScreen.splitAddresses(this.getFieldText(6)),
                this.getFieldText(3), body, sender, originalId, paths, messageId2,
                originalBody, requestReceipt);
            break;

        default:
            break;
        }
    }



    /**
     * Builds the menu for the item that just gained focus and records it in focusItem and
     * lastFocused. Send, photo, file, options and help are always there; the rest depend on the
     * item, the mode and the provider.
     */
    public final Command[] commandsFor(BaseItem item, ItemScreen itemScreen) {
        if (this.focusItem != item) {
            this.focusItem = item;
        }

    	Vector v = new Vector(1);

        // When field 1 holds the recipients, the to-list command is offered and the cursor goes to
        // the start the first time focus arrives from another item.
        if (item == toField && (this.mode == 2
        		|| (this.mode == 1 && AccountManager.getSelectedProvider() == 1))) {

        	v.addElement(this.toPickCommand);
            // move the cursor to the start once, on the first change of focus
            if (!this.focusMoved && lastFocused != item && lastFocused != null) {
            	((FormItem)item).moveCursorHome();
                this.focusMoved = true;
            }
        }
        v.addElement(this.sendCommand);

        if (item == ccField) {
            if (!this.focusMoved && lastFocused != item && lastFocused != null && this.mode == 1) {
                ((FormItem)item).moveCursorHome();
                this.focusMoved = true;
            }

            v.addElement(this.ccPickCommand);
        } else if (item == bccField) {
            v.addElement(this.bccPickCommand);
        } else if (item == replyToField) {
            v.addElement(this.replyToPickCommand);
        } else if (item == this.subjectField) {
            v.addElement(this.replyCommand);
        } else if (item == this.bodyField) {
            v.addElement(this.replyAllCommand);
        }

        v.addElement(this.photoCommand);
        v.addElement(this.fileCommand);

        ComposeScreen.lastFocused = item;

        // For modes 0 to 3 the save command appears only when a last-draft account exists; drafts
        // in modes 4 to 7 can always be saved.
        boolean canSave = true;
        if (this.mode >= 0 && this.mode <= 3) {
            Account2 acct = ((MailboxSync)sync).getLastDraft();
            if (acct != null) {
                canSave = true;
            } else {
                canSave = false;
            }
        }
        if (canSave) {
            v.addElement(this.saveToOutboxCommand);
        }

        // In the layouts where field 2 starts hidden, ccCommand offers to show it and, once it is
        // on screen, clearToCommand offers to empty and hide it; the layout with field 2 always
        // shown gets neither.
        if (this.mode != 2 && this.mode != 6 && (this.mode != 1 && this.mode != 5 || AccountManager.getSelectedProvider() != 1)
            || isFieldNonEmpty(2)) {
            if (this.mode == 2 || this.mode == 6
                   || (this.mode == 1 || this.mode == 5) && AccountManager.getSelectedProvider() == 1) {
                v.addElement(this.clearToCommand);
            }
        } else {
            v.addElement(this.ccCommand);
        }

        // Fields 5 and 6 are shown and cleared together, so one command covers both depending on
        // whether either is on screen.
        if (!isFieldNonEmpty(5) && !isFieldNonEmpty(6)) {
            v.addElement(this.showBccCommand);
        } else {
            v.addElement(this.clearBccCommand);
        }

        v.addElement(this.optionsCommand);

        v.addElement(this.helpCommand);

        Command[] commands = new Command[v.size()];

        v.copyInto(commands);

        return commands;

    }

    public final void onItemSelected(BaseItem item) {}


    /**
     * Compares trimmed values exactly, case included, and keeps the untrimmed entries; the array,
     * its entries and currentAddress must be non-null.
     */
    private static String[] removeAddress(String[] allAddresses, String currentAddress) {
        currentAddress = currentAddress.trim();

        Vector v = new Vector(1);

        for (int i = 0; i < allAddresses.length; i++) {
            if (allAddresses[i].trim().compareTo(currentAddress) != 0) {
                v.addElement(allAddresses[i]);
            }
        }

        String[] temp = new String[v.size()];

        v.copyInto(temp);

        return temp;
    }


    public final boolean isActive() {
        return false;
    }

    /**
     * Returns the reply prefix followed by the text of the selected message,
     * shortened with an ellipsis to the account's limit.
     */
    public static String formatRecipients(MailDetails details) {
        // Same computation as mode 1 in the constructor, for the selected message and the current
        // account's limit: prefix plus the first (limit - prefix length - 3) characters plus the
        // ellipsis when the total would exceed the limit.
        String recipients;
        String[] accountDisplay = AccountManager.getAccount(AccountManager.getCurrentAccountIndex());
        int maxLength = AccountManager.getCheckIntervalSeconds(accountDisplay);

        String leadingText;

        if (EmailUtils.isEmpty((leadingText = ResourceManager.getMessage(ResourceManager.REPLY_PREFIX))))
            leadingText = "";

        String header = details.getText(details.getMessageId(details.selectedIndex));

        if (!EmailUtils.isEmpty(header) && (header.length() + leadingText.length() > maxLength)) {
            int next = (maxLength - leadingText.length() - ELLIPSIS.length());

            recipients = leadingText + header.substring(0, next) + ELLIPSIS;
        } else {
            recipients = leadingText + header;
        }

        return recipients;
    }

    /**
     * Returns the reply recipient of the selected message, or null for provider 1.
     */
    public static String getFirstRecipient(MailDetails details) {
        // Reply address of the selected message, falling back to its sender address; provider 1
        // always gets null.
        String suggested = null;
        String idx = details.getMessageId(details.selectedIndex);

        if (AccountManager.getSelectedProvider() != 1) {

            suggested = details.getReplyAddress(idx);

            if (EmailUtils.isEmpty((suggested))) {
                suggested = details.getSenderAddress(idx);
            }
        }

        return suggested;
    }


    /**
     * A null entry just shows the form again; an accepted entry does too, which clears the picker.
     * A refused entry leaves the alert showing and keeps the picker so onCommand can reopen it.
     */
    public final void onAttachmentChosen(FileEntry entry, boolean removeRequested, FolderBrowser picker) {
        this.hasPicker = (picker != null);
        this.pendingPicker = picker;

        if ((entry == null) || tryAddAttachment(entry, removeRequested)) {
            refreshCommands();
        }
    }


    /**
     * Adds the attachment if it is readable and within the account's count and size
     * limits; otherwise shows the reason. Returns true if it was added.
     */
    protected boolean tryAddAttachment(FileEntry entry, boolean wasSelected) {
        // Settings 33, 31 and 32 give the file count and the per-file and total size limits; the
        // size settings are shifted left by 10 to turn kilobytes into bytes and capped at 2097152
        // bytes. Example: setting 31 of 512 gives 524288 bytes, so a 600000-byte file is refused
        // with 512 in the message.
        int maxTotal = readIntSetting((short)33);
        // limits are stored in kilobytes
        long max = readIntSetting((short)31) << 10;
        // A missing or non-numeric setting reads as -1, and -1 << 10 is -1024; Math.min keeps
        // -1024, which the >= 0 tests below treat as no limit.
        long mtotal = readIntSetting((short)32) << 10;

        long maxAttachment = Math.min(2097152L, max);

        long maxTotalSize = Math.min(2097152L, mtotal);

        long total = 0;

        for (int i = 0; i < this.attachments.size(); i++) {
            FileEntry curEntry = (FileEntry)this.attachments.elementAt(i);

            total += curEntry.size;
        }

        String invalidAttachmentText = null;

        // negative limits mean unlimited
        if (!entry.cached) {
            invalidAttachmentText = ResourceManager.getMessage(125);
        } else if ((maxTotal >= 0) && (this.attachments.size() + 1 > maxTotal)) {
            invalidAttachmentText = ResourceManager.getFormattedMessage(127, new String[] { Integer.toString(maxTotal) });
        } else if ((maxAttachment >= 0L) && (entry.size > maxAttachment)) {
            invalidAttachmentText = ResourceManager.getFormattedMessage(126, new String[] { Long.toString(maxAttachment / 1024L) });
        } else if ((maxTotalSize >= 0L) && (total + entry.size > maxTotalSize)) {
            invalidAttachmentText = ResourceManager.getFormattedMessage(128, new String[] { Long.toString((total + entry.size) / 1024L) });
        }

        if (invalidAttachmentText != null) {
            ItemScreen screen2 = MailScreen.createModelDetails(1114674, invalidAttachmentText, this, null, true, wasSelected);
            AbstractMidletApp.instance.showScreen(screen2);
            return false;
        }

        // the file is ok to send, add it to the list of files to send
        this.attachments.addElement(entry);

        return true;
    }


    /**
     * Returns -1 when the account field does not parse as an integer, which tryAddAttachment
     * treats as no limit.
     */
    private static int readIntSetting(short key) {
        int value = -1;

        try {
            value = Integer.parseInt(AccountManager.getAccountField(AccountManager.getCurrentAccountIndex(), (int)key));
        } catch (NumberFormatException e) {
        }

        return value;
    }

    /**
     * Called after the attachment confirmation; does nothing here.
     */
    protected void onExit() {
    }

    /**
     * Adds a file with no picker to reopen, then shows the form again if the file was accepted.
     */
    public final void addAttachment(FileEntry entry) {
        this.onAttachmentChosen(entry, false, null);
    }
}
