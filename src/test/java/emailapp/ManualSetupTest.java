package emailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.MailStore;

/** A POP account set up by hand (the three wizard steps, ProviderView Create), then its first sign-in. */
public class ManualSetupTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
    }

    @Test
    public void theWizardCreatesTheServiceAndTheEmptyInboxOpens() throws Exception {
        // Yahoo! Mail opens the server wizard (its feature bit is on); the first pick shows help once.
        MidletRunner.select("Yahoo! Mail");
        MidletRunner.waitForText("Select your e-mail provider");
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.select("Yahoo! Mail");
        MidletRunner.waitForText("Account");
        MidletRunner.type(MidletRunner.field("E-mail address"), "dave@example.com");
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.waitForText("Incoming mail");
        assertEquals("pop.example.com", MidletRunner.field("Incoming server").getTextValue());
        MidletRunner.type(MidletRunner.field("Port"), "995");
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.waitForText("Outgoing mail");
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        // Created: the sign-in form follows with the address.
        MidletRunner.waitForText("dave@example.com");
        MailStore.Account a = MidletRunner.gateway.getStore().account("dave@example.com");
        assertNotNull(a);
        assertEquals("pop.example.com:995", a.server.get("IncomingAddress"));
        assertEquals("smtp.example.com:25", a.server.get("OutgoingAddress"));
        assertEquals("0", a.server.get("ServiceType"));
        MidletRunner.type(MidletRunner.field("Password"), "pw1");
        MidletRunner.select("Sign in");
        // Its Inbox is empty.
        MidletRunner.waitForText("No messages");
        assertEquals("pw1", a.password);
    }
}
