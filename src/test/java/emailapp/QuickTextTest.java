/*
 * Works the quick text list from a new message form. It inserts entries into the subject and the
 * body, edits one, makes one the default and deletes it. Entries are found by their numbered
 * labels, so each step depends on the numbering the step before left behind.
 */
package emailapp;

import static emailapp.MidletRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Quick texts inserted into subject and body, edited, reset and moved to the top. */
public class QuickTextTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        signInAsAnn();
    }

    @Test
    public void quickTextsAreInsertedEditedMovedAndReset() throws Exception {
        menu("New");
        formFocus(formItem("Subject"));
        command("Quick text");
        select("3. Please call me.");
        // The field equals the entry's text without its number prefix, so the inserted text is the
        // field's whole content.
        assertEquals("Please call me.", formText("Subject"));
        formFocus(formItem("Message"));
        command("Quick text");
        select("4. Thanks!");
        assertEquals("Thanks!", formText("Message"));

        formFocus(formItem("Message"));
        command("Quick text");
        focus(waitForItem("2. I'll call you later."));
        menu("Edit");
        // Edit opens a plain Form whose first item is the text field. The wait comes first so the
        // cast and setString act on that form.
        waitFor("the text editor", new Condition() {
            public boolean holds() {
                return display().getCurrent() instanceof Form;
            }
        });
        ((TextField) ((Form) display().getCurrent()).get(0)).setString("Call you tonight.");
        command("OK");
        focus(waitForItem("5. Running late."));
        // Default moves entry 5 to the top and shifts the rest down. The old 1 becomes 2 and the
        // edited old 2 becomes 3, which is what the next three checks expect.
        menu("Default");
        waitForText("1. Running late.");
        assertNotNull(texts(), find("2. I'm on my way."));
        assertNotNull(texts(), find("3. Call you tonight."));
        menu("Delete");
        waitForText("Delete \"Running late.\"?");
        key(FIRE);
        // After the delete, slot 1 reads "(empty)" while entry 2 keeps its place, so deleting
        // doesn't move the other entries up.
        waitForText("1. (empty)");
        assertNotNull(texts(), find("2. I'm on my way."));
    }

    /**
     * Waits for the text before looking it up, since find alone can return null until the screen
     * has been rebuilt.
     */
    private static emailapp.ui.BaseItem waitForItem(String text) throws Exception {
        waitForText(text);
        return find(text);
    }
}
