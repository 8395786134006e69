/*
 * Drives the running app through the message list to mark one message read and then unread, then
 * to move it to another folder, and checks each change against the gateway's copy of the mailbox.
 * The tests run in name order because the move test expects the message to still be in the list
 * after the first test. Both tests share one sign-in made before the class. waitForSeen polls the
 * server's seen flag, since the menu actions reach the server only some time after the key
 * presses.
 */
package emailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A message moved to another folder, and marked read and unread, on the server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveAndMarkTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
    }

    /**
     * Blocks until the server's flag matches. Boolean.valueOf(seen).equals(...) stays false while
     * seen(id) returns null, so a message the server can't find never satisfies the wait.
     */
    static void waitForSeen(final String id, final boolean seen) throws Exception {
        MidletRunner.waitFor(id + " seen " + seen + " on the server", new MidletRunner.Condition() {
            public boolean holds() {
                return Boolean.valueOf(seen).equals(MidletRunner.seen(id));
            }
        });
    }

    @Test
    public void a_readAndUnreadChangeTheServersFlag() throws Exception {
        // Precondition: the message starts out unread on the server.
        assertFalse(MidletRunner.seen("m2").booleanValue());
        MidletRunner.focus(MidletRunner.find("Bob Builder"));
        MidletRunner.menu("Read");
        waitForSeen("m2", true);
        // The list comes back with the row in the plain font.
        MidletRunner.waitFor("Bob's row read", new MidletRunner.Condition() {
            public boolean holds() throws Exception {
                emailapp.ui.BaseItem row = MidletRunner.find("Bob Builder");
                return row != null && !MidletRunner.bold(row);
            }
        });
        Thread.sleep(300);
        MidletRunner.focus(MidletRunner.find("Bob Builder"));
        MidletRunner.menu("Unread");
        waitForSeen("m2", false);
        Thread.sleep(500);
    }

    @Test
    public void b_moveTakesTheMessageToTheFolderPicked() throws Exception {
        MidletRunner.waitForText("Bob Builder");
        MidletRunner.focus(MidletRunner.find("Bob Builder"));
        MidletRunner.menu("Move");
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.select("Work");
        MidletRunner.waitFor("m2 in Work on the server", new MidletRunner.Condition() {
            public boolean holds() {
                // Polled rather than asserted once: the count reaches 2 only after the moved
                // message has reached the Work folder.
                return MidletRunner.gateway.getMessages("ann@example.org", "Work").size() == 2;
            }
        });
        // Once moved, seen no longer finds the message and returns null.
        assertNull(MidletRunner.seen("m2"));
        assertEquals("Lunch on Friday?", MidletRunner.gateway.getMessages("ann@example.org", "Work").get(0).subject);
        // Waiting for another row first makes sure the list has reloaded before the moved row is
        // asserted to be gone; texts() is the failure message.
        MidletRunner.waitForText("Parcel Service");
        assertNull(MidletRunner.texts(), MidletRunner.find("Bob Builder"));
    }
}
