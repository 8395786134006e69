/*
 * Timer task that calls onShow on its stored screen whenever it fires, doing nothing when none is
 * set.
 */
package emailapp.ui;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    BaseScreen screen;

    public RefreshTask(ScreenCanvas c, BaseScreen s) {
        this.screen = s;
    }

    public final void run() {
        BaseScreen s = this.screen;
        if (s != null) {
            s.onShow();
        }
    }
}
