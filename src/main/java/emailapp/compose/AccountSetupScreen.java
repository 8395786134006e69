/*
 * Runs a three-stage account setup wizard: the address and protocol, then the incoming server,
 * then the outgoing server, with each stage rebuilt from scratch on one ItemScreen. The
 * settingValues array carries all nine slots between stages. Before showStage builds the next
 * stage from that array, commitFields copies the current stage's widgets into it, so every stage
 * change must commit first or the edits are lost. Default host names come from the address's
 * domain, and default ports come from static tables keyed by protocol and security mode. onCommand
 * drives navigation and validation, and saveAccount passes the final widget values to the
 * controller's screen.
 */
package emailapp.compose;

import javax.microedition.lcdui.Command;

import emailapp.listener.AbstractMidletApp;
import emailapp.sync.MailboxSync;
import emailapp.display.MainController;
import emailapp.cache.ResourceManager;
import emailapp.prefs.AccountManager;
import emailapp.ui.BaseItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;
import emailapp.ui.ScreenManager;
import emailapp.util.EmailUtils;

/**
 * Display handler for reading account setup options.
 */

public final class AccountSetupScreen implements ItemCommandHandler {

    /**
     * SLOT_* numbers index settingValues. PROTOCOL_* and SECURITY_* numbers index defaultPorts,
     * smtpDefaultPorts and the label and value tables. Each *_COUNT equals the number of entries
     * listed before it and sizes those arrays.
     */
    private static final int STAGE_ACCOUNT = 0,
                                STAGE_INCOMING = 1,
                                STAGE_OUTGOING = 2,
                                STAGE_COUNT = 3,
                             SLOT_ADDRESS = 0,
                                SLOT_PROTOCOL = 1,
                                SLOT_POP_HOST = 2,
                                SLOT_POP_PORT = 3,
                                SLOT_POP_SECURITY = 4,
                                SLOT_SMTP_HOST = 5,
                                SLOT_SMTP_PORT = 6,
                                SLOT_SMTP_SECURITY = 7,
                                SLOT_SMTP_AUTH = 8,
                                SLOT_COUNT = 9,
                             PROTOCOL_POP = 0,
                                PROTOCOL_IMAP = 1,
                                PROTOCOL_COUNT = 2,
                             SECURITY_NONE = 0,
                                SECURITY_SSL = 1,
                                SECURITY_TLS = 2,
                                SECURITY_COUNT = 3;

    /**
     * The controller receives the footer text, navigation, error screens and the final addAccount
     * call.
     */
    private MainController controller;
    /**
     * Public because updateAddressField and outside code use it. It is rebuilt on every showing of
     * the account stage, and the constructor's showStage call builds it, so it is non-null after
     * construction.
     */
    public FormItem addressField;
    /**
     * popUserField and smtpUserField hold host names, and popPasswordField and smtpPasswordField
     * hold port numbers (the POP_HOST/POP_PORT and SMTP_HOST/SMTP_PORT slots). Each keeps its last
     * built instance even after its stage is torn down, and stays null until that stage is first
     * shown.
     */
    private FormItem protocolChoice, 
                        popUserField, popPasswordField, popSecurityChoice, smtpUserField, 
                        smtpPasswordField, smtpSecurityChoice, smtpAuthChoice;
    /**
     * popSecurityIndex and smtpSecurityIndex track the security choice whose default port the port
     * field is assumed to hold, and onItemSelected relies on them. maxLength caps the address
     * field.
     */
    private int popSecurityIndex, smtpSecurityIndex, stage, maxLength; 
    /**
     * One entry per SLOT_* constant: Strings for the address, hosts and ports, and Integers for
     * the protocol and the two security modes. The auth slot is read back as a Boolean.
     */
    private Object[] settingValues;
    private ItemScreen screen;
    private String emailAddress, domain;
    /**
     * Default incoming host per protocol; commitFields compares the host slot against it to tell
     * whether the user edited the host.
     */
    private String[] serverHosts;
    /**
     * Commands are compared by reference in onCommand, so all instances share these single
     * objects.
     */
    private static Command doneCommand, backCommand, saveCommand;
    private static String[] stageTitles, protocolLabels, securityLabels, smtpDefaultPorts;
    private static String[][] defaultPorts;
    private static int[] protocolValues, securityValues;
    /**
     * Guards ensureInitialized so the shared commands and tables are built only once per class
     * load.
     */
    private static boolean tablesInitialized = false;

