package emailapp.transfer;

/**
 * A worker thread body that can be cancelled, put to sleep and woken up.
 */
public abstract class BaseWorker {
    public volatile boolean cancelled = false;
    // start of the current job, 0 when idle (read by the watchdog)
    public long timestamp = 0L;
    private boolean woken = false;

    public final synchronized void cancel() {
        this.cancelled = true;
        this.notifyAll();
    }

    public final synchronized void wakeUp() {
        this.woken = true;
        this.notifyAll();
    }

    /**
     * Waits ms milliseconds, or until woken when ms is 0.
     */
    public final synchronized void await(int ms) {
        // A wakeUp that came before the wait is not lost.
        if (!this.cancelled && !this.woken) {
            try {
                this.wait(ms);
            } catch (InterruptedException e) {
            }
        }
        this.woken = false;
    }
}
