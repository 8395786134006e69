/*
 * Builds and drives the message list for the folder selected in the mailbox index. setStateAndShow
 * rebuilds an ItemScreen with a folder header, optional paging rows above and below, and one row
 * per loaded message, then createCommands sets up the commands for the current state. The short
 * state field decides which commands commandsFor offers for the focused row and how onCommand
 * routes a command: list mode (0), the load and delete prompts (1–3), the pop-up pick list (6) and
 * the two marking modes (7, 8). Row data comes from the folder's MailDetails arrays, indexed by
 * each row's numeric label. Actions are handed to the MainController or dispatched as requests
 * through AbstractMidletApp.
 */
package emailapp.compose;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Lists the messages of the current folder, with paging rows above and below
 * the list, and the select modes used to delete or move several messages.
 */
public final class MailListScreen implements emailapp.ui.ItemCommandHandler {

	// column layout of a row with a single icon
	static private final int[] shortLayoutCodes = {47, 50};
	// column layout of a row that also shows the mark icon
	static private final int[] longLayoutCodes = {38, 50};

	/**
	 * The screen on show. rebuildScreen replaces it, and showConfirm replaces it with a dialog, so
	 * items kept from an earlier build belong to a screen that is no longer shown.
	 */
	private emailapp.ui.ItemScreen screen = null;
	/**
	 * The folder whose messages are listed. rebuildScreen sets it only when given a non-null
	 * entry, and almost every command branch reads it without a null check.
	 */
	private emailapp.prefs.Account2 currentEntry=null;
	/**
	 * Details of currentEntry, assigned in setStateAndShow after load(true). Row labels index its
	 * parallel arrays (subjects, dates, marked, readStates and so on), so the label is the key
	 * between a row and its message.
	 */
	private emailapp.prefs.MailDetails mailDetails=null;
	/*
	 * 0 list, 1 account load prompt, 2 delete prompt, 3 delete-selected prompt,
	 * 6 pick list, 7 multi-select, 8 select for moving.
	 */
	private short state = 0;
	/**
	 * Copied from getPagingFlags on each rebuild with rows. They decide whether the previous and
	 * next paging items are built, and whether acceptCommand and declineCommand load another page.
	 */
	private boolean hasFirst, hasLast;

	private String title = null;
	private Object app = null;
	private emailapp.display.MainController navigator = null;
	/**
	 * Message rows in screen order. A row's position here is what setSelectedIndexHelper and the
	 * up and down keys use. Its label holds the details index, and the two differ when the folder
	 * is ordered.
	 */
	private java.util.Vector entries = null;

	/**
	 * Paging items are compared by identity in commandsFor and onCommand to pick their commands.
	 * clearItems drops only pageUpItem and pageDownItem; the other paging fields are overwritten
	 * on the next rebuild.
	 */
	private emailapp.ui.BaseItem pageUpItem = null;
	private emailapp.ui.BaseItem pageDownItem = null;
	private emailapp.ui.BaseItem firstPageItem = null;
	private emailapp.ui.BaseItem lastPageItem = null;
	private emailapp.ui.BaseItem prevPageItem = null;
	private emailapp.ui.BaseItem nextPageItem = null;
	/**
	 * Separators around the upper paging row. topSeparator and bottomSeparator do the same for the
	 * lower row, and commandsFor repaints pageSeparatorLeft or bottomSeparator together with a
	 * focused paging item.
	 */
	private emailapp.ui.BaseItem pageSeparatorLeft = null;
	private emailapp.ui.BaseItem pageSeparatorRight = null;
	private emailapp.ui.BaseItem topSeparator = null;
	private emailapp.ui.BaseItem bottomSeparator = null;
	private emailapp.ui.FormItem headerField;
	private emailapp.ui.ItemScreen infoScreen;
	private emailapp.ui.ItemScreen detailScreen;
	private emailapp.ui.FormItem statusField;
	private emailapp.ui.FormItem titleField;
	/**
	 * The default font with bold added. createItemRow applies it to rows whose read state is 0 or
	 * 2.
	 */
	private javax.microedition.lcdui.Font font;
	/**
	 * Only the creation of loadMoreCommand in createCommands depends on this flag.
	 */
	private boolean showReply = true;

	/** Targets offered in the pick list when moving the selected messages. */
	private java.util.Vector folderChoices;
	/** Accounts offered in the account pick list. */
	private java.util.Vector accounts;
	private javax.microedition.lcdui.Command hideDetailsCommand, detailsCommand;
	private javax.microedition.lcdui.Command openCommand, backCommand;
	/**
	 * Stays -1 until the first back command is built with createMenuCommand. Its priority is then
	 * reused for later back commands, which are built directly as Command.ITEM. reset sets it back
	 * to -1.
	 */
	private int commandPriority = -1;
	private javax.microedition.lcdui.Command deleteCommand, deselectCommand;
	private javax.microedition.lcdui.Command aboutCommand;
	private javax.microedition.lcdui.Command moveCommand;
	private javax.microedition.lcdui.Command doneCommand, checkCommand;
	private javax.microedition.lcdui.Command uncheckCommand, selectCommand;
	private javax.microedition.lcdui.Command closeCommand;
	private javax.microedition.lcdui.Command forwardCommand, replyCommand;
	private javax.microedition.lcdui.Command prevMessageCommand, nextMessageCommand;
	private javax.microedition.lcdui.Command viewCommand;
	private javax.microedition.lcdui.Command loadMoreCommand;
	private javax.microedition.lcdui.Command sendCommand;
	private javax.microedition.lcdui.Command editCommand;
	private javax.microedition.lcdui.Command refreshCommand;
	private javax.microedition.lcdui.Command optionsCommand;
	private javax.microedition.lcdui.Command acceptCommand, declineCommand;
	private javax.microedition.lcdui.Command confirmCommand;
	private javax.microedition.lcdui.Command upCommand, downCommand, saveCommand;
	private javax.microedition.lcdui.Command settingsCommand;
	private javax.microedition.lcdui.Command helpCommand;
	private javax.microedition.lcdui.Command folderCommand;

	/**
	 * Makes the bold font and reads the current account row for an optional title, then starts
	 * with an empty entries vector. vals[0] must parse as an int provider id, or Integer.parseInt
	 * throws NumberFormatException.
	 */
	public MailListScreen(Object app, emailapp.display.MainController navigator) {
        this.app = app;
        this.navigator = navigator;
        font = emailapp.ui.ItemScreen.defaultFont;
        // ORing in STYLE_BOLD keeps any italic or underline style of the default font and adds
        // bold, at the same face and size.
        int f = font.getStyle(); // bold variant of the default font
		f |= javax.microedition.lcdui.Font.STYLE_BOLD;
		font= javax.microedition.lcdui.Font.getFont(
			font.getFace(), f, font.getSize());

        String[] vals;
        // When the current account has no row, title stays null and showReply keeps its initial
        // value.
        if ((vals= emailapp.prefs.AccountManager.getAccount(emailapp.prefs.AccountManager.getCurrentAccountIndex())) != null) {
			int id = Integer.parseInt(vals[0]);
            String name = emailapp.prefs.AccountManager.getProviderField(id, (short) 9);
			// A provider name of zero or one character leaves title as null.
			if (name.length()>1) title = name;
			showReply = true;
        }
		if (entries != null) {
			entries.removeAllElements();
            entries = null;
		}
		// The vector starts empty, so clearItems and setStateAndShow can use it before any rows
		// exist.
		entries = new java.util.Vector();
	}

	/**
	 * Constructor.
	 */
	public MailListScreen(Object app, emailapp.display.MainController navigator, short entryState){
        // Lets a caller create the controller already in a prompt or select state. setStateAndShow
        // overwrites the state on the next show.
        this(app, navigator);
        state = entryState;
	}

