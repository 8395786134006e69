/*
 * Runs a set of menu screens for mail accounts and providers, switching among them through a small
 * state machine: state 0 lists stored accounts, state 1 lists configurable providers, state 2
 * lists enabled providers, and state 6 shows a service prompt built by MailScreen. switchState
 * loads the rows a state needs from AccountManager, rebuilds that state's ItemScreen and its
 * commands, points currentMenu at it, and then calls resume, which either displays currentMenu or
 * rebuilds it when needsRefresh is set. commandsFor supplies the commands for each focused item.
 * onCommand(Command, BaseItem, ItemScreen) parses the item's label into a row index or provider
 * code and acts according to the current state. The static pendingState, guarded by the static
 * lock, carries a deferred state over to the next constructor call after a branding request
 * postpones building the provider list.
 */
package emailapp.compose;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import emailapp.cache.BrandingFetcher;
import emailapp.cache.ResourceCache;
import emailapp.cache.ResourceManager;
import emailapp.display.MainController;
import emailapp.listener.AbstractMidletApp;
import emailapp.listener.TextListener;
import emailapp.prefs.AccountManager;
import emailapp.ui.BaseItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;
import emailapp.ui.LabelItem;
import emailapp.ui.ScreenManager;
import emailapp.util.EmailUtils;

/**
 * ItemScreen instances built here call back into commandsFor and both onCommand overloads.
 * AccountManager notifies onText once this object is registered as a listener.
 */
public final class MailboxScreen implements ItemCommandHandler, TextListener {
    /**
     * Account row index taken from the focused item's label in state 0. It is -1 when no row
     * applies, for example when allItem is focused, because allItem has no label.
     */
    private int itemIndex;
    /**
     * Provider code parsed from the selected item's label in states 1 and 2. The single-argument
     * onCommand reads it to decide what to open.
     */
    private int selectedIndex;
    /**
     * Second part of a label such as "29;3" (here 3). It is -1 for plain numeric labels.
     */
    private int selectedSubIndex;
    /**
     * One String[] per stored account, taken from AccountManager.getAccount and read by column: 3
     * is the type, 4 the name, 11 an indicator, and 0, 2, 5, 8, 10, 13, 17, 19 and 28 are used by
     * openEntry.
     */
    private String[][] accountRows;
    private LabelItem currentItem;
    private ItemScreen folderMenu;
    /**
     * Shared by all instances. Set only when state 1 is deferred for a branding request. The
     * constructor reads it and resets it to -1, so a deferred state is restored exactly once.
     */
    private static short pendingState;
    private Command yesCommand;
    private Command noCommand;
    private MainController host;
    private ItemScreen accountMenu;
    private Command infoCommand;
    /**
     * True from the moment the move confirmation is shown until yes or no is handled. Without it,
     * a stray yesCommand or noCommand would still reach openEntry.
     */
    private boolean pendingConfirm;
    private ItemScreen dialogMenu;
    private ItemScreen limitDialog;
    private Command closeCommand;
    /**
     * Makes sure the "nothing configured" dialog of state 1 is shown at most once per instance.
     */
    private boolean dialogShown;
    /**
     * Current state: 0 account list, 1 provider list, 2 enabled-provider list, 6 service prompt.
     * Values 3, 4, 5 and 7 build no menu.
     */
    private short state;
    private ItemScreen mailMenu;
    private Command moveCommand;
    /**
     * Screen that resume shows. It stays null until switchState assigns it, and for states that
     * build no menu it remains null.
     */
    private ItemScreen currentMenu;
    private String[][] configRows;
    private MailScreen subController;
    private Command viewCommand;
    /**
     * Set by invalidate, onText, resume's listener registration and a deferred branding request.
     * The next resume clears it and rebuilds the current state.
     */
    private boolean needsRefresh;
    private Command helpCommand;
    /**
     * Last row of the account list. commandsFor excludes the per-account commands when this item
     * is focused.
     */
    private FormItem allItem;
    private String[][] providerRows;
    private Command openCommand;
    private Command settingsCommand;
    private Command newCommand;
    /**
     * Guards state, pendingState and the row arrays. switchState locks it again from inside its
     * own synchronized block, which Java's reentrant monitors allow.
     */
    private static Object lock;
    private Command deleteCommand;
    private ItemScreen mainMenu;
    private Command editCommand;

