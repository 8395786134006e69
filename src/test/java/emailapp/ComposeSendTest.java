/*
 * Drives the native compose form through MidletRunner's form helpers and checks the result on the
 * gateway's mail store rather than on screen alone. The first test fills To, Subject, Message and,
 * after the Bcc command, Cc, sends, and then waits for the same subject in ann's Sent and bob's
 * Inbox. The second test sends with an empty To and checks that the Sent count is unchanged. The
 * methods run in name order, so b starts on the Inbox list that a waits for at its end.
 */
package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.MailStore.Message;

/** Compose a new message and send it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeSendTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        signInAsAnn();
    }

    @Test
    public void a_newMessageReachesSentAndTheRecipient() throws Exception {
        menu("New");
        formType("To", "bob@example.net");
        formType("Subject", "Hello Bob");
        formType("Message", "See you at noon.");
        // The Cc field is typed only after this command; formType waits up to 20 seconds for an
        // item labelled Cc.
        command("Bcc");
        formType("Cc", "carl@example.net");
        command("Send");
        Message sent = waitForMessage("ann@example.org", "Sent", "Hello Bob");
        Message got = waitForMessage("bob@example.net", "Inbox", "Hello Bob");
        // The same four checks run on the sender's copy and the recipient's copy; each to and cc
        // entry is a pair whose element 1 is the address.
        for (Message m : new Message[] {sent, got}) {
            assertEquals("ann@example.org", m.fromAddress);
            assertEquals("bob@example.net", m.to.get(0)[1]);
            assertEquals("carl@example.net", m.cc.get(0)[1]);
            assertTrue(m.body, m.body.startsWith("See you at noon."));
        }
        waitForText("Bob Builder");
    }

    @Test
    public void b_anEmptyToIsCaughtBeforeSending() throws Exception {
        // The count is taken before sending, so an equal count afterwards shows the refused send
        // stored nothing.
        int sent = gateway.getMessages("ann@example.org", "Sent").size();
        menu("New");
        formType("Subject", "Nobody");
        command("Send");
        waitForText("Please enter a recipient.");
        assertEquals(sent, gateway.getMessages("ann@example.org", "Sent").size());
    }
}
