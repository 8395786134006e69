package emailapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.MidletRunner;
import emailapp.imaging.ImageCropper;
import emailapp.listener.AbstractMidletApp;

/** The toolkit's own rules the screens rest on: focus traversal, key mapping, softkeys, text wrapping. */
public class ToolkitTest {
    /** Records the commands the screen hands to its handler. */
    static class Handler implements ItemCommandHandler {
        final Vector commands = new Vector();
        final Vector items = new Vector();

        public void onCommand(Command command, BaseItem item, ItemScreen screen) {
            commands.addElement(command);
            items.addElement(item);
        }

        public Command[] commandsFor(BaseItem item, ItemScreen screen) {
            return null;
        }

        public void onItemSelected(BaseItem item) {
        }

        public boolean isActive() {
            return true;
        }
    }

    Handler handler = new Handler();
    ItemScreen screen;
    BaseItem alpha, note, beta;

    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        // the home screen, once the start-up branding check is over
        MidletRunner.waitForText("Gmail");
    }

    /** Shows a screen of a list row, a plain label and another list row. */
    private void show() throws Exception {
        screen = new ItemScreen(handler);
        screen.reset();
        alpha = FormItem.newListItem(screen, "Alpha");
        note = FormItem.createPiece(screen, "Note", false, false);
        beta = FormItem.newListItem(screen, "Beta");
        screen.appendItem(alpha);
        screen.appendItem(note);
        screen.appendItem(beta);
        AbstractMidletApp.instance.showScreen(screen);
        MidletRunner.waitFor("the test screen", new MidletRunner.Condition() {
            public boolean holds() {
                return MidletRunner.screen() == screen;
            }
        });
        screen.setFocusedItem(alpha);
    }

    @Test
    public void arrowKeysSkipNonFocusableItemsAndWrapOnlyWhenAsked() throws Exception {
        show();
        MidletRunner.key(MidletRunner.DOWN);
        assertSame("down skips the label", beta, screen.getFocusedItem());
        MidletRunner.key(MidletRunner.DOWN);
        assertSame("no wrap: stays on the last row", beta, screen.getFocusedItem());
        MidletRunner.key(MidletRunner.UP);
        assertSame("up skips the label", alpha, screen.getFocusedItem());
        screen.setWrapFocus(true);
        MidletRunner.key(MidletRunner.UP);
        assertSame("wrap: up from the first row goes to the last", beta, screen.getFocusedItem());
        MidletRunner.key(MidletRunner.DOWN);
        assertSame("wrap: down from the last row goes to the first", alpha, screen.getFocusedItem());
    }

    @Test
    public void mappedKeyAndSoftkeysRunTheirCommandsOnTheHandler() throws Exception {
        show();
        Command mapped = screen.createCommand("Mapped");
        Command first = screen.addCommand(screen.createCommand("First"));
        Command second = screen.addCommand(screen.createCommand("Second"));
        Command back = screen.setDefaultCommand(screen.createCommand("Back"));
        screen.mapKey(mapped, '5');
        screen.setFocusedItem(beta);

        MidletRunner.key('5');
        MidletRunner.key(MidletRunner.RIGHT_SOFT);
        MidletRunner.key(MidletRunner.LEFT_SOFT);
        MidletRunner.key(MidletRunner.FIRE);
        // '5' acts on the focused row; with two screen commands the first is on the centre key,
        // the second on the left softkey; the default command on the right one.
        assertEquals(4, handler.commands.size());
        assertSame(mapped, handler.commands.elementAt(0));
        assertSame(beta, handler.items.elementAt(0));
        assertSame(back, handler.commands.elementAt(1));
        assertSame(second, handler.commands.elementAt(2));
        assertSame(first, handler.commands.elementAt(3));
    }

    @Test
    public void textWrapsToTheWidthWithoutLosingWords() {
        Font font = Font.getDefaultFont();
        String text = "the quick brown fox jumps over the lazy dog";
        int width = font.stringWidth("the quick brown");
        String[] lines = ImageCropper.wrapText(text, font, width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertTrue(lines.length > 2);
        assertEquals(text, joined.toString());
        assertArrayEquals(new String[] {"one", "two"}, ImageCropper.wrapText("one\ntwo", font, 1000));
        String[] cut = ImageCropper.wrapText("abcdefghij", font, font.stringWidth("abc"));
        assertTrue(cut.length >= 3);
        assertEquals("a word wider than the line is cut", "abcdefghij", join(cut));
        assertEquals(0, ImageCropper.wrapText(null, font, 100).length);
    }

    private static String join(String[] parts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
