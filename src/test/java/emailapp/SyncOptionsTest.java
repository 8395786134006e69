package emailapp;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.prefs.AccountManager;
import emailapp.storage.PersistentStore;

/** The Inbox's sync options (right soft key) set the new-mail notification in the account and on the server. */
public class SyncOptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
    }

    @Test
    public void theNotificationIsStoredAndSentToTheServer() throws Exception {
        assertEquals("all", AccountManager.getAccountField(0, 19));
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitForText("Load more messages");
        MidletRunner.focus(MidletRunner.choice("Fetch all messages"));
        MidletRunner.key(MidletRunner.FIRE);
        // Continue is the one menu entry: the left key runs it.
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.waitFor("the server's notification status", new MidletRunner.Condition() {
            public boolean holds() {
                synchronized (MidletRunner.gateway.getStore()) {
                    return "off".equals(MidletRunner.gateway.getStore().account("ann@example.org").profile
                            .get("notification").get("status"));
                }
            }
        });
        MidletRunner.waitForText("Bob Builder");
        assertEquals("off", AccountManager.getAccountField(0, 19));
        // what a restart reads back: the account's record in RMS
        assertEquals("off", new PersistentStore("ACCT-", -1, -1, false).read("ACCT-0")[19]);
    }
}
