/*
 * Serves as the single full-screen canvas on which every BaseScreen is painted and through which
 * it receives keys. Paint, key and show events are forwarded to the current screen, and key
 * activity is reported to AbstractMidletApp. setScreen swaps the current screen, cancels the old
 * refresh timer and detaches its tasks, then starts a repeating RefreshTask when the new screen
 * has a positive refreshInterval.
 */
package emailapp.ui;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import emailapp.listener.AbstractMidletApp;

public final class ScreenCanvas extends Canvas {

    protected ScreenCanvas () {
        setFullScreenMode(true);
        if (AbstractMidletApp.instance != null && AbstractMidletApp.instance.display != null) {
            // More than two alpha levels means drawRGB can blend partially transparent pixels.
            alphaSupported = AbstractMidletApp.instance.display.numAlphaLevels() > 2;
        }
    }

    protected final void paint (Graphics g) {
        BaseScreen c;
        int w;
        int i;
        int[] rgb;

        if (current != null) {
            try {
                if (alphaSupported) {
                    c = current;
                    // On the first paint after a full-screen screen is set, the canvas is covered
                    // row by row with black at alpha 0x40 (1 << 30), darkening what was drawn
                    // before; clearNeeded limits this to once per setScreen.
                    if (c.fullScreen && clearNeeded) {
                        w = getWidth();
                        rgb = new int[w];
                        for (i = 0; i < w; i++) {
                            rgb[i] = 1 << 30;
                        }
                        for (i = 0; i < getHeight(); i++) {
                            g.drawRGB(rgb, 0, w, 0, i, w, 1, true);
                        }
                        clearNeeded = false;
                    }

                }
                current.paint(g);
                // An empty clip keeps any later drawing with this Graphics off the screen.
                g.setClip(0, 0, 0, 0);
            } catch (Throwable e) {
            } finally {
                painting = false;
            }
        }
    }

    protected final void keyPressed (int x) {
        AbstractMidletApp.touchActivity();

        if (current != null) {
            current.onKeyPressed(x);
        }

        if (current == null) System.gc();
    }

    protected final void keyReleased (int x) {
        AbstractMidletApp.touchActivity();
    }

    protected final void keyRepeated (int x) {
        AbstractMidletApp.touchActivity();
        if (current != null) current.onKeyRepeated(x);
    }

    protected final void sizeChanged (int w, int h) {
    }

    protected final void showNotify () {
        AbstractMidletApp.touchActivity();
        if (current != null) current.onShow();
        repaint();
    }

    /**
     * Synchronized so that timer swaps and screen changes from different threads do not
     * interleave.
     */
    public final synchronized void setScreen (BaseScreen c) {
        if (c != null && c.fullScreen) {
            clearNeeded = true;
        } else
            clearNeeded = false;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (timerTasks != null) {
            // Clears the screen reference of each task started here before dropping the list.
            for (int i = 0; i < timerTasks.size(); i++) {
                RefreshTask r = (RefreshTask) timerTasks.elementAt(i);
                r.screen = null;
            }
            timerTasks.removeAllElements();
        } else {
            timerTasks = new Vector();
        }
        current = c;
        if (current != null && current.refreshInterval > 0) {
            refreshTimer = new Timer();
            RefreshTask r = new RefreshTask(this, current);
            timerTasks.addElement(r);
            refreshTimer.schedule(r, current.refreshInterval, current.refreshInterval);
        }
    }

    BaseScreen current;
    Timer refreshTimer;
    private boolean painting;
    /**
     * Static, so the task list is shared by every ScreenCanvas instance.
     */
    private static Vector timerTasks;
    private boolean alphaSupported = false;
    private boolean clearNeeded = false;

}
