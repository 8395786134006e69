package emailapp.compose;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import emailapp.cache.ResourceManager;
import emailapp.display.MainController;
import emailapp.listener.AbstractMidletApp;
import emailapp.media.CameraController;
import emailapp.prefs.Account;
import emailapp.prefs.Account2;
import emailapp.prefs.AccountManager;
import emailapp.prefs.MailDetails;
import emailapp.prefs.MailEntry;
import emailapp.sync.MailboxSync;
import emailapp.ui.BaseItem;
import emailapp.ui.DetailItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;
import emailapp.ui.LabelItem;
import emailapp.ui.ScreenManager;
import emailapp.util.EmailUtils;

public class MailScreen implements ItemCommandHandler {

	private MailDetails store;

	private String entryId;

	private Command returnCommand;

	private Command confirmCommand;

	private Command cancelCommand;

	private Command detailCommand = null;

	private Command selectCommand = null;

	private static String[] menuItems;

	private Command editCommand;

	private Command deleteCommand;

	private Command confirmDeleteCommand;

	private Command cancelDeleteCommand;

	private Command chooseCommand;

	private Command openCommand;

	private Command defaultCommand;

	private Command nextCommand;

	private Command previousCommand;

	private Command scrollUpCommand;

	private Command scrollDownCommand;

	private FormItem sortRadio = null;

	private MainController app = null;

	private int state;

	public Object model = null;

	// Show metadata
	private static boolean expanded = false;

	private BaseItem metaToggle;

	// Show attachment details
	private static boolean subExpanded = false;

	private BaseItem subMetaToggle;

	// Toggle to focus after rebuilding (1=metadata, 2=attachments)
	private static int pendingAction = 0;

	public static Command keypadCommand = null;

	// Metadata summary
	private BaseItem summaryField;

	private static short maxHeight = 2500;

	private Command replyCommand;

	private Command replyAllCommand;

	private Command forwardCommand;

	private Command deleteMessageCommand;

	private Command moveCommand;

	private Command loadNextCommand;

	private Command loadPreviousCommand;

	private Command propertiesCommand;

	private Command openAttachmentCommand;

	private Command saveAttachmentCommand;

	private Command addContactCommand;

	private String selectedAddress;

	private Command expandMetaCommand;

	private Command collapseMetaCommand;

	private Command homeCommand;

	private Command quickListCommand;

	private BaseItem defaultFocus;

	private boolean listBuilt = false;

	// Metadata (1=long-form/2=short-form)
	public short layoutMode = 0;

	// Mail item view mode (1=quick list popup shown)
	private short mode = 0;

	private Vector items = null;

	private FormItem prevItemField;

	private FormItem nextItemField;

	private FormItem searchField;

	private FormItem pendingField;

	private int viewType;

	private int viewStyle;

	private static Command backCommand;

	private static Command saveCommand;

	private static MailboxSync account;

	private Object[] returnData;

	private static int accountId;

	private static FormItem addressField;

	private static int maxLength = 6;

	private static FormItem choiceField;

	private static FormItem textField;

	private static Command applyCommand;

	private static Command cancelCommand2;

	private Command pickCommand;

	private Command searchCommand;

	private FormItem choiceList;

	private FormItem filterField;

	private Command filterCommand;

	private BaseItem nextPageMarker = null;

	private BaseItem prevPageMarker = null;

	private Command moreNextCommand;

	private Command morePrevCommand;

	private int pageOffset = 0;

	private ItemScreen screen = null;

	private String[][] rows = null;

	private int rowCount = 0;

	private boolean multiSelect;

	private Command continueCommand;

	private Command yesCommand;

	private Command noCommand;

	private Command doneCommand;

	private Object[] pendingData;

	private static ItemScreen listScreen;

	private static ItemScreen previousScreen;

	/**
	 * Class constructor
	 * 
	 * @param app
	 */
	public MailScreen(MainController app) {
		this.app = app;
	}

	/**
	 * Create details view. Overloaded method.
	 * 
	 * @param resId
	 *            Icon's resource id
	 * @param detailsText
	 *            Info text to display
	 * @param cmdHandler
	 *            Which screen handles commands
	 * @param showBox
	 *            Ignored
	 * @param changeHeader
	 *            Change the screen title
	 * @param changeLayout
	 *            Use single-item pane
	 * @param isError
	 *            Error in connection notify message
	 * @return Details box screen
	 */
	public static ItemScreen createDetails(int resId, String detailsText,
			ItemCommandHandler cmdHandler, boolean showBox,
			boolean changeHeader, boolean changeLayout, boolean isError) {
		return createDetails(resId, detailsText, null, cmdHandler, false, changeHeader,
				changeLayout, isError);
	}

	// Let's add a subheader.
	public static ItemScreen createDetails(int resId, String detailsText,
			String detailsSub, ItemCommandHandler cmdHandler, boolean isHtml,
			boolean changeHeader, boolean changeLayout, boolean isError) {
		if (isError) {
			boolean asHtml = isHtml;
			ItemCommandHandler cmdH = cmdHandler;
			String s2 = detailsSub;
			String s1 = detailsText;
			switch (resId) {
			case 1114672:
				resId = 1123648;
				break;
			case 1114673:
				resId = 1123649;
				break;
			case 1114674:
				resId = 1123650;
				break;
			default:
				break;
			}
			ItemScreen detailsPane = new ItemScreen(cmdH);

			if (resId == 1123648 || resId == 1123649 || resId == 1123650) {
				detailsPane.setOverrideColor(ItemScreen.colorSlot13);
			}

			detailsPane.setHeaderShown(false);
			detailsPane.headerShown = false;

			detailsPane.setCenterFlag(true);

			detailsPane.setFullScreen(true);
			detailsPane.setRounded(true);
			detailsPane.setScrollable(false);
			layoutBox(detailsPane, -1);

			// Icon
			FormItem icon = null;
			int detailsSize = 0, iconSize = 0;
			if (resId > -1) {
				(icon = FormItem.newImageItem(detailsPane, resId, "", true)).setAlign(8, 6);
				iconSize = icon.getPreferredHeight() + 12;
				((BaseItem) icon).setEnabled(false);
			}

			// Subheader
			BaseItem[] headers = null;
			if (!EmailUtils.isEmpty(s2)) {
				headers = FormItem.splitPieces(detailsPane, s2, false, true, -1, true, 0,
						false);
				for (int k = 0; k < headers.length; k++) {
					detailsSize += headers[k].getHeight4();
					headers[k].setEnabled(false);
				}
			}

			BaseItem[] items = null;
			if (!asHtml) {
				// Create details box
				if ((items = FormItem.splitPieces(detailsPane, s1, false, false, -1, false, 0,
						false)) != null) {
					for (int k = 0; k < items.length; k++) {
						detailsSize += items[k].getHeight4();
						items[k].setEnabled(false);
					}
				}
			} else if (s1 != null) {
				// Render as markup
				StringBuffer markupBuf;
				EmailUtils.appendMarker(markupBuf = new StringBuffer(), '\uE003', (short) 0);
				markupBuf.append((Object) EmailUtils.markupText(s1.toCharArray(), true));
				items = EmailUtils.layoutText(detailsPane, markupBuf.toString()
						.toCharArray(), false, false, ItemScreen.defaultFont);
				for (int k = 0; k < items.length; k++) {
					detailsSize += items[k].getHeight4();
					items[k].setEnabled(false);
				}
			}

			if (detailsSize > 0) {
				detailsSize += iconSize;
			}

			// Height is capped at four fifths of the screen
			layoutBox(detailsPane, Math.min((ScreenManager.getHeight3() << 2) / 5, iconSize
					+ detailsSize));

			if (icon != null) {
				detailsPane.appendItem(FormItem.newSpacer(detailsPane, 6, true));
				detailsPane.appendItem(icon);
				detailsPane.appendItem(FormItem.newSpacer(detailsPane, 6, true));
			}

			if (headers != null) {
				detailsPane.addItems(headers, true);
			}

			if (items != null) {
				detailsPane.addItems(items, true);
			}

			// Add blank space at bottom.
			if (headers != null || items != null) {
				detailsPane.appendItem(FormItem.newSpacer(detailsPane, 6, true));
			}

			return detailsPane;
		}
		boolean isForm = changeLayout;
		boolean defStyle = changeHeader;
		boolean showTitle = isHtml;
		ItemCommandHandler cmd = cmdHandler;
		String subHeader = detailsSub;
		String details = detailsText;
		int id = resId;
		ItemScreen detailsSample = new ItemScreen(cmd, defStyle);

		if (id == 1114672 || id == 1114673 || id == 1114674) {
			detailsSample.setOverrideColor(ItemScreen.colorSlot13);
		}
		detailsSample.setHeaderShown(isForm);
		detailsSample.headerShown = isForm;

		if (!defStyle) {
			detailsSample.setCenterFlag(true);
			detailsSample.appendItem(FormItem.newImageItem(detailsSample, 1246208, "", false));
		}

		if (!defStyle) {
			detailsSample.disableBackground(false);
		}

		if (id > -1) {
			FormItem notify = FormItem.newImageItem(detailsSample, id, "", true);
			int margin = Math.max(0, (40 - EmailUtils.getIcon(id).getHeight()) / 2);
			detailsSample.appendItem(FormItem.newSpacer(detailsSample, margin, true));
			detailsSample.appendItem(notify);
			detailsSample.appendItem(FormItem.newSpacer(detailsSample, margin, true));
		}

		if (!EmailUtils.isEmpty(subHeader)) {
			detailsSample.addItems(FormItem.splitPieces(detailsSample, subHeader, false, true,
					-1, true, 0, false), true);
		}

		if (!showTitle) {
			detailsSample.addItems(FormItem.splitPieces(detailsSample, details, false, false,
					-1, false, 0, false), true);
		} else {
			StringBuffer sb;
			EmailUtils.appendMarker(sb = new StringBuffer(), '\uE003', (short) 0);
			sb.append((Object) EmailUtils.markupText(details.toCharArray(), true));
			detailsSample.addItems(EmailUtils.layoutText(detailsSample, sb
					.toString().toCharArray(), false, false, ItemScreen.defaultFont),
					true);
		}

		return detailsSample;
	}

	/**
	 * Positions a box pane: 90% of the screen width, centered.
	 * 
	 * @param userHeight
	 *            Custom pane height, or -1 to center vertically
	 */
	public static void layoutBox(ItemScreen detailsPane, int userHeight) {
		int calcWidth = ScreenManager.getWidth3() * 9 / 10;
		int x = (ScreenManager.getWidth3() - calcWidth) / 2;
		int y;
		if (userHeight != -1) {
			y = userHeight;
		} else {
			int calcHeight = detailsPane.getSoftkeyHeight();
			if (detailsPane.getTitleItem() != null) {
				calcHeight += detailsPane.getTitleItem().getHeight4();
			}
			y = (ScreenManager.getHeight3() - calcHeight) / 2;
		}
		detailsPane.setArea(x, ScreenManager.getHeight3() - detailsPane.getSoftkeyHeight() - y - 5,
				calcWidth, y);
	}

	private static ItemScreen createModelDetails(int resId, String detailsText,
			ItemCommandHandler cmdHandler, Object model, boolean isError) {
		return createModelDetails(resId, detailsText, cmdHandler, model, isError, true);
	}

