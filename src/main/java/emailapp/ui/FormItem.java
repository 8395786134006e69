/*
 * Implements one form element class whose type code, set by the static factories, makes it a
 * label, a single-line or multi-line text field with multi-tap keypad entry, a choice group, an
 * icon or image item, an image button, a progress gauge, a list row of columns, a tab bar, an
 * overlay character cell, a spacer, a block or a ticker. The owning ItemScreen calls paint,
 * onKeyPressed, onKeyRepeated, handleCommand and onFocusChanged, and each switches on type to a
 * private painter or handler. Text entry keeps its state in the text buffer plus the cursor
 * fields; for multi-line fields layoutLines rebuilds the row offsets in lineStarts after every
 * edit, and painting and cursor movement read those offsets. Native input hands the text to a
 * shared TextBox, and commandAction copies the result back and restores the cursor. Static helpers
 * split strings into LabelItem pieces that fit a given width, and measureContent fills the cached
 * width and height whenever they hold -2.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import emailapp.imaging.ImageCropper;
import emailapp.listener.AbstractMidletApp;
import emailapp.util.EmailUtils;

/**
 * One instance carries the fields of every kind of element, and only those its type reads matter;
 * owner, type, focusable, enabled, expandable, timed, timeout and fixedHeight are inherited, not
 * declared here.
 */
public final class FormItem extends BaseItem implements CommandListener {

    private String           title;
    private StringBuffer     text;
    /**
     * Label text already cut to the paint width by ItemScreen.fitText; null makes the next type-1
     * paint compute it again, which is why setTextInternal clears it whenever the text changes.
     */
    private String           wrappedText             = null;
    /**
     * -2 means no image; the painters and measureContent test for that value before looking an
     * icon up, and focusedImageId uses the same rule.
     */
    private int              imageId                 = -2;
    private int              focusedImageId          = -2;
    private Font             titleFont               = ItemScreen.defaultFont;
    private Font             textFont                = ItemScreen.defaultFont;
    private String           hintText                = null;
    /**
     * -2 marks a size not yet measured: getPreferredHeight and getWidth5 call measureContent when
     * they see it, while factories that set height and width directly never trigger measuring.
     */
    private int              height                  = -2;
    private int              width                   = -2;
    /**
     * Column strings of a list row (type 9), in order of the text parts of itemTypes; wrappedTexts
     * holds copies cut to fit, built on the first paintFull after it is reset to null.
     */
    private StringBuffer[]   texts;
    private StringBuffer[]   wrappedTexts;
    /**
     * Width share in percent for each type-3 column of a list row, consumed in the same order as
     * those columns appear.
     */
    private int[]            percents;
    private int[]            imageIds                = null;
    private int[]            imageWidths             = null;
    private int[]            imageHeights            = null;
    /**
     * Kind of each part of a list row: 2 is an image taken from imageIds in order, while 0, 1 and
     * 3 are text parts taken from texts in order, 3 with a percent width.
     */
    private int[]            itemTypes               = null;
    private int              gap                     = 0;
    private boolean          focusOptionsShown       = false;
    private int              normalColor             = -1;
    private int              selectedColor           = -1;
    /**
     * Low byte aligns row text (8 right, 1 centred), high byte aligns row images (0x800 right,
     * 0x100 centred), matching the Graphics anchor values; 4 is left.
     */
    private short            alignFlags              = 4;
    private Font             labelFont               = ItemScreen.defaultFont;
    private Font             valueFont               = ItemScreen.defaultFont;
    private int              extraWidth              = 0;
    /**
     * Rows the multi-line box shows at once; topRow follows the cursor so that cursorRow stays
     * within topRow to topRow + visibleRows - 1.
     */
    private int              visibleRows             = 2;
    /**
     * Integer start offsets into text of each row of a multi-line field, built by layoutLines; row
     * r runs from element r to element r + 1, or to the end of text for the last row.
     */
    private Vector           lineStarts              = null;
    private int              topRow                  = 0;
    /**
     * Cursor row index into lineStarts and column within that row; single-line fields use only
     * cursorCol, which is then an offset into the whole text.
     */
    private int              cursorRow               = 0;
    private boolean          cursorVisible           = true;
    private int              cursorCol               = 0;
    /**
     * Pixel x of the caret in single-line fields, measured with textFont plus the 3-pixel left
     * inset that paintText uses for the text.
     */
    private int              cursorX                 = 3;
    private boolean          caretVisible            = true;
    private boolean          typing                  = true;
    private boolean          showLastChar            = false;
    private boolean          wasFocused              = false;
    /**
     * Position in the current key's character cycle while the same digit key is tapped repeatedly.
     */
    private int              repeatIndex             = 0;
    /**
     * -9999 matches no key code, so the first press after creation is never taken for a repeat of
     * an earlier one.
     */
    private int              lastKey                 = -9999;
    private long             lastKeyTime             = -1L;
    private long             lastEditTime            = -1L;
    private long             lastCharTime            = -1L;
    /**
     * Bit set tested with hasFlag, which needs every bit of its mask; setFlagsInternal also
     * derives the starting input mode from it.
     */
    private int              flags;
    private boolean          masked                  = false;
    private int              indent                  = 0;
    private int              cycleCount              = 0;
    /**
     * Index into inputModes: it picks the tag drawn beside the field, and getKeyChars returns
     * lower case only for mode 1 and upper case for every other mode; mode 3 types the digit of
     * each key.
     */
    private int              inputMode;
    /**
     * Set to 0 only when setCaretState leaves mode 0, which lets handleTextKey go back to upper
     * case after sentence punctuation; -1 turns that off.
     */
    private int              pendingIndex            = -1;
    /**
     * Character limit: insertion stops once text reaches it, and setMaxLength keeps it between 1
     * and 999.
     */
    private int              maxLength               = 50;
    private boolean          numericOnly             = false;
    /**
     * One TextBox shared by all instances; openTextBox replaces it and commandAction reads it, so
     * only the most recently opened editor is the one read back.
     */
    private static TextBox   editor                  = null;
    /**
     * Text drawn right after the content by paintInput; scrollX shifts the content left so a
     * suffix wider than the field can be scrolled into view, and suffixX keeps where the suffix
     * ends.
     */
    private String           suffix;
    private int              scrollX;
    private int              suffixX;
    /**
     * Inner width of the single-line box, written by paintInput on each paint and read by the left
     * and right key handling and by deleteChar.
     */
    private int              fieldWidth;
    /**
     * True once '#' chose the mode by hand; while set, layoutLines and emptying the field no
     * longer reset the mode through advanceMode(true).
     */
    private boolean          explicitMode            = false;
    /**
     * Selected tab of the tab bar; scrollOffset is the first tab drawn and scrollDirection the
     * side of the last move, which paintArrow colours differently.
     */
    private short            selectedIndex;
    private boolean          disabled                = false;
    private String[]         items;
    private int              selectedIconIndex;
    private int              iconIndex;
    private short            scrollOffset;
    private short            scrollDirection         = 0;
    /**
     * Added to the 4-pixel arrow width to reserve room for an arrow at each end of the tab bar.
     */
    private short            gapWidth                = 1;

