/*
 * A list item that shows one picture inside a square box at most 40 pixels wide, cut to a quarter
 * of the owning screen's width when that is smaller. The picture is read from a local file path.
 * When that path is empty or fails, the default icon is shown, and if a fallback path is given the
 * app controller is asked to fetch it at the box size. The controller's answer comes back through
 * onResult, which passes it to the optional listener, stores the new path and reloads from it.
 * onShow repeats the first load each time the item is shown.
 */
package emailapp.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import emailapp.listener.AbstractMidletApp;
import emailapp.media.ResultListener;
import emailapp.util.EmailUtils;

public class ImageItem2 extends BaseItem implements ResultListener {
    private Image image;
    private int defaultImageId;
    protected String imagePath;
    protected String fallbackPath;
    private ResultListener listener;

    private int maxWidth = 40;
    private int maxHeight = 40;
    private int paddedWidth;
    private int paddedHeight;

    public ImageItem2(ItemScreen owner, String imagePath, int defaultImageId, String fallbackPath, ResultListener listener) {
        this.owner = owner;
        this.imagePath = imagePath;
        this.defaultImageId = defaultImageId;
        this.fallbackPath = fallbackPath;
        this.listener = listener;

        // shrink the image box to a quarter of the owner's width when that is smaller
        int half = (25 * this.owner.getWidth2()) / 100;
        // A zero or negative result also keeps 40. A width of 120 gives 30, while 240 gives 60,
        // which is above 40 and so keeps 40.
        if (half > maxWidth || half <= 0) {
            // keep default
        } else {
            maxWidth = half;
        }
        maxHeight = maxWidth;
        // One pixel of margin on each side, one above and three below.
        paddedWidth = 1 + maxWidth + 1;
        paddedHeight = 1 + maxHeight + 3;

        loadImage(this.imagePath, this.fallbackPath);
    }

    public final void onResult(String path, int msgType) {
        if (path != null) {
            if (listener != null) {
                listener.onResult(path, msgType);
            }
            this.imagePath = path;
            // Passing null as the remote path keeps a failed load from requesting the same picture
            // again.
            this.loadImage(this.imagePath, null);
        }
    }

    private void loadImage(String localPath, String remoteUrl) {
        if (!EmailUtils.isEmpty(localPath)) {
            try {
                byte[] data = EmailUtils.readFileBytes(localPath);
                this.image = Image.createImage(data, 0, data.length);
                if (owner != null) {
                    owner.repaint2();
                }
                return;
            } catch (Exception ignored) {
            }
        }
        this.image = EmailUtils.getIcon(defaultImageId);
        if (owner != null) {
            owner.repaint2();
        }
        if (!EmailUtils.isEmpty(remoteUrl) && AbstractMidletApp.instance.controller != null) {
            AbstractMidletApp.instance.controller.sendRequest(remoteUrl, maxWidth, maxHeight, this, 0);
        }
    }

    public int getPreferredHeight() {
        // Image height plus the four pixels of margin, capped at the padded box height.
        int h = 1 + image.getHeight() + 3;
        if (h > paddedHeight) {
            h = paddedHeight;
        }
        return h;
    }

    public final int getHeight4() {
        return getPreferredHeight();
    }

    public final int getWidth4() {
        return paddedWidth;
    }

    protected final void onFocusChanged(boolean gained) {
    }

    protected void paint(Graphics g, boolean focused, boolean selected) {
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (w > maxWidth) {
            w = maxWidth;
        }
        if (h > maxHeight) {
            h = maxHeight;
        }
        // The clipped image is centred in the box. A shorter image is centred on its own half
        // height, so it sits at the top: with a box of 30 and an image 20 high, y is 11 and the
        // image spans rows 1 to 21.
        int x = 1 + maxWidth / 2;
        int y = 1 + maxHeight / 2;
        if (h < maxHeight) {
            y = 1 + h / 2;
        }
        g.drawRegion(image, 0, 0, w, h, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    protected void onShow() {
        loadImage(imagePath, fallbackPath);
    }
}