	/**
	 * Create details view with an OK command and attached data.
	 * 
	 * @param resId
	 *            Icon's resource id
	 * @param detailsText
	 *            Info text to display
	 * @param cmdHandler
	 *            Which screen handles commands
	 * @param model
	 *            Data attached to the screen
	 * @param isError
	 *            Error in connection notify message
	 * @param showBox
	 *            Show rounded box
	 * @return Details box screen
	 */
	public static ItemScreen createModelDetails(int resId, String detailsText,
			ItemCommandHandler cmdHandler, Object model, boolean isError,
			boolean showBox) {
		ItemScreen detailsPane;
		(detailsPane = createDetails(resId, detailsText, cmdHandler, false,
				isError, isError, showBox)).addCommand(ItemScreen.okCommand);
		detailsPane.setData(model);
		return detailsPane;
	}

	public static ItemScreen createReturnDetails(int resId, String detailsText,
			ItemCommandHandler cmdHandler, ItemScreen lastScreen) {
		return createModelDetails(resId, detailsText, cmdHandler, lastScreen, true);
	}

	public static ItemScreen createDataDetails(int resId, String detailsText,
			ItemCommandHandler cmdHandler, Object[] object) {
		return createModelDetails(resId, detailsText, cmdHandler, object, true);
	}

	public static ItemScreen createPlainDataDetails(int resId, String detailsText,
			ItemCommandHandler cmdHandler, Object[] object) {
		return createModelDetails(resId, detailsText, cmdHandler, object, false);
	}

	/**
	 * Create bubble view.
	 * 
	 * @param resId
	 *            Icon's resource id
	 * @param detailsText
	 *            Info text to display
	 * @param cmdHandler
	 *            Which screen handles commands
	 * @param objectIn
	 *            Data attached to the screen
	 * @return Details box screen
	 */
	public static ItemScreen createBubble(int resId, String detailsText,
			ItemCommandHandler cmdHandler, Object[] objectIn) {
		ItemScreen boxPane;
		(boxPane = createDetails(resId, detailsText, cmdHandler, false, true, true,
				true)).setTimeoutMillis(maxHeight);
		boxPane.setData(objectIn);
		return boxPane;
	}

	/**
	 * Create dialog view. Overloaded method.
	 * 
	 * @param details1
	 *            Info text to display
	 * @param cmdHandler
	 *            Which screen handles commands
	 * @return Dialog screen
	 */
	public static ItemScreen createDialog(String details1, Command cmd1, Command cmd2,
			ItemCommandHandler cmdHandler, int resId, boolean showHeader,
			boolean drawCaption, boolean drawBox) {
		return createDialog(details1, null, cmd1, cmd2, cmdHandler, resId, false,
				drawCaption, false, true);
	}

	/**
	 * Create dialog view. Overloaded method.
	 * 
	 * @param details
	 *            Info text to display
	 * @param cmdHandler
	 *            Which screen handles commands
	 * @return Dialog screen
	 */
	public static ItemScreen createDialog(String details, String detailsSub, Command cmd1,
			Command cmd2, ItemCommandHandler cmdHandler, int resId,
			boolean isHtml, boolean showHeader, boolean drawCaption,
			boolean drawBox) {
		ItemScreen detailsPane = createDetails(resId, details, detailsSub, cmdHandler,
				isHtml, showHeader, drawCaption, drawBox);
		if (!drawBox) {
			detailsPane.setFullScreen(true);
		}

		detailsPane.addCommand(cmd1);
		detailsPane.setDefaultCommand(cmd2);

		return detailsPane;
	}

	/**
	 * Generate the message view.
	 * 
	 * @param entry
	 *            The message entry
	 * @param labelA
	 *            Optional first header line
	 * @param labelB
	 *            Optional second header line
	 * @param show
	 *            Display the screen right away
	 * @return The resulting ItemScreen.
	 */
	public final ItemScreen buildMessageScreen(String entry, String labelA, String labelB, Object model,
			boolean show, MailDetails store) {

		this.store = store;
		entryId = entry;
		items = getQuickItems(model);

		String senderAddress = this.store.getSenderAddress(entry);
		String senderName = this.store.getSenderName(entry);
		Vector cAttach = this.store.getAttachments(entry);
		int convoIndex = this.store.findIndex(entry);

		// Recipient fields
		Vector decodedNames = new Vector();
		Vector rawEmails = new Vector();
		for (int i = 0; i < this.store.toAddresses[convoIndex].size(); i++) {
			rawEmails.addElement(this.store.toAddresses[convoIndex].elementAt(i));
		}
		for (int i = 0; i < this.store.toNames[convoIndex].size(); i++) {
			decodedNames.addElement(this.store.toNames[convoIndex].elementAt(i));
		}
		for (int i = this.store.toNames[convoIndex].size(); i < this.store.toAddresses[convoIndex].size(); i++) {
			decodedNames.addElement("");
		}
		String toMore = this.store.toTruncated[convoIndex] ? "..." : "";

		// CC fields
		Vector ccDecodedNames = new Vector();
		Vector ccRawEmails = new Vector();
		for (int i = 0; i < this.store.ccAddresses[convoIndex].size(); i++) {
			ccRawEmails.addElement(this.store.ccAddresses[convoIndex].elementAt(i));
		}
		for (int i = 0; i < this.store.ccNames[convoIndex].size(); i++) {
			ccDecodedNames.addElement(this.store.ccNames[convoIndex].elementAt(i));
		}
		for (int i = this.store.ccNames[convoIndex].size(); i < this.store.ccAddresses[convoIndex].size(); i++) {
			ccDecodedNames.addElement("");
		}
		String ccMore = this.store.ccTruncated[convoIndex] ? "..." : "";

		// Remove my own address from the recipient list for display purposes
		// only.
		int recipientCount = rawEmails.size() + ccRawEmails.size();
		String myAddress;
		if ((myAddress = AccountManager.getAccountField(AccountManager.getCurrentAccountIndex(), 20)) != null) {
			int originalRecipientSize = rawEmails.size();
			for (int x = 0; x < originalRecipientSize; x++) {
				if (myAddress.equals(rawEmails.elementAt(x))) {
					rawEmails.removeElementAt(x);
					decodedNames.removeElementAt(x);
					originalRecipientSize--;
				}
			}
		}

		String dateRelative = AccountManager.formatDateTemplate(this.store.getDate(entry),
				this.store.getTime(entry), false, true);

		ItemScreen detailsScreen;
		(detailsScreen = new ItemScreen(this)).setFullScreen(false);
		detailsScreen.setHeaderShown(true);
		detailsScreen.setScrollStep(detailsScreen.getLineHeight() / 2);
		detailsScreen.addCommand(ItemScreen.openMenuCommand);
		BaseItem titleItem;
		if ((titleItem = (FormItem) detailsScreen.getTitleItem()) != null) {
			titleItem.setSelectable(true);
		}

		state = 0;
		this.model = model;
		listBuilt = false;

		BaseItem tempHeadingItem = null;
		int colWidth = EmailUtils.getIcon(1121056).getWidth();

		if (expanded) {
			BaseItem toggle;
			((FormItem) (toggle = FormItem.newFocusImageItem(detailsScreen, 1120800, 1120801, true))).setHorizontalAlign(4);
			((FormItem) toggle).setCentered((short) 1);
			toggle.setLabel("META_COLLAPSE");
			metaToggle = toggle;
			detailsScreen.appendItem(toggle);

			// Empty summary as place-holder
			tempHeadingItem = FormItem.newStyledPiece(detailsScreen, "", false, false, 2105504, false, false);
			detailsScreen.appendItem(tempHeadingItem);
			summaryField = tempHeadingItem;
		}
		Vector senderNames;
		(senderNames = new Vector()).addElement(senderName);
		Vector senderAddresses;
		(senderAddresses = new Vector()).addElement(senderAddress);

		// Long form.
		if (expanded) {
			layoutMode = 1;
			addAddresses(senderAddresses, senderNames, detailsScreen, tempHeadingItem, true, colWidth);
		// Short form.
		} else {
			layoutMode = 2;

			String summary = AccountManager.joinNonEmpty(senderNames, senderAddresses);
			String toValue = AccountManager.joinNonEmpty(decodedNames, rawEmails);
			String ccValue = AccountManager.joinNonEmpty(ccDecodedNames, ccRawEmails);
			String recipients = toValue.replace(';', ',');
			ccValue.replace(';', ',');

			((FormItem) (tempHeadingItem = FormItem.newFocusImageItem(detailsScreen, 1121056, 1121057, true))).setHorizontalAlign(4);
			((FormItem) tempHeadingItem).setCentered((short) 1);
			tempHeadingItem.setLabel("META_EXPAND");
			metaToggle = tempHeadingItem;
			detailsScreen.appendItem(tempHeadingItem);

			summaryField = FormItem.newStyledPiece(detailsScreen,
					ItemScreen.fitText(summary, detailsScreen.getInnerWidth() - colWidth - 8),
					true, true, 2105504, false, false);
			summaryField.setLabel(String.valueOf(summaryField.hashCode()));
			detailsScreen.appendItem(summaryField);

			if (!EmailUtils.isEmpty(labelA)) {
				((LabelItem) (tempHeadingItem = FormItem.newStyledPiece(detailsScreen, ItemScreen.fitText(
						labelA, detailsScreen.getInnerWidth() - colWidth - 8), false,
						true, 0, false, false))).setLeftPadding(colWidth);
				detailsScreen.appendItem(tempHeadingItem);
			}
			if (!EmailUtils.isEmpty(labelB)) {
				((LabelItem) (tempHeadingItem = FormItem.newStyledPiece(detailsScreen, ItemScreen.fitText(
						labelB, detailsScreen.getInnerWidth() - colWidth - 8), false,
						true, ItemScreen.colorSlot14, false, false))).setLeftPadding(colWidth);
				detailsScreen.appendItem(tempHeadingItem);
			}

			// Recipients line
			if (!EmailUtils.isEmpty(recipients) && recipientCount > 1) {
				((LabelItem) (tempHeadingItem = FormItem.newStyledPiece(detailsScreen,
						ItemScreen.fitText(ResourceManager.getMessage(323) + recipients,
								detailsScreen.getInnerWidth() - colWidth - 8), false, true,
						ItemScreen.colorSlot14, false, false))).setLeftPadding(colWidth);
				detailsScreen.appendItem(tempHeadingItem);
			}
		}

		senderNames.removeAllElements();
		senderAddresses.removeAllElements();

		if (expanded) {
			LabelItem textLabel;
			((LabelItem) (textLabel = FormItem.newStyledPiece(detailsScreen, "", false, false, 2105504, false,
					false))).setLeftPadding(colWidth);
			detailsScreen.appendItem(textLabel);
			addWrappedText(detailsScreen, EmailUtils.isEmpty(labelA) ? ResourceManager.getMessage(494) : labelA,
					textLabel, colWidth);
			((LabelItem) (tempHeadingItem = FormItem.newStyledPiece(detailsScreen, "", false, false, 2105504,
					false, false))).setLeftPadding(colWidth);
			detailsScreen.appendItem(tempHeadingItem);
			addWrappedText(detailsScreen, dateRelative, tempHeadingItem, colWidth, ItemScreen.colorSlot14);
		}

		if (layoutMode == 0) {
			String toText;
			if ((rawEmails.size() > 0 || decodedNames.size() > 0) && recipientCount > 1
					&& !EmailUtils.isEmpty(toText = AccountManager.joinNonEmpty(decodedNames, rawEmails))) {
				layoutMode = 2;
			}
			String ccText;
			if (layoutMode == 0 && (ccRawEmails.size() > 0 || ccDecodedNames.size() > 0)
					&& !EmailUtils.isEmpty(ccText = AccountManager.joinNonEmpty(ccDecodedNames, ccRawEmails))) {
				layoutMode = 2;
			}
		}

		boolean firstItemAdded = false;
		if (layoutMode == 1) {
			// "To" field
			if ((rawEmails.size() > 0 || decodedNames.size() > 0) && recipientCount > 1) {
				LabelItem heading;
				((LabelItem) (heading = FormItem.newStyledPiece(detailsScreen, ResourceManager.getMessage(323),
						false, false, 0, false, false))).setLeftPadding(colWidth);
				detailsScreen.appendItem(heading);
				BaseItem added;
				if ((added = addAddresses(rawEmails, decodedNames, detailsScreen, heading, false,
						colWidth)) != null) {
					tempHeadingItem = added;
				}
				defaultFocus = tempHeadingItem;
				firstItemAdded = true;
				addWrappedText(detailsScreen, toMore, added, colWidth);
			}

			// "Cc" field
			if (ccRawEmails.size() > 0 || ccDecodedNames.size() > 0) {
				LabelItem heading;
				((LabelItem) (heading = FormItem.newStyledPiece(detailsScreen, ResourceManager.getMessage(292),
						false, false, 0, false, false))).setLeftPadding(colWidth);
				detailsScreen.appendItem(heading);
				BaseItem added;
				if ((added = addAddresses(ccRawEmails, ccDecodedNames, detailsScreen, heading, false,
						colWidth)) != null) {
					tempHeadingItem = added;
				}
				if (!firstItemAdded) {
					defaultFocus = tempHeadingItem;
				}
				firstItemAdded = true;
				addWrappedText(detailsScreen, ccMore, added, colWidth);
			}
		} else if (layoutMode == 2) {
			String toText;
			if ((rawEmails.size() > 0 || decodedNames.size() > 0) && recipientCount > 1
					&& !EmailUtils.isEmpty(toText = AccountManager.joinNonEmpty(decodedNames, rawEmails))
					&& expanded) {
				LabelItem heading;
				((LabelItem) (heading = FormItem.newStyledPiece(detailsScreen, ResourceManager.getMessage(323),
						false, false, 2105504, false, false))).setLeftPadding(colWidth);
				detailsScreen.appendItem(heading);
				LabelItem value = FormItem.newStyledPiece(detailsScreen, ItemScreen.fitText(toText,
						detailsScreen.getWidth2() - detailsScreen.getLeftMargin()
								- FormItem.measurePieces(heading, null) - 1),
						false, true, 0, false, false);
				firstItemAdded = false;
				detailsScreen.appendItem(value);
			}
			String ccText;
			if ((ccRawEmails.size() > 0 || ccDecodedNames.size() > 0)
					&& !EmailUtils.isEmpty(ccText = AccountManager.joinNonEmpty(ccDecodedNames, ccRawEmails))
					&& expanded) {
				LabelItem heading;
				((LabelItem) (heading = FormItem.newStyledPiece(detailsScreen, ResourceManager.getMessage(292),
						false, false, 2105504, false, false))).setLeftPadding(colWidth);
				detailsScreen.appendItem(heading);
				detailsScreen.appendItem(FormItem.newStyledPiece(detailsScreen, ItemScreen.fitText(ccText,
						detailsScreen.getWidth2() - detailsScreen.getLeftMargin()
								- FormItem.measurePieces(heading, null) - 1),
						false, true, 0, false, false));
			}
		}

		// Attachments
		int fileCount;
		if (cAttach != null && (fileCount = cAttach.size()) > 0) {
			detailsScreen.appendItem(FormItem.newListItem(detailsScreen, "-"));
			BaseItem attachFilesItem;
			((FormItem) (attachFilesItem = FormItem.newImageItem(detailsScreen, 1122304, "", true))).setHorizontalAlign(4);
			attachFilesItem.setFocusable(false);
			if (!firstItemAdded) {
				defaultFocus = attachFilesItem;
			}
			boolean multiFiles;
			if (!(multiFiles = fileCount > 1)) {
				setShowSubMeta(true);
			}
			if (!subExpanded) {
				BaseItem toggle;
				((FormItem) (toggle = FormItem.newFocusImageItem(detailsScreen, 1121056, 1121057, true))).setHorizontalAlign(4);
				((FormItem) toggle).setCentered((short) 1);
				toggle.setLabel("META_EXPAND");
				subMetaToggle = toggle;
				detailsScreen.appendItem(toggle);
				detailsScreen.appendItem(attachFilesItem);
				addAttachmentSummary(cAttach, detailsScreen);
			} else {
				// Collapse toggle only for more than one attachment
				if (multiFiles) {
					BaseItem toggle;
					((FormItem) (toggle = FormItem.newFocusImageItem(detailsScreen, 1120800, 1120801, true))).setHorizontalAlign(4);
					((FormItem) toggle).setCentered((short) 1);
					toggle.setLabel("META_COLLAPSE");
					subMetaToggle = toggle;
					detailsScreen.appendItem(toggle);
				}
				addAttachmentItems(cAttach, detailsScreen, multiFiles);
			}
		}
		detailsScreen.appendItem(FormItem.newListItem(detailsScreen, "-"));
		detailsScreen.setFocusedItem((BaseItem) null);
		defaultFocus = metaToggle;
		if (show) {
			AbstractMidletApp.instance.showScreen(detailsScreen);
		}

		return detailsScreen;
	}

