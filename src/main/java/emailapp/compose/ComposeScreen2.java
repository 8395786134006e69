/*
 * Builds and runs the JavaME form for writing a message and tracks which optional rows it
 * currently holds. setupForm fills the Form with a provider icon, address, subject and body fields
 * and a receipt checkbox, gives each item its own commands, and loads the command bar that wraps
 * the form. Fields are chosen by small ids (1 to, 2 cc, 3 subject, 4 body, 5 bcc, 6 reply-to),
 * which the get, set, visibility, membership and focus methods share. A field counts as shown only
 * while it is an item of the form, and updateFieldLayout swaps paired commands to match.
 * Attachments become EntryItem rows above the body, and onExit removes the row whose command ran
 * last.
 */
package emailapp.compose;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import emailapp.prefs.Account2;
import emailapp.prefs.AccountManager;
import emailapp.display.MainController;
import emailapp.listener.AbstractMidletApp;
import emailapp.listener.TextListener;
import emailapp.attachment.EntryItem;
import emailapp.attachment.FileEntry;
import emailapp.cache.ResourceManager;
import emailapp.sync.MailboxSync;
import emailapp.ui.DisplayableScreen;
import emailapp.ui.FormItem;
import emailapp.ui.ScreenManager;
import emailapp.util.EmailUtils;

/**
 * Compose screen
 * UI implementation for creating new emails or responding to existing emails, JavaME-version
 */
public final class ComposeScreen2 extends ComposeScreen implements TextListener, CommandListener, ItemCommandListener  {
	
	/**
	 * Shared counter that gives createCommand and createBackCommand their priorities, starting at
	 * 0 and rising by one per command; in LCDUI a lower value means a more important command.
	 */
	private int commandIndex = 0;

	/** Command bar displaying commands in 2 menu system */
	private DisplayableScreen commandBar;
	
	/** Base image for overlay */
	private Image baseImage;
	
	/** Image item with base image or image with overlay */
	private ImageItem imageItem;

	/** Item whose command was invoked last */ 
	private Item currentItem;

	/** Whether the form was edited */
	private boolean dirty;
	
	/**
	 * After the superclass constructor, updateFieldLayout brings the command bar in line with the
	 * rows the form holds, and dirty ends construction as false.
	 */
	public ComposeScreen2(Object[] parts, Account2 account2, String cc, short kind, String text, Object data, MainController mainController, boolean singleAddress) {
		super(parts, account2, cc, kind, text, data, mainController, singleAddress);
		updateFieldLayout();
		dirty = false;
	}
	
	/**
	 * The Form is created only when screen is null, so a second call keeps the existing form and
	 * its items.
	 */
	protected final void ensureForm() {
        if (screen == null) {
            screen = new Form(ResourceManager.getMessage(0));
        }		
	}
	
	/**
	 * Clears the command bar, images and form so the next ensureForm builds a new Form; the
	 * superclass reset runs last.
	 */
	public final void reset() {
		commandBar = null;
		baseImage = null;
		imageItem = null;
		screen = null;
		super.reset();
	}

