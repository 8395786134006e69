/*
 * Seeds ann's server Inbox with eight extra older messages before sign-in, then checks the message
 * list. Unread rows are bold, More loads headers past the first page, Check mail picks up a
 * message added later, page keys move between pages, and Sent rows name the recipient. The tests
 * run in name order on one app session. The message count and page contents each test expects
 * depend on what the earlier tests added or loaded.
 */
package emailapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.MailStore;

/** A folder's message list: unread rows bold, Sent shows recipients, older headers, check mail, page keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageListTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        // Eight older messages: with 10 headers a page, three are left for "More".
        for (int n = 1; n <= 8; n++) {
            // Dates run 2026-11-01 to 2026-11-08; n stays single-digit, so the zero-padded day is
            // valid.
            addMessage("Sender " + n, "2026-11-0" + n + " 10:00", false);
        }
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
    }

    static void addMessage(String from, String date, boolean newest) {
        MailStore store = MidletRunner.gateway.getStore();
        synchronized (store) {
            MailStore.Message m = new MailStore.Message();
            m.id = store.newMessageId();
            m.subject = "From " + from;
            m.fromName = from;
            m.fromAddress = "x@example.org";
            m.date = date;
            m.seen = true;
            m.body = "Hi";
            java.util.List<MailStore.Message> inbox = store.account("ann@example.org").folder("Inbox").messages;
            // Index 0 puts a newest message first; otherwise it is appended after the oldest.
            inbox.add(newest ? 0 : inbox.size(), m);
        }
    }

    static boolean bold(String text) throws Exception {
        return MidletRunner.bold(MidletRunner.find(text));
    }

    @Test
    public void a_unreadRowsAreBold() throws Exception {
        assertTrue(bold("Bob Builder"));
        assertTrue(bold("Dana Lee"));
        assertFalse(bold("Example Mail"));
    }

    @Test
    public void b_moreLoadsTheOlderHeaders() throws Exception {
        // Five Inbox messages plus Sender 1 to 5 fill the ten-header first page; Sender 6 to 8
        // wait for More.
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Sender 5"));
        assertNull(MidletRunner.texts(), MidletRunner.find("Sender 6"));
        MidletRunner.menu("More");
        MidletRunner.waitForText("Sender 8");
        // After More, the rows of the first page are still listed.
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Bob Builder"));
    }

    @Test
    public void c_checkMailShowsANewMessage() throws Exception {
        // The message goes to the top of the server Inbox; only Check mail brings it to the list.
        addMessage("Newcomer", "2026-12-17 12:00", true);
        MidletRunner.menu("Check mail");
        MidletRunner.waitForText("Newcomer");
    }

    @Test
    public void d_pageKeysTurnThePage() throws Exception {
        // 14 messages now: '6' shows the four older than the first page, '4' the first page again.
        MidletRunner.key('6');
        MidletRunner.waitForText("Sender 8");
        // Newcomer is on the first page, so it is absent here.
        assertNull(MidletRunner.texts(), MidletRunner.find("Newcomer"));
        MidletRunner.key('4');
        MidletRunner.waitForText("Newcomer");
        assertNull(MidletRunner.texts(), MidletRunner.find("Sender 8"));
    }

    @Test
    public void e_sentShowsTheRecipients() throws Exception {
        MidletRunner.menu("Folders");
        MidletRunner.select("Sent");
        MidletRunner.waitForText("Dana Lee");
        // Sent rows show the recipient, so the sender's name does not appear.
        assertNull(MidletRunner.texts(), MidletRunner.find("Ann Example"));
    }
}
