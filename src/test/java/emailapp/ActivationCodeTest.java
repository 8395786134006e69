package emailapp;

import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server asks for an activation code; the code screen takes it and the sign-in goes on. */
public class ActivationCodeTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
    }

    @Test
    public void theCodeScreenSignsInWithTheCode() throws Exception {
        MidletRunner.select("Gmail");
        MidletRunner.waitForText("Select your e-mail provider");
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.select("Gmail");
        MidletRunner.select("Other domain");
        MidletRunner.signInWith("carl@example.net", "opensesame");
        MidletRunner.waitForText("Enter the code you received");
        // A code of another length is not taken.
        MidletRunner.type(MidletRunner.field("Code"), "4711");
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        Thread.sleep(500);
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Enter the code you received"));
        MidletRunner.type(MidletRunner.field("Code"), "471100");
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        // Carl's Inbox is empty.
        MidletRunner.waitForText("No messages");
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Inbox"));
    }
}