    public MailboxScreen(MainController host) {
        // -1 marks "no account row or sub-index selected yet".
        selectedSubIndex = -1;
        itemIndex = -1;
        pendingConfirm = false;
        dialogShown = false;
        this.host = host;
        needsRefresh = false;
        ItemScreen.setDefaultMode((short)0);
        AccountManager.selectProvider(-1, true);
        // pendingState is read and cleared in one locked step, so a state deferred by a previous
        // instance is taken over only once.
        synchronized (MailboxScreen.lock) {
            state = MailboxScreen.pendingState;
            MailboxScreen.pendingState = -1;
        }
        // Provider configuration rows (kind 1) and enabled providers (kind 2) are loaded up front.
        // Account rows are reloaded each time switchState enters state 0.
        loadData(1);
        loadData(2);
        ItemScreen.setDirty(false);
        // A restored deferred state wins. Otherwise the account list opens when at least one
        // account exists, and the provider list opens when there are none.
        if (state != -1) {
            switchState(state);
            return;
        }
        if (AccountManager.getAccountCount() > 0) {
            switchState((short)0);
            return;
        }
        switchState((short)1);
    }

    public final void resume() {
        // Global flag 26 is consumed here: the no-account form is shown instead of a menu, and
        // needsRefresh makes the following resume rebuild the current state.
        if (AccountManager.isGlobalFlagSet((short)26)) {
            AccountManager.setGlobalFlag((short)26, false);
            needsRefresh = true;
            host.showNoAccountForm();
            return;
        }
        ItemScreen.setDefaultMode((short)0);
        AccountManager.selectProvider(-1, true);
        boolean showCurrent;
        // The menu is shown only if one has been built and the host has no reconnect pending. The
        // first registration as a listener also forces a rebuild; because onCommand(Command,
        // BaseItem, ItemScreen) unregisters this object, every return from an item action
        // refreshes the menu.
        if ((showCurrent = currentMenu != null && !host.reconnectPending))
            if (!AccountManager.hasListener(this)) {
                AccountManager.addListener(this);
                needsRefresh = true;
            }
        if (needsRefresh) {
            needsRefresh = false;
            // Before the account list is rebuilt, the current account index is set back to
            // itemIndex. switchState focuses the row whose index equals getCurrentAccountIndex, so
            // focus returns to the row last acted on.
            if (currentMenu == mainMenu) {
                int currentIndex;
                if (itemIndex > -1) {
                    currentIndex = AccountManager.getCurrentAccountIndex();
                    if (currentIndex != itemIndex)
                        AccountManager.setCurrentAccountIndex(itemIndex);
                }
            }
            // switchState calls resume again. By then needsRefresh is false and the listener is
            // registered, so that inner call just shows the new menu and the recursion ends.
            ScreenManager.clearCurrent();
            switchState(state);
            return;
        }
        if (showCurrent)
            AbstractMidletApp.instance.showScreen(currentMenu);
    }

    public final void invalidate() {
        needsRefresh = true;
    }

    /**
     * Opens the provider list. Any existing account-list menu is not reused.
     */
    public final void showFolders() {
        switchState((short)1);
    }

