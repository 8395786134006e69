/*
 * Base class for items laid out in an ItemScreen. It holds each item's focus, enabled, layout,
 * press and timeout state, along with links to its sibling and parent items. Subclasses supply
 * painting, focus reaction and size. The key, command and lifecycle hooks default to doing
 * nothing, returning false or null to mean "not handled".
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class BaseItem {

    /**
     * Items start focusable, enabled and expandable with a 1000 ms timeout; deadline stays -1
     * until startTimeout or updateDeadline computes one.
     */
    public BaseItem () {
        focusable = true;
        enabled = true;
        minWidth = 0;
        spacing = 1;
        expandable = true;
        selectable = false;
        locked = false;
        pressed = false;
        pressCount = 0;
        timed = false;
        timeout = 1000;
        deadline = -1L;
    }

    public final short getType () {
        return type;
    }

    final boolean isFocusable () {
        return focusable;
    }

    public final boolean isPressed () {
        return pressed;
    }

    public final void setPressed (boolean x) {
        pressed = x;
    }

    public final int getPressCount () {
        return pressCount;
    }

    /**
     * Sets the count to any given value, not only zero.
     */
    public final void resetPressCount (int x) {
        pressCount = x;
    }

    public final void setFocusable (boolean x) {
        focusable = x;
    }

    final boolean isEnabled () {
        return enabled;
    }

    public final void setEnabled (boolean x) {
        enabled = x;
    }

    final short getMinWidth () {
        return minWidth;
    }

    public final short getSpacing () {
        return spacing;
    }

    public final void setSpacing (short x) {
        spacing = x;
    }

    public final boolean isExpandable () {
        return expandable;
    }

    public final void setExpandable (boolean x) {
        expandable = x;
    }

    public final boolean isSelectable () {
        return selectable;
    }

    public final void setSelectable (boolean x) {
        selectable = x;
    }

    final boolean isTimed () {
        return timed;
    }

    public final void setTimed (boolean x) {
        timed = x;
    }

    /**
     * Enables timing and stamps the deadline. For example, x = 500 at clock 10000 gives a deadline
     * of 10500.
     */
    protected final void startTimeout (int x) {
        timed = true;
        timeout = x;
        updateDeadline();
    }

    final int getTimeout () {
        return timeout;
    }

    public final long getDeadline () {
        return deadline;
    }

    /**
     * Computes the deadline from the stored timeout each time, so calling it again pushes the
     * deadline forward; setTimed alone leaves the deadline untouched.
     */
    protected final void updateDeadline () {
        deadline = System.currentTimeMillis() + timeout;
    }

    final boolean isLocked () {
        return locked;
    }

    public final String getLabel () {
        return label;
    }

    public final void setLabel (String assignedLabel) {
        label = assignedLabel;
    }

    public final int getFixedWidth () {
        return fixedWidth;
    }

    public final int getFixedHeight () {
        return fixedHeight;
    }

    /**
     * Returning false reports the key as unhandled; overriding items return true when they consume
     * it.
     */
    protected boolean onKeyPressed (int keyCode) {
        // override to handle
        return false;
    }

    protected boolean onKeyRepeated (int keyCode) {
        // override to handle
        return false;
    }

    /**
     * In the shown subclasses, the second flag selects the highlighted look: LabelItem and
     * DetailItem fill a colorThumb box behind their text when it is true.
     */
    protected abstract void paint (Graphics g, boolean focused, boolean isCurrent);

    protected abstract void onFocusChanged (boolean gained);

    protected void onShow () {
        // override to handle
    }

    public abstract int getWidth4 ();

    public abstract int getHeight4 ();

    public abstract int getPreferredHeight ();

    /**
     * Null means the item contributes no commands; LabelItem returns one for each of its link
     * types.
     */
    protected Command[] getCommands () {
        return null;
    }

    protected Command getCommand () {
        return null;
    }

    /**
     * False tells the caller the command was not consumed by this item.
     */
    protected boolean handleCommand (Command cmd) {
        return false;
    }

    protected void onHide () {
        // override to handle
    }

    protected void onDestroy () {
        // override to handle
    }

    public final BaseItem getParent () {
        return parent;
    }

    /**
     * Sibling and parent links are plain fields; only parent has an accessor here.
     */
    public BaseItem nextItem;
    protected BaseItem parent;
    protected BaseItem previous;
    public boolean focusable;
    protected boolean enabled;
    protected short minWidth;
    protected short spacing;
    protected boolean expandable;
    protected boolean selectable;
    protected boolean locked;
    protected int fixedWidth;
    protected int fixedHeight;
    public ItemScreen owner;

    private String label;
    private boolean pressed;
    private int pressCount;
    protected boolean timed;
    protected int timeout;
    private long deadline;
    public BaseItem prevItem = null;
    /**
     * Numeric item kind: LabelItem uses 10, 11 and 12 to choose link commands, and DetailItem sets
     * 21.
     */
    protected short type;

}
