package emailapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: a message opened from the list: sender and To lines, the body; next and previous message. */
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
        assertNotNull(MidletRunner.texts(), MidletRunner.find("To:Ann Example,Bob Builder"));
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Hello all,"));
        assertTrue(MidletRunner.seen("m3").booleanValue());
        MidletRunner.menu("Next");
        MidletRunner.waitForText("shall we have lunch");
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Bob Builder"));
        assertNull(MidletRunner.texts(), MidletRunner.find("Dana Lee"));
        MidletRunner.menu("Previous");
        MidletRunner.waitForText("Please add your points");
        // Back to the list.
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitForText("Parcel Service");
    }
}
