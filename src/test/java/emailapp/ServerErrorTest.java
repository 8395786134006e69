package emailapp;

import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The error branch of every server job: a request that fails shows the code's error text and goes home. */
public class ServerErrorTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        MidletRunner.signInAsAnn();
    }

    @Test
    public void aFailedRequestShowsTheErrorAndTheAccountOpensAgainLater() throws Exception {
        MidletRunner.gateway.stop();
        try {
            MidletRunner.menu("Check mail");
            // Message 231, the code's text for a request that failed without a status of its own.
            MidletRunner.waitForText("The request could not be");
            assertNotNull(MidletRunner.texts(), MidletRunner.find("check your"));
            MidletRunner.key(MidletRunner.FIRE);
            MidletRunner.waitForText("ann@example.org");
            assertNotNull(MidletRunner.texts(), MidletRunner.find("All accounts"));
        } finally {
            MidletRunner.gateway.start();
        }
        MidletRunner.select("ann@example.org");
        MidletRunner.waitForText("Bob Builder");
    }
}
