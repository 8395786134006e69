/*
 * Composes a message, takes a photo through the camera screens, sends it, and compares the file
 * the emulator wrote with the attachment the gateway stored. waitForSoftkey paces the key presses:
 * each press waits until the screen showing the expected left softkey is current, so a press can't
 * land on the screen before.
 */
package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.MailStore.Message;

/** Take a photo with the camera and send it attached. */
public class PhotoAttachTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        signInAsAnn();
    }

    @Test
    public void aPhotoTakenIsSavedAndSentAttached() throws Exception {
        menu("New");
        formType("To", "bob@example.net");
        formType("Subject", "Snapshot");
        command("Photo");
        waitForSoftkey("Capture");
        key(LEFT_SOFT);
        waitForSoftkey("Save");
        key(LEFT_SOFT);
        // The emulator keeps its file system under the home directory. A non-zero length shows the
        // capture wrote the photo before the send.
        final File photo = new File(home, ".microemulator/filesystem/root1/photos/photo1.jpeg");
        assertTrue(photo.length() > 0);
        command("Send");
        final Message m = waitForMessage("bob@example.net", "Inbox", "Snapshot");
        // The message can be stored before its attachment arrives, so the test polls until the
        // attachment list is no longer empty.
        waitFor("the upload", new Condition() {
            public boolean holds() {
                return !m.attachments.isEmpty();
            }
        });
        assertEquals("photo1.jpeg", m.attachments.get(0).name);
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), m.attachments.get(0).data));
    }

    /** Waits until the left softkey of the current screen reads label. */
    private static void waitForSoftkey(final String label) throws Exception {
        // softLeft is private to ItemScreen, so it is read by reflection, and setAccessible is
        // what lets f.get succeed.
        final java.lang.reflect.Field f = emailapp.ui.ItemScreen.class.getDeclaredField("softLeft");
        f.setAccessible(true);
        waitFor("the softkey " + label, new Condition() {
            public boolean holds() throws Exception {
                // screen() can be null while screens change; the condition then stays false and
                // the wait goes on.
                Object c = screen() == null ? null : f.get(screen());
                return c != null && label.equals(((javax.microedition.lcdui.Command) c).getLabel());
            }
        });
    }
}
