package emailapp.display;

import java.util.TimerTask;

import emailapp.prefs.AccountManager;

/**
 * Timer task that advances the rotation index, stores the following index and
 * repaints the active screen; once there is no active form it cancels the timer.
 */
final class AutoAdvanceTask extends TimerTask {
    private final MainController owner;

    AutoAdvanceTask(MainController owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            // Advance the rotation under the shared lock.
            synchronized (MainController.instance2) {
                // The rotation advances only while a form is active; with none, the task cancels
                // its own timer and clears the controller's reference to it.
                if (MainController.getActiveForm(owner) != null) {
                    // The new index wraps at the length of key table row zero; for example, index
                    // 2 in a row of 3 becomes 0.
                    MainController.setRotationIndex(owner,
                            (MainController.getKeyIndex(owner) + 1)
                                    % MainController.getKeyTable(owner)[MainController.alwaysZero(owner)].length);
                    owner.updateAddress(
                            MainController.getKeyTable(owner)[MainController.alwaysZero(owner)][MainController.getKeyIndex(owner)]);
                    // Stores the index after the new one as global setting 32, wrapped the same
                    // way, so 0 in a row of 3 stores 1.
                    AccountManager.setGlobalInt((short) 32,
                            (MainController.getKeyIndex(owner) + 1)
                                    % MainController.getKeyTable(owner)[MainController.alwaysZero(owner)].length);
                    MainController.getActiveScreen(owner).repaint2();
                } else {
                    MainController.getRefreshTimer(owner).cancel();
                    MainController.clearRefreshTimer(owner, null);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