	/**
	 * Adds one wrapped label per address, separated by semicolons.
	 * 
	 * @return The first label added
	 */
	private static BaseItem addAddresses(Vector rawEmailStrings,
			Vector decodedNameStrings, ItemScreen detailsScreen,
			BaseItem lastHeaderItem, boolean showFullAddress, int dashWidth) {

		BaseItem resultItem = null;
		BaseItem result = null;
		int count = Math.min(rawEmailStrings.size(), decodedNameStrings.size());

		// The first element is the header the labels are wrapped after.
		Vector collector = new Vector();
		int collected = 0;
		collector.addElement(lastHeaderItem);

		int newMetadataId = 0;
		String encodedMetadataId;
		if (!EmailUtils.isEmpty(encodedMetadataId = AccountManager.getAccountField(
				AccountManager.getCurrentAccountIndex(), 0))) {
			newMetadataId = Integer.parseInt(encodedMetadataId);
		}

		for (int x = 0; x < count; x++) {
			String nick = (String) decodedNameStrings.elementAt(x);
			String additionalAddress = (String) rawEmailStrings.elementAt(x);
			String useOptionSettings;
			if ("1".equals(AccountManager.getProviderField(newMetadataId, (short) 16)) && showFullAddress) {
				useOptionSettings = EmailUtils.isEmpty(nick) ? additionalAddress
						: nick + " <" + additionalAddress + ">";
			} else {
				useOptionSettings = EmailUtils.isEmpty(nick) ? additionalAddress : nick;
			}

			FormItem.appendPiecesFull(detailsScreen, collector, ItemScreen.defaultFont,
					useOptionSettings.toString(), true, -1, x == count - 1, false, false, 0, false,
					detailsScreen.getWidth2() - dashWidth, '\uE001', x == 0, true, false);

			for (; collected < collector.size(); collected++) {
				((LabelItem) (result = (BaseItem) collector.elementAt(collected))).setUnderline(false);
				result.setLabel(additionalAddress);
				if (resultItem == null) {
					resultItem = result;
				}
			}

			// Add a semicolon if needed
			if (x != count - 1) {
				FormItem.appendPiecesFull(detailsScreen, collector, ItemScreen.defaultFont,
						String.valueOf(';'), false, 0, false, false, false, 0, true,
						detailsScreen.getWidth2() - dashWidth, '\u0000', true, true, false);
			} else {
				// Prevent a wrap after the last label.
				result.setSelectable(true);
			}
		}

		// Remove the header entry.
		collector.removeElementAt(0);
		BaseItem[] responseItems = new BaseItem[collector.size()];
		collector.copyInto(responseItems);

		// Indent every label that starts a new line.
		if (dashWidth > 0) {
			boolean metadataFormat = false;
			for (int z = 0; z < responseItems.length; z++) {
				if (metadataFormat) {
					((LabelItem) responseItems[z]).setLeftPadding(dashWidth);
				}
				metadataFormat = responseItems[z].isSelectable();
				((LabelItem) responseItems[z]).setUnderline(false);
			}
		}

		detailsScreen.addItems(responseItems, true);

		collector.removeAllElements();

		return resultItem;
	}

	/**
	 * Generates the collapsed attachment line: as many names as fit, followed
	 * by an "n of m" label.
	 */
	private void addAttachmentSummary(Vector attach, ItemScreen detailsScreen) {
		int toggleWidth = EmailUtils.getIcon(1121056).getWidth();
		int iconWidth = EmailUtils.getIcon(1122304).getWidth();
		int maxChars = detailsScreen.getInnerWidth() - toggleWidth - iconWidth - 8;
		boolean truncate = false;
		int size;
		int[] sizeArr = new int[size = attach.size()];
		for (int x = 0; x < size; x++) {
			MailEntry file = (MailEntry) attach.elementAt(x);
			String fileAdded = attachmentName(file);
			if (x > 0) {
				sizeArr[x] = sizeArr[x - 1];
			}
			sizeArr[x] += ItemScreen.plainFont.stringWidth(fileAdded);
		}

		// Count the names that fit.
		int section = 0;
		int sectionTextWidth = ItemScreen.plainFont.stringWidth(", ");
		for (int x = 0; x < size; x++) {
			String sectionLength = ResourceManager.getFormattedMessage(404, new String[] {
					Integer.toString(x + 1), Integer.toString(size) });
			int sectionWidth;
			if ((sectionWidth = sizeArr[x] + x * sectionTextWidth
					+ ItemScreen.defaultFont.stringWidth(sectionLength)) > maxChars) {
				break;
			}
			section++;
		}
		int firstTime = section;
		if (section == 0) {
			truncate = true;
			firstTime = 1;
		}

		String sectionLength = ResourceManager.getFormattedMessage(404, new String[] {
				Integer.toString(firstTime), Integer.toString(attach.size()) });

		for (int x = 0; x < firstTime; x++) {
			MailEntry file = (MailEntry) attach.elementAt(x);
			String item = attachmentName(file);

			// Truncate if even the first name does not fit.
			if (truncate) {
				int fittedX = maxChars - ItemScreen.defaultFont.stringWidth(sectionLength);
				item = ItemScreen.fitText(ItemScreen.plainFont, item, fittedX);
			}

			if (x > 0) {
				LabelItem commaItem;
				(commaItem = FormItem.createPiece(detailsScreen, ", ", false, false)).setFocusable(false);
				detailsScreen.appendItem(commaItem);
			}

			LabelItem fileItem;
			(fileItem = FormItem.createTypedPiece(detailsScreen, item, 21, true, false, 0, false, false))
					.setUnderline(false);
			if (!file.available) {
				fileItem.setTextColor(ItemScreen.colorSlot14);
			}
			fileItem.setLabel(Integer.toString(x));
			fileItem.setFocusable(false);
			detailsScreen.appendItem(fileItem);
		}

		LabelItem finalItem;
		(finalItem = FormItem.createPiece(detailsScreen, sectionLength, false, false)).setFocusable(false);
		detailsScreen.appendItem(finalItem);
	}

