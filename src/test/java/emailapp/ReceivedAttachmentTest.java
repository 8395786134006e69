package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import emailapp.ui.BaseItem;
import emailapp.ui.DetailItem;

/** Open and save the attachment of a received message (m3 carries agenda.txt). */
public class ReceivedAttachmentTest {
    static File fs, temp;
    static byte[] agenda;
    /** The URL the MIDlet last asked the phone to handle (MicroEmulator reports platformRequest as a message). */
    static volatile String handed;

    @BeforeClass
    public static void signIn() throws Exception {
        start();
        fs = new File(home, ".microemulator/filesystem");
        temp = new File(fs, "root1/photos/oz_client/tempAttachments");
        agenda = Files.readAllBytes(new File("stubs/gateway/agenda.txt").toPath());
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text.indexOf("file:///") >= 0) {
                    handed = text.substring(text.indexOf("file:///"));
                }
            }
        });
        signInAsAnn();
        select("Dana Lee");
    }

    /** The number of files in the attachment cache holding exactly agenda.txt's bytes. */
    private static int agendaCopies() throws Exception {
        int n = 0;
        for (File f : temp.exists() ? temp.listFiles() : new File[0]) {
            if (Arrays.equals(agenda, Files.readAllBytes(f.toPath()))) {
                n++;
            }
        }
        return n;
    }

    private static void focusAttachment() throws Exception {
        waitForText("Hello all,");
        for (BaseItem i = screen().getFirstItem(); i != null; i = i.getParent()) {
            if (i instanceof DetailItem) {
                focus(i);
                return;
            }
        }
        throw new AssertionError("no attachment row on " + texts());
    }

    /** Open: the stored file, no image, is handed to the phone. */
    @Test
    public void openHandsTheFileToThePhone() throws Exception {
        focusAttachment();
        key(FIRE); // Open
        waitForText("Open agenda.txt?");
        key(FIRE); // Yes
        waitFor("the file handed to the phone", new Condition() {
            public boolean holds() {
                return handed != null;
            }
        });
        File file = new File(fs, handed.substring("file:///".length()));
        assertTrue(handed, Arrays.equals(agenda, Files.readAllBytes(file.toPath())));
        assertEquals(1, agendaCopies());
    }

    /** Save: the file is kept in the phone's photos folder, once in the cache, and the display says where. */
    @Test
    public void saveKeepsTheFileAndSaysWhere() throws Exception {
        focusAttachment();
        menu("Save");
        final File saved = new File(fs, "root1/photos/agenda.txt");
        waitFor("the saved file", new Condition() {
            public boolean holds() throws Exception {
                return saved.exists() && Arrays.equals(agenda, Files.readAllBytes(saved.toPath()));
            }
        });
        waitFor("the notice", new Condition() {
            public boolean holds() {
                return display().getCurrent() instanceof Alert;
            }
        });
        assertEquals("file:///root1/photos/agenda.txt", ((Alert) display().getCurrent()).getString());
        assertEquals(1, agendaCopies());
        command("OK");
        waitFor("the view again", new Condition() {
            public boolean holds() {
                return !(display().getCurrent() instanceof Alert);
            }
        });
    }
}