    private void switchState(short newState) {
        synchronized (MailboxScreen.lock) {
            state = newState;
            // A stale deferred state is dropped. Case 1 may set pendingState again when it
            // postpones the build.
            MailboxScreen.pendingState = -1;
            switch (newState) {
                case 2:
                    // Enabled-provider rows are fetched only if not yet loaded. State 0 reloads
                    // account rows on every entry, so edits made elsewhere show up.
                    if (providerRows == null)
                        loadData(2);
                    break;
                case 0:
                    loadData(0);
                    break;
                case 1:
                    {
                        BrandingFetcher fetcher = host.settingsHelper;
                        String[] files = AccountManager.fileList;
                        ResourceManager.getMessage(99);
                        // When requestBranding returns true, no menu is built: a progress screen
                        // is shown, needsRefresh is set, pendingState records state 1, and the
                        // method returns without calling resume. A later resume or a new instance
                        // then builds the provider list.
                        if (fetcher.requestBranding((byte)1, (byte)1, files, null)) {
                            AccountManager.selectProvider(-1, true);
                            host.showProgress(ResourceManager.getMessage(99), 1124096, false, false, true, false, false, true);
                            needsRefresh = true;
                            MailboxScreen.pendingState = state;
                            return;
                        }
                        // configRows is loaded only when missing. It can still be null afterwards,
                        // which triggers the one-time dialog at the end of this method.
                        if (configRows == null)
                            loadData(1);
                        break;
                    }
                case 3:
                case 4:
                case 5:
                case 7:
                default:
                    break;
            }
            // The previous menu's commands and items are cleared before the reference is dropped,
            // and System.gc is then requested so the old screen's resources can be reclaimed
            // before a new one is allocated.
            if (currentMenu != null) {
                ScreenManager.clearCurrent();
                currentMenu.clearCommands(false);
                currentMenu.clearItems();
            }
            currentMenu = null;
            System.gc();
            synchronized (MailboxScreen.lock) {
                // This ItemScreen is only constructed, never kept. That happens only while
                // ItemScreen.defaultFont is still null.
                if (ItemScreen.defaultFont == null)
                    new ItemScreen(this, false);
                switch (state) {
                    case 0:
                        // Each rebuild discards the previous instance of this menu, so commands
                        // and items are never added twice to one screen.
                        if (mainMenu != null) {
                            mainMenu.clearCommands(false);
                            mainMenu.clearItems();
                            mainMenu = null;
                        }
                        mainMenu = new ItemScreen(this, false);
                        mainMenu.reset();
                        mainMenu.disableBackground(false);
                        mainMenu.setIconId(1115392);
                        mainMenu.appendItem(FormItem.newImageItem(mainMenu, 1119232, "", false));
                        if (accountRows != null) {
                            // An empty account list shows message 303 instead of rows. allItem is
                            // still appended below it.
                            if (accountRows.length <= 0) {
                                mainMenu.appendItem(FormItem.newTextPiece(mainMenu, ResourceManager.getMessage(303), false, false, ItemScreen.colorSlot27, EmailUtils.getDefaultFont()));
                            } else {
                                FormItem focusedItem = null;
                                int currentIndex = AccountManager.getCurrentAccountIndex();
                                for (int index = 0; index < accountRows.length; index++) {
                                    // Integer.parseInt throws NumberFormatException if column 3 or
                                    // 11 is not numeric, which aborts building the list.
                                    int accountType = Integer.parseInt(accountRows[index][3]);
                                    int indicator = Integer.parseInt(accountRows[index][11]);
                                    String accountName = accountRows[index][4];
                                    String[] texts;
                                    int[] icons;
                                    int[] layout;
                                    // A positive indicator adds an empty second text and a second
                                    // icon from getLayoutValue, so the layout grows from {2, 0} to
                                    // {2, 1, 2, 0}.
                                    if (indicator > 0) {
                                        texts = new String[]{accountName, ""};
                                        icons = new int[]{EmailUtils.makeIconCode(1050112, accountType), AccountManager.getLayoutValue(accountType)};
                                        layout = new int[]{2, 1, 2, 0};
                                    } else {
                                        texts = new String[]{accountName};
                                        icons = new int[]{EmailUtils.makeIconCode(1050112, accountType)};
                                        layout = new int[]{2, 0};
                                    }
                                    FormItem item = FormItem.newColoredList(mainMenu, texts, icons, layout, false, false, (short)4, ItemScreen.colorSlot27);
                                    item.setGap(6);
                                    // The row's label is its index, for example "2" for the third
                                    // account. commandsFor and onCommand parse it back into
                                    // itemIndex.
                                    item.setLabel(Integer.toString(index));
                                    mainMenu.appendItem(item);
                                    // If the current account index is -1 or outside the list, no
                                    // row matches and the default focus is kept.
                                    if (currentIndex == index)
                                        focusedItem = item;
                                }
                                if (focusedItem != null)
                                    mainMenu.setFocusedItem(focusedItem);
                            }
                        }
                        // allItem gets no label, so parsing its label yields -1 and itemIndex
                        // becomes -1 when it is focused.
                        allItem = FormItem.newColoredList(mainMenu, new String[]{ResourceManager.getMessage(329)}, new int[]{1117440}, new int[]{2, 0}, false, false, (short)4, ItemScreen.colorSlot27);
                        mainMenu.appendItem(allItem);
                        buildCommands();
                        break;
                    case 1:
                        if (folderMenu != null) {
                            folderMenu.clearCommands(false);
                            folderMenu.clearItems();
                            folderMenu = null;
                        }
                        folderMenu = new ItemScreen(this, false);
                        folderMenu.reset();
                        folderMenu.disableBackground(false);
                        folderMenu.setIconId(1115392);
                        folderMenu.appendItem(FormItem.newImageItem(folderMenu, 1119232, "", false));
                        // With global flag 24 set, an extra entry is added. The single-argument
                        // onCommand compares the focused item with currentItem to enter state 6.
                        if (AccountManager.isGlobalFlagSet((short)24)) {
                            currentItem = FormItem.newTypedPiece(folderMenu, ResourceManager.getMessage(333), 0, true, false, 255, false, false, true);
                            folderMenu.appendItem(currentItem);
                        }
                        if (configRows != null) {
                            int count = configRows.length;
                            for (int index = 0; index < count; index++) {
                                int iconType;
                                String label;
                                String key;
                                // Rows marked "CDSCONFIGURED" take their label from providerList
                                // at the same position (an empty label when the list is shorter).
                                // For index 3 the key is "29;3", which onCommand splits into
                                // selectedIndex 29 and selectedSubIndex 3.
                                if (configRows[index][0].compareTo("CDSCONFIGURED") == 0) {
                                    iconType = 3;
                                    if (AccountManager.providerList != null && AccountManager.providerList.length > index)
                                        label = AccountManager.providerList[index][AccountManager.nameColumn];
                                    else
                                        label = "";
                                    // configured entries carry provider code 29 and their list index
                                    key = "" + 29 + ';' + Integer.toString(index);
                                } else {
                                    // Other rows take their icon type from column 2. Column 8
                                    // serves both as the lookup for the displayed label and as the
                                    // key later parsed into selectedIndex.
                                    iconType = Integer.parseInt(configRows[index][2]);
                                    label = AccountManager.getProviderValue(configRows[index][8], -1);
                                    key = configRows[index][8];
                                }
                                FormItem item;
                                (item = FormItem.newColoredList(folderMenu, new String[]{label}, new int[]{EmailUtils.makeIconCode(1050112, iconType)}, new int[]{2, 0}, false, false, (short)4, ItemScreen.colorSlot27)).setLabel(key);
                                folderMenu.appendItem(item);
                            }
                        }
                        buildCommands();
                        break;
                    case 2:
                        if (accountMenu != null) {
                            accountMenu.clearCommands(false);
                            accountMenu.clearItems();
                            accountMenu = null;
                        }
                        accountMenu = new ItemScreen(this, false);
                        accountMenu.reset();
                        accountMenu.disableBackground(false);
                        accountMenu.setIconId(1115392);
                        accountMenu.appendItem(FormItem.newImageItem(accountMenu, 1246208, "", false));
                        if (providerRows != null) {
                            if (providerRows.length > 0) {
                                // The introductory text (message 272) is split into pieces and
                                // added only when at least one provider row exists.
                                accountMenu.addItems(FormItem.splitPieces(accountMenu, ResourceManager.getMessage(272), false, true, ItemScreen.colorSlot27, false, 0, false), true);
                            }
                            for (int index = 0; index < providerRows.length; index++) {
                                // a non-numeric provider type aborts the list
                                Integer.parseInt(providerRows[index][2]);
                                FormItem item;
                                (item = FormItem.newColoredListItem(accountMenu, ItemScreen.colorSlot27, providerRows[index][0])).setLabel(providerRows[index][8]);
                                accountMenu.appendItem(item);
                            }
                        }
                        buildCommands();
                        break;
                    case 6:
                        // Each entry into state 6 creates a new MailScreen. Its service prompt
                        // becomes the current menu, and buildCommands is not used for it.
                        subController = new MailScreen(host);
                        mailMenu = subController.createServicePrompt();
                        break;
                }
            }
            // The current menu is chosen from the requested state. States 3, 4, 5 and 7 leave it
            // null, so resume shows nothing for them.
            switch (newState) {
                case 2:
                    currentMenu = accountMenu;
                    break;
                case 6:
                    currentMenu = mailMenu;
                    AccountManager.selectProvider(3, true);
                    break;
                case 0:
                    currentMenu = mainMenu;
                    break;
                case 1:
                    currentMenu = folderMenu;
                    break;
                case 3:
                case 4:
                case 5:
                case 7:
                default:
                    break;
            }
        }
        // resume now shows the new menu, or rebuilds the state once more if needsRefresh was set
        // before this call.
        resume();
        // When state 1 has no configuration rows, a one-time dialog is shown. Answering it reaches
        // onCommand with screen == dialogMenu, which re-enters state 1.
        if (newState == 1 && configRows == null && !dialogShown) {
            dialogMenu = MailScreen.createModelDetails(1114674, ResourceManager.getMessage(217), this, null, false, false);
            AbstractMidletApp.instance.showScreen(dialogMenu);
            dialogShown = true;
        }
    }

