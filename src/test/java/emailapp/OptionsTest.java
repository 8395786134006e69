/*
 * Changes options through the app's screens and then reads the stored values back through
 * AccountManager. The tests run in name order and share one screen flow. The first two start and
 * end on the message list. The third goes Home to the account list and saves there, and the last
 * relies on still being on that list.
 */
package emailapp;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.prefs.AccountManager;

/** Account options, the help texts, global options from the account list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
    }

    @Test
    public void a_accountOptionsStoreTheSignature() throws Exception {
        MidletRunner.menu("Account");
        MidletRunner.waitForText("Account options");
        // Typing into the field and confirming should leave the same text in field 26 of account
        // 0, as the assertion below checks.
        MidletRunner.type(MidletRunner.field("Signature text"), "Cheers, Ann");
        // OK is the one menu entry: the left key runs it.
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.waitForText("Parcel Service");
        assertEquals("Cheers, Ann", AccountManager.getAccountField(0, 26));
    }

    @Test
    public void b_helpShowsTheListsHelpText() throws Exception {
        MidletRunner.menu("Help");
        MidletRunner.waitForText("Select a message to read it.");
        // The right softkey closes the help and returns to the list, which the next wait confirms.
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitForText("Parcel Service");
    }

    @Test
    public void c_globalOptionsFromSettingsAreSaved() throws Exception {
        MidletRunner.menu("Home");
        MidletRunner.waitForText("ann@example.org");
        MidletRunner.menu("Settings");
        MidletRunner.waitForText("Account information");
        // The flag is read before toggling, so the test holds whichever state earlier runs left.
        // FIRE flips the focused choice, and LEFT_SOFT saves and leaves.
        boolean before = AccountManager.isGlobalFlagSet((short) 33);
        MidletRunner.focus(MidletRunner.choice("Show message previews"));
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.waitForText("ann@example.org");
        assertEquals(!before, AccountManager.isGlobalFlagSet((short) 33));
    }

    @Test
    public void d_helpOnTheAccountListExplainsIt() throws Exception {
        // Gives the account list time to settle after the previous test saved and returned to it.
        Thread.sleep(500);
        MidletRunner.menu("Help");
        MidletRunner.waitForText("Select an account to read its mail.");
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitForText("ann@example.org");
    }
}
