package emailapp.display;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import emailapp.cache.BrandingCache;
import emailapp.cache.BrandingFetcher;
import emailapp.cache.CdsStore;
import emailapp.cache.DownloadStore;
import emailapp.cache.ResourceCache;
import emailapp.cache.ResourceManager;
import emailapp.compose.AccountSetupScreen;
import emailapp.compose.ComposeScreen;
import emailapp.compose.ComposeScreen2;
import emailapp.compose.ContactEmailLinker;
import emailapp.compose.MailListScreen;
import emailapp.compose.MailScreen;
import emailapp.compose.MailboxScreen;
import emailapp.compose.MessageEditor;
import emailapp.compose.OptionsScreen;
import emailapp.compose.TextInputScreen;
import emailapp.listener.AbstractMidletApp;
import emailapp.message.BaseMessage;
import emailapp.prefs.Account2;
import emailapp.prefs.AccountManager;
import emailapp.prefs.MailDetails;
import emailapp.prefs.MailEntry;
import emailapp.protocol.ParamTable;
import emailapp.sync.Attachment;
import emailapp.sync.MailboxSync;
import emailapp.sync.SyncRequest;
import emailapp.transfer.ResultCallback;
import emailapp.ui.BaseItem;
import emailapp.ui.BaseScreen;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;
import emailapp.ui.ScreenManager;
import emailapp.util.EmailUtils;

/**
 * The application controller: builds every screen for the request codes passed to dispatch and
 * carries the navigation state between them. The mailbox session itself lives in screen.
 */
public final class MainController extends AbstractMidletApp implements ItemCommandHandler, ResultCallback {

    public static MainController instance2;
    public static String statusText;
    public static Command aboutCommand;

    /** The mailbox controller; it holds the current MailboxSync. */
    public MailboxController screen;
    public BrandingFetcher settingsHelper;
    public boolean reconnectPending = false;
    public Command syncCommand;
    public Command abortCommand;
    public boolean waiting = false;
    public int setupMode = 0;
    public int position = 0;

    private MailboxScreen home;
    private MailListScreen listScreen;
    private MailboxSync listSync;
    private ComposeScreen compose;
    private MessageEditor editor;
    private boolean composeKept = false;
    private MailScreen messageScreen;
    private ItemScreen messageView;
    private Object quickTextModel;
    private String recentSymbols = "";
    private BaseScreen currentScreen;
    private BaseScreen lastScreen;
    private int state = 0;
    private int previousState = 0;
    private int accountIndex = -1;
    private boolean showingMain = false;
    private boolean previousMain = false;
    private boolean resourcesLoaded = false;
    /** Cancels the request behind a wait screen of this controller. */
    private Command cancelCommand;
    private FormItem notificationItem;
    private FormItem progressItem;

    // Rotation driven by AutoAdvanceTask.
    private ItemScreen activeForm;
    private BaseScreen activeScreen;
    private String[][] keyTable;
    private int keyIndex = 0;
    private Timer refreshTimer;