	/**
	 * Generates one detail item per attachment.
	 */
	private static void addAttachmentItems(Vector attach, ItemScreen detailsScreen,
			boolean listFilledFlag) {
		int attachImageWidth = 0;
		if (listFilledFlag) {
			attachImageWidth = EmailUtils.getIcon(1121056).getWidth();
		}
		for (int x = 0; x < attach.size(); x++) {
			if (x > 0 && listFilledFlag) {
				detailsScreen.appendItem(FormItem.newHorizontalGap(detailsScreen, attachImageWidth, true));
			}
			DetailItem fileItem;
			(fileItem = DetailItem.create(detailsScreen, (MailEntry) attach.elementAt(x),
					attachImageWidth, 8)).setLabel(Integer.toString(x));
			detailsScreen.addItem(fileItem, true);
		}
	}

	private static String attachmentName(MailEntry e) {
		String displayName = e.displayName;
		String fileName = e.fileName;
		if (EmailUtils.isEmpty(displayName)) {
			return fileName;
		}
		return displayName;
	}

	/**
	 * Returns the icon resource id for an attachment.
	 * 
	 * @param e
	 * @return
	 */
	public static int attachmentIcon(MailEntry e) {
		if (e.available) {
			if (!EmailUtils.isLocked(e.fileName)
					&& (e.mimeType.length() <= 0 || !EmailUtils.isDrmType(e.mimeType)
							|| EmailUtils.hasRights(e.mimeType, e.contentId))) {
				return 1122304;
			}
			return 1122048;
		}
		return 1122560;
	}

	private void addWrappedText(ItemScreen detailsScreen, String text, BaseItem anchor, int indent) {
		addWrappedText(detailsScreen, text, anchor, indent, 0);
	}

	/**
	 * Adds the text word by word after the anchor item.
	 */
	private static void addWrappedText(ItemScreen detailsScreen, String text, BaseItem anchor,
			int indent, int color) {
		Vector collector;
		(collector = new Vector()).addElement(anchor);
		String[] words;
		if ((words = EmailUtils.splitString(text, ' ', true)) != null) {
			for (int i = 0; i < words.length; i++) {
				FormItem.appendPiecesFull(detailsScreen, collector, ItemScreen.defaultFont, words[i], false,
						color, i == words.length - 1, false, false, 0, true,
						detailsScreen.getWidth2() - indent, '\u0000', false, true, false);
			}
		}
		collector.removeElementAt(0);
		BaseItem[] pieces = new BaseItem[collector.size()];
		collector.copyInto(pieces);
		for (int i = 0; i < pieces.length; i++) {
			((LabelItem) pieces[i]).setUnderline(false);
		}
		if (indent > 0) {
			boolean wrapped = false;
			for (int i = 0; i < pieces.length; i++) {
				if (wrapped) {
					((LabelItem) pieces[i]).setLeftPadding(indent);
				}
				wrapped = pieces[i].isSelectable();
			}
		}
		for (int i = 0; i < pieces.length; i++) {
			if (i == pieces.length - 1) {
				pieces[i].setSelectable(true);
			}
			detailsScreen.appendItem(pieces[i]);
		}
		collector.removeAllElements();
	}

	public final String getEntryId() {
		return entryId;
	}

	/**
	 * Shows a status line on the message screen.
	 */
	public final ItemScreen showStatus(String text, ItemScreen detailsScreen, boolean relayout,
			boolean asDialog) {
		if (state == 0 && detailsScreen != null) {
			if (searchField != null) {
				detailsScreen.removeItem(searchField);
			}
			searchField = FormItem.newGauge(detailsScreen, (short) 0, text);
			((BaseItem) searchField).setEnabled(true);
			if (relayout) {
				detailsScreen.setFullScreen(true);
				detailsScreen.setScrollable(false);
				layoutBox(detailsScreen, -1);
				detailsScreen.setCenterFlag(true);
			}
			if (asDialog && pendingField == null) {
				detailsScreen.appendItem(FormItem.newSpacer(detailsScreen, 6, false));
				app.attachProgress(detailsScreen, text, pendingField);
				searchField.setCentered((short) 1);
				searchField.setGaugeEnabled(true);
			} else {
				if (pendingField == null) {
					detailsScreen.appendItem(FormItem.newSpacer(detailsScreen,
							ItemScreen.defaultFont.getHeight() << 1, true));
					detailsScreen.appendItem(searchField);
				} else {
					// Replace the item that requested the load.
					detailsScreen.insertItemAfter(searchField, pendingField);
					detailsScreen.removeItem(pendingField);
					searchField.setGaugeLabels(true);
				}
				detailsScreen.scrollToItem(searchField);
			}
			detailsScreen.invalidate();
			AbstractMidletApp.instance.showScreen(detailsScreen);
			return detailsScreen;
		}
		return null;
	}

	public final FormItem getStatusItem() {
		return searchField;
	}

	public final boolean isListBuilt() {
		return listBuilt;
	}

