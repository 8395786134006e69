/*
 * Builds and drives an account form that collects an address, with an optional domain suffix shown
 * after it, and a secret value held in `subjectField` (`handleCommand` reloads its baseline
 * through `decryptPassword`), plus one checkbox and, for kind 0, two more text fields. The
 * constructor loads provider and account settings from `AccountManager`, builds the `ItemScreen`,
 * and picks the field layout and focus. `onCommand` is the entry point for commands: it handles
 * the edit form, the domain list and dialog confirmations itself and passes the rest to
 * `handleCommand`. `handleCommand` splits any typed '@' part into `domainSuffix`, validates the
 * fields and hands the result to `controller.saveAccount`, showing a confirmation dialog first
 * unless `deferred` is set. `showForm` brings the form back, moving focus to the field that failed
 * validation or opening the domain list first when no domain has been chosen.
 */
package emailapp.compose;

import emailapp.cache.ResourceManager;
import emailapp.display.MainController;
import emailapp.listener.AbstractMidletApp;
import emailapp.pager.TextPager;
import emailapp.prefs.AccountManager;
import emailapp.sync.MailboxSync;
import emailapp.ui.BaseItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;
import emailapp.ui.LabelItem;
import emailapp.ui.ScreenManager;
import emailapp.util.EmailUtils;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Form for entering an account's address and password.
 */
public final class MessageEditor implements ItemCommandHandler {
  
    /**
     * Opaque value taken from the constructor and handed unchanged to `controller.saveAccount` on
     * every save.
     */
    private Object extra;

    /**
     * Receives validation error screens, saves, account reloads and the edit-form results.
     */
    public MainController controller;

    /**
     * 1 when built by the first public constructor and 0 when built by the second. Kind 1 gets an
     * editable address field and an action button. Kind 0 shows the address as styled label pieces
     * and adds name and secondary fields.
     */
    private short kind = -1;
    /**
     * -1 means no stored account. Any other value makes `handleCommand` reload `recipient`,
     * `subjectText` and `domain` from that account row on every command.
     */
    private int recordId;

    /* VARIABLES */
    private int formType;

    /**
     * Set from column 10 of the provider row. It stays 0 when `getProviderRow` returns null.
     */
    public int inputWidth;
    /**
     * Set from column 11 of the provider row and passed as the size argument of `subjectField`.
     */
    public int inputHeight;
    /**
     * True only after `openListPicker` has appended `defaultLabel` as the last list entry.
     * `onCommand` then treats picking that entry specially.
     */
    private boolean hasDefaultOption = false;
    /**
     * Set when the user picks `defaultLabel` from the list. It stops `showForm` from reopening the
     * list and is passed to `isOperationAllowed`.
     */
    private boolean isDefaultValue = false;
    /**
     * Label of the extra last entry that some domain lists get. Picking it leaves `domainSuffix`
     * empty.
     */
    private String defaultLabel = ResourceManager.getMessage(411);

    private ItemScreen form;

    /// ITEMS
    private FormItem addressField;
    /**
     * Created only for kind 0, so its `getTextValue` is read only when `kind == 0`.
     */
    private FormItem nameField;
    /**
     * Holds the secret value. It is compared against `subjectText` to detect a change and is sent
     * as the password argument of `saveAccount`.
     */
    public FormItem subjectField;
    /**
     * Only created for kind 1. It is bound to `sendCommand`, so selecting it runs the same
     * validate-and-save path.
     */
    private FormItem actionField;
    /**
     * Baseline for `subjectField`. It is replaced by the field text after a save passes
     * validation.
     */
    private String subjectText;
    /**
     * Baseline address, stored without the suffix. Together with `domain` it is what
     * `addressChanged` compares `getAddress()` against.
     */
    public String recipient;
    /**
     * Baseline suffix paired with `recipient`. It is overwritten with `domainSuffix` after a save
     * passes validation.
     */
    public String domain;
    /**
     * Kind 0 only. Its text goes to `saveAccount` as the third argument.
     */
    private FormItem secondaryField;

    /**
     * Display name passed to `saveAccount`. It is loaded from account column 27 for type 27 and
     * replaced in `onCommand` when the edit form's display text changes.
     */
    public String contentType;
    /**
     * Filled from account column 28, or by `setSourceInfo`. It is cleared when the address changes
     * on types that reset their source.
     */
    private String sourceName;
    private String sourceId;
    /**
     * Set only for type 29 from the selected provider row's value column. It is forwarded to
     * `saveAccount`.
     */
    private String extraInfo;

    public String hint; // Hint text for the subject field
    public FormItem flagField;
    /**
     * Checkbox state at construction, after the provider field 8 override. A save takes the
     * "unchanged" branch only when the current selection still equals it.
     */
    private boolean flagChecked;


    /** Once set, the confirmation dialog is no longer shown. */
    private boolean deferred = false;

    /// OTHER OBJECTS
    private boolean isReadOnly;
    /**
     * Takes the private constructor's `draft` argument. When both this and `isReadOnly` are true,
     * the save command dispatches a simple request instead of closing the form.
     */
    private boolean locked;
    /**
     * Suffix appended after the address text. It comes from the constructor, a provider row, a
     * list pick, or the part from the last '@' typed into the address field.
     */
    private String domainSuffix;

    /**
     * Label pieces made by splitting `recipient + domain`. They are built only when the address is
     * not editable.
     */
    private BaseItem[] fields;
    /**
     * Label item shown before the address pieces for kind 0.
     */
    private LabelItem placeholderField;
    /**
     * Styled copies of each piece in `fields`, taking the text from each piece and appended in the
     * same order.
     */
    private LabelItem[] addressItems;
    /**
     * Small-font notice added only for kind 1 forms of type 27, or of type 29 without a suffix,
     * which are the types whose address format is checked on save.
     */
    private LabelItem titleField;

