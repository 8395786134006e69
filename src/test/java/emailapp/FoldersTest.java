/*
 * Opens the Folders menu from ann's Inbox, checks that it lists Trash, Sent and Drafts, and
 * switches to Work and back to Inbox, using rows known to belong to only one folder.
 */
package emailapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The folder list of the account and a switch to another folder. */
public class FoldersTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
    }

    @Test
    public void foldersListsTheServersFoldersAndSwitches() throws Exception {
        MidletRunner.menu("Folders");
        MidletRunner.waitForText("Trash");
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Sent"));
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Drafts"));
        MidletRunner.select("Work");
        MidletRunner.waitForText("Erin Park");
        // Bob Builder is an Inbox row, so its absence shows the list was replaced.
        assertNull(MidletRunner.texts(), MidletRunner.find("Bob Builder"));
        // These pauses let the screen settle before the Folders menu opens again and before a row
        // is picked in it.
        Thread.sleep(500);
        MidletRunner.menu("Folders");
        MidletRunner.waitForText("Trash");
        Thread.sleep(300);
        MidletRunner.select("Inbox");
        MidletRunner.waitForText("Bob Builder");
    }
}
