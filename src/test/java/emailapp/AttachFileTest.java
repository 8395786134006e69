package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.attachment.EntryRow;
import emailapp.ui.BaseItem;
import gateway.MailStore.Message;

/** Issue 9 job 6: attach a file from the file browser; the upload goes with the send; the size limit holds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttachFileTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        File root = new File(home, ".microemulator/filesystem/root1");
        Files.write(new File(root, "notes.txt").toPath(), "my notes".getBytes("UTF-8"));
        Files.write(new File(root, "big.bin").toPath(), new byte[1025 * 1024]); // the server allows 1024 KB a file
        signInAsAnn();
    }

    /** Waits for the file browser row of the file or folder whose URL contains name, and opens it. */
    private static void openRow(final String name) throws Exception {
        final BaseItem[] row = new BaseItem[1];
        waitFor("the browser row " + name, new Condition() {
            public boolean holds() {
                for (BaseItem i = screen() == null ? null : screen().getFirstItem(); i != null; i = i.getParent()) {
                    if (i instanceof EntryRow && ((EntryRow) i).getEntry().path.indexOf(name) >= 0) {
                        row[0] = i;
                    }
                }
                return row[0] != null;
            }
        });
        focus(row[0]);
        key(FIRE);
    }

    @Test
    public void a_anAttachedFileIsUploadedWithTheMessage() throws Exception {
        menu("New");
        type(waitForField("To"), "bob@example.net");
        type(field("Subject"), "With notes");
        menu("File");
        openRow("root1/");
        openRow("notes.txt");
        waitForField("Subject");
        menu("Send");
        Message m = waitForMessage("bob@example.net", "Inbox", "With notes");
        waitFor("the upload", new Condition() {
            public boolean holds() {
                return !m.attachments.isEmpty();
            }
        });
        assertEquals("notes.txt", m.attachments.get(0).name);
        assertEquals("my notes", new String(m.attachments.get(0).data, "UTF-8"));
        waitForText("Bob Builder");
    }

    @Test
    public void b_aFileOverTheServersSizeLimitIsRefused() throws Exception {
        menu("New");
        waitForField("To");
        menu("File");
        openRow("root1/");
        openRow("big.bin");
        waitForText("An attachment can be at most"); // the screen wraps the line
        waitForText("1024 KB.");
    }
}
