package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.ui.BaseItem;
import emailapp.ui.DetailItem;

/** Issue 9 job 8: open and save the attachment of a received message (m3 carries agenda.txt). */
public class ReceivedAttachmentTest {
    static File temp;

    @BeforeClass
    public static void signIn() throws Exception {
        start();
        temp = new File(home, ".microemulator/filesystem/root1/photos/oz_client/tempAttachments");
        signInAsAnn();
    }

    /** The number of files in the attachment cache holding exactly agenda.txt's bytes. */
    private static int agendaCopies() throws Exception {
        byte[] agenda = Files.readAllBytes(new File("stubs/gateway/agenda.txt").toPath());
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

    @Test
    public void theAttachmentIsOpenedThenSaved() throws Exception {
        select("Dana Lee");
        focusAttachment();
        key(FIRE); // Open
        waitForText("Open agenda.txt?");
        key(FIRE); // Yes
        waitFor("the download", new Condition() {
            public boolean holds() throws Exception {
                return agendaCopies() == 1;
            }
        });
        focusAttachment();
        menu("Save");
        waitFor("the saved copy", new Condition() {
            public boolean holds() throws Exception {
                return agendaCopies() == 2;
            }
        });
        String info = new String(Files.readAllBytes(new File(temp, "tempAttachmentsInfo.txt").toPath()), "UTF-8");
        assertTrue(info, info.indexOf("/att/m3/") >= 0); // the cache index keeps the saved attachment
    }
}