    /**
     * Multi-tap cycle for each digit key, indexed by key code minus 48 (the MIDP codes for '0' to
     * '9'); the last entry of every cycle is the digit, which mode 3 and long presses use.
     */
    private static char[][]  keyChars                = { { ' ', '0' },
            { '.', ',', '\'', '-', '?', '!', '1', '@', ':', '/', '_' },
            { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' },
            { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' },
            { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' },
            { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } };

    /**
     * Characters getKeyChars returns for the '*' key, code 42.
     */
    private static char[]    symbolChars             = { '.', ',', '\'', '?',
            '!', '"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%',
            '*', '=', '<', '>', '\u00a3', '\u20ac', '$', '\u00a5', '\u00a4',
            '[', ']', '{', '}', '\\', '~', '^', '\u00a1', '\u00bf', '\u00a7',
            '#', '|' };

    private static char[]    unusedChars;
    /**
     * For each digit key, three lists of indexes into its keyChars cycle: slot 0 is null, which
     * handleTextKey reads as the whole cycle, slot 2 points at the digit, and slot 1 is a subset
     * that unionKeySets extends.
     */
    private static int[][][] keyPositions;
    /**
     * Symbol tables merged by mergeKeySets; each comes with a three-slot positions array, and
     * unionKeySets requires both position arrays it joins to have the same slot count.
     */
    private static char[]    extraChars;
    private static int[][]   extraPositions;
    private static char[]    otherChars;
    private static int[][]   otherPositions;
    private static char[]    punctChars;
    private static int[][]   punctPositions;
    /**
     * Tags drawn beside a focused text field; inputMode indexes this table and modes past its end
     * draw an empty tag.
     */
    private static char[][]  inputModes;
    /**
     * Mode indexes found by the static block; -1 means that mode is not among inputModes, so
     * comparisons against it never match a valid mode.
     */
    private static int       indexOfAbc;
    private static int       indexOfNumeric;
    private static int       indexOfIcon;
    /**
     * Image drawn instead of a text tag while in icon mode; refreshCursor loads it once and it may
     * stay null, in which case the text tag width is used.
     */
    private Image            modeIcon;
    private static int       modeCount;

    private int              choiceType;
    private String[]         choices;
    /**
     * Each choice wrapped to getChoiceWidth, one array of lines per choice; titleLines holds the
     * title wrapped to the screen width less 6.
     */
    private String[][]       choiceLines;
    private String[]         titleLines;
    /**
     * Icon ids for the choice marks: element 0 is drawn on every row and element 1 over it on
     * selected rows.
     */
    private int[]            choiceImages;
    private boolean[]        selected;
    /**
     * Focused row of the choice group, which is also the row the edit, delete and view commands
     * act on.
     */
    private int              selectedItem            = 0;

    /**
     * Graphics anchor for an image item's text (1 centre, 4 left, 8 right); alignment places the
     * image itself with the same values.
     */
    private int              alignX                  = 4;
    private int              alignment               = 1;
    private int              offsetX                 = 0;
    private int              marginX                 = 0;
    private boolean          highlighted             = false;
    private String           imageSource;
    private boolean          defaultSize;
    /**
     * Number of frames laid side by side in the image: the drawn and measured width is the image
     * width divided by it, and repeatPos picks the frame, wrapping back to repeatStart.
     */
    private int              imageScale              = 1;
    private int              repeatStart             = 0;
    private int              repeatEnd               = 0;
    private int              repeatPos               = 0;
    private boolean          active                  = false;
    private int              defaultBg               = ItemScreen.colorThumb;

    private ItemCommandHandler actionHandler;
    private Command          command;

    /**
     * Bar height, 60 percent of the default font height, computed in the static block; paintTicker
     * also uses it to place its first line.
     */
    private static int       gaugeHeight;
    /**
     * Percent filled, kept between 0 and 100 by setProgress.
     */
    private short            gaugeValue              = 0;
    private boolean          gaugeEnabled            = false;
    private String           topLabel;
    private String           bottomLabel;
    private boolean          gaugeHidden             = false;
    private boolean          gaugeLabelsShown        = false;
    /**
     * Lines of a ticker (type 23), already broken to width by splitPiecesFull.
     */
    private String[]         tickerLines             = null;

    /**
     * Marquee state of a list row: while scrolling is set and the row is focused, onFocusChanged
     * moves scrollCursor by step each call and paintFull draws the first text from that offset.
     */
    private boolean          scrolling               = false;
    private int              itemHeight              = 0;
    private boolean          stepActive              = false;
    private int              step                    = 1;
    private int              scrollCursor            = 0;

    /**
     * Pixels taken from each tab's width when clipping and fitting its label, so the text stays
     * inside the tab.
     */
    private static short     markerWidth;

    private static int       rowCounter;

    /**
     * Screen mode a label was created in; mode 2 paints the soft key bar as background, centres
     * the text vertically and measures 18 pixels high.
     */
    private int              layoutMode              = 0;

    /**
     * Option lines under a list row: drawn and measured while the row is shown with hasOptions set
     * (focusOptionsShown) or at any time while optionsForced is set, and only when options is not
     * null.
     */
    private boolean          hasOptions              = false;
    private boolean          optionsForced           = false;
    private String[]         options                 = null;

    static {
        unusedChars = null;
        keyPositions = new int[][][] {
                { null, { 0, 1 }, { 1 } },
                { null, { 0, 3, 6, 7, 8, 10 }, { 6 } },
                { null, { 0, 1, 2, 3 }, { 3 } },
                { null, { 0, 1, 2, 3 }, { 3 } },
                { null, { 0, 1, 2, 3 }, { 3 } },
                { null, { 0, 1, 2, 3 }, { 3 } },
                { null, { 0, 1, 2, 3 }, { 3 } },
                { null, { 0, 1, 2, 3, 4 }, { 4 } },
                { null, { 0, 1, 2, 3 }, { 3 } },
                { null, { 0, 1, 2, 3, 4 }, { 4 } } };
        extraChars = new char[] { '.', ',', '\'', '?', '!', '"', '-', '(',
                ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=', '<',
                '>', '\u00a3', '\u20ac', '$', '\u00a5', '\u00a4', '[', ']',
                '{', '}', '\\', '~', '^', '\u00a1', '\u00bf', '\u00a7', '#',
                '|' };
        extraPositions = new int[][] { null, { 0, 4, 6, 7, 8 }, new int[0] };
        otherChars = new char[] { '!', '@', '#', '$', '%', '^', '&', '*',
                '-', '_', '+', '=', '[', ']', '{', '}', '|', '\\', ':', '\'',
                ',', '.', '?', '/', '`', '~', '"', '<', '>', '(', ')', ';',
                ' ' };
        otherPositions = new int[][] { null, { 1, 8, 9, 18, 21 }, new int[0] };
        punctChars = new char[] { '!', '@', '#', '$', '%', '^', '&', '*',
                '-', '_', '+', '=', '[', ']', '{', '}', '|', '\\', ':', '\'',
                ',', '.', '?', '/', '`', '~', '"', '<', '>', '(', ')', ';',
                ' ' };
        punctPositions = new int[][] { null, { 1, 8, 9, 18, 21 }, new int[0] };
        // Tags for modes 0 to 4; the last one is recognised below as the icon mode.
        inputModes = new char[][] { { 'A', 'b', 'c' }, { 'a', 'b', 'c' },
                { 'A', 'B', 'C' }, { '1', '2', '3' },
                { 'n', 'a', 't', 'i', 'v', 'e' } };
        char[][] additionalLangs = new char[][] { { 'T', '9' },
                { 's', 'y', 'm' }, { 'n', 'a', 't', 'i', 'v', 'e' },
                { 'i', 'T', 'A', 'P' } };
        Vector langs = new Vector();
        for (int n = 0; inputModes != null && n < inputModes.length; n++) {
            langs.addElement(new String(inputModes[n]).toLowerCase());
        }

        int modePos = 3;
        int abcIdx = -1;
        int numericIdx = -1;
        int iconIdx = -1;

        // Each known name found among the lower-cased tags takes the next index after 3. With the
        // tags above only "native" matches, so indexOfIcon becomes 4, indexOfAbc and
        // indexOfNumeric stay -1, and modeCount is 5.
        for (int n = 0; n < additionalLangs.length; n++) {
            if (langs.contains(new String(additionalLangs[n]).toLowerCase())) {
                switch (n) {
                case 0:
                    modePos++;
                    abcIdx = modePos;
                    break;
                case 1:
                    modePos++;
                    numericIdx = modePos;
                    break;
                case 2:
                    modePos++;
                    iconIdx = modePos;
                    break;
                case 3:
                    modePos++;
                    break;
                default:
                    break;
                }
            }
        }
        indexOfAbc = abcIdx;
        indexOfNumeric = numericIdx;
        indexOfIcon = iconIdx;
        modeCount = inputModes != null ? inputModes.length : 0;
        // A 15-pixel default font gives a 9-pixel bar (60 * 15 / 100, integer division).
        gaugeHeight = 60 * ItemScreen.defaultFont.getHeight() / 100;
        markerWidth = 4;
    }

    protected final void paint(Graphics g, boolean focused, boolean highlight) {
        switch (this.type) {
        case 1:
            // An empty label paints nothing; otherwise the text is fitted to the clip width once
            // and kept in wrappedText for later paints.
            if (text.length() > 0) {
                int w = g.getClipWidth();
                int h = getHeight4();
                int bg = ItemScreen.colorSlot13;
                int fg = ItemScreen.colorSlot14;
                int ypos = 2;
                // Mode 2 swaps to the soft key bar colours and centres the single line vertically
                // in the item height.
                if (layoutMode == 2) {
                    bg = ItemScreen.colorSlot47;
                    fg = ItemScreen.colorSlot38;
                    ypos = (h - textFont.getHeight()) / 2;
                }

                if (layoutMode == 2) {
                    ItemScreen.getSoftkeyBarAlt().paint(0, 0, w, h, g);
                    g.setColor(ItemScreen.colorSlot11);
                } else {
                    g.setColor(bg);
                    g.fillRect(0, 0, w, h);
                    g.setColor(fg);
                }

                g.setFont(textFont);

                if (wrappedText == null) {
                    wrappedText = ItemScreen.fitText(textFont, text
                            .toString(), w);
                }
                // The text starts one thirty-second of the width in, 5 pixels on a 160-pixel clip.
                g.drawString(wrappedText, w / 32, ypos,
                        Graphics.LEFT | Graphics.TOP);
            }
            return;
        case 2:
            paintText(g, focused);
            return;
        case 3:
            paintInput(g, focused);
            return;
        case 5:
            paintChoice(g, focused);
            return;
        case 6:
            paintFieldFrame(g, focused);
            return;
        case 7:
            paintImage(g, focused);
            return;
        case 8:
            paintGauge(g);
            return;
        case 9:
            paintFull(g, focused, highlight);
            return;
        // Multi-line field: title, mode tag when focused, a rounded box sized for visibleRows
        // rows, the rows from topRow on, the highlighted last typed character and the caret.
        case 16: {
            g.setColor(ItemScreen.colorForeground);
            g.setFont(titleFont);
            g.drawString(title, 3, 2, Graphics.TOP | Graphics.LEFT);
            // Box top sits below the title line plus a 2-pixel gap; the mode tag is drawn just
            // above this line.
            int top = 2 + (titleFont.getHeight() + 2);
            char[] currentTag = new char[0];
            g.setFont(textFont);
            if (focusable && focused) {
                // An inputMode past the end of the tag table leaves the empty tag.
                if (inputMode < inputModes.length) {
                    currentTag = inputModes[inputMode];
                }
                int tagWidth = textFont.charsWidth(currentTag, 0,
                        currentTag.length);
                // In icon mode the tag box is sized to the mode icon when it loaded.
                if (inputMode == indexOfIcon) {
                    tagWidth = modeIcon != null ? modeIcon.getWidth() : tagWidth;
                }
                g.setColor(ItemScreen.colorSlot15);
                // The tag box ends 3 pixels from the right edge and sits just above the text box.
                g.fillRoundRect(g.getClipWidth() - tagWidth - 3 - 1, top
                        - textFont.getHeight() - 1, tagWidth + 1, textFont
                        .getHeight() + 1, 2, 2);
                if (inputMode == indexOfIcon) {
                    g.drawImage(modeIcon, g.getClipWidth() - tagWidth - 3, top
                            - textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(ItemScreen.colorSlot16);
                    g.drawChars(currentTag, 0, currentTag.length, g
                            .getClipWidth() - tagWidth - 3, top
                            - textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setFont(textFont);
            int fontHeight = textFont.getHeight();
            int boxWidth = g.getClipWidth() - 1 - 4;
            // Each row takes the font height plus 2, plus 2 for the box: a 15-pixel font with 5
            // rows gives 87, and the frame adds 4 more.
            int boxHeight = (fontHeight + 2) * visibleRows + 2;
            if (focusable && focused) {
                g.setColor(ItemScreen.colorSlot17);
                g.fillRoundRect(2, top, boxWidth, boxHeight + 4, 2, 2);
                g.setColor(ItemScreen.colorSlot18);
                g.drawRoundRect(2, top, boxWidth, boxHeight + 4, 2, 2);
                g.drawRoundRect(1, top - 1, boxWidth + 2, boxHeight + 4 + 2, 2, 2);
            } else {
                g.setColor(ItemScreen.colorSlot20);
                g.fillRoundRect(2, top, boxWidth, boxHeight + 4, 2, 2);
                g.setColor(ItemScreen.colorSlot21);
                g.drawRoundRect(2, top, boxWidth, boxHeight + 4, 2, 2);
            }
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // Clip to the box interior so rows and the caret cannot draw over the frame; the
            // previous clip is saved just above and restored at the end.
            g.clipRect(3, top + 2, boxWidth + 1, boxHeight);
            int caretX = cursorX;
            int boxTop = top;
            if (text != null) {
                g.setColor(ItemScreen.colorSlot22);
                String str = text.toString();
                int nextStart = -1;
                // This branch draws the whole text split to the box width from the first line,
                // ignoring lineStarts and the cursor, and stops once the next row would start
                // below the clip.
                if (hasWideChars(str)) {
                    // wide characters are laid out by the piece splitter
                    BaseItem[] pieces = splitPiecesFont(owner, str, textFont,
                            false, -1, false, false, false, boxWidth, false);
                    for (int i = 0; i < pieces.length; i++) {
                        String line = ((LabelItem) pieces[i]).getText();
                        paintHighlight(g, focused, 3, top, textFont
                                .stringWidth(line), textFont.getHeight() + 2);
                        g.drawString(line, 3, top, Graphics.TOP | Graphics.LEFT);
                        if ((top += textFont.getHeight() + 2) >= g.getClipY()
                                + g.getClipHeight()) {
                            break;
                        }
                    }
                } else {
                    // Draws rows topRow to topRow + visibleRows - 1 that exist; near the end of
                    // the text count is smaller.
                    int count = Math.min(lineStarts.size() - topRow, visibleRows);
                    for (int row = topRow; row < topRow + count; row++) {
                        int start = ((Integer) lineStarts.elementAt(row))
                                .intValue();
                        if (row + 1 < lineStarts.size()) {
                            nextStart = ((Integer) lineStarts.elementAt(row + 1))
                                    .intValue();
                        }
                        String line;
                        // nextStart is -1 for the last row, which then runs to the end of text; it
                        // is set back to -1 after every row.
                        if (nextStart > -1 && nextStart < str.length()) {
                            line = str.substring(start, nextStart);
                        } else {
                            line = str.substring(start);
                        }
                        // A line break belongs to the row it ends but is not drawn.
                        line = EmailUtils.removeChar('\n', line);
                        // On the cursor row the text is drawn in pieces around the caret, so the
                        // character just before it can be drawn again in another colour, and
                        // caretX is measured on this row.
                        if (row == cursorRow) {
                            // A column at or past the row end, such as one before a stripped line
                            // break, puts the caret after the last visible character.
                            if (cursorCol >= line.length()) {
                                caretX = textFont.stringWidth(line) + 3;
                            } else {
                                caretX = textFont.stringWidth(line.substring(0,
                                        cursorCol)) + 3;
                            }
                            int lineHeight = textFont.getHeight();
                            if (cursorCol - 1 >= 0) {
                                String before = line.substring(0, cursorCol - 1);
                                int y = top + 2;
                                paintHighlight(g, focused, 3, y, textFont
                                        .stringWidth(before), lineHeight);
                                g.drawString(before, 3, y, Graphics.TOP
                                        | Graphics.LEFT);
                            }
                            if (cursorCol + 1 <= line.length()) {
                                String after = line.substring(cursorCol, line
                                        .length());
                                int x = 3 + textFont.stringWidth(line.substring(
                                        0, cursorCol));
                                int y = top + 2;
                                paintHighlight(g, focused, x, y, textFont
                                        .stringWidth(after), lineHeight);
                                g.drawString(after, x, y, Graphics.TOP
                                        | Graphics.LEFT);
                            }
                            // Within 1000 ms of the last key, and unless flag 524288 or 268435456
                            // is set, the character before the caret, which another tap may still
                            // replace, is drawn in colorSlot19.
                            if (isRecentKey(System.currentTimeMillis(), false)
                                    && focused && !hasFlag(524288)
                                    && !hasFlag(268435456)) {
                                g.setColor(ItemScreen.colorSlot19);
                            }
                            if (cursorCol - 1 < line.length() && cursorCol - 1 >= 0) {
                                char ch = line.charAt(cursorCol - 1);
                                int x = 3 + textFont.stringWidth(line.substring(
                                        0, cursorCol - 1));
                                paintHighlight(g, focused, x, top + 2, textFont
                                        .charWidth(ch), lineHeight);
                                g.drawChar(ch, x, top + 2, Graphics.TOP
                                        | Graphics.LEFT);
                            }
                            // the last typed char may sit at the end of the previous row
                            if (row > topRow
                                    && isRecentKey(System.currentTimeMillis(), false)
                                    && focused && !hasFlag(524288)
                                    && cursorCol == 0 && EmailUtils.isEmpty(line)) {
                                int prevRow = row - 1;
                                int prevStart = ((Integer) lineStarts
                                        .elementAt(prevRow)).intValue();
                                int prevEnd = -1;
                                if (prevRow + 1 < lineStarts.size()) {
                                    prevEnd = ((Integer) lineStarts
                                            .elementAt(prevRow + 1)).intValue();
                                }
                                String prevLine;
                                if (prevEnd > -1 && prevEnd < str.length()) {
                                    prevLine = str.substring(prevStart, prevEnd);
                                } else {
                                    prevLine = str.substring(prevStart);
                                }
                                prevLine = EmailUtils.removeChar('\n', prevLine);
                                if (!hasFlag(268435456)) {
                                    g.setColor(ItemScreen.colorSlot19);
                                }
                                int lastIndex = prevLine.length() - 1;
                                int x = 3 + textFont.stringWidth(prevLine
                                        .substring(0, lastIndex));
                                g.drawChar(prevLine.charAt(lastIndex), x, top
                                        - (fontHeight + 2) + 2, Graphics.TOP
                                        | Graphics.LEFT);
                            }
                            g.setColor(ItemScreen.colorSlot22);
                        } else {
                            paintHighlight(g, focused, 3, top + 2, textFont
                                    .stringWidth(line), textFont.getHeight());
                            g.drawString(line, 3, top + 2, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        // Rows are fontHeight + 2 pixels apart, the same spacing used for the
                        // caret below.
                        top += fontHeight + 2;
                        nextStart = -1;
                    }
                }
            }
            g.setColor(ItemScreen.colorForeground);
            if (focusable && focused && caretVisible && !hasFlag(268435456)) {
                // Caret y counts visible rows from the box top: boxTop 20, 15-pixel font,
                // cursorRow 3 and topRow 1 give 20 + 2 + 2 * 17 = 56.
                int y = boxTop + 2 + (cursorRow - topRow) * (fontHeight + 2);
                g.drawLine(caretX, y, caretX, y + textFont.getHeight());
            }
            // Restore the clip saved before clipping to the box, so later items paint normally.
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        case 17:
            paintArrows(g);
            return;
        case 18:
        case 22:
            return;
        case 19:
            paintCheck(g, focused);
            return;
        case 20:
            g.setColor(ItemScreen.colorForeground);
            g.fillRect(0, 0, width, height);
            return;
        case 23:
            paintTicker(g);
            break;
        default:
            break;
        }
    }

    /**
     * Each call does the per-type periodic work: it toggles the caret of text fields, masks
     * password text again after a pause, steps image animations, scrolls long list text and clears
     * the tab bar's arrow highlight.
     */
    protected final void onFocusChanged(boolean focused) {
        switch (this.type) {
        case 2:
        case 3:
        case 16:
            // The caret toggles only when no key came within 1000 ms (3000 ms with flag 65536), so
            // it stays steady while the user types.
            if (focused
                    && !isRecentKey(System.currentTimeMillis(), hasFlag(65536))) {
                caretVisible = !caretVisible;
                owner.refreshItem(this, false);
            }
            // A masked field with text and no edit for 30 000 ms gets flag 524288 back; paintInput
            // then draws only asterisks and the next typed key clears the text.
            if (hasFlag(65536) && !hasFlag(524288) && text.length() > 0
                    && masked
                    && System.currentTimeMillis() - lastEditTime > 30000L) {
                setFlag(524288, true);
                owner.refreshItem(this, false);
            }
            return;
        case 6:
            // Advance one frame and wrap at imageScale - repeatEnd back to repeatStart: with 4
            // frames and no bounds, repeatPos runs 0, 1, 2, 3, 0.
            repeatPos++;
            if (repeatPos == imageScale - repeatEnd) {
                rowCounter = 0;
                repeatPos = repeatStart;
            }
            owner.refreshItem(this, false);
            return;
        case 9:
            // Only a focused scrolling row whose fitted texts exist scrolls; every other case
            // falls through to resetting the marquee below.
            if (wrappedTexts != null && scrolling && focused
                    && (wrappedTexts == null || wrappedTexts[0] != null)) {
                // A scrolling row switches to a 250 ms timeout and asks for a repaint at that
                // rate.
                if (timeout != 250) {
                    timeout = 250;
                    updateDeadline();
                    owner.requestRepaint(timeout);
                }
                Font font = ItemScreen.defaultFont;
                int available = getAvailableWidth();
                // Text that already fits the available width needs no scrolling, so the offset
                // goes back to 0.
                if (font.stringWidth(texts[0].toString()) <= available) {
                    stepActive = focused;
                    step = 1;
                    scrollCursor = 0;
                    break;
                }
                if (!stepActive) {
                    step = 1;
                    scrollCursor = 0;
                }

                // scrollCursor moves one character per call; once the rest from it fits, step
                // turns to -1, and dropping below 0 restarts forward at 1, so the text swings
                // between offset 0 and the first offset at which it fits.
                scrollCursor += step;

                if (scrollCursor < 0) {
                    step = 1;
                    scrollCursor = 1;
                }
                if (font.stringWidth(texts[0].toString().substring(scrollCursor)) <= available) {
                    step = -1;
                }

                stepActive = focused;
                owner.refreshItem(this, true);
                return;
            }
            stepActive = focused;
            step = 1;
            scrollCursor = 0;
            break;
        case 17:
            // The arrow highlight set by a tab move is cleared and a 300 ms timeout plus repaint
            // are requested.
            if (scrollDirection != 0) {
                scrollDirection = 0;
                startTimeout(300);
                owner.requestRepaint(250);
                owner.repaint2();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Width is measured by measureContent on first use and then returned from the cache.
     */
    public final int getWidth4() {
        return getWidth5();
    }

    private int getWidth5() {
        if (width == -2) {
            measureContent();
        }
        return width;
    }

    public final int getHeight4() {
        return getPreferredHeight();
    }

    /**
     * Height is measured lazily; getHeight4 and getTextLength both return this value.
     */
    public final int getPreferredHeight() {
        if (height == -2) {
            measureContent();
        }
        return height;
    }

    /**
     * Text types 2, 3 and 16 go through processKey; the other types handle their few keys here and
     * return whether the key did something.
     */
    protected final boolean onKeyPressed(int keyCode) {
        if (this.type != 2 && this.type != 3 && this.type != 16) {
            if (this.type == 5) {
                boolean changed = false;
                int savedIndex = selectedItem;
                // -1 moves the choice focus up and -2 down, only within the choices; each move
                // restarts the marquee fields and a 1000 ms timeout and scrolls the row into view.
                if (keyCode == -1) {
                    if (selected.length > 1 && selectedItem > 0) {
                        selectedItem--;
                        step = 1;
                        scrollCursor = 0;
                        timeout = 1000;
                        updateDeadline();
                        updateScroll();
                        changed = true;
                    }
                } else if (keyCode == -2 && selected.length > 1
                        && selectedItem < selected.length - 1) {
                    selectedItem++;
                    step = 1;
                    scrollCursor = 0;
                    timeout = 1000;
                    updateDeadline();
                    updateScroll();
                    changed = true;
                }
                if (selectedItem != savedIndex) {
                    owner.refreshItem(this, false);
                }
                return changed;
            }
            if (this.type == 7) {
                // -5 fires the button's command through its handler, passing this item and the
                // owner.
                if (keyCode == -5 && actionHandler != null) {
                    actionHandler.onCommand(command, this, owner);
                    return true;
                }
                return false;
            }
            // A disabled tab bar ignores keys; otherwise -4 selects the next tab and -3 the
            // previous one, marking the side in scrollDirection, which onFocusChanged later
            // clears.
            if (this.type == 17) {
                boolean changed = false;
                if (disabled) {
                    return false;
                }
                switch (keyCode) {
                case -4:
                    if (selectedIndex < items.length - 1) {
                        selectedIndex++;
                        scrollDirection = 1;
                        startTimeout(800);
                        owner.updateItemWithLayout(this, true);
                        changed = true;
                    }
                    break;
                case -3:
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        scrollDirection = -1;
                        startTimeout(800);
                        owner.updateItemWithLayout(this, true);
                        changed = true;
                    }
                    break;
                default:
                    break;
                }
                return changed;
            }
            // On a character cell only -5 counts; it types this cell's character into the field
            // that opened the overlay.
            if (this.type == 19) {
                if (keyCode != -5) {
                    return false;
                }
                return confirmOption();
            }
            return false;
        }
        return processKey(keyCode, false);
    }

    /**
     * Repeated keys reach only text fields, where processKey treats them as long presses.
     */
    protected final boolean onKeyRepeated(int keyCode) {
        if (this.type != 2 && this.type != 3 && this.type != 16) {
            return false;
        }
        return processKey(keyCode, true);
    }

    /**
     * In icon mode a key may go to the native TextBox instead of multi-tap: with flag 268435456,
     * digits and keys -3 and -4 open it, '*' and '#' are swallowed, -8 and -7 clear all text, and
     * -1 or -2 in a multi-line field return false. Without the flag only digits open it.
     * Everything else goes to handleTextKey.
     */
    private boolean processKey(int keycode, boolean longPress) {
        boolean commit = false;
        if (inputMode == indexOfIcon) {
            if (hasFlag(268435456)) {
                if (this.type == 16 && (keycode == -1 || keycode == -2)) {
                    return false;
                }
                if (keycode == 42 || keycode == 35) {
                    return true;
                }
                if (keycode == -8 || keycode == -7) {
                    setText("");
                    owner.refreshMenu(true);
                    return true;
                }
                commit = keycode >= 48 && keycode <= 57 || keycode == -3
                        || keycode == -4;
            } else {
                commit = keycode >= 48 && keycode <= 57;
            }
        }
        if (commit) {
            openTextBox();
            return true;
        }
        return handleTextKey(keycode, longPress);
    }

    /**
     * A multiple choice group (choiceType 2) offers edit while nothing is selected and delete once
     * something is; other choice groups offer view. handleCommand treats all three alike.
     */
    protected final Command[] getCommands() {
        if (this.type == 5) {
            if (choiceType == 2) {
                if (getSelectedChoice() < 0) {
                    return new Command[] { ItemScreen.editCommand };
                }
                return new Command[] { ItemScreen.deleteCommand };
            }
            return new Command[] { ItemScreen.viewCommand };
        }
        return null;
    }

    /**
     * Offers the delete command only when there is text and the caret is past its start; with flag
     * 268435456 it is offered even at position 0, because -8 and -7 then clear the whole text.
     * Flag 33554432 on types 2 and 16 offers nothing. handleTextKey rebuilds the menu when this
     * answer may change.
     */
    protected final Command getCommand() {
        if (this.type != 2 && this.type != 16) {
            if (this.type == 3 && getTextValue().length() > 0) {
                if (cursorRow == 0 && cursorCol == 0) {
                    return null;
                }
                return ItemScreen.deleteCommand;
            }
        } else if (getTextValue().length() > 0 && !hasFlag(33554432)) {
            if (cursorRow == 0 && cursorCol == 0 && !hasFlag(268435456)) {
                return null;
            }
            return ItemScreen.deleteCommand;
        }
        return null;
    }

    protected final void onDeactivate() {
    }

    /**
     * A list row with options expands them and is measured again; text fields are only repainted.
     * In both cases the item is then scrolled into view if it is the focused item of the current
     * screen.
     */
    protected final void onShow() {
        if (hasOptions && options != null) {
            switch (this.type) {
            case 9:
                focusOptionsShown = true;
                measureContent();
                owner.refreshItem(this, false);
                break;
            default:
                break;
            }
        } else if (this.type == 16 || this.type == 3 || this.type == 4
                || this.type == 2) {
            owner.refreshItem(this, true);
        }
        updateScroll();
    }

    /**
     * True while the owner is the screen on the canvas and this item has its focus.
     */
    private boolean isShown() {
        return owner != null && ScreenManager.getCurrent() == owner && owner.getFocusedItem() == this;
    }

    private void updateScroll() {
        if (!isShown()) {
            return;
        }
        switch (this.type) {
        case 5:
            int rowHeight = getChoiceLineHeight(1);
            int yPos = 2
                    + (!EmailUtils.isEmpty(title) ? titleFont.getHeight()
                            * titleLines.length + 2 : 0) + selectedItem
                    * (rowHeight + 2);
            owner.ensureVisible(fixedHeight + yPos - 2, fixedHeight + yPos
                    + rowHeight + 2);
            return;
        default:
            if (enabled) {
                owner.markDirty();
                owner.scrollToItem(this);
            }
            return;
        }
    }

    /**
     * Edit, delete and view on a choice group all act on the focused row: a multiple choice (type
     * 2) toggles it, others select it alone and change nothing if it is already selected. Returns
     * true whenever one of those arrived.
     */
    protected final boolean handleCommand(Command command) {
        boolean refresh = false;
        if (this.type == 5) {
            boolean modified = false;
            if (command == ItemScreen.editCommand
                    || command == ItemScreen.deleteCommand
                    || command == ItemScreen.viewCommand) {
                if (choiceType == 2) {
                    selected[selectedItem] = !selected[selectedItem];
                    modified = true;
                } else if (!selected[selectedItem]) {
                    for (int i = 0; i < selected.length; i++) {
                        selected[i] = false;
                    }
                    selected[selectedItem] = true;
                    modified = true;
                }
                if (modified) {
                    owner.updateItem(this, true, true);
                }
                refresh = true;
            }
        } else if (this.type != 2 && this.type != 3 && this.type != 16) {
            if (this.type == 19) {
                if (command == ItemScreen.okCommand) {
                    refresh = confirmOption();
                } else if (command == ItemScreen.defaultPopupCommand) {
                    ItemScreen.hideOverlay();
                }
            }
        } else if (command == ItemScreen.editCommand) {
            // The edit command on a text field opens overlay 3, passing whether the field is
            // multi-line; handleTextKey opens overlays 0 and 2 in the same way.
            ItemScreen.showOverlay(owner, this, 3, this.type == 16);
            refresh = true;
        }
        return refresh;
    }

    /**
     * Called for the shared TextBox's ok and cancel: ok copies the text back, the owner screen is
     * shown again either way, and on ok the editor's caret position is mapped back to this field's
     * cursor.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (editor != null) {
            if (this.type != 2 && this.type != 3 && this.type != 4) {
                if (this.type == 16 && command == ItemScreen.okCommand) {
                    setText(editor.getString());
                }
            } else if (command == ItemScreen.okCommand) {
                String val = editor.getString();
                // A value longer than the field's limit keeps its first maxLength characters, for
                // example 50 of 60.
                if (val.length() > maxLength) {
                    val = val.substring(0, maxLength);
                }
                setText(val);
                owner.refreshMenu(true);
            }

            AbstractMidletApp.instance.resetIdle();
            AbstractMidletApp.instance.showScreen(owner);

            int position;
            if (command == ItemScreen.okCommand
                    && (position = editor.getCaretPosition()) >= 0) {
                // Finds the row that starts at or before the caret and whose next row starts after
                // it; the last row takes any offset at or past its start. With lineStarts [0, 6]
                // and caret 8 this gives row 1, column 2.
                if (this.type == 16) {
                    for (int row = 0; lineStarts != null
                            && row < lineStarts.size(); row++) {
                        int start = ((Integer) lineStarts.elementAt(row))
                                .intValue();
                        if (start <= position) {
                            if (row + 1 >= lineStarts.size()) {
                                cursorCol = position - start;
                                cursorRow = row;
                                return;
                            }
                            int next = ((Integer) lineStarts.elementAt(row + 1))
                                    .intValue();
                            if (next > position) {
                                cursorCol = position - start;
                                cursorRow = row;
                                return;
                            }
                        }
                    }
                    return;
                }
                // Single-line fields of type 2 take the caret as their column and recompute
                // cursorX from the text before it.
                if (this.type == 2 && text != null && position <= text.length()) {
                    cursorX = (text.length() == 0 ? 0 : textFont
                            .stringWidth(text.toString().substring(0, position))) + 3;
                    cursorCol = position;
                }
            }
        }
    }

    /**
     * Builds a non-focusable label piece drawn with the given colour and font.
     */
    public static LabelItem newTextPiece(ItemScreen owner, String text,
            boolean isMenu, boolean bold, int color, Font font) {
        LabelItem p = createPiece(owner, text, false, bold);
        p.textColor = color;
        p.font = font;
        return p;
    }

    public final int getTextLength() {
        return getPreferredHeight();
    }

    public static LabelItem createPiece(ItemScreen owner, String text,
            boolean focusable, boolean bold) {
        return new LabelItem(text, focusable, bold);
    }

    public static LabelItem newStyledPiece(ItemScreen owner, String text,
            boolean isMenu, boolean bold, int color, boolean strong,
            boolean spaced) {
        return createStyledPiece(owner, text, isMenu, bold, color, strong,
                false, false);
    }

    /**
     * The piece is created as type 0, which gives it the default font and no underline in
     * createTypedPiece; the underline argument is then applied on top.
     */
    private static LabelItem createStyledPiece(ItemScreen owner, String text,
            boolean isMenu, boolean bold, int color, boolean strong,
            boolean spaced, boolean underline) {
        LabelItem piece = createTypedPiece(owner, text, 0, isMenu, bold,
                color, strong, spaced);
        piece.underline = underline;
        return piece;
    }

    public static LabelItem newTypedPiece(ItemScreen owner, String text,
            int pieceType, boolean isMenu, boolean bold, int color,
            boolean strong, boolean spaced, boolean underline) {
        LabelItem piece = createTypedPiece(owner, text, 0, true, false, 255,
                false, false);
        piece.underline = true;
        return piece;
    }

    /**
     * A colour of -1 keeps LabelItem's default, except that link types 10, 11 and 12 then use
     * colorSlot32 and type 21 always does. spaced reserves 19 pixels of left padding, the same 19
     * appendPiecesFull adds to piece widths. Any other type becomes plain type 0 without
     * underline.
     */
    public static LabelItem createTypedPiece(ItemScreen owner, String text,
            int pieceType, boolean isMenu, boolean bold, int color,
            boolean strong, boolean spaced) {
        LabelItem piece = createPiece(owner, text, isMenu, bold);
        if (color >= 0) {
            piece.textColor = color;
        }
        if (spaced) {
            piece.leftPadding = 19;
        }
        piece.underline = true;
        switch (pieceType) {
        case 10:
            piece.type = 10;
            if (color < 0) {
                piece.textColor = ItemScreen.colorSlot32;
            }
            break;
        case 11:
            piece.type = 11;
            if (color < 0) {
                piece.textColor = ItemScreen.colorSlot32;
            }
            break;
        case 12:
            piece.type = 12;
            if (color < 0) {
                piece.textColor = ItemScreen.colorSlot32;
            }
            break;
        case 21:
            piece.type = 21;
            piece.textColor = ItemScreen.colorSlot32;
            break;
        default:
            piece.type = 0;
            piece.underline = false;
            break;
        }
        piece.font = fontForType(pieceType);
        if (strong) {
            int style = piece.font.getStyle() | Font.STYLE_BOLD;
            piece.font = Font.getFont(piece.font.getFace(), style, piece.font
                    .getSize());
        }
        return piece;
    }

    /**
     * Types 10, 11, 12 and 21 use plainFont; every other type uses defaultFont.
     */
    private static Font fontForType(int type) {
        Font font;
        switch (type) {
        case 10:
            font = ItemScreen.plainFont;
            break;
        case 11:
            font = ItemScreen.plainFont;
            break;
        case 12:
            font = ItemScreen.plainFont;
            break;
        case 21:
            font = ItemScreen.plainFont;
            break;
        default:
            font = ItemScreen.defaultFont;
            break;
        }
        return font;
    }

    /**
     * Builds the label in the owner's current screen mode.
     */
    public static FormItem newLabel(ItemScreen owner, String text) {
        return newLabelInMode(owner, text, owner.getScreenMode());
    }

    /**
     * Non-focusable one-line label (type 1); mode 2 uses the default font and every other mode the
     * small font.
     */
    public static FormItem newLabelInMode(ItemScreen owner, String text,
            int displayMode) {
        FormItem item = new FormItem(owner);
        item.enabled = false;
        item.expandable = true;
        item.focusable = false;
        item.setTextInternal(text);
        item.textFont = displayMode == 2 ? ItemScreen.defaultFont
                : ItemScreen.smallFont;
        item.type = 1;
        item.timed = false;
        item.layoutMode = displayMode;
        return item;
    }

    /**
     * Multi-line field (type 16) showing 5 rows. setText runs while type is still 0, so it neither
     * lays out rows nor runs refreshCursor; that is why lineStarts, layoutLines and refreshCursor
     * follow here once type is 16.
     */
    public static FormItem newEditField(ItemScreen owner, String title,
            String text, int flags, int maxLength, int mode) {
        FormItem item = new FormItem(owner);
        item.focusable = true;
        item.enabled = true;
        item.expandable = true;
        item.title = title;
        item.maxLength = maxLength;
        item.setText(text);
        item.type = 16;
        item.startTimeout(700);
        owner.requestRepaint(250);
        item.inputMode = 1;
        item.pendingIndex = -1;
        // The flags may pick a starting mode, so they are applied after the default inputMode of
        // 1.
        item.setFlagsInternal(flags);

        item.visibleRows = 5;
        item.lineStarts = new Vector();
        item.layoutLines(0);
        item.topRow = 0;
        item.cursorCol = 0;
        item.refreshCursor();
        return item;
    }

    /**
     * Rebuilds lineStarts from row line onward. A row ends after a line break or when the next
     * character would not fit width pixels, the owner's inner width less 11. A guess of characters
     * per row from the width of 'w' is grown or cut until it fits. With flag 134217728 rows break
     * after a space, comma or semicolon and the caret's absolute offset is restored afterwards;
     * otherwise the cursor is clamped into its row.
     */
    private synchronized void layoutLines(int line) {
        int charWidth = textFont.charWidth('w');
        int width = owner.getInnerWidth() - 6 - 5;
        // id is the guessed number of characters per row: 100 pixels at 8 pixels per 'w' gives 12.
        // The local width here shadows the field of the same name.
        int id = width / charWidth;
        String rest = this.text.toString();
        int l2 = 0;
        int absoluteCursor = -1;
        // Word wrap can move row starts, so with flag 134217728 the caret's absolute offset is
        // saved before rebuilding.
        if (hasFlag(134217728) && cursorRow < lineStarts.size()) {
            absoluteCursor = ((Integer) lineStarts.elementAt(cursorRow))
                    .intValue() + this.cursorCol;
        }

        if (line > 0 && line < lineStarts.size()) {
            if (hasFlag(134217728) && --line < 0) {
                line = 0;
            }
            l2 = ((Integer) lineStarts.elementAt(line)).intValue();
            lineStarts.setSize(line);
            rest = rest.substring(l2);
        } else {
            lineStarts = new Vector();
        }
        // Each pass records the current offset l2 as a row start and takes one row off the front
        // of rest.
        while (!EmailUtils.isEmpty(rest)) {
            lineStarts.addElement(new Integer(l2));
            int nextLine = -1;
            if (rest.length() > 0) {
                nextLine = rest.indexOf("\n");
            }
            String str;
            // A line break ends the row and stays in it, so the next row starts right after it:
            // "hello\nworld" gives starts [0, 6].
            if (nextLine > -1) {
                str = rest.substring(0, nextLine + 1);
                rest = rest.substring(nextLine + 1);
            } else if (id < rest.length()) {
                str = rest.substring(0, id);
                rest = rest.substring(id);
            } else {
                str = rest;
                rest = "";
            }
            int strWidth = textFont.stringWidth(str);
            // Row too narrow: append characters while the next one still fits, taking the free
            // width divided by charWidth at a time when more than 15 pixels are free, else one; a
            // step that would use all of rest falls back to 1.
            if (strWidth < width && nextLine < 0) {
                while (!EmailUtils.isEmpty(rest)
                        && strWidth + textFont.charWidth(rest.charAt(0)) < width) {
                    int n = 1;
                    if (width - strWidth > 15) {
                        n = (width - strWidth) / charWidth;
                        if (n >= rest.length()) {
                            n = 1;
                        }
                    }
                    str = (new StringBuffer()).append(str).append(
                            rest.substring(0, n)).toString();
                    strWidth = textFont.stringWidth(str);
                    if (rest.length() > 1) {
                        rest = rest.substring(n);
                    } else {
                        rest = "";
                    }
                }
            } else if (strWidth > width) {
                // Row too wide: move characters back to the front of rest, several at a time while
                // more than 15 pixels over, until the row fits.
                for (; strWidth > width; strWidth = textFont.stringWidth(str)) {
                    int len = str.length();
                    int n = 1;
                    if (strWidth - width > 15) {
                        n = (strWidth - width) / charWidth;
                        if (len - n >= str.length()) {
                            n = 1;
                        }
                    }
                    rest = (new StringBuffer()).append(
                            str.substring(len - n)).append(rest).toString();
                    str = str.substring(0, len - n);
                }
            }
            // With word wrap, a row cut inside a word moves the end of that word on: "hello wo"
            // followed by "rld" becomes "hello " and "world". A row with no space, comma or
            // semicolon stays cut where it was.
            if (hasFlag(134217728) && nextLine < 0 && str.length() > 0) {
                char c1 = str.charAt(str.length() - 1);
                if (rest.length() > 0) {
                    char c2 = rest.charAt(0);
                    if (c1 != ' ' && c1 != ',' && c1 != ';' && c2 != ' ') {
                        String str1 = str.substring(0);
                        int sep1 = str1.lastIndexOf(32);
                        if (sep1 == -1) {
                            sep1 = str1.lastIndexOf(44);
                        }
                        if (sep1 == -1) {
                            sep1 = str1.lastIndexOf(59);
                        }
                        if (sep1 > -1 && sep1 + 1 < str1.length()) {
                            str = str1.substring(0, sep1 + 1);
                            rest = (new StringBuffer()).append(
                                    str1.substring(sep1 + 1)).append(rest)
                                    .toString();
                        }
                    }
                }
            }
            int len = str.length();
            // Offsets advance by the row length, or by 1 for an empty row, so the loop always
            // moves forward.
            l2 += len > 0 ? len : 1;
        }
        // Text that is empty, or that ends with a line break, gets one more row start at its end,
        // giving the caret an empty row to sit on: "ab\n" yields [0, 3].
        if (lineStarts.size() == 0
                || this.text.toString().charAt(this.text.toString().length() - 1) == '\n') {
            lineStarts.addElement(new Integer(l2));
        }
        // Word wrap: the caret goes to the last row starting at or before the saved offset, with
        // the remainder as its column; starts [0, 6] and offset 8 give row 1, column 2.
        if (hasFlag(134217728)) {
            int l4 = 0;
            int l3 = lineStarts.size();
            int row;
            int l1;
            for (row = 0; row < l3
                    && (l1 = ((Integer) lineStarts.elementAt(row)).intValue()) <= absoluteCursor; row++) {
                l4 = l1;
            }
            if (--row < 0) {
                row = 0;
            }
            cursorRow = row;
            cursorCol = absoluteCursor - l4;
            if (cursorCol < 0) {
                cursorCol = 0;
            }
        } else {
            // Without word wrap a cursor row past the last row moves to the last row, taking that
            // row's end as column when the column was 0, and the column is then capped at the
            // row's length.
            if (cursorRow >= lineStarts.size()) {
                cursorRow = lineStarts.size() - 1;
                if (cursorCol == 0) {
                    cursorCol = this.text.length()
                            - ((Integer) lineStarts.elementAt(cursorRow)).intValue();
                    if (cursorCol < 0) {
                        cursorCol = 0;
                    }
                }
            }
            int r0 = ((Integer) lineStarts.elementAt(cursorRow)).intValue();
            int r1 = this.text.length();
            if (cursorRow + 1 < lineStarts.size()) {
                r1 = ((Integer) lineStarts.elementAt(cursorRow + 1)).intValue();
            }
            int lc = r1 - r0;
            if (cursorCol >= lc) {
                cursorCol = lc;
            }
        }

        // With empty text or the caret at the very start, advanceMode(true) restores the default
        // mode, unless the user picked one with '#'.
        if ((this.text.length() <= 0 || cursorRow == 0 && cursorCol == 0)
                && !explicitMode) {
            advanceMode(true);
        }
    }

    /**
     * Only acts when there is text: caret to row 0, column 0, view to the top and cursorX back to
     * the 3-pixel inset.
     */
    public final void moveCursorHome() {
        if (text.length() > 0) {
            cursorRow = 0;
            cursorCol = 0;
            topRow = 0;
            cursorX = 3;
        }
    }

    /**
     * Caret after the last character of the last row, with that row as the bottom visible one: 8
     * rows and visibleRows 5 give topRow 3.
     */
    public final void moveCursorEnd() {
        if (text.length() > 0) {
            cursorRow = lineStarts.size() - 1;
            int r0 = ((Integer) lineStarts.elementAt(cursorRow)).intValue();
            cursorCol = text.length() - r0;
            topRow = cursorRow - (visibleRows - 1);
            if (topRow < 0) {
                topRow = 0;
            }
        } else if (text.length() == 0) {
            cursorCol = 0;
            cursorRow = 0;
        }
    }

    /**
     * Single-line field (type 2) with its title above the box; editable only decides whether it
     * can take focus.
     */
    public static FormItem newTitledField(ItemScreen owner, String title,
            String text, boolean editable) {
        FormItem item = new FormItem(owner);
        item.focusable = editable;
        item.enabled = true;
        item.expandable = true;
        item.title = title;
        item.setText(text);
        item.type = 2;
        item.startTimeout(700);
        owner.requestRepaint(250);
        item.inputMode = 1;
        item.pendingIndex = -1;
        item.refreshCursor();
        return item;
    }

    /**
     * setText runs again after setMaxLength, because the call inside newTitledField already cut
     * the text to the default limit of 50.
     */
    public static FormItem newFlaggedField(ItemScreen owner, String title,
            String text, int flags, int maxLength) {
        FormItem item = newTitledField(owner, title, text, true);
        item.setFlagsInternal(flags);
        item.setMaxLength(maxLength);
        item.setText(text);
        item.refreshCursor();
        return item;
    }

    /**
     * Digits-only field built like newFlaggedField with a limit of 5 characters.
     */
    public static FormItem newShortField(ItemScreen owner, String title,
            String text, int flags, int maxLength) {
        FormItem item = newFlaggedField(owner, title, text, flags, 5);
        item.numericOnly = true;
        return item;
    }

    /**
     * Flag 131072 makes setFlagsInternal and advanceMode hold mode 3, so digit keys type digits;
     * numericOnly also keeps digits and '*' from opening the numeric or punctuation overlays.
     */
    public static FormItem newNumericField(ItemScreen owner, String title,
            String text, int maxLength) {
        FormItem item = newTitledField(owner, title, text, true);
        item.setFlagsInternal(131072);
        item.setMaxLength(maxLength);
        item.setText(text);
        item.numericOnly = true;
        item.refreshCursor();
        return item;
    }

    /**
     * Turns an existing field into a digits-only one, as newNumericField builds it.
     */
    public final void setNumeric() {
        setFlagsInternal(flags | 131072);
        numericOnly = true;
        refreshCursor();
    }

    /**
     * Line field whose hint text is drawn after the title in a small font when the field has no
     * icon.
     */
    public static FormItem newHintedField(ItemScreen owner, String title,
            String hintText, String text, int flags, int maxLength) {
        FormItem item = newLineField(owner, title, text, flags, maxLength, true);
        item.hintText = hintText;
        return item;
    }

    /**
     * Single-line field drawn by paintInput (type 3): title with an optional icon or hint on the
     * first line, the box below.
     */
    public static FormItem newLineField(ItemScreen owner, String title,
            String text, int flags, int maxLength, boolean editable) {
        FormItem item = newTitledField(owner, title, text, editable);
        item.type = 3;
        item.setFlagsInternal(flags);
        // 0x80000 is flag 524288: it marks the field masked, but an empty field starts with that
        // bit cleared, which also stamps lastEditTime through setFlag.
        if ((flags & 0x80000) == 524288) {
            item.masked = true;
            if (EmailUtils.isEmpty(text)) {
                item.setFlag(524288, false);
            }
        }
        item.setMaxLength(maxLength);
        item.setText(text);
        item.enabled = true;
        item.minWidth = 0;
        item.refreshCursor();
        return item;
    }

    /**
     * List rows return their first column, other types their text; null only when that buffer was
     * never set.
     */
    public final String getTextValue() {
        StringBuffer buffer = this.type == 9 ? texts[0] : text;
        if (buffer == null) {
            return null;
        }
        return buffer.toString();
    }

    private void commitEdit() {
        openTextBox();
    }

    /**
     * Flags 2097152 or 4194304 start in mode 0, flag 131072 alone in mode 3; with none of these
     * the current mode is kept.
     */
    private void setFlagsInternal(int newFlags) {
        flags = newFlags;
        if (!hasFlag(2097152) && !hasFlag(4194304)) {
            if (hasFlag(131072)) {
                inputMode = 3;
            }
            return;
        }
        inputMode = 0;
    }

    /**
     * Values outside 1 to 999 become 999, so setMaxLength(0) allows 999 characters.
     */
    private int setMaxLength(int newMax) {
        if (newMax > 0 && newMax <= 999) {
            maxLength = newMax;
        } else {
            maxLength = 999;
        }
        return maxLength;
    }

    /**
     * Null becomes empty text. List rows (type 9) replace their first column and drop its fitted
     * copy; other types replace text and drop the fitted label text.
     */
    private void setTextInternal(String text) {
        if (this.type != 9) {
            if (text == null) {
                this.text = new StringBuffer();
            } else {
                this.text = new StringBuffer(text);
            }
            wrappedText = null;
            return;
        }
        if (text == null) {
            texts[0] = new StringBuffer();
        } else {
            texts[0] = new StringBuffer(text);
        }
        if (wrappedTexts != null) {
            wrappedTexts[0] = null;
        }
    }

    /**
     * t must not be null. Text longer than maxLength is cut to it, the caret goes to the end, and
     * a multi-line field is laid out again with the view scrolled to its last row.
     */
    public final void setText(String t) {
        if (t.length() > maxLength) {
            text = new StringBuffer(t.substring(0, maxLength));
        } else {
            setTextInternal(t);
        }
        // refreshCursor may switch to icon mode when the new text holds characters above U+024F,
        // or leave it when it no longer does.
        refreshCursor();
        cursorX = (text.length() == 0 ? 0 : textFont.stringWidth(text
                .toString())) + 3;
        cursorCol = text.length();
        if (this.type == 16) {
            layoutLines(0);
            moveCursorEnd();
        }
        try {
            owner.refreshItem(this, true);
        } catch (Exception e) {
            // a failed repaint is not fatal here
        }
    }

    /**
     * images must hold at least two icon ids, the unselected and selected marks, since
     * getChoiceWidth and paintChoice read elements 0 and 1. Title and choices are wrapped once,
     * here.
     */
    public static FormItem newChoiceGroup(ItemScreen owner, String title,
            int choiceType, String[] list, int[] images) {
        if (list == null) {
            throw new IllegalArgumentException(
                    "Illegal to create empty ChoiceGroup");
        }
        FormItem item = new FormItem(owner);
        item.focusable = true;
        item.enabled = true;
        item.expandable = true;
        item.title = title;
        item.choiceType = choiceType;
        item.choices = list;
        item.choiceImages = images;
        item.selected = new boolean[list.length];
        item.type = 5;
        // Title lines get the screen width without scroll bar less 6; choice lines also lose the
        // icon width and 4 pixels, see getChoiceWidth.
        int width = item.owner.getWidthNoScroll();
        width -= 6;
        String[] strs = ImageCropper.wrapText(item.title, item.textFont, width);
        item.titleLines = new String[strs.length];
        for (int i = 0; i < strs.length; i++) {
            item.titleLines[i] = new String(strs[i]);
        }
        int choiceWidth = item.getChoiceWidth();
        item.choiceLines = new String[list.length][];
        for (int i = 0; i < list.length; i++) {
            item.choiceLines[i] = ImageCropper.wrapText(list[i],
                    item.textFont, choiceWidth);
        }
        return item;
    }

    /**
     * First selected index, or -1 when nothing is selected.
     */
    public final int getSelectedChoice() {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isChoiceSelected(int i) {
        return selected[i];
    }

    /**
     * selections must have at least as many entries as there are choices.
     */
    public final void setSelections(boolean[] selections) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = selections[i];
        }
    }

    public final void setCentered(short align) {
        this.alignFlags = 1;
    }

    /**
     * An index in range sets that choice to value and moves focus to it; an index out of range
     * selects choice 0, but only when nothing is selected yet.
     */
    public final void setSelected(int choiceID, boolean value) {
        if (choiceID >= 0 && choiceID < this.selected.length) {
            this.selected[choiceID] = value;
            selectedItem = choiceID;
        } else if (getSelectedChoice() < 0) {
            this.selected[0] = true;
            selectedItem = 0;
        }
    }

    /**
     * Created with no owner, so setOwner must run before it is measured, since measureContent
     * reads owner. It is left-aligned, single-frame, and draws its text in the highlight colour
     * beside the icon.
     */
    public static FormItem newIconItem(ItemScreen owner, int imageID,
            String text, int width, int color, boolean bold) {
        FormItem item = new FormItem(null);
        item.focusable = false;
        item.enabled = false;
        item.expandable = false;
        item.imageId = imageID;
        item.setTextInternal(text);
        item.type = 6;
        item.locked = true;
        item.fixedWidth = 13;
        item.fixedHeight = 2;
        item.imageScale = 1;
        item.repeatPos = 0;
        item.alignX = 4;
        item.alignment = 4;
        item.marginX = 0;
        item.highlighted = true;
        return item;
    }

    /**
     * Non-focusable centred image item (type 6), enabled only when primary is true.
     */
    public static FormItem newImageItem(ItemScreen owner, int imageID,
            String text, boolean primary) {
        FormItem item = new FormItem(owner);
        item.focusable = false;
        item.enabled = primary;
        item.expandable = true;
        item.imageId = imageID;
        item.setTextInternal(text);
        item.type = 6;
        item.alignX = 1;
        item.alignment = 1;
        return item;
    }

    /**
     * The image comes from imageSource instead of an icon id: measureContent loads it with
     * EmailUtils.loadImage and paintFieldFrame draws it with drawScaledImage at the owner's inner
     * width.
     */
    public static FormItem newSourceImageItem(ItemScreen owner,
            String imageSource, String text, boolean defaultSize,
            boolean allowWrap, boolean primary, boolean locked) {
        FormItem item = newImageItem(owner, -2, text, true);
        item.imageScale = 1;
        item.repeatPos = 0;
        item.expandable = true;
        item.focusable = false;
        item.alignment = 1;
        item.imageSource = imageSource;
        item.defaultSize = false;
        return item;
    }

    /**
     * paintFieldFrame draws focusedImageID instead of imageID while the item is focused.
     */
    public static FormItem newFocusImageItem(ItemScreen owner, int imageID,
            int focusedImageID, boolean primary) {
        FormItem item = new FormItem(owner);
        item.focusable = true;
        item.enabled = true;
        item.expandable = true;
        item.imageId = imageID;
        item.focusedImageId = focusedImageID;
        item.setTextInternal("");
        item.type = 6;
        item.alignX = 1;
        item.alignment = 1;
        return item;
    }

    public final void setHorizontalAlign(int align) {
        setAlign(align, 0);
    }

    /**
     * Sets both the text anchor and the image alignment; offsetX shifts left- or right-aligned
     * images.
     */
    public final void setAlign(int newAlign, int newOffset) {
        alignX = newAlign;
        alignment = newAlign;
        offsetX = newOffset;
    }

    /**
     * frames is the number of frames laid side by side in the image; one is drawn at a time and
     * onFocusChanged steps through them, with the timeout started only when there is more than
     * one.
     */
    public static FormItem newAnimation(ItemScreen owner, int imageID,
            int frames, int frameWidth, int frameHeight, int timeout,
            boolean defaultSize, String descr, int spacing, boolean bold) {
        FormItem item = newImageItem(owner, imageID, null, true);
        if (frames > 1) {
            item.startTimeout(timeout);
        }
        item.imageScale = frames < 1 ? 1 : frames;
        item.repeatStart = 0;
        item.repeatEnd = 0;
        item.enabled = false;
        item.locked = false;
        if (descr != null) {
            item.text = new StringBuffer(descr);
            item.extraWidth = 0;
            if (bold) {
                // Bold keeps the face and size of the current font and only adds the bold style.
                int style = item.textFont.getStyle() | Font.STYLE_BOLD;
                item.textFont = Font.getFont(item.textFont.getFace(), style,
                        item.textFont.getSize());
            }
        }
        return item;
    }

    /**
     * Focusable image with a caption (type 7); key -5 passes command to listener.
     */
    public static FormItem newImageButton(ItemScreen owner,
            ItemCommandHandler listener, Command command, int normalImageID,
            String descr, int maxWidth, boolean enabled) {
        FormItem button = new FormItem(owner);
        button.focusable = true;
        button.enabled = true;
        button.expandable = true;
        button.alignment = 1;
        button.imageId = normalImageID;
        button.text = new StringBuffer(descr);
        button.type = 7;
        button.command = command;
        button.actionHandler = listener;
        button.imageScale = 1;
        button.repeatPos = 0;
        return button;
    }

    /**
     * Gauge (type 8) starting at 0; descr is split into lines fitted to the owner's width, the
     * first becoming topLabel and the second bottomLabel.
     */
    public static FormItem newGauge(ItemScreen owner, short scrollMode,
            String descr) {
        FormItem item = new FormItem(owner);
        item.focusable = false;
        item.enabled = false;
        item.expandable = true;
        item.gaugeHidden = false;
        item.type = 8;
        item.minWidth = 1;
        item.gaugeValue = 0;
        BaseItem[] pieces = splitPieces(owner, descr, false, false, -1,
                false, 0, false);
        if (pieces != null) {
            if (pieces.length > 0) {
                item.topLabel = ((LabelItem) pieces[0]).text.toString();
            }
            if (pieces.length > 1) {
                item.bottomLabel = ((LabelItem) pieces[1]).text.toString();
            }
        }
        return item;
    }

    public final void setGaugeEnabled(boolean gaugeEnabled) {
        this.gaugeEnabled = gaugeEnabled;
    }

    public final void setGaugeHidden(boolean gaugeHidden) {
        this.gaugeHidden = gaugeHidden;
    }

    public final void setGaugeLabels(boolean gaugeLabelsShown) {
        this.gaugeLabelsShown = true;
    }

    /**
     * While gaugeEnabled is set the value stays as it is and only the labels change. Values are
     * clamped, so -5 shows 0 and 150 shows 100. A null descr keeps the current labels.
     */
    public final void setProgress(short gaugeValue, String descr) {
        if (!gaugeEnabled) {
            this.gaugeValue = gaugeValue;
            if (this.gaugeValue < 0) {
                this.gaugeValue = 0;
            }
            if (this.gaugeValue > 100) {
                this.gaugeValue = 100;
            }
        }
        BaseItem[] pieces;
        if (descr != null
                && (pieces = splitPieces(owner, descr, false, false, -1, false,
                        0, false)) != null) {
            if (pieces.length > 0) {
                topLabel = ((LabelItem) pieces[0]).text.toString();
            } else {
                topLabel = null;
            }
            if (pieces.length > 1) {
                bottomLabel = ((LabelItem) pieces[1]).text.toString();
            } else {
                bottomLabel = null;
            }
        }
        owner.refreshItem(this, false);
    }

    /**
     * One-part scrolling list row without an image.
     */
    public static FormItem newListItem(ItemScreen owner, String descr) {
        return newList(owner, new String[] { descr }, new int[] { -1 },
                new int[] { 0 }, true, true, (short) 4);
    }

    public static FormItem newColoredListItem(ItemScreen owner, int color,
            String descr) {
        FormItem item = newList(owner, new String[] { descr },
                new int[] { -1 }, new int[] { 0 }, true, true, (short) 4);
        item.normalColor = color;
        return item;
    }

    /**
     * normalColor is the text colour while the row is not focused.
     */
    public static FormItem newColoredList(ItemScreen owner, String[] list,
            int[] images, int[] types, boolean locked, boolean selectable,
            short align, int color) {
        FormItem item = newList(owner, list, images, types, false, false,
                (short) 4);
        item.normalColor = color;
        return item;
    }

    /**
     * percents gives one width share for each type-3 part, in order.
     */
    public static FormItem newPercentList(ItemScreen owner, String[] list,
            int[] images, int[] types, boolean b1, boolean b2, short align,
            int[] percents) {
        FormItem item = newList(owner, list, images, types, false, false,
                (short) 4);
        item.percents = percents;
        return item;
    }

    /**
     * List row (type 9) whose parts are described by types. images must not be null, since imageId
     * reads images[0]. Image sizes are read once here. A row whose first text is "-" is not
     * focusable, which measureContent and paintFull turn into a thin line.
     */
    public static FormItem newList(ItemScreen owner, String[] list,
            int[] images, int[] types, boolean scrolling, boolean selectable,
            short align) {
        FormItem item = new FormItem(owner);
        item.focusable = true;
        item.enabled = true;
        item.expandable = true;
        item.type = 9;
        item.texts = new StringBuffer[list.length];
        item.wrappedTexts = null;
        for (int i = 0; i < item.texts.length; i++) {
            item.texts[i] = new StringBuffer(list[i]);
        }
        item.imageIds = images;
        if (images != null) {
            item.imageWidths = new int[images.length];
            item.imageHeights = new int[images.length];
            for (int i = 0; i < images.length; i++) {
                // -1 means no image; its size counts as 0 and paintFull skips it.
                if (images[i] != -1) {
                    Image image = EmailUtils.getIcon(images[i]);
                    item.imageWidths[i] = image.getWidth();
                    item.imageHeights[i] = image.getHeight();
                } else {
                    item.imageWidths[i] = 0;
                    item.imageHeights[i] = 0;
                }
            }
        }
        item.itemTypes = types;
        item.gap = 0;
        item.imageId = images[0];
        item.alignFlags = align;
        // Scrolling rows get a 200 ms timeout for the marquee from the start.
        if (scrolling) {
            item.scrolling = scrolling;
            item.timed = true;
            item.timeout = 200;
            item.updateDeadline();
        }
        if (item.texts[0].toString().equals("-")) {
            item.focusable = false;
        }
        return item;
    }

    /**
     * Width left for the row's text: the inner width less 4, less each image part's width plus 2.
     * An inner width of 176 with one 16-pixel image leaves 154.
     */
    private int getAvailableWidth() {
        int dispWidth = owner.getInnerWidth();
        if (itemTypes.length == 1) {
            return dispWidth - 4;
        }
        int reservedWidths = 0;
        int imageIdx = 0;
        if (imageIds != null) {
            for (int i = 0; i < itemTypes.length; i++) {
                if (itemTypes[i] == 2 && imageIds[imageIdx] != -1) {
                    reservedWidths += imageWidths[imageIdx];
                    reservedWidths += 2;
                    imageIdx++;
                }
            }
        }
        return dispWidth - 4 - reservedWidths;
    }

    public final void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
    }

    public final void setGap(int gap) {
        this.gap = 6;
    }

    /**
     * Empty item (type 18) with height padding and width Integer.MAX_VALUE; paint draws nothing
     * for it.
     */
    public static FormItem newSpacer(ItemScreen owner, int padding,
            boolean enabled) {
        FormItem item = new FormItem(owner);
        item.height = padding;
        item.width = Integer.MAX_VALUE;
        item.focusable = false;
        item.timed = false;
        item.type = 18;
        item.enabled = enabled;
        item.expandable = true;
        item.selectable = true;
        return item;
    }

    /**
     * Empty item (type 22) of fixed width and height 0; paint draws nothing for it.
     */
    public static FormItem newHorizontalGap(ItemScreen owner, int fixedWidth,
            boolean sameColumn) {
        FormItem item = new FormItem(owner);
        item.height = 0;
        item.width = fixedWidth;
        item.focusable = false;
        item.timed = false;
        item.expandable = false;
        item.type = 22;
        item.enabled = true;
        return item;
    }

    /**
     * Tab strip (type 17): each tab is the normal icon, or the selected icon for the current tab,
     * with its label inside.
     */
    public static FormItem newTabBar(ItemScreen owner, String[] list,
            int selectedImage, int normalImage) {
        FormItem item = new FormItem(owner);
        item.focusable = false;
        item.enabled = false;
        item.expandable = true;
        item.type = 17;
        item.items = list;
        item.selectedIconIndex = selectedImage;
        item.iconIndex = normalImage;
        item.timed = false;
        owner.requestRepaint(250);
        return item;
    }

    /**
     * Shows as many tabs as fit between the two arrow areas, scrolling so the selected one stays
     * in view, draws each arrow only when there are tabs that way, and draws a baseline either
     * side of the tabs.
     */
    private void paintArrows(Graphics g) {
        Image image = EmailUtils.getIcon(iconIndex);
        Image selectedImage = EmailUtils.getIcon(selectedIconIndex);
        int screenWidth = ScreenManager.getWidth3();
        int h = (selectedImage.getHeight() - 8) / 2;
        if (!disabled && selectedIndex > 0) {
            paintArrow(g, (short) -1, 0, h);
        }
        int arrowOffset = 4 + gapWidth;
        // Each arrow area is 4 pixels plus gapWidth, 10 pixels for both with gapWidth 1.
        int totalArrows = arrowOffset << 1;
        int availableWidth = screenWidth - totalArrows;
        int imageW = image.getWidth();
        int visibleIcons;
        // 176 pixels wide with 40-pixel tabs gives 166 / 40 = 4 visible tabs; with fewer tabs than
        // that the width shrinks to fit them exactly.
        if ((visibleIcons = availableWidth / imageW) > items.length) {
            visibleIcons = items.length;
            availableWidth = visibleIcons * imageW + totalArrows;
        }
        // Selecting the last visible slot but one or beyond shifts the window so the selected tab
        // becomes the last visible: 4 visible and selectedIndex 5 give scrollOffset 2.
        if (selectedIndex >= scrollOffset + visibleIcons - 1) {
            scrollOffset = (short) (selectedIndex - visibleIcons + 1);
            if (scrollOffset + visibleIcons > items.length) {
                scrollOffset--;
            }
            if (scrollOffset > items.length - 1) {
                scrollOffset = (short) (items.length - 1);
            }
        }
        // Selecting the first visible slot or before shifts the window so one tab stays visible to
        // its left, down to offset 0.
        if (selectedIndex <= scrollOffset) {
            scrollOffset = (short) (selectedIndex - 1);
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        if (!disabled && selectedIndex < items.length - 1) {
            paintArrow(g, (short) 1, arrowOffset + availableWidth, h);
        }
        // Tabs are centred in the space between the arrows, one pixel further right.
        int x = arrowOffset + (availableWidth - visibleIcons * imageW) / 2;
        x++;
        int offset = imageW / 2 - 1;
        int textY = (height - textFont.getHeight()) / 2 + 3;
        int y = selectedImage.getHeight() - 1;
        g.setFont(textFont);
        g.setColor(ItemScreen.colorSlot42);
        g.drawLine(0, y, x, y);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        for (int i = 0; i < visibleIcons; i++) {
            paintIcon(g, selectedIndex == scrollOffset + i ? selectedIconIndex
                    : iconIndex, x, 0, Graphics.LEFT | Graphics.TOP);
            x++;
            // Each label is clipped to its tab less markerWidth, and fitText shortens it with "."
            // when too long.
            g.setClip(x, 0, imageW - markerWidth, g.getClipHeight());
            g.drawString(ItemScreen.fitText(textFont, items[scrollOffset
                    + i], imageW - markerWidth, "."), x + offset - 1, textY,
                    Graphics.TOP | Graphics.HCENTER);
            x--;
            x += imageW;
            g.setClip(clipX, clipY, clipW, g.getClipHeight());
        }
        g.drawLine(x - 1, y, g.getClipWidth(), y);
    }

    /**
     * Filled triangle 4 pixels wide and 8 high, pointing left for -1 and right for 1, in
     * colorThumb when it matches the last move; the caller's colour is restored afterwards.
     */
    private void paintArrow(Graphics g, short direction, int xPos, int yPos) {
        int pointTopX = direction == -1 ? xPos : xPos + 4;
        int pointTopY = yPos + 4;
        int pointBottomX = direction == -1 ? xPos + 4 : xPos;
        int pointBottomY = yPos;
        int pointMiddleY = yPos + 8;
        int color = g.getColor();
        if (scrollDirection == direction) {
            g.setColor(ItemScreen.colorThumb);
        } else {
            g.setColor(ItemScreen.colorSlot49);
        }
        g.fillTriangle(pointTopX, pointTopY, pointBottomX, pointBottomY,
                pointBottomX, pointMiddleY);
        g.setColor(color);
    }

    public final short getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(short selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Inserts at the caret unless maxLength is reached. Multi-line fields use the absolute offset
     * from lineStarts, lay out again from the cursor row and step the cursor forward; single-line
     * fields advance cursorCol and recompute cursorX.
     */
    private void insertChar(char character) {
        if (text.length() >= maxLength) {
            return;
        }
        int offset = cursorCol;
        if (this.type == 16) {
            offset = ((Integer) lineStarts.elementAt(cursorRow)).intValue()
                    + cursorCol;
        }
        if (cursorCol == text.length()) {
            text.append(character);
        } else {
            text.insert(offset, character);
        }
        if (this.type == 16) {
            layoutLines(cursorRow);
            moveCursor(-4, false);
            return;
        }
        cursorCol++;
        cursorX = textFont.stringWidth(text.toString().substring(0, cursorCol)) + 3;
    }

    /**
     * Removes the character before the caret and returns false at column 0. scrollX goes back to 0
     * unless a suffix would overflow the field while the caret is beyond its width.
     */
    private boolean deleteChar() {
        if (cursorCol > 0) {
            cursorX = textFont.stringWidth(text.toString().substring(0,
                    --cursorCol)) + 3;
            text.deleteCharAt(cursorCol);
            int textWidth = text == null ? 0 : textFont.stringWidth(text
                    .toString());
            if (!EmailUtils.isEmpty(suffix)
                    && textWidth + textFont.stringWidth(suffix) + 3 > fieldWidth
                    && cursorX > fieldWidth) {
                scrollX = textFont.stringWidth(new StringBuffer().append(suffix)
                        .append(3).toString());
            } else {
                scrollX = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * At column 0 the caret wraps to the end of the text, scrolling towards the suffix when it
     * would overflow.
     */
    private void moveLeft() {
        if (cursorCol > 0) {
            cursorX = textFont.stringWidth(text.toString().substring(0,
                    --cursorCol)) + 3;
            return;
        }
        if (text != null) {
            cursorCol = text.length();
            int textWidth = text == null ? 0 : textFont.stringWidth(text
                    .toString());
            cursorX = textWidth + 3;
            if (!EmailUtils.isEmpty(suffix)
                    && textWidth + textFont.stringWidth(suffix) + 3 > fieldWidth
                    && cursorX > fieldWidth) {
                scrollX = textFont.stringWidth(new StringBuffer().append(suffix)
                        .append(3).toString());
            }
        }
    }

    /**
     * At the end of the text the caret wraps to column 0.
     */
    private void moveRight() {
        if (cursorCol < text.length()) {
            cursorCol++;
            cursorX = textFont.stringWidth(text.toString().substring(0,
                    cursorCol)) + 3;
            return;
        }
        cursorCol = 0;
        cursorX = 3;
    }

    /**
     * Picks the next input mode, or with back a default one, within what the flags allow: 4 or
     * 131072 hold mode 3, 262144 toggles 3 and 1, 2 cycles while skipping mode 0, and with none of
     * these forward cycles through all modes while back returns to 1, or 0 with flag 4194304.
     */
    private void advanceMode(boolean back) {
        if (!hasFlag(4) && !hasFlag(131072)) {
            if (hasFlag(262144)) {
                if (back || inputMode != 3) {
                    inputMode = 3;
                } else {
                    inputMode = 1;
                }
            } else if (hasFlag(2)) {
                if (!back) {
                    if (++inputMode == modeCount) {
                        inputMode = 1;
                    }
                    while (inputMode == 0 || inputMode == indexOfAbc) {
                        inputMode++;
                        if (inputMode == modeCount) {
                            inputMode = 1;
                        }
                    }
                } else {
                    inputMode = 1;
                }
            } else if (!back) {
                // With no flags and 5 modes, repeated '#' goes 1, 2, 3, 4, 0, 1.
                if (++inputMode == modeCount) {
                    inputMode = 0;
                }
                // Flags 1, 2 or 65536 skip mode 0 and the abc index while cycling.
                while ((hasFlag(1) || hasFlag(2) || hasFlag(65536))
                        && (inputMode == 0 || inputMode == indexOfAbc || inputMode == indexOfNumeric)) {
                    if (inputMode == indexOfNumeric) {
                        inputMode++;
                        if (inputMode == modeCount) {
                            inputMode = 0;
                        }
                        break;
                    }
                    inputMode++;
                    if (inputMode == modeCount) {
                        inputMode = 0;
                    }
                }
            } else if (hasFlag(4194304)) {
                inputMode = 0;
                explicitMode = false;
            } else if (hasFlag(1) || hasFlag(65536) || hasFlag(2)) {
                inputMode = 1;
            } else {
                inputMode = 1;
            }
        } else {
            inputMode = 3;
        }
        // Any pending return to upper case is dropped, and icon mode is skipped when any of flags
        // 1, 2, 4, 8, 65536, 131072 or 33554432 is set.
        pendingIndex = -1;
        if (inputMode == indexOfIcon
                && (hasFlag(1) || hasFlag(2) || hasFlag(4) || hasFlag(8)
                        || hasFlag(65536) || hasFlag(131072) || hasFlag(33554432))
                && ++inputMode == modeCount) {
            inputMode = 0;
        }
    }

    /**
     * Applies one key to a text field: digits (and '*' in numericOnly fields) do multi-tap entry,
     * other keys move, delete, change mode or open the native editor. Returns whether the key was
     * handled; each call records the key and its time, which multi-tap and the painters compare
     * against, and repaints the item.
     */
    private boolean handleTextKey(int keycode, boolean longPress) {
        boolean updated = false;
        long time = System.currentTimeMillis();
        // test1 and test2 keep the old length and column, compared at the end to decide whether
        // the command set may have changed.
        int test1 = text.length();
        int r0 = 0;
        int cursor0;
        int test2 = cursor0 = cursorCol;
        boolean same = false;

        typing = true;
        if (!numericOnly) {
            // In numeric mode without native numeric input, or on '*' when a punctuation table
            // exists, an overlay of character cells takes over; numericOnly fields skip both.
            if (inputMode == indexOfNumeric && keycode >= 48 && keycode <= 57
                    && !ItemScreen.isNumericModeNative()) {
                ItemScreen.showOverlay(owner, this, 2, this.type == 16);
                return true;
            }
            if (ItemScreen.punctuation != null && keycode == 42) {
                ItemScreen.showOverlay(owner, this, 0, this.type == 16);
                return true;
            }
        }
        if (keycode == 42 && numericOnly && inputMode == 3) {
            return false;
        }
        // Key -6 on a single-line field of type 3 is left unhandled.
        if (this.type == 3 && keycode != -8 && keycode == -6) {
            return false;
        }
        showLastChar = false;
        lastCharTime = -1L;

        // cursor0 becomes the caret's absolute offset into text for multi-line fields; for the
        // others it stays the column.
        if (this.type == 16) {
            cursor0 = (r0 = ((Integer) lineStarts.elementAt(cursorRow)).intValue())
                    + cursorCol;
        }
        // same is true when the previous key was a digit less than 1000 ms ago; arrow keys then
        // end the tap cycle instead of moving.
        if (lastKey - 48 >= 0 && lastKey - 48 < keyChars.length
                && isRecentKey(time, false)) {
            same = true;
        }
        char[] keyset;
        boolean handled;
        // getKeyChars returns a set only for digits and '*'; flag 33554432 blocks all typing.
        if ((keyset = getKeyChars(keycode - 48)) != null && !hasFlag(33554432)) {
            // The first key typed into a field with flag 524288 clears the old text before
            // anything is inserted.
            if (hasFlag(524288)) {
                setFlag(524288, false);
                cursorCol = 0;
                cursorX = 3;
                text.setLength(0);
            }
            int[] sets = null;

            // Mode 3 uses just the digit from slot 2; the abc mode, if present, hands over to the
            // native editor; other modes get slot 0, null, meaning the whole cycle.
            if (keycode != 42 && keycode != 35 || keycode == 42 && numericOnly) {
                if (inputMode == 3) {
                    sets = keyPositions[keycode - 48][2];
                } else {
                    if (inputMode == indexOfAbc) {
                        commitEdit();
                        return true;
                    }
                    sets = keyPositions[keycode - 48][0];
                }
            }

            // single-line fields never insert a line break
            if (this.type != 16) {
                if (sets != null) {
                    int aindex = -1;
                    for (int i = 0; i < sets.length; i++) {
                        if (keyset[sets[i]] == '\n') {
                            aindex = i;
                            break;
                        }
                    }
                    if (aindex != -1) {
                        sets = new int[sets.length - 1];
                        for (int i = 0; i < sets.length; i++) {
                            if (i < aindex) {
                                sets[i] = i;
                            } else if (i > aindex) {
                                sets[i] = i + 1;
                            }
                        }
                    }
                } else {
                    int aindex = -1;
                    for (int i = 0; i < keyset.length; i++) {
                        if (keyset[i] == '\n') {
                            aindex = i;
                            break;
                        }
                    }
                    if (aindex != -1) {
                        sets = new int[keyset.length - 1];
                        for (int i = 0; i < sets.length; i++) {
                            if (i < aindex) {
                                sets[i] = i;
                            } else if (i > aindex) {
                                sets[i] = i + 1;
                            }
                        }
                    }
                }
            }
            int len = sets != null ? sets.length : keyset.length;
            handled = true;
            // Tapping the same key again within 1000 ms, or holding it, replaces the last
            // character with the next one in the cycle. In mode 1, pressing '2' five times types
            // a, then b, c, 2 and back to a.
            if (len > 1 && lastKey == keycode
                    && (longPress || isRecentKey(time, false))) {
                if (this.type != 16) {
                    deleteChar();
                } else {
                    if (cursor0 - 1 >= 0) {
                        text.deleteCharAt(cursor0 - 1);
                    }
                    moveCursor(-3, false);
                    cursor0 = r0 + cursorCol;
                }
                // A long press replaces the tapped character with the key's digit, the single
                // entry of slot 2.
                if (longPress) {
                    repeatIndex = 0;
                    if (keycode != 42 && keycode != 35) {
                        sets = keyPositions[keycode - 48][2];
                        len = sets.length;
                    }
                } else {
                    repeatIndex++;
                    if (len == repeatIndex) {
                        repeatIndex = 0;
                    }
                }
            } else {
                repeatIndex = 0;
                // In mode 0 the first letter comes out upper case; a different key, or the same
                // one after the time limit, then drops to mode 1 through setCaretState(false),
                // while quick repeats keep upper case.
                if (inputMode == 0) {
                    if (cycleCount > 0) {
                        if (lastKey != keycode
                                || !isRecentKey(time, hasFlag(589824))) {
                            cycleCount = 0;
                            setCaretState(false);
                            keyset = getKeyChars(keycode - 48);
                        }
                    } else {
                        cycleCount++;
                        setCaretState(true);
                        keyset = getKeyChars(keycode - 48);
                    }
                } else if (pendingIndex == 0 && !hasFlag(589824)
                        && text.length() > 0 && cursorCol > 0
                        && ".!?\u00bf\u00a1".indexOf(text.charAt(cursorCol - 1)) > -1) {
                    // After leaving mode 0, a letter typed right after '.', '!', '?', '¿' or '¡'
                    // goes back to upper case, unless flags 524288 and 65536 are both set.
                    cycleCount++;
                    setCaretState(true);
                    keyset = getKeyChars(keycode - 48);
                }
            }
            // A full field or an empty set consumes the key without typing anything.
            if (text.length() >= maxLength || len < 1) {
                return true;
            }

            // Multi-line: insert at the absolute offset, lay out again from the cursor row, then
            // step forward with wrap so a character landing at the start of the next row leaves
            // the caret after it.
            if (this.type == 16) {
                char initBuf = sets != null ? keyset[sets[repeatIndex]]
                        : keyset[repeatIndex];
                if (text.length() < maxLength) {
                    if (cursor0 >= text.length()) {
                        text.append(initBuf);
                    } else {
                        text.insert(cursor0, initBuf);
                    }
                }
                layoutLines(cursorRow);
                moveCursor(-4, true);
            } else {
                insertChar(sets != null ? keyset[sets[repeatIndex]]
                        : keyset[repeatIndex]);
            }
            updated = true;
            // The caret is hidden after typing so the new character is not covered; onFocusChanged
            // toggles it back.
            caretVisible = false;
        } else if (this.type != 2 && this.type != 3 && this.type != 4) {
            // Keys that do not type on a multi-line field: delete, move, change mode or open the
            // editor.
            handled = true;
            repeatIndex = 0;
            switch (keycode) {
            case -8:
            case -7:
                // -8 and -7 delete the character before the caret, step back and lay out again; a
                // lone line break is also removed.
                if (cursor0 - 1 >= 0) {
                    text.deleteCharAt(cursor0 - 1);
                    updated = true;
                }
                if (cursor0 == 1 && text.length() == 1 && text.charAt(0) == '\n') {
                    text.deleteCharAt(0);
                    updated = true;
                }
                if (updated) {
                    moveCursor(-3, false);
                    layoutLines(cursorRow);
                    if (topRow > cursorRow) {
                        topRow = cursorRow;
                    }
                }
                if (longPress) {
                    handled = true;
                } else {
                    handled = updated;
                }
                caretVisible = true;
                break;
            case -4:
                // Right and left move one character, except straight after a tap, when the press
                // only ends the tap cycle.
                if (same) {
                    repeatIndex = 0;
                } else {
                    moveCursor(-4, false);
                }
                caretVisible = true;
                break;
            case -3:
                if (same) {
                    repeatIndex = 0;
                } else {
                    moveCursor(-3, false);
                }
                caretVisible = true;
                break;
            // -2 moves down a row and scrolls when that row leaves the view; at the last row it
            // returns unhandled.
            case -2: {
                cursorRow++;
                if (cursorRow >= lineStarts.size()) {
                    cursorRow--;
                    handled = false;
                    break;
                }
                if (cursorRow >= topRow + visibleRows) {
                    topRow++;
                }
                caretVisible = true;
                int r2;
                if (cursorRow < lineStarts.size() - 1) {
                    r2 = ((Integer) lineStarts.elementAt(cursorRow + 1)).intValue();
                } else {
                    int lastStartRow = ((Integer) lineStarts.elementAt(cursorRow))
                            .intValue();
                    r2 = text.toString().substring(lastStartRow).length();
                }
                int d0 = ((Integer) lineStarts.elementAt(cursorRow)).intValue();
                cursorCol = r2 - (cursor0 > r2 ? d0 : 0);
                if (cursorRow == lineStarts.size() - 1) {
                    cursorCol = r2;
                    break;
                }
                if (cursorCol > r2 - d0) {
                    cursorCol = r2
                            - ((Integer) lineStarts.elementAt(cursorRow)).intValue();
                }
                break;
            }
            // -1 moves up a row; when the column lies past the end of the row above, it is put at
            // that row's end.
            case -1: {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow++;
                    handled = false;
                    break;
                }
                if (topRow > cursorRow) {
                    topRow = cursorRow;
                }
                caretVisible = true;
                // tmp5 is the offset just before the next row's start, the last offset of the new
                // row.
                int tmp5 = ((Integer) lineStarts.elementAt(cursorRow + 1))
                        .intValue() - 1;
                if (cursor0 > tmp5) {
                    cursorCol = tmp5
                            - ((Integer) lineStarts.elementAt(cursorRow))
                                    .intValue() + 1;
                }
                break;
            }
            // '#' picks the next mode and marks it chosen by hand, so automatic resets leave it
            // alone.
            case 35:
                explicitMode = true;
                advanceMode(false);
                break;
            case 42:
                openTextBox();
                break;
            default:
                handled = false;
                break;
            }

            // The caret never stays right after a line break inside a row; it steps back before
            // it.
            if (cursorCol > 0) {
                int r0_ = ((Integer) lineStarts.elementAt(cursorRow)).intValue();
                if (text.charAt(r0_ + cursorCol - 1) == '\n') {
                    cursorCol--;
                }
            } else {
                cursorCol = 0;
            }
            if (handled) {
                updateDeadline();
            }
        } else {
            // Keys that do not type on a single-line field.
            handled = true;
            repeatIndex = 0;
            switch (keycode) {
            case -8:
            case -7:
                caretVisible = true;
                typing = false;
                // Deleting in a field with flag 524288 clears everything at once; otherwise one
                // character goes.
                if (text.length() > 0 && !hasFlag(33554432)) {
                    if (hasFlag(524288)) {
                        setFlag(524288, false);
                        cursorCol = 0;
                        cursorX = 3;
                        text.setLength(0);
                        updated = true;
                    } else {
                        updated = deleteChar();
                        caretVisible = false;
                    }
                }
                // Emptying the field resets the mode, unless the user picked one with '#' or the
                // field is covered by flag 524288.
                if (text.length() <= 0 && !explicitMode && !hasFlag(524288)) {
                    advanceMode(true);
                }
                if (longPress) {
                    handled = true;
                    break;
                }
                handled = updated;
                break;
            case -4:
                if (text != null && text.length() > 0) {
                    if (same) {
                        repeatIndex = 0;
                    } else if (!EmailUtils.isEmpty(suffix)
                            && cursorCol >= text.length()) {
                        // At the end of text with a suffix: while the suffix still ends past the
                        // field width each press scrolls by the width of its first character; once
                        // it fits, the scroll resets and the caret wraps to the start.
                        if (suffixX > fieldWidth) {
                            scrollX += textFont.charWidth(suffix.charAt(0));
                        } else {
                            scrollX = 0;
                            moveRight();
                        }
                    } else {
                        moveRight();
                    }
                    caretVisible = true;
                    // showLastChar lets paintText show the plain text of a flag-65536 field for up
                    // to 1000 ms after the move.
                    showLastChar = hasFlag(65536);
                    updateDeadline();
                    break;
                }
                handled = false;
                break;
            case -3:
                if (text != null && text.length() > 0) {
                    if (same) {
                        repeatIndex = 0;
                    } else if (!EmailUtils.isEmpty(suffix) && scrollX > 0
                            && cursorX < scrollX + 6) {
                        // Moving left while the content is scrolled for a suffix and the caret is
                        // near the left edge scrolls back first, never below 0.
                        scrollX -= textFont.charWidth(suffix.charAt(0));
                        if (scrollX < 0) {
                            scrollX = 0;
                        }
                    } else {
                        moveLeft();
                    }
                    caretVisible = true;
                    showLastChar = hasFlag(65536);
                    updateDeadline();
                    break;
                }
                handled = false;
                break;
            case 35:
                explicitMode = true;
                advanceMode(false);
                break;
            case 42:
                // '*' opens the native editor unless flag 33554432 is set.
                if (!hasFlag(33554432)) {
                    openTextBox();
                }
                break;
            default:
                handled = false;
                break;
            }
        }
        lastKeyTime = time;
        lastEditTime = time;
        lastKey = keycode;
        // Text going empty or non-empty, or the caret reaching or leaving column 0, can change
        // what getCommand returns, so the menu is rebuilt.
        if (test1 == 0 && text.length() > 0 || test1 > 0 && text.length() == 0
                || cursorCol == 0 && test2 > 0 || test2 == 0 && cursorCol > 0) {
            owner.refreshMenu(true);
        }
        owner.refreshItem(this, updated);
        return handled;
    }

    /**
     * Absolute caret offset for the native editor: row start plus column for multi-line fields,
     * the column for type 2, 0 for other types, and -1 if the lookup throws.
     */
    private int getKeyCursor() {
        int caretOffset = 0;
        try {
            if (this.type == 16) {
                int r0 = ((Integer) lineStarts.elementAt(cursorRow)).intValue();
                caretOffset = r0 + cursorCol;
            } else if (this.type == 2) {
                caretOffset = cursorCol;
            }
        } catch (Exception e) {
            caretOffset = -1;
        }
        return caretOffset;
    }

    /**
     * Moves the multi-line caret by one character, back for -3 and forward for anything else, and
     * scrolls topRow so the caret row stays visible. A cursor row past the last row is first put
     * at the end of the text.
     */
    private void moveCursor(int direction, boolean wrap) {
        if (cursorRow >= lineStarts.size()) {
            cursorRow = lineStarts.size() - 1;
            cursorCol = text.toString().substring(
                    ((Integer) lineStarts.elementAt(cursorRow)).intValue())
                    .length();
            return;
        }
        int lineStart = ((Integer) lineStarts.elementAt(cursorRow)).intValue();

        // Back from column 0 goes to the end of the row above: in "hello\nworld", row 1 column 0
        // becomes row 0 column 6 - 0 - 1 = 5, after "hello" and before the line break.
        if (direction == -3) {
            cursorCol--;
            if (cursorCol < 0) {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 0;
                    cursorCol = 0;
                    topRow = 0;
                    return;
                }
                int prevStart = ((Integer) lineStarts.elementAt(cursorRow))
                        .intValue();
                cursorCol = ((Integer) lineStarts.elementAt(cursorRow + 1))
                        .intValue() - prevStart - 1;
                if (cursorCol < 0) {
                    cursorCol = 0;
                } else if (prevStart + cursorCol > text.length()) {
                    cursorCol = text.length() - prevStart;
                }
                if (topRow >= cursorRow) {
                    topRow = cursorRow - 1;
                }
                if (topRow < 0) {
                    topRow = 0;
                }
                return;
            }
        } else {
            // Forward past the row's last offset goes to column 0 of the next row: in
            // "hello\nworld", row 0 column 5 moves to row 1 column 0.
            cursorCol++;
            if (cursorRow + 1 < lineStarts.size()) {
                int rowEnd = ((Integer) lineStarts.elementAt(cursorRow + 1))
                        .intValue() - 1;
                if (lineStart + cursorCol > rowEnd) {
                    cursorCol = 0;
                    cursorRow++;
                    // With wrap, a character just inserted at the start of the new row is stepped
                    // over.
                    if (wrap && text.length() > rowEnd + 1) {
                        cursorCol++;
                    }
                }
            } else {
                String tail = text.toString().substring(
                        ((Integer) lineStarts.elementAt(cursorRow)).intValue());
                if (cursorCol > tail.length()) {
                    cursorCol = tail.length();
                }
            }
            if (cursorRow >= topRow + visibleRows) {
                topRow++;
            }
        }
    }

    /**
     * Draws a single-line field (type 2): title, mode tag, rounded box, text scrolled so the caret
     * stays inside, and the caret.
     */
    private void paintText(Graphics g, boolean focused) {
        int top = 2;
        int left = 3;
        boolean fullScreen = hasFlag(16777216);
        // Flag 536870912 wraps the title over several lines; with flag 16777216 the last title
        // line shares its line with the box.
        if (hasFlag(536870912)) {
            BaseItem[] pieces = splitPiecesFont(owner, title, titleFont, false,
                    ItemScreen.colorForeground, false, false, false,
                    g.getClipWidth() - 6, false);
            g.setColor(ItemScreen.colorForeground);
            g.setFont(titleFont);
            for (int i = 0; i < pieces.length; i++) {
                g.drawString(((LabelItem) pieces[i]).getText(), 3, top,
                        Graphics.TOP | Graphics.LEFT);
                if (!fullScreen || i != pieces.length - 1) {
                    top += titleFont.getHeight() + 2;
                }
            }
        } else if (!fullScreen && !hasFlag(8388608)) {
            // Default layout: title on its own line, and the box starts at indent + 2.
            g.setColor(ItemScreen.colorForeground);
            g.setFont(titleFont);
            g.drawString(title, 3, 2, Graphics.TOP | Graphics.LEFT);
            top = 2 + (titleFont.getHeight() + 2);
            left = indent + 2;
        } else if (hasFlag(8388608)) {
            // Flag 8388608 puts the title on the box's line and starts the box just after it.
            g.setColor(ItemScreen.colorForeground);
            g.setFont(titleFont);
            int textWidth = titleFont.stringWidth(title);
            g.drawString(title, 3, 5, Graphics.TOP | Graphics.LEFT);
            top += 2;
            left = 3 + (indent + textWidth);
        }
        char[] currentTag = new char[0];
        int tagWidth = 0;
        g.setFont(textFont);
        if (focusable && focused && !hasFlag(33554432) && inputModes != null
                && inputModes.length > 0) {
            if (inputMode < inputModes.length) {
                currentTag = inputModes[inputMode];
            }
            if (!fullScreen) {
                tagWidth = textFont.charsWidth(currentTag, 0, currentTag.length);
            } else {
                // With flag 16777216 the tag space is reserved at the width of "ABC" whatever the
                // mode.
                tagWidth = textFont.stringWidth("ABC");
            }
            if (inputMode == indexOfIcon) {
                tagWidth = modeIcon != null ? modeIcon.getWidth() : tagWidth;
            }
        }
        if (focusable && focused && !hasFlag(33554432)) {
            g.setFont(textFont);
            if (currentTag != null) {
                g.setColor(ItemScreen.colorSlot15);
                if (!fullScreen) {
                    if (cursorVisible) {
                        int y1 = top - textFont.getHeight() - 1;
                        int clipY = g.getClipY();
                        // When the tag would start above the clip, the clip is grown upward for it
                        // and shrunk back afterwards.
                        if (y1 < clipY) {
                            g.setClip(g.getClipX(), y1, g.getClipWidth(),
                                    g.getClipHeight() - y1);
                        }
                        g.fillRoundRect(g.getClipWidth() - tagWidth - 2 - 1,
                                y1, tagWidth + 1, textFont.getHeight() + 1, 2, 2);
                        if (inputMode == indexOfIcon) {
                            g.drawImage(modeIcon, g.getClipWidth() - tagWidth - 2,
                                    top - textFont.getHeight(), Graphics.TOP
                                            | Graphics.LEFT);
                        } else {
                            g.setColor(ItemScreen.colorSlot16);
                            g.drawChars(currentTag, 0, currentTag.length, g
                                    .getClipWidth() - tagWidth - 2, top
                                    - textFont.getHeight(), Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        if (y1 < clipY) {
                            g.setClip(g.getClipX(), clipY, g.getClipWidth(), g
                                    .getClipHeight() + y1);
                        }
                    }
                } else if (cursorVisible) {
                    int w = textFont.charsWidth(currentTag, 0, currentTag.length) + 1;
                    g.fillRect(g.getClipWidth() - w - 2, top + 2 - 1, w + 1,
                            textFont.getHeight() + 1);
                    g.setColor(ItemScreen.colorSlot16);
                    g.drawChars(currentTag, 0, currentTag.length, g
                            .getClipWidth() - w - 2 + 1, top + 2, Graphics.TOP
                            | Graphics.LEFT);
                }
            }
        }
        g.setFont(textFont);
        int fontHeight = textFont.getHeight();
        // Box width; with flag 16777216 room for the tag inside the line is also taken off, and
        // flag 67108864 takes off the left offset once more.
        int width2 = !fullScreen ? g.getClipWidth() - 1 - left - 2 : g
                .getClipWidth() - 1 - 4 - (tagWidth + 3) - 2;
        if (hasFlag(67108864)) {
            width2 -= left;
        }
        if (focusable && focused) {
            g.setColor(ItemScreen.colorSlot17);
            g.fillRoundRect(left, top, width2, fontHeight + 4, 2, 2);
            g.setColor(ItemScreen.colorSlot18);
            g.drawRoundRect(left, top, width2, fontHeight + 4, 2, 2);
            g.drawRoundRect(left - 1, top - 1, width2 + 2, fontHeight + 4 + 2,
                    2, 2);
        } else {
            g.setColor(ItemScreen.colorSlot20);
            g.fillRoundRect(left, top, width2, fontHeight + 4, 2, 2);
            g.setColor(ItemScreen.colorSlot21);
            g.drawRoundRect(left, top, width2, fontHeight + 4, 2, 2);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(left + 2, top + 2, width2 - 2, fontHeight);
        g.translate(left, 0);
        int maxWidth = width2 - 2;
        int caretX = cursorX;
        int col = cursorCol;
        if (hasFlag(33554432)) {
            g.setColor(ItemScreen.colorSlot23);
        } else {
            g.setColor(ItemScreen.colorSlot22);
        }
        if (text != null) {
            String str;
            // Flag 65536 draws asterisks, except within 1000 ms of a key while the caret is hidden
            // or showLastChar is set, when the plain characters show.
            if (hasFlag(65536) && text.length() > 0) {
                StringBuffer buffer = new StringBuffer(text.length());
                if (focused && (!caretVisible || showLastChar)
                        && isRecentKey(System.currentTimeMillis(), false)) {
                    for (int i = 0; i < text.length() - 1; i++) {
                        buffer.append(text.charAt(i));
                    }
                } else {
                    for (int i = 0; i < text.length() - 1; i++) {
                        buffer.append('*');
                    }
                }
                if (focused && (!caretVisible || showLastChar)
                        && isRecentKey(System.currentTimeMillis(), false)) {
                    buffer.append(text.charAt(text.length() - 1));
                } else {
                    buffer.append('*');
                }
                str = buffer.toString();
                caretX = 3 + textFont.stringWidth(str);
            } else {
                str = text.toString();
            }
            int newline;
            // With line breaks only the line holding the caret is drawn, and col becomes the
            // column within it: "ab\ncd" with col 4 gives str "cd" and col 1.
            if ((newline = str.indexOf(10)) > -1) {
                if (col >= newline) {
                    while (col > newline) {
                        str = str.substring(newline + 1);
                        col -= newline + 1;
                        if ((newline = str.indexOf(10)) == -1) {
                            break;
                        }
                    }
                    if (newline > -1) {
                        str = str.substring(0, newline);
                    }
                    caretX = 3 + textFont.stringWidth(str.substring(0, col));
                } else {
                    caretX = 3 + textFont.stringWidth(str.substring(0, col));
                    str = str.substring(0, newline);
                }
            }
            int shift = 0;
            // When the caret lies beyond the box, text shifts left by the overflow so the caret
            // stays at the right edge.
            if (caretX > maxWidth) {
                shift = caretX - maxWidth;
            }
            int lineHeight = textFont.getHeight();
            int start = 0;
            if (col - 1 >= 0 && str.length() > 0) {
                // very long lines are drawn from a later offset
                if (col > 255) {
                    // Past column 255 drawing starts at offset 127, and caretX and the shift are
                    // measured from there.
                    start = 127;
                    shift = (caretX = 3 + textFont.stringWidth(str.substring(127,
                            col))) - maxWidth;
                }
                String s1 = str.substring(start, col);
                int x1 = 3 - shift;
                int y1 = top + 2;
                paintHighlight(g, focused, x1, y1, textFont.stringWidth(s1),
                        lineHeight);
                g.drawString(s1, x1, y1, Graphics.TOP | Graphics.LEFT);
            }
            if (col + 1 <= str.length()) {
                int end = str.length();
                // At most 127 characters after the caret are drawn.
                if (col + 127 < end) {
                    end = col + 127;
                }
                String s2 = str.substring(col, end);
                int x1 = caretX;
                int y1 = top + 2;
                paintHighlight(g, focused, x1, y1, textFont.stringWidth(s2),
                        lineHeight);
                g.drawString(s2, x1, y1, Graphics.TOP | Graphics.LEFT);
            }
            // The character before the caret, the one a further tap would replace, is drawn in
            // colorSlot19 for 1000 ms after a key.
            if (isRecentKey(System.currentTimeMillis(), false) && focused
                    && !hasFlag(524288) && !hasFlag(268435456)) {
                g.setColor(ItemScreen.colorSlot19);
            }
            if (col - 1 < str.length() && col - 1 >= 0) {
                char ch = str.charAt(col - 1);
                int x1 = 3 + textFont.stringWidth(str.substring(start, col - 1))
                        - shift;
                paintHighlight(g, focused, x1, top + 2, textFont.charWidth(ch),
                        lineHeight);
                g.drawChar(ch, x1, top + 2, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(ItemScreen.colorForeground);
        }
        if (focusable && focused && caretVisible && !hasFlag(33554432)
                && !hasFlag(268435456)) {
            int y = top + 2;
            // The caret is capped at the box's right edge.
            int x = caretX > maxWidth ? maxWidth : caretX;
            g.drawLine(x, y, x, y + textFont.getHeight());
        }
        g.translate(-left, 0);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a single-line field of type 3: title with an icon or small hint after it, mode tag,
     * box, masked or plain text scrolled to the caret, optional suffix, and the caret.
     */
    private void paintInput(Graphics g, boolean focused) {
        // hasFocus is true only from the second focused paint on, so masked text is never shown
        // plainly on the paint that first shows focus.
        boolean hasFocus = wasFocused && focused;
        wasFocused = focused;
        int tag = 3;
        int tmp = 3;
        // The title row is as tall as the larger of the title font and the icon.
        int height = imageId != -2 ? Math.max(titleFont.getHeight(),
                EmailUtils.getIcon(imageId).getHeight()) : titleFont.getHeight();

        if (title != null) {
            g.setColor(ItemScreen.colorForeground);
            g.setFont(titleFont);
            g.drawString(title, 3, 2, Graphics.TOP | Graphics.LEFT);
            tmp = 3 + (titleFont.stringWidth(title) + 5);
            tag = 2;
        }

        if (imageId != -2) {
            EmailUtils.getIcon(imageId);
            paintIcon(g, imageId, tmp, 2 + height / 2, Graphics.VCENTER
                    | Graphics.LEFT);
        } else if (!EmailUtils.isEmpty(hintText)) {
            Font font = g.getFont();
            Font cutFont = Font.getFont(font.getFace(), font.getStyle(),
                    Font.SIZE_SMALL);
            g.setFont(cutFont);
            int yOffset = height - cutFont.getHeight();
            yOffset = yOffset > 0 ? yOffset / 2 : 0;
            g.drawString(hintText, tmp, 2 + yOffset, Graphics.TOP
                    | Graphics.LEFT);
            g.setFont(font);
        }
        int y = 2 + (height + 2);
        if (focusable && focused && !hasFlag(33554432)) {
            char[] currentTag = new char[0];
            if (modeCount > 0) {
                g.setFont(textFont);
                if (inputMode < inputModes.length) {
                    currentTag = inputModes[inputMode];
                }
                int tagWidth = textFont.charsWidth(currentTag, 0,
                        currentTag.length);
                if (inputMode == indexOfIcon) {
                    tagWidth = modeIcon != null ? modeIcon.getWidth() : tagWidth;
                }
                g.setColor(ItemScreen.colorSlot15);
                g.fillRoundRect(g.getClipWidth() - tagWidth - tag - 1, y
                        - textFont.getHeight() - 1, tagWidth + 1, textFont
                        .getHeight() + 1, 2, 2);
                if (inputMode == indexOfIcon) {
                    g.drawImage(modeIcon, g.getClipWidth() - tagWidth - tag, y
                            - textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(ItemScreen.colorSlot16);
                    g.drawChars(currentTag, 0, currentTag.length, g
                            .getClipWidth() - tagWidth - tag, y
                            - textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Saved for handleTextKey and deleteChar, which decide suffix scrolling from it.
        fieldWidth = g.getClipWidth() - 1 - tag * 2;
        g.setFont(textFont);
        int fontheight = textFont.getHeight();
        if (focusable && focused) {
            g.setColor(ItemScreen.colorSlot17);
            g.fillRoundRect(tag, y, g.getClipWidth() - 1 - tag * 2,
                    fontheight + 4, 2, 2);
            g.setColor(ItemScreen.colorSlot18);
            g.drawRoundRect(tag, y, g.getClipWidth() - 1 - tag * 2,
                    fontheight + 4, 2, 2);
            g.drawRoundRect(tag - 1, y - 1, g.getClipWidth() - 1 + 2 - tag * 2,
                    fontheight + 4 + 2, 2, 2);
        } else if (focusable) {
            g.setColor(ItemScreen.colorSlot20);
            g.fillRoundRect(tag, y, g.getClipWidth() - 1 - tag * 2,
                    fontheight + 4, 2, 2);
            g.setColor(ItemScreen.colorSlot21);
            g.drawRoundRect(tag, y, g.getClipWidth() - 1 - tag * 2,
                    fontheight + 4, 2, 2);
        }
        if (hasFlag(33554432)) {
            g.setColor(ItemScreen.colorSlot23);
        } else {
            g.setColor(ItemScreen.colorSlot22);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int limit = fieldWidth + tag;
        int test4 = cursorX + 3;
        int shift = 0;
        if (text != null) {
            String s1;
            // Flag 65536 hides the text. Unmasked: all but the last character are asterisks, and
            // the last shows while typing with focus held, caret hidden and a recent key. Masked:
            // flag 524288 shows only asterisks, focus held plus a key within 3000 ms shows the
            // plain text, otherwise asterisks.
            if (hasFlag(65536) && text.length() > 0) {
                StringBuffer buffer = new StringBuffer(text.length());
                if (!masked) {
                    for (int i = 0; i < text.length() - 1; i++) {
                        buffer.append('*');
                    }
                    if (!isRecentKey(System.currentTimeMillis(), true)
                            && System.currentTimeMillis() - lastCharTime >= 3000L
                            || !typing) {
                        buffer.append('*');
                    } else if (focused && !caretVisible && hasFocus) {
                        buffer.append(text.charAt(text.length() - 1));
                    } else {
                        buffer.append('*');
                    }
                } else if (hasFlag(524288) && text.length() > 0) {
                    for (int i = 0; i < text.length(); i++) {
                        buffer.append('*');
                    }
                } else if (focused && hasFocus
                        && isRecentKey(System.currentTimeMillis(), true)) {
                    buffer.append(text);
                } else {
                    for (int i = 0; i < text.length(); i++) {
                        buffer.append('*');
                    }
                }
                s1 = buffer.toString();
                test4 = 6 + textFont.stringWidth(s1.substring(0, cursorCol));
            } else {
                s1 = text.toString();
            }
            // With line breaks only the text from the last break before the caret on is drawn, and
            // the caret is measured within it.
            if (s1.indexOf(10) > -1) {
                int start = s1.lastIndexOf(10, cursorCol - 1) + 1;
                test4 = 6 + textFont.stringWidth(s1.substring(start, cursorCol));
                s1 = s1.substring(start);
            }
            // With limit 150 and the caret at 160, shift is 160 - 150 + 6 = 16, putting the caret
            // at 144, 6 pixels inside the right edge.
            if (test4 > limit - 6) {
                shift = test4 - limit + 6;
            }
            // A focused field with flag 524288 draws its asterisks in colorNormal on a
            // colorForeground bar.
            if (hasFlag(524288) && focusable && focused) {
                int w = Math.min(g.getClipWidth() - 1 - 12, textFont
                        .stringWidth(s1));
                g.setColor(ItemScreen.colorForeground);
                g.fillRect(6, y, w, fontheight + 4);
                g.setColor(ItemScreen.colorNormal);
            }
            g.clipRect(6, y + 2, g.getClipWidth() - 1 - 12, fontheight);
            int lineHeight = textFont.getHeight();
            if (cursorCol - 1 >= 0) {
                String s2 = s1.substring(0, cursorCol - 1);
                int x1 = 6 - shift - scrollX;
                int y1 = y + 2;
                paintHighlight(g, focused, x1, y1, textFont.stringWidth(s2),
                        lineHeight);
                g.drawString(s2, x1, y1, Graphics.TOP | Graphics.LEFT);
            }
            if (cursorCol + 1 <= s1.length()) {
                String s2 = s1.substring(cursorCol, s1.length());
                int x1 = 6 - shift - scrollX
                        + textFont.stringWidth(s1.substring(0, cursorCol));
                int y1 = y + 2;
                paintHighlight(g, focused, x1, y1, textFont.stringWidth(s2),
                        lineHeight);
                g.drawString(s2, x1, y1, Graphics.TOP | Graphics.LEFT);
            }
            if (isRecentKey(System.currentTimeMillis(), false) && focused
                    && !hasFlag(524288) && !hasFlag(268435456)) {
                g.setColor(ItemScreen.colorSlot19);
            }
            if (cursorCol - 1 < s1.length() && cursorCol - 1 >= 0) {
                char ch = s1.charAt(cursorCol - 1);
                int x1 = 6 - shift - scrollX
                        + textFont.stringWidth(s1.substring(0, cursorCol - 1));
                paintHighlight(g, focused, x1, y + 2, textFont.charWidth(ch),
                        lineHeight);
                g.drawChar(ch, x1, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            if (!EmailUtils.isEmpty(suffix)) {
                if (hasFlag(33554432)) {
                    g.setColor(ItemScreen.colorSlot23);
                } else if (focused) {
                    g.setColor(ItemScreen.colorSlot23);
                } else {
                    g.setColor(ItemScreen.colorSlot22);
                }
                g.drawString(suffix, 6 - shift - scrollX
                        + textFont.stringWidth(s1), y + 2, Graphics.TOP
                        | Graphics.LEFT);
                // suffixX records where the suffix ends; key -4 keeps scrolling while it is beyond
                // fieldWidth.
                suffixX = 6 - shift - scrollX
                        + textFont.stringWidth(new StringBuffer().append(s1)
                                .append(suffix).toString());
            }
            g.setColor(ItemScreen.colorForeground);
        }
        if (focusable && focused && caretVisible && !hasFlag(524288)
                && !hasFlag(268435456)) {
            int y1 = y + 2;
            int x1 = (test4 - scrollX - shift > limit ? limit : test4) - scrollX
                    - shift;
            g.drawLine(x1, y1, x1, y1 + textFont.getHeight());
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Moves between mode 0 and mode 1 for automatic capitals and does nothing in mode 3 or the abc
     * mode. true enters mode 0 unless flag 2 is set; false goes to mode 1, clears explicitMode and
     * sets pendingIndex to 0 when it left mode 0.
     */
    private void setCaretState(boolean state) {
        if (inputMode != indexOfAbc && inputMode != 3) {
            if (state) {
                if (hasFlag(2)) {
                    return;
                }
                inputMode = 0;
                pendingIndex = -1;
                return;
            }
            if (inputMode == 0) {
                pendingIndex = 0;
            } else {
                pendingIndex = -1;
            }
            inputMode = 1;
            explicitMode = false;
        }
    }

    /**
     * True only when every bit of mask is set: hasFlag(589824) needs both 524288 and 65536.
     */
    private boolean hasFlag(int mask) {
        if ((flags & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * Clearing subtracts the bits only when all of them are set, so a partly set mask is left
     * alone. Clearing 524288 stamps lastEditTime, restarting the 30 000 ms wait before
     * onFocusChanged masks again.
     */
    public final void setFlag(int mask, boolean set) {
        if (set) {
            flags |= mask;
        } else if (hasFlag(mask)) {
            flags -= mask;
        }
        if (mask == 524288 && !set) {
            lastEditTime = System.currentTimeMillis();
        }
    }

    public final void setIndent(int indent) {
        this.indent = indent;
    }

    public final void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Mode 1 returns the shared lower-case array itself; other modes return an upper-cased copy,
     * which leaves digits unchanged. Code 42 gives symbolChars; '#' and all other keys give null.
     */
    private char[] getKeyChars(int keyIndex) {
        if (keyIndex >= 0 && keyIndex < keyChars.length) {
            if (inputMode == 1) {
                return keyChars[keyIndex];
            }
            char[] temp = keyChars[keyIndex];
            if (temp != null && temp.length != 0) {
                int length = temp.length;
                char[] arr = new char[length];
                for (int i = 0; i < length; i++) {
                    arr[i] = Character.toUpperCase(temp[i]);
                }
                return arr;
            }
            return null;
        }
        if (keyIndex + 48 == 42) {
            return symbolChars;
        }
        if (keyIndex + 48 == 35) {
            return null;
        }
        return null;
    }

    /**
     * True within 1000 ms of the last key, or within 3000 ms when secondary is set.
     */
    private boolean isRecentKey(long time, boolean secondary) {
        int delta = 1000;
        if (secondary) {
            delta = 3000;
        }
        if (time - lastKeyTime < delta) {
            return true;
        }
        return false;
    }

    /**
     * -1 puts the last key far in the past, so isRecentKey stays false until the next key.
     */
    public final void resetKeyTime() {
        lastKeyTime = -1L;
    }

    /**
     * Shows a TextBox with the field's text for types 16, 2 and 3 without flags 1 or 65536,
     * limited to maxLength with TextField.INITIAL_CAPS_SENTENCE (2097152); this item listens for
     * its ok and cancel, and polling is paused while it is shown.
     */
    private void openTextBox() {
        if ((this.type == 16 || this.type == 2 || this.type == 3)
                && !hasFlag(1) && !hasFlag(65536)) {
            editor = new TextBox(title, text.toString(), maxLength, 2097152);
            int cursorPos;
            // The caret offset from getKeyCursor is passed to the editor; -1 skips that step.
            if ((cursorPos = getKeyCursor()) != -1) {
                editor.insert("", cursorPos);
            }
            editor.addCommand(ItemScreen.okCommand);
            editor.addCommand(ItemScreen.cancelCommand);
            editor.setCommandListener(this);
            AbstractMidletApp.pausePolling();
            AbstractMidletApp.instance.showScreen(new DisplayableScreen(editor));
        }
    }

    /**
     * Draws the wrapped title, then each choice as a row: the unselected mark, over it the
     * selected mark when chosen, and the wrapped text; the focused row gets a filled, framed
     * background.
     */
    private void paintChoice(Graphics g, boolean focused) {
        Image radioOnImage = null;
        Image radioOffImage = null;
        Image checkOnImage = null;
        Image checkOffImage = null;
        int yPos = 2;
        g.setColor(ItemScreen.colorForeground);
        int imageHeight = 0;
        int imageWidth = 0;
        if (title != null) {
            g.setFont(titleFont);
            for (int i = 0; i < titleLines.length; i++) {
                g.drawString(titleLines[i], 3, 2 + i * titleFont.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
            yPos = 2 + (titleFont.getHeight() * titleLines.length + 2);
        }

        g.setFont(textFont);
        yPos += 2;
        // Radio (choiceType 1) and multiple (2) groups both take their marks from choiceImages
        // elements 0 and 1, and the mark width sets where text starts.
        if (choiceType == 1) {
            radioOffImage = EmailUtils.getIcon(choiceImages[0]);
            radioOnImage = EmailUtils.getIcon(choiceImages[1]);
            imageHeight = radioOffImage.getHeight();
            imageWidth = radioOffImage.getWidth();
        }
        if (choiceType == 2) {
            checkOffImage = EmailUtils.getIcon(choiceImages[0]);
            checkOnImage = EmailUtils.getIcon(choiceImages[1]);
            imageHeight = checkOffImage.getHeight();
            imageWidth = checkOffImage.getWidth();
        }

        int fontHeight = textFont.getHeight();
        int rowHeight = Math.max(imageHeight, fontHeight);
        // y1 and y3 centre text and mark in a one-line row, the odd pixel going down: a 15-pixel
        // font and 12-pixel mark put the mark 2 pixels lower than the text.
        int y1 = yPos + (rowHeight - fontHeight) / 2 + (rowHeight - fontHeight) % 2;
        int y3 = yPos + (rowHeight - imageHeight) / 2 + (rowHeight - imageHeight) % 2;
        getChoiceWidth();
        for (int i = 0; i < choices.length; i++) {
            // Each row is 2 pixels plus its line height, so choices with wrapped text get taller
            // rows.
            int entryHeight = 2 + getChoiceLineHeight(choiceLines[i].length);
            if (focusable && focused && selectedItem == i) {
                int y0 = yPos - 1;
                int h0 = entryHeight - 1;
                g.setColor(ItemScreen.colorThumb);
                g.fillRect(2, y0, g.getClipWidth() - 1 - 4, h0);
                g.setColor(ItemScreen.colorSlot36);
                g.drawRect(2, y0, g.getClipWidth() - 1 - 4, h0);
                g.setColor(ItemScreen.colorSlot1);
                if (choiceType == 2) {
                    g.setColor(ItemScreen.colorSlot1);
                    g.drawImage(checkOffImage, 5, y3, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(ItemScreen.colorSlot1);
                    g.drawImage(radioOffImage, 5, y3, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(ItemScreen.colorSlot38);
                int tmpX = imageWidth + 3 + 4;
                for (int iR = 0; iR < choiceLines[i].length; iR++) {
                    g.drawString(choiceLines[i][iR], tmpX, y1 + iR * fontHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(ItemScreen.colorForeground);
            } else {
                g.setColor(ItemScreen.colorSlot1);
                if (choiceType == 2) {
                    g.setColor(ItemScreen.colorSlot1);
                    g.drawImage(checkOffImage, 5, y3, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(ItemScreen.colorSlot1);
                    g.drawImage(radioOffImage, 5, y3, Graphics.TOP | Graphics.LEFT);
                }
                int tmpX = imageWidth + 3 + 4;
                for (int iR = 0; iR < choiceLines[i].length; iR++) {
                    g.drawString(choiceLines[i][iR], tmpX, y1 + iR * fontHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            if (selected[i]) {
                if (choiceType == 2) {
                    g.drawImage(checkOnImage, 5, y3, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(radioOnImage, 5, y3, Graphics.TOP | Graphics.LEFT);
                }
            }
            yPos += entryHeight;
            y3 += entryHeight;
            y1 += entryHeight;
        }
    }

    /**
     * A one-line row is as tall as the larger of mark and font. For more lines the height covers
     * the centred text block and the mark: mark 12, font 15 and 2 lines give max(0 + 30, 2 + 12) =
     * 30.
     */
    private int getChoiceLineHeight(int lineCount) {
        int imageHeight = 0;
        int lh2 = textFont.getHeight();
        Image image = null;
        if (choiceImages != null && choiceImages.length > 0) {
            image = EmailUtils.getIcon(choiceImages[0]);
        }
        if (image != null) {
            imageHeight = image.getHeight();
        }
        int lh32 = Math.max(imageHeight, lh2);
        if (lineCount == 1) {
            return lh32;
        }
        return Math.max((lh32 - lh2) / 2 + (lh32 - lh2) % 2 + lineCount * lh2,
                (lh32 - imageHeight) / 2 + (lh32 - imageHeight) % 2 + imageHeight);
    }

    /**
     * Draws an image item (type 6): a frame when focused, the icon frame or the image loaded from
     * imageSource, and the text placed by alignX.
     */
    public final void paintFieldFrame(Graphics g, boolean focused) {
        int width = getWidth5();
        int height = getPreferredHeight();

        if (focused) {
            int bx = offsetX;
            if (EmailUtils.isEmpty(imageSource)) {
                // Only one frame's width counts when centring or right-aligning the focus frame.
                int imageW = EmailUtils.getIcon(imageId).getWidth() / imageScale;
                if (alignment == 1) {
                    bx = (g.getClipWidth() - imageW) / 2;
                } else if (alignment == 8) {
                    bx = g.getClipWidth() - imageW - offsetX;
                }
            }
            g.setColor(defaultBg);
            g.fillRect(bx, 0, width, height);
            g.setColor(ItemScreen.colorSlot36);
            g.drawRect(bx, 0, width, height);
        }

        if (EmailUtils.isEmpty(imageSource)) {
            if (focusedImageId != -2 && focused) {
                EmailUtils.drawIcon(focusedImageId, g, imageScale, repeatPos,
                        alignment, offsetX);
            } else {
                EmailUtils.drawIcon(imageId, g, imageScale, repeatPos,
                        alignment, offsetX);
            }
        } else {
            // With defaultSize the scaled image gets a 30 by 30 box; otherwise the inner width and
            // the view top plus this item's height.
            int docW = defaultSize ? 30 : owner.getInnerWidth();
            int docH;
            if (defaultSize) {
                docH = 30;
            } else {
                docH = owner.getViewTop() + getPreferredHeight();
            }
            EmailUtils.drawScaledImage(imageSource, g, imageScale, repeatPos,
                    alignment, offsetX, docW, docH);
        }

        if (text != null && text.length() > 0) {
            Font font0 = g.getFont();
            g.setFont(textFont);
            int tx = 3;
            int anchor = alignX;
            int ty = (height - textFont.getHeight()) / 2;
            // Centred text anchors at the middle and right text at 2 pixels from the edge; left
            // text goes after the image.
            if (alignX == 1) {
                tx = g.getClipWidth() / 2;
            } else if (alignX == 8) {
                tx = g.getClipWidth() - 2;
            } else if (alignX == 4) {
                Image image = EmailUtils.getIcon(imageId);
                // For an animation, text goes after one frame plus extraWidth, at the bottom of
                // the item.
                if (imageScale > 1) {
                    tx = image.getWidth() / imageScale + extraWidth;
                    ty = height - textFont.getHeight();
                } else {
                    tx = image.getWidth() + 2;
                }
            }
            if (highlighted) {
                g.setColor(ItemScreen.colorSlot38);
            } else {
                g.setColor(ItemScreen.colorForeground);
            }
            g.setFont(textFont);
            g.drawString(text.toString(), tx, ty, anchor | Graphics.TOP);
            g.setFont(font0);
        }
    }

    /**
     * Image button (type 7): image 4 pixels from the top placed by alignment, the caption centred
     * over it in the small font, and a double frame when focused.
     */
    private void paintImage(Graphics g, boolean focused) {
        Image image;
        if ((image = EmailUtils.getIcon(imageId)) == null) {
            return;
        }
        int x = 0;
        if (alignment == 1) {
            x = g.getClipWidth() - image.getWidth() >> 1;
        } else if (alignment == 8) {
            x = g.getClipWidth() - image.getWidth();
        }
        g.drawImage(image, x, 4, Graphics.TOP | Graphics.LEFT);

        if (text != null) {
            int w = 3;
            if (alignment == 1) {
                w = g.getClipWidth() >> 1;
            } else if (alignment == 8) {
                w = g.getClipWidth() - (image.getWidth() >> 1);
            }
            g.setFont(ItemScreen.smallFont);
            int y = image.getHeight() - ItemScreen.smallFont.getHeight() >> 1;
            y += 4;
            g.drawString(text.toString(), w, y, Graphics.HCENTER | Graphics.TOP);
        }

        if (focused) {
            int frameX = g.getClipWidth() - image.getWidth() >> 1;
            g.setColor(ItemScreen.colorSlot36);
            g.drawRect(frameX - 1, 3, image.getWidth() + 1, image.getHeight() + 1);
            g.drawRect(frameX - 2, 2, image.getWidth() + 3, image.getHeight() + 3);
        }
    }

    /**
     * Bar from x 20 to 20 pixels before the right edge, filled gaugeValue percent of its width: 45
     * on a 136-pixel bar fills 61 pixels.
     */
    private void paintGauge(Graphics g) {
        if (gaugeHidden) {
            return;
        }
        int barWidth = g.getClipWidth() - 40;
        g.setColor(ItemScreen.colorNormal);
        g.fillRect(20, 2 + textFont.getHeight(), barWidth, gaugeHeight);
        g.setColor(ItemScreen.colorForeground);
        g.drawRect(20, 2 + textFont.getHeight(), barWidth, gaugeHeight);
        g.fillRect(20, 2 + textFont.getHeight(), gaugeValue * barWidth / 100,
                gaugeHeight);
        if (!gaugeLabelsShown) {
            int y = 2 + gaugeHeight + 2;
            g.setFont(textFont);
            if (topLabel != null) {
                y -= textFont.getHeight();
                if (bottomLabel != null) {
                    y -= textFont.getHeight();
                }
                int x = (g.getClipWidth() - textFont.stringWidth(topLabel)) / 2;
                g.drawString(topLabel, x, y, Graphics.TOP | Graphics.LEFT);
            }
            if (bottomLabel != null) {
                int by = y + textFont.getHeight();
                int x = (g.getClipWidth() - textFont.stringWidth(bottomLabel)) / 2;
                g.drawString(bottomLabel, x, by, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Hides a list row's option lines again, measures it and repaints.
     */
    protected final void onHide() {
        if (hasOptions && options != null) {
            switch (this.type) {
            case 9:
                focusOptionsShown = false;
                measureContent();
                owner.refreshItem(this, false);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Draws a list row (type 9): a separator line when the height is 5, otherwise the focus
     * background, each part in order and, when shown, the option lines under the text.
     */
    private void paintFull(Graphics g, boolean focused, boolean highlight) {
        // width is reset so getWidth5 measures again on every paint.
        width = -2;
        int rowHeight;
        if ((rowHeight = getPreferredHeight()) == 5) {
            g.setColor(ItemScreen.colorSlot24);
            int clipWidth = g.getClipWidth();
            g.drawLine(3, 3, clipWidth - 6, 3);
            return;
        }
        g.setFont(labelFont);
        int rowWidth;
        if ((rowWidth = getWidth5()) > g.getClipWidth()) {
            rowWidth = g.getClipWidth();
        }
        int xPos = 0;
        int yPos = 0;
        int usedWidth = 0;

        // After a change, find the main text part and fit it into the width the other parts leave;
        // the result is cached in wrappedTexts.
        if (wrappedTexts == null) {
            // The main part is the last type-1 part, or the first type-0 part when there is none:
            // types [0, 1, 0, 1] make part 3 the main one.
            int mainIndex = -1;
            for (int i = 0; i < itemTypes.length; i++) {
                if (itemTypes[i] == 1) {
                    mainIndex = i;
                } else if (itemTypes[i] == 0 && mainIndex == -1) {
                    mainIndex = i;
                }
            }
            int leftWidth = 0;
            int rightWidth = 0;
            int imageIdx = 0;
            int textIdx = 0;
            int percentIdx = 0;
            int mainTextIdx = -1;
            int imageGap = 0;
            for (int i = 0; i < itemTypes.length; i++) {
                // An image counts its width plus 2 and gap (gap only after the first part), on the
                // left when at or before the main part and on the right after it.
                if (itemTypes[i] != 0 && itemTypes[i] != 1 && itemTypes[i] != 3) {
                    if (imageIds != null && imageIds[imageIdx] != -1) {
                        if (i > 0) {
                            imageGap = gap;
                        }
                        int partWidth = imageWidths[imageIdx] + 2 + imageGap;
                        if (i <= mainIndex) {
                            leftWidth += partWidth;
                        } else if (i > mainIndex) {
                            rightWidth += partWidth;
                        }
                        imageIdx++;
                    }
                } else {
                    int partWidth = labelFont.stringWidth(texts[textIdx].toString()) + 4;
                    if (itemTypes[i] == 3) {
                        int percentWidth;
                        // A type-3 part is cut to its share when it needs more: 40 percent of a
                        // 160-pixel row is 64, so a 90-pixel text (94 with padding) is fitted to
                        // 60 pixels.
                        if ((percentWidth = rowWidth * percents[percentIdx] / 100) < partWidth + 4) {
                            partWidth = percentWidth;
                            texts[textIdx] = new StringBuffer(ItemScreen.fitText(
                                    labelFont, texts[textIdx].toString(),
                                    percentWidth - 4));
                        }
                        percentIdx++;
                    }
                    if (i < mainIndex) {
                        leftWidth += partWidth;
                    } else if (i > mainIndex) {
                        rightWidth += partWidth;
                    }
                    if (i == mainIndex) {
                        mainTextIdx = textIdx;
                    }
                    textIdx++;
                }
            }
            wrappedTexts = new StringBuffer[texts.length];
            for (int i = 0; i < texts.length; i++) {
                if (i == mainTextIdx) {
                    int space;
                    // The main text is cut to the remaining width, or emptied when nothing is
                    // left.
                    if ((space = rowWidth - leftWidth - rightWidth) > 0) {
                        wrappedTexts[i] = new StringBuffer(ItemScreen.fitText(
                                labelFont, texts[i].toString(), space));
                    } else {
                        wrappedTexts[i] = new StringBuffer("");
                    }
                } else {
                    wrappedTexts[i] = texts[i];
                }
            }
        }

        int borderColor = ItemScreen.colorSlot36;
        int fillColor = ItemScreen.colorThumb;
        int selectedBg = ItemScreen.colorSlot35;
        int selectedBorder = ItemScreen.colorSlot37;
        if (highlight) {
            fillColor = selectedBg;
            borderColor = selectedBorder;
        }
        if (focused) {
            // Flat style fills a border rectangle and a fill inset by one pixel; otherwise border
            // and fill are offset by one pixel to give an edge.
            if (ItemScreen.isFlatStyle()) {
                g.setColor(borderColor);
                g.fillRect(0, 0, rowWidth, rowHeight);
                g.setColor(fillColor);
                g.fillRect(1, 1, rowWidth - 1 - 1, rowHeight - 1 - 1);
            } else {
                int rectWidth2 = rowWidth - 1;
                int rectHeight2 = rowHeight - 1;
                // Without highlight the fill sits up and left of the border colour, leaving an
                // edge right and below; with highlight it is the reverse and the content moves 1
                // pixel.
                if (!highlight) {
                    g.setColor(borderColor);
                    g.fillRect(1, 1, rectWidth2, rectHeight2);
                    g.setColor(fillColor);
                    g.fillRect(0, 0, rectWidth2, rectHeight2);
                } else {
                    g.setColor(borderColor);
                    g.fillRect(0, 0, rectWidth2, rectHeight2);
                    g.setColor(fillColor);
                    g.fillRect(1, 1, rectWidth2, rectHeight2);
                    xPos++;
                    yPos++;
                }
            }
            // Focused rows use selectedColor when set, else colorSlot38; unfocused rows use
            // normalColor when set, else colorForeground.
            if (selectedColor >= 0) {
                g.setColor(selectedColor);
            } else {
                g.setColor(ItemScreen.colorSlot38);
            }
        } else if (normalColor >= 0) {
            g.setColor(normalColor);
        } else {
            g.setColor(ItemScreen.colorForeground);
        }
        xPos += 2;

        // y centres the current font in itemHeight, the odd pixel going down.
        int y = (itemHeight - g.getFont().getHeight() >> 1)
                + (itemHeight - g.getFont().getHeight()) % 2 + yPos;
        int textStartX = -1;
        int imageIdx = 0;
        int textIdx = 0;
        int percentIdx = 0;
        for (int i = 0; i < itemTypes.length; i++) {
            int nextWidth = 0;
            if (itemTypes[i] == 2) {
                if (imageIds != null && imageIds[imageIdx] != -1) {
                    int imgW = imageWidths[imageIdx];
                    int imgH = imageHeights[imageIdx];
                    int imgY = (itemHeight - imgH >> 1) + (itemHeight - imgH) % 2
                            + yPos;
                    // High byte 0x800 aligns images right and 0x100 centres them; otherwise images
                    // follow each other from the left with gap between.
                    if (((alignFlags & 0xff00) ^ 0x800) == 0) {
                        xPos = g.getClipWidth() - 2 - 1 - gap;
                        paintIcon(g, imageIds[imageIdx], xPos, imgY,
                                Graphics.TOP | Graphics.RIGHT);
                    } else if (((alignFlags & 0xff00) ^ 0x100) == 0) {
                        xPos = (g.getClipWidth() - imgW) / 2;
                        paintIcon(g, imageIds[imageIdx], xPos, imgY,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        if (i > 0) {
                            xPos += gap;
                        }
                        paintIcon(g, imageIds[imageIdx], xPos, imgY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    xPos += imgW + 2;
                    usedWidth += imgW + 2;
                    imageIdx++;
                }
            } else if (itemTypes[i] == 0 || itemTypes[i] == 1 || itemTypes[i] == 3) {
                // Low byte 8 aligns text to the right edge and 1 centres it.
                if (((alignFlags ^ 8) & 0xff) == 0) {
                    xPos = g.getClipWidth();
                    g.drawString(wrappedTexts[textIdx].toString(), xPos, y,
                            Graphics.TOP | Graphics.RIGHT);
                } else if (((alignFlags ^ 1) & 0xff) == 0) {
                    xPos = g.getClipWidth() / 2;
                    g.drawString(wrappedTexts[textIdx].toString(), xPos, y,
                            Graphics.TOP | Graphics.HCENTER);
                } else if (focused && scrolling) {
                    // A focused scrolling row draws its full first text from scrollCursor on,
                    // clipped to the available width.
                    int clip_x = g.getClipX();
                    int clip_y = g.getClipY();
                    int clipWidth1 = g.getClipWidth();
                    int clipHeight1 = g.getClipHeight();
                    g.setClip(xPos, clip_y, getAvailableWidth() + 2, clipHeight1);
                    g.drawString(texts[textIdx].toString().substring(scrollCursor),
                            xPos, y, Graphics.TOP | Graphics.LEFT);
                    g.setClip(clip_x, clip_y, clipWidth1, clipHeight1);
                    if (textStartX == -1) {
                        textStartX = xPos;
                    }
                } else {
                    int textWidth = labelFont.stringWidth(wrappedTexts[textIdx]
                            .toString());
                    // A type-3 part at text index 0 is fitted again at paint time so it and the
                    // next text fit in what the images left.
                    if (textIdx == 0 && itemTypes[i] == 3) {
                        int following = 0;
                        if (textIdx + 1 < wrappedTexts.length) {
                            following = labelFont.stringWidth(wrappedTexts[textIdx + 1]
                                    .toString());
                        }
                        nextWidth = following;
                        int percentWidth = Math.min((rowWidth - usedWidth)
                                * percents[percentIdx] / 100, rowWidth - usedWidth
                                - nextWidth);
                        if (textWidth > percentWidth) {
                            wrappedTexts[textIdx] = new StringBuffer(ItemScreen
                                    .fitText(labelFont, texts[textIdx].toString(),
                                            percentWidth - 4));
                        }
                    }
                    g.drawString(wrappedTexts[textIdx].toString(), xPos, y,
                            Graphics.TOP | Graphics.LEFT);
                    if (textStartX == -1) {
                        textStartX = xPos;
                    }
                }
                // Type-3 parts advance by their share of the width still free; other texts advance
                // by their drawn width.
                if (itemTypes[i] == 3) {
                    xPos += Math.min((rowWidth - usedWidth) * percents[percentIdx]
                            / 100, rowWidth - usedWidth - nextWidth);
                    percentIdx++;
                } else {
                    xPos += g.getFont().stringWidth(wrappedTexts[textIdx].toString());
                }
                textIdx++;
            }
        }
        int lineHeight = valueFont.getHeight();
        int optionTop = y + labelFont.getHeight() + 2;

        // Option lines start at the x of the first drawn text, one under another, each cut to the
        // clip width.
        if (focusOptionsShown && hasOptions && options != null || optionsForced) {
            g.setFont(valueFont);
            for (int i = 0; i < options.length; i++) {
                String option = options[i];
                g.drawString(ItemScreen.fitText(valueFont, option,
                        g.getClipWidth() - textStartX), textStartX, optionTop,
                        Graphics.TOP | Graphics.LEFT);
                optionTop += lineHeight + 2;
            }
        }
    }

    public final void setChanged(boolean changed) {
        focusOptionsShown = true;
    }

    /**
     * Screen width without scroll bar, less 6, the mark icon's width and 4.
     */
    private int getChoiceWidth() {
        Image image = EmailUtils.getIcon(choiceImages[0]);
        int screenWidth = owner.getWidthNoScroll();
        return screenWidth - (6 + image.getWidth() + 4);
    }

    /**
     * Key and edit times start at creation, so isRecentKey is true for the first 1000 ms of the
     * item's life.
     */
    private FormItem(ItemScreen owner) {
        this.owner = owner;
        lastEditTime = lastKeyTime = System.currentTimeMillis();
    }

    public final void setOwner(ItemScreen owner) {
        this.owner = owner;
    }

    /**
     * Sets width to the owner's inner width, then height and, for some types, width from the
     * content; the values stay until width or height is reset to -2.
     */
    private void measureContent() {
        width = owner.getInnerWidth();
        switch (this.type) {
        case 1:
            // A label is 18 pixels high in mode 2, otherwise its font height plus 4.
            if (layoutMode == 2) {
                height = 18;
                return;
            }
            height = textFont.getHeight() + 4;
            return;
        case 2:
        case 3:
            // With a 15-pixel font and a one-line title a field is 4 + 15 + 6 + 17 = 42 high; an
            // icon taller than the title takes the title's place, and no title gives 4 + 15 + 8 =
            // 27.
            if (!hasFlag(8388608) && !EmailUtils.isEmpty(title)) {
                int titleHeight;
                if (hasFlag(536870912)) {
                    BaseItem[] pieces = splitPiecesFont(owner, title, titleFont,
                            false, ItemScreen.colorForeground, false, false, false,
                            width - 6, false);
                    titleHeight = pieces.length * (titleFont.getHeight() + 2);
                } else {
                    titleHeight = titleFont.getHeight() + 2;
                }
                height = 4 + textFont.getHeight() + 6;
                if (imageId != -2) {
                    height += Math.max(EmailUtils.getIcon(imageId).getHeight(),
                            titleHeight);
                    break;
                }
                height += titleHeight;
                return;
            }
            height = 4 + textFont.getHeight() + 8;
            return;
        // A choice group is 2, plus the title lines and 2, plus each row's line height and 2.
        case 5:
            height = 2;
            if (!EmailUtils.isEmpty(title)) {
                height += titleFont.getHeight() * titleLines.length + 2;
            }
            for (int i = 0; i < choiceLines.length; i++) {
                height += getChoiceLineHeight(choiceLines[i].length) + 2;
            }
            return;
        // An image item takes the image height and, when not expandable, one frame's width; text
        // adds its width and extraWidth.
        case 6:
            if (defaultSize) {
                width = 30;
                height = 30;
            } else {
                Image image;
                if (EmailUtils.isEmpty(imageSource)) {
                    image = EmailUtils.getIcon(imageId);
                } else {
                    image = EmailUtils.loadImage(imageSource);
                }
                if (image != null) {
                    height = image.getHeight();
                    if (!expandable) {
                        width = image.getWidth() / imageScale;
                    }
                }
            }
            if (text != null && text.length() > 0) {
                width += textFont.stringWidth(text.toString());
                width += extraWidth;
                return;
            }
            break;
        case 7: {
            Image image;
            if ((image = EmailUtils.getIcon(imageId)) != null) {
                height = image.getHeight() + 4;
                if (!expandable) {
                    width = image.getWidth() / imageScale;
                    return;
                }
            }
            break;
        }
        case 8:
            height = 2 + gaugeHeight + 2 + 2 * textFont.getHeight();
            return;
        // A list row is its label font plus 4, unless an image is taller.
        case 9:
            itemHeight = 2 + labelFont.getHeight() + 2;
            height = itemHeight;
            if (imageIds != null) {
                int max = 0;
                for (int i = 0; i < imageIds.length; i++) {
                    if (imageIds[i] != -1 && imageHeights[i] > max) {
                        max = imageHeights[i];
                    }
                }
                // A taller image sets itemHeight to its height and the row to one more pixel.
                if (max + 1 >= itemHeight) {
                    itemHeight = max;
                    height = max + 1;
                }
            }
            // Shown options add one line each of value font plus 2 under the text, when that is
            // taller.
            if (focusable && hasOptions && options != null && focusOptionsShown
                    || optionsForced) {
                int gapHeight = itemHeight - labelFont.getHeight();
                int textTop = (gapHeight >> 1) + gapHeight % 2;
                int optionsHeight = options.length * (valueFont.getHeight() + 2);
                int total = textTop + labelFont.getHeight() + optionsHeight + 2;
                height = Math.max(height, total);
            }
            // Non-focusable rows, such as the "-" separator, are 250 by 5, and paintFull draws
            // only a line for a height of 5.
            if (!focusable) {
                width = 250;
                height = 5;
                return;
            }
            break;
        // With a 15-pixel font and 5 rows: 4 + 15 + 17 * 5 + 8 = 112.
        case 16:
            height = 4 + titleFont.getHeight() + (textFont.getHeight() + 2)
                    * visibleRows + 4 + 4;
            return;
        case 17: {
            Image image;
            if ((image = EmailUtils.getIcon(selectedIconIndex)) != null) {
                height = image.getHeight();
            }
            width = 250;
            return;
        }
        case 18:
        case 22:
            return;
        // A ticker is its lines times the font height plus 4.
        case 23:
            height = tickerLines.length * (textFont.getHeight() + 4);
            return;
        // Other types measure one line of text plus extraWidth.
        default:
            height = textFont.getHeight() + 2;
            width = textFont.stringWidth(text.toString());
            width += extraWidth;
            break;
        }
    }

    /**
     * Adds symbols to the '1' key's cycle: punctChars into extraChars, then otherChars and then
     * extraChars into keyChars[1], each through unionKeySets so no character is added twice. The
     * first step adds only '`' and ' ', at indexes 38 and 39 of extraChars.
     */
    public static final void mergeKeySets() {
        Object[] data = unionKeySets(extraChars, extraPositions, punctChars,
                punctPositions);
        extraChars = (char[]) data[0];
        extraPositions = (int[][]) data[1];

        data = unionKeySets(keyChars[1], keyPositions[1], otherChars,
                otherPositions);
        keyChars[1] = (char[]) data[0];
        keyPositions[1] = (int[][]) data[1];

        data = unionKeySets(keyChars[1], keyPositions[1], extraChars,
                extraPositions);
        keyChars[1] = (char[]) data[0];
        keyPositions[1] = (int[][]) data[1];
    }

    /**
     * Appends each character of additions not already in chars, and for each slot j appends its
     * new index when additions2[j] held its old index. Both position arrays must have the same
     * slot count, else it prints and throws. Without new characters the inputs come back as they
     * were.
     */
    private static final Object[] unionKeySets(char[] chars,
            int[][] positions, char[] additions, int[][] additions2) {
        int charsLength = chars.length;
        int permutationCount = additions2.length;
        if (positions.length != permutationCount) {
            System.out.println("OZUI_ItemMisc.unionKeysSets: "
                    + "Integrity check failed");
            throw new NullPointerException("Integrity check failed");
        }
        char[] temp = new char[additions.length];
        int counter = 0;
        boolean[][] permutations = new boolean[permutationCount][];
        for (int j = 0; j < permutationCount; j++) {
            permutations[j] = new boolean[temp.length];
        }
        for (int i = 0; i < additions.length; i++) {
            char c = additions[i];
            boolean qualifies = true;
            for (int j2 = 0; j2 < charsLength; j2++) {
                if (c == chars[j2]) {
                    qualifies = false;
                    break;
                }
            }
            if (qualifies) {
                temp[counter] = c;
                for (int j = 0; j < permutationCount; j++) {
                    if (contains(additions2[j], i)) {
                        permutations[j][counter] = true;
                    }
                }
                counter++;
            }
        }
        if (counter > 0) {
            char[] union = new char[charsLength + counter];
            for (int i = 0; i < charsLength; i++) {
                union[i] = chars[i];
            }
            int[][] unionPermutations = new int[permutationCount][];
            for (int i = 0; i < permutationCount; i++) {
                unionPermutations[i] = positions[i];
            }
            for (int i = 0; i < counter; i++) {
                int index = charsLength + i;
                union[index] = temp[i];
                for (int j2 = 0; j2 < permutationCount; j2++) {
                    if (permutations[j2][i]) {
                        unionPermutations[j2] = append(unionPermutations[j2], index);
                    }
                }
            }
            return new Object[] { union, unionPermutations };
        }
        return new Object[] { chars, positions };
    }

    /**
     * A null list, like slot 0 of each key, contains nothing.
     */
    private static final boolean contains(int[] positions, int i) {
        if (positions != null) {
            for (int j = 0; j < positions.length; j++) {
                if (positions[j] == i) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new array one longer; a null list becomes a one-element array.
     */
    private static final int[] append(int[] positions, int i) {
        if (positions == null) {
            return new int[] { i };
        }
        int[] union = new int[positions.length + 1];
        for (int j = 0; j < positions.length; j++) {
            union[j] = positions[j];
        }
        union[positions.length] = i;
        return union;
    }

    /**
     * Splits text into pieces no wider than the owner's inner width less margin, in the default
     * font.
     */
    public static BaseItem[] splitPieces(ItemScreen owner, String text,
            boolean isMenu, boolean bold, int color, boolean strong,
            int margin, boolean prevReplace) {
        return splitPiecesFont(owner, text, ItemScreen.defaultFont, false,
                color, bold, strong, false, owner.getInnerWidth() - margin,
                false);
    }

    private static BaseItem[] splitPiecesFont(ItemScreen owner, String text,
            Font font, boolean isMenu, int color, boolean lineEnd,
            boolean bold, boolean spaced, int max, boolean colorBkg) {
        return splitPiecesFull(owner, text, font, isMenu, color, lineEnd,
                bold, spaced, max, false, false, false);
    }

    /**
     * Splits text on line breaks and then on spaces, and packs the words into LabelItem pieces no
     * wider than max through appendPiecesFull. The last word of every line but the final one ends
     * its line; the final one does so only with lineEnd, also copied to the last piece. Null text
     * or no pieces gives null.
     */
    public static BaseItem[] splitPiecesFull(ItemScreen owner, String text,
            Font font, boolean isMenu, int color, boolean lineEnd,
            boolean bold, boolean spaced, int max, boolean colorBkg,
            boolean force, boolean forceBreak) {
        Vector words = new Vector();
        Vector linePieces = new Vector();
        String[] lines;
        if ((lines = EmailUtils.splitString(text, '\n', false)) == null) {
            return null;
        }
        for (int i = 0; i < lines.length; i++) {
            linePieces.removeAllElements();
            String[] array;
            if ((array = EmailUtils.splitString(lines[i], ' ', true)) != null) {
                for (int i2 = 0; i2 < array.length; i2++) {
                    appendPiecesFull(owner, linePieces, font, array[i2], isMenu,
                            color, i2 == array.length - 1
                                    && (lineEnd || i != lines.length - 1),
                            bold, spaced, 0, false, max, '\0', colorBkg, false,
                            forceBreak);
                }
            }
            for (int i2 = 0; i2 < linePieces.size(); i2++) {
                words.addElement(linePieces.elementAt(i2));
            }
        }
        if (words.size() > 0) {
            LabelItem[] result = new LabelItem[words.size()];
            words.copyInto(result);
            result[result.length - 1].selectable = lineEnd;
            return result;
        }
        return null;
    }

    public static int appendPieces(ItemScreen owner, Vector target,
            Font font, String text, boolean isMenu, int color,
            boolean lineEnd, boolean bold, boolean spaced, int indentWidth,
            boolean noMerge, int availableWidth, char marker,
            boolean forceBreak) {
        return appendPiecesFull(owner, target, font, text, isMenu, -1, false,
                false, false, 0, noMerge, availableWidth, marker, forceBreak,
                false, false);
    }

    /**
     * Appends text to target as pieces continuing the current line: parts too wide for the rest of
     * the line are cut off and end their line, and a final remainder may be merged into the
     * previous plain piece. Returns the number of pieces made.
     */
    public static int appendPiecesFull(ItemScreen owner, Vector target,
            Font font, String text, boolean isMenu, int color,
            boolean lineEnd, boolean bold, boolean spaced, int indentWidth,
            boolean noMerge, int availableWidth, char marker,
            boolean forceBreak, boolean textOnly, boolean underline) {
        String txt = text;
        String label = null;
        int pieceType = 0;
        int pieces = 0;
        int totalWidth = 0;
        BaseItem prevPiece = null;
        boolean linked = isMenu;
        if (marker == '\ue001' || marker == '\ue002' || marker == '\ue005') {
            label = text;
            switch (marker) {
            case '\ue001':
                pieceType = 12;
                linked = true;
                break;
            case '\ue002': {
                pieceType = 10;
                int indexSep;
                int indexEnd;
                if (txt.startsWith("<URLSTART>")
                        && (indexSep = txt.indexOf("<URLSEP>")) > -1
                        && (indexEnd = txt.indexOf("<URLEND>", indexSep)) > -1) {
                    label = txt.substring("<URLSTART>".length(), indexSep);
                    txt = txt.substring(indexSep + "<URLSEP>".length(), indexEnd);
                    linked = true;
                    break;
                }
                int indexDollar;
                if ((indexDollar = txt.indexOf("$")) != -1) {
                    label = txt.substring(0, indexDollar);
                    txt = txt.substring(indexDollar + "$".length());
                }
                linked = true;
                break;
            }
            case '\ue005':
                pieceType = 11;
                linked = true;
                break;
            default:
                break;
            }
        }
        Font efont;
        if (pieceType == 0) {
            efont = font;
        } else {
            efont = fontForType(pieceType);
        }
        if (bold) {
            int style = efont.getStyle() | Font.STYLE_BOLD;
            efont = Font.getFont(efont.getFace(), style, efont.getSize());
        }

        // One pixel of slack; pLines is the width of the first line after indentWidth.
        availableWidth--;
        int pLines = availableWidth - indentWidth;
        if (target != null && target.size() > 0) {
            prevPiece = (BaseItem) target.elementAt(target.size() - 1);
            // Width already used on the current line by the pieces before this text. An
            // expandable piece closes its row in the layout, so the text starts a new line.
            if (!prevPiece.expandable) {
                totalWidth = 0 + measurePiecesTo(prevPiece, target, textOnly);
            }
        }

        // Piece widths include 19 pixels with spaced, else ItemScreen.pieceSpacing.
        int pieceWidth = efont.stringWidth(txt)
                + (spaced ? 19 : ItemScreen.pieceSpacing);
        // Each pass cuts off a part that fits the current line, then the next line gets the full
        // width.
        for (; !EmailUtils.isEmpty(txt) && pieceWidth > pLines - totalWidth; pLines = availableWidth, pieceWidth = efont
                .stringWidth(txt)
                + (spaced ? 19 : ItemScreen.pieceSpacing)) {
            // A part that would fit on a fresh line makes the previous piece end its line; one
            // that cannot fit anyway fills the rest of the current line.
            if (pieceWidth < pLines && prevPiece != null && !forceBreak) {
                prevPiece.setSelectable(true);
            } else if (pieceWidth >= pLines && prevPiece != null
                    && !prevPiece.isSelectable() && !prevPiece.isExpandable()
                    || forceBreak) {
                pLines -= totalWidth;
            }
            forceBreak = false;

            String part = txt;
            int partWidth = efont.stringWidth(part)
                    + (spaced ? 19 : ItemScreen.pieceSpacing);
            // First guess from the overflow: a 200-pixel part on 150 pixels keeps 75 percent, so
            // 15 + 4 = 19 characters of a 20-character text.
            int cutPercent = 100 - (partWidth - pLines) * 100 / partWidth;
            int cutLength;
            if ((cutLength = Math.min(part.length() * cutPercent / 100 + 4,
                    part.length())) > 0) {
                // Trim one character at a time from the guess until the part fits.
                do {
                    int cut = cutLength;
                    cutLength = cut - 1;
                    part = part.substring(0, cut);
                } while (cutLength > 0
                        && efont.stringWidth(part)
                                + (spaced ? 19 : ItemScreen.pieceSpacing) > pLines);
            }
            txt = txt.substring(part.length(), txt.length());
            if (!EmailUtils.isEmpty(part)) {
                BaseItem p;
                if (pieceType != 0 && pieceType != 21) {
                    (p = createTypedPiece(owner, part, pieceType, true, false,
                            color, bold, spaced)).setLabel(label);
                } else {
                    p = createStyledPiece(owner, part, isMenu, false, color,
                            bold, spaced, underline);
                }
                if (txt.length() > 0) {
                    p.setSelectable(true);
                }
                // Consecutive pieces of one link, with the same type and label, are chained
                // through nextItem and prevItem.
                if (linked && prevPiece != null && prevPiece.type == pieceType
                        && (prevPiece.getLabel() == label || prevPiece.getLabel() != null
                                && prevPiece.getLabel().equals(label))) {
                    prevPiece.nextItem = p;
                    p.prevItem = prevPiece;
                }
                target.addElement(p);
                prevPiece = p;
                // Fewer than 8 pixels left ends the line when more text follows.
                if ((totalWidth = measurePiecesTo(p, target, false)) >= availableWidth - 8
                        && !EmailUtils.isEmpty(txt)) {
                    prevPiece.setSelectable(true);
                    totalWidth = 0;
                }
            } else {
                // Nothing fit: end the current line and retry on an empty one.
                prevPiece.setSelectable(true);
                totalWidth = 0;
            }
            noMerge = false;
            pieces++;
        }
        if (!EmailUtils.isEmpty(txt)) {
            // A plain remainder joins the previous piece when that piece is on an open line,
            // merging is allowed and both have the same type and label.
            if (prevPiece != null
                    && !prevPiece.selectable
                    && !prevPiece.expandable
                    && !noMerge
                    && target.size() > 0
                    && ((prevPiece.type == 0 || prevPiece.type == 21)
                            && prevPiece.type == pieceType || prevPiece.type == pieceType
                            && prevPiece.getLabel().equals(label))) {
                LabelItem lastLabel = (LabelItem) prevPiece;
                lastLabel.text = new StringBuffer().append(lastLabel.text)
                        .append(txt).toString();
                if (lineEnd) {
                    prevPiece.setSelectable(lineEnd);
                }
            } else {
                BaseItem p;
                if (pieceType != 0 && pieceType != 21) {
                    (p = createTypedPiece(owner, txt, pieceType, true, false,
                            color, bold, spaced)).setLabel(label);
                } else {
                    p = createStyledPiece(owner, txt, isMenu, lineEnd, color,
                            bold, spaced, underline);
                }
                if (linked && prevPiece != null && prevPiece.type == pieceType
                        && (prevPiece.getLabel() == label || prevPiece.getLabel() != null
                                && prevPiece.getLabel().equals(label))) {
                    prevPiece.nextItem = p;
                    p.prevItem = prevPiece;
                }
                pieces++;
                // A remainder holding a line break ends its line.
                for (int i = 0; i < txt.length(); i++) {
                    if (txt.charAt(i) == '\n') {
                        p.setSelectable(true);
                    }
                }
                target.addElement(p);
            }
        }
        return pieces;
    }

    /**
     * Width of cp plus the pieces before it on its line, including left padding.
     */
    public static int measurePieces(BaseItem cp, Vector items) {
        return measurePiecesTo(cp, items, false);
    }

    /**
     * Width of cp plus the pieces before it, back to the last one that ends a line (selectable or
     * expandable). With a vector the walk goes backwards from its second-to-last element;
     * otherwise it follows previous links through text, link and image pieces. noprop leaves out
     * left padding and skips earlier images.
     */
    private static int measurePiecesTo(BaseItem cp, Vector items, boolean noprop) {
        if (cp == null) {
            return 0;
        }
        int totalWidth;
        if (cp.type == 6) {
            totalWidth = 0 + cp.getWidth4();
        } else if (noprop) {
            totalWidth = 0 + ((LabelItem) cp).font.stringWidth(((LabelItem) cp).text
                    .toString());
        } else {
            totalWidth = 0 + (((LabelItem) cp).font.stringWidth(((LabelItem) cp).text
                    .toString()) + ((LabelItem) cp).leftPadding);
        }
        BaseItem p = null;
        if (items != null && items.size() > 1) {
            p = (BaseItem) items.elementAt(items.size() - 2);
        } else if (cp.previous != null
                && (cp.previous.type == 0 || cp.previous.type == 10
                        || cp.previous.type == 12 || cp.previous.type == 11
                        || cp.previous.type == 21 || cp.previous.type == 6)) {
            p = cp.previous;
        }
        int itemsIndex = 0;
        if (items != null) {
            itemsIndex = items.size() - 2;
        }
        while (p != null && !p.selectable && !p.expandable) {
            if (p.type == 6) {
                if (!noprop) {
                    totalWidth += p.getWidth4();
                }
            } else if (noprop) {
                totalWidth += ((LabelItem) p).font.stringWidth(((LabelItem) p).text
                        .toString());
            } else {
                totalWidth += ((LabelItem) p).font.stringWidth(((LabelItem) p).text
                        .toString()) + ((LabelItem) p).leftPadding;
            }
            BaseItem pp = p;
            if (items != null && items.size() > 0) {
                if (--itemsIndex >= 0) {
                    p = (BaseItem) items.elementAt(itemsIndex);
                    continue;
                }
                p = null;
                continue;
            }
            if (pp.previous != null
                    && (pp.previous.type == 0 || pp.previous.type == 10
                            || pp.previous.type == 12 || pp.previous.type == 11
                            || pp.previous.type == 21 || pp.previous.type == 6)) {
                p = pp.previous;
                continue;
            }
            p = null;
        }
        return totalWidth;
    }

    public final void setHasOptions(boolean hasOptions) {
        this.hasOptions = true;
    }

    public final boolean isOptionsForced() {
        return optionsForced;
    }

    public final void setOptions(String[] options) {
        this.options = options;
    }

    public final String[] getOptions() {
        return options;
    }

    /**
     * Forces the option lines on when options exist, otherwise off; update measures again,
     * repaints and scrolls to the item.
     */
    public final void setOptionsShown(boolean optionsShown, boolean update) {
        if (optionsShown && options != null) {
            optionsForced = true;
        } else {
            optionsForced = false;
        }
        if (update) {
            measureContent();
            owner.markDirty();
            owner.refreshItem(this, true);
            owner.scrollToItem(this);
        }
    }

    /**
     * One cell of the character overlay (type 19): focusable, fixed size, its text the character
     * it types.
     */
    public static FormItem newCharItem(ItemScreen owner, Character chr,
            boolean dynamic, boolean highlight, int height, int width,
            boolean enabled) {
        FormItem item = new FormItem(owner);
        item.enabled = enabled;
        item.expandable = false;
        item.setTextInternal(chr.toString());
        item.type = 19;
        item.timed = false;
        item.selectable = false;
        item.focusable = true;
        item.height = height;
        item.width = width;
        return item;
    }

    /**
     * Cell frame with the character centred; focus fills the cell and changes the text colour.
     */
    private void paintCheck(Graphics graphics, boolean focused) {
        if (focused) {
            graphics.setColor(ItemScreen.colorThumb);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.setColor(ItemScreen.colorForeground);
        graphics.drawRect(0, 0, width, height);
        if (focused) {
            graphics.setColor(ItemScreen.colorSlot38);
        } else {
            graphics.setColor(ItemScreen.colorForeground);
        }
        graphics.setFont(textFont);
        int temp2 = (height - textFont.getHeight()) / 2 - 1;
        int temp = (width - textFont.stringWidth(text.toString())) / 2;
        String ch;
        if ((ch = text.toString()).equals(new Character('\n').toString())) {
            // the line break key is drawn as a return arrow
            int iCharWidth = textFont.charWidth('W');
            graphics.drawLine((width + iCharWidth) / 2, height / 2 - 2,
                    (width + iCharWidth) / 2, height / 2);
            graphics.drawLine((width + iCharWidth) / 2, height / 2,
                    (width - iCharWidth) / 2, height / 2);
            graphics.drawLine((width - iCharWidth) / 2, height / 2,
                    (width - iCharWidth) / 2 + 2, height / 2 - 2);
            graphics.drawLine((width - iCharWidth) / 2, height / 2,
                    (width - iCharWidth) / 2 + 2, height / 2 + 2);
            return;
        }
        graphics.drawString(ch, temp, temp2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Solid foreground rectangle of the given size (type 20).
     */
    public static FormItem newBlock(ItemScreen parent, int height, int width,
            boolean enabled) {
        FormItem layout = new FormItem(parent);
        layout.focusable = false;
        layout.timed = false;
        layout.type = 20;
        layout.enabled = enabled;
        layout.height = height;
        layout.width = width;
        return layout;
    }

    /**
     * Types this cell's first character into owner.ownerItem, the field the overlay belongs to,
     * reports it through onChar and closes the overlay; false without that field, its screen or a
     * character.
     */
    private boolean confirmOption() {
        if (owner == null) {
            return false;
        }
        if (owner.ownerScreen == null) {
            return false;
        }
        if (owner.ownerItem == null) {
            return false;
        }
        if (text != null && text.length() > 0) {
            owner.ownerItem.insertChar(text.charAt(0));
            AbstractMidletApp.instance.onChar(text.charAt(0));
            ItemScreen.hideOverlay();
            return true;
        }
        return false;
    }

    /**
     * code packs an icon id with the low byte cleared, a frame count in bits 4 to 7 and a frame
     * index in bits 0 to 3. With a count, only that frame of the strip is drawn: count 4 and index
     * 2 on a 64-pixel strip draw pixels 32 to 47.
     */
    public static void paintIcon(Graphics g, int code, int x, int y, int anchor) {
        int frameCount = code >> 4 & 0xf;
        int frame = code & 0xf;
        Image bitmap = EmailUtils.getIcon(code & ~0xff);
        if (frameCount == 0) {
            g.drawImage(bitmap, x, y, anchor);
            return;
        }
        int frameWidth = bitmap.getWidth() / frameCount;
        g.drawRegion(bitmap, frame * frameWidth, 0, frameWidth, bitmap
                .getHeight(), 0, x, y, anchor);
    }

    public final void setNotEditable(boolean z) {
        this.cursorVisible = false;
    }

    public static FormItem newTicker(ItemScreen parent, String text) {
        FormItem item = new FormItem(parent);
        item.focusable = false;
        item.enabled = false;
        item.expandable = false;
        item.type = 23;
        BaseItem[] pieces;
        if ((pieces = splitPiecesFull(parent, text, EmailUtils.getDefaultFont(),
                false, -1, true, false, false, parent.getInnerWidth() - 4 - 32,
                false, false, false)) != null) {
            item.tickerLines = new String[pieces.length];
            for (int i = 0; i < pieces.length; i++) {
                item.tickerLines[i] = ((LabelItem) pieces[i]).text.toString();
            }
        }
        return item;
    }

    public final void setTicker(String text) {
        BaseItem[] pieces;
        if ((pieces = splitPiecesFull(owner, text, EmailUtils.getDefaultFont(),
                false, -1, true, false, false, owner.getInnerWidth() - 4,
                false, false, false)) != null) {
            tickerLines = new String[pieces.length];
            for (int i = 0; i < pieces.length; i++) {
                tickerLines[i] = ((LabelItem) pieces[i]).text.toString();
            }
        }
    }

    /**
     * Draws a rule 16 pixels in from each side, then each line centred below it.
     */
    private void paintTicker(Graphics g) {
        int y = 2 + gaugeHeight + 2;
        if (tickerLines != null) {
            int lineY = y + textFont.getHeight();
            g.drawLine(16, lineY + 3, g.getClipWidth() - 16, lineY + 3);
            int textY = lineY + (textFont.getHeight() / 2 + 1);
            g.setFont(textFont);
            for (int i = 0; i < tickerLines.length; i++) {
                int x = (g.getClipWidth() - textFont.stringWidth(tickerLines[i])) / 2;
                g.drawString(tickerLines[i], x, textY, Graphics.TOP
                        | Graphics.LEFT);
                textY += textFont.getHeight();
            }
        }
    }

    /**
     * With flag 268435456 and focus, the run is drawn in colorNormal on a foreground bar;
     * otherwise nothing is drawn here and the caller's colour stays.
     */
    private void paintHighlight(Graphics g, boolean focused, int x, int y,
            int w, int h) {
        if (hasFlag(268435456) && focused) {
            g.setColor(ItemScreen.colorForeground);
            g.fillRect(x, y, w, h);
            g.setColor(ItemScreen.colorNormal);
        }
    }

    /**
     * True when any character is above U+024F, the end of Latin Extended-B; null or empty text is
     * false.
     */
    private static boolean hasWideChars(String str) {
        if (EmailUtils.isEmpty(str)) {
            return false;
        }
        boolean wide = false;
        char[] arr = str.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] > '\u024f') {
                wide = true;
            }
        }
        return wide;
    }

    /**
     * For text fields only: loads the mode icon once, then enters icon mode with flag 268435456
     * when the text holds wide characters and that mode exists, or leaves it and clears the flag
     * when the text no longer does.
     */
    private void refreshCursor() {
        if (this.type != 2 && this.type != 3 && this.type != 4
                && this.type != 16) {
            return;
        }
        if (modeIcon == null) {
            try {
                modeIcon = EmailUtils.getIcon(1124352);
            } catch (Exception e) {
                // the mode icon is optional
            }
        }
        if (hasWideChars(getTextValue())) {
            if (indexOfIcon > -1) {
                inputMode = indexOfIcon;
                setFlag(268435456, true);
                return;
            }
        } else if (inputMode == indexOfIcon) {
            setFlag(268435456, false);
            advanceMode(true);
        }
    }
}
