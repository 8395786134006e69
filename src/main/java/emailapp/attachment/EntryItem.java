/*
 * Wraps one file row in a form item so a FileEntry can appear on a standard Form. The item is as
 * tall as the row and as wide as the form, and painting hands the graphics to the row after
 * updating its colour and width.
 */
package emailapp.attachment;

import emailapp.listener.AbstractMidletApp;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class EntryItem extends CustomItem
{
    public EntryItem(Form f, FileEntry fi)
    {
        super(null);
        form = f;
        entry = fi;
        row = new EntryRow(fi, null);
        EntryRow.getFont();
    }

    protected final int getMinContentHeight()
    {
        return row.getPreferredHeight();
    }

    protected final int getMinContentWidth()
    {
        return form.getWidth();
    }

    protected final int getPrefContentHeight(int i)
    {
        return getMinContentHeight();
    }

    protected final int getPrefContentWidth(int i)
    {
        return getMinContentWidth();
    }

    protected final void paint(Graphics g, int w, int h)
    {
        // Colour and width are pushed before each paint because the form may resize. The row has
        // no owner, so thumbnail results do not trigger a repaint through it.
        row.setColor(AbstractMidletApp.instance.display.getColor(1));
        row.setWidth(getMinContentWidth());
        row.paint(g, false, false);
    }

    private Form form;
    public FileEntry entry;
    private EntryRow row;
}