    // Static init
    private static final synchronized void ensureInitialized() {
        // The check and the set happen inside one synchronized static method, so two screens built
        // concurrently cannot both fill the tables.
        if (tablesInitialized) { return; }
        tablesInitialized = true;
        doneCommand = new Command(ResourceManager.getMessage(456),
                                 ResourceManager.getMessage(367),
                                 Command.OK, 1);
        saveCommand = new Command(ResourceManager.getMessage(ResourceManager.LABEL_SAVE),
                                 ResourceManager.getMessage(ResourceManager.SLOT_SAVE),
                                 Command.OK, 1);
        backCommand = new Command(ResourceManager.getMessage(427),
                                 ResourceManager.getMessage(338),
                                 Command.BACK, 1);


        // Indexed by STAGE_* and used as the title of each rebuilt screen.
        stageTitles = new String[STAGE_COUNT];
        stageTitles[0] = ResourceManager.getMessage(541);
        stageTitles[1] = ResourceManager.getMessage(542);
        stageTitles[2] = ResourceManager.getMessage(543);
        protocolLabels = new String[PROTOCOL_COUNT];
        protocolLabels[0] = ResourceManager.getMessage(540);
        protocolLabels[1] = ResourceManager.getMessage(539);
        // Maps a protocol choice index to the protocol number passed to addAccount; here the
        // mapping is the identity.
        protocolValues = new int[PROTOCOL_COUNT];
        protocolValues[0] = 0;
        protocolValues[1] = 1;
        securityLabels = new String[SECURITY_COUNT];
        securityLabels[0] = ResourceManager.getMessage(533);
        securityLabels[1] = ResourceManager.getMessage(534);
        securityLabels[2] = ResourceManager.getMessage(535);
        // Maps a security choice index to the security number passed to addAccount; also the
        // identity.
        securityValues = new int[SECURITY_COUNT];
        securityValues[0] = 0;
        securityValues[1] = 1;
        securityValues[2] = 2;
        // Port table indexed as [protocol][security]. The TLS entries reuse the plain ports, so
        // POP gives "110" for none and TLS but "995" for SSL, and IMAP gives "143" or "993".
        if (defaultPorts == null) {
            defaultPorts = new String[PROTOCOL_COUNT][];
            defaultPorts[PROTOCOL_POP] = new String[SECURITY_COUNT];
            defaultPorts[PROTOCOL_POP][SECURITY_NONE] = "110";
            defaultPorts[PROTOCOL_POP][SECURITY_SSL] = "995";
            defaultPorts[PROTOCOL_POP][SECURITY_TLS] = "110";
            defaultPorts[PROTOCOL_IMAP] = new String[SECURITY_COUNT];
            defaultPorts[PROTOCOL_IMAP][SECURITY_NONE] = "143";
            defaultPorts[PROTOCOL_IMAP][SECURITY_SSL] = "993";
            defaultPorts[PROTOCOL_IMAP][SECURITY_TLS] = "143";
            // Outgoing ports have no protocol dimension because the outgoing stage never offers a
            // protocol choice.
            smtpDefaultPorts = new String[SECURITY_COUNT];
            smtpDefaultPorts[SECURITY_NONE] = "25";
            smtpDefaultPorts[SECURITY_SSL] = "465";
            smtpDefaultPorts[SECURITY_TLS] = "25";
        }
    }

    // Constructor
    public AccountSetupScreen(String email, MainController cont) {
        // Must run before setEmailAddress, which reads defaultPorts and smtpDefaultPorts.
        ensureInitialized();
        controller = cont;
        // Integer.parseInt throws NumberFormatException if the provider field is not a decimal
        // number, which aborts construction.
        maxLength = Integer.parseInt(AccountManager.getProviderField(
                                      27,
                                      (short) 10));
        // Also fills every slot with defaults and displays the account stage.
        setEmailAddress(email);
    }