	public final boolean hasStatus() {
		if (searchField != null) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the message body and the commands to the message screen.
	 * 
	 * @param direction
	 *            1 = focus the last part, -1 = focus the start of the rest, 0
	 *            = focus the default item
	 */
	public final ItemScreen fillBody(boolean firstPart, int direction, Vector parts, boolean complete,
			int size, int viewType, int viewStyle, ItemScreen detailsScreen) {
		if (detailsScreen == null) {
			return null;
		}
		this.viewType = viewType;
		this.viewStyle = viewStyle;
		searchField = null;
		if (!firstPart) {
			loadPreviousCommand = detailsScreen.createMenuCommand(ResourceManager.getMessage(471),
					ResourceManager.getMessage(376));
			prevItemField = FormItem.newList(detailsScreen, new String[] { ResourceManager.getMessage(376) },
					new int[] { 1115680 }, new int[] { 2, 0 }, false, false, (short) 4);
			detailsScreen.appendItem(prevItemField);
		}
		StringBuffer head = new StringBuffer();
		StringBuffer tail = null;
		if (direction == 1) {
			for (int i = 0; i < parts.size() - 1; i++) {
				head.append((String) parts.elementAt(i));
			}
			if (parts.size() - 1 >= 0) {
				tail = new StringBuffer((String) parts.elementAt(parts.size() - 1));
			}
		} else if (direction == -1) {
			if (parts.elementAt(0) != null) {
				head.append((String) parts.elementAt(0));
			}
			tail = new StringBuffer();
			for (int i = 1; i < parts.size(); i++) {
				tail.append((String) parts.elementAt(i));
			}
		} else {
			for (int i = 0; i < parts.size(); i++) {
				head.append((String) parts.elementAt(i));
			}
		}
		String text = head.toString();
		head.setLength(0);
		if (!EmailUtils.isEmpty(text)) {
			StringBuffer markup;
			EmailUtils.appendMarker(markup = new StringBuffer(), '\uE003', (short) 0);
			markup.append((Object) EmailUtils.markupText(text.toCharArray(), true));
			BaseItem[] lines = EmailUtils.layoutText(detailsScreen, markup.toString().toCharArray(), false,
					false, ItemScreen.defaultFont);
			detailsScreen.addItems(lines, false);
			if (direction != 1 && direction != -1) {
				if (direction == 0 && defaultFocus != null) {
					detailsScreen.setSelectedItem(defaultFocus);
				}
			} else {
				detailsScreen.scrollToItem(lines[lines.length - 1]);
			}
			markup.setLength(0);
		}
		if (tail != null) {
			String rest = tail.toString();
			tail.setLength(0);
			if (!EmailUtils.isEmpty(rest)) {
				StringBuffer markup;
				EmailUtils.appendMarker(markup = new StringBuffer(), '\uE003', (short) 0);
				markup.append((Object) EmailUtils.markupText(rest.toCharArray(), true));
				BaseItem[] lines = EmailUtils.layoutText(detailsScreen, markup.toString().toCharArray(), false,
						false, ItemScreen.defaultFont);
				detailsScreen.addItems(lines, false);
				if (direction == -1) {
					detailsScreen.scrollToItem(lines[0]);
				}
				markup.setLength(0);
			}
		}
		listBuilt = true;
		returnCommand = detailsScreen.setDefaultCommand(ItemScreen.defaultPopupCommand);
		replyCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getMessage(479),
				ResourceManager.getMessage(390)));
		homeCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getMessage(474),
				ResourceManager.getMessage(385)));
		replyAllCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getMessage(478),
				ResourceManager.getMessage(389)));
		deleteMessageCommand = detailsScreen.addCommand(detailsScreen.createCommand(
				ResourceManager.getMessage(ResourceManager.DELETE), ResourceManager.getMessage(ResourceManager.DELETE_LONG)));
		forwardCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getMessage(455),
				ResourceManager.getMessage(366)));
		if (this.viewType != 1 || this.viewStyle != 3 && this.viewStyle != 5 && this.viewStyle != 4) {
			moveCommand = detailsScreen.addCommand(detailsScreen.createCommand(
					ResourceManager.getMessage(ResourceManager.MOVE), ResourceManager.getMessage(ResourceManager.MOVE_LONG)));
		}
		if (items.size() > 0) {
			quickListCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getMessage(464),
					ResourceManager.getMessage(375)));
		} else {
			quickListCommand = null;
		}
		openAttachmentCommand = detailsScreen.createMenuCommand(ResourceManager.getMessage(ResourceManager.OPEN),
				ResourceManager.getMessage(ResourceManager.OPEN_LONG));
		saveAttachmentCommand = detailsScreen.createMenuCommand(ResourceManager.getMessage(452),
				ResourceManager.getMessage(363));
		addContactCommand = detailsScreen.createMenuCommand(ResourceManager.getMessage(470),
				ResourceManager.getMessage(382));
		detailsScreen.mapKey(addContactCommand, '|');
		// The message was only partly downloaded.
		boolean more;
		if (more = !complete && size >= 1024) {
			loadNextCommand = detailsScreen.createMenuCommand(ResourceManager.getMessage(462),
					ResourceManager.getMessage(293));
			nextItemField = FormItem.newList(detailsScreen, new String[] { ResourceManager.getMessage(293) },
					new int[] { 1115681 }, new int[] { 2, 0 }, false, false, (short) 4);
			detailsScreen.appendItem(nextItemField);
		}
		if (pendingAction == 2) {
			detailsScreen.setFocusedItem(subMetaToggle);
		} else if (pendingAction == 1) {
			detailsScreen.setFocusedItem(metaToggle);
		}
		pendingAction = 0;
		propertiesCommand = detailsScreen.addCommand(detailsScreen.createMenuCommand(ResourceManager.getMessage(458),
				ResourceManager.getMessage(369)));
		MailDetails details = this.store;
		int position = details.position;
		int count = details.getCount();
		((MailboxSync) model).getFolderIndex().getCurrentFolder();
		boolean[] flags;
		boolean hasPrevious = (flags = this.store.getPagingFlags())[0];
		boolean hasNext = flags[1];
		if (position > 0 || hasPrevious) {
			previousCommand = detailsScreen.createCommand(ResourceManager.getMessage(476), ResourceManager.getMessage(387));
			detailsScreen.addCommand(previousCommand);
			detailsScreen.mapKey(previousCommand, '4', null, true);
		}
		if (position < count - 1 || hasNext) {
			nextCommand = detailsScreen.createCommand(ResourceManager.getMessage(475), ResourceManager.getMessage(386));
			detailsScreen.addCommand(nextCommand);
			detailsScreen.mapKey(nextCommand, '6', null, true);
		}
		detailsScreen.mapKey(replyCommand, '0');
		detailsScreen.mapKey(homeCommand, '*');
		detailsScreen.mapKey(forwardCommand, '#');
		detailsScreen.mapKey(deleteMessageCommand, '9');
		detailsScreen.mapKey(moveCommand, '5');
		detailsScreen.mapKey((Command) null, '|');
		scrollUpCommand = new Command(ResourceManager.getMessage(484), ResourceManager.getMessage(396), 8, 0);
		detailsScreen.mapKey(scrollUpCommand, '2', null, true);
		scrollDownCommand = new Command(ResourceManager.getMessage(484), ResourceManager.getMessage(396), 8, 0);
		detailsScreen.mapKey(scrollDownCommand, '8', null, true);
		detailsScreen.mapKey(replyAllCommand, '7', null, true);
		return detailsScreen;
	}

	/**
	 * Screen for entering a code of maxLength characters.
	 */
	public final ItemScreen createCodeScreen(ItemCommandHandler cmdHandler, int accountId, MailboxSync account,
			Object data, Object[] extra, Object[] returnData) {
		state = 6;
		this.returnData = returnData;
		MailScreen.accountId = accountId;
		MailScreen.account = account;
		ItemScreen codeScreen = new ItemScreen(cmdHandler);
		model = null;
		codeScreen.setCommandMode(ItemScreen.hiddenLevel);
		codeScreen.setOverrideColor(ItemScreen.colorSlot13);
		((BaseItem) (addressField = FormItem.newNumericField(codeScreen,
				ResourceManager.getMessage(ResourceManager.CODE_PROMPT), "", maxLength))).setEnabled(false);
		codeScreen.appendItem(addressField);
		codeScreen.appendItem(FormItem.newStyledPiece(codeScreen, ResourceManager.getMessage(495), false, true, 0, true, false));
		codeScreen.appendItem(FormItem.newImageItem(codeScreen, 1116416, "", true));
		saveCommand = new Command(ResourceManager.getMessage(443), ResourceManager.getMessage(354), 4, 1);
		backCommand = new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), 2, 1);
		codeScreen.addCommand(saveCommand);
		codeScreen.setDefaultCommand(backCommand);
		return codeScreen;
	}

	public final ItemScreen createAccountOptionsScreen(ItemCommandHandler cmdHandler, Object model, boolean flag) {
		ItemScreen optionsScreen = new ItemScreen(cmdHandler, true);
		this.model = model;
		optionsScreen.setCommandMode(ItemScreen.hiddenLevel);
		optionsScreen.setOverrideColor(ItemScreen.colorSlot13);
		optionsScreen.setFullScreen(false);
		optionsScreen.appendItem(FormItem.newLabelInMode(optionsScreen, ResourceManager.getMessage(113), 2));
		int selected = AccountManager.getAccountRefIndex(((MailboxSync) this.model).getName());
		String value = AccountManager.getAccountValue(((MailboxSync) this.model).getName());
		String[] labels = { ResourceManager.getMessage(321), ResourceManager.getMessage(320) };
		int[] icons = { 1117250, 1117251 };
		(choiceField = FormItem.newChoiceGroup(optionsScreen, ResourceManager.getMessage(319), 1, labels, icons))
				.setSelected(selected, true);
		(textField = FormItem.newEditField(optionsScreen, ResourceManager.getMessage(301), value, 138412032,
				256, 5)).setNumeric();
		optionsScreen.appendItem(choiceField);
		optionsScreen.appendItem(textField);
		applyCommand = new Command(ResourceManager.getMessage(480), ResourceManager.getMessage(391), 4, 1);
		cancelCommand2 = new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), 2, 1);
		optionsScreen.addCommand(applyCommand);
		optionsScreen.setDefaultCommand(cancelCommand2);
		return optionsScreen;
	}

	public static ItemScreen createAboutScreen(ItemCommandHandler cmdHandler, boolean flag) {
		ItemScreen aboutScreen;
		(aboutScreen = new ItemScreen(cmdHandler, false)).setCenterFlag(true);
		aboutScreen.appendItem(FormItem.newImageItem(aboutScreen, 1118976, "", false));
		aboutScreen.appendItem(FormItem.newImageItem(aboutScreen, 1114368, "", true));
		StringBuffer text;
		(text = new StringBuffer(ResourceManager.getMessage(271))).append(AccountManager.midletVersion);
		aboutScreen.addItems(FormItem.splitPieces(aboutScreen, text.toString(), false, true, -1, false, 0, false),
				true);
		CameraController device;
		String imsi;
		if ((imsi = (device = AccountManager.getSession()).imsi) != null) {
			String line = "IMSI: " + imsi;
			aboutScreen.appendItem(FormItem.createPiece(aboutScreen, "", false, true));
			aboutScreen.addItems(FormItem.splitPieces(aboutScreen, line, false, true, 255, false, 0, false), true);
		}
		aboutScreen.addCommand(ItemScreen.okCommand);
		aboutScreen.setDefaultCommand(aboutScreen.createCommand(""));
		MainController.aboutCommand = aboutScreen.createCommand(ResourceManager.getMessage(486),
				ResourceManager.getMessage(398));
		aboutScreen.addCommand(MainController.aboutCommand);
		aboutScreen.addCommand(ItemScreen.quitCommand);
		aboutScreen.setDefaultCommand(ItemScreen.defaultPopupCommand);
		// Hidden key sequence
		char[] sequence = { '8', '3', '7', '7', '4', '6', '6' };
		keypadCommand = new Command("", 1, 1);
		aboutScreen.setKeySequence(sequence, keypadCommand);
		return aboutScreen;
	}

	public static ItemScreen createBuildInfoScreen(ItemCommandHandler cmdHandler, boolean flag) {
		ItemScreen infoScreen;
		(infoScreen = new ItemScreen(cmdHandler, false)).setCenterFlag(true);
		infoScreen.addCommand(ItemScreen.okCommand);
		StringBuffer info;
		(info = new StringBuffer()).append("Build ID: ");
		info.append("phnix00089418\n");
		info.append("Build Version: ");
		info.append("3.1.33.a\n");
		info.append("Client ID: ");
		info.append(AccountManager.storeKey);
		infoScreen.addItems(FormItem.splitPieces(infoScreen, info.toString(), false, true, -1, false, 0, false),
				true);
		return infoScreen;
	}

	/**
	 * Builds and shows a list screen.
	 * 
	 * @param listState
	 *            1 = folders, 3 = move to folder, 4 = accounts
	 */
	private void showList(Object model, int listState, int unused, String text) {
		screen = new ItemScreen(this, false);
		this.model = model;
		screen.setFullScreen(false);
		screen.setCenterFlag(true);
		screen.appendItem(FormItem.newImageItem(screen, 1119232, "", false));
		this.state = listState;
		if (listState == 1) {
			pickCommand = screen.createCommand(ResourceManager.getMessage(437), ResourceManager.getMessage(348));
		} else {
			pickCommand = ItemScreen.viewCommand;
		}
		screen.setDefaultCommand(ItemScreen.cancelCommand);
		boolean fromEntries = false;
		String[] labels = { ResourceManager.getMessage(417), ResourceManager.getMessage(416) };
		String[] keys = null;
		if (listState == 1) {
			Account folders;
			if ((folders = ((MailboxSync) model).getTempIndex()) == null) {
				return;
			}
			Object entries;
			if ((entries = folders.getEntries()) instanceof String[][]) {
				rows = (String[][]) entries;
				rowCount = rows != null ? rows.length : 0;
			} else {
				if (!(entries instanceof Vector)) {
					return;
				}
				fromEntries = true;
				Vector list = (Vector) entries;
				rowCount = list != null ? list.size() : 0;
				rows = new String[rowCount][Account.PAIR_SIZE];
				for (int i = 0; i < rowCount; i++) {
					rows[i][Account.KEY_INDEX] = ((ServerCredentials) list.elementAt(i)).user;
					rows[i][Account.VALUE_INDEX] = ((ServerCredentials) list.elementAt(i)).host;
				}
			}
			String[] popupLabels = folders.getLabels();
			short selected = (short) folders.getSelectedIndex();
			if (choiceList == null) {
				choiceList = FormItem.newTabBar(screen, popupLabels, 1116705, 1116704);
			}
			screen.appendItem(choiceList);
			screen.addExtraItem(choiceList);
			choiceList.setSelectedIndex(selected);
		} else if (listState == 3) {
			Account current;
			labels = (current = ((MailboxSync) model).getFolderIndex()).getNames();
			keys = current.getLabels();
		} else if (listState == 4) {
			screen.appendItem(FormItem.createPiece(screen, ResourceManager.getMessage(413), false, true));
			editCommand = screen.createMenuCommand(ResourceManager.getMessage(472), ResourceManager.getMessage(383));
			deleteCommand = screen.createMenuCommand(ResourceManager.getMessage(432), ResourceManager.getMessage(384));
			chooseCommand = screen.createMenuCommand(ResourceManager.getMessage(441), ResourceManager.getMessage(352));
			if (multiSelect) {
				screen.addCommand(chooseCommand);
			}
			defaultCommand = screen.createMenuCommand(ResourceManager.getMessage(473), ResourceManager.getMessage(414));
			openCommand = screen.createMenuCommand(ResourceManager.getMessage(437), ResourceManager.getMessage(348));
			screen.addCommand(openCommand);
			if (!multiSelect) {
				screen.addCommand(chooseCommand);
			}
			screen.addCommand(editCommand);
			screen.addCommand(deleteCommand);
			screen.addCommand(defaultCommand);
			String[] names;
			menuItems = names = AccountManager.getQuickTextValues();
			labels = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				StringBuffer label;
				(label = new StringBuffer(String.valueOf(i + 1))).append(". ");
				label.append(names[i]);
				labels[i] = label.toString();
			}
		}
		FormItem first = null;
		FormItem firstRow = null;
		if (listState == 1) {
			int min;
			if ((min = Math.min(rowCount, 50)) > 0) {
				if (fromEntries) {
					filterField = FormItem.newFlaggedField(screen, ResourceManager.getMessage(309), "", 8388608, 25);
					filterField.setNotEditable(false);
					((BaseItem) filterField).setEnabled(false);
					screen.appendItem(filterField);
					filterCommand = screen.createMenuCommand(ResourceManager.getMessage(453), ResourceManager.getMessage(364));
					screen.addCommand(filterCommand);
				} else {
					searchCommand = screen.createMenuCommand(ResourceManager.getMessage(480), ResourceManager.getMessage(391));
					screen.addCommand(searchCommand);
				}
			} else {
				screen.appendItem(FormItem.createPiece(screen, ResourceManager.getMessage(326), false, false));
			}
			int[] colors = { 1120512 };
			int[] styles = { 2, 0 };
			for (int i = 0; i < min; i++) {
				String caption;
				if (fromEntries) {
					caption = EmailUtils.isEmpty(rows[i][Account.VALUE_INDEX]) ? ResourceManager.getMessage(311)
							: rows[i][Account.VALUE_INDEX];
				} else {
					caption = EmailUtils.isEmpty(rows[i][Account.VALUE_INDEX]) ? ResourceManager.getMessage(311)
							: rows[i][Account.VALUE_INDEX];
				}
				FormItem row;
				((BaseItem) (row = FormItem.newList(screen, new String[] { caption }, colors, styles, true,
						false, (short) 4))).setLabel(rows[i][Account.KEY_INDEX]);
				row.setOptions(new String[] { rows[i][Account.KEY_INDEX] });
				row.setOptionsShown(true, false);
				screen.appendItem(row);
				if (i == 0) {
					first = row;
				}
			}
			if (fromEntries) {
				moreNextCommand = new Command(ResourceManager.getMessage(481), ResourceManager.getMessage(393), 8, 0);
				morePrevCommand = new Command(ResourceManager.getMessage(481), ResourceManager.getMessage(393), 8, 0);
				pageOffset = 0;
				if (min < rowCount) {
					this.nextPageMarker = FormItem.newFocusImageItem(screen, 1121376, 1121377, true);
					((FormItem) this.nextPageMarker).setHorizontalAlign(1);
					this.nextPageMarker.setExpandable(false);
					screen.appendItem(this.nextPageMarker);
				}
			}
			if (fromEntries && filterField != null) {
				screen.setFocusedItem(filterField);
			} else {
				screen.setFocusedItem(first);
			}
			AbstractMidletApp.instance.showScreen(screen);
			return;
		}
		for (int i = 0; labels != null && i < labels.length; i++) {
			BaseItem row = FormItem.newList(screen, new String[] { labels[i] }, new int[] { -1 },
					new int[] { 0 }, true, false, (short) 4);
			if (listState == 3 && keys != null && keys.length == labels.length) {
				(row = FormItem.newList(screen, new String[] { labels[i] }, new int[] { 1050624 },
						new int[] { 2, 0 }, true, false, (short) 4)).setLabel(keys[i]);
			} else if (listState == 4) {
				String key = String.valueOf(i);
				row.setLabel(key);
				// Number keys 1-9 select the first nine accounts.
				if (i < 9) {
					char shortcut = String.valueOf(i + 1).toCharArray()[0];
					screen.disableKeyMapShare(false);
					screen.mapKey(new Command(key, 8, 1), shortcut, row, false);
				}
			} else {
				row.setLabel(labels[i]);
			}
			if (i == 0) {
				first = (FormItem) row;
			}
			if (i == 0) {
				firstRow = (FormItem) row;
			}
			screen.appendItem(row);
		}
		if (firstRow != null) {
			screen.setFocusedItem(firstRow);
		} else if (first != null) {
			screen.setFocusedItem(first);
		}
		AbstractMidletApp.instance.showScreen(screen);
	}

	private void jumpTo(int index) {
		showPage(index, true);
	}

	private void turnPage(boolean forward) {
		showPage(-1, forward);
	}

	/**
	 * Replaces the folder rows with a page of up to 50 rows.
	 * 
	 * @param index
	 *            Row to focus, or -1 to move one page
	 */
	private void showPage(int index, boolean forward) {
		BaseItem item = screen.getFirstItem();
		FormItem focus = null;
		BaseItem next;
		for (; item != null; item = next) {
			next = item.getParent();
			if (item instanceof FormItem && ((FormItem) item).getType() == 9) {
				screen.removeItem(item);
			}
		}
		if (this.nextPageMarker != null) {
			screen.removeItem(this.nextPageMarker);
			this.nextPageMarker = null;
		}
		if (this.prevPageMarker != null) {
			screen.removeItem(this.prevPageMarker);
			this.prevPageMarker = null;
		}
		int start = 0;
		if (index < 0) {
			start = pageOffset;
			if (forward) {
				start += 50;
			} else if (start > 50) {
				start -= 50;
			} else {
				start = 0;
			}
		}
		if (index >= 0) {
			start = index / 9 * 9;
		}
		pageOffset = start;
		if (start > 0) {
			this.prevPageMarker = FormItem.newFocusImageItem(screen, 1121378, 1121379, true);
			((FormItem) this.prevPageMarker).setHorizontalAlign(1);
			this.prevPageMarker.setExpandable(false);
			screen.appendItem(this.prevPageMarker);
		}
		int row;
		for (row = start; row < start + 50 && row < rowCount; row++) {
			FormItem entry;
			((BaseItem) (entry = FormItem.newList(screen, new String[] { rows[row][Account.VALUE_INDEX] },
					new int[] { 1120512 }, new int[] { 2, 0 }, true, false, (short) 4))).setLabel(rows[row][Account.KEY_INDEX]);
			entry.setOptions(new String[] { rows[row][Account.KEY_INDEX] });
			entry.setOptionsShown(true, false);
			screen.appendItem(entry);
			if (focus == null) {
				focus = entry;
			}
			if (index == row) {
				focus = entry;
			}
		}
		if (row < rowCount) {
			this.nextPageMarker = FormItem.newFocusImageItem(screen, 1121376, 1121377, true);
			((FormItem) this.nextPageMarker).setHorizontalAlign(1);
			this.nextPageMarker.setExpandable(false);
			screen.appendItem(this.nextPageMarker);
		}
		screen.setFocusedItem(focus);
	}

	public final void showFolders(Object model) {
		showList(model, 1, 0, null);
	}

	public final void showFoldersReset(Object model, boolean flag) {
		Account folders;
		if ((folders = ((MailboxSync) model).getTempIndex()) != null) {
			folders.putList(ResourceManager.getMessage(408), ContactEmailLinker.getUniqueContacts());
		}
		showList(model, 1, 0, null);
	}

	public final void showAccounts(Object model, boolean multiSelect) {
		this.multiSelect = multiSelect;
		showList(model, 4, 0, null);
	}

	public final void showSyncOptions(Object model) {
		ItemScreen optionsScreen = new ItemScreen(this);
		this.model = model;
		state = 2;
		optionsScreen.setFullScreen(false);
		optionsScreen.appendItem(FormItem.newLabelInMode(optionsScreen, ResourceManager.getMessage(359), 2));
		optionsScreen.appendItem(FormItem.newSpacer(optionsScreen, 5, true));
		int[] icons = { 1117248, 1117249 };
		sortRadio = FormItem.newChoiceGroup(optionsScreen, null, 2, new String[] { ResourceManager.getMessage(277) }, icons);
		optionsScreen.appendItem(sortRadio);
		String value = AccountManager.getAccountField(AccountManager.getCurrentAccountIndex(), 19);
		sortRadio.setSelected(0, "all".equals(value));
		optionsScreen.appendItem(FormItem.createPiece(optionsScreen, "", false, true));
		optionsScreen.addItems(FormItem.splitPieces(optionsScreen, ResourceManager.getMessage(112), false, false,
				ItemScreen.colorSlot25, false, 0, false), true);
		continueCommand = optionsScreen.createCommand(ResourceManager.getMessage(480), ResourceManager.getMessage(391));
		optionsScreen.addCommand(continueCommand);
		optionsScreen.setDefaultCommand(ItemScreen.cancelCommand);
		AbstractMidletApp.instance.showScreen(optionsScreen);
	}

	public final ItemScreen createServicePrompt() {
		ItemScreen prompt;
		(prompt = createDetails(-1, ResourceManager.getMessage(166), ResourceManager.getMessage(167), this, false, true,
				true, false)).setFullScreen(false);
		state = 8;
		yesCommand = new Command(ResourceManager.getMessage(442), ResourceManager.getMessage(353), 1, 1);
		noCommand = new Command(ResourceManager.getMessage(427), ResourceManager.getMessage(338), 1, 1);
		prompt.addCommand(yesCommand);
		prompt.setDefaultCommand(noCommand);
		return prompt;
	}

	public final void showContactInfo(Object[] pendingData, String title, String text) {
		ItemScreen infoScreen;
		(infoScreen = new ItemScreen(this, false)).setCenterFlag(true);
		infoScreen.appendItem(FormItem.newImageItem(infoScreen, 1119232, "", false));
		infoScreen.appendItem(FormItem.newLabelInMode(infoScreen, title, 2));
		infoScreen.addItems(FormItem.splitPieces(infoScreen, text, false, false, -1, false,
				infoScreen.getLeftMargin(), false), true);
		String contactName = AccountManager.getGlobalString((short) 27);
		String contactNumber = AccountManager.getGlobalString((short) 28);
		String numberLabel = AccountManager.getGlobalString((short) 29);
		String contactAddress = AccountManager.getGlobalString((short) 30);
		if (!EmailUtils.isEmpty(contactNumber) || !EmailUtils.isEmpty(contactAddress)) {
			boolean hasNumber = !EmailUtils.isEmpty(contactNumber);
			BaseItem[] heading;
			(heading = FormItem.splitPieces(infoScreen, ResourceManager.getMessage(260), false, false, -1, false, 0,
					false))[heading.length - 1].setFocusable(true);
			infoScreen.addItems(heading, true);
			if (!EmailUtils.isEmpty(contactName)) {
				BaseItem[] nameLines;
				(nameLines = FormItem.splitPieces(infoScreen, contactName, false, false, -1, false, 0,
						false))[nameLines.length - 1].setFocusable(true);
				infoScreen.addItems(nameLines, true);
			}
			if (!EmailUtils.isEmpty(contactAddress)) {
				BaseItem link;
				(link = FormItem.createTypedPiece(infoScreen, contactAddress, 11, true, false, -1, false, false))
						.setLabel(contactAddress);
				link.setFocusable(true);
				infoScreen.appendItem(link);
			}
			String caption = null;
			if (!EmailUtils.isEmpty(numberLabel)) {
				caption = new String(numberLabel);
			} else if (hasNumber) {
				caption = new String(contactNumber);
			}
			if (hasNumber) {
				BaseItem link;
				(link = FormItem.createTypedPiece(infoScreen, caption, 10, true, false, -1, false, false))
						.setLabel(contactNumber);
				link.setFocusable(true);
				infoScreen.appendItem(link);
			}
		}
		this.pendingData = pendingData;
		infoScreen.setFullScreen(false);
		state = 10;
		doneCommand = new Command(ResourceManager.getMessage(427), ResourceManager.getMessage(338), 1, 1);
		infoScreen.setDefaultCommand(doneCommand);
		AbstractMidletApp.instance.showScreen(infoScreen);
	}

	public final void showSyncWait(Object model) {
		this.model = model;
		state = 9;
		cancelCommand = new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), 1, 1);
		ItemScreen waitScreen = createDetails(1114673, ResourceManager.getMessage(180), null, this, false, false,
				false, true);
		confirmCommand = waitScreen.createCommand(ResourceManager.getMessage(91), ResourceManager.getMessage(67));
		waitScreen.addCommand(confirmCommand);
		waitScreen.setDefaultCommand(cancelCommand);
		app.showScreen(waitScreen);
	}

	public static final ItemScreen createChoiceList(String title, String[] options, String selected,
			ItemCommandHandler cmdHandler) {
		ItemScreen choiceScreen;
		(choiceScreen = new ItemScreen(cmdHandler)).setFullScreen(false);
		choiceScreen.setOverrideColor(ItemScreen.colorSlot13);
		choiceScreen.appendItem(FormItem.createPiece(choiceScreen, title, false, false));
		for (int i = 0; i < options.length; i++) {
			FormItem option = FormItem.newList(choiceScreen, new String[] { options[i] }, new int[] { -1 },
					new int[] { 0 }, false, false, (short) 4);
			choiceScreen.appendItem(option);
			if (options[i].equals(selected) || EmailUtils.isEmpty(selected) && i == 0) {
				choiceScreen.setFocusedItem(option);
			}
		}
		choiceScreen.addCommand(ItemScreen.viewCommand);
		choiceScreen.setDefaultCommand(ItemScreen.defaultPopupCommand);
		return choiceScreen;
	}

	public final void onCommand(Command command, BaseItem item, ItemScreen current) {
		if (command == saveCommand) {
			String code;
			if ((code = addressField.getTextValue()).length() != maxLength) {
				return;
			}
			if (accountId != -1) {
				AccountManager.setAccountField(accountId, 18, "0", true);
			}
			if (account == null) {
				String login = AccountManager.getAccountField(accountId, 6) + "/" + code;
				app.screen.login(accountId, login, ResourceManager.getMessage(ResourceManager.CONNECTING), false, null);
				return;
			}
			account.setMessageInfo((String) null, code);
			account.pendingCode = "";
			app.screen.resume(ResourceManager.getMessage(ResourceManager.CONNECTING),
					accountId == -1 ? -1 : Integer.parseInt(AccountManager.getAccountField(accountId, 0)));
		} else {
			if (command == backCommand) {
				AccountManager.setAccountField(accountId, 18, "0", true);
				AbstractMidletApp.instance.dispatch(returnData);
				return;
			}
			if (command == applyCommand) {
				AccountManager.updateAccount(((MailboxSync) model).getName(), choiceField.getSelectedIndex(),
						textField.getTextValue());
				app.handleCommand(model);
				return;
			}
			if (command == cancelCommand2) {
				app.handleCommand(model);
				return;
			}
			if (command == returnCommand) {
				switch (state) {
				case 0:
					AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeSimpleRequest(null));
					return;
				case 1:
					app.openFolder(null, false);
					return;
				default:
					app.handleCommand(model);
					return;
				}
			}
			if (command == app.abortCommand) {
				app.screen.getCurrentForm().transport.cancelQueued();
				ItemScreen.getCanvas().repaint();
				return;
			}
			if (command == ItemScreen.defaultPopupCommand) {
				if (app.waiting) {
					app.waiting = false;
				}
				AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeSimpleRequest(null));
				return;
			}
			if (command == this.nextCommand || command == previousCommand) {
				navigate(command);
				return;
			}
			dispatch: switch (state) {
			case 0:
				if (mode == 0) {
					if (command == replyCommand) {
						AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeFullRequest((short) 4098, null,
								AbstractMidletApp.makeShortRequest((short) 0, AbstractMidletApp.makeSimpleRequest(null)), false));
						return;
					}
					if (command == homeCommand) {
						app.showHome();
						return;
					}
					if (command == propertiesCommand) {
						app.showDialogWith(AbstractMidletApp.makeShortRequest((short) 0, AbstractMidletApp.makeSimpleRequest(null)),
								ResourceManager.getMessage(269), ResourceManager.getMessage(264));
						return;
					}
					if (command == scrollUpCommand) {
						current.onKeyPressed(-1);
						return;
					}
					if (command == scrollDownCommand) {
						current.onKeyPressed(-2);
						current.markDirty();
						current.repaint2();
						return;
					}
					if (command == forwardCommand) {
						AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeFullRequest((short) 4100, null,
								AbstractMidletApp.makeShortRequest((short) 0, AbstractMidletApp.makeSimpleRequest(null)), false));
						return;
					}
					if (command == null) {
						setShowMeta(!expanded);
						listBuilt = false;
						AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeShortRequest((short) 0,
								AbstractMidletApp.makeSimpleRequest(null)));
						return;
					}
					if (command != expandMetaCommand && command != collapseMetaCommand) {
						if (command == replyAllCommand) {
							AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeFullRequest((short) 4099, null,
									AbstractMidletApp.makeShortRequest((short) 0, AbstractMidletApp.makeSimpleRequest(null)), false));
							return;
						}
						if (command == addContactCommand) {
							if (store != null && !EmailUtils.isEmpty(entryId)) {
								String label = null;
								if (item instanceof LabelItem) {
									label = ((LabelItem) item).getText();
								} else if (item instanceof FormItem) {
									label = ((FormItem) item).getTextValue();
								}
								String contactName = label == null ? "" : label;
								String address;
								String contactAddress;
								// The sender's own name is used for the sender's address.
								if ((contactAddress = (address = EmailUtils.isEmpty(selectedAddress)
										? store.getSenderAddress(entryId) : selectedAddress) == null ? "" : address)
										.equals(store.getSenderAddress(entryId))) {
									contactName = store.getSenderName(entryId);
								}
								Object[] back = AbstractMidletApp.makeShortRequest((short) 0, AbstractMidletApp.makeSimpleRequest(null));
								new ContactEmailLinker().start(contactAddress, contactName, back);
								return;
							}
							return;
						}
						if (command == deleteMessageCommand) {
							if (AccountManager.getGlobalInt((short) 2) == 1) {
								app.deleteMessages(true, true);
								return;
							}
							cancelCommand = new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), 1, 1);
							confirmCommand = new Command(ResourceManager.getMessage(468), ResourceManager.getMessage(380), 1, 1);
							ItemScreen dialog = createDialog(ResourceManager.getMessage(177), confirmCommand,
									cancelCommand, this, 1114673, false, true, false);
							app.showScreen(dialog);
							return;
						}
						if (command == moveCommand) {
							app.showMove();
							return;
						}
						if (command == this.detailCommand) {
							if (current != null) {
								int index = ((Integer) ((Vector) current.getData()).elementAt(1)).intValue();
								Vector attachments = store.getAttachments(entryId);
								MailEntry entry = null;
								if (index > -1 && index < attachments.size()) {
									entry = (MailEntry) attachments.elementAt(index);
								}
								app.setReturnData((Object[]) ((Vector) current.getData()).elementAt(0));
								app.openAttachment(entry);
								return;
							}
							break dispatch;
						}
						if (command != openAttachmentCommand && command != saveAttachmentCommand) {
							if (command == selectCommand) {
								Object[] back = AbstractMidletApp.makeShortRequest((short) 0, AbstractMidletApp.makeSimpleRequest(null));
								AbstractMidletApp.instance.dispatch(back);
								return;
							}
							if (command == loadNextCommand) {
								pendingField = nextItemField;
								AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeShortRequest((short) 1,
										AbstractMidletApp.makeSimpleRequest(null)));
								return;
							}
							if (command == loadPreviousCommand) {
								pendingField = prevItemField;
								AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeShortRequest((short) -1,
										AbstractMidletApp.makeSimpleRequest(null)));
								return;
							}
							if (command == confirmCommand) {
								app.deleteMessages(true, true);
								return;
							}
							if (command == cancelCommand) {
								app.handleCommand(model);
								return;
							}
							if (command == quickListCommand) {
								showQuickList(current);
								return;
							}
							break dispatch;
						}
						if (item != null && item.getType() == 21) {
							String key = item.getLabel();
							int index;
							try {
								index = Integer.parseInt(key);
							} catch (Exception e) {
								index = -1;
							}
							Vector attachments = store.getAttachments(entryId);
							MailEntry entry = null;
							if (index > -1 && index < attachments.size()) {
								entry = (MailEntry) attachments.elementAt(index);
							}
							boolean unlocked = !EmailUtils.isLocked(entry.fileName)
									&& (entry.mimeType.length() <= 0 || !EmailUtils.isDrmType(entry.mimeType)
											|| EmailUtils.hasRights(entry.mimeType, entry.contentId));
							// Ask before opening an attachment.
							if (command == openAttachmentCommand && unlocked && AccountManager.isGlobalFlagSet((short) 22)) {
								(new String[1])[0] = entry.displayName;
								selectCommand = new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), 1, 1);
								ItemScreen.setLeadingEllipsis(true);
								String shortName = ItemScreen.fitText(entry.displayName, ScreenManager.getWidth3() * 7 / 10);
								ItemScreen.setLeadingEllipsis(false);
								ItemScreen dialog = createDetails(1114673,
										ResourceManager.getFormattedMessage(179, new String[] { EmailUtils.formatSize((long) entry.size) }),
										ResourceManager.getFormattedMessage(178, new String[] { shortName }), this, false, false, false,
										true);
								this.detailCommand = dialog.createCommand(ResourceManager.getMessage(468),
										ResourceManager.getMessage(380));
								dialog.addCommand(this.detailCommand);
								dialog.setDefaultCommand(selectCommand);
								Vector data;
								(data = new Vector()).addElement(app.getParams());
								data.addElement(new Integer(index));
								dialog.setData(data);
								app.showScreen(dialog);
								break dispatch;
							}
							if (entry != null) {
								if (command == openAttachmentCommand) {
									app.openAttachment(entry);
									break dispatch;
								}
								app.saveAttachment(entry, AbstractMidletApp.instance.display);
							}
							return;
						}
						break dispatch;
					}
					if (item == metaToggle) {
						setShowMeta(!expanded);
						pendingAction = 1;
					}
					if (item == subMetaToggle) {
						setShowSubMeta(!subExpanded);
						pendingAction = 2;
					}
					listBuilt = false;
					AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeShortRequest((short) 0,
							AbstractMidletApp.makeSimpleRequest(null)));
					return;
				}
				if (mode == 1) {
					short previous = ((Integer) current.getData()).shortValue();
					if (command == ItemScreen.viewCommand) {
						store.setRead(store.findIndex(entryId), true);
						Account folder;
						Account2 target = (folder = ((MailboxSync) model).getFolderIndex()).getFolder(current.getFocusedItem().getLabel());
						app.navigateTo((short) 265);
						app.openItem(target);
						return;
					}
					if (command == ItemScreen.cancelCommand) {
						closePopupList();
						mode = previous;
					}
					return;
				}
				break;
			case 1:
			case 3:
				if (command != pickCommand && command != ItemScreen.viewCommand) {
					if (command == searchCommand) {
						String key;
						String name = Account.nameFor(key = item != null ? item.getLabel() : "");
						new ContactEmailLinker().start(key, name, new Object[] { this });
						return;
					}
					if (command == filterCommand) {
						if (item == filterField) {
							BaseItem match;
							if ((match = ContactEmailLinker.findItemByPrefix(current, filterField.getTextValue())) != null) {
								current.setFocusedItem(match);
								break dispatch;
							}
							String prefix = filterField.getTextValue().toLowerCase();
							for (int i = 0; i < rowCount; i++) {
								String name;
								String normalized;
								if ((normalized = (name = rows[i][Account.VALUE_INDEX]) != null ? name.toLowerCase().trim() : "")
										.startsWith(prefix)) {
									jumpTo(i);
									break dispatch;
								}
							}
							return;
						}
						if (filterField != null) {
							current.setFocusedItem(filterField);
							return;
						}
						break dispatch;
					}
					if (command == moreNextCommand) {
						turnPage(true);
						return;
					}
					if (command == morePrevCommand) {
						turnPage(false);
						return;
					}
					if (command == ItemScreen.cancelCommand) {
						if (state == 1) {
							app.openFolder(null, false);
							return;
						}
						if (state == 3) {
							AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeSimpleRequest(null));
							return;
						}
					}
					break;
				}
				if (state == 1) {
					String key = item.getLabel() != null ? item.getLabel() : "";
					app.openFolder(new String[] { key }, false);
					return;
				}
				if (state == 3) {
					Account folder;
					int offset = (folder = ((MailboxSync) model).getFolderIndex()).indexOfName(current.getFocusedItem().getLabel())
							- folder.getSelectedIndex();
					folder.shiftIndex(offset);
					String name = folder.getNames()[(short) folder.getSelectedIndex()];
					AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeSimpleRequest(ResourceManager.getFormattedMessage(503,
							new String[] { name })));
					return;
				}
				break;
			case 2: {
				boolean all = sortRadio.getSelectedChoice() == 0;
				if (command == continueCommand) {
					app.saveSync(all);
					return;
				}
				if (command == ItemScreen.cancelCommand) {
					AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeSimpleRequest(null));
					return;
				}
				break;
			}
			case 4: {
				int index;
				if (current.getFocusedItem() != null) {
					index = Integer.parseInt(current.getFocusedItem().getLabel());
				} else {
					index = Integer.parseInt((String) current.getData());
				}
				if (command == ItemScreen.viewCommand) {
					app.openFolder(new String[] { menuItems[index] }, true);
					return;
				}
				if (command == ItemScreen.cancelCommand) {
					if (multiSelect) {
						returnToCaller();
					}
					app.openFolder(null, false);
					return;
				}
				if (command == editCommand) {
					int editMode = multiSelect ? 1 : 0;
					TextInputScreen editor;
					(editor = new TextInputScreen(app, menuItems, index, (short) editMode)).show();
					return;
				}
				if (command == deleteCommand) {
					confirmDeleteCommand = new Command(ResourceManager.getMessage(432), ResourceManager.getMessage(384), 1, 1);
					this.cancelDeleteCommand = new Command(ResourceManager.getMessage(429), ResourceManager.getMessage(340), 1, 1);
					ItemScreen dialog;
					(dialog = createDialog(ResourceManager.getFormattedMessage(184, new String[] { menuItems[index] }),
							confirmDeleteCommand, this.cancelDeleteCommand, this, 1114673, false, false, false))
							.setData(current.getFocusedItem().getLabel());
					app.showScreen(dialog);
					return;
				}
				if (command != this.cancelDeleteCommand && command != confirmDeleteCommand) {
					if (command == chooseCommand) {
						app.editAccount(multiSelect, menuItems[index]);
						return;
					}
					if (command == openCommand) {
						if (multiSelect) {
							returnToCaller();
						}
						if (ResourceManager.getMessage(412).equals(menuItems[index])) {
							app.openFolder(null, false);
							return;
						}
						app.openFolder(new String[] { menuItems[index] }, true);
						return;
					}
					if (command == defaultCommand) {
						AccountManager.removeQuickText(index);
						if (multiSelect) {
							app.showHome();
							return;
						}
						app.refreshAccounts(null);
						return;
					}
					// Number key shortcut for an account row
					String key;
					if (command != null && item != null && !EmailUtils.isEmpty(key = item.getLabel())
							&& key.equals(command.getLabel())) {
						Integer.parseInt(key);
						current.setFocusedItem(item);
						current.onKeyPressed(-5);
					}
					break;
				}
				if (command == confirmDeleteCommand) {
					AccountManager.resetQuickText(index);
				}
				if (multiSelect) {
					app.showHome();
					return;
				}
				app.refreshAccounts(null);
				return;
			}
			case 8:
				if (command == yesCommand) {
					AccountManager.setEnabled(9, true);
					AccountManager.reset(9);
					if (AccountManager.isConfigured(9, false)) {
						app.setupMode = 1;
						app.connect(9, false);
						return;
					}
					app.startSetup();
					return;
				}
				if (command == noCommand) {
					app.cancelSetup();
					return;
				}
				break;
			case 9:
				if (command == confirmCommand) {
					AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeOpRequestA());
					return;
				}
				if (command == cancelCommand) {
					app.handleCommand(model);
					return;
				}
				break;
			case 10:
				if (command == doneCommand) {
					if (pendingData != null) {
						AbstractMidletApp.instance.dispatch(pendingData);
						return;
					}
					app.openFolder(null, false);
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	public final Command[] commandsFor(BaseItem item, ItemScreen current) {
		Vector commands = new Vector();
		if (state == 0) {
			if (item.getType() == 6 && (metaToggle == item || subMetaToggle == item)) {
				if ("META_EXPAND".equals(item.getLabel())) {
					if (expandMetaCommand == null) {
						expandMetaCommand = new Command(ResourceManager.getMessage(450), ResourceManager.getMessage(361), 8, 0);
					}
					commands.addElement(expandMetaCommand);
				} else if ("META_COLLAPSE".equals(item.getLabel())) {
					if (collapseMetaCommand == null) {
						collapseMetaCommand = new Command(ResourceManager.getMessage(434), ResourceManager.getMessage(345), 8, 0);
					}
					commands.addElement(collapseMetaCommand);
				}
			}
			if (item == prevItemField) {
				commands.addElement(loadPreviousCommand);
			} else if (item == nextItemField) {
				commands.addElement(loadNextCommand);
			}
			if (item.getType() == 12 && item instanceof LabelItem) {
				selectedAddress = item.getLabel();
				commands.addElement(addContactCommand);
			}
		} else if ((state == 1 || state == 3) && item != null && item.getType() != 2) {
			if (nextPageMarker == item) {
				commands.addElement(moreNextCommand);
			} else if (prevPageMarker == item) {
				commands.addElement(morePrevCommand);
			} else {
				commands.addElement(pickCommand);
			}
		}
		if (item != null && item.getType() == 21) {
			int index = Integer.parseInt(item.getLabel());
			Vector attachments = store.getAttachments(entryId);
			MailEntry entry;
			if (index > -1 && index < attachments.size()
					&& (entry = (MailEntry) attachments.elementAt(index)).available) {
				commands.addElement(openAttachmentCommand);
			}
			commands.addElement(saveAttachmentCommand);
		}
		if (commands.size() == 0) {
			return new Command[0];
		}
		Command[] result = new Command[commands.size()];
		commands.copyInto(result);
		return result;
	}

	public final boolean isCommandEnabled(Command command) {
		if (viewStyle == 3 && (command == replyCommand || command == replyAllCommand || command == homeCommand)) {
			return false;
		}
		return true;
	}

	public final void onItemSelected(BaseItem item) {
		if (item == choiceList) {
			short selected;
			if ((selected = choiceList.getSelectedIndex()) < ((MailboxSync) model).getTempIndex().getLabels().length) {
				Account folders;
				(folders = ((MailboxSync) model).getTempIndex()).shiftIndex(selected - folders.getSelectedIndex());
			}
			showFolders(model);
		}
	}

	public final boolean isActive() {
		return false;
	}

	/**
	 * Returns to the screen that opened the account list, if any.
	 */
	private void returnToCaller() {
		Object[] data;
		Short kind;
		if (this.model instanceof Object[] && (kind = (Short) (data = (Object[]) this.model)[0]).shortValue() == 4120) {
			Object[] target = (Object[]) data[1];
			AbstractMidletApp.instance.dispatch(target);
		}
	}

	public static void setShowMeta(boolean showMetadata) {
		expanded = showMetadata;
	}

	public static void setShowSubMeta(boolean showSubMetadata) {
		subExpanded = showSubMetadata;
	}

	/**
	 * Moves to the next or previous message, loading the adjacent page when
	 * needed.
	 */
	private void navigate(Command cmd) {
		if (this.store == null) {
			return;
		}
		MailDetails sequence;
		boolean[] checkFlags;
		boolean previousLook = (checkFlags = (sequence = this.store).getPagingFlags())[0];
		boolean nextLook = checkFlags[1];
		sequence.refresh();
		int displayPos = sequence.position;
		int spanSize = sequence.getCount();
		Command next = this.nextCommand;
		Command previous = this.previousCommand;
		if (cmd == next) {
			displayPos++;
			if (spanSize > 0 && displayPos > spanSize - 1) {
				if (!nextLook) {
					return;
				}
				sequence.loadPage(true);
				sequence = sequence.owner.getDetails();
				displayPos = 0;
			}
		} else if (cmd == previous) {
			displayPos--;
			if (spanSize > 0 && displayPos < 0) {
				if (!previousLook) {
					return;
				}
				sequence.loadPage(false);
				displayPos = (sequence = sequence.owner.getDetails()).getCount();
				displayPos--;
			}
		}

		this.store = sequence;
		app.position = this.store.position;
		this.store.setPosition(displayPos);
		expanded = false;
		subExpanded = false;
		AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeShortRequest((short) 0, AbstractMidletApp.makeSimpleRequest(null)));
	}

	private void showQuickList(ItemScreen detailsBox) {
		app.abortCommand = null;
		AbstractMidletApp.instance.showScreen(detailsBox);
		ItemScreen.getCanvas().repaint();
		short stage = mode;
		mode = 1;
		createPopupList(this, detailsBox, items);
		listScreen.setData(new Integer(stage));
	}

	/**
	 * Popup list anchored to the bottom of the screen.
	 * 
	 * @param cmdHandler
	 *            Which screen handles commands
	 * @param itemPane
	 *            The screen to return to
	 * @param items
	 *            Caption and key arrays to display
	 * @return The popup screen
	 */
	public static ItemScreen createPopupList(ItemCommandHandler cmdHandler, ItemScreen itemPane, Vector items) {
		listScreen = new ItemScreen(cmdHandler);
		previousScreen = itemPane;
		// A popup: it is drawn in the area set below, so it stays fullScreen.
		listScreen.setFullScreen(true);
		listScreen.setBorder(false);
		listScreen.setCenterFlag(true);
		int h = 0;
		int miH = listScreen.getSoftkeyHeight();
		int[] selectableColors = { 1050624 };
		int[] focusStyles = { 2, 0 };

		for (int x = 0; x < items.size(); x++) {
			String[] itemStrings = (String[]) items.elementAt(x);
			BaseItem item;
			(item = FormItem.newList(listScreen, new String[] { itemStrings[Account.VALUE_INDEX] },
					selectableColors, focusStyles, false, false, (short) 4)).setLabel(itemStrings[Account.KEY_INDEX]);
			listScreen.appendItem(item);

			// Limit the height
			if (h < ScreenManager.getHeight3() - miH * 5) {
				h += item.getHeight4();
			}
		}

		// Widen by half if it still fits the screen.
		int w;
		if ((w = listScreen.getWidth2()) + listScreen.getWidth2() / 2 < ScreenManager.getWidth3()) {
			w += listScreen.getWidth2() / 2;
		}
		int x = ScreenManager.getWidth3() / 2 - w / 2;
		int y = ScreenManager.getHeight3() - h - miH;

		listScreen.setArea(x, y, w, h);
		listScreen.setDefaultCommand(ItemScreen.cancelCommand);
		listScreen.addCommand(ItemScreen.viewCommand);

		AbstractMidletApp.instance.showScreen(listScreen);
		ItemScreen.getCanvas().repaint();
		return listScreen;
	}

	/**
	 * Closes the popup list and shows the previous screen.
	 */
	private static void closePopupList() {
		if (previousScreen != null) {
			AbstractMidletApp.instance.showScreen(previousScreen);
			listScreen = null;
			previousScreen = null;
		}
	}

	/**
	 * Returns the quick list entries for the current folder, or an empty list
	 * for folder types 4 and -23.
	 */
	public static Vector getQuickItems(Object model) {
		Account account;
		Account2 source;
		if ((source = (account = ((MailboxSync) model).getFolderIndex()).getCurrentFolder()).type != 4 && source.type != -23) {
			return account.listEntries(true, true, true);
		}
		return new Vector();
	}
}
