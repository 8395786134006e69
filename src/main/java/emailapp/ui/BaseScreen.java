/*
 * Base class for screens drawn on ScreenManager's shared canvas. Repaint requests take effect only
 * while this screen is the current one. In full-screen mode the reported size comes from a
 * configurable area rectangle instead of the canvas. refreshInterval tells ScreenCanvas how often
 * to repaint this screen on a timer.
 */
package emailapp.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {

    protected abstract void paint (Graphics g);

    protected void onKeyPressed (int keyCode) {
        // override to handle
    }

    protected void onKeyRepeated (int keyCode) {
        // override to handle
    }

    public final void repaint2 () {
        Canvas c;

        // Screens that are not current do nothing here, so hidden screens never trigger canvas
        // repaints.
        if (this == ScreenManager.getCurrent()) {
            c = ScreenManager.getCanvas();
            c.repaint();
        }
    }

    public final void serviceRepaints2 () {
        Canvas c;

        if (this == ScreenManager.getCurrent()) {
            c = ScreenManager.getCanvas();
            c.serviceRepaints();
        }
    }

    /**
     * In full-screen mode the width is the configured area; otherwise it is the canvas width
     * captured when this screen was constructed.
     */
    public int getWidth2 () {
        if (fullScreen) {
            //adjust width
            return areaWidth;
        }
        return screenWidth;
    }

    public int getHeight2 () {
        if (fullScreen) {
            //adjust height
            return areaHeight;
        }
        // Unlike the width, the height is read from the canvas on each call.
        return ((Displayable) ScreenManager.getCanvas()).getHeight();
    }

    public final void requestRepaint (int delay) {
        // Keeps the shortest requested interval. With 500 set, a request of 200 lowers it and
        // restarts the timer, while 800 is ignored; a zero or negative current value accepts any
        // delay.
        if (refreshInterval <= 0 || refreshInterval > delay) {
            refreshInterval = delay;
            ScreenManager.restartRefreshTimer(true);
        }
    }

    protected void onShow () {
        //will be overridden
    }

    public static Canvas getCanvas () {
        return ScreenManager.getCanvas();
    }

    int refreshInterval;
    int selectedIndex = -1;
    long lastTime = -1;

    public final void setArea (int x, int y, int w, int h) {
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
    }

    public final void setFullScreen (boolean full) {
        fullScreen = full;
    }

    protected boolean fullScreen = false;
    /**
     * Defaults for the full-screen area until setArea replaces them.
     */
    protected int areaX = 30;
    protected int areaY = 45;
    protected int areaWidth = 116;
    protected int areaHeight = 146;
    private int screenWidth = 0;

    {
        // Runs before every subclass constructor body; fetching the canvas also triggers
        // ScreenManager's lazy canvas creation, so setMidlet must already have been called.
        Canvas c;

        c = (Canvas) ScreenManager.getCanvas();
        screenWidth = c.getWidth();
        c.getHeight();
    }

}