    /// COMMANDS
    private Command contactCommand;
    /**
     * Triggers validation and saving. Its label comes from the string table for kind 1 and from
     * message 480 for kind 0.
     */
    private Command sendCommand;
    /**
     * Set as the form's default command rather than a menu entry. Its label for kind 1 (message
     * 427) is what the save branch checks to decide whether to reopen the domain list.
     */
    private Command saveCommand;
    private Command refreshCommand;
    private Command listCommand;
    // Help command
    private Command helpCommand;
    private Command infoCommand;
    /**
     * Returns from the help screen to the form through `showForm`.
     */
    private Command cancelCommand;
    /**
     * Default command of `pickerForm`. In `onCommand` it discards the popup so it is rebuilt the
     * next time it opens.
     */
    private Command closeCommand;

    /**
     * Popup form shown by the contact command.
     */
    public ItemScreen pickerForm;

    /**
     * Set after each successful `saveAccount` call. The next `showForm` clears flag 524288 on
     * `subjectField` and resets this.
     */
    private boolean saved = false;

    /**
     * The field that failed validation and gets the focus when the form is
     * shown again.
     */
    private FormItem focusField;

    /**
     * Cleared once the account has been saved.
     */
    public boolean changed = false;

    /**
     * holds info for the last command entered on the MessageEditor
     */
    public Object[] lastCommandArgs = null;

    /**
     * Dialog used to pick a domain from a list.
     */
    private ItemScreen listForm = null;

    /**
     * Confirmation dialog shown before the account is saved.
     */
    private ItemScreen dialogForm;

    /**
     * Command of `editForm` that copies its inputs into this form and the controller's screen in
     * `onCommand`.
     */
    public Command okCommand;

    /**
     * Form for editing the account's settings.
     */
    public ItemScreen editForm;

    /**
     * Edit-form address input. When it has no '@', `domain` is appended before it is used.
     */
    public FormItem nameInput;
    /**
     * Edit-form input for the secret value. It must be non-empty, and when it differs from
     * `subjectField` it replaces that field.
     */
    public FormItem addressInput;
    /**
     * Edit-form checkbox mirrored into `flagField` and written to controller field 7 as "1" or
     * "0".
     */
    public FormItem readFlag;
    /**
     * Edit-form display name. It is trimmed, and it is cleared when it equals the full address.
     */
    public FormItem subjectInput;

    /**
     * Builds a kind 1 editor with empty name and secondary values. Its `draft` argument becomes
     * `isReadOnly` and its `locked` argument becomes `locked`.
     */
    public MessageEditor(int type,
                         Image image,
                         String address,
                         String subject,
                         String command,
                         String domain,
                         boolean rFlag,
                         boolean draft,
                         boolean locked,
                         boolean operatorEnabled,
                         int id,
                         Object ex,
                         Object[] args,
                         MainController controller,
                         boolean isOpBCall,
                         boolean activationDone) {
        this((short) 1, type, "", address,
             subject, domain, "", rFlag, draft, locked, id, ex, null, controller,
             isOpBCall);
    }
    
    /**
     * Builds a kind 0 editor. It always passes true for `isReadOnly` and false for `locked`, so
     * this kind never gets the editable address field.
     */
    public MessageEditor(int type,
                         Image image,
                         String name,
                         String address,
                         String subject,
                         String command,
                         String domain,
                         String address2,
                         boolean rFlag,
                         boolean available,
                         boolean draft,
                         boolean locked,
                         int id,
                         Object ex,
                         Object[] args,
                         MainController controller,
                         boolean isOpBCall,
                         boolean activationDone) {
        this((short) 0, type, name, address, subject, domain,
             address2, rFlag, true, false, id, ex, null, controller,
             isOpBCall);
    }