	protected final void setupForm(String header, String[] addInfo) {
		int textConstraints = TextField.ANY | TextField.NON_PREDICTIVE;
		int longTextConstraints = TextField.INITIAL_CAPS_SENTENCE;
		// This value becomes the subject field's capacity in the TextField constructed below.
		maxLength = AccountManager.getCheckIntervalSeconds(addInfo);
		ensureForm();
		baseImage = AccountManager.getProviderIcon(addInfo, ScreenManager.getWidth3());
		// The icon is centred; onText swaps this item's image between baseImage and an overlaid
		// copy.
		imageItem = new ImageItem("", baseImage, Item.LAYOUT_CENTER, "");
		((Form)screen).append(imageItem);
		AccountManager.addListener(this);
		commandBar = new DisplayableScreen((Form)screen);
		commandBar.displayable.setCommandListener(this);
		// Provider 1 in modes 1 or 5: only a To row is appended, and cc is built but left off the
		// form.
		if (AccountManager.getSelectedProvider() == 1 && (mode == 1 || mode == 5)) {
			// Fast reply scenario: add 'To'-address, read-only unless it is empty
			if (EmailUtils.isEmpty(folderName)) {
				// Takes the first address of the first recipient list, else of the second; if both
				// are empty the text is a single space, giving an editable field of 300
				// characters.
				String str = null;
				String receivers[][] = getRecipientLists();
				if (receivers[0].length > 0 ) {
					str = receivers[0][0];
				} else if (receivers [1].length > 0) {
					str = receivers[1][0];
				}
				if (EmailUtils.isEmpty(str)) {
					str = " ";
				}
				// A read-only field's capacity equals the initial text length; the editable
				// placeholder gets the usual address capacity.
				toField = new TextField(ResourceManager.getMessage(323), str, str.equals(" ") ? 300 : str.length(), str.equals(" ") ? TextField.ANY : TextField.UNEDITABLE);
			} else {
				// A non-empty folderName is shown as is, read-only, with capacity equal to its
				// length.
				toField = new TextField(ResourceManager.getMessage(323), folderName, folderName.length(), TextField.UNEDITABLE);	
			}
			// cc stays out of the form here; setFieldVisible(2, true) inserts it later.
			ccField = new TextField("", "", 300, textConstraints);
			((TextField)ccField).setInitialInputMode("MIDP_LOWERCASE_LATIN");
			((Form)screen).append((TextField)toField);
		} else if (mode == 2 || mode == 6) {

			// Modes 2 and 6 join folderName, then each non-empty recipient list, each list
			// preceded by a comma, into one read-only To line.
			String str = folderName;
			String receivers[][] = getRecipientLists();
			if (receivers[0].length > 0) {
				str += "," + EmailUtils.joinStrings(receivers[0], ',', false);
			}
			if (receivers[1].length > 0) {
				str += "," + EmailUtils.joinStrings(receivers[1], ',', false);
			}
			// A blank result becomes one space, so the read-only field's capacity (its text
			// length) is at least 1.
			if (EmailUtils.isEmpty(str)) {
				str = " ";
			}
			toField = new TextField(ResourceManager.getMessage(323), str, str.length(), TextField.UNEDITABLE);
			((Form)screen).append((TextField)toField);
			ccField = new TextField("", "", 300, textConstraints);
			((TextField)ccField).setInitialInputMode("MIDP_LOWERCASE_LATIN");			

		} else {
			// In every other mode the cc field is the first address row, carries the To label
			// (message 323) and is appended at once.
			ccField = new TextField(ResourceManager.getMessage(323), "", 300, textConstraints);
			((TextField)ccField).setInitialInputMode("MIDP_LOWERCASE_LATIN");			
			((Form)screen).append((TextField)ccField);
		}
		// Subject capacity comes from maxLength; the body is fixed at 1000 characters.
		subjectField = new TextField(ResourceManager.getMessage(294), "", maxLength, longTextConstraints);
		bodyField = new TextField(ResourceManager.getMessage(300), "", 1000, longTextConstraints);
		((Form)screen).append((TextField)subjectField);
		((Form)screen).append((TextField)bodyField);
		// The attachment label, bcc and reply-to are created but not appended: tryAddAttachment
		// inserts the label, and setFieldVisible inserts bcc and reply-to.
		attachmentField = new StringItem(null, ResourceManager.getMessage(278));
		bccField = new TextField(ResourceManager.getMessage(292), "", 300, textConstraints);
		replyToField = new TextField(ResourceManager.getMessage(291), "", 300, textConstraints);
		// One-option multiple-choice group whose box starts as saveToSent; isReceiptChecked reads
		// index 0.
		receiptField = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { ResourceManager.getMessage(299) }, null);
		((ChoiceGroup)receiptField).setSelectedIndex(0, saveToSent);
		((Form)screen).append((ChoiceGroup)receiptField);
		// A non-empty header is appended as a hyperlink-style item below the receipt box.
		if (!EmailUtils.isEmpty(header)) {
			((Form)screen).append(new StringItem("", header, Item.HYPERLINK));
		}
		// To gets a pick command except in the provider-1 modes 1 and 5, where a To row is only
		// shown.
		if (toField != null && !((mode == 1 || mode == 5) && AccountManager.getSelectedProvider() == 1)) {
			((Item)toField).setItemCommandListener(this);
			((Item)toField).addCommand(toPickCommand);
		}
		commandBar.addCommand(sendCommand);
		if (ccField != null) {
			((Item)ccField).setItemCommandListener(this);
			((Item)ccField).addCommand(ccPickCommand);
		}
		if (bccField != null) {
			((Item)bccField).setItemCommandListener(this);
			((Item)bccField).addCommand(bccPickCommand);
		}
		if (replyToField != null) {
			((Item)replyToField).setItemCommandListener(this);
			((Item)replyToField).addCommand(replyToPickCommand);
		}
		// Subject and body each carry sendCommand as an item command, plus replyCommand or
		// replyAllCommand respectively.
		if (subjectField != null) {
			((Item)subjectField).setItemCommandListener(this);
			((Item)subjectField).addCommand(replyCommand);
			((Item)subjectField).addCommand(sendCommand);
		}
		if (bodyField != null) {
			((Item)bodyField).setItemCommandListener(this);
			((Item)bodyField).addCommand(replyAllCommand);
			((Item)bodyField).addCommand(sendCommand);
		}
		// In modes 0 to 3 the save-to-outbox command is offered only when getLastDraft returns
		// non-null; other modes always get it.
		boolean addAccountCmd = true;
		if ((mode >= 0) && (mode <= 3)) {
			Account2 lastFrom = ((MailboxSync)sync).getLastDraft();
			if (lastFrom != null) {
				addAccountCmd = true;
			} else {
				addAccountCmd = false;
			}
		}
		if (addAccountCmd) {
			commandBar.addCommand(saveToOutboxCommand);
		}
		// In the modes that show a To row, ccCommand is offered while cc is off the form and
		// clearToCommand once it is on; the same rule is kept by updateFieldLayout.
		if ((mode == 2 || mode == 6 || (mode == 1 || mode == 5) && AccountManager.getSelectedProvider() == 1) && !isFieldNonEmpty(2)) {
			commandBar.addCommand(ccCommand);
		} else {
			if (mode == 2 || mode == 6 || (mode == 1 || mode == 5) && AccountManager.getSelectedProvider() == 1) {
				commandBar.addCommand(clearToCommand);
			}
		}
		// Show-bcc is offered while neither bcc nor reply-to is on the form, clear-bcc otherwise.
		if (!isFieldNonEmpty(5) && !isFieldNonEmpty(6)) {
			commandBar.addCommand(showBccCommand);
		} else  {
			commandBar.addCommand(clearBccCommand);
		}
		// Initial focus is the cc (first address) row for new messages and the body for modes 1,
		// 2, 5 and 6.
		Item activeItem = null;
		if (mode != 2 && mode != 6 && mode != 1 && mode != 5) {
			activeItem = (Item)ccField;
		} else {
			activeItem = (Item)bodyField;
		}
		commandBar.addCommand(photoCommand);
		commandBar.addCommand(fileCommand);
		commandBar.addCommand(backCommand);
		// The read option row exists only when showOptions is set; isReadChecked reads its index
		// 0.
		if (this.showOptions) {
		  this.readField = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { ResourceManager.getMessage(400)}, null);
		  ((ChoiceGroup)this.readField).setSelectedIndex(0, false);
		  ((Form)screen).append((ChoiceGroup)this.readField);
		}
		commandBar.addCommand(optionsCommand);
		commandBar.addCommand(helpCommand);
		// In MIDP, setCurrentItem also makes the form holding the item the current screen.
		Display.getDisplay(AbstractMidletApp.midlet).setCurrentItem(activeItem);
	}
	
	/**
	 * create and return new command that must be added to the screen
	 */
	protected final Command createCommand (final String label, final String longText) {
		// Priority is the counter value before the increment, so the first command gets 0, the
		// next 1, and so on.
		return new Command(label, longText, Command.ITEM, commandIndex++);
	}
	
	/**
	 * create and return new command that must be added to the screen
	 * using provided priority 
	 */
	protected final Command createCommandWithId (final String label, final String longText, int priority) {
		// Uses the caller's priority and leaves commandIndex unchanged.
		return new Command(label, longText, Command.ITEM, priority);
	}
	
	/**
	 * Create and return new OK-type command that must be added to the screen
	 */
	protected final Command createBackCommand (final String label, final String longText, int priority) {
		// Takes its priority from the shared counter, like createCommand.
		return new Command(label, longText, Command.OK, commandIndex++);
	}

	/**
	 * Delegates to createCommandWithId with the same priority.
	 */
	protected final Command makeCommand (final String label, final String longText, int priority) {
		return createCommandWithId(label, longText, priority);
	}

	/**
	 * Adds the command to the bar and returns it, so callers can create and register in one
	 * expression.
	 */
	protected final Command addCommand(Command cmd) {
		commandBar.addCommand(cmd);
		return cmd;
	}
	
	/**
	 * Reads by field id, even for rows not on the form; newlines in the subject are turned into
	 * spaces, and an unknown id yields null.
	 */
	protected final String getFieldText(int field) {
		AbstractMidletApp.touchActivity();
		String text = null;
		switch (field) {
			case 1: // to
				text = ((TextField)toField).getString();
				break;
			case 2: // cc
				text = ((TextField)ccField).getString();
				break;
			case 3: // subject
				text = EmailUtils.newlinesToSpaces('\n', ' ', ((TextField)subjectField).getString());
				break;
			case 4: // message body
				text = ((TextField)bodyField).getString();
				break;
			case 5: // bcc
				text = ((TextField)bccField).getString();
				break;
			case 6: // reply-to
				text = (((TextField)replyToField).getString());
				break;
		}
		return text;
	}
	
	/**
	 * The receipt group has one option, so index 0 is its only checkbox.
	 */
	protected final boolean isReceiptChecked() {
		return ((ChoiceGroup)receiptField).isSelected(0);
	}
	
	protected final boolean isReadChecked() {
		return ((ChoiceGroup)readField).isSelected(0);	}

	/**
	 * Unknown ids are ignored; ids 1 and 2 cast fields that setupForm may have built differently
	 * per mode.
	 */
	public final void setFieldText(int field, String text) {
		AbstractMidletApp.touchActivity();
		switch (field) {
			case 1: // to
				((TextField)toField).setString(text);
				break;
			case 2: // cc
				((TextField)ccField).setString(text);
				break;
			case 3: // subject
				((TextField)subjectField).setString(text);
				break;
			case 4: // message body
				((TextField)bodyField).setString(text);
				break;
			case 5: // bcc
				((TextField)bccField).setString(text);
				break;
			case 6: // reply-to
				((TextField)replyToField).setString(text);
				break;
		}
	}
	
	/**
	 * Rows are inserted or deleted only when membership changes, so repeated calls do nothing.
	 * Showing bcc then cc on [icon, To, subject, body] gives [icon, To, bcc, subject] and then
	 * [icon, To, cc, bcc, subject], because cc goes in front of bcc when bcc is shown.
	 */
	protected final void setFieldVisible(int field, boolean visible) {
		AbstractMidletApp.touchActivity();
		switch (field) {
			case 2: // cc
				if (visible && !isFieldNonEmpty(2)) {
					if (isFieldNonEmpty(5)) {
						// Inserting at bcc's index keeps cc above bcc.
						int index = indexOfItem((Item)bccField);
						((Form)screen).insert(index, (Item) ccField);
					} else {
						int index = indexOfItem((Item)subjectField);
						((Form)screen).insert(index, (Item) ccField);
					}
				} else {
					if (!visible && isFieldNonEmpty(2)) {
						((Form)screen).delete(indexOfItem((Item)ccField));
					}
				}
				break;
			case 5: // bcc
				if (visible && !isFieldNonEmpty(5)) {
					int index = indexOfItem((Item)subjectField);
					((Form)screen).insert(index, (Item) bccField);
				} else {
					if (!visible && isFieldNonEmpty(5)) {
						((Form)screen).delete(indexOfItem((Item)bccField));
					}
				}
				break;
			case 6: // reply-to
				if (visible && !isFieldNonEmpty(6)) {
					int index = indexOfItem((Item)subjectField);
					((Form)screen).insert(index, (Item) replyToField);
				} else {
					if (!visible && isFieldNonEmpty(6)) {
						((Form)screen).delete(indexOfItem((Item)replyToField));
					}
				}
				break;
		}
	}
	
	/**
	 * Tells whether the given field is currently part of the form
	 */
	protected final boolean isFieldNonEmpty(int field) {
		// Tests whether the field is an item of the form, not whether it holds text; every id has
		// its own branch, and ids outside 1 to 6 give false.
		AbstractMidletApp.touchActivity();
		boolean nonEmpty = false;
		for (int i = 0; i < ((Form)screen).size(); i++) {
			if (field == 1 && ((Form)screen).get(i).equals(toField)) {
				nonEmpty = true;
			} else if (field == 2 && ((Form)screen).get(i).equals(ccField)) {
				nonEmpty = true;
			} else if (field == 5 && ((Form)screen).get(i).equals(bccField)) {
				nonEmpty = true;
			} else if (field == 6 && ((Form)screen).get(i).equals(replyToField)) {
				nonEmpty = true;
			} else if (field == 3 && ((Form)screen).get(i).equals(subjectField)) {
				nonEmpty = true;
			} else if (field == 4 && ((Form)screen).get(i).equals(bodyField)) {
				nonEmpty = true;
			}
		}
		return nonEmpty;
	}
	
	/**
	 * The default target is cc in modes 0, 3, 4 and 7 and the body in other modes; the id chosen
	 * below replaces it, and any other id keeps the default.
	 */
	protected final void focusField(int field) {
		AbstractMidletApp.touchActivity();
		Item activeItem = (Item)ccField;
		if (mode != 0 && mode != 4 && mode != 3 && mode != 7) {
			activeItem =  (Item)bodyField;
		}
		switch (field) {
			case 1:
				activeItem = (Item)toField;
				break;
			case 2:
				activeItem = (Item)ccField;
				break;
			case 3:
				activeItem = (Item)subjectField;
				break;
			case 4:
				activeItem = (Item)bodyField;
				break;
			case 5:
				activeItem = (Item)bccField;
				break;
			case 6:
				activeItem = (Item)replyToField;
				break;
		}
		Display.getDisplay(AbstractMidletApp.midlet).setCurrentItem(activeItem);
	}

	/**
	 * Linear scan that keeps the last matching index, or -1 when the item is not on the form.
	 */
	private int indexOfItem(Item activeItem) {
		int index = -1;
		for (int i = 0; i < ((Form)screen).size(); i++) {
			if (activeItem.equals(((Form)screen).get(i))) {
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Pauses polling, syncs commands with the rows shown, puts the command bar on screen and
	 * restores focus to the field getFocusedFieldIndex names.
	 */
	protected final void showSendingOptions() {
		AbstractMidletApp.pausePolling();
		updateFieldLayout();
		AbstractMidletApp.instance.showScreen(commandBar);
		focusField(getFocusedFieldIndex());
	}

	/**
	 * Screen-level commands go to the shared onCommand with no extra arguments.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		AbstractMidletApp.touchActivity();
		onCommand(command, null, null);
	}

	public final void commandAction(Command command, Item item) {
		AbstractMidletApp.touchActivity();
		// Must be set before onCommand, because onExit reads it to find the attachment to drop;
		// for the remove command it is kept until the confirmation's Yes has run onExit.
		currentItem = item;
		onCommand(command, null, null);
		if(command != attachFileCommand) {
			currentItem = null;
		}
	}

	/**
	 * Each pair of commands (cc and clear-to, show-bcc and clear-bcc) keeps exactly one member on
	 * the bar; when cc, or bcc or reply-to, is on the form, focus moves to cc or bcc.
	 */
	private void updateFieldLayout() {
		//Update layout
		if ((mode == 2 || mode == 6 || (mode == 1 || mode == 5) && AccountManager.getSelectedProvider() == 1) && !isFieldNonEmpty(2)) {
			commandBar.addCommand(ccCommand);
			commandBar.removeCommand(clearToCommand);
		} else {
			if (mode == 2 || mode == 6 || (mode == 1 || mode == 5) && AccountManager.getSelectedProvider() == 1) {
				commandBar.removeCommand(ccCommand);
				commandBar.addCommand(clearToCommand);
				focusField(2);
			}
		}
		if (!isFieldNonEmpty(5) && !isFieldNonEmpty(6)) {
			commandBar.addCommand(showBccCommand);
			commandBar.removeCommand(clearBccCommand);
		} else  {
			commandBar.addCommand(clearBccCommand);
			commandBar.removeCommand(showBccCommand);
			focusField(5);
		}
	}

	/** 
	 * Listener for new-mail overlay change events
	 */
	public final void onText(String event) {
		  // Events are compared with == by reference, so only the same String instance, such as
		  // this literal, matches.
		  if (event == "NEWMAIL_ADD_OVERLAY") {
			  FormItem fItem = controller.getNotificationItem();
			  // Draws the base icon onto a new image of the same size, then paints the
			  // notification item's frame shifted by its fixed width plus 4 and its fixed height
			  // minus 1; with 20 by 10 the frame starts at (24, 9).
			  Image itemWithOverlay = Image.createImage(baseImage.getWidth(), baseImage.getHeight());
			  Graphics graphics = itemWithOverlay.getGraphics();
			  graphics.drawImage(baseImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			  graphics.translate(fItem.getFixedWidth() + 4, fItem.getFixedHeight() - 1);
			  fItem.paintFieldFrame(graphics, false);
			  imageItem.setImage(itemWithOverlay);
		  } else if (event == "NEWMAIL_REMOVE_OVERLAY") {
			  // Removing the overlay puts back the unmodified base image.
			  imageItem.setImage(baseImage);
		  }
	  }

	  /**
	   * After the superclass accepts the file, the attachment label is inserted above the body if
	   * it is not yet shown, then a new row goes directly above the body. Rows therefore keep the
	   * order they were added: label, first file, second file, body.
	   */
	  protected final boolean tryAddAttachment(FileEntry entry, boolean move) {
		  if (super.tryAddAttachment(entry, move)) {
			  int attachIndex = indexOfItem((Item)attachmentField);
			  if (attachIndex < 0) {
				  int index = indexOfItem((Item)bodyField);
				  ((Form)screen).insert(index, (Item) attachmentField);
			  }
			  EntryItem item = new EntryItem((Form)screen, entry);
			  item.setItemCommandListener(this);
			  item.addCommand(attachFileCommand);
			  item.addCommand(replyCommand);
			  int index = indexOfItem((Item)bodyField);
			  ((Form)screen).insert(index, (Item) item);
			  return true;
		  }
		  return false;
	  }

	  /**
	   * Deletes the last-invoked attachment row, drops its entry from attachments, and removes the
	   * label once no attachments remain; other items are left alone.
	   */
	  protected final void onExit() {
		  if ((currentItem != null) && (currentItem instanceof EntryItem)) {
			  ((Form)screen).delete(indexOfItem(currentItem));
			  FileEntry entry = ((EntryItem)currentItem).entry;				
			  attachments.removeElement(entry);
			  int fi = indexOfItem((Item)attachmentField);
			  if (attachments.size() == 0 && fi > -1) {
				  ((Form)screen).delete(fi);
			  }
		  }
	  }
}