    /**
     * Discards all earlier edits and restarts the wizard at the account stage with defaults
     * derived from email.
     */
    public final void setEmailAddress(String email) {
        emailAddress = email;
        domain = email.substring(email.indexOf("@")+1);

        serverHosts = new String[PROTOCOL_COUNT];
        serverHosts[PROTOCOL_POP] = "pop." + domain;
        serverHosts[PROTOCOL_IMAP] = "imap." + domain;

        settingValues = new Object[SLOT_COUNT];
        settingValues[SLOT_ADDRESS] = email;
        // Starting defaults: POP, no security, incoming port "110", outgoing port "25", SMTP auth
        // on.
        settingValues[SLOT_PROTOCOL] = new Integer(PROTOCOL_POP);
        settingValues[SLOT_POP_HOST] = serverHosts[PROTOCOL_POP];
        settingValues[SLOT_POP_PORT] = defaultPorts[PROTOCOL_POP][SECURITY_NONE];
        settingValues[SLOT_POP_SECURITY] = new Integer(SECURITY_NONE);
        settingValues[SLOT_SMTP_HOST] = "smtp." + domain;
        settingValues[SLOT_SMTP_PORT] = smtpDefaultPorts[SECURITY_NONE];
        settingValues[SLOT_SMTP_SECURITY] = new Integer(SECURITY_NONE);
        settingValues[SLOT_SMTP_AUTH] = EmailUtils.TRUE;

        showStage(STAGE_ACCOUNT);
    }

     // Update the settings data from what's on the form
    private void commitFields() {

        // On the first stage, also update the servers if the domain has changed
        if (stage == STAGE_ACCOUNT) {
            // Only an "@" after the first character triggers host regeneration; an address lacking
            // one still gets stored below.
            int atSymbol = addressField.getTextValue().indexOf("@");
            if (atSymbol > 0) {
                String newDomain = addressField.getTextValue().substring(atSymbol+1);
                // The old domain is taken from the last committed address, not from emailAddress,
                // so each change is detected against the previous commit.
                String origDomain = ((String)settingValues[SLOT_ADDRESS]).substring(
                                       ((String)settingValues[SLOT_ADDRESS]).indexOf("@")+1);
                if (!newDomain.equals(origDomain)) {
                    serverHosts[PROTOCOL_POP] = "pop." + newDomain;
                    serverHosts[PROTOCOL_IMAP] = "imap." + newDomain;
                    // Uses the still-stored protocol; a protocol switch is applied afterwards by
                    // the block below.
                    settingValues[SLOT_POP_HOST] = serverHosts[((Integer)settingValues[SLOT_PROTOCOL]).intValue()];
                    settingValues[SLOT_SMTP_HOST] = "smtp." + newDomain;
                    // emailAddress changes only when the domain changes, and saveAccount passes it
                    // as the second address.
                    emailAddress = addressField.getTextValue();
                }
            }
            settingValues[SLOT_ADDRESS] = addressField.getTextValue();

            // If the protocol changed, update server
            int oldProtocol = ((Integer)settingValues[SLOT_PROTOCOL]).intValue();
            // Safe only on the account stage, because protocolChoice is rebuilt there.
            int newProtocol = protocolChoice.getSelectedChoice();
            if (oldProtocol != newProtocol) {
                settingValues[SLOT_PROTOCOL] = new Integer(newProtocol);

                // If user didn't modify inbound server field from the default,
                // update it based on the protocol selection
                if (serverHosts[oldProtocol].equals(settingValues[SLOT_POP_HOST])) {
                    settingValues[SLOT_POP_HOST] = serverHosts[newProtocol];
                }

                // Same with port
                int currentSecurity = ((Integer)settingValues[SLOT_POP_SECURITY]).intValue();
                // For example, POP with SSL and port "995" switched to IMAP gives "993", while a
                // custom port such as "1995" is kept.
                String oldDef = defaultPorts[oldProtocol][currentSecurity];
                String existing = (String)settingValues[SLOT_POP_PORT];
                if (oldDef.equals(existing)) {
                    settingValues[SLOT_POP_PORT] = defaultPorts[newProtocol][currentSecurity];
                }
            }           
            // The footer shows whatever is typed, including an address without "@".
            controller.setFooterText(addressField.getTextValue());

        } else if (stage == STAGE_INCOMING) {
            // Despite the field names, these fields hold the host and the port.
            settingValues[SLOT_POP_HOST] = popUserField.getTextValue();
            settingValues[SLOT_POP_PORT] = popPasswordField.getTextValue();
            settingValues[SLOT_POP_SECURITY] = new Integer(popSecurityChoice.getSelectedChoice());

        } else if (stage == STAGE_OUTGOING) {
            settingValues[SLOT_SMTP_HOST] = smtpUserField.getTextValue();
            settingValues[SLOT_SMTP_PORT] = smtpPasswordField.getTextValue();
            settingValues[SLOT_SMTP_SECURITY] = new Integer(smtpSecurityChoice.getSelectedChoice());
            // Index 0 is the only checkbox; checked stores TRUE, meaning SMTP auth on.
            settingValues[SLOT_SMTP_AUTH] = (smtpAuthChoice.getSelectedChoice() == 0 ?
                                                        (Object)EmailUtils.TRUE :
                                                        (Object)EmailUtils.FALSE);
        }
    }

