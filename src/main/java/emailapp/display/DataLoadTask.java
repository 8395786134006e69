package emailapp.display;

import emailapp.listener.AbstractMidletApp;

/**
 * Background runnable that builds a request on its own thread and
 * dispatches it through the controller.
 *
 * @see BaseScreen#handleEvent(Object)
 */
final class DataLoadTask implements Runnable {
    private final BaseScreen owner;

    /**
     * @param owner screen whose controller dispatches the request.
     */
    DataLoadTask(BaseScreen owner) {
        this.owner = owner;
    }

    /**
     * Runs on its own worker thread, so the caller never builds this request; the result goes
     * straight to the controller's dispatch.
     */
    public final void run() {
        Object[] response = AbstractMidletApp.makeOpRequestB();
        this.owner.controller.dispatch(response);
    }
}
