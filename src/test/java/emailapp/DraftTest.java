package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.MailStore.Message;

/** Save a draft, open it again from Drafts and send it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DraftTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        signInAsAnn();
    }

    /** Opens a folder from a message list. */
    private static void openFolder(String name) throws Exception {
        menu("Folders");
        waitForText(name);
        // The folder popup moves its focus on first paint.
        Thread.sleep(500);
        select(name);
    }

    @Test
    public void aSavedDraftOpensAgainAndIsSent() throws Exception {
        menu("New");
        formType("To", "bob@example.net");
        formType("Subject", "Draft for Bob");
        formType("Message", "Written earlier.");
        command("Save");
        waitForText("Message saved.");
        key(FIRE);
        waitForText("Bob Builder");
        openFolder("Drafts");
        // A local draft row shows its recipient.
        select("bob@exampl");
        assertEquals("bob@example.net", formText("To"));
        assertEquals("Written earlier.", formText("Message"));
        command("Send");
        Message m = waitForMessage("bob@example.net", "Inbox", "Draft for Bob");
        assertTrue(m.body, m.body.startsWith("Written earlier."));
        // The server's answer takes the sent draft out of Drafts.
        waitForText("No messages");
    }

    /** A message sent at once (stored as a draft first) leaves no draft behind. */
    @Test
    public void bASentMessageLeavesNoDraft() throws Exception {
        menu("New");
        formType("To", "carl@example.net");
        formType("Subject", "Sent at once");
        command("Send");
        waitForMessage("carl@example.net", "Inbox", "Sent at once");
        waitForText("No messages");
    }

    /** A deleted draft stays deleted when Drafts is read again from the store. */
    @Test
    public void cADeletedDraftStaysDeleted() throws Exception {
        menu("New");
        formType("To", "dana@example.org");
        command("Save");
        waitForText("Message saved.");
        key(FIRE);
        waitForText("dana@exa");
        focus(find("dana@exa"));
        menu("Delete");
        waitForText("Delete this message?");
        key(FIRE);
        waitForText("No messages");
    }

    /** A saved forward, sent later from Drafts, carries the original's attachment. */
    @Test
    public void dASavedForwardKeepsItsOriginal() throws Exception {
        openFolder("Inbox");
        waitForText("Dana Lee");
        focus(find("Dana Lee"));
        menu("Forward");
        formType("To", "carl@example.net");
        command("Save");
        waitForText("Message saved.");
        key(FIRE);
        openFolder("Drafts");
        select("carl@exa");
        formItem("To");
        command("Send");
        Message m = waitForMessage("carl@example.net", "Inbox", "Fw: Agenda for Monday's meeting");
        assertEquals("agenda.txt", m.attachments.get(0).name);
    }
}