    // Create and display a menu on the specified stage 
    private void showStage(int whichStage) {
        // Set first, because commitFields and onCommand dispatch on stage.
        stage = whichStage;

        // Tears down the old screen's display, commands and items before the replacement is built,
        // then requests garbage collection with no screen referenced.
        if (screen != null) {
            ScreenManager.clearCurrent();
            screen.clearCommands(false);
            screen.clearItems();
        }
        screen = null;
        System.gc();

        // These static settings are applied before the new ItemScreen is constructed.
        ItemScreen.setDefaultMode((short) 2);
        ItemScreen.setTitle(stageTitles[stage]);

        // Build the screen that queries for the data
        screen = new ItemScreen(this);
        screen.setCommandMode(ItemScreen.hiddenLevel);
        screen.resetFocus();
        screen.setScrollable(false);
        screen.setWrapFocus(false);

        // Blank spacer line
        BaseItem prompt = FormItem.createPiece(screen, "", false, true);
        prompt.setPressed(true);
        prompt.resetPressCount(6);
        screen.appendItem(prompt);

        if (stage == STAGE_ACCOUNT) {
            // Prefilled from the committed slot, so returning from a later stage shows the last
            // committed address.
            addressField = FormItem.newFlaggedField(screen,
                                                 ResourceManager.getMessage(532),
                                                 (String)settingValues[SLOT_ADDRESS],
                                                 536870912,
                                                 maxLength);
            int[] radioIcons = new int[] {1117250, 1117251};
            String items = ResourceManager.getMessage(538);
            protocolChoice = FormItem.newChoiceGroup(screen, items, 1,
                                    protocolLabels, radioIcons);
            // Restores the committed protocol selection for the same reason.
            protocolChoice.setSelected(((Integer)settingValues[SLOT_PROTOCOL]).intValue(), true);
            // The null check guards only the append; focus is set on addressField regardless.
            if (addressField != null) { screen.appendItem(addressField); }
            prompt = FormItem.createPiece(screen, "", false, true);
            prompt.setPressed(true);
            prompt.resetPressCount(6);
            screen.appendItem(prompt);
            screen.appendItem(FormItem.newSpacer(screen, 5, true));
            screen.appendItem(protocolChoice);
            screen.setFocusedItem(addressField);
            // The account and incoming stages use doneCommand, and the outgoing stage uses
            // saveCommand.
            screen.addCommand(doneCommand);

        } else if (stage == STAGE_INCOMING) {
            String items = ResourceManager.getMessage(526);
            popUserField = FormItem.newFlaggedField(screen, items,
                                                 (String)settingValues[SLOT_POP_HOST],
                                                 0, 128);
            items = ResourceManager.getMessage(525);
            // The port field is limited to 5 characters, enough for ports up to 65535.
            popPasswordField = FormItem.newShortField(screen, items,
                                            (String)settingValues[SLOT_POP_PORT],
                                            131072, 5);
            int[] radioIcons = new int[] {1117250, 1117251};
            popSecurityChoice = FormItem.newChoiceGroup(screen, null, 1,
                                    securityLabels, radioIcons);
            // Re-synced from the slot on each build, so onItemSelected compares against the
            // committed choice.
            popSecurityIndex = ((Integer)settingValues[SLOT_POP_SECURITY]).intValue();
            popSecurityChoice.setSelected(popSecurityIndex, true);
            screen.appendItem(popUserField);
            screen.appendItem(FormItem.newSpacer(screen, 5, true));
            screen.appendItem(popPasswordField);
            screen.appendItem(FormItem.newSpacer(screen, 5, true));
            screen.appendItem(popSecurityChoice);
            screen.setFocusedItem(popUserField);
            screen.addCommand(doneCommand);

        } else if (stage == STAGE_OUTGOING) {
            String items = ResourceManager.getMessage(529);
            smtpUserField = FormItem.newFlaggedField(screen, items,
                                                 (String)settingValues[SLOT_SMTP_HOST],
                                                 0, 128);
            items = ResourceManager.getMessage(528);
            smtpPasswordField = FormItem.newShortField(screen, items,
                                            (String)settingValues[SLOT_SMTP_PORT],
                                            131072, 5);
            int[] radioIcons = new int[] {1117250, 1117251};
            smtpSecurityChoice = FormItem.newChoiceGroup(screen, null, 1,
                                    securityLabels, radioIcons);
            smtpSecurityIndex = ((Integer)settingValues[SLOT_SMTP_SECURITY]).intValue();
            smtpSecurityChoice.setSelected(smtpSecurityIndex, true);
            int[] checkIcons = new int[] {1117248, 1117249};
            String[] labels = new String[] { ResourceManager.getMessage(531) };
            // A one-label group with check icons, acting as a single checkbox for SMTP auth.
            smtpAuthChoice = FormItem.newChoiceGroup(screen, null, 2, labels, checkIcons);
            smtpAuthChoice.setSelected(0, ((Boolean)settingValues[SLOT_SMTP_AUTH]).booleanValue());
            screen.appendItem(smtpUserField);
            screen.appendItem(FormItem.newSpacer(screen, 5, true));
            screen.appendItem(smtpPasswordField);
            screen.appendItem(FormItem.newSpacer(screen, 5, true));
            screen.appendItem(smtpSecurityChoice);
            screen.appendItem(FormItem.newSpacer(screen, 5, true));
            screen.appendItem(smtpAuthChoice);
            screen.setFocusedItem(smtpUserField);
            screen.addCommand(saveCommand);
        }

        // Back is the default command on every stage; onCommand gives it a stage-specific meaning.
        screen.setDefaultCommand(backCommand);
        show();
    }

