/*
 * Static holder for the one ScreenCanvas and the current screen. setCurrent sends
 * DisplayableScreen wrappers straight to the platform and routes canvas screens through the
 * canvas. In both cases AbstractMidletApp is asked to switch displayables only when the target
 * differs from what is already showing. The Display and canvas are created lazily from the MIDlet
 * given to setMidlet, so that call must come first; shutdown drops them so the next use rebuilds
 * them.
 */
package emailapp.ui;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import emailapp.listener.AbstractMidletApp;

public final class ScreenManager {

    public static void setCurrent (BaseScreen screen) {
        Displayable d;
        Canvas c;
        DisplayableScreen dis;

        // Returns without changing anything if the canvas cannot be created.
        if (!ensureInit()) return;
        current = screen;
        if (screen == null) {
            canvas.setScreen(null);
            showDisplayable(null);
        } else if (screen instanceof DisplayableScreen) {
            // Detaches the canvas screen and its timers before a platform displayable takes over.
            canvas.setScreen(null);
            dis = (DisplayableScreen) screen;
            d = dis.displayable;
            showDisplayable(d);
        } else {
            canvas.setScreen(null);
            canvas.setScreen(screen);
            showDisplayable(canvas);
            c = (Canvas) canvas;
            c.repaint();
        }
    }

    /**
     * Always cancels any running timer. If the canvas's current screen has a positive
     * refreshInterval, a fresh RefreshTask is scheduled with that interval as both delay and
     * period; for example, 200 repaints every 200 ms after an initial 200 ms.
     */
    public static void restartRefreshTimer (boolean cancel) {
        ScreenCanvas c;

        if (canvas != null) {
            c = canvas;
            if (c.refreshTimer != null) {
                c.refreshTimer.cancel();
                c.refreshTimer = null;
            }
            if (c.refreshTimer == null) {
                if (c.current != null && c.current.refreshInterval > 0) {
                    c.refreshTimer = new Timer();
                    c.refreshTimer.schedule(new RefreshTask(c, c.current), c.current.refreshInterval, c.current.refreshInterval);
                }
            }
        }
    }

    public static void flushRepaints () {
        Canvas c;

        if (canvas != null) {
            c = (Canvas) canvas;
            c.serviceRepaints();
        }
    }

    public static BaseScreen getCurrent () {
        return current;
    }

    public static void setMidlet (MIDlet m) { //invoked from MobileClient
        midlet = m;
    }

    public static int getWidth3 () {
        if (ensureInit()) return ((Displayable) canvas).getWidth();
        return -1;
    }

    public static int getHeight3 () {
        if (ensureInit()) return ((Displayable) canvas).getHeight();
        return -1;
    }

    protected static Canvas getCanvas () {
        if (ensureInit()) return canvas;
        return null;
    }

    public static void clearCurrent () {
        current = null;
        if (canvas != null) canvas.setScreen(null);
    }

    private static void showDisplayable (Displayable d) {
        // Skips the switch when the target is already showing, including null while nothing is
        // shown.
        if (display.getCurrent() != d) {
            AbstractMidletApp.instance.setScreen(d);
        }
    }

    public static void shutdown () {
        clearCurrent();
        display = null;
        // Resetting the flag makes the next ensureInit fetch the Display again and build a new
        // canvas.
        initialized = false;
        System.gc();
    }

    /**
     * Double-checked lazy setup that locks on the MIDlet; the inner check covers another thread
     * finishing setup while this one waited. If no Display is available it returns false, and
     * later calls retry.
     */
    private static boolean ensureInit () {
        if (!initialized) {
            synchronized (midlet) {
                if (!initialized) {
                    display = Display.getDisplay(midlet);
                    if (midlet == null || display == null) return false;

                    canvas = new ScreenCanvas();
                    initialized = true;
                }
            }
        }
        return initialized;
    }

    private static Display display;
    private static BaseScreen current;
    private static MIDlet midlet;
    private static boolean initialized = false;
    private static ScreenCanvas canvas;

}