    private void loadData(int kind) {
        synchronized (MailboxScreen.lock) {
            switch (kind) {
                case 2:
                    // Kind numbers follow the state numbers: 2 enabled providers, 1 provider
                    // configuration, 0 accounts.
                    providerRows = AccountManager.getEnabledProviders();
                    break;
                case 1:
                    // The selectable-provider list is used only when providerList is null. A
                    // non-empty providerList replaces it with mapped rows, and an empty
                    // providerList leaves configRows null.
                    configRows = AccountManager.getSelectableProviders();
                    if (AccountManager.providerList != null && AccountManager.providerList.length > 0) {
                        configRows = AccountManager.mapProviderRows(AccountManager.providerList);
                        break;
                    }
                    if (AccountManager.providerList != null && AccountManager.providerList.length == 0)
                        configRows = null;
                    break;
                case 0:
                    int count;
                    // A negative account count is clamped to 0, so accountRows becomes an empty
                    // array, never null, after this case.
                    if ((count = AccountManager.getAccountCount()) < 0)
                        count = 0;
                    accountRows = new String[count][];
                    for (int index = 0; index < count; index++)
                        accountRows[index] = AccountManager.getAccount(index);
                    break;
            }
        }
    }

    /**
     * Releases the menu of the given state (0, 1 or 2) and drops its reference. Other values do
     * nothing.
     */
    private void releaseMenu(int kind) {
        synchronized (MailboxScreen.lock) {
            switch (kind) {
                case 2:
                    if (accountMenu != null) {
                        accountMenu.clearCommands(false);
                        accountMenu.clearItems();
                    }
                    accountMenu = null;
                    break;
                case 0:
                    if (mainMenu != null) {
                        mainMenu.clearCommands(false);
                        mainMenu.clearItems();
                    }
                    mainMenu = null;
                    break;
                case 1:
                    if (folderMenu != null) {
                        folderMenu.clearCommands(false);
                        folderMenu.clearItems();
                    }
                    folderMenu = null;
                    break;
            }
        }
    }

