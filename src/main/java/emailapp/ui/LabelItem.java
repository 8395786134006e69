/*
 * Draws a single line of text with optional focus highlight, indentation and underline. For types
 * 10, 11 and 12, the item offers one command that turns its BaseItem label into a URL and passes
 * it, together with the type, to AbstractMidletApp.openUrl. The underlined font is built lazily by
 * the height methods.
 */
package emailapp.ui;

import emailapp.listener.AbstractMidletApp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends BaseItem {

    protected LabelItem (String text, boolean canFocus, boolean canSelect) {
        this.text = text;
        enabled = true;
        expandable = false;
        type = 0;
        timed = false;
        selectable = canSelect;
        focusable = canFocus;
    }

    public final void setTextColor (int color) {
        textColor = color;
    }

    public final void setUnderline (boolean flag) {
        underline = flag;
    }

    protected final void paint (Graphics g, boolean curr, boolean chosen) {
        int x, y, w, h;
        boolean indented;

        x = y = 0;
        if (text.length() > 0) {
            indented = false;
            // Only spacing 1, the BaseItem default, indents the text by labelIndent plus
            // leftPadding.
            if (spacing == 1) {
                x = ItemScreen.labelIndent + leftPadding;
                indented = true;
            }
            if (focusable && curr) {
                g.setColor(ItemScreen.colorThumb);
                // The highlight is the text width plus 2. When indented, leftPadding is subtracted
                // because x already includes it.
                w = getWidth4() + 2;
                h = font.getHeight() + 1;
                if (indented) w -= leftPadding;
                g.fillRect(x - 1, y + 2, w, h);
                g.setColor(ItemScreen.colorSlot38);
            } else {
                g.setColor(textColor);
            }
            g.setFont(font);
            g.drawString(text, x, y + 2, Graphics.LEFT|Graphics.TOP);
        }
    }

    protected final void onFocusChanged (boolean gained) {
    }

    protected final Command[] getCommands () {
        // Each link type gets exactly one command: open link, call, or mail.
        if (type == 10) return new Command[]{ItemScreen.openLinkCommand};
        if (type == 11) return new Command[]{ItemScreen.callCommand};
        if (type == 12) return new Command[]{ItemScreen.mailCommand};
        return null;
    }

    protected final boolean handleCommand (Command c) {
        String lstr;
        String chars;
        int i, j, len;
        byte[] b;

        // Any of the three link commands is accepted for any link type, so the branch depends only
        // on the type.
        if ((type == 11 || type == 10 || type == 12) && (c == ItemScreen.openLinkCommand || c == ItemScreen.callCommand || c == ItemScreen.mailCommand)) {
            // The URL is built from the BaseItem label, not from the displayed text.
            lstr = getLabel();
            if (type == 10) {
                if (lstr.startsWith("HTTP") || lstr.startsWith("RTSP") || lstr.startsWith("WAP")) {
                    lstr = lstr.toLowerCase();
                }
                if (!lstr.toLowerCase().startsWith("http") && !lstr.startsWith("rtsp") && !lstr.startsWith("wap")) {
                    lstr = new StringBuffer().append("http://").append(lstr).toString();
                }
            } else if (type == 11) {
                chars = ".-()+ ";
                b = chars.getBytes();
                len = b.length;
                i = 0;
                // strip separators, keeping a leading '+' and the last character
                while (i < len) {
                    // indexOf finds only the first occurrence, so the loop stays on one separator
                    // until it cannot remove any more. For example, +1 (555) 123-4567 becomes
                    // +15551234567 and then tel:+15551234567.
                    j = lstr.indexOf((char) b[i]);
                    if (j != -1 && (((char) b[i] != '+') || (j != 0)) && j < lstr.length() - 1) {
                        lstr = new StringBuffer().append(lstr.substring(0, j)).append(lstr.substring(j + 1)).toString();
                        continue;
                    }
                    i++;
                }
                lstr = new StringBuffer().append("tel:").append(lstr).toString();
            }
            // Type 12 labels are passed on unchanged.
            AbstractMidletApp.instance.openUrl(lstr, type);
            return true;
        }
        return false;
    }

    public final String getText () {
        return text;
    }

    public final int getWidth4 () {
        return leftPadding + font.stringWidth(text);
    }

    /**
     * Both height methods swap in an underlined copy of the font when underline is set, so
     * whichever runs first changes the font that later paints and width checks use. The height is
     * the font height plus 2.
     */
    public final int getPreferredHeight () {
        if (underline) {
            font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED, font.getSize());
        }
        return font.getHeight() + 4 - 2;
    }

    public final int getHeight4 () {
        if (underline) {
            font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED, font.getSize());
        }
        return font.getHeight() + 4 - 2;
    }

    public final void setLeftPadding (int x) {
        leftPadding = x;
    }

    /**
     * Defaults come from ItemScreen's shared foreground color and plain font.
     */
    protected int textColor = ItemScreen.colorForeground;
    protected int leftPadding = 0;
    protected Font font = ItemScreen.plainFont;
    protected String text;
    protected boolean underline = false;

}
