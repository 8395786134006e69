/*
 * Declares callbacks for asking which commands an item offers, delivering chosen commands and item
 * selections, and checking whether the handler is active.
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;

public interface ItemCommandHandler {

    public abstract void onCommand (Command command, BaseItem item, ItemScreen screen);

    public abstract Command[] commandsFor (BaseItem item, ItemScreen screen);

    public abstract void onItemSelected (BaseItem item);

    public abstract boolean isActive ();

}
