package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.MailStore.Message;

/** Issue 9 job 3: save a draft, open it again from Drafts and send it. */
public class DraftTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        signInAsAnn();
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
        menu("Folders");
        waitForText("Drafts");
        // The folder popup moves its focus on first paint.
        Thread.sleep(500);
        select("Drafts");
        // A local draft row shows its recipient.
        select("bob@exampl");
        assertEquals("bob@example.net", formText("To"));
        assertEquals("Written earlier.", formText("Message"));
        command("Send");
        Message m = waitForMessage("bob@example.net", "Inbox", "Draft for Bob");
        assertTrue(m.body, m.body.startsWith("Written earlier."));
    }
}