    public final void onText(String text) {
        // Text events only mark the menu stale. The rebuild happens on the next resume.
        needsRefresh = true;
    }

    private void buildCommands() {
        // Runs right after a state's menu is built and overwrites the shared command fields. After
        // a state change, closeCommand, settingsCommand and helpCommand refer to the newest menu's
        // commands.
        switch (state) {
            case 2:
                openCommand = accountMenu.createCommand(ResourceManager.getMessage(481), ResourceManager.getMessage(393));
                accountMenu.setDefaultCommand(ItemScreen.defaultPopupCommand);
                break;
            case 0:
                openCommand = mainMenu.createCommand(ResourceManager.getMessage(481), ResourceManager.getMessage(392));
                viewCommand = mainMenu.createCommand(ResourceManager.getMessage(481), ResourceManager.getMessage(329));
                editCommand = mainMenu.createCommand(ResourceManager.getMessage(420), ResourceManager.getMessage(330));
                deleteCommand = mainMenu.createCommand(ResourceManager.getMessage(422), ResourceManager.getMessage(332));
                moveCommand = mainMenu.createCommand(ResourceManager.getMessage(421), ResourceManager.getMessage(331));
                infoCommand = mainMenu.createCommand(ResourceManager.getMessage(79), ResourceManager.getMessage(54));
                settingsCommand = mainMenu.createCommand(ResourceManager.getMessage(419), ResourceManager.getMessage(328));
                helpCommand = mainMenu.createCommand(ResourceManager.getMessage(467), ResourceManager.getMessage(379));
                // The account list's default command is ItemScreen.helpCommand. Both onCommand
                // overloads answer it with host.applyFlags.
                mainMenu.setDefaultCommand(ItemScreen.helpCommand);
                closeCommand = mainMenu.createCommand(ResourceManager.getMessage(458), ResourceManager.getMessage(369));
                break;
            case 1:
                openCommand = folderMenu.createCommand(ResourceManager.getMessage(481), ResourceManager.getMessage(393));
                // The provider list's default command returns to the account list when accounts
                // exist. Otherwise it falls back to ItemScreen.helpCommand.
                if (AccountManager.getAccountCount() > 0)
                    folderMenu.setDefaultCommand(ItemScreen.defaultPopupCommand);
                else
                    folderMenu.setDefaultCommand(ItemScreen.helpCommand);
                // newCommand carries the same texts as openCommand but is a separate object.
                // commandsFor offers it when no item is focused, and it leads to state 2.
                newCommand = folderMenu.createCommand(ResourceManager.getMessage(481), ResourceManager.getMessage(393));
                closeCommand = folderMenu.createCommand(ResourceManager.getMessage(458), ResourceManager.getMessage(369));
                settingsCommand = folderMenu.createCommand(ResourceManager.getMessage(419), ResourceManager.getMessage(328));
                helpCommand = folderMenu.createCommand(ResourceManager.getMessage(467), ResourceManager.getMessage(379));
                break;
        }
    }

