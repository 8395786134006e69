package emailapp.transfer;

/**
 * Type 1 runs the watchdog, type 2 the request worker of a TransferManager.
 */
public final class ReplyTask extends BaseWorker implements Runnable {
    private TransferManager owner;
    private int type;

    public ReplyTask(TransferManager owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    public final void run() {
        if (this.type == 1) {
            TransferManager.monitorLoop(this.owner, this);
        } else if (this.type == 2) {
            TransferManager.processLoop(this.owner, this);
        }
    }
}
