package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.ui.FormItem;

/**
 * Save senders to the phone's contacts, then pick recipients from them and from Recent;
 * the middle tab is the Inbox's address book.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        signInAsAnn();
    }

    @Test
    public void a_sendersAreSavedAsNewContacts() throws Exception {
        for (String sender : new String[] {"Bob Builder", "Dana Lee"}) {
            focus(find(sender));
            menu("Save");
            select("No contacts"); // the first row leads to the new-contact form
            FormItem name = waitForField("Name");
            assertEquals(sender, text(name));
            // back (the right key once the name is cleared) returns to the entry list
            for (int n = 0; n < 20 && text(name).length() > 0; n++) {
                key(RIGHT_SOFT);
            }
            key(RIGHT_SOFT);
            select("No contacts");
            waitForField("Name");
            key(FIRE);
            waitForText("Parcel Service");
        }
        String file = new String(Files.readAllBytes(new File(home, "contacts.txt").toPath()), "UTF-8");
        assertTrue(file, file.indexOf("103=bob%40example.net 106=,Bob+Builder,,, 105=Bob+Builder") >= 0);
        assertTrue(file, file.indexOf("103=dana%40example.org 106=,Dana+Lee,,, 105=Dana+Lee") >= 0);
    }

    /** Opens the recipient picker on the To field of a new message. */
    private static void pickRecipient() throws Exception {
        menu("New");
        formFocus(formItem("To"));
        command("Add");
    }

    @Test
    public void b_recipientsComeFromContactsByPrefixAndFromRecent() throws Exception {
        pickRecipient();
        key(RIGHT); // Recent -> Address book
        key(RIGHT); // -> Contacts
        type(waitForField("Search"), "da");
        key(FIRE);
        key(FIRE);
        assertEquals("dana@example.org;", formText("To"));
        formType("Subject", "Hi Dana");
        command("Send");
        waitForMessage("ann@example.org", "Sent", "Hi Dana");
        waitForText("Parcel Service");

        pickRecipient();
        select("(no name)"); // Recent shows the address just used
        assertEquals("dana@example.org;", formText("To"));
    }

    @Test
    public void c_theAddressBookTabListsTheInboxsSenders() throws Exception {
        formFocus(formItem("To")); // the message begun above
        command("Add");
        key(RIGHT); // Recent -> Address book
        waitForText("Parcel Service");
        select("Bob Builder");
        assertEquals("dana@example.org;bob@example.net;", formText("To"));
    }
}
