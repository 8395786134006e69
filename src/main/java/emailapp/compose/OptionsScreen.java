/*
 * Shows a checkbox screen for five global account flags and writes them back on save. The
 * constructor reads each flag into a boolean and a one-item checkbox, inverting flags 2 and 31,
 * and onCommand copies the checkbox states back with the same inversions before calling
 * AccountManager.saveIfDirty. Both save and cancel then call controller.handleCommand with the
 * data given at construction.
 */
package emailapp.compose;

import javax.microedition.lcdui.Command;

import emailapp.listener.AbstractMidletApp;
import emailapp.display.MainController;
import emailapp.cache.ResourceManager;
import emailapp.prefs.AccountManager;
import emailapp.ui.BaseItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;

/**
 * Global options screen - polling, notifications, etc.
 */

public final class OptionsScreen implements ItemCommandHandler {

    private ItemScreen screen;
    private MainController controller;
    /**
     * Static, so every instance reports the data passed to the most recently constructed instance.
     */
    private static Object callbackData;
    /**
     * Recreated by each constructor; onCommand compares by reference against the objects last
     * created.
     */
    private static Command saveCommand, cancelCommand;
    private boolean notificationsDisabled, pollingEnabled, deleteOnServer, 
            leaveCopies, autoDownload;
    private FormItem notificationsChoice, pollingChoice, deleteChoice, 
            copiesChoice, downloadChoice;

    public OptionsScreen(MainController cont, Object data, boolean formatup, String titleMsg) {
        callbackData = data;
        controller = cont;

        // On-scren form displaying options
        screen = new ItemScreen(this,formatup);
        // Without formatup the screen is reset and an image item heads it.
        if (!formatup) {
            screen.reset();
            screen.appendItem(FormItem.newImageItem(screen, 1246208, "", false));
        }
        screen.setScrollable(false);

        // Set up options screen based on current state.
        // Flags 2 and 31 are stored inverted.
        pollingEnabled = AccountManager.isGlobalFlagSet((short) 33);
        // Stored inverted: the checkbox is checked when flag 2 is clear.
        notificationsDisabled = !AccountManager.isGlobalFlagSet((short) 2);
        deleteOnServer = AccountManager.isGlobalFlagSet((short) 22);
        // Also inverted: checked when flag 31 is clear.
        leaveCopies = !AccountManager.isGlobalFlagSet((short) 31);
        autoDownload = AccountManager.isGlobalFlagSet((short) 23);

        // The elements that appear on the screen: a title
        // followed by one checkbox per option.
        FormItem titleItem = FormItem.newLabelInMode(screen, titleMsg, 2);
        screen.appendItem(titleItem);
        int[] radioIcons = new int[] {1117250, 1117251};
        int[] checkIcons = new int[] {1117248, 1117249};
        pollingChoice = FormItem.newChoiceGroup(screen, null, 2, 
                                                 new String[] {ResourceManager.getMessage(297)},
                                                 checkIcons);
        // Each group has one label, so its selection array has one element.
        pollingChoice.setSelections(new boolean[] {pollingEnabled});
        screen.appendItem(pollingChoice);
        notificationsChoice = FormItem.newChoiceGroup(screen, null, 2,
                                                 new String[] {ResourceManager.getMessage(295)},
                                                 checkIcons);
        notificationsChoice.setSelections(new boolean[] {notificationsDisabled});
        screen.appendItem(notificationsChoice);
        deleteChoice = FormItem.newChoiceGroup(screen, null, 2,
                                                 new String[] {ResourceManager.getMessage(283)},
                                                 checkIcons);
        deleteChoice.setSelections(new boolean[] {deleteOnServer});
        screen.appendItem(deleteChoice);
        copiesChoice = FormItem.newChoiceGroup(screen, null, 2,
                                                 new String[] {ResourceManager.getMessage(134)},
                                                 checkIcons);
        copiesChoice.setSelections(new boolean[] {leaveCopies});
        screen.appendItem(copiesChoice);
        downloadChoice = FormItem.newChoiceGroup(screen, null, 2,
                                                 new String[] {ResourceManager.getMessage(313)},
                                                 checkIcons);
        downloadChoice.setSelections(new boolean[] {autoDownload});
        screen.appendItem(downloadChoice);

        // Finish setting up the screen
        saveCommand = new Command(ResourceManager.getMessage(480),
                                 ResourceManager.getMessage(391),
                                 Command.OK, 1);
        cancelCommand = new Command(ResourceManager.getMessage(429),
                             ResourceManager.getMessage(340),
                             Command.BACK, 1);

        // Cancel is the default command; save is added as an explicit command.
        screen.addCommand(saveCommand);
        screen.setDefaultCommand(cancelCommand);
    }
        
    public final void show() {
         AbstractMidletApp.instance.showScreen(screen);
    }

    // Handles choices on the screen
    public final void onCommand(Command c, BaseItem item, ItemScreen s) {
        // Each group's only checkbox is index 0.
        if (c == saveCommand) {
            // Flag 33 is written as is.
            pollingEnabled = pollingChoice.isChoiceSelected(0);
            AccountManager.setGlobalFlag((short) 33,
                                         pollingEnabled);

            notificationsDisabled = notificationsChoice.isChoiceSelected(0);
            // Inverted back so flag 2 keeps its stored sense.
            AccountManager.setGlobalFlag((short) 2,
                                         !notificationsDisabled);

            deleteOnServer = deleteChoice.isChoiceSelected(0);
            AccountManager.setGlobalFlag((short) 22,
                                         deleteOnServer);

            leaveCopies = copiesChoice.isChoiceSelected(0);
            // Inverted back for flag 31.
            AccountManager.setGlobalFlag((short) 31,
                                         !leaveCopies);

            autoDownload = downloadChoice.isChoiceSelected(0);
            AccountManager.setGlobalFlag((short) 23,
                                         autoDownload);

            // Persists once, after all five flags are written.
            AccountManager.saveIfDirty();

            // Notify the main controller that we're done
            controller.handleCommand(callbackData);

        } else if (c == cancelCommand) {
            // Notify the main controller that we're done
            controller.handleCommand(callbackData);
        }
    }

    // Unused by this class
    public final Command[] commandsFor(BaseItem item, ItemScreen s) { 
        // An empty array rather than null.
        return new Command[0];
    }
    public final void onItemSelected(BaseItem item) { }
    public final boolean isActive() { 
        return false; 
    }

}
