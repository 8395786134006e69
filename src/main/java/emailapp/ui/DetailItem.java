/*
 * Shows one MailEntry as an image, drawn by ImageItem2, followed by a single line of small-font
 * text trimmed to fit the space left. The factory chooses the title, corner color and fallback
 * text, and passes the entry itself as the ResultListener. onShow refreshes the image and fallback
 * paths from the entry before the parent shows them.
 */
package emailapp.ui;

import emailapp.compose.MailScreen;
import emailapp.media.ResultListener;
import emailapp.prefs.MailEntry;
import emailapp.util.EmailUtils;

import javax.microedition.lcdui.Graphics;

public final class DetailItem extends ImageItem2 {

    public static DetailItem create (ItemScreen owner, MailEntry entry, int top, int bottom) {
        String title = entry.displayName;
        // Entries without a display name are titled by their path.
        if (EmailUtils.isEmpty(title)) {
            title = entry.path;
        }
        return new DetailItem(owner, title, entry.imagePath, MailScreen.attachmentIcon(entry), entry.selected, top, bottom, entry, describe(entry), entry);
    }

    private DetailItem (ItemScreen owner, String text, String imagePath, int cornerColor, boolean selected,
            int top, int bottom, MailEntry entry, String fallback, ResultListener listener) {
        super(owner, imagePath, cornerColor, fallback, listener);

        this.source = entry;
        // Width left for the text: the owner's inner width minus top, bottom and the image width.
        // For example, 200 - 4 - 40 - 4 leaves 152 px.
        int width = this.owner.getInnerWidth() - top - getWidth4() - bottom;
        this.text = ItemScreen.fitText(ItemScreen.smallFont, text, width);
        enabled = true;
        expandable = false;
        timed = false;
        selectable = true;
        focusable = true;
        type = 21;
        this.selected = selected;
    }

    /**
     * Height is the larger of the image height and one small-font line plus 2; for example, a 16
     * px image with a 14 px font gives 16.
     */
    public final int getPreferredHeight () {
        int h1;
        int h2;

        h1 = super.getPreferredHeight();
        if (!EmailUtils.isEmpty(text)) {
            h2 = ItemScreen.smallFont.getHeight() + 2;
            if (h2 > h1) return h2;
        }
        return h1;
    }

    protected final void paint (Graphics g, boolean curr, boolean chosen) {
        if (EmailUtils.isEmpty(text)) {
            super.paint(g, curr, chosen);
            return;
        }
        int h1, h2, fh, y, x, th;

        h1 = super.getPreferredHeight();
        y = 0;
        // When the text line is taller than the image, the image is shifted down by half the
        // difference and translate(0, y) undoes the shift. For example, a 10 px image and a 16 px
        // line give a 3 px shift.
        if ((h2 = ItemScreen.smallFont.getHeight() + 2) > h1) {
            fh = (h2 - h1) / 2;
            g.translate(0, fh);
            y = -fh;
        }

        super.paint(g, curr, chosen);
        g.translate(0, y);

        x = super.getWidth4() + 2;
        // Centers the text against the image height; for example, a height of 20 and a 16 px line
        // give y = 2. The value goes negative when the text is taller.
        y = (super.getHeight4() - h2) / 2;
        th = ItemScreen.smallFont.stringWidth(text);
        if (curr) {
            g.setColor(ItemScreen.colorThumb);
            g.fillRect(x - 1, y, th + 2, ItemScreen.smallFont.getHeight() + 1);
            g.setColor(ItemScreen.colorSlot38);
        } else {
            // Selected entries that are not highlighted use colorSlot32.
            if (selected) g.setColor(ItemScreen.colorSlot32);
            else g.setColor(ItemScreen.colorForeground);
        }
        g.setFont(ItemScreen.smallFont);
        g.drawString(text, x, y, Graphics.LEFT|Graphics.TOP);
    }

    protected final void onShow () {
        MailEntry entry;

        entry = source;
        if (entry != null) {
            // Re-reading the paths on every show lets changes made to the entry while hidden
            // appear.
            imagePath = entry.imagePath;
            fallbackPath = describe(entry);
        }
        super.onShow();
    }

    private String text;
    private boolean selected;
    private MailEntry source;

    /**
     * Falls back to the cached form of the entry's path when there is no description.
     */
    private static String describe (MailEntry entry) {
        if (EmailUtils.isEmpty(entry.description)) return EmailUtils.getCachedPath(entry.path);
        return entry.description;
    }

}