    public final void show() {
         AbstractMidletApp.instance.showScreen(screen);
    }

    /**
     * Jumps to the incoming stage without committing the current widgets.
     */
    public final void openIncoming() {
        showStage(STAGE_INCOMING);
    }
    
    /**
     * Dispatches on stage. Each forward move validates the stage's host and port, and each move
     * first commits the current fields.
     */
    public final void onCommand(Command c, BaseItem item, ItemScreen s) {

        // Commands from any other screen, such as the auth warning that onItemSelected opens with
        // this as handler, fall to the final branch.
        if (s == screen) {
            if (stage == STAGE_ACCOUNT) {
                if (c == doneCommand) {
                    // Hands the typed address to the current form's MailboxSync before committing
                    // and moving on.
                    MailboxSync sync = controller.screen.getCurrentForm();
                    sync.onError(addressField.getTextValue());
                    commitFields();
                    showStage(STAGE_INCOMING);
                    return;
                } else if (c == backCommand) {
                    // Back from the first stage leaves the wizard without saving; nothing in
                    // settingValues is kept.
                    controller.sendMessageText(null, null);
                    controller.navigateTo((short) 258);
                    return;
                }
            } else if (stage == STAGE_INCOMING) {
                if (c == doneCommand) {
                    // Commits before validating, so a failed check still keeps the typed values
                    // for later visits.
                    commitFields();
                    String serverName = popUserField.getTextValue().trim();
                    // isValidHost returns true for an unusable host, so true shows error 524 and
                    // keeps the user on this stage with focus on the host field.
                    if (isValidHost(serverName)) {
                        String popErrorMsg = ResourceManager.getMessage(524);
                        screen.setFocusedItem(popUserField);
                        ItemScreen err = MailScreen.createDataDetails(
                                                            1114674, 
                                                            popErrorMsg,
                                                            (ItemCommandHandler)controller,
                                                            (Object[])null);
                        controller.showScreen(err);
                        return;
                    } else {
                        String name = popPasswordField.getTextValue().trim();
                        // An empty port after trimming shows error 523 and focuses the port field.
                        if (EmailUtils.isEmpty(name)) {
                            String popErrorMsg = ResourceManager.getMessage(523);
                            screen.setFocusedItem(popPasswordField);
                            ItemScreen err = MailScreen.createDataDetails(
                                                            1114674, 
                                                            popErrorMsg,
                                                            (ItemCommandHandler)controller,
                                                            (Object[])null);
                            controller.showScreen(err);
                            return;
                        }
                    }
                    // No return follows, but c is doneCommand here, so the backCommand test below
                    // does not match.
                    showStage(STAGE_OUTGOING);
                }
                if (c == backCommand) {
                    // Back also commits, so edits survive the round trip to the previous stage.
                    commitFields();
                    showStage(STAGE_ACCOUNT);
                    return;
                }
            } else if (stage == STAGE_OUTGOING) {
                // Either command accepted, though this stage only adds saveCommand.
                if (c == doneCommand || c == saveCommand) {
                    commitFields();
                    String serverName = smtpUserField.getTextValue().trim();
                    if (isValidHost(serverName)) {
                        String popErrorMsg = ResourceManager.getMessage(524);
                        screen.setFocusedItem(smtpUserField);
                        ItemScreen err = MailScreen.createDataDetails(
                                                            1114674, 
                                                            popErrorMsg,
                                                            (ItemCommandHandler)controller,
                                                            (Object[])null);
                        controller.showScreen(err);
                        return;
                    } else {
                        String name = smtpPasswordField.getTextValue().trim();
                        if (EmailUtils.isEmpty(name)) {
                            String popErrorMsg = ResourceManager.getMessage(523);
                            screen.setFocusedItem(smtpPasswordField);
                            ItemScreen err = MailScreen.createDataDetails(
                                                            1114674, 
                                                            popErrorMsg,
                                                            (ItemCommandHandler)controller,
                                                            (Object[])null);
                            controller.showScreen(err);
                            return;
                        }
                    }
                    // Reached only when both the host and port checks pass; the wizard itself does
                    // not change screens after saving.
                    saveAccount();
                }
                if (c == backCommand) {
                    commitFields();
                    showStage(STAGE_INCOMING);
                    return;
                }
            }

        // Back from any other screen returns to the outgoing stage
        } else if (c == ItemScreen.defaultPopupCommand) {
            // Commits whatever stage is current, then rebuilds the outgoing stage. In the auth
            // warning case this keeps the unchecked auth choice.
            commitFields();
            showStage(STAGE_OUTGOING);
        }
    }

