package emailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.prefs.AccountManager;
import emailapp.ui.ItemScreen;

/**
 * An account added through a provider on the home list (form check, refusal, sign-in); then,
 * with one account stored, home is the account list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddAccountTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
    }

    @Test
    public void a_emptyAddressIsCaughtByTheForm() throws Exception {
        MidletRunner.select("Gmail");
        MidletRunner.waitForText("Select your e-mail provider");
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.select("Gmail");
        MidletRunner.select("Other domain");
        MidletRunner.signInWith("", "secret");
        MidletRunner.waitForText("Please enter your e-mail");
        assertEquals(0, AccountManager.getAccountCount());
        MidletRunner.key(MidletRunner.FIRE);
    }

    /** The symbol table of a text field offers the last picked symbol first. */
    @Test
    public void ab_theSymbolTableOffersTheLastPickFirst() throws Exception {
        MidletRunner.focus(MidletRunner.waitForField("E-mail address"));
        MidletRunner.key('*');
        MidletRunner.waitForText("~");
        MidletRunner.focus(MidletRunner.find("@"));
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.key('*');
        MidletRunner.waitForText("~");
        // The first row: the recent symbols, then a separator.
        ItemScreen table = MidletRunner.screen();
        assertEquals("@", MidletRunner.text(table.getFirstItem()));
        assertEquals("", MidletRunner.text(table.getFirstItem().getParent()));
        // It opens on that first cell.
        assertSame(table.getFirstItem(), table.getFocusedItem());
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitForField("E-mail address");
    }

    @Test
    public void b_wrongPasswordIsRefusedWithTheCodesMessage() throws Exception {
        MidletRunner.signInWith("ann@example.org", "wrong");
        MidletRunner.waitForText("Your user name or password is");
        MidletRunner.key(MidletRunner.FIRE);
        // The account stays stored, to be edited: home is the account list.
        MidletRunner.waitForText("ann@example.org");
    }

    @Test
    public void c_theRightPasswordSignsInAndLoadsTheInbox() throws Exception {
        MidletRunner.menu("Edit");
        MidletRunner.signInWith("ann@example.org", "secret");
        MidletRunner.waitForText("Bob Builder");
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Inbox"));
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Dana Lee"));
        assertEquals(1, AccountManager.getAccountCount());
        assertEquals("ann@example.org", AccountManager.getAccountField(0, 4));
    }

    @Test
    public void d_withOneAccountHomeIsTheAccountList() throws Exception {
        MidletRunner.menu("Home");
        MidletRunner.waitForText("ann@example.org");
        assertNull(MidletRunner.texts(), MidletRunner.find("Gmail"));
    }
}
