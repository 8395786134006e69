/*
 * Exercises the home screen's account list after one sign-in as ann. The tests run in name order,
 * and each one except d returns to the home screen, which shows ann's address. They open her
 * account, leave a provider pick with Back, edit and re-sign-in without adding a duplicate, and
 * delete the account after the confirmation. AccountManager's count is checked around the steps
 * that could change it. The last test seeds ten accounts directly and checks that adding one more
 * from the menu is refused.
 */
package emailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.prefs.AccountManager;

/** The account list: open an account (also after a provider pick left with Back), edit it, delete it after the confirmation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManageAccountsTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
        MidletRunner.menu("Home");
        MidletRunner.waitForText("ann@example.org");
    }

    @Test
    public void a_selectOpensTheAccount() throws Exception {
        MidletRunner.select("ann@example.org");
        MidletRunner.waitForText("Bob Builder");
        MidletRunner.menu("Home");
        MidletRunner.waitForText("ann@example.org");
    }

    @Test
    public void ab_aProviderPickLeftWithBackDoesNotChangeWhatSelectOpens() throws Exception {
        // Opening the Gmail provider and backing out of its domain list must leave the ann row
        // still opening her Inbox.
        MidletRunner.select("All accounts");
        MidletRunner.select("Gmail");
        MidletRunner.waitForText("Select domain");
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.select("ann@example.org");
        MidletRunner.waitForText("Bob Builder");
        MidletRunner.menu("Home");
        MidletRunner.waitForText("ann@example.org");
    }

    @Test
    public void b_editShowsTheFormWithTheStoredAccount() throws Exception {
        MidletRunner.menu("Edit");
        MidletRunner.waitForText("ann@example.org");
        // The edit form comes prefilled with the stored password.
        assertEquals("secret", MidletRunner.field("Password").getTextValue());
        MidletRunner.select("Sign in");
        MidletRunner.waitForText("Bob Builder");
        // Signing in again from the edit form updates the one stored account instead of adding a
        // second.
        assertEquals(1, AccountManager.getAccountCount());
        MidletRunner.menu("Home");
        MidletRunner.waitForText("ann@example.org");
    }

    @Test
    public void c_deleteAsksAndRemovesTheAccount() throws Exception {
        MidletRunner.focus(MidletRunner.find("ann@example.org"));
        MidletRunner.menu("Delete");
        MidletRunner.waitForText("ann@example.org");
        // The prompt is showing but nothing is removed until FIRE confirms.
        assertEquals(1, AccountManager.getAccountCount());
        MidletRunner.key(MidletRunner.FIRE);
        // With no accounts left, home shows the provider rows again, among them Gmail.
        MidletRunner.waitForText("Gmail");
        assertEquals(0, AccountManager.getAccountCount());
    }

    @Test
    public void d_anEleventhAccountIsRefused() throws Exception {
        // Ten stored accounts (seeded), then home.
        for (int n = 0; n < 10; n++) {
            AccountManager.addAccount(8, "u" + n + "@example.org", "u" + n + "@example.org", "pw", true,
                    "u" + n + "@example.org", "", -1, "u" + n + "@example.org", "all", "");
        }
        // The accounts are added behind the UI's back, so home is rebuilt to show them.
        emailapp.display.MainController.instance2.showHome();
        MidletRunner.waitForText("u9@example.org");
        // The menu's second "Select" adds an account.
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.waitForText("Settings");
        // Items are chained through getParent, as in MidletRunner's loops, so three steps from the
        // first item reach the fourth menu row.
        emailapp.ui.BaseItem add = MidletRunner.screen().getFirstItem();
        for (int n = 0; n < 3; n++) {
            add = add.getParent();
        }
        assertEquals("Select", MidletRunner.text(add));
        MidletRunner.focus(add);
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitForText("You can have at most 10");
        // After the refusal the count stays at ten.
        assertEquals(10, AccountManager.getAccountCount());
    }
}
