package emailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.prefs.AccountManager;

/** At start the client asks the CDS endpoint for its bundle and keeps what it gets. */
public class BrandingTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
    }

    @Test
    public void theServersConfigIsAppliedAndStored() throws Exception {
        MidletRunner.waitForText("Gmail");
        // The gateway's config.xml says one day; the built-in one says a week.
        MidletRunner.waitFor("the served check interval", new MidletRunner.Condition() {
            public boolean holds() {
                return "86400000".equals(AccountManager.getGlobalString((short) 25));
            }
        });
        File cache = new File(MidletRunner.home, ".microemulator/filesystem/root1/photos/oz_client/rep_email/cds01/premium");
        String[] kept = cache.list();
        assertTrue(cache.getPath(), kept != null && kept.length > 1);
        assertEquals("86400000", AccountManager.getGlobalString((short) 25));
    }
}
