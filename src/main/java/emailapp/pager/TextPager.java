package emailapp.pager;

import emailapp.cache.ResourceManager;
import emailapp.imaging.ImageCropper;
import emailapp.listener.AbstractMidletApp;
import emailapp.prefs.AccountManager;
import emailapp.ui.BaseItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemScreen;
import emailapp.util.EmailUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item that shows a multi-line message one block per page, with a
 * page indicator above it and a command that turns to the next page.
 */
public final class TextPager extends BaseItem {

    // ---------------------------------------------------------------
    //  Static state
    // ---------------------------------------------------------------

    /** Number of pages of the most recently created pager. */
    private static short pageCount = 3;

    // ---------------------------------------------------------------
    //  Lifecycle
    // ---------------------------------------------------------------

    private TextPager(ItemScreen form) {
        // The owner is kept so that handleCommand can refresh the screen after turning a page.
        owner = form;
    }

    // ---------------------------------------------------------------
    //  Factory
    // ---------------------------------------------------------------

    /**
     * @param form  the screen that owns the pager.
     * @param width the available width; a tenth of it is kept free
     *              when wrapping the text.
     */
    public static TextPager create(ItemScreen form, int width) {
        TextPager result = new TextPager(form);
        result.mode            = 4;
        result.font            = ItemScreen.defaultFont;
        result.leftInset          = 0;
        // For example, a width of 240 gives a margin of 24, so each page is wrapped to 216 pixels.
        result.margin          = width / 10;

        // Every line of the message becomes one page
        result.lines        = EmailUtils.splitString(
                ResourceManager.getMessage(124), '\n', false);

        // Cache how the message is wrapped
        result.wrappedLines = new String[result.lines.length][];

        // This grows to the line count of the longest wrapped page. The height adds one line for
        // the page indicator, so 3 lines at a font height of 16 give 64 pixels.
        result.maxLineCount = 0;

        for (int i = 0; i < result.lines.length; ++i) {
            result.wrappedLines[i] =
                    ImageCropper.wrapText(result.lines[i], result.font, width - result.margin);

            result.maxLineCount =
                    Math.max(result.maxLineCount, result.wrappedLines[i].length);
        }

        // Room for the page indicator plus the longest page
        result.height =
                0
                + (result.maxLineCount + 1) * result.font.getHeight();

        // This is static and shared by every pager. The latest create call sets it, and
        // handleCommand of every instance wraps pageIndex with it.
        pageCount = (short) result.lines.length;

        // This is the only command offered; handleCommand matches on it by identity.
        result.nextCommand = form.createMenuCommand(
                ResourceManager.getMessage(466),
                ResourceManager.getMessage(378));

        return result;
    }

    // ---------------------------------------------------------------
    //  Painting
    // ---------------------------------------------------------------

