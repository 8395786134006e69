/*
 * Keeps a shared, name-sorted cache of address book entries and lets the user attach an email
 * address to one of them or create a new contact for it. run() fills the cache from every PIM
 * contact list that supports EMAIL, storing each display name in host and its first email in user,
 * then notifies the ContactEmailLinker.class monitor. start() builds a paged list form from that
 * cache, and onCommand() routes each command: picking an entry opens a confirmation dialog,
 * confirming writes the email into the matching contact and the cache, and the new-entry form
 * creates a contact. commandsFor() decides which commands the focused item offers and switches the
 * form's mode, which onCommand() reads back. Every read or write of the cache synchronizes on the
 * entries Vector.
 */
package emailapp.compose;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

import emailapp.cache.ResourceManager;
import emailapp.listener.AbstractMidletApp;
import emailapp.ui.BaseItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;
import emailapp.ui.ScreenManager;
import emailapp.util.EmailUtils;

/**
 * Links an email address to an address book contact: lists the cached
 * contacts (name and email) for selection, writes the email into the
 * chosen contact, or creates a new contact.
 */
public class ContactEmailLinker implements ItemCommandHandler,
		Runnable {
	/**
	 * Mode stored with setData on the new-entry form; modes are compared with ==, so each mode is
	 * its own Integer instance and only these objects match.
	 */
	private static final Integer MODE_NEW = new Integer(1);
	
	/**
	 * Mode set by commandsFor when an entry item on a non-new form gets focus; focusing the search
	 * field turns it back to MODE_LIST.
	 */
	private static final Integer MODE_LINKED = new Integer(2);
	
	/**
	 * Mode set by buildListForm on the paged entry list.
	 */
	private static final Integer MODE_LIST = new Integer(3);
	
	public static boolean loading = false;
	
	/** Address book entries (name and email), sorted by name */
	private static Vector entries = new Vector();
	
	/** Screen that issued the last handled command */
	private ItemScreen form;
	
	/**
	 * Set only when args[0] is a MailScreen; goBack returns to it, or dispatches startArgs when it
	 * is null.
	 */
	private MailScreen parentScreen;
	
	/** Links the email to the selected entry */
	private Command linkCommand;
	
	/** Arguments to start the link form */
	private Object[] startArgs;
	
	/**
	 * Address being linked; compared with a cached entry's user to skip a needless write, and used
	 * for a new contact.
	 */
	private String email;
	
	/**
	 * Pre-fills the name field of the new-entry form; start() makes it empty when it contains '@'.
	 */
	private String displayName;
	
	/**
	 * Same object as ItemScreen.defaultPopupCommand, so onCommand tells it apart from backCommand
	 * only by the form's mode.
	 */
	private Command okCommand;
	
	private Command newCommand;
	
	/**
	 * Also ItemScreen.defaultPopupCommand, reached in onCommand only when the form is in MODE_NEW.
	 */
	private Command backCommand;
	
	/**
	 * Replace and cancel are built afresh for each confirmation dialog and matched by identity in
	 * onCommand.
	 */
	private Command replaceCommand;
	
	private Command cancelCommand;
	
	/**
	 * On the search field it runs the search; on an entry item it moves focus back to the search
	 * field.
	 */
	private Command addCommand;
	
	/**
	 * Next and previous page commands share their labels, so only object identity tells them
	 * apart.
	 */
	private Command nextPageCommand;
	
	private Command prevPageCommand;
	
	private FormItem nameField;
	
	private FormItem searchField;
	
	/**
	 * Present only while entries follow or precede the current page; commandsFor matches these
	 * items by identity to offer the paging commands.
	 */
	private BaseItem nextPageItem = null;

	private BaseItem prevPageItem = null;

	/**
	 * Index into entries of the first entry on the current page; always 0 or a result of
	 * reloadPage.
	 */
	private int pageOffset = 0;
	
	/**
	 * Kept so reloadPage can rebuild the page in place.
	 */
	private ItemScreen listForm = null;	
	
	/**
	 * args must hold at least one element, since args[0] is read before anything else; all list
	 * commands are recreated on each call.
	 */
	public final void start(String email, String displayName, Object[] args) {
		if (args[0] instanceof MailScreen) {
			this.parentScreen = (MailScreen)args[0];
		}
		this.startArgs = args;
		this.email = email;
		// A null name becomes "", and any name holding '@' is treated as an address rather than a
		// name and also cleared.
		this.displayName = displayName != null ? displayName.trim() : "";
		this.displayName = (this.displayName.indexOf("@") != -1 ? "" : this.displayName);		
		
		// first display list of entries in form		
		listForm = new ItemScreen(this, false);
		listForm.setHeaderShown(false);
		listForm.reset();		
		listForm.appendItem(FormItem.newImageItem(listForm,
				1119232, "", false));
		linkCommand = new Command(ResourceManager
				.getMessage(325),
				ResourceManager
						.getMessage(372), Command.SCREEN, 1);
		addCommand = new Command(ResourceManager
				.getMessage(453),
				ResourceManager
						.getMessage(364), Command.SCREEN, 1);
		nextPageCommand = new Command(ResourceManager
				.getMessage(481), ResourceManager
				.getMessage(393),
				Command.ITEM, 1);
		prevPageCommand = new Command(ResourceManager
				.getMessage(481), ResourceManager
				.getMessage(393),
				Command.ITEM, 1);
		this.buildListForm(listForm);		
	}
	
	/**
	 * Shows the first page of at most 50 cached entries after the search field and the new-contact
	 * item, whose label is message 305. onCommand recognizes that item by its label.
	 */
	private void buildListForm(ItemScreen form) {
		form.setData(MODE_LIST);
		this.searchField = FormItem.newFlaggedField(
				form, ResourceManager
					.getMessage(190),
					"", 8388608, 25);	
		this.searchField.setEnabled(false);
		this.searchField.setNotEditable(false);
		form.appendItem(this.searchField);

		// first item leads to the new entry form
		String[] nocontact = {
			ResourceManager.getMessage(306) 
		};
		int[] opts = { 1119488 };
		int[] strg = { 2, 0 };
		FormItem field = FormItem.newList(
				form, nocontact, opts, strg, true, false,
				(short) 4);
		field.setLabel(ResourceManager
				.getMessage(305));
		field.setOptions(new String[] { ResourceManager.getMessage(307) });
		field.setOptionsShown(true, false);
		form.appendItem(field);
		
		ServerCredentials entry;
		synchronized (entries) {		
			// Caps the first page at 50 entries; with 120 cached entries, len is 50 and the
			// next-page item is added below.
			int len = Math.min(entries.size(), 50);
			for (int i = 0; i < len; i++) {
				entry = (ServerCredentials)entries.elementAt(i);
				opts = new int[] { 1120512 };
				strg = new int[] { 2, 0 };
				field = FormItem.newList(
							form, new String[] {entry.host}, opts, strg, true,
							false, (short) 4);
				// The label holds the absolute index into entries; onCommand parses it back with
				// Integer.parseInt to find the cached entry, so label "3" maps to
				// entries.elementAt(3).
				field.setLabel(String.valueOf(i));
				field.setOptions(new String[] { entry.user });
				field.setOptionsShown(true, false);
				form.appendItem(field);
			}
			// A fresh list always starts at the first page.
			this.pageOffset = 0;
			if (len < entries.size()) {
				this.nextPageItem = FormItem.newFocusImageItem(
						form, 1121376,
						1121377, true);
				((FormItem)this.nextPageItem).setHorizontalAlign(1);
				this.nextPageItem.setExpandable(false);
				this.nextPageItem.focusable = true;
				form.appendItem(this.nextPageItem);
			}			
		    // The popup default command doubles as OK; on this form it leads to goBack.
		    this.okCommand = ItemScreen.defaultPopupCommand;
			
			form.setDefaultCommand(this.okCommand);
			form.setFocusedItem(this.searchField);
			AbstractMidletApp.instance.showScreen(form);
		}
	}
	
	/**
	 * Rebuilds listForm for a new page of up to 50 entries. A negative yy pages relative to
	 * pageOffset in the direction given by pageDown; a non-negative yy is an entry index to show
	 * and focus.
	 */
	private void reloadPage(int yy, boolean pageDown) {
		FormItem field = null;
		BaseItem item = listForm.getFirstItem();
		BaseItem parent = null;
		int max = 50; // items per page
		ServerCredentials entry = null;
		
		// remove the entry fields of the current page
		while (item != null) {
		  // The next item is read before removal so the walk can continue after the current item
		  // is detached; every FormItem of type 9 is removed, whatever page it came from.
		  parent = item.getParent();
		  if (item instanceof FormItem && 
				  	((FormItem)item).getType() == 9) {
				listForm.removeItem(item);
		  }
		  item = parent;
		}
		if (this.nextPageItem != null) {
			listForm.removeItem(this.nextPageItem);
			this.nextPageItem = null;
		}
		if (this.prevPageItem != null) {
			listForm.removeItem(this.prevPageItem);
			this.prevPageItem = null;
		}		
		// yy is the selected index
		// the nextPage / prevPage area uses a multiple of 9 as starting point.
		int pOffset = 0;
		// Paging moves by 50 and does not go below 0: from 100 up gives 50, from 50 up gives 0,
		// and from 0 down gives 50.
		if (yy < 0) {
			pOffset = this.pageOffset;
			if (pageDown) {
				pOffset += max;
			} else {
				pOffset = (pOffset > max) ? pOffset - max : 0;
			}
		}
		// An index is rounded down to a multiple of 9: yy 23 gives offset 18, so entries 18 to 67
		// are shown and entry 23 gets focus.
		if (yy >= 0) {
			pOffset = yy / 9;
			pOffset *= 9;
		}	
		this.pageOffset = pOffset;
		// Only the first page carries the new-contact item; later pages get the previous-page item
		// in its place.
		if (pOffset > 0) {
			this.prevPageItem = FormItem.newFocusImageItem(
					listForm, 1121378,
					1121379, true);
			((FormItem)this.prevPageItem).setHorizontalAlign(1);
			this.prevPageItem.setExpandable(false);
			this.prevPageItem.focusable = true;
			listForm.appendItem(this.prevPageItem);
		}
		else {
			// On the first page this item is already in field, so the loop below focuses it unless
			// yy names an entry.
			String[] nocontact = {
				ResourceManager.getMessage(306) 
			};
			int[] opts = { 1119488 };
			int[] strg = { 2, 0 };
			field = FormItem.newList(
					listForm, nocontact, opts, strg, true, false,
					(short) 4);
			field.setLabel(ResourceManager
					.getMessage(305));
			field.setOptions(new String[] { ResourceManager.getMessage(307) });
			field.setOptionsShown(true, false);
			listForm.appendItem(field);
		}		
		int i = pOffset;
		FormItem entryField;
		synchronized (entries) {
			// Stops at 50 entries or at the end of the cache; i is left at the first entry not
			// shown.
			for (; i < pOffset + max && i < entries.size(); i++) {
				entry = (ServerCredentials)entries.elementAt(i);
				int[] opts = new int[] { 1120512 };
				int[] strg = new int[] { 2, 0 };
				entryField = FormItem.newList(
							listForm, new String[] {entry.host}, opts, strg, true,
							false, (short) 4);
				entryField.setLabel(String.valueOf(i));
				entryField.setOptions(new String[] { entry.user });
				entryField.setOptionsShown(true, false);
				listForm.appendItem(entryField);
				// focus the first field, or the one of the requested index
				if (field == null) {
					field = entryField;
				}
				if (yy == i) {
					field = entryField;
				}
			}
		}
		// A next-page item is added only when the cache has more entries after this page.
		if (i < entries.size()) {
			this.nextPageItem = FormItem.newFocusImageItem(
					listForm, 1121376,
					1121377, true);
			((FormItem)this.nextPageItem).setHorizontalAlign(1);
			this.nextPageItem.setExpandable(false);
			this.nextPageItem.focusable = true;
			listForm.appendItem(this.nextPageItem);
		}			
		listForm.setFocusedItem(field);
	}
	
	/**
	 * Builds the form for creating a new contact from the name field and the stored email. Its
	 * newCommand is handled in onCommand, and its default command returns to the last screen
	 * recorded in this.form.
	 */
	private void buildNewForm(Object[] args) {
		if (args[0] instanceof MailScreen) {
			this.parentScreen = (MailScreen)args[0];
		}
		this.startArgs = args;
		ItemScreen newEntryForm = new ItemScreen(this, false);
		newEntryForm.setHeaderShown(false);
		newEntryForm.reset();		
		newEntryForm.appendItem(FormItem.newImageItem(newEntryForm,
				1119232, "", false));
		newEntryForm.setData(MODE_NEW);
		this.newCommand = newEntryForm.createCommand(ResourceManager.getMessage(480),
				ResourceManager.getMessage(391));
		// back to select entry screen
		this.backCommand = ItemScreen.defaultPopupCommand;
		newEntryForm.addCommand(this.newCommand);			
		newEntryForm.setDefaultCommand(this.backCommand);
		// Pressed spacer pieces surround the name field.
		BaseItem fi = FormItem.createPiece(newEntryForm, "", false, true);
		fi.setPressed(true);
		fi.resetPressCount(6);
		newEntryForm.appendItem(fi);		
		this.nameField = FormItem.newFlaggedField(
				newEntryForm, ResourceManager.getMessage(305),
				this.displayName, 536870912, 25);
		newEntryForm.appendItem(this.nameField);		
		fi = FormItem.createPiece(newEntryForm, "", false, true);
		fi.setPressed(true);
		fi.resetPressCount(6);
		newEntryForm.appendItem(fi);		
		// The label text and the email are split into pieces that fit the form width, then added
		// to the form together.
		Vector tempSizedText = new Vector();		
		FormItem.appendPieces(newEntryForm, tempSizedText, ItemScreen.defaultFont, 
				ResourceManager.getMessage(304) + " " + email, 
				false, -1, false, false, false, 0, false, newEntryForm.getWidth2(), 
				(char)0, true);
		BaseItem[] txtSizedItems = new BaseItem[tempSizedText.size()];
		tempSizedText.copyInto(txtSizedItems);
		newEntryForm.addItems(txtSizedItems, true);
		tempSizedText.removeAllElements();
		AbstractMidletApp.instance.showScreen(newEntryForm);
	}
	
	/**
	 * Closes a list that may be null and ignores any PIMException from close.
	 */
	private static void closeList(ContactList list) {
		if (list != null) {
			try {
				list.close();
			}
			catch (PIMException e) { }
		}
	}
	
	/**
	 * Writes email into the stored contact that has the same UID as entry, in the default contact
	 * list opened read-write. It returns true only when that contact is found, the list supports
	 * EMAIL and the commit succeeds. A null list, no UID match or any exception, including one
	 * from a null entry, gives false.
	 */
	private static boolean writeEmailToContact(Contact entry, String email) {
		PIM pimItem = PIM.getInstance();
		boolean foundExistingEntry = false;
		Contact dbEntry = null;
		ContactList contactDB = null;
		boolean res = false;
		try
        {
            // The default contact list is used here, while findContactByName searches every list.
            if ((contactDB = (ContactList)pimItem.openPIMList(PIM.CONTACT_LIST, 
            		PIM.READ_WRITE)) == null)
            {
                return false;
            }
		    // the stored contact is located by its UID
		    String uid = entry.getString(Contact.UID, 0);
            // A linear scan; the first item with an equal UID is kept in dbEntry.
            Enumeration e = contactDB.items();
            while (e.hasMoreElements()) {
            	dbEntry = (Contact)e.nextElement();
            	if (uid.equals(dbEntry.getString(Contact.UID, 0))) {
            		foundExistingEntry = true;
            		break;
            	}
            }
            if (foundExistingEntry) {
            	if (!contactDB.isSupportedField(Contact.EMAIL))
	            {
	                res = false;
	            }
	            else
	            {	            	
	            	// Whether to replace or add is decided by the email count of the passed
	            	// contact, not of dbEntry.
	            	int total = entry.countValues(Contact.EMAIL);
	            	if (total > 0) {
	            		// replace the existing email at index 0
		            	dbEntry.setString(Contact.EMAIL, 0, Contact.ATTR_NONE, email);
		            }
	            	else {
		            	dbEntry.addString(Contact.EMAIL, Contact.ATTR_NONE, email);
		            }
	            	dbEntry.commit();
		            res = true;
		        }
	        }
            else {
            	res = false;
            }
        	// Closed here on the normal path; each catch closes the list itself.
        	contactDB.close();
		}
		catch (PIMException pe)
		{
			closeList(contactDB);
			return false;
		}	    
		catch(Exception ex)
		{
			closeList(contactDB);
			return false;
		}
		return res;
	}
	
	/**
	 * Routes every command from the list form, the confirmation dialog and the new-entry form.
	 * Link and replace look up the cached entry by the item's index label. Cancel and back show
	 * this.form again. The new command validates and creates a contact. Add searches or moves
	 * focus to the search field, and the paging commands call reloadPage. Exceptions in link and
	 * replace handling are swallowed.
	 */
	public final void onCommand(Command command, BaseItem item, ItemScreen form) {
		if (command == this.linkCommand ||
				command == this.replaceCommand ||
				command == this.cancelCommand) {
			// handle linking
			if (command == this.linkCommand ||
					command == this.replaceCommand) {
				// Recorded so cancel can return to the screen where the entry was picked.
				this.form = form;
				int idx = -1;
				String result = null;
				ServerCredentials entry = null;
				Contact contact = null;
				boolean hasContact = false;
				try {
				try {										
				if (command == this.linkCommand ||
						command == this.replaceCommand) {
					
					try {
						if (command == this.replaceCommand) {
							item = (FormItem)form.getData();						
						}
						// The new-contact item's label is not a number, so parsing fails and idx
						// stays -1, skipping the lookup below.
						idx = Integer.parseInt(item.getLabel());
					}
					catch (Exception nex) {
						
					}
					// look up the address book contact of the selected entry
					if (idx > -1) {
						synchronized (entries) {
							entry = (ServerCredentials)entries.elementAt(idx);
							if (entry != null) {
								contact = findContactByName(entry.host);
								if (contact != null) {
									hasContact = true;
								}
							}
						}
					}
				}
				if (command == this.linkCommand) {
					// The label check routes the new-contact item to the new-entry form instead of
					// the dialog.
					if (item.getLabel() != null && item.getLabel().equals
							((ResourceManager.getMessage(305)))) {
						buildNewForm(this.startArgs);
					}
					else {						
						FormItem selectedField = (item instanceof FormItem ? 
								(FormItem)item : null); 
						if (selectedField == null) {
							return;
						}
						String[] selectedItemOptions = selectedField.getOptions();
						// An entry whose option, which is its email, equals message 310 counts as
						// having no email, and the dialog uses message 173 with the arguments in
						// the other order.
						boolean isNoContactItem = 
							((selectedItemOptions != null && selectedItemOptions.length > 0 &&
								selectedItemOptions[0].equals(ResourceManager.getMessage(
									310))) ? true : false);						
						// show confirmation dialog naming the email and the selected entry
						String[] args = { "", "" };
						if (isNoContactItem) {
							args[0] = email;
							args[1] = selectedField.getTextValue();
							result = ResourceManager.getFormattedMessage(
									173, args);
						}
						else {
							args[0] = selectedField.getTextValue();
							args[1] = email;
							result = ResourceManager.getFormattedMessage(
									187, args);
						}						
						replaceCommand = new Command(
								ResourceManager.getMessage(468), 
								ResourceManager.getMessage(380), 
								Command.SCREEN, 1);
						cancelCommand = new Command(
								ResourceManager.getMessage(429), 
								ResourceManager.getMessage(340), 
								Command.SCREEN, 1);
						ItemScreen ask = MailScreen.createDialog(
							result, replaceCommand, cancelCommand, this, 
								1114673, false, false, false);
						try {
							// the selected field is read back when replace is confirmed
							ask.setData((Object) selectedField);
							// flushRepaints pushes the dialog to the display at once.
							AbstractMidletApp.instance.showScreen(ask);
							ScreenManager.flushRepaints();
						}
						catch (Exception ex) {}												
					}
				} // end of link command check
				// replace confirmed
				else if (command == this.replaceCommand) {
					if (!hasContact) {
						// the message is looked up but not shown
						if (command == this.linkCommand) {
							result = ResourceManager.getMessage(
								324);
						}
						else {
							result = ResourceManager.getMessage(
									496);
						}
					}
					// When the cached email already equals this.email nothing is written and the
					// link counts as a success. Otherwise writeEmailToContact runs; a null contact
					// makes it return false.
					boolean success = (entry != null && 
							entry.user.equals(this.email) ? true :
									writeEmailToContact(contact, this.email));
					if (!success) {
						// alert user that an error occured
						// while updating the address book
						ItemScreen error = MailScreen.createBubble(1114672,
								ResourceManager.getMessage(324), this, null);
						AbstractMidletApp.instance.showScreen(error);
						ScreenManager.flushRepaints();
						// Sleeping keeps the error bubble visible for 2.5 seconds on the calling
						// thread before goBack runs.
						try {
							Thread.sleep(2500);
						}
						catch (Exception ex) {}
					}
					else {
						// The cache entry is replaced rather than changed, keeping the name and
						// taking the new email.
						entry = new ServerCredentials(entry.host, this.email);
                        synchronized (entries) {
                        	// store the entry with the new email
                            int idx_ = idx;
                            entries.setElementAt(entry, idx_);
                        }
					}
					// Reached after success or failure, so the user always leaves the list after
					// confirming.
					goBack();
				} // end of replace handling
				}
				catch (Exception ex) {}				
				}
				catch (Exception e) {
					
				}
			} // end of link and replace handling			
			else {
				// Returns to the form recorded when link was chosen.
				if (command == this.cancelCommand) {
					AbstractMidletApp.instance.showScreen(this.form);
				}
			}
		} // end of select item for contact mapping
		else if (command == newCommand) {
			// Recorded so the new-entry form's back command returns here after an error.
			this.form = form;			
			if (form.getData() == MODE_NEW) {
				String result = null;				
				// name and email are both required
				boolean hasAddressEmail = true;
				// hasAddressEmail ends true when either the name or the email is empty, and true
				// marks the error path below.
				hasAddressEmail = ((!EmailUtils.isEmpty(this.nameField.getTextValue()) && 
						!EmailUtils.isEmpty(this.email)) ? false : true);
				try {
					ServerCredentials entry = new ServerCredentials(
							this.nameField.getTextValue(), this.email);					
					// A name and email pair already in the cache is not created again, yet the
					// flow still goes back as if it had succeeded. The return value of
					// createContact is not checked, so the pair is cached whenever no PIMException
					// is thrown.
					if (!hasAddressEmail && !containsEntry(entry)) {
						// create the address book contact and cache the entry
						createContact(this.nameField.getTextValue(), this.email);
						synchronized(entries) {
							entries.addElement(entry);
							// Re-sorting keeps the new entry in name order; the assignment
							// replaces the shared Vector with the sorted copy.
							entries = sortEntries(entries);
						}
					}	
				} 
				catch (PIMException pex) {
					// A PIMException turns into the error path with message 312; otherwise an
					// empty field leads to message 308.
					hasAddressEmail = true;
					result = ResourceManager.getMessage(312);
				} 
				if (hasAddressEmail) {	
					if (result == null) {
						result = ResourceManager.getMessage(308);
					}					
					ItemScreen error = MailScreen.createBubble(1114672,
							result, this, null);
					AbstractMidletApp.instance.showScreen(error);
					ScreenManager.flushRepaints();
					try {
						Thread.sleep(2500);
					}
					catch (Exception ex) {}
				}
				// On error the form is rebuilt from startArgs, which clears the typed name back to
				// the stored displayName.
				if (!hasAddressEmail) {
					goBack();
				}
				else {
					this.buildNewForm(this.startArgs);
				}
			}			
		} // end of new entry creation handling
		else if (command == this.okCommand && form.getData() != MODE_NEW) {
			goBack();
		}
		else if (command == this.backCommand) {
			// Shows the screen recorded as this.form by the last link or new command.
			AbstractMidletApp.instance.showScreen(this.form);
		}
		else { 
			// A prefix match among the visible items wins. Otherwise the whole cache is searched
			// and the page holding the first name with that prefix is loaded. An empty search text
			// matches the first item.
			if (command == this.addCommand) {
				if (item == this.searchField) {
					BaseItem it = findItemByPrefix(form, this.searchField.getTextValue());
					if (it != null) {
						form.setFocusedItem(it);						
					}
					else {
						// Matching is case-insensitive and ignores surrounding spaces on both
						// sides.
						String needle = this.searchField.getTextValue();
						needle = (needle != null ? needle.toLowerCase().trim() : "");
		    			synchronized (entries) {
		    				ServerCredentials entry = null;
		    				String host;
		    				for (int i = 0; i < entries.size(); i++) {
		    					entry = ((ServerCredentials)entries.elementAt(i));
		    					host = (entry.host != null ? entry.host.toLowerCase().trim() : "");
		    					if (host.startsWith(needle)) {
		    						// display the page with the match
		    						reloadPage(i, true);
		    						break;
		    					}
		    				}
		    			}
					}
				} 
				else if (this.searchField != null) {
					// On any other item, add moves focus back to the search field.
					form.setFocusedItem(this.searchField);
				}
			}
			else if (command == this.nextPageCommand) {
				// Paging keeps the current offset and moves 50 entries down or up.
				reloadPage(-1, true);
			}
			else if (command == this.prevPageCommand) {
				reloadPage(-1, false);				
			}
		}
	}

	/**
	 * Chooses commands from the focused item, checked in this order: search field, next-page item,
	 * previous-page item, then any other item on a non-new form. As a side effect it sets the
	 * form's mode. Items of the new-entry form get no item commands.
	 */
	public final Command[] commandsFor(BaseItem item, ItemScreen form) {
		Vector cmds = new Vector();
		if (item == this.searchField) {
			cmds.addElement(this.addCommand);
			if (form.getData() == MODE_LINKED) {
				form.setData(MODE_LIST);
			}
		}
		else if (this.nextPageItem == item) {
			cmds.addElement(this.nextPageCommand);
		}
		else if (this.prevPageItem == item) {
			cmds.addElement(this.prevPageCommand);
		}
		else if (form.getData() != MODE_NEW) {
			// Focusing an entry marks the form as linked and offers link plus add.
			form.setData(MODE_LINKED);
			Command c = linkCommand;
			Command c1 = this.addCommand;
			cmds.addElement(c);
			cmds.addElement(c1);
		}		
		Command[] cmdsArray = new Command[cmds.size()];
		cmds.copyInto(cmdsArray);
		return cmdsArray;
	}
	
	/**
	 * Always reports the handler as active.
	 */
	public final synchronized boolean isActive() {
		return true;
	}

	public final void onItemSelected(BaseItem source) {
	}
	
	/**
	 * Returns the first cached entry for each distinct email, in cache order, skipping empty
	 * emails and the message 310 placeholder. For entries (A, x), (B, x), (C, "") only A is
	 * returned. Emails are compared with equals, so the check is case-sensitive.
	 */
	public static Vector getUniqueContacts() {
    	Vector uniqueContacts = new Vector();
    	Vector seenEmails = new Vector();
    	synchronized (entries) {
    		boolean isValidEmail = false;
    		ServerCredentials entry = null;
			for (int i = 0; i < entries.size(); i++) {
				entry = (ServerCredentials)entries.elementAt(i);
				isValidEmail = (!EmailUtils.isEmpty(entry.user) &&
						!entry.user.equals(ResourceManager.getMessage(310)) ? true : false);
				if (isValidEmail && !seenEmails.contains(entry.user)) {
					seenEmails.addElement(entry.user);
					uniqueContacts.addElement(entry);
				}
			}
    	}
		return uniqueContacts;
	}
	
	/**
	 * Returns the first EMAIL value, or "" when the field is unsupported, has no values or cannot
	 * be read.
	 */
	private static String getEmailValue(PIMItem dbEntry) {
		String email = "";
		boolean hasValue = (hasField(dbEntry, Contact.EMAIL) &&
				dbEntry.countValues(Contact.EMAIL) > 0);
		if (hasValue) {
			try {
				email = dbEntry.getString(Contact.EMAIL,
						0);
			}
			catch (Exception ex) { }
		}
		return email;
	}
	
	/**
	 * Builds a display name from NAME, either as a single string or by joining the array elements,
	 * and falls back to FORMATTED_NAME when the result is empty. Any exception returns what was
	 * built so far.
	 */
	private static String getDisplayName(PIMItem dbEntry) {
		StringBuffer dispNameFieldValue = new StringBuffer();
		String[] values;
		try {
			boolean hasValue = (hasField(dbEntry, Contact.NAME) &&
					dbEntry.countValues(Contact.NAME) > 0);
			// use the name field first, the formatted name as fallback
			if (hasValue) {
				if (dbEntry.getPIMList().getFieldDataType(Contact.NAME) == 
					PIMItem.STRING) 
				{
					try {
						dispNameFieldValue = new StringBuffer(dbEntry.getString(Contact.NAME,
								0));
					}
					catch (Exception ex) { }
				}
				else if (dbEntry.getPIMList().getFieldDataType(Contact.NAME) == 
					PIMItem.STRING_ARRAY) 
				{
					values = null;
					try {
						values = dbEntry.getStringArray(Contact.NAME,
								0);
					}
					catch (Exception ex) { }
					// Null elements add nothing and the literal text "null" becomes empty. For
					// {null, "X", "Y"} the result is " X Y"; the leading space comes from the
					// check on the next element.
					for (int i = 0; values != null && i < values.length; i++) {
						if (values[i] != null) {
							values[i] = (values[i].equals("null") ? "" : values[i]);
							dispNameFieldValue.append(values[i]);
						}
						// add a space before each following non-empty element
						if (i < values.length - 1) {
							if (values[i + 1] != null && !"".equals(values[i + 1])) {
								dispNameFieldValue.append((char)32);							
							}
						}
					}
				}
			}
			// The fallback is also used when NAME exists but joined to nothing.
			if (EmailUtils.isEmpty(dispNameFieldValue.toString()) && hasField(dbEntry, Contact.FORMATTED_NAME) &&
					dbEntry.countValues(Contact.FORMATTED_NAME) > 0) 
			{
				dispNameFieldValue = new StringBuffer(dbEntry.getString(Contact.FORMATTED_NAME,
						0));
			}
		}
		catch (Exception e) {}
		return dispNameFieldValue.toString();
	}
	
	/**
	 * Reports only whether the item's list supports fieldId, not whether a value is set; an
	 * exception from the check gives false.
	 */
	private static boolean hasField(PIMItem entry, int fieldId) {
		boolean hasValue = false;
		try {
			if (!entry.getPIMList().isSupportedField(fieldId)) {
				return false;	
			}
			else {
				return true;
			}
		}
		catch (Exception e) { }
		return hasValue;
	}
	
	/**
	 * Returns the first contact, across all contact lists in the order the PIM lists them, whose
	 * trimmed display name equals name exactly, including case. It returns null when there is none
	 * or when an exception comes before a match.
	 */
	private static Contact findContactByName(String name) {
		Contact match = null;
		boolean foundEntry = false;
		try {
			ContactList contactDB = null;
			PIM pim = PIM.getInstance();
			String displayName = null;
			String[] lists = pim.listPIMLists(PIM.CONTACT_LIST);
			Enumeration e = null;
			// search all contact lists			
			for (int i = 0, max = lists.length; i < max; i++) 
			{			
				if ((contactDB = (ContactList)pim.openPIMList(PIM.CONTACT_LIST,
						PIM.READ_WRITE, lists[i])) == null)
	            {
	                continue;
	            }
				e = contactDB.items();
				// After a match, later lists are still opened and closed, but the !foundEntry test
				// keeps match from being overwritten.
				while (e.hasMoreElements() && !foundEntry) {
					match = (Contact)e.nextElement();
					displayName = getDisplayName(match);				
					displayName = displayName.trim();
					if (displayName.equals(name)) {
						foundEntry = true;
						break;
					}
				}
				// Each list is closed after its scan; a close failure is ignored so the search
				// continues.
				try {
					contactDB.close();
				}
				catch (PIMException pimex) { }			
			}
		}
		catch (Exception ex) {}
		if (foundEntry) {
			return match;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Walks the form's items from getFirstItem through getParent and returns the first FormItem,
	 * other than one of type 2, whose trimmed lowercase text starts with the trimmed lowercase
	 * prefix. A null prefix becomes "", which matches the first candidate.
	 */
	public static BaseItem findItemByPrefix(ItemScreen form, 
			String prefix) {
		BaseItem item = form.getFirstItem();
		String value = null;
		prefix = (prefix != null ? prefix.toLowerCase().trim() : "");
		while (item != null) {
			if (item instanceof FormItem &&
					item.getType() != 2){
				value = ((FormItem)item).getTextValue();
				value = (value != null ? value.toLowerCase().trim() : "");
				if (value.startsWith(prefix)) {
					return item;
				}				
			}
			item = item.getParent();			
		}
		return null;
	}
	
	/**
	 * True only when a cached entry has both an equal host and an equal user; a cached entry with
	 * a null host or user never matches.
	 */
	private static boolean containsEntry(ServerCredentials entry) {
        synchronized (entries) {
            ServerCredentials curEntry = null;
        	for (int i = 0; i < entries.size(); i++) {
                curEntry = (ServerCredentials)entries.elementAt(i);
                if (curEntry.host != null && curEntry.host.equals(entry.host)) {
                    if (curEntry.user != null && curEntry.user.equals(entry.user)) {
                        return true;
                    }
                }
            }
       }
       return false;
    }
	
	/**
	 * Creates a contact in the default contact list, opened write-only, with the email and the
	 * name in NAME and, when supported, FORMATTED_NAME. It throws PIMException when EMAIL is
	 * unsupported or when neither name field is supported, and returns null when the list cannot
	 * be opened.
	 */
	private static Contact createContact(String name, 
			String email) throws PIMException
	{
		ContactList myContactList = null;
		Contact myNewContact = null;
		try
        {
            PIM pim = PIM.getInstance();
            if ((myContactList = 
            		(ContactList)pim.openPIMList(PIM.CONTACT_LIST, 
            				PIM.WRITE_ONLY)) == null)
            {
                return null;
            }            
			// Create a new, empty contact.
			myNewContact = myContactList.createContact();
			
			// The check comes after createContact, so the new contact exists in memory but is
			// never committed when this throws.
			if(!myContactList.isSupportedField(Contact.EMAIL))
            {
                throw new PIMException("Contact.EMAIL is not supported");
            } else {
            	myNewContact.addString(Contact.EMAIL, 
            			Contact.ATTR_NONE, email);
            	boolean hasName =
	                myContactList.isSupportedField(Contact.NAME);
	            boolean hasFormattedName =
	                myContactList.isSupportedField(Contact.FORMATTED_NAME);
        	
            	if (hasName) {
            		if (myNewContact.getPIMList().
						getFieldDataType(Contact.NAME) == PIMItem.STRING) 
            		{
            			myNewContact.addString(Contact.NAME, 
            				Contact.ATTR_NONE, name);
	            	}
            		else if (myNewContact.getPIMList().
						getFieldDataType(Contact.NAME) == PIMItem.STRING_ARRAY) 
            		{
	            		// the whole name goes into the given name element
	            		String[] values = new String[myContactList.stringArraySize(Contact.NAME)];
	            		// Elements other than the given name stay null; the name is set only when
	            		// that element is supported and the array has more than one element.
	            		if (myContactList.isSupportedArrayElement(Contact.NAME,
	            				Contact.NAME_GIVEN) && values.length > 1) 
	            		{
	            			values[Contact.NAME_GIVEN] = name;
            			}
            			myNewContact.addStringArray(Contact.NAME, Contact.ATTR_NONE, values);
            		}
            	}
            	if (hasFormattedName) {
            		myNewContact.addString(Contact.FORMATTED_NAME, 
            				Contact.ATTR_NONE, name);
            	}
	            // Thrown before commit, so nothing is stored when no name field exists.
	            if (!hasName && !hasFormattedName) 
	            {
	                throw new PIMException("Contact.NAME" +
	                	" or Contact.FORMATTED_NAME" +
                        " is not supported");
	            } else {
	            	// Commit the new contact to the native contact list.
					myNewContact.commit();
				}
            }
            // The finally block closes the list before the contact is returned.
            return myNewContact;
        } catch (PIMException e)
        {
        	// A SecurityException is passed on as a PIMException. The list is closed in every case.
        	throw e;
        } catch (SecurityException e)
        {
        	throw new PIMException(e.getMessage());
        } finally
        {
            if (myContactList != null)
            {
            	myContactList.close();
            }
        }
	}
 
	/**
	 * Reloads the whole cache from the device address book, then notifies the
	 * ContactEmailLinker.class monitor so a waiting thread can continue. A failure while reading
	 * clears the cache instead of leaving it half filled.
	 */
	public void run() {
		try {
			// synchronize with the thread waiting on the class monitor
			synchronized (ContactEmailLinker.class) {
			}
			PIM pim = PIM.getInstance();
			ContactList contactDB = null;
			
			try {
				String name = null, email = null;
				Contact entry = null;
				ServerCredentials mapping = null;				
				// get a list of all contact items
				String[] lists = pim.listPIMLists(PIM.CONTACT_LIST);
				Enumeration e = null;
				Vector supp;
				// The whole scan holds the entries lock, so the list form and lookups wait until
				// loading ends.
				synchronized (entries) {
					for (int i = 0, max = lists.length; i < max; i++) {
						
						if ((contactDB = (ContactList)pim.openPIMList(PIM.CONTACT_LIST,
								PIM.READ_ONLY, lists[i])) == null)
			            {
			                continue;
			            }
			            supp = new Vector();
			            // Supported ids are boxed so contains can compare them by value.
			            int[] fieldids = contactDB.getSupportedFields();
			            for (int k = 0; k < fieldids.length; k++) {
			                supp.addElement(new Integer(fieldids[k]));
			            }
			            // only lists that support an email address
			            if (!supp.contains(new Integer(Contact.EMAIL))) {
			            	closeList(contactDB);
			            	continue;
			            }
						e = contactDB.items();
						while (e.hasMoreElements()) {
							entry = (Contact)e.nextElement();
							
							name = getDisplayName(entry);
							email = getEmailValue(entry);
							
							mapping = new ServerCredentials(name, email);
	                        // Duplicate name and email pairs, also across lists, are kept only
	                        // once.
	                        if (!containsEntry(mapping)) {
		                		entries.addElement(mapping);
	                        }
						}
						closeList(contactDB);
					}
			        // Sorted once after all lists are read, replacing the shared Vector with the
			        // sorted copy.
			        entries = sortEntries(entries);
				}
			} // end of try
			catch (Exception ex) {
				// Any exception during the scan drops every cached entry.
				closeList(contactDB);
				synchronized (entries) {
					entries.removeAllElements();
				}
			}
			// notify wakes at most one thread waiting on the class monitor; the finally block
			// notifies again for the paths that bypass this one.
			synchronized (ContactEmailLinker.class) {
				ContactEmailLinker.class.notify();
			}
		}
		catch (Exception e) {
		
		}
		finally {
			synchronized (ContactEmailLinker.class) {
				ContactEmailLinker.class.notify();
			}
		}
	}
    
    /**
     * Returns a new Vector with the entries ordered by host, ignoring case, and leaves the input
     * unchanged; null is returned as is.
     */
    private static Vector sortEntries(Vector names) {
        if (names == null) {
            return names;
        }
        
        String[] values = new String[names.size()];
        
        for (int i = 0; i < values.length; i++) {
            values[i] = ((ServerCredentials)names.elementAt(i)).host;
        }
        
        // The helper returns positions into values, so entries are reordered without comparing
        // them again.
        int[] indices = EmailUtils.sortIndicesIgnoreCase(values, true);
        
        Vector sortedResult = new Vector(indices.length);
        
        for (int i = 0; i < indices.length; i++) {
            sortedResult.addElement(names.elementAt(indices[i]));
        }
        
        return sortedResult;
    }
    
    /**
     * Leaves the linking flow by resetting the parent mail screen's folders when there is one;
     * otherwise it dispatches the start arguments.
     */
    private void goBack() {
		if (this.parentScreen != null) {
			this.parentScreen.showFoldersReset(this.parentScreen.model, true);
			return;
		}
		AbstractMidletApp.instance.dispatch(this.startArgs);
	}
}