	public final short getState() {
		return state;
	}
    public final emailapp.ui.ItemScreen getScreen() {
		return screen;
	}
	/**
	 * States 7 and 8 both show the mark column and offer check and uncheck for rows.
	 */
	public final boolean isSelectMode() {
		return ((state == 7) || (state == 8));
	}
	/**
	 * Clean up members so that they may be GC'd.
	 */
	public final void reset() {
		infoScreen = null;
		detailScreen = null;
		statusField = null;
		titleField = null;
		if (screen != null) {
			screen.clearListener();
			screen.clearCommands(false);
			screen.clearItems();
		}
		screen = null;

		currentEntry = null;
		mailDetails = null;
		title = null;
		app = null;
		entries = null;

		pageUpItem = null;
		pageDownItem = null;
		headerField = null;
		font = null;
		hideDetailsCommand =detailsCommand =openCommand =backCommand = null;
		commandPriority = -1;
		deleteCommand =deselectCommand =aboutCommand =moveCommand =
		doneCommand =checkCommand =uncheckCommand =selectCommand =
		closeCommand = null;
		viewCommand =loadMoreCommand =sendCommand =
		editCommand =refreshCommand =settingsCommand =
		helpCommand =folderCommand = null;
		forwardCommand =replyCommand =prevMessageCommand =nextMessageCommand = null;
		optionsCommand = null;
		saveCommand = null;
	}

	/**
	 * Creates a fresh ItemScreen with this object as handler, auto-align off and the scrollbar on
	 * side 1, after clearing the old screen's commands and items. With a null entry it stops there
	 * and leaves currentEntry unchanged.
	 */
	private void rebuildScreen(emailapp.prefs.Account2 eachEntry) {
		if (screen != null) {
			screen.clearCommands(false);
			screen.clearItems();
		}
		infoScreen = null;
		detailScreen = null;
		statusField = null;
		titleField = null;
		screen = null;
		screen = new emailapp.ui.ItemScreen(this);
		screen.setAutoAlign(false);
		screen.setScrollbarSide((short) 1);
		if (eachEntry==null) return;
		// clearItems starts a new entries vector and drops the two paging fields, so rows from the
		// previous build aren't mixed with the new ones.
		clearItems();
        currentEntry = eachEntry;

		// restore the position kept by the controller
		if (navigator.getAccountIndex() != -1) {
			screen.initialIndex = navigator.getAccountIndex();
            navigator.setAccountIndex(-1);
        }
	}

