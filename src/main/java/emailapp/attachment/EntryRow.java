/*
 * Draws one file or folder as a two-line row: an icon or thumbnail at the left, the name on the
 * first line and, when known, the size right-aligned below it. The first paint of a file row asks
 * the app controller for a thumbnail. The answer comes back through onResult, which stores the
 * path on the row and on the FileEntry and marks the owning screen dirty. Decoded thumbnails are
 * shared through a static image cache.
 */
package emailapp.attachment;

import emailapp.listener.AbstractMidletApp;
import emailapp.media.ResultListener;
import emailapp.ui.BaseItem;
import emailapp.ui.ItemScreen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EntryRow extends BaseItem
    implements ResultListener
{
    public EntryRow(FileEntry fi, ItemScreen item)
    {
        owner = item;
        entry = fi;
        color = ItemScreen.colorForeground;
        focusable = true;
        // imageUrl is still null here, so this yields the stock icon. Height is two font lines or
        // the icon height, whichever is taller, plus two; for example, font 14 and icon 16 give
        // max(28, 16) + 2 = 30.
        Image image = loadIcon(entry);
        if(image != null)
            height = Math.max(emailapp.util.EmailUtils.getDefaultFont().getHeight() << 1, image.getHeight()) + 2;
        else
            height = (emailapp.util.EmailUtils.getDefaultFont().getHeight() << 1) + 2;
        // A preview already recorded on the entry is reused, so revisiting a folder does not
        // request it again.
        if(!entry.directory && entry.cached && entry.preview != null)
            onResult(entry.preview, 0);
    }

    public final void onResult(String path, int maxItems)
    {
        // A null path is ignored, and the marker stays, so no new request is sent.
        if(path != null)
        {
            imageUrl = path;
            entry.preview = imageUrl;
            if(owner != null)
                owner.markDirty();
        }
    }

    private Image loadIcon(FileEntry fi)
    {
        // Only a real thumbnail path is loaded; null, empty and the request marker fall through to
        // a stock icon. A failed read or decode is swallowed and also ends at the stock icon.
        if(!fi.directory && focusable && imageUrl != null && imageUrl.length() > 0 && imageUrl.compareTo("REQUESTED") != 0)
            try
            {
                Image image1 = null;
                if((image1 = imageCache.get(imageUrl)) != null)
                    return image1;
                byte data[] = emailapp.util.EmailUtils.readFileBytes(imageUrl);
                image1 = Image.createImage(data, 0, data.length);
                imageCache.put(imageUrl, image1);
                return image1;
            }
            catch(Exception ignored) { }
        int i;
        // Uncached entries, directories and files each get their own icon, checked in that order.
        if(!fi.cached)
            i = 0x112232;
        else
        if(fi.directory)
            i = 0x112230;
        else
            i = 0x112231;
        return emailapp.util.EmailUtils.getIcon(i);
    }

    public final int getPreferredHeight()
    {
        return height;
    }

    public final int getHeight4()
    {
        return height;
    }

    public final int getWidth4()
    {
        return width;
    }

    protected final void onFocusChanged(boolean flag)
    {
    }

    protected final void setColor(int col)
    {
        color = col;
    }

    protected final void setWidth(int w)
    {
        width = w;
    }

    protected final void paint(Graphics g, boolean locked, boolean focused)
    {
        // A width of zero means none was set, so the clip width is used and kept.
        if(width == 0)
            width = g.getClipWidth();
        int w = width;
        int h = height;
        int bgColor1 = ItemScreen.colorSlot36;
        int bgColor2 = ItemScreen.colorThumb;
        int bgColor3 = ItemScreen.colorSlot35;
        int bgColor4 = ItemScreen.colorSlot37;
        if(focused)
        {
            bgColor2 = bgColor3;
            bgColor1 = bgColor4;
        }
        if(locked)
        {
            // In flat style the row is a one-pixel bgColor1 border with bgColor2 inside. Otherwise
            // two rectangles offset by one pixel form a shadow, and focus swaps which one lies on
            // top.
            if(ItemScreen.isFlatStyle())
            {
                g.setColor(bgColor1);
                g.fillRect(0, 0, w, h);
                g.setColor(bgColor2);
                g.fillRect(1, 1, w - 1 - 1, h - 1 - 1);
            } else
            {
                int r = w - 1;
                int bottom = h - 1;
                if(!focused)
                {
                    g.setColor(bgColor1);
                    g.fillRect(1, 1, r, bottom);
                    g.setColor(bgColor2);
                    g.fillRect(0, 0, r, bottom);
                } else
                {
                    g.setColor(bgColor1);
                    g.fillRect(0, 0, r, bottom);
                    g.setColor(bgColor2);
                    g.fillRect(1, 1, r, bottom);
                }
            }
            g.setColor(ItemScreen.colorForeground);
        } else
        {
            g.setColor(color);
        }
        int overlap = 0;
        Image image = loadIcon(entry);
        if(image != null)
        {
            // Height is recomputed on each paint, so it grows once a taller thumbnail replaces the
            // icon. Anchor 20 is TOP|LEFT, and the text starts just past the image width.
            height = Math.max(emailapp.util.EmailUtils.getDefaultFont().getHeight() << 1, image.getHeight()) + 2;
            g.drawImage(image, 1, 1, 20);
            overlap = image.getWidth();
        }
        Font frontFont = emailapp.util.EmailUtils.getDefaultFont();
        g.setFont(frontFont);
        String name = entry.name;
        if(entry.directory)
        {
            String path = entry.path;
            if(entry.path.startsWith("file:///"))
                path = entry.path.substring("file:///".length());
            if(path.charAt(path.length() - 1) == '/')
                path = path.substring(0, path.length() - 1);
            String volumeName = System.getProperty((new StringBuffer()).append("com.nokia.dir.name:").append(path).toString());
            if(!emailapp.util.EmailUtils.isEmpty(volumeName))
                name = volumeName;
        }
        name = ItemScreen.abbreviateMiddle(frontFont, name, w - 1 - overlap, 1, 3);
        g.drawString(name, overlap + 1, 0, 20);
        // A size of -1 leaves the second line blank. Anchor 24 is TOP|RIGHT, so the size ends at
        // the right edge.
        if(entry.size != -1L)
        {
            String sizeStr = emailapp.util.EmailUtils.formatSize(entry.size);
            g.drawString(sizeStr, w - 1, frontFont.getHeight(), 24);
        }
        // Request a thumbnail once; the marker keeps it from being requested again
        if(!entry.directory && focusable && emailapp.util.EmailUtils.isEmpty(imageUrl) && AbstractMidletApp.instance.controller != null)
        {
            // Option 1 tags this as a thumbnail request, the kind FolderBrowser drops before
            // changing screens.
            AbstractMidletApp.instance.controller.sendRequest(entry.path, 24, 24, this, 1);
            imageUrl = "REQUESTED";
        }
    }

    public final FileEntry getEntry()
    {
        return entry;
    }

    public static Font getFont()
    {
        return emailapp.util.EmailUtils.getDefaultFont();
    }

    private static ImageCache imageCache = new ImageCache(25);
    private FileEntry entry;
    private int color;
    private int width;
    private int height;
    /**
     * Null until a request is sent, then the marker string, then the thumbnail path from onResult.
     */
    private String imageUrl;

}
