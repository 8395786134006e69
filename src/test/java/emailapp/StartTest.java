package emailapp;

import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet started as the README's start command starts it reaches its home screen. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
    }

    @Test
    public void withNoAccountTheHomeScreenListsTheProviders() throws Exception {
        MidletRunner.waitForText("Gmail");
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Hotmail"));
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Other e-mail"));
    }
}
