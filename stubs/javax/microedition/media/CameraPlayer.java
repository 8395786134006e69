// Stand-in for the phone's camera (JSR-135 capture player with its VideoControl), for running in
// MicroEmulator. It shows no preview; a snapshot is a generated picture of the size asked in the
// image type ("width=..&height=.."), else 640x480: JPEG for "encoding=jpeg", else PNG.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

/**
 * Serves as both the player and its sole control, so getControls and getControl return this
 * object.
 */
final class CameraPlayer extends BasicPlayer implements VideoControl {

    private static int shots;

    private String contentType = "image/png";

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return contentType;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
    }

    /**
     * Gives null for every mode, unlike JSR-135, where USE_GUI_PRIMITIVE yields a GUI object to
     * show.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    /**
     * Works even if initDisplayMode was never called, unlike JSR-135, which throws
     * IllegalStateException then.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        int width = param(imageType, "width", 640);
        int height = param(imageType, "height", 480);
        String encoding = param(imageType, "encoding");
        boolean jpeg = "jpeg".equals(encoding) || "jpg".equals(encoding);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int shot = ++shots;
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x3C8C3C));
        g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
        g.setColor(new Color(0xFFD700));
        int sun = Math.min(width, height) / 5;
        g.fillOval((shot * sun) % Math.max(1, width - sun), height / 8, sun, sun);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, jpeg ? "jpeg" : "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        contentType = jpeg ? "image/jpeg" : "image/png";
        return out.toByteArray();
    }

    private static int param(String type, String name, int fallback) {
        try {
            String value = param(type, name);
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String param(String type, String name) {
        if (type != null) {
            for (String part : type.split("&")) {
                if (part.startsWith(name + "=")) {
                    return part.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