    /**
     * Loads settings for the form type, sets the screen mode and title, creates the commands, then
     * creates, appends and focuses the items. The order matters because the items are built using
     * `inputWidth` and `inputHeight` from the provider row.
     */
    private MessageEditor(short kind, int type, String name,
                          String address, String subject, String domain,
                          String address2, boolean rFlag,
                          boolean available, boolean draft, int id, Object ex,
                          Object[] args, MainController controller,
                          boolean isOpBCall) {
        this.controller = controller;
        this.extra = ex;
        this.kind = kind;
        this.recordId = id;
        this.formType = type;
        this.isReadOnly = available;
        this.locked = draft;
        this.domainSuffix = domain;

        contentType = null;
        sourceName = null;
        sourceId = null;
        extraInfo = null;
        AccountManager.setSavedProviderIndex(this.formType);
        // For type 27, a missing id is replaced by the current account index in the local variable
        // only, so `recordId` keeps -1.
        if (type == 27) {
            if (id == -1) {
                id = AccountManager.getCurrentAccountIndex();
            }
            String[] acc;
            if ((acc = AccountManager.getAccount(id)) != null) {
                contentType = acc[27];
                sourceName = acc[28];
                sourceId = acc[1];
            }
        }
        // For type 29 with no stored account but a valid selected provider row, the suffix, source
        // info and `extraInfo` come from that row. Otherwise only the source fields come from the
        // account.
        if (type == 29) {
            if (id == -1) {
                id = AccountManager.getCurrentAccountIndex();
            }
            String[] acc = AccountManager.getAccount(id);
            int selIndex = AccountManager.getSelectedIndex();
            if (acc == null && selIndex >= 0
                    && AccountManager.providerList != null
                    && selIndex < AccountManager.providerList.length) {
                String uid = AccountManager.providerList[selIndex][AccountManager.extraColumn1];
                String actName = AccountManager.providerList[selIndex][AccountManager.nameColumn];
                domainSuffix = AccountManager.providerList[selIndex][AccountManager.extraColumn2];
                // Stores the row's first extra column into `sourceName` and its name column into
                // `sourceId`, since `setSourceInfo` assigns in that order.
                setSourceInfo(uid, actName);
                extraInfo = AccountManager.valueForEnvironment(EmailUtils.splitSemicolons(AccountManager.providerList[selIndex][AccountManager.valueColumn]));
            } else if (acc != null) {
                sourceName = acc[28];
                sourceId = acc[1];
            }
        }
        // Outside that call type, the confirmation dialog is treated as already shown from the
        // start.
        if (!isOpBCall) {
            deferred = true;
        }
        // Type 29 kind 1 with a valid selected provider gets mode 2 and the provider's name as
        // title, while type 29 kind 0 gets mode 0. Other types use mode 2 and a provider value as
        // title when the provider is enabled, and mode 0 otherwise.
        if (type == 29) {
            if (kind == 1) {
                int idx;
                if ((idx = AccountManager.getSelectedIndex()) >= 0
                        && AccountManager.providerList != null
                        && idx < AccountManager.providerList.length) {
                    String lbl = AccountManager.providerList[idx][AccountManager.nameColumn];
                    ItemScreen.setDefaultMode((short) 2);
                    ItemScreen.setTitle(lbl);
                }
            } else {
                ItemScreen.setDefaultMode((short) 0);
            }
        } else if (AccountManager.isProviderEnabled(type)) {
            ItemScreen.setDefaultMode((short) 2);
            ItemScreen.setTitle(AccountManager.getProviderValue("" + type, id));
        } else {
            ItemScreen.setDefaultMode((short) 0);
        }
        // `parseInt` throws if columns 10 or 11 are not numeric. Without a row, both sizes stay 0.
        String[] row = AccountManager.getProviderRow(this.formType);
        if (row != null) {
            inputWidth = Integer.parseInt(row[10]);
            inputHeight = Integer.parseInt(row[11]);
        }
        // initiate the form
        form = new ItemScreen(this);
        form.setCommandMode(ItemScreen.primaryLevel);
        // The mode is set again after the screen is built, this time depending only on whether the
        // provider is enabled.
        if (AccountManager.isProviderEnabled(type)) {
            ItemScreen.setDefaultMode((short) 2);
        } else {
            ItemScreen.setDefaultMode((short) 0);
        }

        // the ItemScreen constructor initiates the shared commands
        form.setCancelable(false);

        // add the refresh command
        refreshCommand = form.addCommand(form.createCommand(ResourceManager.getMessage(456), ResourceManager.getMessage(367)));

        contactCommand = form.addCommand(form.createCommand(ResourceManager.getMessage(483), ResourceManager.getMessage(395)));
        listCommand = form.addCommand(form.createCommand(ResourceManager.getMessage(431), ResourceManager.getMessage(342)));

        // add help command
        helpCommand = form.addCommand(form.createCommand(ResourceManager.getMessage(444), ResourceManager.getMessage(355)));

        // add the send command
        if (kind == 1) {
            // Kind 1 takes its send label from the string table. Kind 0 first gets a mode-2 label
            // item at the top of the form.
            sendCommand = form.addCommand(form.createCommand(ResourceManager.getStringFromTable(ResourceManager.styleSlotUpperS), ResourceManager.getStringFromTable(ResourceManager.styleSlotUpperE)));
        } else {
            form.appendItem(FormItem.newLabelInMode(form, ResourceManager.getMessage(332), 2));
            sendCommand = form.addCommand(form.createCommand(ResourceManager.getMessage(480), ResourceManager.getMessage(391)));
        }

        if (AccountManager.isProviderEnabled(type)) {
            ItemScreen.setDefaultMode((short) 2);
        }
        String label;
        String hint;
        // Kind 0 gets the message 429 label and kind 1 the message 427 label. Only the latter
        // matches the check in the save branch of `handleCommand`.
        if (this.kind == 0) {
            label = ResourceManager.getMessage(429);
            hint = ResourceManager.getMessage(340);
        } else {
            label = ResourceManager.getMessage(427);
            hint = ResourceManager.getMessage(338);
        }
        saveCommand = form.createCommand(label, hint);
        form.setDefaultCommand(saveCommand);

        // now create the items
        recipient = EmailUtils.isEmpty(address) ? "" : address;
        this.domain = EmailUtils.isEmpty(domainSuffix) ? "" : domainSuffix;
        boolean autoAdd;
        int layout;
        // The address is an editable line field only for kind 1 when not read-only. Otherwise the
        // combined address is split into label pieces and the field gets layout 33554433 with
        // auto-add off.
        if (kind != 0 && !isReadOnly) {
            autoAdd = true;
            layout = 1;
        } else {
            autoAdd = false;
            layout = 33554433;
            fields = FormItem.splitPieces(form, recipient + this.domain, false, true, ItemScreen.colorSlot23, true, 0, false);
            placeholderField = FormItem.createPiece(form, ResourceManager.getStringFromTable(ResourceManager.styleSlotS), false, true);
            addressItems = new LabelItem[fields.length];
            for (int i = 0; i < fields.length; i++) {
                addressItems[i] = FormItem.newStyledPiece(form, ((LabelItem) fields[i]).getText(), false, true, ItemScreen.colorSlot23, false, false);
            }
        }
        // Always created, even when only the pieces are shown, because `getAddress` and
        // `handleCommand` read its text for every kind.
        addressField = FormItem.newLineField(form, ResourceManager.getStringFromTable(ResourceManager.styleSlotS), recipient, layout, inputWidth, autoAdd);
        if (!EmailUtils.isEmpty(domainSuffix)) {
            addressField.setSuffix(domainSuffix);
        }
        this.subjectText = EmailUtils.isEmpty(subject) ? "" : subject;
        boolean phoneSms = type == 2;
        // 65536 becomes 65536 | 0x80000 = 589824 unless provider field 13 is "1".
        int flagSelId = 65536;
        if (!"1".equals(AccountManager.getProviderField(type, (short) 13))) {
            flagSelId = flagSelId | 0x80000;
        }
        this.hint = phoneSms ? "" : ResourceManager.getMessage(274);
        subjectField = FormItem.newHintedField(form, ResourceManager.getMessage(275), this.hint, subjectText, flagSelId, inputHeight);
        // Kind 0 always gets flag 524288 set on the field. `showForm` clears it after a save.
        if (kind != 1) {
            subjectField.setFlag(524288, true);
        }
        if (kind == 1) {
            String sendStr = ResourceManager.getStringFromTable(ResourceManager.styleSlotUpperS);
            actionField = FormItem.newImageButton(form, this, sendCommand, 1121792, sendStr, 1, true);
        }
        // Both fields start empty when their argument is empty, and both use `inputWidth`.
        if (kind == 0) {
            nameField = FormItem.newFlaggedField(form, ResourceManager.getMessage(273),
                                   EmailUtils.isEmpty(name) ? "" : name, 0, inputWidth);
            secondaryField = FormItem.newFlaggedField(form, ResourceManager.getMessage(276),
                                        EmailUtils.isEmpty(address2) ? "" : address2,
                                        2, inputWidth);
        }
        "1".equals(AccountManager.getProviderField(type, (short) 7));
        int[] flagIds = {1117248, 1117249};
        // One-choice group whose only entry (index 0) is the checkbox read by every save path.
        flagField = FormItem.newChoiceGroup(form, null, 2, new String[]{ResourceManager.getStringFromTable(ResourceManager.styleSlotJ)}, flagIds);


        // Kind 1 shows the editable field. Other kinds show the placeholder and then each address
        // piece in split order.
        if (kind == 1) {
            form.appendItem(addressField);
        } else {
            form.appendItem(placeholderField);
            for (int i = 0; i < addressItems.length; i++) {
                form.appendItem(addressItems[i]);
            }
        }
        if (kind == 0) {
            form.appendItem(nameField);
        }
        if ((type == 27
                || (type == 29 && EmailUtils.isEmpty(domainSuffix)))
                && kind == 1) {
            titleField = FormItem.newTextPiece(form, ResourceManager.getMessage(522), false, true, 23,
                                    Font.getFont(ItemScreen.defaultFont.getFace(),
                                            ItemScreen.defaultFont.getStyle(), 8));
            form.appendItem(titleField);
        }

        form.appendItem(subjectField);
        if (kind == 1) {
            form.appendItem(actionField);
        }
        if (flagField != null) {
            form.appendItem(flagField);
        }
        // For kind 1 on providers whose field 8 parses to 1, the checkbox always starts unchecked
        // whatever `rFlag` says. `parseInt` throws on a non-numeric field.
        if (Integer.parseInt(AccountManager.getProviderField(type, (short) 8)) == 1
                && kind == 1) {
            rFlag = false;
        }
        flagChecked = rFlag;
        if (flagField != null) {
            flagField.setSelected(0, flagChecked);
        }


        // Focus goes to the name field for kind 0, to the address field when it is editable, and
        // otherwise to the secret field.
        if (kind == 0) {
            form.setFocusedItem(nameField);
        } else if (autoAdd) {
            form.setFocusedItem(addressField);
        } else {
            form.setFocusedItem(subjectField);
        }
    }

