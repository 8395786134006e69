package emailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.prefs.AccountManager;

/**
 * "Set up e-mail service" on the home list, Yes: the service's account-creation page is handed to the
 * phone, then its sign-in form leads to the Inbox; with that account stored, Yes opens it without the form.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceSetupTest {
    static final StringBuffer requested = new StringBuffer();

    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        // MicroEmulator's platformRequest only reports the URL it is asked to open.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requested.append(text);
            }
        });
        MidletRunner.waitForText("Gmail");
    }

    /** The service row (past the one-time help page), then Yes on its prompt. */
    static void setUpTheService() throws Exception {
        MidletRunner.select("Set up e-mail service");
        MidletRunner.waitFor("the prompt or the help page", new MidletRunner.Condition() {
            public boolean holds() {
                return MidletRunner.find("Do you want") != null || MidletRunner.find("Select your e-mail") != null;
            }
        });
        if (MidletRunner.find("Do you want") == null) {
            MidletRunner.key(MidletRunner.RIGHT_SOFT);
            MidletRunner.select("Set up e-mail service");
        }
        MidletRunner.waitForText("Do you want");
        MidletRunner.key(MidletRunner.FIRE);
    }

    @Test
    public void a_yesOpensTheCreationPageThenTheSignInFormToTheInbox() throws Exception {
        setUpTheService();
        MidletRunner.signInWith("eve@portal.example", "letmein");
        MidletRunner.waitForText("Portal Mail");
        assertTrue(requested.toString(), requested.toString().endsWith("http://signup.example"));
    }

    @Test
    public void b_withTheAccountStoredYesOpensItsInbox() throws Exception {
        MidletRunner.menu("Home");
        MidletRunner.select("All accounts");
        MidletRunner.waitForText("Gmail");
        setUpTheService();
        MidletRunner.waitForText("Portal Mail");
        assertEquals(1, AccountManager.getAccountCount());
    }
}
