/*
 * Deletes messages from ann's Inbox through the message list and checks each step against the
 * server's Inbox order. The helpers ids and waitForServer reduce a folder to a space-separated id
 * string, so one exact string compare checks both which messages remain and their order. The tests
 * run in name order and share one app and one server. Each test starts from the list the previous
 * one left, and the expected id strings shrink from test to test.
 */
package emailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.cache.ResourceManager;

/** Delete one message after the prompt, several marked ones, one at once when the option is off, a refused one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeleteMessageTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
    }

    /** The ids held in a folder of ann's on the server, newest first. */
    static String ids(String folder) {
        // An empty folder gives the empty string; trim drops the space after the last id, e.g. "m4
        // m1".
        StringBuffer b = new StringBuffer();
        for (gateway.MailStore.Message m : MidletRunner.gateway.getMessages("ann@example.org", folder)) {
            b.append(m.id).append(' ');
        }
        return b.toString().trim();
    }

    /**
     * Polls for up to 20 seconds until the folder's ids equal ids exactly, in the same order.
     */
    static void waitForServer(final String folder, final String ids) throws Exception {
        MidletRunner.waitFor(folder + " holding " + ids, new MidletRunner.Condition() {
            public boolean holds() {
                return ids.equals(ids(folder));
            }
        });
    }

    @Test
    public void a_deleteAsksFirst() throws Exception {
        MidletRunner.focus(MidletRunner.find("Bob Builder"));
        MidletRunner.menu("Delete");
        MidletRunner.waitForText("Delete this message?");
        // While the prompt is open, nothing is deleted on the server yet.
        assertEquals("m5 m4 m3 m2 m1", ids("Inbox"));
        MidletRunner.key(MidletRunner.FIRE);
        waitForServer("Inbox", "m5 m4 m3 m1");
        MidletRunner.waitForText("Parcel Service");
        assertNull(MidletRunner.texts(), MidletRunner.find("Bob Builder"));
    }

    @Test
    public void b_markedMessagesAreDeletedTogether() throws Exception {
        MidletRunner.focus(MidletRunner.find("Dana Lee"));
        MidletRunner.menu("Select");
        MidletRunner.waitForText("Select the messages to delete.");
        // The first pick marks Dana Lee and this one marks Parcel Service, so two rows are marked;
        // the left soft key then asks to delete them, and m5 and m3 leave the Inbox.
        MidletRunner.select("Parcel Ser");
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.waitForText("Delete 2 messages?");
        MidletRunner.key(MidletRunner.FIRE);
        waitForServer("Inbox", "m4 m1");
        MidletRunner.waitForText("Facilities Team");
    }

    @Test
    public void c_withoutTheConfirmOptionDeleteIsImmediate() throws Exception {
        // FIRE toggles the Confirm before deleting box off and the left soft key leaves the view
        // settings.
        MidletRunner.menu("View");
        MidletRunner.focus(MidletRunner.choice("Confirm before deleting"));
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.waitForText("Facilities Team");
        MidletRunner.focus(MidletRunner.find("Facilities Team"));
        MidletRunner.menu("Delete");
        waitForServer("Inbox", "m1");
        // Four messages were deleted so far (one in a, two in b, one here), and Trash holds four.
        assertEquals(4, MidletRunner.gateway.getMessages("ann@example.org", "Trash").size());
    }

    @Test
    public void d_aRefusedDeleteSaysSoAndTheFolderIsFetchedAgain() throws Exception {
        Thread.sleep(1000);
        // Meanwhile the server lost the last message and got a new one.
        MidletRunner.gateway.getStore().account("ann@example.org").folder("Inbox").messages.clear();
        MessageListTest.addMessage("Newcomer", "2026-12-17 12:00", true);
        // Example Mail, the only row left, is the selected one.
        MidletRunner.menu("Delete");
        // The stand-in answers 404, for which the code shows message 231.
        MidletRunner.waitForText(ResourceManager.getMessage(231).substring(0, 15));
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitForText("Newcomer");
        assertNull(MidletRunner.texts(), MidletRunner.find("Example Mail"));
    }
}