    // Basic host name check
    private static boolean isValidHost(String host) {
        // Returns true when the host is unusable: empty, containing no dot, or with its first dot
        // at either end. For example "mail" and ".com" give true, "mail.example.org" gives false,
        // and "mail.example." also gives false because only the first dot is checked.
        if (EmailUtils.isEmpty(host)) { return true; }
        int dot = host.indexOf(".");
        if (dot == -1) {
            return true;
        } 
        return (dot == 0 || dot == host.length()-1);
    }

    /**
     * Updates both the slot and the visible field; addressField must already exist.
     */
    public final void updateAddressField(String addr) {
        settingValues[SLOT_ADDRESS] = addr;
        addressField.setText(addr);
    }

    // Passes the data from the screen to the controller to add the account
    public final void saveAccount() {

        // Reads the widgets directly rather than settingValues, using the references left by each
        // stage's last build, so every stage must have been shown at least once.
        int protocol = protocolValues[protocolChoice.getSelectedChoice()];
        // Joins the incoming host field and port field with ":", for example
        // "pop.example.org:995".
        String popLogin = popUserField.getTextValue().trim() + ":" 
                            + popPasswordField.getTextValue().trim();
        int popSecurity = securityValues[popSecurityChoice.getSelectedChoice()];
        // Incoming auth is 1 only for POP and 0 for IMAP.
        int popAuth = (protocol == PROTOCOL_POP) ? 1 : 0;

        // An empty outgoing host would give "" with no port, but the outgoing checks reject an
        // empty host before this runs.
        String smtpLogin = smtpUserField.getTextValue().trim();
        if (smtpLogin.length() > 0) { 
            smtpLogin += ":" + smtpPasswordField.getTextValue().trim();
        }
        int smtpSecurity = securityValues[smtpSecurityChoice.getSelectedChoice()];
        // Checkbox index 0 checked gives 1, unchecked gives 0.
        int smtpAuth = (smtpAuthChoice.getSelectedChoice() == 0) ? 1 : 0;

        // The first address is the field as typed now; the second is emailAddress, which changes
        // only on domain changes.
        controller.screen.addAccount(
            addressField.getTextValue(),
            emailAddress,
            popLogin,
            popSecurity,
            popAuth,
            smtpLogin,
            smtpSecurity,
            smtpAuth,
            protocol
        );
    }

