/*
 * Shows a native LCDUI form with one text field for editing a quick-text entry, then returns to an
 * earlier flow. OK stores the field's text as the quick text at index when values were supplied.
 * OK and Back then go to requestAttachment when mode is 1 and to composeReply(null) otherwise.
 * onCommand applies the same routing to the item screen popup default command.
 */
package emailapp.compose;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import emailapp.display.MainController;
import emailapp.cache.ResourceManager;
import emailapp.prefs.AccountManager;
import emailapp.ui.BaseItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;

/** 
 * Display handler for text input
 */

public final class TextInputScreen implements ItemCommandHandler, CommandListener {

    /**
     * 1 routes to requestAttachment; any other value routes to composeReply.
     */
    private short mode;
    private MainController controller;
    private Form form;
    /**
     * Static but recreated by each constructor; commandAction compares by reference.
     */
    private static Command okCommand, backCommand;
    private String[] values; 
    private int index;
    private TextField inputField;

    private TextInputScreen(MainController cont, String[] data, int i) {
        controller = cont;
        index = i;
        values = data;
        form = new Form("");
        // With null values the field starts empty. Otherwise it shows values[index], which throws
        // if index is out of range, and TextField throws IllegalArgumentException if that text
        // exceeds 50 characters.
        if (values == null) {
            inputField = new TextField(ResourceManager.getMessage(314),
                                      "", 50, TextField.ANY);
        } else {
            inputField = new TextField(ResourceManager.getMessage(314),
                                       values[index], 50, TextField.ANY);
        }
        form.append(inputField);
        okCommand = new Command(ResourceManager.getMessage(480),
                                ResourceManager.getMessage(391),
                                Command.OK, 1);
        backCommand = new Command(ResourceManager.getMessage(429),
                                  ResourceManager.getMessage(340),
                                  Command.BACK, 1);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        // commandAction receives OK and Back from this form.
        form.setCommandListener(this);
    }

    public TextInputScreen(MainController cont, String[] d, int i, short t) {
        this(cont, d, i);
        // Set after the private constructor, so mode is 0 during construction.
        mode = t;
    }

    public final void show() {
        try {
             // Any exception from setCurrent is ignored, and the form then may not appear.
             controller.display.setCurrent(form);
        } catch (Exception ex) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // With null values, OK neither stores text nor navigates.
            if (values != null) {
                AccountManager.setQuickText(index, inputField.getString());
                switch (mode) {
                    case 1:
                        controller.requestAttachment();
                        break;
                    default:
                        controller.composeReply(null);
                }
            }
        } else if (c == backCommand) {
            // Back discards the text and routes by mode.
            switch (mode) {
                case 1:
                    controller.requestAttachment();
                    break;
                default:
                    controller.composeReply(null);
            }
        }
    }

    public final void onCommand(Command c, BaseItem item, ItemScreen s) {
        // Only the popup default command is handled; all other commands are ignored.
        if (c == ItemScreen.defaultPopupCommand) {
            switch (mode) {
                case 1:
                    controller.requestAttachment();
                    break;
                default:
                    controller.composeReply(null);
            }
        }
    }

    // Not used by this class
    public final Command[] commandsFor(BaseItem item, ItemScreen s) { 
        // An empty array rather than null.
        return new Command[0];
    }
    public final void onItemSelected(BaseItem item) { }
    public final boolean isActive() { 
        return false; 
    }
}
