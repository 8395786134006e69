/*
 * Drives the app in the emulator: setup writes three files into the emulator's file root and signs
 * in, then the tests run in name order on that one session. Each test composes a message, picks
 * files through the file browser and then checks what the mail store received, or the error text
 * shown. Waits poll the UI through MidletRunner Conditions, because uploads and screen changes
 * happen on the app's own threads.
 */
package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.attachment.EntryItem;
import emailapp.attachment.EntryRow;
import emailapp.ui.BaseItem;
import gateway.MailStore.Message;

/**
 * Attach a file from the file browser; the upload goes with the send; the size limit holds.
 * An attachment removed from the compose form is not sent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttachFileTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        // The directory that the emulator's file browser shows as root1/.
        File root = new File(home, ".microemulator/filesystem/root1");
        Files.write(new File(root, "notes.txt").toPath(), "my notes".getBytes("UTF-8"));
        Files.write(new File(root, "plan.txt").toPath(), "my plan".getBytes("UTF-8"));
        // 1025 KB, one KB over the limit.
        Files.write(new File(root, "big.bin").toPath(), new byte[1025 * 1024]); // the server allows 1024 KB a file
        signInAsAnn();
    }

    /** Waits for the file browser row of the file or folder whose URL contains name, and opens it. */
    private static void openRow(final String name) throws Exception {
        // A one-element array, because the anonymous Condition can only capture final locals.
        final BaseItem[] row = new BaseItem[1];
        waitFor("the browser row " + name, new Condition() {
            public boolean holds() {
                // Walks the browser items through their getParent links and keeps the last row
                // whose entry path contains name.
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
        formType("To", "bob@example.net");
        formType("Subject", "With notes");
        command("File");
        // The browser opens at the file roots, so it must enter root1/ before the file row can be
        // picked.
        openRow("root1/");
        openRow("notes.txt");
        command("Send");
        Message m = waitForMessage("bob@example.net", "Inbox", "With notes");
        // The message can reach the store before its attachment upload ends, so this waits for the
        // attachment too.
        waitFor("the upload", new Condition() {
            public boolean holds() {
                return !m.attachments.isEmpty();
            }
        });
        assertEquals("notes.txt", m.attachments.get(0).name);
        assertEquals("my notes", new String(m.attachments.get(0).data, "UTF-8"));
        // Waits for the inbox list again, so the next test starts from there.
        waitForText("Bob Builder");
    }

    @Test
    public void b_aRemovedAttachmentIsNotSent() throws Exception {
        menu("New");
        formType("To", "bob@example.net");
        formType("Subject", "Only the plan");
        // Each file is attached on its own, through the browser starting from the roots.
        for (String name : new String[] {"notes.txt", "plan.txt"}) {
            command("File");
            openRow("root1/");
            openRow(name);
        }
        final Item[] notes = new Item[1];
        waitFor("the attachment rows", new Condition() {
            public boolean holds() {
                Form form = display().getCurrent() instanceof Form ? (Form) display().getCurrent() : null;
                for (int i = 0; form != null && i < form.size(); i++) {
                    // Picks the notes row among the compose form's attachment items by the end of
                    // its path.
                    if (form.get(i) instanceof EntryItem && ((EntryItem) form.get(i)).entry.path.endsWith("notes.txt")) {
                        notes[0] = form.get(i);
                    }
                }
                return notes[0] != null;
            }
        });
        // The Remove command asks for confirmation, and FIRE accepts it.
        itemCommand(notes[0], "Remove");
        waitForText("Remove this attachment?");
        key(FIRE);
        command("Send");
        Message m = waitForMessage("bob@example.net", "Inbox", "Only the plan");
        waitFor("the upload", new Condition() {
            public boolean holds() {
                return !m.attachments.isEmpty();
            }
        });
        Thread.sleep(1000); // a second upload would follow at once
        // After the wait, exactly one upload must be present, and it must be the file that was
        // kept.
        assertEquals(1, m.attachments.size());
        assertEquals("plan.txt", m.attachments.get(0).name);
    }

    @Test
    public void c_aFileOverTheServersSizeLimitIsRefused() throws Exception {
        menu("New");
        formItem("To");
        command("File");
        openRow("root1/");
        openRow("big.bin");
        waitForText("An attachment can be at most"); // the screen wraps the line
        waitForText("1024 KB.");
    }
}
