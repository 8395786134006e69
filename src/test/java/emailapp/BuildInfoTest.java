package emailapp;

import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.cache.ResourceCache;

/**
 * On the basic plan the home menu's About opens the about screen; # 8 3 7 7 4 6 6 there shows the build info.
 * OK leads back to About, and About's OK home.
 */
public class BuildInfoTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        MidletRunner.waitForText("Gmail");
        // The plan switch BrandingFetcher makes after a refused check of a given plan.
        ResourceCache.instance.switchAccount("basic");
    }

    @Test
    public void theKeySequenceOnTheAboutScreenShowsTheBuildInfo() throws Exception {
        MidletRunner.menu("About");
        MidletRunner.waitForText("Version");
        for (char c : "#8377466".toCharArray()) {
            MidletRunner.key(c);
        }
        MidletRunner.waitForText("Build ID");
        assertNotNull(MidletRunner.texts(), MidletRunner.find("Client ID"));
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitFor("the about screen", new MidletRunner.Condition() {
            public boolean holds() {
                return MidletRunner.find("Build ID") == null && MidletRunner.find("Version") != null;
            }
        });
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitForText("Gmail");
    }
}
