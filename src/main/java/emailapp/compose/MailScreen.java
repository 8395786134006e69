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
				detailsPane.applyDialogStyle();
			}

			detailsPane.setHeaderShown(false);
			detailsPane.headerShown = false;

			detailsPane.setBoxLayout();

			detailsPane.setOverlay(true);
			detailsPane.setRounded(true);
			detailsPane.setScrollbar(false);
			layoutBox(detailsPane, -1);

			// Icon
			FormItem icon = null;
			int detailsSize = 0, iconSize = 0;
			if (resId > -1) {
				(icon = FormItem.createIcon(detailsPane, resId, "", true)).setAlignment(8, 6);
				iconSize = icon.getIconHeight() + 12;
				((BaseItem) icon).setInteractive(false);
			}

			// Subheader
			BaseItem[] headers = null;
			if (!EmailUtils.isEmpty(s2)) {
				headers = FormItem.createTextLines(detailsPane, s2, false, true, -1, true, 0,
						false);
				for (int k = 0; k < headers.length; k++) {
					detailsSize += headers[k].getHeight();
					headers[k].setInteractive(false);
				}
			}

			BaseItem[] items = null;
			if (!asHtml) {
				// Create details box
				if ((items = FormItem.createTextLines(detailsPane, s1, false, false, -1, false, 0,
						false)) != null) {
					for (int k = 0; k < items.length; k++) {
						detailsSize += items[k].getHeight();
						items[k].setInteractive(false);
					}
				}
			} else if (s1 != null) {
				// Render as markup
				StringBuffer markupBuf;
				EmailUtils.appendMarkup(markupBuf = new StringBuffer(), '\uE003', (short) 0);
				markupBuf.append((Object) EmailUtils.escape(s1.toCharArray(), true));
				items = EmailUtils.renderMarkup(detailsPane, markupBuf.toString()
						.toCharArray(), false, false, ItemScreen.defaultFont);
				for (int k = 0; k < items.length; k++) {
					detailsSize += items[k].getHeight();
					items[k].setInteractive(false);
				}
			}

			if (detailsSize > 0) {
				detailsSize += iconSize;
			}

			// Height is capped at four fifths of the screen
			layoutBox(detailsPane, Math.min((ScreenManager.getHeight() << 2) / 5, iconSize
					+ detailsSize));

			if (icon != null) {
				detailsPane.add(FormItem.createSpacer(detailsPane, 6, true));
				detailsPane.add(icon);
				detailsPane.add(FormItem.createSpacer(detailsPane, 6, true));
			}

			if (headers != null) {
				detailsPane.addAll(headers, true);
			}

			if (items != null) {
				detailsPane.addAll(items, true);
			}

			// Add blank space at bottom.
			if (headers != null || items != null) {
				detailsPane.add(FormItem.createSpacer(detailsPane, 6, true));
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
			detailsSample.applyDialogStyle();
		}
		detailsSample.setHeaderShown(isForm);
		detailsSample.headerShown = isForm;

		if (!defStyle) {
			detailsSample.setBoxLayout();
			detailsSample.add(FormItem.createIcon(detailsSample, 1246208, "", false));
		}

		if (!defStyle) {
			detailsSample.setShaded(false);
		}

		if (id > -1) {
			FormItem notify = FormItem.createIcon(detailsSample, id, "", true);
			int margin = Math.max(0, (40 - EmailUtils.getImage(id).getHeight()) / 2);
			detailsSample.add(FormItem.createSpacer(detailsSample, margin, true));
			detailsSample.add(notify);
			detailsSample.add(FormItem.createSpacer(detailsSample, margin, true));
		}

		if (!EmailUtils.isEmpty(subHeader)) {
			detailsSample.addAll(FormItem.createTextLines(detailsSample, subHeader, false, true,
					-1, true, 0, false), true);
		}

		if (!showTitle) {
			detailsSample.addAll(FormItem.createTextLines(detailsSample, details, false, false,
					-1, false, 0, false), true);
		} else {
			StringBuffer sb;
			EmailUtils.appendMarkup(sb = new StringBuffer(), '\uE003', (short) 0);
			sb.append((Object) EmailUtils.escape(details.toCharArray(), true));
			detailsSample.addAll(EmailUtils.renderMarkup(detailsSample, sb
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
		int calcWidth = ScreenManager.getWidth() * 9 / 10;
		int x = (ScreenManager.getWidth() - calcWidth) / 2;
		int y;
		if (userHeight != -1) {
			y = userHeight;
		} else {
			int calcHeight = detailsPane.getBarHeight();
			if (detailsPane.getCommandBar() != null) {
				calcHeight += detailsPane.getCommandBar().getHeight();
			}
			y = (ScreenManager.getHeight() - calcHeight) / 2;
		}
		detailsPane.setBounds(x, ScreenManager.getHeight() - detailsPane.getBarHeight() - y - 5,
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
				true)).setDuration(maxHeight);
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
		detailsPane.setBackCommand(cmd2);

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
		int convoIndex = this.store.indexOf(entry);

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
		if ((myAddress = AccountManager.getSetting(AccountManager.getCurrentAccount(), 20)) != null) {
			int originalRecipientSize = rawEmails.size();
			for (int x = 0; x < originalRecipientSize; x++) {
				if (myAddress.equals(rawEmails.elementAt(x))) {
					rawEmails.removeElementAt(x);
					decodedNames.removeElementAt(x);
					originalRecipientSize--;
				}
			}
		}

		String dateRelative = AccountManager.formatDate(this.store.getDate(entry),
				this.store.getTime(entry), false, true);

		ItemScreen detailsScreen;
		(detailsScreen = new ItemScreen(this)).setFullScreen(false);
		detailsScreen.setHeaderShown(true);
		detailsScreen.setSpacing(detailsScreen.getLineHeight() / 2);
		detailsScreen.addCommand(ItemScreen.menuCommand);
		BaseItem titleItem;
		if ((titleItem = (FormItem) detailsScreen.getTitleItem()) != null) {
			titleItem.setLineBreak(true);
		}

		state = 0;
		this.model = model;
		listBuilt = false;

		BaseItem tempHeadingItem = null;
		int colWidth = EmailUtils.getImage(1121056).getWidth();

		if (expanded) {
			BaseItem toggle;
			((FormItem) (toggle = FormItem.createToggle(detailsScreen, 1120800, 1120801, true))).setAnchor(4);
			((FormItem) toggle).setActionType((short) 1);
			toggle.setFocusable(false);
			toggle.setKey("META_COLLAPSE");
			metaToggle = toggle;
			detailsScreen.add(toggle);

			// Empty summary as place-holder
			tempHeadingItem = FormItem.createLabel(detailsScreen, "", false, false, 2105504, false, false);
			detailsScreen.add(tempHeadingItem);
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

			String summary = AccountManager.joinAddresses(senderNames, senderAddresses);
			String toValue = AccountManager.joinAddresses(decodedNames, rawEmails);
			String ccValue = AccountManager.joinAddresses(ccDecodedNames, ccRawEmails);
			String recipients = toValue.replace(';', ',');
			ccValue.replace(';', ',');

			((FormItem) (tempHeadingItem = FormItem.createToggle(detailsScreen, 1121056, 1121057, true))).setAnchor(4);
			((FormItem) tempHeadingItem).setActionType((short) 1);
			tempHeadingItem.setFocusable(false);
			tempHeadingItem.setKey("META_EXPAND");
			metaToggle = tempHeadingItem;
			detailsScreen.add(tempHeadingItem);

			summaryField = FormItem.createLabel(detailsScreen,
					ItemScreen.truncate(summary, detailsScreen.getContentWidth() - colWidth - 8),
					true, true, 2105504, false, false);
			summaryField.setKey(String.valueOf(summaryField.hashCode()));
			detailsScreen.add(summaryField);

			if (!EmailUtils.isEmpty(labelA)) {
				((LabelItem) (tempHeadingItem = FormItem.createLabel(detailsScreen, ItemScreen.truncate(
						labelA, detailsScreen.getContentWidth() - colWidth - 8), false,
						true, 0, false, false))).setIndent(colWidth);
				detailsScreen.add(tempHeadingItem);
			}
			if (!EmailUtils.isEmpty(labelB)) {
				((LabelItem) (tempHeadingItem = FormItem.createLabel(detailsScreen, ItemScreen.truncate(
						labelB, detailsScreen.getContentWidth() - colWidth - 8), false,
						true, ItemScreen.dimColor, false, false))).setIndent(colWidth);
				detailsScreen.add(tempHeadingItem);
			}

			// Recipients line
			if (!EmailUtils.isEmpty(recipients) && recipientCount > 1) {
				((LabelItem) (tempHeadingItem = FormItem.createLabel(detailsScreen,
						ItemScreen.truncate(ResourceManager.getString(323) + recipients,
								detailsScreen.getContentWidth() - colWidth - 8), false, true,
						ItemScreen.dimColor, false, false))).setIndent(colWidth);
				detailsScreen.add(tempHeadingItem);
			}
		}

		senderNames.removeAllElements();
		senderAddresses.removeAllElements();

		if (expanded) {
			LabelItem textLabel;
			((LabelItem) (textLabel = FormItem.createLabel(detailsScreen, "", false, false, 2105504, false,
					false))).setIndent(colWidth);
			detailsScreen.add(textLabel);
			addWrappedText(detailsScreen, EmailUtils.isEmpty(labelA) ? ResourceManager.getString(494) : labelA,
					textLabel, colWidth);
			((LabelItem) (tempHeadingItem = FormItem.createLabel(detailsScreen, "", false, false, 2105504,
					false, false))).setIndent(colWidth);
			detailsScreen.add(tempHeadingItem);
			addWrappedText(detailsScreen, dateRelative, tempHeadingItem, colWidth, ItemScreen.dimColor);
		}

		if (layoutMode == 0) {
			String toText;
			if ((rawEmails.size() > 0 || decodedNames.size() > 0) && recipientCount > 1
					&& !EmailUtils.isEmpty(toText = AccountManager.joinAddresses(decodedNames, rawEmails))) {
				layoutMode = 2;
			}
			String ccText;
			if (layoutMode == 0 && (ccRawEmails.size() > 0 || ccDecodedNames.size() > 0)
					&& !EmailUtils.isEmpty(ccText = AccountManager.joinAddresses(ccDecodedNames, ccRawEmails))) {
				layoutMode = 2;
			}
		}

		boolean firstItemAdded = false;
		if (layoutMode == 1) {
			// "To" field
			if ((rawEmails.size() > 0 || decodedNames.size() > 0) && recipientCount > 1) {
				LabelItem heading;
				((LabelItem) (heading = FormItem.createLabel(detailsScreen, ResourceManager.getString(323),
						false, false, 0, false, false))).setIndent(colWidth);
				detailsScreen.add(heading);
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
				((LabelItem) (heading = FormItem.createLabel(detailsScreen, ResourceManager.getString(292),
						false, false, 0, false, false))).setIndent(colWidth);
				detailsScreen.add(heading);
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
					&& !EmailUtils.isEmpty(toText = AccountManager.joinAddresses(decodedNames, rawEmails))
					&& expanded) {
				LabelItem heading;
				((LabelItem) (heading = FormItem.createLabel(detailsScreen, ResourceManager.getString(323),
						false, false, 2105504, false, false))).setIndent(colWidth);
				detailsScreen.add(heading);
				LabelItem value = FormItem.createLabel(detailsScreen, ItemScreen.truncate(toText,
						detailsScreen.getWidth() - detailsScreen.getLeftMargin()
								- FormItem.measurePieces(heading, null) - 1),
						false, true, 0, false, false);
				firstItemAdded = false;
				detailsScreen.add(value);
			}
			String ccText;
			if ((ccRawEmails.size() > 0 || ccDecodedNames.size() > 0)
					&& !EmailUtils.isEmpty(ccText = AccountManager.joinAddresses(ccDecodedNames, ccRawEmails))
					&& expanded) {
				LabelItem heading;
				((LabelItem) (heading = FormItem.createLabel(detailsScreen, ResourceManager.getString(292),
						false, false, 2105504, false, false))).setIndent(colWidth);
				detailsScreen.add(heading);
				detailsScreen.add(FormItem.createLabel(detailsScreen, ItemScreen.truncate(ccText,
						detailsScreen.getWidth() - detailsScreen.getLeftMargin()
								- FormItem.measurePieces(heading, null) - 1),
						false, true, 0, false, false));
			}
		}

		// Attachments
		int fileCount;
		if (cAttach != null && (fileCount = cAttach.size()) > 0) {
			detailsScreen.add(FormItem.createSeparator(detailsScreen, "-"));
			BaseItem attachFilesItem;
			((FormItem) (attachFilesItem = FormItem.createIcon(detailsScreen, 1122304, "", true))).setAnchor(4);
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
				((FormItem) (toggle = FormItem.createToggle(detailsScreen, 1121056, 1121057, true))).setAnchor(4);
				((FormItem) toggle).setActionType((short) 1);
				toggle.setFocusable(false);
				toggle.setKey("META_EXPAND");
				subMetaToggle = toggle;
				detailsScreen.add(toggle);
				detailsScreen.add(attachFilesItem);
				addAttachmentSummary(cAttach, detailsScreen);
			} else {
				// Collapse toggle only for more than one attachment
				if (multiFiles) {
					BaseItem toggle;
					((FormItem) (toggle = FormItem.createToggle(detailsScreen, 1120800, 1120801, true))).setAnchor(4);
					((FormItem) toggle).setActionType((short) 1);
					toggle.setFocusable(false);
					toggle.setKey("META_COLLAPSE");
					subMetaToggle = toggle;
					detailsScreen.add(toggle);
				}
				addAttachmentItems(cAttach, detailsScreen, multiFiles);
			}
		}
		detailsScreen.add(FormItem.createSeparator(detailsScreen, "-"));
		detailsScreen.setFocus((BaseItem) null);
		defaultFocus = metaToggle;
		if (show) {
			AbstractMidletApp.Dispatcher.show(detailsScreen);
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
		if (!EmailUtils.isEmpty(encodedMetadataId = AccountManager.getSetting(
				AccountManager.getCurrentAccount(), 0))) {
			newMetadataId = Integer.parseInt(encodedMetadataId);
		}

		for (int x = 0; x < count; x++) {
			String nick = (String) decodedNameStrings.elementAt(x);
			String additionalAddress = (String) rawEmailStrings.elementAt(x);
			String useOptionSettings;
			if ("1".equals(AccountManager.getOption(newMetadataId, (short) 16)) && showFullAddress) {
				useOptionSettings = EmailUtils.isEmpty(nick) ? additionalAddress
						: nick + " <" + additionalAddress + ">";
			} else {
				useOptionSettings = EmailUtils.isEmpty(nick) ? additionalAddress : nick;
			}

			FormItem.appendWrapped(detailsScreen, collector, ItemScreen.defaultFont,
					useOptionSettings.toString(), true, -1, x == count - 1, false, false, 0, false,
					detailsScreen.getWidth() - dashWidth, '\uE001', x == 0, true, false);

			for (; collected < collector.size(); collected++) {
				((LabelItem) (result = (BaseItem) collector.elementAt(collected))).setHighlight(false);
				result.setKey(additionalAddress);
				if (resultItem == null) {
					resultItem = result;
				}
			}

			// Add a semicolon if needed
			if (x != count - 1) {
				FormItem.appendWrapped(detailsScreen, collector, ItemScreen.defaultFont,
						String.valueOf(';'), false, 0, false, false, false, 0, true,
						detailsScreen.getWidth() - dashWidth, '\u0000', true, true, false);
			} else {
				// Prevent a wrap after the last label.
				result.setLineBreak(true);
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
					((LabelItem) responseItems[z]).setIndent(dashWidth);
				}
				metadataFormat = responseItems[z].endsLine();
				((LabelItem) responseItems[z]).setHighlight(false);
			}
		}

		detailsScreen.addAll(responseItems, true);

		collector.removeAllElements();

		return resultItem;
	}

	/**
	 * Generates the collapsed attachment line: as many names as fit, followed
	 * by an "n of m" label.
	 */
	private void addAttachmentSummary(Vector attach, ItemScreen detailsScreen) {
		int toggleWidth = EmailUtils.getImage(1121056).getWidth();
		int iconWidth = EmailUtils.getImage(1122304).getWidth();
		int maxChars = detailsScreen.getContentWidth() - toggleWidth - iconWidth - 8;
		boolean truncate = false;
		int size;
		int[] sizeArr = new int[size = attach.size()];
		for (int x = 0; x < size; x++) {
			MailEntry file = (MailEntry) attach.elementAt(x);
			String fileAdded = attachmentName(file);
			if (x > 0) {
				sizeArr[x] = sizeArr[x - 1];
			}
			sizeArr[x] += ItemScreen.linkFont.stringWidth(fileAdded);
		}

		// Count the names that fit.
		int section = 0;
		int sectionTextWidth = ItemScreen.linkFont.stringWidth(", ");
		for (int x = 0; x < size; x++) {
			String sectionLength = ResourceManager.format(404, new String[] {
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

		String sectionLength = ResourceManager.format(404, new String[] {
				Integer.toString(firstTime), Integer.toString(attach.size()) });

		for (int x = 0; x < firstTime; x++) {
			MailEntry file = (MailEntry) attach.elementAt(x);
			String item = attachmentName(file);

			// Truncate if even the first name does not fit.
			if (truncate) {
				int fittedX = maxChars - ItemScreen.defaultFont.stringWidth(sectionLength);
				item = ItemScreen.fitText(ItemScreen.linkFont, item, fittedX);
			}

			if (x > 0) {
				LabelItem commaItem;
				(commaItem = FormItem.createLabel(detailsScreen, ", ", false, false)).setFocusable(false);
				detailsScreen.add(commaItem);
			}

			LabelItem fileItem;
			(fileItem = FormItem.createLink(detailsScreen, item, 21, true, false, 0, false, false))
					.setHighlight(false);
			if (!file.available) {
				fileItem.setColor(ItemScreen.dimColor);
			}
			fileItem.setKey(Integer.toString(x));
			fileItem.setFocusable(false);
			detailsScreen.add(fileItem);
		}

		LabelItem finalItem;
		(finalItem = FormItem.createLabel(detailsScreen, sectionLength, false, false)).setFocusable(false);
		detailsScreen.add(finalItem);
	}

	/**
	 * Generates one detail item per attachment.
	 */
	private static void addAttachmentItems(Vector attach, ItemScreen detailsScreen,
			boolean listFilledFlag) {
		int attachImageWidth = 0;
		if (listFilledFlag) {
			attachImageWidth = EmailUtils.getImage(1121056).getWidth();
		}
		for (int x = 0; x < attach.size(); x++) {
			if (x > 0 && listFilledFlag) {
				detailsScreen.add(FormItem.createIndent(detailsScreen, attachImageWidth, true));
			}
			DetailItem fileItem;
			(fileItem = DetailItem.create(detailsScreen, (MailEntry) attach.elementAt(x),
					attachImageWidth, 8)).setKey(Integer.toString(x));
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
		if ((words = EmailUtils.split(text, ' ', true)) != null) {
			for (int i = 0; i < words.length; i++) {
				FormItem.appendWrapped(detailsScreen, collector, ItemScreen.defaultFont, words[i], false,
						color, i == words.length - 1, false, false, 0, true,
						detailsScreen.getWidth() - indent, '\u0000', false, true, false);
			}
		}
		collector.removeElementAt(0);
		BaseItem[] pieces = new BaseItem[collector.size()];
		collector.copyInto(pieces);
		for (int i = 0; i < pieces.length; i++) {
			((LabelItem) pieces[i]).setHighlight(false);
		}
		if (indent > 0) {
			boolean wrapped = false;
			for (int i = 0; i < pieces.length; i++) {
				if (wrapped) {
					((LabelItem) pieces[i]).setIndent(indent);
				}
				wrapped = pieces[i].endsLine();
			}
		}
		for (int i = 0; i < pieces.length; i++) {
			if (i == pieces.length - 1) {
				pieces[i].setLineBreak(true);
			}
			detailsScreen.add(pieces[i]);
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
				detailsScreen.remove(searchField);
			}
			searchField = FormItem.createStatus(detailsScreen, (short) 0, text);
			((BaseItem) searchField).setInteractive(true);
			if (relayout) {
				detailsScreen.setOverlay(true);
				detailsScreen.setScrollbar(false);
				layoutBox(detailsScreen, -1);
				detailsScreen.setBoxLayout();
			}
			if (asDialog && pendingField == null) {
				detailsScreen.add(FormItem.createSpacer(detailsScreen, 6, false));
				app.showStatus(detailsScreen, text, pendingField);
				searchField.setCentered(true);
				searchField.setAnimating(true);
			} else {
				if (pendingField == null) {
					detailsScreen.add(FormItem.createSpacer(detailsScreen,
							ItemScreen.defaultFont.getHeight() << 1, true));
					detailsScreen.add(searchField);
				} else {
					// Replace the item that requested the load.
					detailsScreen.insertBefore(searchField, pendingField);
					detailsScreen.remove(pendingField);
					searchField.setInline(true);
				}
				detailsScreen.scrollTo(searchField);
			}
			detailsScreen.setReady(true);
			AbstractMidletApp.Dispatcher.show(detailsScreen);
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
			loadPreviousCommand = detailsScreen.createItemCommand(ResourceManager.getString(471),
					ResourceManager.getString(376));
			prevItemField = FormItem.createListItem(detailsScreen, new String[] { ResourceManager.getString(376) },
					new int[] { 1115680 }, new int[] { 2, 0 }, false, false, (short) 4);
			detailsScreen.add(prevItemField);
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
			EmailUtils.appendMarkup(markup = new StringBuffer(), '\uE003', (short) 0);
			markup.append((Object) EmailUtils.escape(text.toCharArray(), true));
			BaseItem[] lines = EmailUtils.renderMarkup(detailsScreen, markup.toString().toCharArray(), false,
					false, ItemScreen.defaultFont);
			detailsScreen.addAll(lines, false);
			if (direction != 1 && direction != -1) {
				if (direction == 0 && defaultFocus != null) {
					detailsScreen.showItem(defaultFocus);
				}
			} else {
				detailsScreen.scrollTo(lines[lines.length - 1]);
			}
			markup.setLength(0);
		}
		if (tail != null) {
			String rest = tail.toString();
			tail.setLength(0);
			if (!EmailUtils.isEmpty(rest)) {
				StringBuffer markup;
				EmailUtils.appendMarkup(markup = new StringBuffer(), '\uE003', (short) 0);
				markup.append((Object) EmailUtils.escape(rest.toCharArray(), true));
				BaseItem[] lines = EmailUtils.renderMarkup(detailsScreen, markup.toString().toCharArray(), false,
						false, ItemScreen.defaultFont);
				detailsScreen.addAll(lines, false);
				if (direction == -1) {
					detailsScreen.scrollTo(lines[0]);
				}
				markup.setLength(0);
			}
		}
		listBuilt = true;
		returnCommand = detailsScreen.setBackCommand(ItemScreen.backCommand);
		replyCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getString(479),
				ResourceManager.getString(390)));
		homeCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getString(474),
				ResourceManager.getString(385)));
		replyAllCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getString(478),
				ResourceManager.getString(389)));
		deleteMessageCommand = detailsScreen.addCommand(detailsScreen.createCommand(
				ResourceManager.getString(ResourceManager.DELETE), ResourceManager.getString(ResourceManager.DELETE_LONG)));
		forwardCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getString(455),
				ResourceManager.getString(366)));
		if (this.viewType != 1 || this.viewStyle != 3 && this.viewStyle != 5 && this.viewStyle != 4) {
			moveCommand = detailsScreen.addCommand(detailsScreen.createCommand(
					ResourceManager.getString(ResourceManager.MOVE), ResourceManager.getString(ResourceManager.MOVE_LONG)));
		}
		if (items.size() > 0) {
			quickListCommand = detailsScreen.addCommand(detailsScreen.createCommand(ResourceManager.getString(464),
					ResourceManager.getString(375)));
		} else {
			quickListCommand = null;
		}
		openAttachmentCommand = detailsScreen.createItemCommand(ResourceManager.getString(ResourceManager.OPEN),
				ResourceManager.getString(ResourceManager.OPEN_LONG));
		saveAttachmentCommand = detailsScreen.createItemCommand(ResourceManager.getString(452),
				ResourceManager.getString(363));
		addContactCommand = detailsScreen.createItemCommand(ResourceManager.getString(470),
				ResourceManager.getString(382));
		detailsScreen.bindKey(addContactCommand, '|');
		// The message was only partly downloaded.
		boolean more;
		if (more = !complete && size >= 1024) {
			loadNextCommand = detailsScreen.createItemCommand(ResourceManager.getString(462),
					ResourceManager.getString(293));
			nextItemField = FormItem.createListItem(detailsScreen, new String[] { ResourceManager.getString(293) },
					new int[] { 1115681 }, new int[] { 2, 0 }, false, false, (short) 4);
			detailsScreen.add(nextItemField);
		}
		if (pendingAction == 2) {
			detailsScreen.setFocus(subMetaToggle);
		} else if (pendingAction == 1) {
			detailsScreen.setFocus(metaToggle);
		}
		pendingAction = 0;
		propertiesCommand = detailsScreen.addCommand(detailsScreen.createItemCommand(ResourceManager.getString(458),
				ResourceManager.getString(369)));
		MailDetails details = this.store;
		int position = details.position;
		int count = details.getCount();
		((MailboxSync) model).getAccount().getCurrent();
		boolean[] flags;
		boolean hasPrevious = (flags = this.store.getPagingFlags())[0];
		boolean hasNext = flags[1];
		if (position > 0 || hasPrevious) {
			previousCommand = detailsScreen.createCommand(ResourceManager.getString(476), ResourceManager.getString(387));
			detailsScreen.addCommand(previousCommand);
			detailsScreen.bindHotKey(previousCommand, '4', null, true);
		}
		if (position < count - 1 || hasNext) {
			nextCommand = detailsScreen.createCommand(ResourceManager.getString(475), ResourceManager.getString(386));
			detailsScreen.addCommand(nextCommand);
			detailsScreen.bindHotKey(nextCommand, '6', null, true);
		}
		detailsScreen.bindKey(replyCommand, '0');
		detailsScreen.bindKey(homeCommand, '*');
		detailsScreen.bindKey(forwardCommand, '#');
		detailsScreen.bindKey(deleteMessageCommand, '9');
		detailsScreen.bindKey(moveCommand, '5');
		detailsScreen.bindKey((Command) null, '|');
		scrollUpCommand = new Command(ResourceManager.getString(484), ResourceManager.getString(396), 8, 0);
		detailsScreen.bindHotKey(scrollUpCommand, '2', null, true);
		scrollDownCommand = new Command(ResourceManager.getString(484), ResourceManager.getString(396), 8, 0);
		detailsScreen.bindHotKey(scrollDownCommand, '8', null, true);
		detailsScreen.bindHotKey(replyAllCommand, '7', null, true);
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
		codeScreen.setLayout(ItemScreen.formLayout);
		codeScreen.applyDialogStyle();
		((BaseItem) (addressField = FormItem.createCodeField(codeScreen,
				ResourceManager.getString(ResourceManager.CODE_PROMPT), "", maxLength))).setInteractive(false);
		codeScreen.add(addressField);
		codeScreen.add(FormItem.createLabel(codeScreen, ResourceManager.getString(495), false, true, 0, true, false));
		codeScreen.add(FormItem.createIcon(codeScreen, 1116416, "", true));
		saveCommand = new Command(ResourceManager.getString(443), ResourceManager.getString(354), 4, 1);
		backCommand = new Command(ResourceManager.getString(429), ResourceManager.getString(340), 2, 1);
		codeScreen.addCommand(saveCommand);
		codeScreen.setBackCommand(backCommand);
		return codeScreen;
	}

	public final ItemScreen createAccountOptionsScreen(ItemCommandHandler cmdHandler, Object model, boolean flag) {
		ItemScreen optionsScreen = new ItemScreen(cmdHandler, true);
		this.model = model;
		optionsScreen.setLayout(ItemScreen.formLayout);
		optionsScreen.applyDialogStyle();
		optionsScreen.setFullScreen(false);
		optionsScreen.add(FormItem.createTitle(optionsScreen, ResourceManager.getString(113), 2));
		int selected = AccountManager.getAccountType(((MailboxSync) this.model).getId());
		String value = AccountManager.getAccountValue(((MailboxSync) this.model).getId());
		String[] labels = { ResourceManager.getString(321), ResourceManager.getString(320) };
		int[] icons = { 1117250, 1117251 };
		(choiceField = FormItem.createChoice(optionsScreen, ResourceManager.getString(319), 1, labels, icons))
				.setSelected(selected, true);
		(textField = FormItem.createTextField(optionsScreen, ResourceManager.getString(301), value, 138412032,
				256, 5)).setNumeric();
		optionsScreen.add(choiceField);
		optionsScreen.add(textField);
		applyCommand = new Command(ResourceManager.getString(480), ResourceManager.getString(391), 4, 1);
		cancelCommand2 = new Command(ResourceManager.getString(429), ResourceManager.getString(340), 2, 1);
		optionsScreen.addCommand(applyCommand);
		optionsScreen.setBackCommand(cancelCommand2);
		return optionsScreen;
	}

	public static ItemScreen createAboutScreen(ItemCommandHandler cmdHandler, boolean flag) {
		ItemScreen aboutScreen;
		(aboutScreen = new ItemScreen(cmdHandler, false)).setBoxLayout();
		aboutScreen.add(FormItem.createIcon(aboutScreen, 1118976, "", false));
		aboutScreen.add(FormItem.createIcon(aboutScreen, 1114368, "", true));
		StringBuffer text;
		(text = new StringBuffer(ResourceManager.getString(271))).append(AccountManager.version);
		aboutScreen.addAll(FormItem.createTextLines(aboutScreen, text.toString(), false, true, -1, false, 0, false),
				true);
		CameraController device;
		String imsi;
		if ((imsi = (device = AccountManager.getDevice()).imsi) != null) {
			String line = "IMSI: " + imsi;
			aboutScreen.add(FormItem.createLabel(aboutScreen, "", false, true));
			aboutScreen.addAll(FormItem.createTextLines(aboutScreen, line, false, true, 255, false, 0, false), true);
		}
		aboutScreen.addCommand(ItemScreen.okCommand);
		aboutScreen.setBackCommand(aboutScreen.createCommand(""));
		MainController.aboutCommand = aboutScreen.createCommand(ResourceManager.getString(486),
				ResourceManager.getString(398));
		aboutScreen.addCommand(MainController.aboutCommand);
		aboutScreen.addCommand(ItemScreen.closeCommand);
		aboutScreen.setBackCommand(ItemScreen.backCommand);
		// Hidden key sequence
		char[] sequence = { '8', '3', '7', '7', '4', '6', '6' };
		keypadCommand = new Command("", 1, 1);
		aboutScreen.bindSequence(sequence, keypadCommand);
		return aboutScreen;
	}

	public static ItemScreen createBuildInfoScreen(ItemCommandHandler cmdHandler, boolean flag) {
		ItemScreen infoScreen;
		(infoScreen = new ItemScreen(cmdHandler, false)).setBoxLayout();
		infoScreen.addCommand(ItemScreen.okCommand);
		StringBuffer info;
		(info = new StringBuffer()).append("Build ID: ");
		info.append("phnix00089418\n");
		info.append("Build Version: ");
		info.append("3.1.33.a\n");
		info.append("Client ID: ");
		info.append(AccountManager.clientId);
		infoScreen.addAll(FormItem.createTextLines(infoScreen, info.toString(), false, true, -1, false, 0, false),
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
		screen.setBoxLayout();
		screen.add(FormItem.createIcon(screen, 1119232, "", false));
		this.state = listState;
		if (listState == 1) {
			pickCommand = screen.createCommand(ResourceManager.getString(437), ResourceManager.getString(348));
		} else {
			pickCommand = ItemScreen.selectCommand;
		}
		screen.setBackCommand(ItemScreen.cancelCommand);
		boolean fromEntries = false;
		String[] labels = { ResourceManager.getString(417), ResourceManager.getString(416) };
		String[] keys = null;
		if (listState == 1) {
			Account folders;
			if ((folders = ((MailboxSync) model).getFolders()) == null) {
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
				rows = new String[rowCount][Account.COLUMNS];
				for (int i = 0; i < rowCount; i++) {
					rows[i][Account.ID] = ((FolderEntry) list.elementAt(i)).id;
					rows[i][Account.NAME] = ((FolderEntry) list.elementAt(i)).name;
				}
			}
			String[] popupLabels = folders.getLabels();
			short selected = (short) folders.getSelectedIndex();
			if (choiceList == null) {
				choiceList = FormItem.createPopup(screen, popupLabels, 1116705, 1116704);
			}
			screen.add(choiceList);
			screen.setHeaderItem(choiceList);
			choiceList.setPopupIndex(selected);
		} else if (listState == 3) {
			Account current;
			labels = (current = ((MailboxSync) model).getAccount()).getNames();
			keys = current.getLabels();
		} else if (listState == 4) {
			screen.add(FormItem.createLabel(screen, ResourceManager.getString(413), false, true));
			editCommand = screen.createItemCommand(ResourceManager.getString(472), ResourceManager.getString(383));
			deleteCommand = screen.createItemCommand(ResourceManager.getString(432), ResourceManager.getString(384));
			chooseCommand = screen.createItemCommand(ResourceManager.getString(441), ResourceManager.getString(352));
			if (multiSelect) {
				screen.addCommand(chooseCommand);
			}
			defaultCommand = screen.createItemCommand(ResourceManager.getString(473), ResourceManager.getString(414));
			openCommand = screen.createItemCommand(ResourceManager.getString(437), ResourceManager.getString(348));
			screen.addCommand(openCommand);
			if (!multiSelect) {
				screen.addCommand(chooseCommand);
			}
			screen.addCommand(editCommand);
			screen.addCommand(deleteCommand);
			screen.addCommand(defaultCommand);
			String[] names;
			menuItems = names = AccountManager.getAccountNames();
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
					filterField = FormItem.createSearchField(screen, ResourceManager.getString(309), "", 8388608, 25);
					filterField.setBordered(false);
					((BaseItem) filterField).setInteractive(false);
					screen.add(filterField);
					filterCommand = screen.createItemCommand(ResourceManager.getString(453), ResourceManager.getString(364));
					screen.addCommand(filterCommand);
				} else {
					searchCommand = screen.createItemCommand(ResourceManager.getString(480), ResourceManager.getString(391));
					screen.addCommand(searchCommand);
				}
			} else {
				screen.add(FormItem.createLabel(screen, ResourceManager.getString(326), false, false));
			}
			int[] colors = { 1120512 };
			int[] styles = { 2, 0 };
			for (int i = 0; i < min; i++) {
				String caption;
				if (fromEntries) {
					caption = EmailUtils.isEmpty(rows[i][Account.NAME]) ? ResourceManager.getString(311)
							: rows[i][Account.NAME];
				} else {
					caption = EmailUtils.isEmpty(rows[i][Account.NAME]) ? ResourceManager.getString(311)
							: rows[i][Account.NAME];
				}
				FormItem row;
				((BaseItem) (row = FormItem.createListItem(screen, new String[] { caption }, colors, styles, true,
						false, (short) 4))).setKey(rows[i][Account.ID]);
				row.setValues(new String[] { rows[i][Account.ID] });
				row.setSelectable(true, false);
				screen.add(row);
				if (i == 0) {
					first = row;
				}
			}
			if (fromEntries) {
				moreNextCommand = new Command(ResourceManager.getString(481), ResourceManager.getString(393), 8, 0);
				morePrevCommand = new Command(ResourceManager.getString(481), ResourceManager.getString(393), 8, 0);
				pageOffset = 0;
				if (min < rowCount) {
					this.nextPageMarker = FormItem.createToggle(screen, 1121376, 1121377, true);
					((FormItem) this.nextPageMarker).setAnchor(1);
					this.nextPageMarker.setFocusable(false);
					this.nextPageMarker.persistent = true;
					screen.add(this.nextPageMarker);
				}
			}
			if (fromEntries && filterField != null) {
				screen.setFocus(filterField);
			} else {
				screen.setFocus(first);
			}
			AbstractMidletApp.Dispatcher.show(screen);
			return;
		}
		for (int i = 0; labels != null && i < labels.length; i++) {
			BaseItem row = FormItem.createListItem(screen, new String[] { labels[i] }, new int[] { -1 },
					new int[] { 0 }, true, false, (short) 4);
			if (listState == 3 && keys != null && keys.length == labels.length) {
				(row = FormItem.createListItem(screen, new String[] { labels[i] }, new int[] { 1050624 },
						new int[] { 2, 0 }, true, false, (short) 4)).setKey(keys[i]);
			} else if (listState == 4) {
				String key = String.valueOf(i);
				row.setKey(key);
				// Number keys 1-9 select the first nine accounts.
				if (i < 9) {
					char shortcut = String.valueOf(i + 1).toCharArray()[0];
					screen.setShortcutLabels(false);
					screen.bindHotKey(new Command(key, 8, 1), shortcut, row, false);
				}
			} else {
				row.setKey(labels[i]);
			}
			if (i == 0) {
				first = (FormItem) row;
			}
			if (i == 0) {
				firstRow = (FormItem) row;
			}
			screen.add(row);
		}
		if (firstRow != null) {
			screen.setFocus(firstRow);
		} else if (first != null) {
			screen.setFocus(first);
		}
		AbstractMidletApp.Dispatcher.show(screen);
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
			next = item.getNext();
			if (item instanceof FormItem && ((FormItem) item).getType() == 9) {
				screen.remove(item);
			}
		}
		if (this.nextPageMarker != null) {
			screen.remove(this.nextPageMarker);
			this.nextPageMarker = null;
		}
		if (this.prevPageMarker != null) {
			screen.remove(this.prevPageMarker);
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
			this.prevPageMarker = FormItem.createToggle(screen, 1121378, 1121379, true);
			((FormItem) this.prevPageMarker).setAnchor(1);
			this.prevPageMarker.setFocusable(false);
			this.prevPageMarker.persistent = true;
			screen.add(this.prevPageMarker);
		}
		int row;
		for (row = start; row < start + 50 && row < rowCount; row++) {
			FormItem entry;
			((BaseItem) (entry = FormItem.createListItem(screen, new String[] { rows[row][Account.NAME] },
					new int[] { 1120512 }, new int[] { 2, 0 }, true, false, (short) 4))).setKey(rows[row][Account.ID]);
			entry.setValues(new String[] { rows[row][Account.ID] });
			entry.setSelectable(true, false);
			screen.add(entry);
			if (focus == null) {
				focus = entry;
			}
			if (index == row) {
				focus = entry;
			}
		}
		if (row < rowCount) {
			this.nextPageMarker = FormItem.createToggle(screen, 1121376, 1121377, true);
			((FormItem) this.nextPageMarker).setAnchor(1);
			this.nextPageMarker.setFocusable(false);
			this.nextPageMarker.persistent = true;
			screen.add(this.nextPageMarker);
		}
		screen.setFocus(focus);
	}

	public final void showFolders(Object model) {
		showList(model, 1, 0, null);
	}

	public final void showFoldersReset(Object model, boolean flag) {
		Account folders;
		if ((folders = ((MailboxSync) model).getFolders()) != null) {
			folders.setFilter(ResourceManager.getString(408), ContactHelper.defaultValue());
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
		optionsScreen.add(FormItem.createTitle(optionsScreen, ResourceManager.getString(359), 2));
		optionsScreen.add(FormItem.createSpacer(optionsScreen, 5, true));
		int[] icons = { 1117248, 1117249 };
		sortRadio = FormItem.createChoice(optionsScreen, null, 2, new String[] { ResourceManager.getString(277) }, icons);
		optionsScreen.add(sortRadio);
		String value = AccountManager.getSetting(AccountManager.getCurrentAccount(), 19);
		sortRadio.setSelected(0, "all".equals(value));
		optionsScreen.add(FormItem.createLabel(optionsScreen, "", false, true));
		optionsScreen.addAll(FormItem.createTextLines(optionsScreen, ResourceManager.getString(112), false, false,
				ItemScreen.noteColor, false, 0, false), true);
		continueCommand = optionsScreen.createCommand(ResourceManager.getString(480), ResourceManager.getString(391));
		optionsScreen.addCommand(continueCommand);
		optionsScreen.setBackCommand(ItemScreen.cancelCommand);
		AbstractMidletApp.Dispatcher.show(optionsScreen);
	}

	public final ItemScreen createServicePrompt() {
		ItemScreen prompt;
		(prompt = createDetails(-1, ResourceManager.getString(166), ResourceManager.getString(167), this, false, true,
				true, false)).setFullScreen(false);
		state = 8;
		yesCommand = new Command(ResourceManager.getString(442), ResourceManager.getString(353), 1, 1);
		noCommand = new Command(ResourceManager.getString(427), ResourceManager.getString(338), 1, 1);
		prompt.addCommand(yesCommand);
		prompt.setBackCommand(noCommand);
		return prompt;
	}

	public final void showContactInfo(Object[] pendingData, String title, String text) {
		ItemScreen infoScreen;
		(infoScreen = new ItemScreen(this, false)).setBoxLayout();
		infoScreen.add(FormItem.createIcon(infoScreen, 1119232, "", false));
		infoScreen.add(FormItem.createTitle(infoScreen, title, 2));
		infoScreen.addAll(FormItem.createTextLines(infoScreen, text, false, false, -1, false,
				infoScreen.getLeftMargin(), false), true);
		String contactName = AccountManager.getInfo((short) 27);
		String contactNumber = AccountManager.getInfo((short) 28);
		String numberLabel = AccountManager.getInfo((short) 29);
		String contactAddress = AccountManager.getInfo((short) 30);
		if (!EmailUtils.isEmpty(contactNumber) || !EmailUtils.isEmpty(contactAddress)) {
			boolean hasNumber = !EmailUtils.isEmpty(contactNumber);
			BaseItem[] heading;
			(heading = FormItem.createTextLines(infoScreen, ResourceManager.getString(260), false, false, -1, false, 0,
					false))[heading.length - 1].setFocusable(true);
			infoScreen.addAll(heading, true);
			if (!EmailUtils.isEmpty(contactName)) {
				BaseItem[] nameLines;
				(nameLines = FormItem.createTextLines(infoScreen, contactName, false, false, -1, false, 0,
						false))[nameLines.length - 1].setFocusable(true);
				infoScreen.addAll(nameLines, true);
			}
			if (!EmailUtils.isEmpty(contactAddress)) {
				BaseItem link;
				(link = FormItem.createLink(infoScreen, contactAddress, 11, true, false, -1, false, false))
						.setKey(contactAddress);
				link.setFocusable(true);
				infoScreen.add(link);
			}
			String caption = null;
			if (!EmailUtils.isEmpty(numberLabel)) {
				caption = new String(numberLabel);
			} else if (hasNumber) {
				caption = new String(contactNumber);
			}
			if (hasNumber) {
				BaseItem link;
				(link = FormItem.createLink(infoScreen, caption, 10, true, false, -1, false, false))
						.setKey(contactNumber);
				link.setFocusable(true);
				infoScreen.add(link);
			}
		}
		this.pendingData = pendingData;
		infoScreen.setFullScreen(false);
		state = 10;
		doneCommand = new Command(ResourceManager.getString(427), ResourceManager.getString(338), 1, 1);
		infoScreen.setBackCommand(doneCommand);
		AbstractMidletApp.Dispatcher.show(infoScreen);
	}

	public final void showSyncWait(Object model) {
		this.model = model;
		state = 9;
		cancelCommand = new Command(ResourceManager.getString(429), ResourceManager.getString(340), 1, 1);
		ItemScreen waitScreen = createDetails(1114673, ResourceManager.getString(180), null, this, false, false,
				false, true);
		confirmCommand = waitScreen.createCommand(ResourceManager.getString(91), ResourceManager.getString(67));
		waitScreen.addCommand(confirmCommand);
		waitScreen.setBackCommand(cancelCommand);
		app.show(waitScreen);
	}

	public static final ItemScreen createChoiceList(String title, String[] options, String selected,
			ItemCommandHandler cmdHandler) {
		ItemScreen choiceScreen;
		(choiceScreen = new ItemScreen(cmdHandler)).setFullScreen(false);
		choiceScreen.applyDialogStyle();
		choiceScreen.add(FormItem.createLabel(choiceScreen, title, false, false));
		for (int i = 0; i < options.length; i++) {
			FormItem option = FormItem.createListItem(choiceScreen, new String[] { options[i] }, new int[] { -1 },
					new int[] { 0 }, false, false, (short) 4);
			choiceScreen.add(option);
			if (options[i].equals(selected) || EmailUtils.isEmpty(selected) && i == 0) {
				choiceScreen.setFocus(option);
			}
		}
		choiceScreen.addCommand(ItemScreen.selectCommand);
		choiceScreen.setBackCommand(ItemScreen.backCommand);
		return choiceScreen;
	}

	public final void commandAction(Command command, BaseItem item, ItemScreen current) {
		if (command == saveCommand) {
			String code;
			if ((code = addressField.getText()).length() != maxLength) {
				return;
			}
			if (accountId != -1) {
				AccountManager.setSetting(accountId, 18, "0", true);
			}
			if (account == null) {
				String login = AccountManager.getSetting(accountId, 6) + "/" + code;
				app.connector.login(accountId, login, ResourceManager.getString(ResourceManager.CONNECTING), false, null);
				return;
			}
			account.verify((String) null, code);
			account.pendingCode = "";
			app.connector.resume(ResourceManager.getString(ResourceManager.CONNECTING),
					accountId == -1 ? -1 : Integer.parseInt(AccountManager.getSetting(accountId, 0)));
		} else {
			if (command == backCommand) {
				AccountManager.setSetting(accountId, 18, "0", true);
				AbstractMidletApp.Dispatcher.open(returnData);
				return;
			}
			if (command == applyCommand) {
				AccountManager.saveAccountOptions(((MailboxSync) model).getId(), choiceField.getSelectedIndex(),
						textField.getText());
				app.open(model);
				return;
			}
			if (command == cancelCommand2) {
				app.open(model);
				return;
			}
			if (command == returnCommand) {
				switch (state) {
				case 0:
					AbstractMidletApp.Dispatcher.open(AbstractMidletApp.mailList(null));
					return;
				case 1:
					app.openFolder(null, false);
					return;
				default:
					app.open(model);
					return;
				}
			}
			if (command == app.abortCommand) {
				app.connector.getSync().session.reset();
				ScreenManager.repaint();
				return;
			}
			if (command == ItemScreen.backCommand) {
				if (app.waiting) {
					app.waiting = false;
				}
				AbstractMidletApp.Dispatcher.open(AbstractMidletApp.mailList(null));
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
						AbstractMidletApp.Dispatcher.open(AbstractMidletApp.compose((short) 4098, null,
								AbstractMidletApp.message((short) 0, AbstractMidletApp.mailList(null)), false));
						return;
					}
					if (command == homeCommand) {
						app.showHome();
						return;
					}
					if (command == propertiesCommand) {
						app.showProperties(AbstractMidletApp.message((short) 0, AbstractMidletApp.mailList(null)),
								ResourceManager.getString(269), ResourceManager.getString(264));
						return;
					}
					if (command == scrollUpCommand) {
						current.pageUp();
						return;
					}
					if (command == scrollDownCommand) {
						current.pageDown();
						current.updateLayout();
						current.refresh();
						return;
					}
					if (command == forwardCommand) {
						AbstractMidletApp.Dispatcher.open(AbstractMidletApp.compose((short) 4100, null,
								AbstractMidletApp.message((short) 0, AbstractMidletApp.mailList(null)), false));
						return;
					}
					if (command == null) {
						setShowMeta(!expanded);
						listBuilt = false;
						AbstractMidletApp.Dispatcher.open(AbstractMidletApp.message((short) 0,
								AbstractMidletApp.mailList(null)));
						return;
					}
					if (command != expandMetaCommand && command != collapseMetaCommand) {
						if (command == replyAllCommand) {
							AbstractMidletApp.Dispatcher.open(AbstractMidletApp.compose((short) 4099, null,
									AbstractMidletApp.message((short) 0, AbstractMidletApp.mailList(null)), false));
							return;
						}
						if (command == addContactCommand) {
							if (store != null && !EmailUtils.isEmpty(entryId)) {
								String label = null;
								if (item instanceof LabelItem) {
									label = ((LabelItem) item).getText();
								} else if (item instanceof FormItem) {
									label = ((FormItem) item).getText();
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
								Object[] back = AbstractMidletApp.message((short) 0, AbstractMidletApp.mailList(null));
								new ContactHelper().open(contactAddress, contactName, back);
								return;
							}
							return;
						}
						if (command == deleteMessageCommand) {
							if (AccountManager.getPreference((short) 2) == 1) {
								app.deleteMessage(true, true);
								return;
							}
							cancelCommand = new Command(ResourceManager.getString(429), ResourceManager.getString(340), 1, 1);
							confirmCommand = new Command(ResourceManager.getString(468), ResourceManager.getString(380), 1, 1);
							ItemScreen dialog = createDialog(ResourceManager.getString(177), confirmCommand,
									cancelCommand, this, 1114673, false, true, false);
							app.show(dialog);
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
								Object[] back = AbstractMidletApp.message((short) 0, AbstractMidletApp.mailList(null));
								AbstractMidletApp.Dispatcher.open(back);
								return;
							}
							if (command == loadNextCommand) {
								pendingField = nextItemField;
								AbstractMidletApp.Dispatcher.open(AbstractMidletApp.message((short) 1,
										AbstractMidletApp.mailList(null)));
								return;
							}
							if (command == loadPreviousCommand) {
								pendingField = prevItemField;
								AbstractMidletApp.Dispatcher.open(AbstractMidletApp.message((short) -1,
										AbstractMidletApp.mailList(null)));
								return;
							}
							if (command == confirmCommand) {
								app.deleteMessage(true, true);
								return;
							}
							if (command == cancelCommand) {
								app.open(model);
								return;
							}
							if (command == quickListCommand) {
								showQuickList(current);
								return;
							}
							break dispatch;
						}
						if (item != null && item.getType() == 21) {
							String key = item.getKey();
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
							if (command == openAttachmentCommand && unlocked && AccountManager.isEnabled((short) 22)) {
								(new String[1])[0] = entry.displayName;
								selectCommand = new Command(ResourceManager.getString(429), ResourceManager.getString(340), 1, 1);
								ItemScreen.setMeasureBold(true);
								String shortName = ItemScreen.truncate(entry.displayName, ScreenManager.getWidth() * 7 / 10);
								ItemScreen.setMeasureBold(false);
								ItemScreen dialog = createDetails(1114673,
										ResourceManager.format(179, new String[] { EmailUtils.formatSize((long) entry.size) }),
										ResourceManager.format(178, new String[] { shortName }), this, false, false, false,
										true);
								this.detailCommand = dialog.createCommand(ResourceManager.getString(468),
										ResourceManager.getString(380));
								dialog.addCommand(this.detailCommand);
								dialog.setBackCommand(selectCommand);
								Vector data;
								(data = new Vector()).addElement(app.getState());
								data.addElement(new Integer(index));
								dialog.setData(data);
								app.show(dialog);
								break dispatch;
							}
							if (entry != null) {
								if (command == openAttachmentCommand) {
									app.openAttachment(entry);
									break dispatch;
								}
								app.saveAttachment(entry, ScreenManager.getDisplay());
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
					AbstractMidletApp.Dispatcher.open(AbstractMidletApp.message((short) 0,
							AbstractMidletApp.mailList(null)));
					return;
				}
				if (mode == 1) {
					short previous = ((Integer) current.getData()).shortValue();
					if (command == ItemScreen.selectCommand) {
						store.setRead(store.indexOf(entryId), true);
						Account folder;
						Account2 target = (folder = ((MailboxSync) model).getAccount()).find(current.getFocused().getKey());
						app.showMessage((short) 265);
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
				if (command != pickCommand && command != ItemScreen.selectCommand) {
					if (command == searchCommand) {
						String key;
						String name = Account.nameFor(key = item != null ? item.getKey() : "");
						new ContactHelper().open(key, name, new Object[] { this });
						return;
					}
					if (command == filterCommand) {
						if (item == filterField) {
							BaseItem match;
							if ((match = ContactHelper.findItem(current, filterField.getText())) != null) {
								current.setFocus(match);
								break dispatch;
							}
							String prefix = filterField.getText();
							for (int i = 0; i < rowCount; i++) {
								String name;
								String normalized;
								if ((normalized = (name = rows[i][Account.NAME]) != null ? name.toLowerCase().trim() : "")
										.startsWith(prefix)) {
									jumpTo(i);
									break dispatch;
								}
							}
							return;
						}
						if (filterField != null) {
							current.setFocus(filterField);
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
							AbstractMidletApp.Dispatcher.open(AbstractMidletApp.mailList(null));
							return;
						}
					}
					break;
				}
				if (state == 1) {
					String key = item.getKey() != null ? item.getKey() : "";
					app.openFolder(new String[] { key }, false);
					return;
				}
				if (state == 3) {
					Account folder;
					int offset = (folder = ((MailboxSync) model).getAccount()).indexOf(current.getFocused().getKey())
							- folder.getSelectedIndex();
					folder.move(offset);
					String name = folder.getNames()[(short) folder.getSelectedIndex()];
					AbstractMidletApp.Dispatcher.open(AbstractMidletApp.mailList(ResourceManager.format(503,
							new String[] { name })));
					return;
				}
				break;
			case 2: {
				boolean all = sortRadio.getSelectedIndex() == 0;
				if (command == continueCommand) {
					app.saveSync(all);
					return;
				}
				if (command == ItemScreen.cancelCommand) {
					AbstractMidletApp.Dispatcher.open(AbstractMidletApp.mailList(null));
					return;
				}
				break;
			}
			case 4: {
				int index;
				if (current.getFocused() != null) {
					index = Integer.parseInt(current.getFocused().getKey());
				} else {
					index = Integer.parseInt((String) current.getData());
				}
				if (command == ItemScreen.selectCommand) {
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
					AccountEditor editor;
					(editor = new AccountEditor(app, menuItems, index, (short) editMode)).show();
					return;
				}
				if (command == deleteCommand) {
					confirmDeleteCommand = new Command(ResourceManager.getString(432), ResourceManager.getString(384), 1, 1);
					this.cancelDeleteCommand = new Command(ResourceManager.getString(429), ResourceManager.getString(340), 1, 1);
					ItemScreen dialog;
					(dialog = createDialog(ResourceManager.format(184, new String[] { menuItems[index] }),
							confirmDeleteCommand, this.cancelDeleteCommand, this, 1114673, false, false, false))
							.setData(current.getFocused().getKey());
					app.show(dialog);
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
						if (ResourceManager.getString(412).equals(menuItems[index])) {
							app.openFolder(null, false);
							return;
						}
						app.openFolder(new String[] { menuItems[index] }, true);
						return;
					}
					if (command == defaultCommand) {
						AccountManager.setDefaultAccount(index);
						if (multiSelect) {
							app.showHome();
							return;
						}
						app.refreshAccounts(null);
						return;
					}
					// Number key shortcut for an account row
					String key;
					if (command != null && item != null && !EmailUtils.isEmpty(key = item.getKey())
							&& key.equals(command.getLabel())) {
						Integer.parseInt(key);
						current.setFocus(item);
						current.keyPressed(-5);
					}
					break;
				}
				if (command == confirmDeleteCommand) {
					AccountManager.deleteAccount(index);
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
					AbstractMidletApp.Dispatcher.open(AbstractMidletApp.syncScreen());
					return;
				}
				if (command == cancelCommand) {
					app.open(model);
					return;
				}
				break;
			case 10:
				if (command == doneCommand) {
					if (pendingData != null) {
						AbstractMidletApp.Dispatcher.open(pendingData);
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

	public final Command[] getCommands(BaseItem item, ItemScreen current) {
		Vector commands = new Vector();
		if (state == 0) {
			if (item.getType() == 6 && (metaToggle == item || subMetaToggle == item)) {
				if ("META_EXPAND".equals(item.getKey())) {
					if (expandMetaCommand == null) {
						expandMetaCommand = new Command(ResourceManager.getString(450), ResourceManager.getString(361), 8, 0);
					}
					commands.addElement(expandMetaCommand);
				} else if ("META_COLLAPSE".equals(item.getKey())) {
					if (collapseMetaCommand == null) {
						collapseMetaCommand = new Command(ResourceManager.getString(434), ResourceManager.getString(345), 8, 0);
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
				selectedAddress = item.getKey();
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
			int index = Integer.parseInt(item.getKey());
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

	public final void itemChanged(BaseItem item) {
		if (item == choiceList) {
			short selected;
			if ((selected = choiceList.getPopupIndex()) < ((MailboxSync) model).getFolders().getLabels().length) {
				Account folders;
				(folders = ((MailboxSync) model).getFolders()).move(selected - folders.getSelectedIndex());
			}
			showFolders(model);
		}
	}

	public final boolean consumesInput() {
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
			AbstractMidletApp.Dispatcher.open(target);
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
		AbstractMidletApp.Dispatcher.open(AbstractMidletApp.message((short) 0, AbstractMidletApp.mailList(null)));
	}

	private void showQuickList(ItemScreen detailsBox) {
		app.abortCommand = null;
		AbstractMidletApp.Dispatcher.show(detailsBox);
		ScreenManager.repaint();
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
		listScreen.setOverlay(true);
		listScreen.setFullScreen(false);
		listScreen.setBorder(false);
		listScreen.setBoxLayout();
		int h = 0;
		int miH = listScreen.getBarHeight();
		int[] selectableColors = { 1050624 };
		int[] focusStyles = { 2, 0 };

		for (int x = 0; x < items.size(); x++) {
			String[] itemStrings = (String[]) items.elementAt(x);
			BaseItem item;
			(item = FormItem.createListItem(listScreen, new String[] { itemStrings[Account.CAPTION] },
					selectableColors, focusStyles, false, false, (short) 4)).setKey(itemStrings[Account.KEY]);
			listScreen.add(item);

			// Limit the height
			if (h < ScreenManager.getHeight() - miH * 5) {
				h += item.getHeight();
			}
		}

		// Widen by half if it still fits the screen.
		int w;
		if ((w = listScreen.getWidth()) + listScreen.getWidth() / 2 < ScreenManager.getWidth()) {
			w += listScreen.getWidth() / 2;
		}
		int x = ScreenManager.getWidth() / 2 - w / 2;
		int y = ScreenManager.getHeight() - h - miH;

		listScreen.setBounds(x, y, w, h);
		listScreen.setBackCommand(ItemScreen.cancelCommand);
		listScreen.addCommand(ItemScreen.selectCommand);

		AbstractMidletApp.Dispatcher.show(listScreen);
		ScreenManager.repaint();
		return listScreen;
	}

	/**
	 * Closes the popup list and shows the previous screen.
	 */
	private static void closePopupList() {
		if (previousScreen != null) {
			AbstractMidletApp.Dispatcher.show(previousScreen);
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
		if ((source = (account = ((MailboxSync) model).getAccount()).getCurrent()).type != 4 && source.type != -23) {
			return account.listEntries(true, true, true);
		}
		return new Vector();
	}
}
