package emailapp.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.MidletRunner;
import emailapp.cache.ResourceManager;
import emailapp.storage.PersistentStore;

/** Accounts and quick texts through AccountManager and the real store in MicroEmulator's RMS. */
public class AccountStoreTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        // the home screen, once the start-up branding check is over
        MidletRunner.waitForText("Gmail");
    }

    /** A configured provider id. */
    private static int provider() {
        for (int id = 0; id < 32; id++) {
            if (AccountManager.getProviderRow(id) != null) {
                return id;
            }
        }
        throw new AssertionError("no provider");
    }

    @Test
    public void anAccountAndItsEncryptedPasswordSurviveAFreshLoad() {
        int idx = AccountManager.addAccount(provider(), "bob@example.net", "bob@example.net", "hunter2", true,
                "bob@example.net", "", -1, "bob@example.net", "all", "");
        AccountManager.setAccountField(idx, 6, "hunter2", true);
        AccountManager.setAccountField(idx, 12, "Bob B.", true);

        assertTrue(AccountManager.initialize());
        assertEquals(idx + 1, AccountManager.getAccountCount());
        assertEquals("bob@example.net", AccountManager.getAccountField(idx, 4));
        assertEquals("Bob B.", AccountManager.getAccountField(idx, 12));
        assertEquals("hunter2", AccountManager.getAccountField(idx, 6));
        // what RMS holds is the cipher text, not the password
        PersistentStore store = new PersistentStore("ACCT-", -1, -1, false);
        String stored = store.read("ACCT-" + idx)[6];
        assertTrue(stored, stored.length() > 0 && stored.indexOf("hunter2") < 0);
        assertFalse(stored.equals(AccountManager.getAccountField(idx, 6)));
    }

    @Test
    public void quickTextMovesToTheFrontResetsAndIsKept() {
        String[] before = AccountManager.getQuickTextValues();
        assertTrue(before.length >= 4);
        assertTrue(AccountManager.setQuickText(2, "On the train."));
        assertTrue(AccountManager.removeQuickText(2));
        assertTrue(AccountManager.resetQuickText(1));
        assertFalse("past the end", AccountManager.setQuickText(before.length, "x"));

        assertTrue(AccountManager.initialize());
        String[] after = AccountManager.getQuickTextValues();
        assertEquals(before.length, after.length);
        assertEquals("On the train.", after[0]);
        assertEquals(ResourceManager.getMessage(412), after[1]);
        assertEquals(before[1], after[2]);
        assertEquals(before[3], after[3]);
    }

    @Test
    public void aMissingRecordReadsAsEmpty() {
        PersistentStore store = new PersistentStore("ACCT-", -1, -1, false);
        assertArrayEquals(new String[0], store.read("NO-SUCH-RECORD"));
        store.write("GONE", new String[] {"a", ""});
        assertArrayEquals(new String[] {"a", ""}, store.read("GONE"));
        store.delete("GONE");
        assertArrayEquals(new String[0], store.read("GONE"));
        assertEquals("", AccountManager.getAccountField(99, 4));
    }
}