    /**
     * The first argument goes to `sourceName` and the second to `sourceId`.
     */
    public final void setSourceInfo(String uid, String actName) {
        sourceName = uid;
        sourceId = actName;
    }

    /**
     * @return String The text of MessageEditor.addressField, with the domain
     *         suffix appended when the text holds no '@'.
     */
    public final String getAddress() {
        String el = addressField.getTextValue().trim();
        boolean hasDomain = !EmailUtils.isEmpty(el) && el.indexOf('@') != -1;
        return addressField.getTextValue() + (hasDomain || EmailUtils.isEmpty(domainSuffix)
                                   ? "" : domainSuffix);
    }

    /**
     * Handles the commands of the form and of its dialogs.
     *
     * @param cmd Command
     * @param comp BaseItem
     * @param form ItemScreen
     */
    public void handleCommand(Command cmd, BaseItem comp, ItemScreen form) {
        // Records the latest command, item and screen before any branch runs, including branches
        // that return early.
        lastCommandArgs = new Object[3];
        lastCommandArgs[0] = cmd;
        lastCommandArgs[1] = comp;
        lastCommandArgs[2] = form;

        // For a stored account, the baselines are reloaded from the row: column 5 for the address,
        // the decrypted password, and column 17 for the domain.
        String[] acc = null;
        if (recordId != -1) {
            acc = AccountManager.getAccount(recordId);
            recipient = acc[5];
            subjectText = AccountManager.decryptPassword(acc);
            domain = acc[17];
        }

        // check if user is editing E-mail address
        String editedEmailAddress = addressField.getTextValue().trim();
        boolean editShouldCopy;
        if ((editShouldCopy = (kind == 1 && !isReadOnly)) && formType != 27) {
            if (!AccountManager.isOperationAllowed(formType, isDefaultValue, domain)) {
                int index;
                if (!EmailUtils.isEmpty(editedEmailAddress)
                        && (index = editedEmailAddress.indexOf('@')) != -1) {
                    editedEmailAddress = editedEmailAddress.substring(0, index);
                    if (!AccountManager.isRestricted(formType)) {
                        addressField.setText(editedEmailAddress);
                    }
                }
            } else if (!EmailUtils.isEmpty(editedEmailAddress)) {
                // get the index of the @ sign
                int index = editedEmailAddress.lastIndexOf('@');
                if (index != -1) {
                    if (AccountManager.isOperationAllowed(formType, isDefaultValue, domain)) {
                        domainSuffix = editedEmailAddress.substring(index,
                                                                    editedEmailAddress.length());
                        if (AccountManager.isRestricted(formType)) {
                            editedEmailAddress = editedEmailAddress.substring(0, index);
                        }
                    } else {
                        editedEmailAddress = editedEmailAddress.substring(0, index);
                        if (!AccountManager.isRestricted(formType)) {
                            addressField.setText(editedEmailAddress);
                        }
                    }
                } else {
                    domainSuffix = "";
                }
            }
        }

        // The same suffix rule as `getAddress` is applied to the baselines. Because `domainSuffix`
        // may have just changed above, typing a new '@' part counts as an address change.
        boolean addressChanged = !getAddress().equals(recipient
                            + ((!EmailUtils.isEmpty(recipient) && recipient.indexOf('@') != -1)
                               || EmailUtils.isEmpty(this.domain)
                               ? ""
                               : this.domain));
        boolean subjectChanged = !subjectField.getTextValue().equals(subjectText);
        // Kept because `recipient` is overwritten before the stored-account reload check reads the
        // old value.
        String oldRecipient = recipient;

        // Contact and list commands return before validation, so they never save or show errors.
        if (cmd == contactCommand) {
            showContactPicker();
            return;
        }

        if (cmd == listCommand) {
            openListPicker();
            return;
        }

        // Help is routed to the controller for type 30 and to a details screen for type 1. Other
        // types get nothing.
        if (cmd == helpCommand) {
            if (formType == 30) {
                controller.showProviderHelp();
            } else if (formType == 1) {
                ItemScreen helpScreen = MailScreen.createDetails(1114673, ResourceManager.getMessage(409), null,
                        this, false, false, false, true);
                cancelCommand = new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), 1, 1);
                infoCommand = new Command(ResourceManager.getMessage(468), ResourceManager.getMessage(380), 1, 1);
                helpScreen.addCommand(infoCommand);
                helpScreen.setDefaultCommand(cancelCommand);
                AbstractMidletApp.instance.showScreen(helpScreen);
            }
        } else {
            if (cmd == infoCommand) {
                // nothing to do
            } else if (cmd == cancelCommand) {
                showForm();
            } else if (cmd == sendCommand
                    || (form == dialogForm && cmd == ItemScreen.okCommand)) {
                // Confirming the dialog clears `dialogForm` so the contact popup can open again.
                // Then it falls through to the save path, where `deferred` is already true.
                if (form == dialogForm && cmd == ItemScreen.okCommand) {
                    dialogForm = null;
                }
                String msg = null;

                if (formType == 27 || (formType == 29 && EmailUtils.isEmpty(domainSuffix))) {
                    String addr = addressField.getTextValue().trim();
                    int index;
                    boolean valid;
                    if ((index = addr.indexOf('@')) != -1 && index != 0) {
                        addr.substring(0, index);
                        String host = addr.substring(index + 1, addr.length());
                        int dot = host.indexOf('.');
                        valid = dot != -1 && dot != 0 && dot != host.length() - 1;
                    } else {
                        valid = false;
                    }
                    if (!valid) {
                        focusField = addressField;
                        msg = ResourceManager.getMessage(527);
                    }
                    if (EmailUtils.isEmpty(subjectField.getTextValue())) {
                        focusField = subjectField;
                        msg = ResourceManager.getMessage(253);
                    }
                }
                // Later checks overwrite `msg` and `focusField`, so for kind 1 and up, an empty
                // address or empty secret takes priority over the format message above.
                if (kind != 0) {
                    if (EmailUtils.isEmpty(addressField.getTextValue())) {
                        focusField = addressField;
                        msg = ResourceManager.getStringFromTable(ResourceManager.styleSlotL);
                    } else if (EmailUtils.isEmpty(subjectField.getTextValue())) {
                        focusField = subjectField;
                        msg = ResourceManager.getMessage(253);
                    }
                }

                boolean canContinue = true;
                if (msg != null) {
                    // The error screen reports to the controller, not this editor. `showForm`
                    // later moves focus to `focusField`.
                    ItemScreen resultForm = MailScreen.createDataDetails(1114674, msg,
                            (ItemCommandHandler) controller, (Object[]) null);
                    controller.showScreen(resultForm);
                    canContinue = false;
                }

                if (canContinue) {
                    // The new baseline is the edited text, which may be only the local part after
                    // stripping, with the suffix kept separately in `domain`.
                    recipient = editedEmailAddress;
                    domain = domainSuffix;
                    subjectText = subjectField.getTextValue();

                    // When a stored account's address changes, bit 2 of column 14 is cleared (7
                    // becomes 5). If the old address was non-empty, column 3 is 1 and `changed` is
                    // false, the account is reloaded by its column 0 id and nothing is saved.
                    if (addressChanged && recordId != -1) {
                        int flagValue = AccountManager.parseIntOr(acc[14], 0);
                        flagValue &= ~2;
                        AccountManager.setAccountField(recordId,
                                                       14,
                                                       String.valueOf(flagValue), true);
                        if (!EmailUtils.isEmpty(oldRecipient)
                                && 1 == Integer.parseInt(acc[3])
                                && !changed) {
                            int idToReset = Integer.parseInt(acc[0]);
                            controller.reloadAccount(idToReset, true);
                            return;
                        }
                    }

                    // Type 27, and type 29 whose selected provider row has an empty second extra
                    // column, drop their source info whenever the address changed.
                    boolean resetSource = formType == 27;
                    if (formType == 29) {
                        // Reads the selected provider row only when its index is inside providerList.
                        int selIndex = AccountManager.getSelectedIndex();
                        if (selIndex >= 0 && AccountManager.providerList != null
                                && selIndex < AccountManager.providerList.length) {
                            String[] providerRow = AccountManager.providerList[selIndex];
                            if (EmailUtils.isEmpty(providerRow[AccountManager.extraColumn2])) {
                                resetSource = true;
                            }
                        }
                    }
                    if ((resetSource) && addressChanged) {
                        sourceName = null;
                        sourceId = null;
                    }

                    // This branch covers kind 1 and up with an unchanged address, the checkbox
                    // equal to its initial state, and either an unchanged secret or the checkbox
                    // unchecked initially. It saves without name or secondary values. The else
                    // branch passes them for kind 0.
                    if ((kind != 0 && !addressChanged
                            && (!subjectChanged || !flagChecked)
                            && flagChecked == (flagField == null ? false
                                                    : flagField.isChoiceSelected(0)))) {
                        // The confirmation appears once, before the first save with the checkbox
                        // ticked, on providers whose field 7 is "1". Saving resumes when the
                        // dialog's OK comes back.
                        if (!deferred && flagField.isChoiceSelected(0)
                         && "1".equals(AccountManager.getProviderField(
                                    formType, (short) 7))) {
                            deferred = true;
                            dialogForm = MailScreen.createDataDetails(1114674, ResourceManager.getStringFromTable(ResourceManager.styleSlotK),
                                                    (ItemCommandHandler) this,
                                                    (Object[]) null);
                            AbstractMidletApp.instance.showScreen(dialogForm);
                        } else {
                            // All spaces are removed from the address before it is stored.
                            String recList = EmailUtils.removeChar(' ', recipient);

                            boolean flagBool = flagField == null ? false : flagField.isChoiceSelected(0);
                            controller.saveAccount(recordId, null, null, recList, domainSuffix,
                                    subjectField.getTextValue(), flagBool, extra, formType, true, true,
                                    contentType, sourceName, sourceId, extraInfo);
                            saved = true;
                            changed = false;
                        }
                    } else {
                        // The same one-time confirmation as above, on the path that also sends the
                        // kind 0 name and secondary values.
                        if (!deferred
                                && flagField.isChoiceSelected(0)
                                && "1".equals(AccountManager.getProviderField(
                                        formType, (short) 7))) {
                            deferred = true;
                            dialogForm = MailScreen.createDataDetails(1114674, ResourceManager.getStringFromTable(ResourceManager.styleSlotK),
                                                    (ItemCommandHandler) this,
                                                    (Object[]) null);
                            AbstractMidletApp.instance.showScreen(dialogForm);
                        } else {
                            String tmpAddr = EmailUtils.removeChar(' ', recipient);

                            String tmpName = kind == 0
                                             ? nameField.getTextValue()
                                             : null;
                            String tmpArg2 = kind == 0
                                             ? secondaryField.getTextValue()
                                             : null;
                            boolean tmpBool =
                                    flagField == null ? false : flagField.isChoiceSelected(0);
                            controller.saveAccount(recordId, tmpName, tmpArg2, tmpAddr, domainSuffix,
                                    subjectField.getTextValue(), tmpBool, extra, formType, true, true,
                                    contentType, sourceName, sourceId, extraInfo);
                            saved = true;
                            changed = false;
                        }
                    }
                }
            } else if (cmd == saveCommand) {
                // Read-only locked forms only dispatch a simple request. Otherwise the busy state
                // is cleared, then the domain list is reshown when it exists and the label is the
                // kind 1 one, or the timers are stopped and the form emptied before closing.
                if (isReadOnly && locked) {
                    AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeSimpleRequest(null));
                } else {
                    controller.screen.setBusy(false);

                    if (listForm != null && form != listForm
                            && saveCommand.getLabel().equals(ResourceManager.getMessage(427))) {
                        MainController.instance2.showScreen(listForm);
                    } else {
                        ((BaseItem) addressField).setTimed(false);
                        ((BaseItem) subjectField).setTimed(false);
                        this.form.clearListener();
                        this.form.clearItems();
                        AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeOpRequestB());
                    }
                }
            } else if (cmd == refreshCommand) {
                // Yields to other threads before repainting the form.
                Thread.yield();
                this.form.repaint2();
            }
        }
    }

    /**
     * Shows the form, or the domain list when no domain has been chosen yet
     * and no account exists.
     */
    public final void showForm() {
        // List-based types with no suffix, no default chosen and no current account open the
        // domain list instead of the form.
        if ((formType == 1 || formType == 4
                || formType == 7
                || formType == 8
                || formType == 31) && EmailUtils.isEmpty(domainSuffix)
                && !isDefaultValue && AccountManager.getCurrentAccountIndex() < 0) {
            openListPicker();
            return;
        }

        // move the focus to the field that failed validation
        if (form != null && focusField != null) {
            form.setFocusedItem(focusField);

            // reset the focusField to null so that the focus
            // is moved only once
            focusField = null;
        }

        // After a save, flag 524288 is cleared on the secret field with timing switched off. Then
        // the field is refreshed and timing is switched back on.
        if (saved) {
            saved = false;
            ((BaseItem) subjectField).setTimed(false);
            subjectField.setFlag(524288, false);
            form.refreshItem(subjectField, false);
            ((BaseItem) subjectField).setTimed(true);
        }

        AbstractMidletApp.instance.showScreen(form);
    }

    /**
     * The current account's column 17 value marks the preselected entry. Four types get a copy of
     * their domain array with `defaultLabel` added last. Type 7 gets a plain copy. Any other type
     * uses the shared array itself and leaves `hasDefaultOption` unchanged.
     */
    private void openListPicker() {
        String sfx = "";
        if (recordId != -1) {
            sfx = AccountManager.getAccountField(recordId, 17);
        }
        String[] domains;
        if (formType == 4) {
            domains = new String[AccountManager.sbcglobalDomains.length + 1];
            System.arraycopy(AccountManager.sbcglobalDomains, 0, domains, 0, AccountManager.sbcglobalDomains.length);
            domains[domains.length - 1] = defaultLabel;
            hasDefaultOption = true;
        } else if (formType == 7) {
            domains = new String[AccountManager.rogersDomains.length];
            System.arraycopy(AccountManager.rogersDomains, 0, domains, 0, AccountManager.rogersDomains.length);
            hasDefaultOption = false;
        } else if (formType == 1) {
            domains = new String[AccountManager.hotmailDomains.length + 1];
            System.arraycopy(AccountManager.hotmailDomains, 0, domains, 0, AccountManager.hotmailDomains.length);
            domains[domains.length - 1] = defaultLabel;
            hasDefaultOption = true;
        } else if (formType == 8) {
            domains = new String[AccountManager.gmailDomains.length + 1];
            System.arraycopy(AccountManager.gmailDomains, 0, domains, 0, AccountManager.gmailDomains.length);
            domains[domains.length - 1] = defaultLabel;
            hasDefaultOption = true;
        } else if (formType == 31) {
            domains = new String[AccountManager.googlemailDomains.length + 1];
            System.arraycopy(AccountManager.googlemailDomains, 0, domains, 0, AccountManager.googlemailDomains.length);
            domains[domains.length - 1] = defaultLabel;
            hasDefaultOption = true;
        } else {
            domains = AccountManager.hotmailDomains;
        }
        listForm = MailScreen.createChoiceList(ResourceManager.getMessage(316), domains, sfx, this);
        MainController.instance2.showScreen(listForm);
    }

    /**
     * Shows the popup opened by the contact command, creating it on first use.
     */
    public final void showContactPicker() {
        // Does nothing while the confirmation dialog is pending or while ItemScreen.hasOverlay()
        // reports true.
        if (dialogForm != null || ItemScreen.hasOverlay()) {
            return;
        }
        if (pickerForm == null) {
            // The popup is 90% of the screen width and centred. A width of 240 gives 216 wide at x
            // = 12.
            int pickerFormWidth = (9 * ScreenManager.getWidth3()) / 10;
            int pickerFormXPos = (ScreenManager.getWidth3() - pickerFormWidth) / 2;
            int pickerFormYPos;

            pickerForm = new ItemScreen(this);
            pickerForm.setFullScreen(true);
            pickerForm.setCancelable(false);
            pickerForm.setHeaderShown(false);
            pickerForm.reset();
            FormItem titleTmp = FormItem.newImageItem(pickerForm, 1123651, "", true);
            titleTmp.setAlign(8, 6);
            ((BaseItem) titleTmp).setEnabled(false);
            pickerForm.appendItem(FormItem.newSpacer(pickerForm, 6, true));
            pickerForm.appendItem(titleTmp);
            pickerForm.appendItem(FormItem.newSpacer(pickerForm, 6, true));

            TextPager pagerTmp = TextPager.create(pickerForm, pickerFormWidth);
            pickerForm.appendItem(pagerTmp);

            // add the command to close the popup
            closeCommand = pickerForm.createCommand(ResourceManager.getMessage(433),
                                        ResourceManager.getMessage(344));
            pickerForm.setDefaultCommand(closeCommand);

            // center horizontally, place just above the bottom of the screen
            int totalHeight = pagerTmp.getPreferredHeight() + (2 * (titleTmp.getHeight4() + 12));
            pickerFormYPos = ScreenManager.getHeight3() - totalHeight - 1
                             - pickerForm.getSoftkeyHeight()
                             - (ScreenManager.getHeight3() / 80);

            pickerForm.setArea(pickerFormXPos, pickerFormYPos, pickerFormWidth, totalHeight);
        }
        // Keeps the popup from being pushed again when it is already current.
        if (ScreenManager.getCurrent() != pickerForm) {
            AbstractMidletApp.instance.showScreen(pickerForm);
        }
    }

    /**
     * Dispatches commands from the edit form, the domain list, the dialogs and the popup. Anything
     * left over goes to `handleCommand`.
     */
    public final void onCommand(Command cmd, BaseItem comp, ItemScreen caller) {
        if (caller == editForm) {
            // Cancelling the edit form drops the display name and source info before closing it.
            if (cmd == ItemScreen.cancelCommand) {
                contentType = null;
                sourceName = null;
                sourceId = null;
                controller.closeAccountEditor();
            } else if (cmd == okCommand) {
                String strFrom;
                // An empty secret keeps the edit form open with focus on that input and shows an
                // error through the controller.
                if (EmailUtils.isEmpty(strFrom = addressInput.getTextValue())) {
                    editForm.setFocusedItem(addressInput);
                    ItemScreen resultForm = MailScreen.createDataDetails(1114674, ResourceManager.getMessage(253),
                            (ItemCommandHandler) controller, (Object[]) null);
                    controller.showScreen(resultForm);
                    return;
                } else {
                    MailboxSync sync = controller.screen.getCurrentForm();
                    String strDomain = nameInput.getTextValue();
                    if (!EmailUtils.isEmpty(domain) && strDomain.indexOf('@') == -1) {
                        strDomain = strDomain + domain;
                    }
                    String strDisplay = subjectInput.getTextValue().trim();
                    // During setup, the edit form is pushed onto the controller's screen stack
                    // before the values are applied.
                    if (sync.inSetup) {
                        controller.screen.screens.push(editForm);
                    }
                    if (strDomain.equals(strDisplay)) {
                        strDisplay = "";
                    }
                    if (!strDisplay.equals(contentType)) {
                        contentType = strDisplay;
                        sync.folderName = strDisplay;
                        if (sync.inSetup) {
                            controller.screen.setDisplayName(strDisplay);
                        }
                    }
                    // A changed secret updates the field, controller field 6 and the sync object
                    // together, so they stay in step.
                    if (!strFrom.equals(subjectField.getTextValue())) {
                        subjectField.setText(strFrom);
                        controller.screen.setField(6, strFrom);
                        sync.setPassword(strFrom, null);
                    }
                    final boolean f = readFlag.isChoiceSelected(0);
                    if (f != flagField.isChoiceSelected(0)) {
                        flagField.setSelected(0, f);
                        String flagValue = (f ? "1" : "0");
                        controller.screen.setField(7, flagValue);
                    }
                    // During setup the changes are committed. A ready sync connects to the
                    // address, and otherwise a status message names the sync.
                    if (sync.inSetup) {
                        controller.screen.commit();
                    } else if (sync.isReady()) {
                        controller.screen.connect(strDomain);
                    } else {
                        String status = ResourceManager.getStringFromTable(ResourceManager.styleSlotAc);
                        controller.screen.showStatus(status, sync.getName());
                    }
                }
            }
        }

        // This is not an else of the edit-form check, so edit-form commands also reach the
        // branches below.
        if (caller == listForm) {
            if (cmd == ItemScreen.viewCommand) {
                // The focused entry's text becomes the suffix. When it is `defaultLabel`, the
                // suffix is emptied and `isDefaultValue` is set.
                domainSuffix = ((FormItem) caller.getFocusedItem()).getTextValue();
                if (hasDefaultOption) {
                    isDefaultValue = domainSuffix.compareTo(defaultLabel) == 0;
                    if (isDefaultValue) {
                        domainSuffix = "";
                    }
                }
                // For list-based types, a new domain empties both the address and the secret, then
                // shows the chosen suffix.
                if (addressField != null && (formType == 1 || formType == 4 || formType == 7 || formType == 8 || formType == 31)) {
                    addressField.setText("");
                    subjectField.setText("");
                    addressField.setSuffix(domainSuffix);
                }

                controller.onDomainSelected();
                showForm();
            } else if (cmd == ItemScreen.defaultPopupCommand) {
                AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeOpRequestB());
            }
        } else {
            // OK from any screen other than the stored confirmation dialog marks the confirmation
            // as done and returns to the form. A null caller also focuses the name field.
            if (cmd == ItemScreen.okCommand && caller != dialogForm) {
                if (caller == null) {
                    form.setFocusedItem(nameField);
                }
                deferred = true;
                showForm();
            } else if (cmd == closeCommand) {
                pickerForm = null;
                showForm();
            } else {
                // Everything else, including OK from `dialogForm`, goes to `handleCommand`.
                handleCommand(cmd, comp, caller);
            }
        }
    }

    /**
     * The menu appears only on this form's own items or with no item focused. Editable type 1 gets
     * four commands, editable type 30 three, and everything else send and contact only.
     */
    public final Command[] commandsFor(BaseItem comp, ItemScreen caller) {
        boolean onField =
                (comp == addressField
                || comp == nameField
                || comp == subjectField
                || comp == flagField);
        boolean onItem = onField || comp == this.actionField;
        boolean showMenu = onItem || comp == null;
        if (showMenu) {
            Command[] arr;
            if (formType == 1 && !isReadOnly) {
                arr = new Command[4];
                arr[0] = sendCommand;
                arr[1] = listCommand;
                arr[2] = contactCommand;
                arr[3] = helpCommand;
            } else if (formType == 30 && !isReadOnly) {
                arr = new Command[3];
                arr[0] = sendCommand;
                arr[1] = contactCommand;
                arr[2] = helpCommand;
            } else {
                arr = new Command[2];
                arr[0] = sendCommand;
                arr[1] = contactCommand;
            }
            return arr;
        }

        return new Command[0];
    }

    /**
     * Ticking the checkbox on providers whose field 7 is "1" shows the confirmation screen. Type 1
     * shows it on every tick, while other types show it once and then set `deferred`. The screen
     * is not kept in `dialogForm`, so its OK returns through `showForm`.
     */
    public final void onItemSelected(BaseItem comp) {
        if (comp == flagField
            && (formType == 1
                || !deferred) && flagField.isChoiceSelected(0)
            && "1".equals(AccountManager.getProviderField(formType, (short) 7))) {
            if (formType != 1) {
                deferred = true;
            }

            ItemScreen screen = MailScreen.createDataDetails(1114674, ResourceManager.getStringFromTable(ResourceManager.styleSlotK),
                                  (ItemCommandHandler) this,
                                  (Object[]) null);
            AbstractMidletApp.instance.showScreen(screen);
        }
    }

    /**
     * Always reports false.
     */
    public final boolean isActive() {
        return false;
    }
}