    protected final void paint(Graphics g, boolean hasSelectedItem, boolean hasParent) {
        if (mode == 4) {
            // This is half the clip width. Both the indicator and the page lines are centred on
            // it.
            int center = g.getClipWidth() >> 1;

            Font boldFont = Font.getFont(
                    font.getFace(),
                    font .getStyle() | Font.STYLE_BOLD,
                    font .getSize());

            g.setColor(ItemScreen.colorSlot44);
            g.setFont(boldFont);
            // pageIndex is zero-based, so it is shown plus one. The total comes from wrappedLines,
            // which has one entry per page.
            g.drawString(
                    ResourceManager.getFormattedMessage(
                            322,
                            new String[]{Integer.toString(pageIndex      + 1),
                                    Integer.toString(wrappedLines.length)  }),
                    center, 0, Graphics.TOP | Graphics.HCENTER);
            int top = 0 + font.getHeight();
            // Shorter pages are pushed down by half their missing lines. For example, with a
            // longest page of 4 lines, a page of 2 lines and a font height of 16, y = 16 + (2 *
            // 16) / 2 = 32.
            int y   = top +
                    ((maxLineCount - wrappedLines[pageIndex].length)
                            * font    .getHeight()) / 2;
            // The page text is drawn in black, unlike the indicator.
            g.setColor(0);
            g.setFont(font);
            for (int i = 0; i < wrappedLines[pageIndex].length; ++i)
                g.drawString(wrappedLines[pageIndex][i], center,
                        y + i * font.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
        }

        if (mode == 1) {
            int fillColor    = ItemScreen.colorSlot46;
            int borderColor  = ItemScreen.colorSlot45;
            int iconOffset   = AccountManager.getSelectedProvider();
            boolean playGesture = false;
            if (hasSelectedItem)
                borderColor = fillColor = ItemScreen.colorThumb;

            // Background
            g.setColor(borderColor);
            g.drawRect(2, 2, g.getClipWidth() - 4 - 1, height - 4 - 1);
            g.setColor(fillColor);
            g.fillRect(4, 4, g.getClipWidth() - 8    , height - 8    );

            // Icon
            g.drawImage(null, 8, 8,
                    Graphics.LEFT | Graphics.TOP);

            int id = AccountManager.defaultColor + pageIndex;

            if (iconOffset != -1) {
                if ((short) iconOffset == 7)
                    playGesture = false;
                if      ((short) iconOffset == 2)
                    playGesture = true;
                else if ((short) iconOffset == 1)
                    playGesture = true;
                else if ((short) iconOffset == 3)
                    playGesture = true;
            }

            // The id moves pageCount further on when the item is unselected. It also moves when it
            // is selected with provider 1, 2 or 3.
            if ( !hasSelectedItem
                    || (playGesture && hasSelectedItem) )
                id += pageCount;

            Image image = EmailUtils.getIcon(id);
            FormItem.paintIcon(g, id,
                    8
                    + ((Image) null).getWidth()
                    + 2,
                    (height - image.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    // ---------------------------------------------------------------
    //  Commands
    // ---------------------------------------------------------------

    protected final Command getCommand() {
        return null;
    }

    protected final Command[] getCommands() {
        // Only modes 1, 3 and 4 expose the next-page command; other modes return null.
        return (mode == 1 || mode == 3 || mode == 4)
                ? new Command[] { nextCommand } : null;
    }

    public final int getHeight4() {
        return height;
    }

    public final int getPreferredHeight() {
        return height;
    }

    public final int getWidth4() {
        return -1;
    }

    protected final boolean handleCommand(Command cmd) {
        if ((mode == 1 || mode == 3 || mode == 4)
                && cmd == nextCommand) {

            // This wraps from the last page back to the first. With a pageCount of 3, index 2 goes
            // to 0.
            pageIndex = (pageIndex + 1) % pageCount;
            // The pager does not repaint itself; the owning screen redraws it.
            owner.repaint2();

            return true;
        }

        return false;
    }

    // ---------------------------------------------------------------
    //  Event handling
    // ---------------------------------------------------------------

    protected final void onFocusChanged(boolean hasFocus) { }

    /**
     * Passes the select key (-5) on to the base item; any other key
     * closes the pager.
     */
    protected final boolean onKeyPressed(int    keyCode) {
        // Only the select key reaches the base item. Every other key closes the application and is
        // reported as handled.
        if (keyCode == -5)
            return super.onKeyPressed(keyCode);

        AbstractMidletApp.instance.onClose();

        return true;
    }

    // ---------------------------------------------------------------
    //  Fields
    // ---------------------------------------------------------------

    /** Height of the item in pixels. */
    private int height;

    /** Turns to the next page. */
    private Command nextCommand;

    /** Index of the page being shown. */
    private int pageIndex = 0;

    /** The message split into pages. */
    private String[] lines;

    private Font       font;

    private int leftInset;

    /** Horizontal space kept free when wrapping the text. */
    private int margin;

    /** Number of wrapped lines of the longest page. */
    private int maxLineCount;

    /** The wrapped lines of every page. */
    private String[][] wrappedLines;

    private short mode;

}