    // Command and item selection handling
    public final Command[] commandsFor(BaseItem item, ItemScreen s) { 
        // null means no per-item commands.
        return null;
    }

    /**
     * Moves a port field to the new security mode's default only while it still holds the default
     * for the tracked mode.
     */
    public final void onItemSelected(BaseItem item) { 
        if (item == popSecurityChoice) {
            int choice = popSecurityChoice.getSelectedChoice();
            int proto = ((Integer)settingValues[SLOT_PROTOCOL]).intValue();
            // For example, with IMAP, tracked index 0 and port "143", choosing SSL sets "993" and
            // tracks index 1. A custom port leaves both the field and the index unchanged.
            String defPort = defaultPorts[proto][popSecurityIndex];
            if (popSecurityIndex != choice && defPort.equals(popPasswordField.getTextValue())) {
                popPasswordField.setText(defaultPorts[proto][choice]);
                popSecurityIndex = choice;
            }
        } else if (item == smtpSecurityChoice) {
            int choice = smtpSecurityChoice.getSelectedChoice();
            // Same rule for SMTP: port "25" with none tracked becomes "465" when SSL is chosen.
            String defPort = smtpDefaultPorts[smtpSecurityIndex];
            if (smtpSecurityIndex != choice && defPort.equals(smtpPasswordField.getTextValue())) {
                smtpPasswordField.setText(smtpDefaultPorts[choice]);
                smtpSecurityIndex = choice;
            }
        } else if (item == smtpAuthChoice && !smtpAuthChoice.isChoiceSelected(0)) {
            // Unchecking auth shows warning 530 with this as handler, so dismissing it reaches the
            // final branch of onCommand.
            String smtpErrorMsg = ResourceManager.getMessage(530);
            ItemScreen err = MailScreen.createDataDetails(
                                                1114674, 
                                                smtpErrorMsg,
                                                (ItemCommandHandler)this,
                                                (Object[])null);
            controller.showScreen(err);
        }
    }

    /**
     * Always false.
     */
    public final boolean isActive() { return false; }
}
