/*
 * Wraps a platform Displayable so ScreenManager can show it like any other screen. Commands go
 * straight to the wrapped object, and paint draws nothing because the platform renders it.
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DisplayableScreen extends BaseScreen {

    public void addCommand (Command cmd) {
        displayable.addCommand(cmd);
    }

    public void removeCommand (Command cmd) {
        displayable.removeCommand(cmd);
    }

    protected final void paint (Graphics g) {
    }

    public DisplayableScreen (Displayable x) {
        displayable = x;
    }

    public Displayable displayable;

}
