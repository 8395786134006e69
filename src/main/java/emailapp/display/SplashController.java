package emailapp.display;

import com.oz.mobile.email.application.MobileClient;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import emailapp.cache.ResourceManager;
import emailapp.listener.AbstractMidletApp;
import emailapp.util.EmailUtils;

/**
 * Shows the animated splash canvas and runs the client's startup steps.
 */
public final class SplashController implements Runnable {
    /**
     * Set once run reaches dispatch; from then on, showSplash refuses to show anything.
     */
    private boolean started;
    public Thread mainThread;
    private Thread animThread;
    private SplashCanvas splashCanvas;
    private Display display;
    private MobileClient client;
    public static SplashController instance;
    String splashText;
    Font splashFont;

    /**
     * Binds the controller to the platform Display and the MIDlet instance.
     */
    public SplashController(Display target, MobileClient client) {
        this.started = false;
        this.mainThread = null;
        this.animThread = null;
        this.splashCanvas = null;
        this.display = target;
        this.client = client;
        this.splashText = ResourceManager.getMessage(509);
        this.splashFont = EmailUtils.getDefaultFont();
    }


    /**
     * Calls {@link MobileClient#showMainScreen()} and {@link MobileClient#resumeScreen()},
     * then marks the sequence as started and dispatches the initial request
     * to {@link AbstractMidletApp}.
     */
    public final void run() {
        // Both screen calls run before started is set, so showSplash can still succeed while they
        // run.
        this.client.showMainScreen();
        MobileClient.resumeScreen();

        // Marking and dispatch share the lock that showSplash takes, so showSplash sees either
        // neither step or both.
        synchronized (this) {
            this.markStarted();
            AbstractMidletApp.instance.dispatch(AbstractMidletApp.makeOpRequestB());
        }
    }

    /**
     * Makes the splash canvas current and starts its animation thread.
     *
     * @return true if the splash was shown, false if it was already shown or startup has begun
     */
    public final synchronized boolean showSplash() {
        if (this.isStarted()) {
            return false;
        }

        // A non-null canvas means the splash was already shown; it is never reset here.
        if (this.splashCanvas != null) {
            return false;
        }

        SplashCanvas splashCanvas = new SplashCanvas(this);
        splashCanvas.headerImage = EmailUtils.getIconFrame(1246208, false);
        splashCanvas.spinnerFrames = 8;
        splashCanvas.frameDelay = 100;
        splashCanvas.spinnerImage = EmailUtils.getIconFrame(1123072, false);
        this.splashCanvas = splashCanvas;
        (this.splashCanvas).setFullScreenMode(true);
        this.display.setCurrent(this.splashCanvas);
        // The canvas is the runnable; its animation runs on this separate thread.
        this.animThread = new Thread(this.splashCanvas);
        this.animThread.start();
        return true;
    }

    private synchronized boolean isStarted() {
        return this.started;
    }

    private synchronized void markStarted() {
        this.started = true;
    }
}