    public MainController(Display display, MIDlet midlet, boolean start) {
        this.display = display;
        this.controller = AccountManager.getSession();
        instance2 = this;
        ResourceManager.initialize();
        Font plain = EmailUtils.getDefaultFont();
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        ItemScreen.setFonts(plain, plain, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                bold, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), bold,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL), plain, plain);
        ItemScreen.initColors();
        ItemScreen.initSoftkeyBar(true);
        ItemScreen.initSoftkeyBarAlt(true);
        this.screen = new MailboxController(this);
        this.settingsHelper = new BrandingFetcher(this);
        this.cancelCommand = newCancelCommand();
    }

    // -------------------------------------------------------------------------
    // Life cycle
    // -------------------------------------------------------------------------

    public int getStatus() {
        return this.state;
    }

    /** The phone contacts are read into the address cache in the background. */
    public int onStart() {
        this.showingMain = true;
        new Thread(new ContactEmailLinker()).start();
        return 0;
    }

    /** Runs once on the main thread: the temp attachment cache is checked. */
    public int onEnd() {
        EmailUtils.verifyCache();
        return 0;
    }

    public int onDestroy() {
        clearTimer(true);
        MailboxSync sync = this.screen.getCurrentForm();
        if (sync != null) {
            sync.stop(true);
        }
        AccountManager.saveIfDirty();
        ScreenManager.shutdown();
        return 0;
    }

    /** Idle timeout in milliseconds. */
    public long getTimeout() {
        return 300000L;
    }

    /** The backlight follows the user's activity; the screen is redrawn when the user is back. */
    public void setIdle(boolean idle) {
        setBacklight(!idle);
        if (!idle && this.currentScreen != null) {
            this.currentScreen.repaint2();
        }
    }

    /** A symbol picked in the symbol table moves to the end of the recent ones (their first row). */
    public void onChar(char c) {
        touchActivity();
        this.recentSymbols = normalizeSuffix(this.recentSymbols, c);
    }

    public String getTitle() {
        return this.recentSymbols;
    }

    /** Closes the pager popup: the screen shown before it comes back. */
    public void onClose() {
        if (this.lastScreen != null) {
            showScreen(this.lastScreen);
        }
    }

    /**
     * The caches and skin resources need the environment column, which AccountManager.initialize
     * sets in start2, so they are made before the first screen.
     */
    private void loadResources() {
        if (this.resourcesLoaded) {
            return;
        }
        this.resourcesLoaded = true;
        // A new SIM is recorded in the global settings.
        if (!this.controller.checkImsi()) {
            AccountManager.saveIfDirty();
        }
        // Without a SIM the network ids are empty. A failed download is retried after an hour
        // (kept between a minute and a day); a good one is checked again after the configured
        // interval.
        String mnc = textOf(this.controller.getMnc());
        BrandingCache.instance = new BrandingCache(AccountManager.valueForEnvironment(AccountManager.cdsUrls),
                AccountManager.storeKey, mnc, 3600000L, AccountManager.getGlobalInt((short) 25), 60000L, 86400000L);
        // The transfer queue is made now and handed to the branding cache for its first check.
        getDataStore();
        ResourceCache.instance = new ResourceCache(new CdsStore(this.controller.getStorageDir(), false),
                AccountManager.storeKey, textOf(this.controller.imsi), mnc, textOf(this.controller.getMcc()));
        AccountManager.loadResources();
        applyServerConfig();
    }

    /** The server settings of the branding bundle (config.xml, cached or built in) go to the global settings. */
    private static void applyServerConfig() {
        byte[] data = ResourceCache.instance.loadBytes("/email/data/config.xml");
        if (data != null && data.length > 0) {
            AccountManager.applyServerConfig(DownloadStore.parseDataSet(new String(data)));
            AccountManager.saveIfDirty();
        }
    }

    private static String textOf(String s) {
        return s == null ? "" : s;
    }

    // -------------------------------------------------------------------------
    // Screens
    // -------------------------------------------------------------------------

    public void showScreen(BaseScreen s) {
        if (s != this.currentScreen) {
            this.lastScreen = this.currentScreen;
        }
        this.currentScreen = s;
        ScreenManager.setCurrent(s);
    }

    /** An information box; OK returns to the current request. */
    public void showAlert(String text) {
        showScreen(MailScreen.createDataDetails(1114674, text, this, getParams()));
    }

    public int dispatch(Object[] request) {
        loadResources();
        if (request == null) {
            return -1;
        }
        short code = ((Short) request[0]).shortValue();
        short previousCode = this.params == null ? 0 : ((Short) this.params[0]).shortValue();
        // 4107 reopens the view it was given, so the current params stay.
        if (code != 4107) {
            this.params = request;
        }
        if (code != 4112) {
            this.showingMain = false;
        }
        if (code < 4097 || code > 4101) {
            if (code != 4120) {
                this.composeKept = false;
            }
        }
        MailboxSync sync = this.screen.getCurrentForm();
        switch (code) {
            case 4096:
            case 4103:
                if (request.length > 1 && request[1] instanceof String && !"".equals(request[1])) {
                    statusText = (String) request[1];
                }
                return showMailList(sync, request.length > 2 && request[2] instanceof Boolean
                        && ((Boolean) request[2]).booleanValue());
            case 4097:
            case 4098:
            case 4099:
            case 4100:
            case 4101:
                return openCompose(request, sync, (short) (code - 4097));
            case 4102:
                return openMessage(sync, ((Short) request[1]).shortValue(), previousCode == 4096 || previousCode == 4103);
            case 4105:
                openAccountOrEdit(((Integer) request[1]).intValue(), null);
                return 0;
            case 4106:
                if (sync == null) {
                    showHome();
                    return 0;
                }
                refreshFolder(sync);
                return 0;
            case 4107: {
                // The attachment is in the cache under request[2]: a save copies it to the phone's files,
                // an open hands a file that is no image to the phone; the view it was asked from comes back.
                String key = (String) request[2];
                Display savedOn = null;
                String saved = null;
                String failure = null;
                if (this.saving != null && key.equals(this.saving.path)) {
                    savedOn = this.savingTo;
                    saved = EmailUtils.resolvePhotoPath((short) 0, this.saving.getFolder());
                    try {
                        EmailUtils.writeFile(saved, EmailUtils.readEntry(key), true);
                    } catch (Exception e) {
                        saved = null;
                        failure = e.toString();
                    }
                    this.saving = null;
                } else if (!EmailUtils.isValidImage(key)) {
                    openUrl(EmailUtils.getCachedPath(key), 0);
                }
                int shown = request[1] == null ? 0 : dispatch((Object[]) request[1]);
                if (savedOn != null && saved != null) {
                    savedOn.setCurrent(new Alert(ResourceManager.getMessage(363), saved, null, AlertType.CONFIRMATION),
                            savedOn.getCurrent());
                }
                if (savedOn != null && failure != null) {
                    savedOn.setCurrent(new Alert(null, failure, null, AlertType.ERROR), savedOn.getCurrent());
                }
                return shown;
            }
            case 4109:
                new OptionsScreen(this, makeSimpleRequest(null), true, ResourceManager.getMessage(54)).show();
                return 0;
            case 4115:
                new OptionsScreen(this, request[1], false, ResourceManager.getMessage(54)).show();
                return 0;
            case 4118:
                navigateTo(((Short) request[1]).shortValue());
                return 0;
            case 4119:
                showHelpForm();
                return 0;
            case 4120:
                this.quickTextModel = request;
                new MailScreen(this).showAccounts(request, true);
                return 0;
            case 4112:
            default:
                // Home is built afresh: the account list, or the provider list without accounts.
                this.showingMain = true;
                if (this.home != null) {
                    AccountManager.removeListener(this.home);
                }
                this.home = new MailboxScreen(this);
                return 0;
        }
    }

    /** Shows the message list of the current folder; a refresh first syncs the folder. */
    private int showMailList(MailboxSync sync, boolean refresh) {
        if (sync == null) {
            showHome();
            return -1;
        }
        if (this.listScreen == null || this.listSync != sync) {
            this.listScreen = new MailListScreen(sync, this);
            this.listSync = sync;
        }
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        if (folder != null && !folder.remote) {
            // A local folder (Drafts) is read from its store, never fetched.
            folder.getDetails().load(true);
        } else if (refresh || folder == null || folder.getDetails() == null || !folder.getDetails().isLoaded()
                || folder.getDetails().pageRequest != 0) {
            refreshFolder(sync);
            return 0;
        }
        this.listScreen.setStateAndShow((short) 0, folder);
        this.listScreen.showScreen();
        return 0;
    }

    private int openCompose(Object[] request, MailboxSync sync, short mode) {
        if (sync == null) {
            showHome();
            return -1;
        }
        if (this.compose != null && this.composeKept) {
            this.compose.setScreenState((short) 0);
            return 0;
        }
        Account2 folder = null;
        String messageId = null;
        if (mode == 4) {
            folder = sync.getLastDraft();
        } else if (mode != 0) {
            folder = sync.getFolderIndex().getCurrentFolder();
        }
        if (folder != null && mode != 0) {
            MailDetails details = folder.getDetails();
            messageId = details.getMessageId(details.getSelectedIndex());
            // From the message view the open message is answered.
            Object[] back = (Object[]) request[3];
            if (back != null && ((Short) back[0]).shortValue() == 4102 && this.messageScreen != null) {
                messageId = this.messageScreen.getEntryId();
            }
        }
        this.compose = new ComposeScreen2(request, folder, messageId, mode,
                ResourceManager.getMessage(ResourceManager.COMPOSE_TITLE), sync, this,
                AccountManager.isCurrentAccountFlagged());
        this.composeKept = true;
        this.compose.setScreenState((short) 0);
        return 0;
    }

    /** Offset 0 opens the selected message; 1 and -1 load the next or previous part of its body. */
    private int openMessage(MailboxSync sync, short offset, boolean fromList) {
        if (sync == null) {
            showHome();
            return -1;
        }
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        if (folder == null) {
            return showMailList(sync, false);
        }
        MailDetails details = folder.getDetails();
        if (offset == 0 || this.messageScreen == null) {
            // From the list the selected row opens; the message view moves position itself.
            if (fromList) {
                details.setPosition(details.getSelectedIndex());
            }
            String id = details.getMessageId(details.position);
            if (id == null) {
                return showMailList(sync, details.pageRequest != 0);
            }
            this.messageScreen = new MailScreen(this);
            this.messageView = this.messageScreen.buildMessageScreen(id, null, null, sync, false, details);
            int row = details.findIndex(id);
            if (details.bodies[row] != null && details.partOffsets[row] == 0) {
                showMessage(sync, false);
                return 0;
            }
        }
        this.screen.fetchBody(sync, folder, this.messageScreen.getEntryId(), offset);
        this.messageScreen.showStatus(ResourceManager.getMessage(509), this.messageView, false, false);
        // The message view's own handler cancels the load with this command.
        this.abortCommand = newCancelCommand();
        this.messageView.addCommand(this.abortCommand);
        return 0;
    }

    /** The message whose body arrived is shown; with more, the rest can be loaded. */
    public void showMessage(MailboxSync sync, boolean more) {
        if (this.messageScreen == null || this.messageView == null) {
            return;
        }
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        MailDetails details = folder.getDetails();
        String id = this.messageScreen.getEntryId();
        // The view is built again, without the status of the load.
        this.messageView = this.messageScreen.buildMessageScreen(id, null, null, sync, false, details);
        int row = details.findIndex(id);
        String body = row < 0 || details.bodies[row] == null ? "" : details.bodies[row];
        Vector parts = new Vector();
        parts.addElement(body);
        // The body may be one part of a longer text: where it starts and whether it reaches the end.
        int start = row < 0 ? 0 : details.partOffsets[row];
        int total = row < 0 ? 0 : details.totalSizes[row];
        boolean complete = row < 0 || start + details.partSizes[row] >= total;
        this.messageScreen.fillBody(start == 0, 0, parts, complete && !more, total, 0, 0, this.messageView);
        showScreen(this.messageView);
    }

    /** Home; after a branding download (BrandingFetcher) its settings are applied first. */
    public void showHome() {
        applyServerConfig();
        dispatch(makeOpRequestB());
    }

    /** The new-mail indicator (the newmail icon) painted over the compose header. */
    public FormItem getNotificationItem() {
        if (this.notificationItem == null) {
            this.notificationItem = FormItem.newImageItem(new ItemScreen(this), 0x111200, "", true);
        }
        return this.notificationItem;
    }

    /**
     * A wait screen: icon, the text (as a gauge that deliver moves, when asked) and an animated
     * progress bar; the abort command cancels the running request.
     */
    public void showProgress(String text, int icon, boolean center, boolean header, boolean animate,
                             boolean withGauge, boolean fullScreen, boolean cancelable) {
        ItemScreen wait = new ItemScreen(this, false);
        wait.setCenterFlag(true);
        wait.setFullScreen(fullScreen);
        if (icon >= 0) {
            wait.appendItem(FormItem.newImageItem(wait, icon, "", true));
        }
        if (withGauge) {
            this.progressItem = FormItem.newGauge(wait, (short) 0, text);
            wait.appendItem(this.progressItem);
        } else {
            wait.addItems(FormItem.splitPieces(wait, text, false, true, -1, false, 0, false), true);
        }
        if (animate) {
            attachProgress(wait, text, null);
        }
        if (cancelable) {
            wait.setDefaultCommand(this.cancelCommand);
        }
        showScreen(wait);
    }

    /** Adds the animated progress bar to a screen, after item when one is given. */
    public void attachProgress(ItemScreen target, String text, FormItem item) {
        FormItem bar = FormItem.newAnimation(target, 1123072, 8, -1, -1, 100, true, null, 0, false);
        if (item != null) {
            target.insertItemAfter(bar, item);
        } else {
            target.appendItem(bar);
        }
    }

    /** ResultCallback: the percentage of the running request moves the gauge. */
    public void deliver(String label, int percent, BaseMessage payload, Object tag, boolean first) {
        FormItem item = this.progressItem;
        if (item != null) {
            item.setProgress((short) percent, label);
        }
    }

    /** Info text with the support contact; its done command dispatches next. */
    public void showDialogWith(Object[] next, String title, String text) {
        new MailScreen(this).showContactInfo(next, title, text);
    }

    /** The about screen's OK returns to the screen it was opened from, also after the build info. */
    public void showHelpForm() {
        ItemScreen about = MailScreen.createAboutScreen(this, false);
        about.setData(this.currentScreen);
        showScreen(about);
    }

    /** The provider list, for the first account. */
    public void showNoAccountForm() {
        this.reconnectPending = false;
        this.showingMain = true;
        this.home.showFolders();
    }

    /** The first provider pick shows the help page once; its done command returns home. */
    public void showPageOrOpen() {
        AccountManager.setGlobalInt((short) 35, 0);
        AccountManager.saveIfDirty();
        showDialogWith(makeOpRequestB(), ResourceManager.getMessage(270), ResourceManager.getMessage(265));
    }

    /** Exit: with exit set the application ends, otherwise only the work stops. */
    public void applyFlags(boolean exit, boolean keepRunning) {
        AccountManager.saveIfDirty();
        this.screen.showWait(exit, keepRunning);
    }

    public void setPreviousMain() {
        this.previousMain = this.showingMain;
    }

    public boolean isShowingMain() {
        return this.previousMain;
    }

    public void prepareScreenChange() {
        this.showingMain = false;
        clearTimer(true);
    }

    // -------------------------------------------------------------------------
    // Accounts
    // -------------------------------------------------------------------------

    /** -1 edits the current account; with no current account code is a provider, else an account. */
    public void openAccountOrEdit(int code, Object data) {
        int current = AccountManager.getCurrentAccountIndex();
        if (code == -1) {
            editAccountAt(current, data);
        } else if (current < 0) {
            openNewAccount(code, "", data);
        } else {
            AccountManager.setCurrentAccountIndex(code);
            this.screen.login(code, null, ResourceManager.getMessage(ResourceManager.CONNECTING), false, data);
        }
    }

    /** The sign-in form for a new account of a provider. */
    void openNewAccount(int provider, String address, Object data) {
        this.editor = new MessageEditor(provider,
                AccountManager.createProviderIcon((short) provider, ScreenManager.getWidth3()), address, "", null,
                AccountManager.getDefaultDomain((short) provider), true, false, false,
                AccountManager.isProviderEnabled(provider), -1, data, null, this, false, false);
        this.editor.showForm();
    }

    private void editAccountAt(int index, Object data) {
        String[] acct = AccountManager.getAccount(index);
        if (acct == null) {
            showHome();
            return;
        }
        int provider = AccountManager.parseIntOr(acct[0], -1);
        this.screen.setRowData(acct, index);
        this.editor = new MessageEditor(provider, AccountManager.getProviderIcon(acct, ScreenManager.getWidth3()),
                acct[5], AccountManager.decryptPassword(acct), null, acct[17], "1".equals(acct[7]), false, false,
                AccountManager.isProviderEnabled(provider), index, data, null, this, false, false);
        this.editor.showForm();
    }

    /** Providers set up by hand open the server wizard on a session of their own. */
    public void openScreenFor(int code, boolean edit) {
        this.screen.openSetup(code);
        new AccountSetupScreen("", this).show();
    }

    /** The account was removed (its column 19 "off"): back to the account list. */
    public void showDialog(String key, String url, String extra, int provider, boolean blocked,
                           String address, String name, String option) {
        showHome();
    }

    /** The account was removed: back to the account list. */
    public void openAccountOrEdit2(String key, String url, String extra, int provider, boolean blocked,
                                   String address, String name, String option) {
        showHome();
    }

    /** Stores the edited account and signs in with it. */
    public void saveAccount(int recordId, String name, String address2, String address, String domain,
                            String password, boolean savePassword, Object extra, int provider,
                            boolean verify, boolean connect, String displayName, String sourceName,
                            String sourceId, String extraInfo) {
        String[] row = recordId >= 0 ? AccountManager.getAccount(recordId) : null;
        // The address keeps its own domain when it has one (as MessageEditor.getAddress does).
        String email = address + (domain == null || address.indexOf('@') != -1 ? "" : domain);
        int index = AccountManager.addAccount(provider, email, address, password, savePassword,
                row != null ? row[9] : email, address2 != null ? address2 : (row != null ? row[12] : ""),
                recordId, row != null ? row[10] : (EmailUtils.isEmpty(sourceId) ? email : sourceId),
                row != null ? row[19] : "all", row != null ? row[20] : "");
        if (index < 0) {
            showHome();
            return;
        }
        // An edited account keeps its own settings; addAccount starts from the provider's.
        for (int field = 13; row != null && field < row.length; field++) {
            if (field != 17 && field != 19 && field != 20) {
                AccountManager.setAccountField(index, field, row[field], false);
            }
        }
        AccountManager.setAccountField(index, 17, domain == null ? "" : domain, false);
        if (name != null) {
            AccountManager.setAccountField(index, 27, name, false);
        } else if (!EmailUtils.isEmpty(displayName)) {
            AccountManager.setAccountField(index, 27, displayName, false);
        }
        AccountManager.saveAccount(index);
        AccountManager.setCurrentAccountIndex(index);
        if (connect) {
            this.screen.login(index, password, ResourceManager.getMessage(ResourceManager.CONNECTING), verify, extra);
        } else {
            showHome();
        }
    }

    public void closeAccountEditor() {
        this.editor = null;
        showHome();
    }

    public void reloadAccount(int accountId, boolean reset) {
        int index = AccountManager.getCurrentAccountIndex();
        if (reset && index >= 0) {
            AccountManager.setAccountField(index, 15, "", true);
        }
        this.screen.login(index, null, ResourceManager.getMessage(ResourceManager.CONNECTING), false, null);
    }

    public void showProviderHelp() {
        openUrl(AccountManager.getProviderField(AccountManager.getSavedProviderIndexOrDefault(), (short) 9), 0);
    }

    /** Another domain makes the account form a changed one. */
    public void onDomainSelected() {
        if (this.editor != null) {
            this.editor.changed = true;
        }
    }

    /** The address typed in the wizard is the status line. */
    public void setFooterText(String text) {
        statusText = text;
    }

    /** Leaving the manual wizard without saving drops the setup session. */
    public void sendMessageText(Object text, Object extra) {
        this.screen.releaseForm();
    }

    /** Records a controller state; 258 leaves the wizard for home. */
    public void navigateTo(short newState) {
        this.previousState = this.state;
        this.state = newState;
        if (newState == 258) {
            showHome();
        }
    }

    public int getState() {
        return this.state;
    }

    public int getPreviousState() {
        return this.previousState;
    }

    public int getAccountIndex() {
        return this.accountIndex;
    }

    public void setAccountIndex(int index) {
        this.accountIndex = index;
    }

    /** The service prompt: the stored account of the brand (account field 3) opens as on the account list. */
    public void connect(int brand, boolean edit) {
        int index = AccountManager.findAccountIndexByKey((short) 3, String.valueOf(brand));
        AccountManager.setCurrentAccountIndex(index);
        openAccountOrEdit(index, null);
    }

    /** The service's account is made on its creation page; then the sign-in form of its provider (brand 9). */
    public void startSetup() {
        this.setupMode = 1;
        openUrl(AccountManager.getGlobalString((short) 37), 0);
        int provider = 0;
        while (provider < 32 && AccountManager.getProviderCode(provider) != 9) {
            provider++;
        }
        AccountManager.setCurrentAccountIndex(-1);
        openAccountOrEdit(provider, null);
    }

    public void cancelSetup() {
        this.setupMode = 0;
        showHome();
    }

    // -------------------------------------------------------------------------
    // Mail list and messages
    // -------------------------------------------------------------------------

    public void setListScreen(MailListScreen list) {
        this.listScreen = list;
    }

    public void startSync(Object mailbox, String text) {
        MailboxSync sync = (MailboxSync) mailbox;
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        showListStatus(text);
        this.screen.fetch(true, 0, folder, folder.getName(), "", "", text);
    }

    public void refreshFolder(Object mailbox) {
        MailboxSync sync = (MailboxSync) mailbox;
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        String text = ResourceManager.getMessage(508);
        if (this.listScreen != null && folder != null) {
            showListStatus(text);
        } else {
            showProgress(text, -1, true, false, false, true, false, true);
        }
        this.screen.fetch(false, 0, folder, folder == null ? null : folder.getName(), "", "", text);
    }

    /** The list's status screen while its folder loads; the list's handler cancels with syncCommand. */
    private void showListStatus(String text) {
        if (this.listScreen != null) {
            ItemScreen status = this.listScreen.showStatus(text, true, false);
            this.syncCommand = newCancelCommand();
            status.addCommand(this.syncCommand);
        }
    }

    private static Command newCancelCommand() {
        return new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), Command.CANCEL, 1);
    }

    public void loadMore(Object mailbox) {
        MailboxSync sync = (MailboxSync) mailbox;
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        String text = ResourceManager.getMessage(509);
        showListStatus(text);
        this.screen.fetch(false, 1, folder, folder.getName(), "", "", text);
    }

    /** Deletes the selected message (single) or the marked ones on the server. */
    public void deleteMessages(boolean single, boolean fromView) {
        this.screen.applyToSelection(6, single, null);
        if (fromView) {
            dispatch(makeSimpleRequest(null));
        }
    }

    /** Drops the marked local messages (drafts) from the folder. */
    public void removeMessages(Object mailbox, Object unused, boolean refresh) {
        this.screen.removeLocal((MailboxSync) mailbox);
        if (refresh) {
            dispatch(makeSimpleRequest(null));
        }
    }

    public void moveSelectedTo(Account2 target) {
        this.screen.moveSelection(target, null);
        dispatch(makeSimpleRequest(null));
    }

    public void markAsRead() {
        this.screen.applyToSelection(11, true, Boolean.TRUE);
        dispatch(makeSimpleRequest(null));
    }

    public void markAsUnread() {
        this.screen.applyToSelection(11, true, Boolean.FALSE);
        dispatch(makeSimpleRequest(null));
    }

    /** The list's "Home" (Go to accounts). */
    public void showOptions() {
        showHome();
    }

    public void prepareViewScreen() {
        this.showingMain = false;
    }

    public void prepareFolderScreen() {
        this.showingMain = false;
    }

    public void showAccountInfo(String title, int icon) {
        showDialogWith(makeSimpleRequest(null), title, AccountManager.getAccountField(AccountManager.getCurrentAccountIndex(), 4));
    }

    /** Move from the message view: the list in its move mode with the open message marked. */
    public void showMove() {
        MailboxSync sync = this.screen.getCurrentForm();
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        MailDetails details = folder.getDetails();
        int row = details.findIndex(this.messageScreen.getEntryId());
        if (row > -1) {
            details.setMarked(row, true);
            details.setSelectedIndex(row);
        }
        if (this.listScreen == null || this.listSync != sync) {
            this.listScreen = new MailListScreen(sync, this);
            this.listSync = sync;
        }
        this.listScreen.setStateAndShow((short) 8, folder);
        this.listScreen.showScreen();
    }

    /** The open message goes to the folder picked in the message view's quick list. */
    public void openItem(Account2 target) {
        this.screen.moveSelection(target, this.messageScreen == null ? null : this.messageScreen.getEntryId());
        dispatch(makeSimpleRequest(null));
    }

    /** The request an attachment download returns to (4107 dispatches it again). */
    public void setReturnData(Object[] data) {
        this.params = data;
    }

    /** The attachment being saved and the display that tells where it went. */
    private MailEntry saving;
    private Display savingTo;

    /** Downloads an attachment into the attachment cache; once stored, 4107 shows it. */
    public void openAttachment(MailEntry entry) {
        if (entry == null) {
            return;
        }
        this.saving = null;
        MailboxSync sync = this.screen.getCurrentForm();
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        this.screen.requestAttachment(sync.getName(), null, false, folder.getDetails(), entry, 0);
    }

    /** The same download; once stored, 4107 copies it to the phone's files and says where on target. */
    public void saveAttachment(MailEntry entry, Display target) {
        if (entry == null) {
            return;
        }
        this.saving = entry;
        this.savingTo = target;
        MailboxSync sync = this.screen.getCurrentForm();
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        this.screen.requestAttachment(sync.getName(), null, true, folder.getDetails(), entry, 0);
    }

    /** The new-mail notification (all or off): kept in account field 19 and set in the server's profile. */
    public void saveSync(boolean all) {
        String mode = ParamTable.SETTING_MODE_NAMES[all ? 0 : 1];
        AccountManager.setAccountField(AccountManager.getCurrentAccountIndex(), 19, mode, true);
        SyncRequest sync = (SyncRequest) this.screen.getCurrentForm();
        Attachment replace = Attachment.newProfileReplace(null, sync.listFolders(), null, null, null, 0);
        replace.paramTable.modeValues[0] = mode;
        sync.send(new Attachment[]{replace}, new Short((short) 15), this);
    }

    /** A marked message has been read on the server once its view is open. */
    public boolean markRead(MailboxSync sync) {
        return this.messageScreen != null && this.messageView == this.currentScreen;
    }

    /** The drafts changed: a list on screen is shown again. */
    public void showEmptyState(String a, String b, String c, int count, boolean flag, String d, String e, String f) {
        if (this.listScreen != null && this.currentScreen == this.listScreen.getScreen()) {
            dispatch(makeSimpleRequest(null));
        }
    }

    /** About once a second: a folder sync the list asked for (syncRequested) is started. */
    public void onPoll() {
        MailboxSync sync = this.screen.getCurrentForm();
        if (sync == null || !sync.syncRequested || sync.getFolderIndex() == null) {
            return;
        }
        sync.syncRequested = false;
        Account2 folder = sync.getFolderIndex().getCurrentFolder();
        if (folder == null) {
            return;
        }
        if (folder.remote) {
            this.screen.fetch(false, 0, folder, folder.name, "", "", statusText);
        } else {
            folder.getDetails().load(true);
            dispatch(makeSimpleRequest(null));
        }
    }

    // -------------------------------------------------------------------------
    // Compose
    // -------------------------------------------------------------------------

    /** Back from a picker or sub-screen to the screen that belongs to context. */
    public void handleCommand(Object context) {
        if (context instanceof Object[]) {
            dispatch((Object[]) context);
        } else if (this.compose != null && this.composeKept) {
            this.compose.setScreenState((short) 0);
        } else if (context instanceof MailboxSync) {
            dispatch(makeSimpleRequest(null));
        } else if (this.home != null) {
            this.showingMain = true;
            this.home.resume();
        } else {
            showHome();
        }
    }

    /** Back to the compose form, adding any addresses picked. */
    public void openFolder(String[] values, boolean asText) {
        if (this.compose == null) {
            dispatch(makeSimpleRequest(null));
            return;
        }
        if (values != null) {
            this.compose.appendAddresses(values, asText, true);
        }
        this.compose.setScreenState((short) 0);
    }

    public void keepState() {
        this.composeKept = true;
    }

    /** The quick-text list for the compose form. */
    public void composeReply(Object sync) {
        if (sync != null) {
            this.quickTextModel = sync;
        }
        new MailScreen(this).showAccounts(this.quickTextModel, false);
    }

    /** The quick-text list in manage mode. */
    public void requestAttachment() {
        new MailScreen(this).showAccounts(this.quickTextModel, true);
    }

    public void refreshAccounts(Object unused) {
        new MailScreen(this).showAccounts(this.quickTextModel, false);
    }

    public void editAccount(boolean multi, String text) {
        String[] values = AccountManager.getQuickTextValues();
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(text)) {
                index = i;
                break;
            }
        }
        new TextInputScreen(this, values, index, (short) (multi ? 1 : 0)).show();
    }

    public String saveDraft(String[] to, String subject, String body, String[] paths, String[] cc, String[] bcc,
                            Object sync, boolean update, int type, String[] draftValues, String[] origTo,
                            String[] origCc, boolean editor, boolean outbox) {
        // Slot 0 is the draft's own id, or for an unsaved reply or forward the original's, which
        // the compose screen reads back as the original when the draft is sent.
        String id = draftValues != null && draftValues.length > 0 ? draftValues[0] : null;
        String[] header = new String[]{AccountManager.getAccountField(AccountManager.getCurrentAccountIndex(), 9),
                EmailUtils.joinStrings(to, ',', true), EmailUtils.joinStrings(cc, ',', true),
                EmailUtils.joinStrings(bcc, ',', true), subject, AccountManager.getCurrentDateString(),
                String.valueOf(body == null ? 0 : body.length()), String.valueOf(type)};
        MailboxSync session = this.screen.getCurrentForm();
        // The session's worker writes the row only once the columns below are set.
        synchronized (session) {
            id = this.screen.insertMessage(id, to, subject, body == null ? "" : body, paths, cc, bcc, type, header,
                    origTo, origCc, update, editor);
            MailDetails details = session.getLastDraft() == null ? null : session.getLastDraft().getDetails();
            int row = details == null ? -1 : details.findIndex(id);
            // What the compose screen reads back: the kind, the sender, the reply address and the two choices.
            if (row > -1 && draftValues != null && draftValues.length == 8) {
                details.typeCodes[row] = type;
                details.recipients[row] = draftValues[2];
                details.folders[row] = draftValues[4];
                details.readStates[row] = AccountManager.parseIntOr(draftValues[6], 0);
                details.answeredFlags[row] = draftValues[7];
            }
        }
        return id;
    }

    /** A new message (Send). */
    public void sendMessageNow(String[] to, String subject, String body, String[] paths, String[] cc, String[] bcc,
                               String draftId, boolean receipt) {
        this.screen.sendMessage((short) 5, to, cc, bcc, subject, body, paths, null, null, draftId, receipt);
        afterSend();
    }

    /** A reply (Reply). */
    public void sendNewMessage(String[] to, String[] cc, String[] bcc, String subject, String body, String[] paths,
                               String sender, String origId, String draftId, String origBody, boolean receipt) {
        this.screen.sendMessage((short) 4, to, cc, bcc, subject, body, paths, sender, origId, draftId, receipt);
        afterSend();
    }

    /** A reply to all (ReplyAll). */
    public void queueMessage(String[] to, String[] cc, String[] bcc, String subject, String body, String[] paths,
                             String sender, String origId, String draftId, String origBody, boolean receipt) {
        this.screen.sendMessage((short) 12, to, cc, bcc, subject, body, paths, sender, origId, draftId, receipt);
        afterSend();
    }

    /** A forward (Forward). */
    public void sendReplyMessage(String[] to, String[] cc, String[] bcc, String subject, String body, String sender,
                                 String origId, String[] paths, String draftId, String origBody, boolean receipt) {
        this.screen.sendMessage((short) 0, to, cc, bcc, subject, body, paths, sender, origId, draftId, receipt);
        afterSend();
    }

    private void afterSend() {
        this.compose = null;
        this.composeKept = false;
        dispatch(makeSimpleRequest(ResourceManager.getMessage(503)));
    }

    // -------------------------------------------------------------------------
    // ItemCommandHandler: dialogs built with this controller as their handler
    // -------------------------------------------------------------------------

    public void onCommand(Command command, BaseItem item, ItemScreen source) {
        if (command == this.cancelCommand) {
            MailboxSync sync = this.screen.getCurrentForm();
            if (sync != null) {
                sync.stop(false);
            }
            showHome();
            return;
        }
        if (command == aboutCommand || command == MailScreen.keypadCommand) {
            showScreen(MailScreen.createBuildInfoScreen(this, false));
            return;
        }
        if (command == ItemScreen.quitCommand) {
            applyFlags(true, false);
            return;
        }
        Object data = source == null ? null : source.getData();
        if (data instanceof Object[]) {
            dispatch((Object[]) data);
        } else if (data instanceof ItemScreen) {
            showScreen((ItemScreen) data);
        } else if (this.lastScreen != null && this.lastScreen != source) {
            showScreen(this.lastScreen);
        } else {
            showHome();
        }
    }

    public Command[] commandsFor(BaseItem item, ItemScreen screen) {
        return new Command[0];
    }

    public void onItemSelected(BaseItem item) {
    }

    public boolean isActive() {
        return false;
    }

    // -------------------------------------------------------------------------
    // Rotation timer (AutoAdvanceTask)
    // -------------------------------------------------------------------------

    /** Cancels the rotation timer; with reset the form it drives is let go too. */
    public void clearTimer(boolean reset) {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        if (reset) {
            this.activeForm = null;
        }
    }

    /** Shows the next rotating entry as the active form's title. */
    void updateAddress(String text) {
        if (this.activeForm != null) {
            ItemScreen.setTitle(text);
        }
    }

    static ItemScreen getActiveForm(MainController owner) {
        return owner.activeForm;
    }

    static int getKeyIndex(MainController owner) {
        return owner.keyIndex;
    }

    static void setRotationIndex(MainController owner, int index) {
        owner.keyIndex = index;
    }

    static String[][] getKeyTable(MainController owner) {
        return owner.keyTable;
    }

    static int alwaysZero(MainController owner) {
        return 0;
    }

    static BaseScreen getActiveScreen(MainController owner) {
        return owner.activeScreen;
    }

    static Timer getRefreshTimer(MainController owner) {
        return owner.refreshTimer;
    }

    static void clearRefreshTimer(MainController owner, Timer timer) {
        owner.refreshTimer = timer;
    }

    // -------------------------------------------------------------------------
    // Transfers
    // -------------------------------------------------------------------------

    /** The progress label of an upload: the file name of its path. */
    public static String cookieFor(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