	/* Switches to the named account and shows its status message. */
	private void showMailStatus(String accountID) {
		emailapp.prefs.Account accountList = ((emailapp.sync.MailboxSync)app).getFolderIndex();
		int ix = accountList.indexOfName(accountID);
		// Must run before shiftIndex, because statusText should hold the name selected before the
		// switch.
		emailapp.display.MainController.statusText = accountList.nameAt(accountList.getSelectedIndex());
		accountList.shiftIndex(ix - accountList.getSelectedIndex());
		String name = accountList.getNames()[(short)accountList.getSelectedIndex()];
        emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeSimpleRequest(emailapp.cache.ResourceManager.getFormattedMessage(
                503, new String[] {name})));
	}

    /**
     * Shows the given screen and flushes repaints so the pop-up is drawn over it. It then switches
     * to state 6 and stores the previous state in the pop-up's data as an Integer. onCommand reads
     * that value back to tell a move target (mode 8) from an account pick.
     */
    private void openChoices(emailapp.ui.ItemScreen choicesScreen, java.util.Vector choices) {
			navigator.syncCommand = null;
			emailapp.listener.AbstractMidletApp.instance.showScreen(choicesScreen);
			emailapp.ui.ScreenManager.flushRepaints();
			short mode = state;
            state = 6;
			emailapp.ui.ItemScreen pickScreen = MailScreen.createPopupList(this, choicesScreen, choices);
			pickScreen.setData(new Integer(mode));
    }

	/** Enter single-select mode. */
	private synchronized void enterSingleSelect(int focusIndex) {
        mailDetails.extended = true;
        emailapp.prefs.Account2 eachEntry = currentEntry;
        currentEntry.getDetails().getCount();
        setStateAndShow((short) 8, eachEntry);
        showScreen();
	}

	/** Enter multi-select mode. */
	private synchronized void enterMultiSelect(int focusIndex) {
        mailDetails.extended = true;
        emailapp.prefs.Account2 eachEntry = currentEntry;
        currentEntry.getDetails().getCount();
        setStateAndShow((short) 7, eachEntry);
        showScreen();
	}

    /**
     * Shows the message list of the given folder.
     */
    public final synchronized void openMessage(emailapp.prefs.Account2 eachEntry, int loadCount, int topIndex) {
        setStateAndShow((short) 0, eachEntry);
    }

	/**
	 * Switches to the given state and rebuilds the list of the folder.
	 * @param eachEntry
	 */
	public final synchronized void setStateAndShow(short newState, emailapp.prefs.Account2 eachEntry) {
        state = newState;

		rebuildScreen(eachEntry);
		// The count is read before load(true) and clamped after it, so no more rows are built than
		// are loaded. For example, 20 before loading and 15 after gives 15 rows.
		int loadCount = eachEntry.getDetails().getCount();
		int topIndex = eachEntry.getDetails().anchorIndex;
		MailListScreen target = this;
		target.mailDetails = target.currentEntry.getDetails();
		target.mailDetails.load(true);
		if (loadCount > target.mailDetails.getCount()) {
			loadCount = target.mailDetails.getCount();
		}

		emailapp.prefs.Account accountList = ((emailapp.sync.MailboxSync)target.app).getFolderIndex();
		int ix = accountList.getSelectedIndex();
		String[] vals = accountList.getNames();

        // The header shows the folder index's selected name in label mode 2. It is made
        // unfocusable and disabled so focus moves straight to the first paging item or row.
        emailapp.ui.BaseItem header = emailapp.ui.FormItem.newLabelInMode(target.screen, vals[ix], 2);
    	header.focusable = false;
    	header.setEnabled(false);
    	target.screen.appendItem(header);

		// Empty folder: only the header, the text of message 326 and a back command on key '1'.
		// There are no paging rows or message rows and no focus is set, but createCommands still
		// runs below.
		if (loadCount < 1) {
			target.screen.appendItem(emailapp.ui.FormItem.createPiece(target.screen,
				emailapp.cache.ResourceManager.getMessage(326), false, false));
			// Removes the old key mapping first, so key '1' doesn't stay bound to the back command
			// of an earlier build.
			if(target.backCommand != null){
				target.screen.removeKeyMapping(target.backCommand);
			}
            target.backCommand = target.screen.addCommand(target.screen.createCommand(
					emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.BACK_LABEL),
					emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.BACK_LONG_LABEL)), 0);
			target.screen.mapKey(target.backCommand, '1');
		} else {
			if(target.backCommand != null) {
				target.screen.removeKeyMapping(target.backCommand);
			}
            target.screen.removeCommand(target.backCommand);
			// The first build with rows makes a menu back command and records its priority, and
			// later builds reuse that priority. In this branch the back command is not added to
			// the screen; it reaches the user through commandsFor and key '1'.
			if (target.commandPriority < 0) {
				target.backCommand = target.screen.createMenuCommand(
					emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.BACK_LABEL),
					emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.BACK_LONG_LABEL));
	            target.commandPriority = target.backCommand.getPriority();
			} else {
				target.backCommand = new javax.microedition.lcdui.Command(
					emailapp.cache.ResourceManager.getMessage(
					emailapp.cache.ResourceManager.BACK_LABEL),
					emailapp.cache.ResourceManager.getMessage(
					emailapp.cache.ResourceManager.BACK_LONG_LABEL),
					javax.microedition.lcdui.Command.ITEM, target.commandPriority);
			}
			target.screen.mapKey(target.backCommand, '1');

            // The marking modes show an instruction text above the rows: message 317 for
            // multi-select and 318 for move-select.
            if (target.state == 7) {
            	target.addInfoText(emailapp.cache.ResourceManager.getMessage(317));
            }
            if (target.state == 8) {
    			target.addInfoText(emailapp.cache.ResourceManager.getMessage(318));
            }

			// flags[0] gates the items that load an earlier page and flags[1] the items that load
			// a later page.
			boolean[] flags = target.mailDetails.getPagingFlags();
			target.hasFirst = flags[0];
			target.hasLast  = flags[1];
			// paging row above the messages
	        if (target.state != 7 && target.state != 8) {
				int pages = 0;
				emailapp.ui.BaseItem lastPager = null;
	    	    if (target.currentEntry.getPageCount() > 1) {
	    			target.firstPageItem = emailapp.ui.FormItem.newFocusImageItem(target.screen,
	    				1121380, 1121381, true);
	    			((emailapp.ui.FormItem)target.firstPageItem).setHorizontalAlign(4);
	    			target.firstPageItem.setExpandable(false);
	    			target.firstPageItem.focusable = true;
				    target.screen.appendItem(target.firstPageItem);
					lastPager = target.firstPageItem;
					pages++;
	    	    }
            	if (target.currentEntry.getPageCount() > 0) {
                    if (target.hasFirst) {
                        target.pageUpItem = emailapp.ui.FormItem.newFocusImageItem(target.screen,
            				1121378, 1121379, true);
            			((emailapp.ui.FormItem)target.pageUpItem).setHorizontalAlign(4);
            			target.pageUpItem.setExpandable(false);
            			target.pageUpItem.focusable = true;
        			    target.screen.appendItem(target.pageUpItem);
        				pages++;
        				if (lastPager == null) lastPager= target.pageUpItem;
                    }
                    if (target.currentEntry.getPageIndex() < emailapp.prefs.Account2.getMaxPages() && target.hasLast) {
                        target.pageDownItem = emailapp.ui.FormItem.newFocusImageItem(target.screen,
            				1121376, 1121377, true);
            			((emailapp.ui.FormItem)target.pageDownItem).setHorizontalAlign(4);
            			target.pageDownItem.setExpandable(false);
            			target.pageDownItem.focusable = true;
        			    target.screen.appendItem(target.pageDownItem);
        				pages++;
        				if (lastPager == null) lastPager= target.pageDownItem;
                    }
                }
			    // lastPager holds the first item appended to the row. The block width is half the
			    // screen width left after the paging items. For example, getWidth3() of 240 with
			    // three 20-pixel icons gives (240-60)/2 = 90. Both inserts are anchored on
			    // lastPager.
			    if (lastPager != null) {
			        target.pageSeparatorLeft =  emailapp.ui.FormItem.newSpacer(target.screen, 2, true);
				    target.screen.insertItemAfter(target.pageSeparatorLeft, lastPager);
        			int avg = emailapp.util.EmailUtils.getIcon(1121376).getWidth();
        			avg = ((emailapp.ui.ScreenManager.getWidth3()) - pages * avg) /2;
	        	    emailapp.ui.FormItem spacerField = emailapp.ui.FormItem.newBlock(target.screen,
	        		0, avg, true);
        			spacerField.setExpandable(false);
        			target.screen.insertItemAfter(spacerField, lastPager);
				    target.pageSeparatorRight =  emailapp.ui.FormItem.newSpacer(target.screen, 2, true);
				    target.screen.appendItem(target.pageSeparatorRight);
			    }
	        }
			// enter the rows of the visible list
			if (eachEntry.ordered) {
                for (int x = loadCount-1; x >= 0; x--) {
                    // createItemRow appends the row to the screen itself, so the rows land between
                    // the upper and lower paging rows in the order they are built.
                    target.entries.addElement(target.createItemRow(x));
                }
                if (eachEntry.flipped) {
                    eachEntry.flipped = false;
                    topIndex = 0;
                } else {
                    topIndex = loadCount-1 - topIndex;
                }
			} else {
                // Unordered folders keep position equal to the details index, so topIndex is used
                // unchanged.
                for (int x = 0; x < loadCount; x++) {
                    target.entries.addElement(target.createItemRow(x));
                }
			}

			// paging row below the messages
			if (target.state != 7 && target.state != 8) {
				int pages = 0;
				emailapp.ui.BaseItem lastPager = null;
	    	    if (target.currentEntry.getPageCount() > 1) {
	            	target.lastPageItem = emailapp.ui.FormItem.newFocusImageItem(target.screen,
	        			1121380, 1121381, true);
	    			((emailapp.ui.FormItem)target.lastPageItem).setHorizontalAlign(4);
	    			target.lastPageItem.setExpandable(false);
	    			target.lastPageItem.focusable = true;
				    target.screen.appendItem(target.lastPageItem);
					pages++;
					lastPager = target.lastPageItem;
	    	    }
            	if (target.currentEntry.getPageCount() > 0 && target.hasFirst) {
                    target.prevPageItem = emailapp.ui.FormItem.newFocusImageItem(target.screen,
                		1121378, 1121379, true);
                	((emailapp.ui.FormItem)target.prevPageItem).setHorizontalAlign(4);
                	target.prevPageItem.setExpandable(false);
                	target.prevPageItem.focusable = true;
    			    target.screen.appendItem(target.prevPageItem);
    				pages++;
    				if (lastPager == null) lastPager= target.prevPageItem;
                }
                if (target.currentEntry.getPageIndex() < emailapp.prefs.Account2.getMaxPages() && target.hasLast) {
                    target.nextPageItem = emailapp.ui.FormItem.newFocusImageItem(target.screen,
        				1121376, 1121377, true);
            		((emailapp.ui.FormItem)target.nextPageItem).setHorizontalAlign(4);
            		target.nextPageItem.setExpandable(false);
            		target.nextPageItem.focusable = true;
        		    target.screen.appendItem(target.nextPageItem);
        			pages++;
        			if (lastPager == null) lastPager= target.nextPageItem;
                }

			    if (lastPager != null) {
			        target.topSeparator =  emailapp.ui.FormItem.newSpacer(target.screen, 2, true);
				    target.screen.insertItemAfter(target.topSeparator, lastPager);
        			int avg = emailapp.util.EmailUtils.getIcon(1121376).getWidth();
        			avg = ((emailapp.ui.ScreenManager.getWidth3()) - pages * avg) /2;
	        	    emailapp.ui.FormItem spacerField = emailapp.ui.FormItem.newBlock(target.screen,
        			0, avg, true);
        			spacerField.setExpandable(false);
        			target.screen.insertItemAfter(spacerField, lastPager);
			        target.bottomSeparator =  emailapp.ui.FormItem.newSpacer(target.screen, 2, true);
				    target.screen.appendItem(target.bottomSeparator);
			    }
			}
            // Runs after every item is appended. An anchor outside 0..entries.size()-1 leaves
            // focus where the screen puts it.
            target.setSelectedIndexHelper(topIndex);
		}
		// Runs for both the empty and the filled list, so the commands always match the new state.
		createCommands();
	}

	/** Adds a wrapped, non-focusable text block. */
	private void addInfoText(String text) {
		emailapp.ui.BaseItem[] items = emailapp.ui.FormItem.splitPieces(screen, text, false, true,
			emailapp.ui.ItemScreen.colorSlot23, false, 0, false);
		for (int i = 0; i < items.length; i++) {
			items[i].focusable = false;
			items[i].setEnabled(false);
		}
		screen.addItems(items, true);
	}

	/** Rebuilds the list if the given folder is the one shown in list mode. */
	public final void refresh(emailapp.prefs.Account2 folder) {
		if (currentEntry.id.equals(folder.id) && state == 0) {
			openMessage(folder, folder.getDetails().getCount(), folder.getDetails().anchorIndex);
			showScreen();
		}
	}

	/**
	 * Account field 34 works as a one-shot flag. While it is "1", showing the list instead shows a
	 * dialog with message 296 and resets the field to "0", so the next call shows the list itself.
	 */
	public final void showScreen() {
		if (emailapp.prefs.AccountManager.getAccountField(emailapp.prefs.AccountManager.getCurrentAccountIndex(), 34).equals("1")) {
			emailapp.ui.ItemScreen dialog = MailScreen.createDataDetails(1114674,
				emailapp.cache.ResourceManager.getMessage(296), navigator,
				emailapp.listener.AbstractMidletApp.makeSimpleRequest(null));
			navigator.showScreen(dialog);
			emailapp.prefs.AccountManager.setAccountField(emailapp.prefs.AccountManager.getCurrentAccountIndex(), 34, "0", false);
			return;
		}
		emailapp.listener.AbstractMidletApp.instance.showScreen(screen);
	}

	/**
	 * Remote folders other than type 3 show the sender. Other folders show recipients by
	 * recipientMode. Mode 1 uses recipientText only when provider 1 is selected. Mode 2 joins
	 * recipientText with every non-empty to and cc address, so "Team", to [a,b] and cc [c] give
	 * "Team;a;b;c". Any other mode joins the to names and addresses. An empty result falls back to
	 * the sender.
	 */
	private String getAddressText(int i) {
		String s;
		if (currentEntry.remote && currentEntry.type != 3) {
			s = getDisplayAddress(i);
		} else {
			String text = "";
			if (mailDetails.recipientMode[i] == 1 && emailapp.prefs.AccountManager.getSelectedProvider() == 1) {
				text = mailDetails.recipientText[i];
			} else if (mailDetails.recipientMode[i] == 2) {
				StringBuffer buffer = new StringBuffer();
				Vector[] lists = {mailDetails.toAddresses[i], mailDetails.ccAddresses[i]};
				for (int k = 0; k < 2; k++) {
					Vector list;
					if ((list = lists[k]) != null) {
						for (int n = 0; n < list.size(); n++) {
							String address;
							if (!emailapp.util.EmailUtils.isEmpty(address = (String) list.elementAt(n))) {
								if (buffer.length() > 0) {
									buffer.append(';');
								}
								buffer.append(address);
							}
						}
					}
				}
				if (!emailapp.util.EmailUtils.isEmpty(mailDetails.recipientText[i])) {
					text = mailDetails.recipientText[i];
				}
				if (buffer.length() > 0) {
					text = text.length() > 0 ? text + ';' + buffer.toString() : buffer.toString();
				}
			} else {
				text = emailapp.prefs.AccountManager.joinNonEmpty(mailDetails.toNames[i], mailDetails.toAddresses[i]);
			}
			if (emailapp.util.EmailUtils.isEmpty(text)) {
				text = getDisplayAddress(i);
			}
			s = text;
		}
		return s;
	}

	/**
	 * Uses the sender's name, or the address when the name is empty.
	 */
	private String getDisplayAddress(int i) {
		return emailapp.util.EmailUtils.isEmpty(mailDetails.fromNames[i]) ? mailDetails.fromAddresses[i] : mailDetails.fromNames[i];
	}

	/** Text of a row's first or second line; the preference decides which line holds the address. */
	private String getLineText(boolean firstLine, int i) {
		// Global setting 1 equal to 0 puts the address first and the subject second. Any other
		// value swaps them.
		if (emailapp.prefs.AccountManager.getGlobalInt((short) 1) == 0) {
			if (firstLine) {
				return getAddressText(i);
			}
			return mailDetails.subjects[i];
		}
		if (firstLine) {
			return mailDetails.subjects[i];
		}
		return getAddressText(i);
	}

	/**
	 * Builds one message row, appends it to the screen and returns it for entries. The icon count
	 * is 1, or 2 with the mark column. styles has two more slots than icons for the two text
	 * columns: {2,3,3} normally, {2,2,3,3} when extended. The label holds the details index as a
	 * decimal string, which commandsFor and setSelectedIndexHelper parse back.
	 */
	private emailapp.ui.FormItem createItemRow(int i) {
		int iconCount = 1;
		if (mailDetails.extended) {
			iconCount++;
		}
		int[] icons = new int[iconCount];
		int[] styles = new int[iconCount + 2];
		int[] layout;
		if (mailDetails.extended) {
			icons[0] = mailDetails.marked[i] ? 1049283 : 1049284;
			// Read states 1 and 3 pick one icon pair and every other state picks the other; within
			// a pair the flagged flag chooses the icon.
			if (mailDetails.readStates[i] != 1 && mailDetails.readStates[i] != 3) {
				icons[1] = mailDetails.flagged[i] ? 1049286 : 1049281;
			} else {
				icons[1] = mailDetails.flagged[i] ? 1049285 : 1049280;
			}
			styles[0] = 2;
			styles[1] = 2;
			layout = longLayoutCodes;
			styles[2] = 3;
			styles[3] = 3;
		} else {
			if (mailDetails.readStates[i] != 1 && mailDetails.readStates[i] != 3) {
				icons[0] = mailDetails.flagged[i] ? 1049286 : 1049281;
			} else {
				icons[0] = mailDetails.flagged[i] ? 1049285 : 1049280;
			}
			styles[0] = 2;
			layout = shortLayoutCodes;
			styles[1] = 3;
			styles[2] = 3;
		}
		String text;
		// An empty first line is replaced by message 493 so the row never shows blank text. The
		// second column is the formatted date and time.
		if (emailapp.util.EmailUtils.isEmpty(text = getLineText(true, i))) {
			text = emailapp.cache.ResourceManager.getMessage(493);
		}
		String[] texts = {text, emailapp.prefs.AccountManager.formatDate(mailDetails.dates[i], mailDetails.times[i], true)};
		emailapp.ui.FormItem row = emailapp.ui.FormItem.newPercentList(screen, texts, icons, styles, false, false, (short) 4, layout);
		// Read states 0 and 2 are drawn in the bold font. This is a different split from the 1/3
		// test used for the icon.
		if (mailDetails.readStates[i] == 0 || mailDetails.readStates[i] == 2) {
			row.setLabelFont(font);
		}
		// With global setting 3 equal to 1 the second line is attached as the row's options text,
		// with the same message-493 fallback. Global flag 33 then decides whether the options
		// start out shown.
		if (emailapp.prefs.AccountManager.getGlobalInt((short) 3) == 1) {
			row.setHasOptions(true);
			String secondLine;
			if (emailapp.util.EmailUtils.isEmpty(secondLine = getLineText(false, i))) {
				secondLine = emailapp.cache.ResourceManager.getMessage(493);
			}
			short folderType = currentEntry.type;
			row.setOptions(new String[]{secondLine});
		}
		if (emailapp.prefs.AccountManager.isGlobalFlagSet((short) 33)) {
			row.setOptionsShown(true, false);
		}
		row.setLabel(Integer.toString(i));
		screen.appendItem(row);
		return row;
	}

	/**
	 * i is a position in entries, not a details index. The row is focused and marked changed, and
	 * its label is parsed back into a details index, which is selected only when it lies inside
	 * the details count. A label that doesn't parse selects nothing.
	 */
	private void setSelectedIndexHelper(int i) {
		if (i >= 0 && i < entries.size()) {
			emailapp.ui.BaseItem item = (emailapp.ui.BaseItem) entries.elementAt(i);
			screen.setFocusedItem(item);
			if (item instanceof emailapp.ui.FormItem) {
				((emailapp.ui.FormItem) item).setChanged(true);
			}
			int index = -1;
			try {
				if (item != null) {
					index = Integer.parseInt(item.getLabel());
				}
			} catch (NumberFormatException e) {
				// rows without a numeric key select nothing
			}
			if (index >= 0 && index < mailDetails.getCount()) {
				mailDetails.setSelectedIndex(index);
			}
			return;
		}
	}

	/**
	 * Removes the message rows and the two paging fields from the screen and starts a new entries
	 * vector. Separators and the other paging items are left to the screen rebuild.
	 */
	private synchronized void clearItems() {
		for (int i = 0; i < entries.size(); i++) {
			emailapp.ui.BaseItem item = (emailapp.ui.BaseItem) entries.elementAt(i);
			screen.removeItem(item);
		}
		entries = new java.util.Vector();
		if (pageUpItem != null) {
			screen.removeItem(pageUpItem);
			pageUpItem = null;
		}
		if (pageDownItem != null) {
			screen.removeItem(pageDownItem);
			pageDownItem = null;
		}
	}

	/**
	 * Called for the focused item; the result is the command list for that item, or null for none.
	 * An empty label gives index -1. A label that isn't numeric makes Integer.parseInt throw. In
	 * list and select modes the details selection follows the focused row, so later onCommand
	 * calls act on the row shown.
	 */
	public final Command[] commandsFor(emailapp.ui.BaseItem item, emailapp.ui.ItemScreen itemScreen) {
		if (state == 6) {
			return null;
		}
		String key;
		int index = emailapp.util.EmailUtils.isEmpty(key = item.getLabel()) ? -1 : Integer.parseInt(key);
		if (state == 0 || state == 7 || state == 8) {
			if (index < 0 && index >= mailDetails.getCount()) {
				mailDetails.setSelectedIndex(-1);
			} else {
				mailDetails.setSelectedIndex(index);
			}
		}
		// Marking modes offer only toggle and leave. The toggle is uncheck when the row is already
		// marked, otherwise check, followed by close (7) or done (8).
		if (state == 7) {
			Command command = index > -1 && mailDetails.marked[index] ? uncheckCommand : checkCommand;
			return new Command[]{command, closeCommand};
		}
		if (state == 8) {
			Command command = index > -1 && mailDetails.marked[index] ? uncheckCommand : checkCommand;
			return new Command[]{command, doneCommand};
		}
		if (state != 0) {
			return null;
		}
		Vector commands = new Vector();
		// Read-only folders get no open or per-message commands. Folder type -23 is also kept out
		// of the forward, options, reply and mark-read block.
		if (index > -1 && !currentEntry.readOnly) {
			commands.addElement(openCommand);
		}
		if (index > -1 && !currentEntry.readOnly && currentEntry.type != -23) {
			if (currentEntry.type != 3) {
				commands.addElement(forwardCommand);
			}
			if (currentEntry.type != -23 && currentEntry.type != 3) {
				commands.addElement(optionsCommand);
			}
			addSelectionCommands(index, commands);
			commands.addElement(backCommand);
			commands.addElement(replyCommand);
			// onCommand turns prevMessageCommand into markAsUnread and nextMessageCommand into
			// markAsRead, so a message with read state 1 is offered the unread action.
			if (mailDetails.readStates[index] == 1) {
				commands.addElement(prevMessageCommand);
			} else {
				commands.addElement(nextMessageCommand);
			}
		}
		// Paging items get their page command: next items get acceptCommand, previous items get
		// declineCommand, and the first and last items get confirmCommand.
		if (pageDownItem != item && nextPageItem != item) {
			if (pageUpItem != item && prevPageItem != item) {
				if (firstPageItem == item || lastPageItem == item) {
					commands.addElement(confirmCommand);
				}
			} else {
				commands.addElement(declineCommand);
			}
		} else {
			commands.addElement(acceptCommand);
		}
		// Repaints the focused paging item together with the separator of its row, so the row
		// redraws together when focus moves across it.
		if (item != pageUpItem && item != pageDownItem && firstPageItem != item) {
			if (item == prevPageItem || item == nextPageItem || lastPageItem == item) {
				screen.refreshItem(bottomSeparator, false);
				screen.refreshItem(item, false);
			}
		} else {
			screen.refreshItem(pageSeparatorLeft, false);
			screen.refreshItem(item, false);
		}
		// Save is offered for every non-paging item outside folder types -23 and 3.
		if (currentEntry.type != -23 && currentEntry.type != 3 && item != pageUpItem && item != pageDownItem
				&& item != firstPageItem && item != prevPageItem && item != nextPageItem && item != lastPageItem) {
			commands.addElement(saveCommand);
		}
		if (currentEntry.type != -23 && index > -1 && moveCommand != null) {
			commands.addElement(moveCommand);
		}
		addSelectionCommands(index, commands);
		commands.addElement(backCommand);
		// With global setting 3 equal to 0, a row with a valid index offers to show or hide its
		// details text, depending on whether its options are currently forced.
		if (emailapp.prefs.AccountManager.getGlobalInt((short) 3) == 0 && index > -1 && item instanceof emailapp.ui.FormItem) {
			if (((emailapp.ui.FormItem) item).isOptionsForced()) {
				commands.addElement(hideDetailsCommand);
			} else {
				commands.addElement(detailsCommand);
			}
		}
		Command[] result = new Command[commands.size()];
		commands.copyInto(result);
		return result;
	}

	/**
	 * Refreshes the details selection, then adds select and deselect for rows only. In onCommand
	 * select leads to the single-delete path and deselect enters multi-select.
	 */
	private void addSelectionCommands(int index, Vector commands) {
		mailDetails.updateSelection();
		if (index > -1) {
			commands.addElement(selectCommand);
			commands.addElement(deselectCommand);
		}
	}

	/**
	 * In list mode most commands are only created here and reach the user through commandsFor.
	 * send, loadMore, folder, view, about and edit are added to the screen with position
	 * arguments, and help or settings becomes the default command. Select modes get close or done
	 * plus check and uncheck instead.
	 */
	private void createCommands() {
		if (state != 7 && state != 8) {
			hideDetailsCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(434), emailapp.cache.ResourceManager.getMessage(345));
			detailsCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(450), emailapp.cache.ResourceManager.getMessage(361));
			openCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(465), emailapp.cache.ResourceManager.getMessage(377));
			if (currentEntry.type != 3) {
				forwardCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(479), emailapp.cache.ResourceManager.getMessage(390));
			}
			replyCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(455), emailapp.cache.ResourceManager.getMessage(366));
			prevMessageCommand = screen.createMenuCommand(
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.PREV_MESSAGE_LABEL),
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.PREV_MESSAGE_LONG_LABEL));
			nextMessageCommand = screen.createMenuCommand(
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.NEXT_MESSAGE_LABEL),
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.NEXT_MESSAGE_LONG_LABEL));
			accounts = ((emailapp.sync.MailboxSync) app).getFolderIndex().listEntries(true, false, false);
			// With exactly one account, the send command is labelled with that account's value,
			// and onCommand switches to it directly. With more, a generic label is used and a pick
			// list opens.
			String longLabel = accounts.size() == 1
				? ((String[]) accounts.elementAt(0))[emailapp.prefs.Account.VALUE_INDEX]
				: emailapp.cache.ResourceManager.getMessage(365);
			String label = accounts.size() == 1
				? ((String[]) accounts.elementAt(0))[emailapp.prefs.Account.VALUE_INDEX]
				: emailapp.cache.ResourceManager.getMessage(454);
			sendCommand = screen.addCommand(screen.createCommand(label, longLabel), 1);
			if (showReply) {
				loadMoreCommand = screen.addCommand(screen.createCommand(
					emailapp.cache.ResourceManager.getMessage(448), emailapp.cache.ResourceManager.getMessage(359)), 2);
			}
			folderCommand = screen.addCommand(screen.createCommand(
				emailapp.cache.ResourceManager.getMessage(114), emailapp.cache.ResourceManager.getMessage(113)), 3);
			viewCommand = screen.addCommand(screen.createCommand(
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.VIEW_LABEL),
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.VIEW_LONG_LABEL)), 6);
			aboutCommand = screen.addCommand(screen.createMenuCommand(
				emailapp.cache.ResourceManager.getMessage(458), emailapp.cache.ResourceManager.getMessage(369)));
			if (currentEntry.remote) {
				editCommand = screen.addCommand(screen.createCommand(
					emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.EDIT_LABEL),
					emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.EDIT_LONG_LABEL)), 8);
			}
			selectCommand = screen.createMenuCommand(
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.SELECT_LABEL),
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.SELECT_LONG_LABEL));
			deselectCommand = screen.createMenuCommand(
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.DESELECT_LABEL),
				emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.DESELECT_LONG_LABEL));
			// The move command exists only when there are quick target folders. commandsFor checks
			// it for null before offering it.
			folderChoices = MailScreen.getQuickItems(app);
			if (folderChoices.size() > 0) {
				moveCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(464), emailapp.cache.ResourceManager.getMessage(375));
			} else {
				moveCommand = null;
			}
			// These three commands share their labels. onCommand tells them apart by identity:
			// accept loads the next page, decline the previous page, and confirm reloads
			// incomplete details.
			acceptCommand = new Command(emailapp.cache.ResourceManager.getMessage(481), emailapp.cache.ResourceManager.getMessage(393), Command.ITEM, 0);
			declineCommand = new Command(emailapp.cache.ResourceManager.getMessage(481), emailapp.cache.ResourceManager.getMessage(393), Command.ITEM, 0);
			confirmCommand = new Command(emailapp.cache.ResourceManager.getMessage(481), emailapp.cache.ResourceManager.getMessage(393), Command.ITEM, 0);
			screen.mapKey(acceptCommand, '6', null, true);
			screen.mapKey(declineCommand, '4', null, true);
			// Keys '2' and '8' are bound to upCommand and downCommand. With rows present,
			// onCommand uses them to jump focus to the first or last entry.
			upCommand = new Command(emailapp.cache.ResourceManager.getMessage(484), emailapp.cache.ResourceManager.getMessage(396), Command.ITEM, 0);
			screen.mapKey(upCommand, '2', null, true);
			downCommand = new Command(emailapp.cache.ResourceManager.getMessage(484), emailapp.cache.ResourceManager.getMessage(396), Command.ITEM, 0);
			screen.mapKey(downCommand, '8', null, true);
			screen.mapKey(editCommand, '3');
			((emailapp.sync.MailboxSync) app).getFolderIndex().getSelectedIndex();
			// A folder not yet synced gets help as its default command. A synced one gets
			// settings.
			if (currentEntry != null && !currentEntry.synced) {
				helpCommand = screen.setDefaultCommand(screen.createCommand(
					emailapp.cache.ResourceManager.getMessage(459), emailapp.cache.ResourceManager.getMessage(370)));
			} else {
				settingsCommand = screen.setDefaultCommand(screen.createCommand(
					emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.SETTINGS_LABEL),
					emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.SETTINGS_LONG_LABEL)));
			}
			screen.removeNullCommands();
			optionsCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(474), emailapp.cache.ResourceManager.getMessage(385));
			if (currentEntry.remote) {
				screen.mapKey(optionsCommand, '*');
			}
			screen.mapKey(selectCommand, '9');
			screen.mapKey(deselectCommand, '|');
			screen.mapKey(forwardCommand, '0');
			screen.mapKey(replyCommand, '#');
			screen.mapKey(prevMessageCommand, '5');
			screen.mapKey(nextMessageCommand, '5');
			if (currentEntry.remote) {
				screen.mapKey(optionsCommand, '*');
			}
			saveCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(470), emailapp.cache.ResourceManager.getMessage(382));
			screen.mapKey(saveCommand, '|');
			return;
		}
		// Select modes: state 8 leaves through done (pick a target folder) and state 7 through
		// close (delete the marked messages). folderChoices is refreshed so done offers current
		// targets.
		if (state == 8) {
			doneCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(463), emailapp.cache.ResourceManager.getMessage(374));
		} else {
			closeCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(445), emailapp.cache.ResourceManager.getMessage(356));
		}
		checkCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(461), emailapp.cache.ResourceManager.getMessage(373));
		uncheckCommand = screen.createMenuCommand(emailapp.cache.ResourceManager.getMessage(485), emailapp.cache.ResourceManager.getMessage(397));
		screen.setDefaultCommand(emailapp.ui.ItemScreen.defaultPopupCommand);
		folderChoices = MailScreen.getQuickItems(app);
	}

	/**
	 * Routes a command by state first. State 1 handles the load prompt and then falls through.
	 * States 2 and 3 handle the delete prompts, and state 6 handles the pick list; both return.
	 * The remaining commands are matched by identity against the commands created in
	 * createCommands.
	 */
	public final void onCommand(javax.microedition.lcdui.Command command, emailapp.ui.BaseItem item, emailapp.ui.ItemScreen source) {
		// An empty synchronized block waits until any thread holding draftsLock releases it, then
		// continues without holding the lock.
		synchronized (emailapp.sync.MailboxSync.draftsLock) {}
		boolean hasRows = mailDetails != null && mailDetails.getCount() > 0;
		// Load prompt: OK marks the folder as requested and starts a sync titled with message 503,
		// and cancel clears the request. Any command other than OK continues into the general
		// handling below.
		if (state == 1) {
			emailapp.prefs.Account accountList = ((emailapp.sync.MailboxSync) app).getFolderIndex();
			emailapp.prefs.Account2 folder = accountList.getCurrentFolder();
			if (command == emailapp.ui.ItemScreen.okCommand) {
				String name = accountList.getNames()[(short) accountList.getSelectedIndex()];
				folder.loadRequested = true;
				navigator.startSync(app, emailapp.cache.ResourceManager.getFormattedMessage(503, new String[]{name}));
				return;
			}
			if (command == emailapp.ui.ItemScreen.cancelCommand) {
				folder.loadRequested = false;
			}
		} else {
			// Delete prompts: OK deletes. Remote folders use deleteMessages, whose first argument
			// is true for the single-message prompt. Local folders use removeMessages. Any other
			// answer goes back to multi-select from state 3, or to the list from state 2.
			if (state == 2 || state == 3) {
				if (command == emailapp.ui.ItemScreen.okCommand) {
					if (currentEntry.remote) {
						navigator.deleteMessages(state == 2, false);
						return;
					}
					navigator.removeMessages(app, null, true);
					return;
				}
				if (state == 3) {
					enterMultiSelect(currentEntry.getDetails().getSelectedIndex());
					return;
				}
				openMessage(currentEntry, currentEntry.getDetails().getCount(), currentEntry.getDetails().getSelectedIndex());
				showScreen();
				return;
			}
			// The pop-up's data holds the state saved by openChoices. In mode 8 the focused label
			// names the target folder for moving the marked messages, and the default pop-up
			// command returns to move-select. In other modes it names an account to switch to.
			if (state == 6) {
				short mode;
				if ((mode = ((Integer) source.getData()).shortValue()) == 8) {
					if (command == emailapp.ui.ItemScreen.viewCommand) {
						emailapp.prefs.Account accountList = ((emailapp.sync.MailboxSync) app).getFolderIndex();
						emailapp.prefs.Account2 folder = accountList.getFolder(source.getFocusedItem().getLabel());
						navigator.moveSelectedTo(folder);
						return;
					}
					if (command == emailapp.ui.ItemScreen.defaultPopupCommand) {
						enterSingleSelect(mailDetails.getSelectedIndex());
					}
					return;
				}
				if (command == emailapp.ui.ItemScreen.viewCommand) {
					emailapp.listener.AbstractMidletApp.instance.showScreen(screen);
					emailapp.ui.ScreenManager.flushRepaints();
					showMailStatus(source.getFocusedItem().getLabel());
					return;
				}
				if (command == emailapp.ui.ItemScreen.defaultPopupCommand) {
					emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeSimpleRequest(null));
				}
				return;
			}
		}
		// These two branches don't return, so control continues to the comparisons below.
		if (command == navigator.syncCommand) {
			navigator.screen.getCurrentForm().transport.cancelQueued();
		} else if (command == settingsCommand) {
			if (emailapp.prefs.AccountManager.getGlobalInt((short) 31) != 1) {
				MailScreen settingsScreen = new MailScreen(navigator);
				settingsScreen.showSyncOptions(navigator.screen.getCurrentForm());
			} else {
				emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeOpRequestD());
			}
		}
		if (command == helpCommand) {
			showMailStatus(emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.HELP_ACCOUNT_NAME));
			return;
		}
		if (command == loadMoreCommand) {
			navigator.loadMore(app);
			return;
		}
		// With one account the switch happens at once, using the account's key; otherwise the
		// account pick list opens over the current screen.
		if (command == sendCommand) {
			if (accounts.size() == 1) {
				showMailStatus(((String[]) accounts.elementAt(0))[emailapp.prefs.Account.KEY_INDEX]);
				return;
			}
			openChoices(source, accounts);
			return;
		}
		// The screen's view command on a paging item loads the next page (page-down or next item)
		// or the previous one (page-up or previous item), then dispatches a request with message
		// 509.
		if (command == emailapp.ui.ItemScreen.viewCommand && item != null) {
			if (item == pageDownItem || item == nextPageItem) {
				mailDetails.loadPage(true);
				emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeSimpleRequest(emailapp.cache.ResourceManager.getMessage(509)));
				return;
			}
			if (item == pageUpItem || item == prevPageItem) {
				mailDetails.loadPage(false);
				emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeSimpleRequest(emailapp.cache.ResourceManager.getMessage(509)));
				return;
			}
		} else {
			if (command == aboutCommand) {
				String text = emailapp.cache.ResourceManager.getMessage(268);
				navigator.showDialogWith(emailapp.listener.AbstractMidletApp.makeSimpleRequest(null), text, emailapp.cache.ResourceManager.getMessage(263));
				return;
			}
			// Key '6' and '4' only change page when rows exist and the matching paging flag is
			// set; otherwise nothing is loaded.
			if (command == acceptCommand && hasRows) {
				if (hasLast) {
					mailDetails.loadPage(true);
					emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeSimpleRequest(emailapp.cache.ResourceManager.getMessage(509)));
					return;
				}
			} else if (command == declineCommand && hasRows) {
				if (hasFirst) {
					mailDetails.loadPage(false);
					emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeSimpleRequest(emailapp.cache.ResourceManager.getMessage(509)));
					return;
				}
			} else {
				// Confirm reloads only incomplete details but always dispatches the message-509
				// request.
				if (command == confirmCommand && hasRows) {
					boolean complete;
					if (!(complete = mailDetails.isComplete())) {
						mailDetails.reload(false, true, false);
					}
					emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeSimpleRequest(emailapp.cache.ResourceManager.getMessage(509)));
					return;
				}
				// Everything except up or down with rows goes through this chain. Up and down with
				// rows jump to the first or last entry in the else branch below.
				if (command != upCommand && command != downCommand || !hasRows) {
					// Refreshing the inbox goes through the controller. Any other folder is
					// flagged as pending and not silent, then fetched with message 508. This
					// branch doesn't return.
					if (command == editCommand) {
						boolean isInbox = false;
						emailapp.prefs.Account accountList = ((emailapp.sync.MailboxSync) app).getFolderIndex();
						emailapp.prefs.Account2 inbox;
						if ((inbox = accountList.getInbox()) == currentEntry) {
							isInbox = true;
						}
						if (!isInbox) {
							accountList.getCurrentFolder().refreshPending = true;
							accountList.getCurrentFolder().refreshSilent = false;
							navigator.screen.fetch(false, 0, currentEntry, currentEntry.getName(), "", "", emailapp.cache.ResourceManager.getMessage(508));
						} else {
							navigator.refreshFolder(app);
						}
					}
					// A null command reloads the details and dispatches a request with message
					// 508.
					if (command == null) {
						mailDetails.reload(false, true, false);
						emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeSimpleRequest(emailapp.cache.ResourceManager.getMessage(508)));
						return;
					}
					// This is the screen's own view command, distinct from ItemScreen.viewCommand
					// handled above; it opens an OptionsScreen.
					if (command == viewCommand) {
						navigator.prepareViewScreen();
						OptionsScreen viewScreen = new OptionsScreen(navigator, app, true,
							emailapp.cache.ResourceManager.getMessage(emailapp.cache.ResourceManager.VIEW_LONG_LABEL));
						viewScreen.show();
						return;
					}
					if (command == folderCommand) {
						navigator.prepareFolderScreen();
						MailScreen mailScreen = new MailScreen(navigator);
						navigator.showScreen(mailScreen.createAccountOptionsScreen(mailScreen, app, true));
						return;
					}
					if (command == null) {
						navigator.showAccountInfo(title, 10);
						return;
					}
					if (command == backCommand) {
						emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeFullRequest(
							(short) 4097, null, emailapp.listener.AbstractMidletApp.makeSimpleRequest(null), false));
						return;
					}
					// The following commands act on the details selection last set by commandsFor
					// or setSelectedIndexHelper.
					if (mailDetails != null) {
						int selected = mailDetails.getSelectedIndex();
						// Remote folders turn the meta display off and dispatch short request 0.
						// Local folders dispatch full request 4101 with the app's parameters.
						if (command == openCommand) {
							if (currentEntry.remote) {
								MailScreen.setShowMeta(false);
								MailScreen.setShowSubMeta(false);
								emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeShortRequest(
									(short) 0, emailapp.listener.AbstractMidletApp.makeSimpleRequest(null)));
								return;
							}
							emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeFullRequest(
								(short) 4101, null, emailapp.listener.AbstractMidletApp.instance.getParams(), true));
							return;
						}
						// With global setting 2 equal to 1 the selected message is deleted at
						// once. Otherwise state 2 shows a confirmation using message 176.
						if (command == selectCommand && hasRows) {
							if (emailapp.prefs.AccountManager.getGlobalInt((short) 2) == 1) {
								if (currentEntry.remote) {
									navigator.deleteMessages(true, false);
									return;
								}
								navigator.removeMessages(app, null, true);
								return;
							}
							state = 2;
							showConfirm(emailapp.ui.ItemScreen.okCommand, emailapp.ui.ItemScreen.defaultPopupCommand,
								emailapp.cache.ResourceManager.getMessage(176), false);
							return;
						}
						// With nothing marked a notice with message 418 is shown. Otherwise either
						// a state-3 prompt appears (message 176 for one message, 175 for more,
						// formatted with the count) or, with global setting 2 equal to 1, the
						// marked messages are deleted at once.
						if (command == closeCommand) {
							int count;
							if ((count = mailDetails.getMarkedCount()) == 0) {
								emailapp.ui.ItemScreen dialog = MailScreen.createReturnDetails(1114672,
									emailapp.cache.ResourceManager.getMessage(418), navigator, screen);
								navigator.showScreen(dialog);
								return;
							}
							if (emailapp.prefs.AccountManager.getGlobalInt((short) 2) != 1) {
								state = 3;
								int messageId = count == 1 ? 176 : 175;
								int unused = 0;
								showConfirm(emailapp.ui.ItemScreen.okCommand, emailapp.ui.ItemScreen.defaultPopupCommand,
									emailapp.cache.ResourceManager.getFormattedMessage(messageId, new String[]{Integer.toString(count)}), false);
								return;
							}
							if (currentEntry.remote) {
								navigator.deleteMessages(false, false);
							} else {
								navigator.removeMessages(app, null, true);
							}
						} else {
							// With nothing marked the same notice is shown; otherwise the folder
							// pick list opens to choose where the marked messages go.
							if (command == doneCommand) {
								int count;
								if ((count = mailDetails.getMarkedCount()) == 0) {
									emailapp.ui.ItemScreen dialog = MailScreen.createReturnDetails(1114672,
										emailapp.cache.ResourceManager.getMessage(418), navigator, screen);
									navigator.showScreen(dialog);
									return;
								}
								openChoices(source, folderChoices);
								return;
							}
							// Move and deselect both mark the current message first, so it is
							// already checked when the select mode opens.
							if (command == moveCommand) {
								mailDetails.setMarked(selected, true);
								enterSingleSelect(mailDetails.getSelectedIndex());
								return;
							}
							if (command == deselectCommand) {
								mailDetails.setMarked(selected, true);
								enterMultiSelect(mailDetails.getSelectedIndex());
								return;
							}
							// Leaving a select mode through the default pop-up command clears
							// every mark and returns to the list at the current selection.
							if ((state == 7 || state == 8) && command == emailapp.ui.ItemScreen.defaultPopupCommand) {
								mailDetails.clearMarks();
								openMessage(currentEntry, currentEntry.getDetails().getCount(), mailDetails.getSelectedIndex());
								emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeSimpleRequest(null));
								return;
							}
							// Toggles the mark and rebuilds in the same select mode, so the row's
							// mark icon is redrawn.
							if (command == checkCommand || command == uncheckCommand) {
								mailDetails.setMarked(selected, !mailDetails.marked[selected]);
								if (state == 8) {
									enterSingleSelect(mailDetails.getSelectedIndex());
									return;
								}
								enterMultiSelect(mailDetails.getSelectedIndex());
								return;
							}
							if (command != hideDetailsCommand && command != detailsCommand) {
								if (command == forwardCommand && hasRows) {
									emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeFullRequest(
										(short) 4098, null, emailapp.listener.AbstractMidletApp.instance.getParams(), false));
									return;
								}
								if (command == replyCommand && hasRows) {
									emailapp.listener.AbstractMidletApp.instance.dispatch(emailapp.listener.AbstractMidletApp.makeFullRequest(
										(short) 4100, null, emailapp.listener.AbstractMidletApp.instance.getParams(), false));
									return;
								}
								// Stores the screen's initial index in the controller so the next
								// rebuild restores the list position after the read state changes.
								if (command == prevMessageCommand && hasRows) {
									navigator.setAccountIndex(screen.initialIndex);
									navigator.markAsUnread();
									return;
								}
								if (command == nextMessageCommand && hasRows) {
									navigator.setAccountIndex(screen.initialIndex);
									navigator.markAsRead();
									return;
								}
								if (command == optionsCommand && hasRows) {
									navigator.showOptions();
									return;
								}
								// Takes the sender address of the selected message, or its reply
								// address when that is empty. A contact link starts only for a row
								// item with a non-empty address.
								if (command == saveCommand) {
									String messageId = mailDetails.getMessageId(mailDetails.getSelectedIndex());
									String name = mailDetails.getSenderName(messageId);
									String address;
									if (emailapp.util.EmailUtils.isEmpty(address = mailDetails.getSenderAddress(messageId))) {
										address = mailDetails.getReplyAddress(messageId);
									}
									emailapp.ui.FormItem row;
									if ((row = item instanceof emailapp.ui.FormItem ? (emailapp.ui.FormItem) item : null) != null
											&& !emailapp.util.EmailUtils.isEmpty(address)) {
										new ContactEmailLinker().start(address, name, emailapp.listener.AbstractMidletApp.instance.getParams());
									}
								}
							} else {
								// Synchronized on this, so the flag toggle and the row update
								// don't interleave with a rebuild. Details shows the second line
								// and the date as the row's options; hide details hides them. The
								// screen is then shown again.
								synchronized (this) {
									mailDetails.setFlag(mailDetails.expanded, selected, !mailDetails.expanded[selected]);
									emailapp.ui.BaseItem focused;
									if ((focused = screen.getFocusedItem()) != null && focused instanceof emailapp.ui.FormItem) {
										emailapp.ui.FormItem row = (emailapp.ui.FormItem) focused;
										if (command == detailsCommand) {
											String text;
											if (emailapp.util.EmailUtils.isEmpty(text = getLineText(false, selected))) {
												text = emailapp.cache.ResourceManager.getMessage(493);
											}
											row.setOptions(new String[]{text,
												emailapp.prefs.AccountManager.formatDate(mailDetails.dates[selected], mailDetails.times[selected], true)});
											row.setOptionsShown(true, true);
										} else {
											row.setOptionsShown(false, true);
										}
										showScreen();
									}
								}
							}
						}
					}
				} else if (entries != null) {
					Object first = entries.firstElement();
					Object last = entries.lastElement();
					Object target;
					if ((target = command == upCommand ? first : last) instanceof emailapp.ui.BaseItem) {
						screen.setFocusedItem((emailapp.ui.BaseItem) target);
					}
					return;
				}
			}
		}
	}

	/**
	 * Always reports inactive.
	 */
	public final boolean isActive() {
		return false;
	}

	/**
	 * Acts only for a null item; any selected item is ignored here.
	 */
	public final void onItemSelected(emailapp.ui.BaseItem item) {
		if (item == null) {
			short index = ((emailapp.ui.FormItem) null).getSelectedIndex();
			emailapp.prefs.Account accountList = ((emailapp.sync.MailboxSync) app).getFolderIndex();
			// A zero difference means the selected account is already current, so nothing changes.
			if (index - accountList.getSelectedIndex() == 0) {
				return;
			}
			accountList.shiftIndex(index - accountList.getSelectedIndex());
			emailapp.prefs.Account2 folder;
			if ((folder = accountList.getCurrentFolder()) != null) {
				emailapp.prefs.MailDetails details;
				if ((details = folder.getDetails()) != null && details.isLoaded()) {
					// Folder types 4 and -23 with the app ready start a sync with progress instead
					// of opening the list. This object is registered as the controller's list
					// screen so it can be refreshed afterwards.
					if ((folder.type == 4 || folder.type == -23) && ((emailapp.sync.MailboxSync) app).isReady()) {
						((emailapp.sync.MailboxSync) app).syncRequested = true;
						((emailapp.sync.MailboxSync) app).reportProgress = true;
						String name = accountList.getNames()[(short) accountList.getSelectedIndex()];
						String message = emailapp.cache.ResourceManager.getFormattedMessage(503, new String[]{name});
						navigator.setListScreen(this);
						navigator.showProgress(message, -1, false, false, false, true, false, true);
						return;
					}
					// The list is rebuilt under draftsLock at the folder's stored anchor and then
					// shown.
					synchronized (emailapp.sync.MailboxSync.draftsLock) {
						int anchor = details.anchorIndex;
						openMessage(folder, details.getCount(), anchor);
						showScreen();
					}
				} else {
					confirmAccountLoad(accountList);
				}
			}
		}
	}

	/** Asks whether the current account's folder should be loaded. */
	public final void confirmAccountLoad(emailapp.prefs.Account accountList) {
		String name = accountList.getNames()[(short) accountList.getSelectedIndex()];
		String message = emailapp.cache.ResourceManager.getFormattedMessage(182, new String[]{name});
		showConfirm(emailapp.ui.ItemScreen.okCommand, settingsCommand, message, true);
		state = 1;
	}

	/**
	 * Rebuilds the screen for the current folder as a non-scrolling status page, with a
	 * full-screen box or an image above a gauge titled with the text. With progress, the
	 * controller attaches its progress display and the gauge is enabled and centred; only the
	 * other branch appends titleField itself. Returns the shown screen.
	 */
	public final emailapp.ui.ItemScreen showStatus(String text, boolean withProgress, boolean withHeader) {
		rebuildScreen(currentEntry);
		screen.setAutoAlign(true);
		screen.reset();
		screen.scrollable = false;
		if (withHeader) {
			screen.setFullScreen(true);
			screen.setHeaderShown(false);
			MailScreen.layoutBox(screen, -1);
			screen.markDirty();
		} else {
			screen.appendItem(emailapp.ui.FormItem.newImageItem(screen, 1049344, null, true));
		}
		if (titleField != null) {
			screen.removeItem(titleField);
		}
		titleField = emailapp.ui.FormItem.newGauge(screen, (short) 0, text);
		if (withProgress) {
			screen.appendItem(emailapp.ui.FormItem.newSpacer(screen, 6, false));
			navigator.attachProgress(screen, text, null);
			titleField.setGaugeEnabled(true);
			titleField.setCentered((short) 1);
		} else {
			screen.appendItem(titleField);
		}
		showScreen();
		return screen;
	}

	/**
	 * Lets callers update the status gauge made by showStatus.
	 */
	public final emailapp.ui.FormItem getTitleField() {
		return titleField;
	}

	/**
	 * The dialog replaces screen and has this object as handler, so its OK and cancel come back
	 * through onCommand in the state the caller sets. A non-null acceptCmd adds
	 * ItemScreen.okCommand rather than acceptCmd itself. The cancel command becomes the default,
	 * or the default is cleared.
	 */
	private void showConfirm(Command acceptCmd, Command cancelCmd, String text, boolean keepLayout) {
		rebuildScreen(currentEntry);
		if (!keepLayout) {
			screen.reset();
		}
		screen = MailScreen.createDetails(1114673, text, null, this, false, false, false, true);
		if (acceptCmd != null) {
			screen.addCommand(emailapp.ui.ItemScreen.okCommand);
		}
		if (cancelCmd != null) {
			screen.setDefaultCommand(cancelCmd);
		} else {
			screen.setDefaultCommand((Command) null);
		}
		showScreen();
	}
}
