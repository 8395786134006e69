/*
 * Runs an application object on two threads that share one Runnable: a main thread that calls
 * onEnd once and exits, and a poll thread that ticks about once a second, calling onPoll and
 * checking user inactivity against the subclass's timeout. start2 creates both threads and calls
 * onStart on first use. stopAll and shutdown end the poll loop, call onDestroy, stop transfers and
 * destroy the MIDlet. Activity state is static and shared: touchActivity, setActive, resetIdle and
 * pausePolling feed the poll loop's idle check, which reports changes through setIdle. The static
 * make*Request helpers build Object[] arrays whose element 0 is a Short code.
 */
package emailapp.listener;

import emailapp.cache.BrandingCache;
import emailapp.media.CameraController;
import emailapp.prefs.AccountManager;
import emailapp.transfer.ListenerRegistry;
import emailapp.ui.BaseScreen;
import emailapp.ui.ItemScreen;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class AbstractMidletApp implements Runnable {

    public CameraController controller = null;

    /** The application's main thread instance. */
    private static Thread mainThread;

    /** Whether {@link #start2()} has already initialized the application. */
    private static boolean started = false;

    private boolean suspended = false;

    /** The MIDlet's display. */
    public Display display;

    /**
     * Static MIDlet used by shutdown, platformRequest and setBacklight; the last two use it
     * without a null check, so it must be set before they are called.
     */
    public static MIDlet midlet;
    /**
     * start2 reads the timeout from this static object and the main thread calls its onEnd, so it
     * must be assigned before start2 runs.
     */
    public static AbstractMidletApp instance;
    private static ListenerRegistry dataStore;
    public Object[] params = null;
    /**
     * The UI polling thread. When active, fires {@link #onPoll()} roughly once
     * per second.
     */
    private static Thread pollThread;
    /**
     * Idle threshold in milliseconds, taken from getTimeout when the poll thread starts; negative
     * values are clamped to 0, and 0 turns the idle check off.
     */
    private static long idleTimeout;
    /**
     * Milliseconds of the last recorded activity; it is -1 after a full idle cycle, which keeps
     * the idle check off until touchActivity or setActive sets it again.
     */
    private static long lastActivityTime;
    /**
     * True from the moment the poll loop enters idle until it leaves idle, or until touchActivity
     * or setActive clears it.
     */
    private static boolean inactive;
    /**
     * {@code true} while the idle timeout check in the poll loop is skipped.
     */
    private static boolean pollPaused = false;
    /**
     * Set once the idle timeout fires; while set, {@link #touchActivity()}
     * does not reset the activity timer.
     */
    private static boolean activityLocked = false;

    public abstract int getStatus();

    public abstract int onStart();

    public abstract int onDestroy();

    public abstract int onEnd();

    /**
     * Initializes the application on first call (idempotent). Starts the main
     * thread at {@link Thread#MIN_PRIORITY} and starts the poll thread unless
     * one is already running.
     *
     * @return {@code true} if initialization ran (first call); {@code false} if
     * already started.
     */
    public final synchronized boolean start2() {
        // started is static and never reset, so only the first call across all instances creates
        // the main thread and runs onStart, even after shutdown.
        boolean bFirstStart = !started;
        AbstractMidletApp thisRef = this;

        if (bFirstStart) {
            started = true;
            mainThread = new Thread(thisRef);
            mainThread.setPriority(Thread.MIN_PRIORITY);
            mainThread.start();
        }

        // The poll thread is handled separately from the main thread, so after shutdown clears
        // pollThread a later start2 builds a new poll thread but does not restart the main thread.
        if (pollThread == null) {


            idleTimeout = instance.getTimeout();
            if (idleTimeout < 0L) {
                idleTimeout = 0L;
            }
            inactive = false;

            AbstractMidletApp thisRef2 = thisRef;
            // pollThread is static; it is assigned before start() so that run can recognise the
            // new thread as the poll thread.
            thisRef2.pollThread = new Thread(thisRef2);
            pollThread.setPriority(Thread.MIN_PRIORITY);
            pollThread.start();
        }

        // Counts the start as activity, so the idle countdown begins now.
        touchActivity();

        if (bFirstStart) {
            thisRef.onStart();

        }

        // Runs on every call, not only the first.
        AccountManager.initialize();

        return bFirstStart;
    }

    public final synchronized void stopAll() {
        if (ItemScreen.hasOverlay()) {
            ItemScreen.hideOverlay();
        }

        shutdown();
    }

    public final synchronized void resume() {
        return;
    }

    public final boolean isPaused() {
        return false;
    }

    /**
     * Steps run in a fixed order inside one try, so the first step that throws skips all the rest,
     * and the exception is swallowed.
     */
    public final void shutdown() {

        try {
            AbstractMidletApp thisRef = this;
            if (pollThread != null) {
                // Clearing pollThread makes the poll loop's condition false. notify wakes that
                // loop from its one-second wait so it exits at once, and it needs the monitor of
                // the same object the loop waits on.
                pollThread = null;
                synchronized (thisRef) {
                    thisRef.notify();
                }
            }

            if (mainThread != null) {
                mainThread = null;
            }

            if (instance != null) {
                instance.onDestroy();

            }

            if (dataStore != null) {
                // Stops the shared store's transfers only if getDataStore has already created it.
                dataStore.queue.stopTransfers(true);
            }

            if (midlet != null) {
                midlet.notifyDestroyed();
                midlet.notifyDestroyed();
            }

        } catch (Exception ex) {
        }
    }

    // -------------------------------------------------------------------------
    // Runnable — poll loop
    // -------------------------------------------------------------------------
    @Override
    public void run() {
        try {
            Thread currentThread = Thread.currentThread();

            // Both threads run this method; which branch runs depends on which static Thread field
            // matches the current thread.
            if (currentThread == pollThread) {
                // --- Active poll thread loop ---
                AbstractMidletApp thisRef = this;
                while (pollThread != null) {
                    // Example with idleTimeout 300000: the first tick after 300 s without activity
                    // locks activity, calls setIdle(true) and sets inactive. Once idle passes
                    // 360000 (the timeout plus 60 s), a tick unlocks, calls setIdle(false) and
                    // sets lastActivityTime to -1, which keeps this check off until activity is
                    // recorded again.
                    if (!pollPaused && idleTimeout > 0L && lastActivityTime > 0L) {
                        long now = System.currentTimeMillis();
                        long idle = now - lastActivityTime;
                        if (idle > idleTimeout && !inactive) {
                            // Locking before setIdle means touchActivity calls made during the
                            // idle period do not restart the timer.
                            activityLocked = true;
                            thisRef.setIdle(true);
                            inactive = true;
                        } else if (idle > idleTimeout + 60000L && inactive) {
                            activityLocked = false;
                            thisRef.setIdle(false);
                            inactive = false;
                            lastActivityTime = -1L;
                        }
                    }
                    // Runs on every tick, even while the idle check is paused or disabled.
                    thisRef.onPoll();

                    synchronized (thisRef) {
                        try {
                            // Waits up to one second; shutdown's notify ends the wait early.
                            thisRef.wait(1000L);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            if (currentThread == mainThread) {
                Thread.sleep(1L);

                instance.onEnd();

                mainThread = null;
                return;
            }
        } catch (Exception ignored) {
        }
    }

    public abstract int dispatch(Object[] request);

    public abstract void showAlert(String i);

    public abstract void showScreen(BaseScreen s);

    public void setScreen(Displayable d) {
        if (display != null) {
            display.setCurrent(d);
        }
    }

    /**
     * Element 1 holds the string and element 2 the boolean wrapped as a Boolean.
     */
    public static Object[] makeRequest(String i, boolean b) {
        Object[] arr = new Object[3];

        arr[0] = new Short((short) 4096);
        arr[1] = i;
        arr[2] = new Boolean(b);
        return arr;
    }

    public static Object[] makeSimpleRequest(String i) {
        return makeRequest(i, false);
    }

    public static Object[] makeCodeRequest(String i) {
        Object[] arr = new Object[3];

        arr[0] = new Short((short) 4121);
        arr[1] = null;
        arr[2] = new Boolean(false);
        return arr;
    }

    /**
     * Five elements in order: code, string, Boolean b, array o, then Boolean false; the array
     * reference itself goes in element 3.
     */
    public static Object[] makeFullRequest(short s, String i, Object[] o, boolean b) {
        Object[] arr = new Object[5];

        arr[0] = new Short(s);
        arr[1] = i;
        arr[3] = o;
        arr[2] = new Boolean(b);
        arr[4] = new Boolean(false);
        return arr;
    }

    public static Object[] makeIntRequest(int i) {
        Object[] arr = new Object[2];

        arr[0] = new Short((short) 4105);
        arr[1] = new Integer(i);
        return arr;
    }

    /**
     * Element 1 holds s wrapped as a Short and element 2 holds the array.
     */
    public static Object[] makeShortRequest(short s, Object[] o) {
        Object[] arr = new Object[3];

        arr[0] = new Short((short) 4102);
        arr[1] = new Short(s);
        arr[2] = o;
        return arr;
    }

    /**
     * The string goes in element 1 and the array in element 2; makePairRequest uses the opposite
     * order.
     */
    public static Object[] makeNamedRequest(Object[] o, String i) {
        Object[] arr = new Object[3];

        arr[0] = new Short((short) 4122);
        arr[1] = i;
        arr[2] = o;
        return arr;
    }

    public static Object[] makeArrayRequest(Object[] o) {
        Object[] arr = new Object[2];

        arr[0] = new Short((short) 4120);
        arr[1] = o;
        return arr;
    }

    public static Object[] makeShortArrayRequest(short s, Object[] o) {
        Object[] arr = new Object[2];

        arr[0] = new Short((short) 4115);
        arr[1] = o;
        return arr;
    }

    public static Object[] makeOpRequestA() {
        Object[] arr = new Object[1];

        arr[0] = new Short((short) 4106);
        return arr;
    }

    public static Object[] makeOpRequestB() {
        Object[] arr = new Object[1];

        arr[0] = new Short((short) 4112);
        return arr;
    }

    public static Object[] makeShortValueRequest(short s) {
        Object[] arr = new Object[2];

        arr[0] = new Short((short) 4118);
        arr[1] = new Short(s);
        return arr;
    }

    public static Object[] makeOpRequestC() {
        Object[] arr = new Object[1];

        arr[0] = new Short((short) 4119);
        return arr;
    }

    public static Object[] makeNullArrayRequest(short s, Object[] o) {
        Object[] arr = new Object[2];

        arr[0] = new Short((short) 4108);
        arr[1] = null;
        return arr;
    }

    public static Object[] makePairRequest(Object[] o1, String o2) {
        Object[] arr = new Object[3];

        arr[0] = new Short((short) 4107);
        arr[1] = o1;
        arr[2] = o2;
        return arr;
    }

    public static Object[] makeOpRequestD() {
        Object[] arr = new Object[1];

        arr[0] = new Short((short) 4109);
        return arr;
    }

    /**
     * Any exception from platformRequest, ConnectionNotFoundException included, is discarded, so
     * callers get no sign of failure.
     */
    public void openUrl(String i, int j) {
        try {
            platformRequest(i);
        } catch (Exception e) {
        }
    }

    public static void platformRequest(String i) throws ConnectionNotFoundException {
        midlet.platformRequest(i);
    }

    /**
     * While activityLocked is set this does nothing, so input during the idle period neither
     * restarts the timer nor clears inactive.
     */
    public static void touchActivity() {
        if (!activityLocked) {
            lastActivityTime = System.currentTimeMillis();
            inactive = false;
        }
    }

    public static long getLastActivityTime() {
        return lastActivityTime;
    }

    public abstract void setIdle(boolean b);

    public abstract long getTimeout();

    /**
     * Integer.MAX_VALUE asks for the longest backlight duration and 0 for none.
     */
    public static void setBacklight(boolean backlightOn) {
        Display.getDisplay(midlet).flashBacklight(backlightOn ? Integer.MAX_VALUE : 0);
    }

    /**
     * Turns the idle check back on and records activity; if activity is locked, only the pause
     * flag changes.
     */
    public final void resetIdle() {
        pollPaused = false;
        touchActivity();
    }

    /**
     * While paused, the poll loop skips the idle check but still calls onPoll.
     */
    public static void pausePolling() {
        pollPaused = true;
    }

    public static boolean isPollingPaused() {
        return pollPaused;
    }

    /**
     * Unlike touchActivity this always takes effect: it records activity now and clears both the
     * lock and inactive, without calling setIdle.
     */
    public static void setActive(boolean active) {
        lastActivityTime = System.currentTimeMillis();
        activityLocked = false;
        inactive = false;
    }

    public static boolean isActivityLocked() {
        return activityLocked;
    }

    public void onPoll() {
    }

    public final Object[] getParams() {
        return params;
    }

    public abstract void onChar(char s);

    public abstract String getTitle();

    /** Moves the first occurrence of {@code c} in {@code i} to the end, or appends it. */
    public static String normalizeSuffix(String i, char c) {
        String buf = i;
        int idx = i.indexOf(c);
        if (idx >= 0) {
            buf = new StringBuffer().append(i.substring(0, idx)).append(i.substring(idx + 1)).toString();
        }
        String result = new StringBuffer().append(buf).append(c).toString();
        return result;
    }

    public abstract void onClose();

    /**
     * Creates the registry on first call and points BrandingCache's transport at its queue, so
     * BrandingCache.instance must already exist then; later calls return the same registry.
     */
    public static ListenerRegistry getDataStore() {
        if (dataStore == null) {
            dataStore = new ListenerRegistry();
            BrandingCache.instance.transport = dataStore.queue;
        }
        return dataStore;
    }
}
