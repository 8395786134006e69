/*
 * Draws an animated splash screen. paint clears the clip, draws the header image and the current
 * spinner frame centred vertically, then writes the owner's splash text in the owner's font. run,
 * on its own thread, repaints, waits for the paint to finish, sleeps out the rest of the frame and
 * advances the frame. SplashController sets the images, frame count and delay before starting that
 * thread.
 */
package emailapp.display;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import emailapp.util.EmailUtils;

final class SplashCanvas extends Canvas implements Runnable {
    public Image headerImage;
    public Image spinnerImage;
    public int spinnerFrames;
    public int frameDelay;
    private boolean finished;
    private int frame;
    private final SplashController owner;

    SplashCanvas(SplashController owner) {
        this.finished = false;
        this.frame = 0;
        this.owner  = owner;
    }

    /**
     * Spin loop run on a dedicated thread. Each iteration repaints the canvas,
     * waits until frameDelay ms have elapsed since the repaint started, and
     * advances the spinner sprite frame. Exits on InterruptedException.
     *
     * @see #paint(Graphics)
     */
    public final void run() {
        try {
            while (!this.isFinished()) {
                long startTime = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                // The sleep is frameDelay minus the time spent painting, clamped at zero. With 100
                // ms and a 30 ms paint it sleeps 70 ms; a paint over 100 ms gives no sleep.
                long delay = this.frameDelay - (System.currentTimeMillis() - startTime);
                if (delay < 0L) {
                    delay = 0L;
                }

                Thread.sleep(delay);
                // Wraps the frame index, so with 8 frames 7 becomes 0; spinnerFrames must be
                // nonzero, or the modulo throws ArithmeticException.
                this.frame = (this.frame + 1) % this.spinnerFrames;
            }
        } catch (InterruptedException ignored) {
        }
    }

    public final void paint(Graphics g) {
        if (this.isFinished()) {
            return;
        }

        g.setColor(16777215);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        EmailUtils.drawImage(this.headerImage, g, 1, 0, 1, 0);
        g.translate(0, (g.getClipHeight() - this.spinnerImage.getHeight()) / 2);
        EmailUtils.drawImage(this.spinnerImage, g, this.spinnerFrames, this.frame, 1, 0);
        // Undoes the earlier translate by the same amount, so the text below uses the original
        // origin.
        g.translate(0, -(g.getClipHeight() - this.spinnerImage.getHeight()) / 2);
        g.setColor(0);
        g.setFont(this.owner.splashFont);
        // The text is placed at the horizontal centre and three quarters down; the height is
        // divided first, so a height of 101 gives 25 times 3, which is 75.
        g.drawString(this.owner.splashText, g.getClipWidth() / 2, 3 * (g.getClipHeight() / 4), 17);
    }

    private synchronized boolean isFinished() {
        return false;
    }
}
