/*
 * Replies to, replies to all of, and forwards received messages, sends each one through the
 * gateway and inspects the delivered copy. It checks the recipients, the subject prefix, the
 * quoted or forwarded original and the attachment. fromList focuses a list row and runs a menu
 * entry. Each test waits for a list row at the end, so the next one starts from the list.
 */
package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.MailStore.Message;

/** Reply, reply-all and forward, each sent to the stand-in server; quoted originals. */
public class ReplyForwardTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        signInAsAnn();
    }

    /** Focuses the list row of sender and picks the menu entry label. */
    private static void fromList(String sender, String label) throws Exception {
        waitForText(sender);
        focus(find(sender));
        menu(label);
    }

    @Test
    public void replyGoesToTheSenderWithRe() throws Exception {
        fromList("Bob Builder", "Reply");
        assertEquals("bob@example.net", formText("To"));
        assertEquals("Re: Lunch on Friday?", formText("Subject"));
        formType("Message", "Friday is fine.");
        command("Send");
        Message m = waitForMessage("bob@example.net", "Inbox", "Re: Lunch on Friday?");
        assertEquals("ann@example.org", m.fromAddress);
        assertTrue(m.body, m.body.startsWith("Friday is fine."));
        // The body is the typed text, then a blank line, then the original with each line prefixed
        // by "> ". A blank original line becomes "> ".
        assertTrue(m.body, m.body.indexOf("\n\n> Hi Ann,\n> \n> shall we have lunch") > 0);
        waitForText("Bob Builder");
    }

    @Test
    public void replyAllGoesToEveryoneButMe() throws Exception {
        select("Dana Lee");
        waitForText("Hello all,");
        menu("Reply all");
        // Reply all puts the sender first, then the other recipients, and leaves out the signed-in
        // account's own address.
        assertEquals("dana@example.org,bob@example.net,carl@example.net", formText("To"));
        command("Send");
        Message m = waitForMessage("carl@example.net", "Inbox", "Re: Agenda for Monday's meeting");
        String all = "";
        // Element 1 of each To and Cc entry holds the address. Joining both lists checks the full
        // set and order, whichever list each address landed in.
        for (String[] r : m.to) {
            all += r[1] + " ";
        }
        for (String[] r : m.cc) {
            all += r[1] + " ";
        }
        assertEquals("dana@example.org bob@example.net carl@example.net ", all);
        // Every recipient gets a copy of their own, so the second inbox is checked as well.
        waitForMessage("bob@example.net", "Inbox", "Re: Agenda for Monday's meeting");
        waitForText("Bob Builder");
    }

    @Test
    public void forwardCarriesTheOriginalsAttachment() throws Exception {
        fromList("Dana Lee", "Forward");
        assertEquals("Fw: Agenda for Monday's meeting", formText("Subject"));
        // A forward starts with no recipient, so the address has to be typed in.
        assertEquals("", formText("To"));
        formType("To", "carl@example.net");
        command("Send");
        Message m = waitForMessage("carl@example.net", "Inbox", "Fw: Agenda for Monday's meeting");
        assertEquals("agenda.txt", m.attachments.get(0).name);
        // The forwarded body holds a header block (From, Date, Subject), then a blank line, then
        // the original body.
        assertTrue(m.body, m.body.indexOf("From: Dana Lee <dana@example.org>\nDate: ") > 0);
        assertTrue(m.body, m.body.indexOf("Subject: Agenda for Monday's meeting\n\nHello all,") > 0);
        waitForText("Bob Builder");
    }
}