    private void openEntry(int index) {
        // -1 comes from the "no" answer and only dispatches request B. Any other value is reached
        // from the "yes" answer with itemIndex.
        if (index != -1) {
            // The blocked flag is read before removeAccount is called. The row fields below come
            // from the accountRows snapshot taken before removal.
            boolean blocked = AccountManager.isAccountBlocked(index);
            AccountManager.removeAccount(index);
            // An empty column 10 ends in the same dispatch as the "no" answer. Otherwise column 19
            // equal to "off" chooses showDialog, and any other value chooses openAccountOrEdit2.
            if (EmailUtils.isEmpty(accountRows[itemIndex][10])) {
                AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeOpRequestB());
            } else {
                if ("off".equals(accountRows[itemIndex][19])) {
                    // The address is column 5 with column 17 appended when present. For example,
                    // "a" and "b" give "ab", while a null or empty suffix leaves "a".
                    String address = accountRows[itemIndex][5];
                    String suffix;
                    if ((suffix = accountRows[itemIndex][17]) != null && suffix.length() > 0)
                        address = address + suffix;
                    host.showDialog(accountRows[itemIndex][10], accountRows[itemIndex][2], accountRows[itemIndex][8], Integer.parseInt(accountRows[itemIndex][0]), blocked, address, accountRows[itemIndex][13], accountRows[itemIndex][28]);
                } else {
                    String address = accountRows[itemIndex][5];
                    String suffix;
                    if ((suffix = accountRows[itemIndex][17]) != null && suffix.length() > 0)
                        address = address + suffix;
                    host.openAccountOrEdit2(accountRows[itemIndex][10], accountRows[itemIndex][2], accountRows[itemIndex][8], Integer.parseInt(accountRows[itemIndex][0]), blocked, address, accountRows[itemIndex][13], accountRows[itemIndex][28]);
                }
            }
        } else {
            AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeOpRequestB());
        }
    }

    /**
     * Handles commands for state 1 and for the notice screen's OK and Cancel. In state 1 the
     * three-argument handler sets selectedIndex first and then delegates here.
     */
    public final void onCommand(Command command) {
        if (command == settingsCommand) {
            AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeShortArrayRequest((short)4115, AbstractMidletApp.makeOpRequestB()));
        } else if (command == helpCommand) {
            host.showHelpForm();
        } else if (command == ItemScreen.defaultPopupCommand) {
            // The default popup command goes back to the account list when any account exists, and
            // otherwise rebuilds the provider list.
            if (AccountManager.getAccountCount() > 0)
                switchState((short)0);
            else
                switchState((short)1);
        } else if (command == newCommand) {
            switchState((short)2);
        } else if (command == ItemScreen.helpCommand) {
            host.applyFlags(true, false);
        } else if (command == closeCommand) {
            host.showDialogWith(AbstractMidletApp.makeOpRequestB(), ResourceManager.getMessage(270), ResourceManager.getMessage(265));
        } else if (command == openCommand || command == null) {
            // A null command is handled like openCommand. The current account index is set to -1
            // before a provider is chosen.
            int selected = selectedIndex;
            AccountManager.setCurrentAccountIndex(-1);
            // Global int 35 is set to 1 by the three-argument handler when the host is not showing
            // its main screen. In that case the host handles the opening instead.
            if (AccountManager.getGlobalInt((short)35) == 1) {
                host.showPageOrOpen();
            } else {
                if (AccountManager.isGlobalFlagSet((short)24) && folderMenu.getFocusedItem() == currentItem) {
                    switchState((short)6);
                    return;
                }
                // Configured entries (code 29 with a sub-index) use the providerList name as the
                // title and pass the sub-index to setSelectedIndex. Enabled providers use their
                // provider value as the title. Any other code resets the mode to 0.
                if (selected == 29 && selectedSubIndex != -1) {
                    ItemScreen.setDefaultMode((short)2);
                    if (AccountManager.providerList != null && AccountManager.providerList.length > selectedSubIndex)
                        ItemScreen.setTitle(AccountManager.providerList[selectedSubIndex][AccountManager.nameColumn]);
                    AccountManager.setSelectedIndex(selectedSubIndex);
                } else if (AccountManager.isProviderEnabled(selected)) {
                    ItemScreen.setDefaultMode((short)2);
                    ItemScreen.setTitle(AccountManager.getProviderValue(selected + "", -1));
                } else {
                    ItemScreen.setDefaultMode((short)0);
                }
                AccountManager.selectProvider(AccountManager.getProviderCode(selected), false);
                String notice;
                ItemScreen noticeScreen;
                // Code 27 first shows notice message 520 when it is non-empty. OK then opens
                // screen 27 and Cancel returns to the provider list.
                if (selected == 27 && !EmailUtils.isEmpty(notice = ResourceManager.getMessage(520))) {
                    (noticeScreen = MailScreen.createDetails(-1, notice, ResourceManager.getMessage(492), this, false, true, true, true)).addCommand(ItemScreen.okCommand);
                    noticeScreen.setDefaultCommand(ItemScreen.cancelCommand);
                    host.showScreen(noticeScreen);
                } else {
                    showScreen(selected);
                }
            }
        } else if (command == ItemScreen.okCommand) {
            showScreen(27);
        } else if (command == ItemScreen.cancelCommand) {
            switchState((short)1);
        }
    }

    private void showScreen(int code) {
        // An enabled feature opens its screen directly. Otherwise the code is passed to
        // openAccountOrEdit with a null argument.
        if (AccountManager.isFeatureEnabled(code, false))
            host.openScreenFor(code, false);
        else
            host.openAccountOrEdit(code, (Object)null);
    }

    /**
     * Called for the focused item. In state 0 it also updates itemIndex from the item's label, so
     * a later infoCommand or openCommand acts on the row that was focused when the commands were
     * built.
     */
    public final Command[] commandsFor(BaseItem item, ItemScreen screen) {
        Vector vector = new Vector();
        switch (state) {
            case 2:
                vector.addElement(openCommand);
                break;
            case 0:
                int index = -1;
                String label = null;
                if (item != null) {
                    label = item.getLabel();
                }
                if (!EmailUtils.isEmpty(label)) {
                    try {
                        index = Integer.parseInt(label);
                    } catch (NumberFormatException e) {
                    }
                }
                itemIndex = index;
                // Open, delete and move are offered only for a real account row while accounts
                // exist. allItem gets only the general commands.
                if (accountRows.length > 0 && item != allItem) {
                    vector.addElement(openCommand);
                }
                if (accountRows.length > 0 && item != allItem) {
                    vector.addElement(deleteCommand);
                    vector.addElement(moveCommand);
                }
                vector.addElement(viewCommand);
                vector.addElement(settingsCommand);
                // The help command is listed only when the cached plan is "basic".
                if ("basic".equals(ResourceCache.instance.getPlan())) {
                    vector.addElement(helpCommand);
                }
                // infoCommand is recreated on each call, keeping its priority, with type 8
                // (Command.ITEM). Its label is the account-type name of the focused row, or
                // message 79 when no row is focused. onCommand compares against this latest
                // instance.
                if (infoCommand != null) {
                    int priority = infoCommand.getPriority();
                    String longLabel;
                    String shortLabel;
                    if (itemIndex >= 0) {
                        int accountType = Integer.parseInt(AccountManager.getAccountField(itemIndex, 3));
                        longLabel = ResourceManager.getStringForVariant(ResourceManager.accountTypeNames, accountType);
                        shortLabel = ResourceManager.getStringForVariant(ResourceManager.accountTypeNames, accountType);
                    } else {
                        longLabel = ResourceManager.getMessage(79);
                        shortLabel = ResourceManager.getMessage(79);
                    }
                    infoCommand = new Command(shortLabel, longLabel, 8, priority);
                }
                vector.addElement(infoCommand);
                vector.addElement(closeCommand);
                break;
            case 1:
                // The provider list offers open for a focused item and the new-account command
                // when no item is focused.
                if (item != null) {
                    vector.addElement(openCommand);
                } else {
                    vector.addElement(newCommand);
                }
                vector.addElement(closeCommand);
                vector.addElement(settingsCommand);
                if ("basic".equals(ResourceCache.instance.getPlan())) {
                    vector.addElement(helpCommand);
                }
                break;
        }
        // The commands are returned in the order they were added, which is the order the menu
        // receives them.
        Command[] commands = new Command[vector.size()];
        vector.copyInto(commands);
        return commands;
    }

    public final void onCommand(Command command, BaseItem item, ItemScreen screen) {
        // Unregistering here means the next resume registers again and forces a menu rebuild.
        AccountManager.removeListener(this);
        int index = -1;
        String label = null;
        if (item != null) {
            label = item.getLabel();
        }
        if (!EmailUtils.isEmpty(label)) {
            try {
                selectedSubIndex = -1;
                String[] parts;
                // 59 is the character ';'. Label "29;3" gives index 29 and selectedSubIndex 3,
                // while "5" gives index 5 with selectedSubIndex -1. A non-numeric label leaves
                // index at -1.
                if (label.lastIndexOf(59) != -1 && (parts = EmailUtils.splitSemicolons(label)).length >= 2) {
                    label = parts[0];
                    selectedSubIndex = Integer.parseInt(parts[1]);
                }
                index = Integer.parseInt(label);
            } catch (NumberFormatException e) {
            }
        }
        host.setPreviousMain();
        // When the host is not showing its main screen, global int 35 is set to 1, which sends the
        // next open request to host.showPageOrOpen.
        if (!MainController.instance2.isShowingMain()) {
            AccountManager.setGlobalInt((short)35, 1);
        }
        // The answer to the "nothing configured" dialog drops that dialog and rebuilds the
        // provider list. A null dialogMenu can never match a real screen here.
        if (screen == dialogMenu) {
            dialogMenu = null;
            switchState((short)1);
        } else {
            switch (state) {
                case 0:
                    // A parsed index replaces itemIndex. Otherwise the value set by commandsFor
                    // stays in use.
                    if (index > -1) {
                        itemIndex = index;
                    }
                    // Dismissing the account-limit dialog just shows the current menu again.
                    if (screen == limitDialog) {
                        resume();
                    } else if (command == ItemScreen.helpCommand) {
                        AccountManager.setCurrentAccountIndex(itemIndex);
                        host.applyFlags(true, false);
                    } else if (command == settingsCommand) {
                        AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeShortArrayRequest((short)4115, AbstractMidletApp.makeOpRequestB()));
                    } else if (command == closeCommand) {
                        host.showDialogWith(AbstractMidletApp.makeOpRequestB(), ResourceManager.getMessage(266), ResourceManager.getMessage(261));
                    } else if (command == infoCommand) {
                        host.prepareScreenChange();
                        OptionsScreen optionsScreen;
                        (optionsScreen = new OptionsScreen(host, null, false, ResourceManager.getMessage(54))).show();
                    } else if (command == viewCommand || command == editCommand) {
                        // at most 10 accounts can be set up
                        if (AccountManager.getAccountCount() >= 10) {
                            // For example, with 10 accounts the limit message is filled with "10",
                            // while with 9 accounts the provider list opens.
                            limitDialog = MailScreen.createDataDetails(1114674, ResourceManager.getFormattedMessage(224, new String[]{String.valueOf(10)}), this, null);
                            AbstractMidletApp.instance.showScreen(limitDialog);
                        } else {
                            switchState((short)1);
                        }
                    } else if (command == helpCommand) {
                        host.showHelpForm();
                    } else if (command == openCommand) {
                        // The account list is released before the account is handed to the host,
                        // since a rebuild recreates it anyway.
                        releaseMenu(state);
                        // The row's account is made current: a provider pick left it at -1 (new account).
                        AccountManager.setCurrentAccountIndex(itemIndex);
                        host.openAccountOrEdit(itemIndex, null);
                    } else if (command == deleteCommand) {
                        // The row's account is made current and saved if dirty before
                        // openAccountOrEdit is called with -1.
                        releaseMenu(state);
                        AccountManager.setCurrentAccountIndex(itemIndex);
                        AccountManager.saveIfDirty();
                        host.openAccountOrEdit(-1, (Object)null);
                    } else if (command == moveCommand) {
                        // The confirmation dialog targets this object, and state stays 0, so its
                        // yes and no commands come back into this same branch.
                        pendingConfirm = true;
                        String accountName = accountRows[itemIndex][4];
                        yesCommand = new Command(ResourceManager.getMessage(445), ResourceManager.getMessage(356), 1, 1);
                        noCommand = new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), 1, 1);
                        ItemScreen confirmScreen = MailScreen.createDialog(ResourceManager.getFormattedMessage(174,
                                new String[]{accountName}), yesCommand, noCommand, this, 1114673, false, false, false);
                        host.showScreen(confirmScreen);
                    } else if (command == yesCommand) {
                        if (pendingConfirm) {
                            pendingConfirm = false;
                            // The account list is shown and repaints are flushed before openEntry,
                            // so the host's next screen replaces a fully drawn menu.
                            AbstractMidletApp.instance.showScreen(currentMenu);
                            ScreenManager.flushRepaints();
                            openEntry(itemIndex);
                        }
                    } else if (command == noCommand && pendingConfirm) {
                        pendingConfirm = false;
                        openEntry(-1);
                    }
                    return;
                case 1:
                    // Provider-list actions only record the selected code and reuse the
                    // single-argument handler.
                    if (index > -1) {
                        selectedIndex = index;
                    }
                    onCommand(command);
                    return;
                case 2:
                    if (index > -1) {
                        selectedIndex = index;
                    }
                    // In the enabled-provider list, the default popup command goes back to the
                    // provider list. Open marks a new account with index -1 and opens the chosen
                    // provider with mode 2 and its title.
                    if (command == ItemScreen.defaultPopupCommand) {
                        switchState((short)1);
                    } else if (command == openCommand) {
                        int selected = selectedIndex;
                        ItemScreen.setDefaultMode((short)2);
                        ItemScreen.setTitle(AccountManager.getProviderValue(selected + "", -1));
                        AccountManager.setCurrentAccountIndex(-1);
                        AccountManager.selectProvider(AccountManager.getProviderCode(selected), false);
                        showScreen(selected);
                    }
            }
        }
    }

    public final void onItemSelected(BaseItem item) {
    }

    public final boolean isActive() {
        // Always returns false, whatever the state.
        return false;
    }

    static {
        // No state is deferred at class load time.
        pendingState = (short)-1;
        lock = new Object();
    }

    public final void returnToMain() {
        // Rebuilds only when the account list is the current menu. Other states are left as they
        // are.
        if (currentMenu == mainMenu)
            switchState((short)0);
    }
}
