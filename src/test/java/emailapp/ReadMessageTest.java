/*
 * Opens messages from the list and checks the reading screen: the header lines, the body, next and
 * previous message, the list's menu, reading a long body in parts, and the header toggle. Each
 * test ends by going back with the right softkey and waiting for a list row, so the next test
 * starts from the list whatever order JUnit picks. focusToggle finds the toggle item by its label
 * and presses UP until it has the focus.
 */
package emailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.ui.BaseItem;
import emailapp.ui.ItemScreen;

/** A message opened from the list: sender and To lines, the body; next and previous message. */
public class ReadMessageTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
    }

    @Test
    public void openShowsHeaderAndBodyAndMovesToTheNextMessage() throws Exception {
        MidletRunner.select("Dana Lee");
        MidletRunner.waitForText("Please add your points");
        // The To line joins the recipients' display names with commas, and find must match this
        // text exactly.
        assertNotNull(MidletRunner.texts(), MidletRunner.find("To:Ann Example,Bob Builder"));
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Hello all,"));
        // Opening the message also marks it seen on the server.
        assertTrue(MidletRunner.seen("m3").booleanValue());
        MidletRunner.menu("Next");
        MidletRunner.waitForText("shall we have lunch");
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Bob Builder"));
        // Next replaces the whole view, so the first message's sender no longer appears.
        assertNull(MidletRunner.texts(), MidletRunner.find("Dana Lee"));
        MidletRunner.menu("Previous");
        MidletRunner.waitForText("Please add your points");
        // Back to the list.
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitForText("Parcel Service");
    }

    /** The list's menu (16 entries) opens on its first entry, in view; Select runs it. */
    @Test
    public void theMenuOpensOnOpen() throws Exception {
        MidletRunner.focus(MidletRunner.find("Dana Lee"));
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.waitForText("Check mail");
        ItemScreen menu = MidletRunner.screen();
        // The menu opens with Open focused and scrollY at 0, so its top is in view; FIRE then runs
        // Open.
        assertEquals("Open", MidletRunner.text(menu.getFocusedItem()));
        assertEquals(0, menu.scrollY);
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitForText("Please add your points");
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitForText("Parcel Service");
    }

    /** A long message comes in parts of 1024 characters; more, then previous and more, then back. */
    @Test
    public void longMessageIsReadPartByPart() throws Exception {
        MidletRunner.select("Facilities Team");
        MidletRunner.waitForText("F-101");
        // The first part shows only its own text and has no link back, since nothing comes before
        // it.
        assertNull(MidletRunner.texts(), MidletRunner.find("F-102"));
        assertNull(MidletRunner.texts(), MidletRunner.find("Load previous part"));
        MidletRunner.select("Load more of this message");
        MidletRunner.waitForText("F-103");
        // Only one part is shown at a time. The more link is still there, so the body goes on past
        // this part.
        assertNull(MidletRunner.texts(), MidletRunner.find("F-101"));
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Load more of this message"));
        MidletRunner.select("Load previous part");
        MidletRunner.waitForText("F-101");
        assertNull(MidletRunner.texts(), MidletRunner.find("F-103"));
        // Back on the first part, the previous link is gone again.
        assertNull(MidletRunner.texts(), MidletRunner.find("Load previous part"));
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitForText("Parcel Service");
    }

    /** The header toggle: Expand shows the Cc and date lines, Collapse hides them again. */
    @Test
    public void headerExpandsAndCollapses() throws Exception {
        MidletRunner.select("Dana Lee");
        MidletRunner.waitForText("Please add your points");
        assertNull(MidletRunner.texts(), MidletRunner.find("Cc:"));
        focusToggle("META_EXPAND");
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitForText("Cc:");
        // The expanded header adds the Cc line with its recipient and a date line.
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Carl Diaz"));
        assertNotNull(MidletRunner.texts(), MidletRunner.find("2026-12-15"));
        focusToggle("META_COLLAPSE");
        MidletRunner.key(MidletRunner.FIRE);
        // Both conditions are polled together because the header is rebuilt, and the To line has
        // to survive the collapse.
        MidletRunner.waitFor("the short header", new MidletRunner.Condition() {
            public boolean holds() {
                return MidletRunner.find("Cc:") == null && MidletRunner.find("To:Ann Example") != null;
            }
        });
        assertNull(MidletRunner.texts(), MidletRunner.find("2026-12-15"));
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitForText("Parcel Service");
    }

    /** Moves the focus up to the expand/collapse item at the top of the message header, known by its key. */
    static void focusToggle(String key) throws Exception {
        MidletRunner.waitForText("Please add your points");
        // Items are chained from the first one through getParent. The walk stops at the item whose
        // label equals the key, or at null if none matches.
        BaseItem toggle = MidletRunner.screen().getFirstItem();
        while (toggle != null && !key.equals(toggle.getLabel())) {
            toggle = toggle.getParent();
        }
        // At most 30 UP presses, so an unreachable toggle ends in the assertion below instead of
        // an endless loop. A null toggle also fails there.
        for (int n = 0; n < 30 && MidletRunner.screen().getFocusedItem() != toggle; n++) {
            MidletRunner.key(MidletRunner.UP);
        }
        assertTrue(MidletRunner.texts(), toggle != null && MidletRunner.screen().getFocusedItem() == toggle);
    }
}
