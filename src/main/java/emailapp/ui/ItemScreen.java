/*
 * Implements a scrollable screen driven by softkeys. It holds a doubly linked list of BaseItem
 * objects, lays them out in wrapping rows, paints them with a softkey bar and a scrollbar, and
 * turns key presses into focus moves or Command dispatches. Items are chained through parent
 * (forward) and previous (backward). Enabled items scroll inside the band between viewTop and
 * viewBottom, while items from lastSelectable on are stacked against the softkey bar. Changes to
 * items or commands mark the layout or menu stale, and the next paint or key press runs
 * layoutWithin and buildMenu to recompute positions and softkeys. Static fields hold the fonts,
 * skin colours, shared commands and background items every instance uses.
 */
package emailapp.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import emailapp.cache.ResourceManager;
import emailapp.listener.AbstractMidletApp;
import emailapp.prefs.AccountManager;
import emailapp.util.EmailUtils;

/**
 * Besides being a screen, it implements ItemCommandHandler, so the popup menu and the character
 * overlay built on top of a screen can report back through onCommand.
 */
public final class ItemScreen extends BaseScreen implements ItemCommandHandler {

    /**
     * While true, invalidate does nothing, so a menu built during popup or overlay construction is
     * not wiped out by the calls that add items and commands.
     */
    private boolean building = false;
    /**
     * Number of linked items. addItem stops accepting items at 500, and paint skips item drawing
     * when the count is zero.
     */
    private int itemCount = 0;
    /**
     * Item that receives keys first and whose commands head the menu; the navigation and focus
     * methods only put focusable items here.
     */
    private BaseItem focusedItem;
    /**
     * Navigation cursor. It may rest on an enabled but non-focusable item that navigation scrolled
     * to, while focusedItem stays where it was.
     */
    private BaseItem selectedItem;
    /**
     * Head of the list that is chained forward through parent and backward through previous.
     */
    private BaseItem firstItem;
    /**
     * Tail of that chain. addItem appends here unless the item belongs ahead of lastSelectable.
     */
    private BaseItem lastItem;
    /**
     * Image item the constructor adds for screen modes 0 to 2 when a title type is set.
     */
    private BaseItem titleItem;
    private Object data;
    /**
     * Receives commands, item notifications and extra menu commands through ItemCommandHandler;
     * clearListener sets it to null.
     */
    private ItemCommandHandler listener;
    /**
     * Height of defaultFont, set in initCommands and used as the default scroll step.
     */
    private static int fontHeight;
    /**
     * First enabled item, which is the top of the scrolled content; layoutWithin takes viewTop
     * from its y.
     */
    private BaseItem firstSelectable;
    /**
     * First item that is not enabled and whose getMinWidth is 1. It and every item after it form
     * the block stacked above the softkey bar, and enabled items added later are linked in ahead
     * of it.
     */
    private BaseItem lastSelectable;
    /**
     * Set whenever positions may be stale; layoutWithin only lays out while it is true.
     */
    private boolean needsLayout = true;
    /**
     * Result of the last layout: true when the scrolled content is taller than the band and
     * scrolling is allowed. A flip changes the usable width, which is why callers lay out a second
     * time when it changes.
     */
    private boolean scrollbarShown = false;
    public boolean scrollable = true;
    /**
     * False once setHeaderShown took the title item out.
     */
    public boolean headerShown = true;
    /**
     * A full-screen area gets a 1 px outline in the scrollbar colour.
     */
    private boolean bordered = false;
    /**
     * Kept for the forms that clear it; no key closes a screen by itself, so nothing reads it.
     */
    private boolean cancelable = true;
    /**
     * A list row index the owner keeps with the screen.
     */
    public int initialIndex;
    private boolean reserveRight = false;

    /**
     * Copied from the static default at construction, before the constructor body reads it to
     * choose the header items; setScreenMode can only change it after those items exist.
     */
    private int screenMode = defaultMode;
    private static short defaultMode = 0;

    private static String fallbackTitle = "E-Mail";
    private static String title = "E-Mail";

    /**
     * 0 = arrows, 1 = thin bar, other values = none
     */
    private int scrollbarSide = initialSide;
    private static boolean roundedScroll = false;
    /**
     * Width of the arrow scrollbar; getScrollbarWidth adds a 2 px gap, giving 12 by default.
     */
    private static int scrollbarWidth = 10;
    /**
     * Height in px of each arrow triangle that paintArrow draws.
     */
    private static int arrowHeight = 6;
    public static int defaultType = 2;
    private static short initialSide = 0;
    /**
     * Pixels moved per key press when navigation scrolls towards a non-focusable item; -1 means
     * use fontHeight, which is filled in on first use.
     */
    private int scrollStep = -1;
    /**
     * viewTop and viewBottom bound, in screen pixels, the band in which enabled items scroll;
     * layoutWithin sets them, and isItemVisible and ensureVisible test against them.
     */
    private int viewTop = -1;
    private int viewBottom = 0;
    /**
     * How far the enabled items are shifted up: an item at layout y is drawn at y - scrollY.
     */
    public int scrollY = 0;
    /**
     * Set by updateMoreBelow when the last scrolled item ends below viewBottom; paint draws the
     * down arrow from it.
     */
    private boolean hasMoreBelow;
    private boolean scrollChanged = false;
    /**
     * When set, moving past either end of the list jumps to the first focusable item found from
     * the other end.
     */
    private boolean wrapFocus = false;
    /**
     * When set, layout centres each row horizontally and the whole content vertically; when clear,
     * the per-item spacing values align items instead.
     */
    private boolean autoAlign = true;
    private boolean leftFlag = false;
    private boolean centerFlag = false;
    /**
     * Icon drawn behind the items, -1 for none. iconMode picks its position: 0 centred, 1 bottom
     * right above the softkey bar.
     */
    private int iconId = -1;
    private int iconMode = 0;
    private int softkeyColor = colorSoftkey;
    private Vector commands;
    private Command defaultCommand;
    /**
     * Next priority handed to commands made by createCommand and its variants; the constructor
     * starts it at 1.
     */
    private int commandCounter;
    /**
     * Menu popup opened by the menu softkey; onCommand clears it when the popup reports back.
     */
    private ItemScreen popup;
    /**
     * All commands for the current focus and screen, in menu order; null means buildMenu has to
     * run again.
     */
    private Vector menuCommands;
    /**
     * Command that the fire key (-5) runs when the menu is not empty.
     */
    private Command primaryCommand;
    /**
     * Compared against the three levels below. At 1 or more, the first menu entry goes on the
     * middle softkey and a listener command may become primary. At 2 or more, the screen's first
     * command may become primary too.
     */
    private short commandMode = ItemScreen.primaryLevel;
    public static short primaryLevel = 2;
    private static short secondaryLevel = 1;
    public static short hiddenLevel = 0;
    /**
     * softLeft, softRight and middle are the commands shown on the bar; buildMenu fills them and
     * invalidate clears them.
     */
    private Command softLeft;
    private Command softRight;
    private boolean menuReady;
    private Command middle;
    private boolean suppressed = false;
    private boolean paused = false;
    /**
     * Holds a relative delay in ms while timeoutPending is true; onShow then adds the current time
     * once, which turns it into an absolute deadline.
     */
    private long timeoutAt;
    private boolean timeoutPending = true;
    /**
     * Set by clearCommands; once it is true, arrow keys no longer move focus or selection, and
     * nothing in this class sets it back.
     */
    private boolean navDisabled = false;
    /**
     * Account applied at construction and again at the start of every paint.
     */
    private int accountIndex;
    /**
     * Items outside the list that still get the key presses nothing else consumed, offered in
     * array order.
     */
    private BaseItem[] extraItems = null;
    /**
     * fixedWidth and fixedHeight override the screen size when they are not -1; paint uses them
     * only when both are set.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    private boolean hasOverrideColor = false;
    private int overrideColor = -1;
    private boolean backgroundEnabled = true;
    /**
     * Shared by every screen: a list of locked items chained by parent and previous, painted last
     * on each screen that is not full screen.
     */
    private static BaseItem backgroundItems = null;
    private static BaseItem backgroundTail = null;
    /**
     * Lets the first screen constructed merge FormItem's key sets once.
     */
    private static boolean keyTablesReady;
    /**
     * False until initCommands has built the shared commands; invalidateCommands resets it, so the
     * next constructor builds them again.
     */
    private static boolean commandsReady;
    /**
     * Icon each new screen starts with.
     */
    private static int defaultIconId;
    /**
     * -1 means the constructor adds no title image item.
     */
    private static int titleType = -1;

    /**
     * Marker inserted by abbreviateMiddle and by the fitText overloads that take no marker.
     */
    private static String ellipsis = "...";
    /**
     * Makes fitText keep the end of the text after the marker as well as its start.
     */
    private static boolean leadingEllipsis;

    private static boolean overlayShown = false;

    /**
     * Indent of a LabelItem drawn with the default spacing, and the extra width measured with
     * each text piece. Both are 0 unless a skin sets them.
     */
    public static int labelIndent = 0;
    public static int pieceSpacing = 0;
    /**
     * Focus boxes are drawn flat (border and fill) instead of with a 1 px shadow.
     */
    private static boolean flatStyle = false;

    /**
     * Flags the skin change in AccountManager.applySelection and MailboxScreen set; nothing in the
     * toolkit reads them.
     */
    private static boolean paintEnabled = true;
    private static boolean animating = true;
    private static boolean skinChanging = false;
    private static boolean repaintPending = false;
    private static boolean dirty = false;

    public static Command openMenuCommand;
    public static Command okCommand;
    public static Command defaultPopupCommand;
    public static Command helpCommand;
    public static Command quitCommand;
    public static Command cancelCommand;
    public static Command nextCommand;
    public static Command prevCommand;
    public static Command sendCommand;
    public static Command copyCommand;
    public static Command editCommand;
    public static Command deleteCommand;
    public static Command viewCommand;
    public static Command moreCommand;
    /**
     * Dispatched by onShow when the timeout set with setTimeoutMillis runs out.
     */
    private static Command timeoutCommand;
    // Link commands of LabelItem types 10 (URL), 11 (phone) and 12 (mail); compared by identity.
    public static Command openLinkCommand;
    public static Command callCommand;
    public static Command mailCommand;

    /**
     * Cleared by onCommand when a popup closes.
     */
    private static boolean popupBusy = false;

    public static int colorForeground;
    public static int colorNormal;
    private static int colorOutline;
    public static int colorSlot48;
    public static int colorSlot47;
    public static int colorThumb;
    public static int colorSlot36;
    public static int colorSlot38;
    public static int colorSlot17;
    public static int colorSlot18;
    public static int colorSlot20;
    public static int colorSlot21;
    public static int colorSlot19;
    public static int colorSlot15;
    public static int colorSlot13;
    private static int colorHighlight;
    private static int colorPressed;
    private static int colorGauge;
    public static int colorSlot22;
    public static int colorSlot23;
    public static int colorSlot11;
    public static int colorSlot7;
    public static int colorSlot35;
    public static int colorSlot37;
    public static int colorSlot16;
    public static int colorSlot32;
    private static int colorSoftkey;
    private static int colorBackgroundItem;
    public static int colorSlot24;
    public static int colorSlot34;
    public static int colorSlot42;
    public static int colorSlot49;
    public static int colorSlot1;
    public static int colorSlot14;
    public static int colorSlot44;
    public static int colorSlot45;
    public static int colorSlot46;
    public static int colorSlot25;
    public static int colorSlot27;
    private static int gradientStart;
    private static int gradientEnd;
    public static int colorSlot10;
    private static int gradientStart2;
    private static int gradientEnd2;

    /**
     * Gradient painter for the softkey bar, built by initSoftkeyBar from the gradient colours;
     * paint draws it under the labels.
     */
    private static LineAnimator softkeyBar;
    private static LineAnimator softkeyBarAlt;

    public static Font largeFont;
    private static Font softkeyFont;
    public static Font smallFont;
    private static Font middleFont;
    public static Font defaultFont;
    public static Font boldFont;
    public static Font italicFont;
    public static Font plainFont;

    /**
     * Summed height of the enabled rows from the last layout; it is compared with the band height
     * to decide whether the scrollbar shows.
     */
    private int contentHeight = 0;

    /**
     * Time of the last key press that reached the item and softkey steps; onKeyRepeated ignores
     * repeats within 250 ms of it.
     */
    private long lastKeyTime = 0;

    static int counter = 0;
    /**
     * Key whose pressed highlight the next paint draws; 10000 means none, and paint resets it to
     * 10000 after reading it.
     */
    private int heldKey = 10000;

    /**
     * Marks a menu popup: shortcuts then go to popupParent's listener, and key 10000 maps to the
     * default command.
     */
    private boolean isPopup = false;
    /**
     * Serialises the paint bodies of this screen.
     */
    private Object paintLock = new Object();

    private boolean get = false;
    private boolean keep = false;

    /**
     * The single character overlay open at a time; showOverlay builds it and hideOverlay or
     * clearOverlay drops it.
     */
    private static ItemScreen overlay;

    /**
     * Screen the overlay was opened over and returns to; ownerItem is the item it was opened for.
     */
    public ItemScreen ownerScreen;
    public FormItem ownerItem;

    /**
     * Characters that overlay type 0 offers, one cell each.
     */
    public static char[] punctuation = new char[]{'.', ',', '\'', '?', '!', '\"', '-',
        '(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=', '<', '>', '\u00A3',
        '\u20AC', '$', '\u00A5', '\u00A4', '[', ']', '{', '}', '\\', '~', '^',
        '\u00A1', '\u00BF', '\u00A7', '#', '|'
    };

    public static char[] extraKeys1 = null;
    public static char[] extraKeys2 = null;
    public static char[] extraKeys3 = null;

    // Slot indices of a key map entry
    private static int slotCounter = 0;
    /**
     * Static initialisers run in source order, so the slots come out as 0, 1 and 2, and SLOT_COUNT
     * is 3, the length of each entry array.
     */
    private static final int SLOT_CHAR = slotCounter++;

    private static final int SLOT_ITEM = slotCounter++;
    private static final int SLOT_FLAG = slotCounter++;
    private static final int SLOT_COUNT = slotCounter;
    /**
     * Maps each Command to an entry array holding its key character, an optional target item and a
     * flag. It is created on the first mapKey and shared with popups unless sharing is turned off.
     */
    private Hashtable keyMap;

    /**
     * Screen whose menu popup is open. It is static so the popup can reach that screen's listener
     * and menu when a shortcut is pressed.
     */
    private static ItemScreen popupParent;

    private boolean shareKeyMap = true;

    /**
     * Characters typed after '#' that fire sequenceCommand; sequenceActive and sequenceIndex track
     * progress through them.
     */
    private char[] sequence = null;
    private Command sequenceCommand = null;
    private boolean sequenceActive = false;
    private short sequenceIndex = 0;

    /**
     * Cached class that buildMenu uses to recognise a MailScreen listener, loaded on first need.
     */
    private static Class mailScreenClass;

    protected ItemScreen() {
    }

    public ItemScreen(ItemCommandHandler listener) {
        this(listener, true);
    }

    /**
     * Builds the shared commands and key tables on first use and applies the pending account, or
     * none. It then adds header items for screen modes 0 to 2, before the command vector exists.
     * Example: with mode 1 and a title type set, the list starts with the title image item
     * followed by a label showing the static title.
     */
    public ItemScreen(ItemCommandHandler listener, boolean applySelectedAccount) {
        super();
        if (!commandsReady) {
            initCommands(false);
        }

        if (!keyTablesReady) {
            FormItem.mergeKeySets();
            keyTablesReady = true;
        }
        // -1 is passed when the caller asks not to apply the selected account.
        applyAccount(applySelectedAccount ? AccountManager.getPendingIndex() : -1);
        this.listener = listener;

        iconId = defaultIconId;
        if ((screenMode == 0 || screenMode == 1 || screenMode == 2) && titleType != -1) {
            titleItem = FormItem.newImageItem(this, titleType, null, false);
            addItem(titleItem, true);
        }
        if (screenMode == 1 || screenMode == 2) {
            addItem(FormItem.newLabel(this, title), true);
        }
        commands = new Vector();
        // Priorities of created commands start at 1 and grow by one with each command.
        commandCounter = 1;
    }

    /**
     * Stores the index and applies that account's selection. softkeyColor is read after
     * applySelection returns, so any colour that call changes is picked up.
     */
    private void applyAccount(int index) {
        AccountManager.applySelection(accountIndex = index, true, false);
        softkeyColor = colorSoftkey;
    }

    public final void clearListener() {
        listener = null;
    }

    /**
     * A fixed height set on the screen wins over the base class's height.
     */
    public final int getHeight2() {
        if (fixedHeight != -1) {
            return fixedHeight;
        } else {
            return super.getHeight2();
        }
    }

    public final void setCommandMode(short mode) {
        commandMode = mode;
    }

    /**
     * Turning auto alignment on also clears the left and centre flags.
     */
    public final void setAutoAlign(boolean b) {
        autoAlign = b;
        if (autoAlign) {
            leftFlag = false;
            centerFlag = false;
        }
    }

    public final void setCenterFlag(boolean a) {
        centerFlag = true;
        if (centerFlag) {
            autoAlign = false;
            leftFlag = false;
        }
    }

    public final void setWrapFocus(boolean b) {
        wrapFocus = b;
    }

    public final Object getData() {
        return data;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    /**
     * Forgets the list ends, focus, selection and section markers without unlinking the items, and
     * drops the icon; clearItems is the variant that also unlinks them. Popups call it to discard
     * the header items their constructor added.
     */
    public final void reset() {
        firstItem = lastItem = selectedItem = focusedItem = firstSelectable = lastSelectable = null;
        itemCount = 0;
        iconId = -1;
    }

    public final void disableBackground(boolean b) {
        backgroundEnabled = false;
    }

    public final void resetFocus() {
        iconId = -1;
    }

    /**
     * A null array is ignored; elements are added in order, all with the same isSelected flag.
     */
    public final void addItems(BaseItem[] items, boolean isSelected) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            addItem(items[i], isSelected);
        }
    }

    public final void appendItem(BaseItem item) {
        addItem(item, true);
    }

    /**
     * Appends an item, except in two cases in the link step. Once a bottom block exists, an
     * enabled item is linked in just ahead of lastSelectable. The first non-enabled item with
     * getMinWidth 1 starts that block. The first enabled or focusable item becomes the selection,
     * and the first enabled item becomes firstSelectable. With isSelected set, the first focusable
     * item takes the focus and a layout is requested.
     */
    public final void addItem(BaseItem item, boolean isSelected) {
        // Items beyond the 500th are dropped without notice.
        if (itemCount >= 500) {
            return;
        }
        if (selectedItem == null) {
            if (item.isEnabled() || item.focusable) {
                selectedItem = item;
            }
        }
        // Only one of the two markers can be set per call, and addItem sets each of them at most
        // once.
        if (lastSelectable == null && !item.isEnabled() && (item.getMinWidth() == 1)) {
            lastSelectable = item;
        } else if (firstSelectable == null && item.isEnabled()) {
            firstSelectable = item;
        }
        if (lastItem == null) {
            firstItem = lastItem = item;
        } else if (item.isEnabled() && lastSelectable != null) {
            BaseItem before;
            // When lastSelectable is the head, the new item becomes the new head; otherwise it is
            // spliced in between lastSelectable and its predecessor.
            if ((before = lastSelectable.previous) == null) {
                item.parent = firstItem;
                firstItem.previous = item;
                firstItem = item;
            } else {
                before.parent = item;
                item.previous = before;
                item.parent = lastSelectable;
                lastSelectable.previous = item;
            }
        } else {
            item.previous = lastItem;
            lastItem.parent = item;
            lastItem = item;
        }
        itemCount++;
        // A timed item whose period is shorter than the current refresh interval, or any timed
        // item when no interval is set, shortens the repaint interval to that period.
        if (item.isTimed() && (item.getTimeout() < refreshInterval || refreshInterval <= 0)) {
            requestRepaint(item.getTimeout());
        }

        if (isSelected) {
            if (focusedItem == null) {
                if (item.focusable) {
                    focusedItem = item;
                    invalidate();
                }
            }
            needsLayout = true;
        }
    }

    /**
     * Walks forward from firstItem, comparing with equals; returns false for an empty list.
     */
    public final boolean containsItem(BaseItem item) {
        boolean found = false;
        BaseItem current = firstItem;
        do {
            if (current == null) {
                break;
            }
            if (current.equals(item)) {
                found = true;
                break;
            }
            current = current.parent;
        } while (true);
        return found;
    }

    /**
     * Links item in immediately before reference in list order, since item.parent becomes
     * reference. firstItem moves to the new item when reference was the head. lastSelectable moves
     * only to a non-enabled item and firstSelectable only to an enabled one. The listener is then
     * notified through refreshItem. Example: with A then B, insertItemAfter(X, B) gives A, X, B.
     */
    public final void insertItemAfter(BaseItem item, BaseItem reference) {
        item.parent = reference;
        item.previous = reference.previous;
        if (reference.previous != null) {
            reference.previous.parent = item;
        }
        reference.previous = item;
        if (reference == firstItem) {
            firstItem = item;
        }
        if (reference == lastSelectable && !item.isEnabled()) {
            lastSelectable = item;
        }
        if (reference == firstSelectable && item.isEnabled()) {
            firstSelectable = item;
        }
        itemCount++;
        needsLayout = true;
        refreshItem(item, true);
    }

    /**
     * Cuts both the list links and the group links of every item and clears their owner, then
     * resets the screen's pointers.
     */
    public final void clearItems() {
        BaseItem current = firstItem;
        while (current != null) {
            BaseItem item = current;
            current = item.parent;
            item.parent = null;
            item.previous = null;
            item.owner = null;
            item.nextItem = null;
            item.prevItem = null;
        }
        reset();
        needsLayout = true;
    }

    /**
     * Unlinks the item from the list and from its linked group, moving every pointer that referred
     * to it. Focus and selection move to the following item, or to the preceding one at the end of
     * the list. firstSelectable moves forward only onto an enabled item. The item refreshed
     * afterwards is the preceding neighbour if there is one, else the following one, else
     * firstItem.
     */
    public final void removeItem(BaseItem item1) {
        BaseItem neighbour = null;
        if (item1.parent != null) {
            item1.parent.previous = item1.previous;
            neighbour = item1.parent;
        }
        if (item1.previous != null) {
            item1.previous.parent = item1.parent;
            neighbour = item1.previous;
        }
        // lastSelectable moves to the next item, so the bottom block still begins at its new first
        // member.
        if (lastSelectable == item1) {
            lastSelectable = item1.parent;
        }
        if (firstItem == item1) {
            firstItem = item1.parent;
        }
        if (firstSelectable == item1) {
            if (item1.parent != null && item1.parent.isEnabled()) {
                firstSelectable = item1.parent;
            } else {
                firstSelectable = null;
            }
        }
        if (lastItem == item1) {
            lastItem = item1.previous;
        }
        if (selectedItem == item1) {
            if (item1.parent != null) {
                selectedItem = item1.parent;
            } else {
                selectedItem = item1.previous;
            }
        }
        if (focusedItem == item1) {
            if (item1.parent != null) {
                focusedItem = item1.parent;
            } else {
                focusedItem = item1.previous;
            }
        }
        item1.parent = null;
        item1.previous = null;
        itemCount--;
        BaseItem prev = item1.prevItem;
        BaseItem next = item1.nextItem;
        if (prev != null) {
            prev.nextItem = next;
        }
        if (next != null) {
            next.prevItem = prev;
        }
        item1.prevItem = null;
        item1.nextItem = null;
        if (neighbour == null) {
            neighbour = firstItem;
        }
        if (neighbour != null) {
            needsLayout = true;
            refreshItem(neighbour, false);
        }
    }

    /**
     * Stops at the first focusable item. When there is none it stops at the last item, which
     * setFocusedItem then ignores because it is not focusable. The list must not be empty.
     */
    public final void focusFirstItem() {
        BaseItem item = firstItem;
        do {
            if (item.focusable || item == lastItem || item.parent == null) {
                break;
            }
            item = item.parent;
        } while (true);
        setFocusedItem(item);
    }

    /**
     * Mirror of focusFirstItem, walking back from lastItem.
     */
    public final void focusLastItem() {
        BaseItem item = lastItem;
        do {
            if (item.focusable || item == firstItem || item.previous == null) {
                break;
            }
            item = item.previous;
        } while (true);
        setFocusedItem(item);
    }

    public final void selectLastItem() {
        setSelectedItem(lastItem);
    }

    /**
     * Feeds key code -2 through onKeyPressed, the same code findNeighbor uses to move forward in
     * the list.
     */
    public final void navigatePrevious(boolean b) {
        onKeyPressed(-2);
    }

    /**
     * Null clears the focus, and a non-focusable item is ignored. The old focus gets onDestroy and
     * the new one onHide, then setSelectedItem lays out and scrolls it into view. invalidate only
     * runs when the focus actually changed, so the softkeys are rebuilt for the new item.
     */
    public final void setFocusedItem(BaseItem item) {
        BaseItem old = focusedItem;
        if (item == null) {
            if (focusedItem != null) {
                focusedItem.onDestroy();
            }
            focusedItem = null;
        } else {
            if (item.focusable) {
                if (focusedItem != null) {
                    focusedItem.onDestroy();
                }
                focusedItem = item;
                selectedItem = item;
                item.onHide();
                setSelectedItem(focusedItem);
            }
        }

        if (old != focusedItem) {
            invalidate();
        }
    }

    /**
     * Lays out first, so the item's position is current. If that layout flipped the scrollbar, the
     * usable width changed, so items get onShow again and a second layout runs. Only enabled items
     * are scrolled into view, because non-enabled items are not offset by scrollY.
     */
    public final void setSelectedItem(BaseItem item) {
        if (item != null) {
            selectedItem = item;
            if (item.focusable) {
                focusedItem = item;
            }
            boolean wasShown = scrollbarShown;
            layoutWithin(getInnerWidth(), getHeight2());
            if (wasShown != scrollbarShown) {
                layoutItems();
                layoutWithin(getInnerWidth(), getHeight2());
            }
            if (item.isEnabled()) {
                ensureVisible(item.fixedHeight, item.fixedHeight + item.getHeight4());
            }
        }
    }

    /**
     * Scrolls down towards an item below viewTop by at most the content left below the band,
     * without the second layout pass that setSelectedItem does. Items at or above viewTop go
     * through setSelectedItem instead. Example: scrollY 0, viewTop 20, viewBottom 200, item at
     * 150, content ending at 400: delta is min(200, 130) = 130.
     */
    public final void scrollToItem(BaseItem item) {
        layoutWithin(getInnerWidth(), getHeight2());
        int top = item.fixedHeight;
        item.getHeight4();
        selectedItem = item;
        if (item.focusable) {
            focusedItem = item;
        }
        if (top > viewTop) {
            int contentBottom = lastItem.fixedHeight + lastItem.getHeight4();
            int bottom = viewBottom;
            int delta = 0;
            if (contentBottom - bottom > 0) {
                delta = Math.min(contentBottom - bottom, top - viewTop);
            }
            scrollY += delta;
            scrollChanged = true;
            updateMoreBelow();
            repaint2();
        } else {
            setSelectedItem(item);
        }
    }

    public final BaseItem getFocusedItem() {
        return focusedItem;
    }

    public final BaseItem getLastItem() {
        return lastItem;
    }

    public final BaseItem getFirstItem() {
        return firstItem;
    }

    public final int getSoftkeyHeight() {
        return barHeight(softkeyFont);
    }

    /**
     * Top of the scrolled band, as set by the last layout; -1 before the first one.
     */
    public final int getViewTop() {
        return viewTop;
    }

    /**
     * The default font height, which is also the default scroll step.
     */
    public final int getLineHeight() {
        return fontHeight;
    }

    public final int getLeftMargin() {
        return labelIndent;
    }

    public final void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Hiding the header takes the title item the constructor added out of the list.
     */
    public final void setHeaderShown(boolean shown) {
        headerShown = shown;
        if (!shown && titleItem != null && containsItem(titleItem)) {
            removeItem(titleItem);
        }
    }

    public final void setBorder(boolean border) {
        bordered = border;
    }

    public final void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public final void setScreenMode(short mode) {
        screenMode = mode;
    }

    /**
     * Turns the rounded ends of the thin scrollbar on or off for every screen.
     */
    public static void setRounded(boolean rounded) {
        roundedScroll = rounded;
    }

    public static void setPaintEnabled(boolean enabled) {
        paintEnabled = enabled;
    }

    public static void setAnimating(boolean on) {
        animating = on;
    }

    public static void setSkinChanging(boolean changing) {
        skinChanging = changing;
    }

    public static void setRepaintPending(boolean pending) {
        repaintPending = pending;
    }

    public static void setDirty(boolean d) {
        dirty = d;
    }

    public static boolean isFlatStyle() {
        return flatStyle;
    }

    /**
     * Overlay type 2 has no characters in this toolkit, so digits in the numeric mode are left
     * to the device.
     */
    public static boolean isNumericModeNative() {
        return true;
    }

    /**
     * Softkey bar height: the font height plus 3, but at least 14. Example: a 12 px font gives 15,
     * and an 8 px font gives 14.
     */
    private static int barHeight(Font font) {
        return Math.max(font.getHeight() + 3, 14);
    }

    /**
     * Space left after the bar and all items, measured with the unscrolled item heights; it is
     * negative when the items overflow.
     */
    public final int getRemainingHeight() {
        int height = getHeight2();
        return height - barHeight(softkeyFont) - getItemsHeight();
    }

    /**
     * Sums the item heights over the whole list, the bottom block included.
     */
    public final int getItemsHeight() {
        int total = 0;
        BaseItem item = firstItem;
        while (item != null) {
            total += item.getHeight4();
            item = item.parent;
        }
        return total;
    }

    public final void setIconId(int id) {
        iconId = id;
    }

    public final void useBottomIcon(int icon) {
        iconMode = 1;
    }

    /**
     * Arms a one-shot timeout: the delay is stored as relative and made absolute by the next
     * onShow. A non-zero delay also requests a repaint in 500 ms; zero leaves the timeout off,
     * because onShow skips a zero timeoutAt.
     */
    public final void setTimeoutMillis(int t) {
        timeoutPending = true;
        timeoutAt = t;
        if (t != 0) {
            requestRepaint(500);
        }
    }

    public final Command addCommand(Command command) {
        return addCommand(command, 99);
    }

    /**
     * Inserts at index when it lies inside the vector, and appends for 99 or for an index equal to
     * the size. For an index beyond the end, it pads the vector with nulls first so the command
     * lands exactly there. Example: with two commands, index 5 adds nulls at 2 to 4 and the
     * command at 5; removeNullCommands can drop the padding later.
     */
    public final Command addCommand(Command command, int index) {
        if (index >= commands.size()) {
            if (index >= 99 || index <= commands.size()) {
                commands.addElement(command);
            } else {
                commands.setSize(index);
                commands.insertElementAt(command, index);
            }
        } else {
            commands.insertElementAt(command, index);
        }
        invalidate();
        return command;
    }

    public final void removeCommand(Command command) {
        if (command == null) {
            return;
        }
        if (commands.contains(command)) {
            commands.removeElement(command);
        }
    }

    public final boolean hasCommand(Command command) {
        if (command == null) {
            return false;
        }
        return commands.contains(command);
    }

    /**
     * Walks backwards, so removals don't shift the indices still to be visited.
     */
    public final void removeNullCommands() {
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (commands.elementAt(i) == null) {
                commands.removeElementAt(i);
            }
        }
    }

    public final Command setDefaultCommand(Command command) {
        defaultCommand = command;
        invalidate();
        return command;
    }

    /**
     * Besides dropping every command and the default, this turns arrow navigation off. The menu is
     * only invalidated when refresh is true.
     */
    public final void clearCommands(boolean refresh) {
        commands = new Vector();
        defaultCommand = null;
        navDisabled = true;
        if (refresh) {
            invalidate();
        }
    }

    /**
     * Creates a SCREEN-type command with the next priority; it is not added to the screen.
     */
    public final Command createCommand(String e) {
        return newCommand(e, Command.SCREEN);
    }

    /**
     * ITEM-type variant of createCommand.
     */
    public final Command createMenuCommand(String label) {
        return newCommand(label, Command.ITEM);
    }

    public final Command createCommand(String label, String longLabel) {
        return newLongCommand(label, longLabel, Command.SCREEN);
    }

    public final Command createMenuCommand(String label, String longLabel) {
        return newLongCommand(label, longLabel, Command.ITEM);
    }

    /**
     * Uses command type 2, which is Command.BACK in MIDP.
     */
    public final Command createLongCommand(String label, String longLabel) {
        return newLongCommand(label, longLabel, 2);
    }

    /**
     * Paints the background and icon, then every visible item, then the softkey bar with its
     * labels, then the scrollbar or arrows, and last the shared background items. Full-screen
     * screens such as popups and the overlay first move the origin to their area and draw an
     * outline. They switch back to canvas coordinates for the bar, so it spans the whole canvas.
     * The pressed key captured at entry drives the highlight of a softkey label or of the focused
     * item.
     */
    public final void paint(Graphics g) {
        // Read and reset in one step, so the pressed look lasts for one paint.
        int pressedKey = heldKey;
        heldKey = 10000;
        synchronized (paintLock) {
            // Re-applies this screen's account, so state set by applySelection matches this screen
            // before anything is drawn.
            applyAccount(accountIndex);
            if (fullScreen) {
                g.setColor(colorForeground);
                g.drawRect(areaX - 1, areaY - 1, areaWidth + 1, areaHeight + 1);
                g.setClip(areaX, areaY, areaWidth, areaHeight);
                g.translate(areaX, areaY);
            }
            int width;
            int height;
            if (fixedWidth != -1 && fixedHeight != -1) {
                width = fixedWidth;
                height = fixedHeight;
            } else {
                width = g.getClipWidth();
                height = g.getClipHeight();
            }
            int contentWidth = width;
            g.setClip(0, 0, width, height);

            applyNormalColor(g);
            if (fullScreen) {
                g.fillRect(0, 0, areaWidth, areaHeight);
                if (bordered) {
                    g.setColor(colorOutline);
                    g.drawRect(0, 0, areaWidth - 1, areaHeight - 1);
                }
            } else {
                g.setClip(0, 0, width, height);
                g.fillRect(0, 0, width, height);
            }
            g.setColor(colorForeground);

            // Mode 0 centres the icon 15 px below the middle; mode 1 puts it at the bottom right,
            // above the softkey bar.
            if (iconId != -1) {
                if (iconMode == 0) {
                    g.drawImage(EmailUtils.getIcon(iconId), width / 2, height / 2 + 15, Graphics.HCENTER | Graphics.VCENTER);
                } else if (iconMode == 1) {
                    int barH = barHeight(softkeyFont);
                    g.drawImage(EmailUtils.getIcon(iconId), width, height - barH, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
            // With no items the method ends here, so neither the softkey bar nor the scrollbar is
            // drawn.
            if (itemCount <= 0) {
                return;
            }
            boolean wasShown = scrollbarShown;
            // Reserves the scrollbar's width from the last layout: 7 px for the thin bar,
            // scrollbarWidth + 2 (12 by default) for arrows.
            if (scrollbarSide == 1) {
                contentWidth = scrollbarShown ? width - 5 - 2 : width;
            } else if (scrollbarSide == 0) {
                contentWidth = scrollbarShown ? width - scrollbarWidth - 2 : width;
            }
            int scrollTop = -1;
            int scrollBottom = -1;
            // layoutWithin returns true when it laid out. If the scrollbar appeared or vanished,
            // the reserved width was wrong, so items get onShow again and are laid out with the
            // corrected width.
            if (layoutWithin(contentWidth, height)
                    && scrollbarShown != wasShown) {
                layoutItems();
                if (scrollbarSide == 1) {
                    contentWidth = scrollbarShown ? width - 5 - 2 : width;
                } else if (scrollbarSide == 0) {
                    contentWidth = scrollbarShown ? width - scrollbarWidth - 2 : width;
                }
                layoutWithin(contentWidth, height);
            }
            BaseItem item = firstItem;
            while (item != null) {
                boolean enabled;
                if (enabled = item.isEnabled()) {
                    // scrollTop and scrollBottom track the on-screen top of the first enabled item
                    // and the bottom of the last one; they bound the thumb computation below.
                    if (scrollTop == -1) {
                        scrollTop = item.fixedHeight - scrollY;
                    }
                    scrollBottom = item.fixedHeight - scrollY + item.getPreferredHeight();
                }
                int itemX = item.fixedWidth;
                // Enabled items scroll by scrollY; other items keep their layout position.
                int itemY = enabled ? item.fixedHeight - scrollY : item.fixedHeight;
                if (!isItemVisible(item, width, height)) {
                    item = item.parent;
                    continue;
                }
                if (enabled) {
                    // Scrolled items are clipped to the band, so they don't paint over the header
                    // or the bottom block.
                    g.clipRect(0, viewTop, contentWidth, viewBottom - viewTop + 1);
                } else {
                    g.setClip(0, 0, width, height);
                }
                g.translate(itemX, itemY);
                boolean focused;
                if (!(focused = focusedItem == item)
                        && (item.prevItem != null || item.nextItem != null)) {
                    // an item of a linked group is drawn focused when any item of its group has the focus
                    boolean groupFocused = false;
                    for (BaseItem other = item.prevItem; other != null && !groupFocused; other = other.prevItem) {
                        if (focusedItem == other) {
                            groupFocused = true;
                        }
                    }
                    for (BaseItem other = item.nextItem; other != null && !groupFocused; other = other.nextItem) {
                        if (focusedItem == other) {
                            groupFocused = true;
                        }
                    }
                    focused = groupFocused;
                }
                boolean pressed = false;
                // Holding the fire key -5 paints the focused item as pressed.
                if (focused && pressedKey == -5) {
                    pressed = true;
                }

                item.paint(g, focused, pressed);
                g.translate(-itemX, -itemY);
                item = item.parent;
            }
            g.setClip(0, 0, width, height);

            if (fullScreen) {
                g.translate(-areaX, -areaY);
                int canvasWidth = ((Displayable) ScreenManager.getCanvas()).getWidth();
                int canvasHeight = ((Displayable) ScreenManager.getCanvas()).getHeight();
                g.setClip(0, 0, canvasWidth, canvasHeight);
                height = canvasHeight;
                width = canvasWidth;
            }
            Font oldFont = g.getFont();
            g.setFont(softkeyFont);
            // Rebuilds the softkeys only when invalidate has cleared the menu.
            buildMenu(false);
            int barH = barHeight(softkeyFont);
            softkeyBar.paint(0, height - barH, width, barH, g);

            int highlightWidth = 0;
            int highlightX = -1;

            // The highlight sits behind the label of the held key: left softkey at x 0, right
            // softkey flush with the right edge, middle centred. Each highlight is 3 or 4 px wider
            // than its label.
            if (pressedKey != 10000) {
                if (pressedKey == -6 && softLeft != null) {
                    highlightWidth = softkeyFont.stringWidth(softLeft.getLabel()) + 3;
                    highlightX = 0;
                } else if (pressedKey == -7 && softRight != null) {
                    highlightWidth = softkeyFont.stringWidth(softRight.getLabel()) + 3;
                    highlightX = width - highlightWidth - 1 + 1;
                } else if (pressedKey == -5 && middle != null) {
                    highlightWidth = middleFont.stringWidth(middle.getLabel()) + 4;
                    highlightX = width / 2 - highlightWidth / 2;
                }
                if (highlightX >= 0) {
                    g.setColor(colorHighlight);
                    g.fillRect(highlightX, height - barH + 1, highlightWidth, barH);
                }
            }
            g.setColor(softkeyColor);
            Command command;
            if ((command = softLeft) != null) {
                if (pressedKey == -6) {
                    g.setColor(colorPressed);
                }

                // The anchor values are MIDP constants: 36 is LEFT|BOTTOM, 40 is RIGHT|BOTTOM and
                // 33 is HCENTER|BOTTOM.
                g.drawString(command.getLabel(), 1, height - 1, 36);
                g.setColor(softkeyColor);
            }
            if ((command = softRight) != null) {
                if (pressedKey == -7) {
                    g.setColor(colorPressed);
                }

                g.drawString(command.getLabel(), width - 1, height - 1, 40);
                g.setColor(softkeyColor);
            }
            g.setFont(middleFont);
            if ((command = middle) != null) {
                if (pressedKey == -5) {
                    g.setColor(colorPressed);
                }
                g.drawString(command.getLabel(), width / 2, height - 1, 33);
                g.setColor(softkeyColor);
            }

            g.setFont(oldFont);
            // Returns to the area's coordinates, so the scrollbar lines up with the items.
            if (fullScreen) {
                g.translate(areaX, areaY);
                g.setClip(0, 0, areaWidth, areaHeight);
                width = g.getClipWidth();
                height = g.getClipHeight();
            }
            int arrowX = width - scrollbarWidth - 2;
            // Arrow mode draws an up arrow near the top of the scrolled content whenever scrollY
            // is above 0, and a down arrow at the band's bottom when hasMoreBelow is set.
            if (scrollbarSide == 0) {
                if (scrollY > 0) {
                    paintArrow(g, arrowX, firstSelectable.fixedHeight + 2, true);
                }

                if (hasMoreBelow) {
                    paintArrow(g, arrowX, viewBottom - scrollbarWidth - 2, false);
                }
            } else if (scrollbarShown) {
                // For the thin bar, the thumb length is the track length scaled by track over
                // content height, and its offset is scrollY scaled the same way. Example, not
                // rounded: viewTop 20 and viewBottom 200 give top 22, bottom 199 and track 177.
                // Content from scrollTop 20 to scrollBottom 380 spans 357 after the 3 px trim, so
                // the thumb is 177*177/357 = 87 px. It sits at y 22 when scrollY is 0, and at 22 +
                // 177*100/357 = 71 when scrollY is 100.
                boolean rounded = roundedScroll;
                int barX = width - 5 - 2;

                applyNormalColor(g);
                g.setColor(colorForeground);
                // Rounded ends take 3 px at each end of the track.
                int cap = rounded ? 3 : 0;
                int top = viewTop + 2;
                int bottom = viewBottom - 1;
                int contentBottom = scrollBottom - (cap + 3);
                int contentTop = scrollTop + cap;
                int trackHeight = bottom - top - (cap << 1) - (rounded ? 1 : 0);
                int thumbHeight = trackHeight * trackHeight / (contentBottom - contentTop) - (rounded ? 1 : 0);
                int thumbY = top + (bottom - top - cap) * scrollY / (contentBottom - contentTop) + cap;
                // Clamps the thumb so it stops cap + 1 px above the track's bottom.
                if (thumbY + thumbHeight >= bottom - 1) {
                    thumbHeight = bottom - thumbY - 1 * (cap + 1);
                }
                if (rounded) {
                    g.drawLine(barX + 2, top - 1, barX + 3, top - 1);
                    g.drawLine(barX + 1, top, barX + 4, top);
                    g.drawLine(barX, top + 1, barX + 5, top + 1);
                    g.drawLine(barX, bottom - 3, barX + 5, bottom - 3);
                    g.drawLine(barX + 1, bottom - 2, barX + 4, bottom - 2);
                    g.drawLine(barX + 2, bottom - 1, barX + 3, bottom - 1);
                }
                g.setColor(colorThumb);
                g.fillRect(barX + 1, thumbY, 4, thumbHeight);
                g.setColor(colorOutline);
                g.drawRect(barX, top + cap - 1, 5, trackHeight);
            }
            // Removes any translation left over from the full-screen and item steps.
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            g.setClip(0, 0, width, height);

            // Background items with negative coordinates are placed from the right or bottom edge.
            // Example: x -5 on a 176 px wide screen with a 20 px wide item gives 176 - 20 - 5 =
            // 151.
            if (backgroundEnabled && !fullScreen) {
                for (BaseItem background = backgroundItems; background != null; background = background.parent) {
                    g.setColor(colorBackgroundItem);
                    int backgroundX = background.fixedWidth;
                    int backgroundY = background.fixedHeight;

                    if (backgroundX < 0) {
                        backgroundX = backgroundX + width - background.getWidth4();
                    }
                    if (backgroundY < 0) {
                        backgroundY = backgroundY + height - background.getHeight4();
                    }
                    g.translate(backgroundX, backgroundY);
                    background.paint(g, focusedItem == background, false);
                    g.translate(-backgroundX, -backgroundY);
                }
            }
            return;
        }
    }

    /**
     * A non-enabled item counts as visible when its origin lies left of the right edge or above
     * the bottom edge. An enabled item is visible when its scrolled extent overlaps the band
     * between viewTop and viewBottom. Example: viewTop 20, viewBottom 200, scrollY 50, an item at
     * 60 with height 20 spans 10 to 30 and is visible.
     */
    private boolean isItemVisible(BaseItem item, int width, int height) {
        if (item == null) {
            return false;
        }

        boolean visible;
        if (!item.isEnabled()) {
            visible = item.fixedWidth < width || item.fixedHeight < height;
        } else {
            int top;
            visible = (top = item.fixedHeight - scrollY) + item.getHeight4() > viewTop
                    && top < viewBottom;
        }

        return visible;
    }

    /**
     * Tries each key press in this order: the '#' key sequence, digit, '*' and '#' shortcuts from
     * keyMap, the focused item, the softkeys, the extra items, and last arrow navigation. The
     * codes -1 to -7 are handled as up, down, left, right, fire, left softkey and right softkey,
     * and 10000 as a request to open the menu. 35, 42 and 48 to 57 are the MIDP codes for '#', '*'
     * and the digits.
     */
    public final synchronized void onKeyPressed(int i) {
        // key sequence shortcut, started with '#'
        boolean sequenceStart = i == 35;
        boolean sequenceHandled;
        // Each key after the '#' must match the next sequence character, and a mismatch ends the
        // sequence. Example with sequence {'1','2'}: '#', '1', '2' fires sequenceCommand on the
        // '2', which is then consumed. The starting '#' still goes through normal handling.
        if (sequenceActive) {
            if (sequence != null) {
                if ((sequenceIndex < 0)
                        || (sequenceIndex >= sequence.length)
                        || (sequence[sequenceIndex] != keyToChar(i))) {
                    sequenceActive = false;
                    sequenceIndex = 0;
                }
                sequenceIndex++;
                if (sequenceIndex == sequence.length && sequenceActive) {
                    sequenceActive = false;
                    sequenceIndex = 0;
                    listener.onCommand(sequenceCommand, null, this);
                    sequenceHandled = true;
                } else {
                    sequenceHandled = false;
                }
            } else {
                sequenceHandled = false;
            }
        } else {
            if (sequenceStart && sequence != null) {
                sequenceActive = true;
                sequenceIndex = 0;
            }
            sequenceHandled = false;
        }
        if (sequenceHandled) {
            return;
        }

        boolean isDigit = i >= 48 && i <= 57;
        boolean isStar = i == 42;
        boolean isPound = i == 35;

        boolean shortcutsAllowed = true;
        // A focused item of type 16, 2, 3 or 4 blocks ordinary shortcuts; flagged mappings in the
        // second pass still apply to it.
        if (focusedItem != null) {
            shortcutsAllowed = (focusedItem.type != 16)
                    && (focusedItem.type != 2)
                    && (focusedItem.type != 3)
                    && (focusedItem.type != 4);
        }
        Command shortcut;
        // findKeyCommand in its ordinary pass only returns a command that is in the visible menu
        // or not excluded by its label. The target is the mapped item, or the focused item when
        // none was mapped.
        if (keyMap != null
                && (isDigit || isStar || isPound)
                && shortcutsAllowed
                && (shortcut = findKeyCommand(i, false)) != null) {
            BaseItem target;
            if ((target = (BaseItem) ((Object[]) keyMap.get(shortcut))[SLOT_ITEM]) == null) {
                target = focusedItem;
            }

            // In a popup, the shortcut goes to the screen that opened it, and the popupParent link
            // is then cleared.
            if (isPopup) {
                if (popupParent != null) {
                    popupParent.listener.onCommand(shortcut, target, popupParent);
                    popupParent = null;
                }
            } else {
                listener.onCommand(shortcut, target, this);
            }
            return;
        }

        // Second pass: mappings made with the flag set fire whatever the focused item's type.
        if (keyMap != null && (isDigit || isStar || isPound)
                && (shortcut = findKeyCommand(i, true)) != null) {
            BaseItem target;
            if ((target = (BaseItem) ((Object[]) keyMap.get(shortcut))[SLOT_ITEM]) == null) {
                target = focusedItem;
            }
            listener.onCommand(shortcut, target, this);
            return;
        }

        // For the softkeys, fire and 10000, marks the key as held, paints at once and pauses 50
        // ms, so the pressed look shows before the action runs. A key is only marked when no other
        // is already held.
        if (heldKey == 10000
                && (i == -6 || i == -7 || i == -5 || i == 10000)) {
            heldKey = i;

            repaint2();
            serviceRepaints2();
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
        boolean consumed = false;
        lastKeyTime = System.currentTimeMillis();
        // The focused item gets the key first; if it consumes it, none of the softkey, extra-item
        // or navigation steps runs.
        if (focusedItem != null) {
            consumed = focusedItem.onKeyPressed(i);
        }
        if (!consumed) {
            Command command = null;
            // Rebuilt now, so the softkeys match the current focus before the key is mapped to a
            // command.
            refreshMenu(true);
            if (i == -6) {
                command = softLeft;
            } else if (i == -7) {
                command = softRight;
            } else if (i == -5) {
                if (menuCommands == null) {
                    refreshMenu(true);
                }
                if ((menuCommands.size() > 0)
                        && (primaryCommand != null)) {
                    command = primaryCommand;
                }
            } else if (i == 10000) {
                if (middle != null) {
                    command = openMenuCommand;
                    if (isPopup) {
                        command = defaultCommand;
                    }
                }
            } else if (i == 10000) {
                command = defaultCommand;
            }

            if (command != null) {
                consumed = true;
                // Opening the menu builds a popup screen that lists menuCommands. This screen is
                // the popup's listener, so the choice comes back through onCommand. A full-screen
                // screen never opens a further popup.
                if ((command == openMenuCommand)
                        && (menuCommands.size() > 0)
                        && (!fullScreen)) {
                    popup = new ItemScreen(this);
                    popup.fullScreen = true;
                    popup.reset();
                    popup.isPopup = true;
                    popup.setScrollbarSide((short) 0);
                    // Sharing the key map keeps shortcuts working inside the popup; popupParent is
                    // how the popup reaches this screen.
                    if (shareKeyMap) {
                        popupParent = this;
                        popup.keyMap = popupParent.keyMap;
                    } else {
                        popupParent = null;
                        popup.keyMap = null;
                    }
                    popup.setAutoAlign(false);
                    popup.setWrapFocus(true);
                    // Keeps invalidate on this screen from discarding the menu rebuilt here while
                    // the popup is assembled.
                    building = true;
                    buildMenu(true);
                    popup.addCommand(okCommand);
                    popup.setDefaultCommand(defaultPopupCommand);
                    int rowHeight = -1;
                    for (int index = 0; index < menuCommands.size(); index++) {
                        Command entry;
                        // Null entries are skipped. The row label is the entry's index in
                        // menuCommands, which onCommand parses back, so the indices stay right
                        // even when rows are skipped.
                        if ((entry = commandAt(menuCommands, index)) != null) {
                            String label;
                            if (EmailUtils.isEmpty(label = entry.getLongLabel())) {
                                label = entry.getLabel();
                            }
                            BaseItem row = FormItem.newList(popup,
                                    new String[]{label},
                                    new int[]{keyCodeFor(entry)},
                                    new int[]{0, 2},
                                    true, false,
                                    (short) 2052);
                            row.setLabel(String.valueOf(index));
                            popup.appendItem(row);
                            if (rowHeight == -1) {
                                rowHeight = row.getPreferredHeight();
                            }
                        }
                    }
                    // The popup is at most 8 rows tall, placed above the softkey bar, 4/5 of the
                    // screen wide and centred. Example: 20 px rows, 3 commands, a 176x208 screen
                    // and a 12 px softkey font give height 60, y 208-60-3-12-1 = 132, width 704/5
                    // = 140 and x 18.
                    int popupHeight = rowHeight * Math.min(menuCommands.size(), 8);
                    int popupY = getHeight2() - popupHeight - 3 - softkeyFont.getHeight() - 1;
                    int popupWidth = (getWidth2() << 2) / 5;
                    int popupX = (getWidth2() - popupWidth) / 2;
                    popup.setArea(popupX, popupY, popupWidth, popupHeight);
                    AbstractMidletApp.instance.showScreen(popup);
                    building = false;
                } else {
                    dispatchCommand(command);
                }
            }
        }

        // Extra items are offered the key in order until one consumes it.
        if (!consumed && extraItems != null) {
            for (int index = 0; index < extraItems.length
                    && !(consumed = extraItems[index].onKeyPressed(i)); index++) {
            }
        }
        // Arrow navigation moves the selection to the neighbour in the key's direction, and moves
        // the focus too when that neighbour is focusable.
        if (!consumed && selectedItem != null) {
            BaseItem oldFocused = focusedItem;
            BaseItem oldSelected = selectedItem;
            boolean upward = (i == -1) || (i == -3);
            if (!navDisabled && (i == -3 || i == -1 || i == -2 || i == -4)) {
                // When the focused item is visible and the selection lies behind it relative to
                // the direction of travel, the selection is pulled back to the focus, so
                // navigation continues from there.
                if (focusedItem != null
                        && focusedItem.isEnabled()
                        && isItemVisible(focusedItem, getWidth2(), getHeight2())) {
                    if (!upward && selectedItem.fixedHeight <= focusedItem.fixedHeight) {
                        selectedItem = focusedItem;
                    } else if (upward && selectedItem.fixedHeight > focusedItem.fixedHeight) {
                        selectedItem = focusedItem;
                    }
                }
                boolean skipped = false;
                // While the candidate has a group link on the side checked and is visible, step on
                // through findNeighbor; one key press thus passes over the items of a linked
                // group.
                BaseItem candidate = selectedItem;
                while ((upward && candidate.nextItem != null || !upward && candidate.prevItem != null)
                        && isItemVisible(candidate, getWidth2(), getHeight2())) {
                    candidate = findNeighbor(i, candidate);
                    skipped = true;
                }
                // With an overlay open, an up or down step that stayed in the focused item's row
                // takes a second step.
                if (!skipped) {
                    candidate = findNeighbor(i, candidate);
                    BaseItem further = null;
                    if (ItemScreen.hasOverlay()
                            && (i == -1 || i == -2)
                            && candidate != null && focusedItem != null
                            && candidate.fixedHeight == focusedItem.fixedHeight) {
                        further = findNeighbor(i, candidate);
                    }

                    if (further != null) {
                        candidate = further;
                    }
                }
                // Focusable candidates are accepted. An enabled non-focusable candidate is
                // accepted only if it lies outside the band in the direction of travel, after
                // scrolling one step towards it. Every other candidate is passed over.
                while (candidate != null) {
                    boolean accept = false;
                    if (candidate.isFocusable()) {
                        accept = true;
                    } else if (candidate.isEnabled()) {
                        // scroll one step towards a non-focusable item outside the view
                        if (scrollStep == -1) {
                            scrollStep = fontHeight;
                        }
                        // Upward scrolling is clamped so the first scrolled item's top never drops
                        // below viewTop. Example: topY 20, viewTop 20, scrollY 10, step 14:
                        // scrollY becomes -4 and is then clamped to 0.
                        if (upward) {
                            if (candidate.fixedHeight - scrollY < viewTop) {
                                scrollY -= scrollStep;
                                BaseItem top = firstSelectable == null ? firstItem : firstSelectable;
                                int topY = top.fixedHeight;
                                if (topY - scrollY > viewTop) {
                                    scrollY = topY - viewTop;
                                }
                                accept = true;
                            } else {
                                accept = false;
                            }
                        } else if (candidate.fixedHeight + candidate.getHeight4() - scrollY > viewBottom) {
                            // Downward, the clamp keeps the last scrolled item's bottom from
                            // rising above viewBottom. Example: bottom 300, viewBottom 200,
                            // scrollY 90, step 14: the new 104 is clamped to 100.
                            scrollY += scrollStep;
                            BaseItem bottom = lastSelectable == null ? lastItem : lastSelectable.previous;
                            int bottomY = bottom.fixedHeight + bottom.getHeight4();
                            if (bottomY - scrollY < viewBottom) {
                                scrollY = bottomY - viewBottom;
                            }
                            accept = true;
                        } else {
                            accept = false;
                        }
                    }
                    if (!accept) {
                        candidate = findNeighbor(i, candidate);
                        continue;
                    }
                    selectedItem = candidate;
                    if (candidate.isFocusable()) {
                        focusedItem = candidate;
                    }
                    break;
                }

                // With wrapping on, running off the end restarts from the other end and takes the
                // first focusable item met. Wrapping downward also scrolls back to the top.
                if (candidate == null && wrapFocus) {
                    BaseItem wrapped;
                    if (upward) {
                        wrapped = lastItem;
                    } else {
                        wrapped = firstItem;
                        scrollY = 0;
                    }
                    for (; wrapped != null; wrapped = findNeighbor(i, wrapped)) {
                        if (wrapped.isFocusable()) {
                            focusedItem = wrapped;
                            selectedItem = wrapped;
                            break;
                        }
                    }
                }
                // The old focus gets onDestroy and the new focus onHide, the same calls
                // setFocusedItem makes.
                if (oldFocused != focusedItem) {
                    if (oldFocused != null) {
                        oldFocused.onDestroy();
                    }
                    if (focusedItem != null) {
                        focusedItem.onHide();
                    }
                }
            }
            // A changed selection is scrolled into view, and invalidate makes the softkeys be
            // rebuilt for the new focus.
            if (oldSelected != selectedItem) {
                if (selectedItem.isEnabled()) {
                    int top = selectedItem.fixedHeight;
                    ensureVisible(top, top + selectedItem.getHeight4());
                }
                updateMoreBelow();
                invalidate();
                repaint2();
            }
        }
    }

    /**
     * Left (-3) and right (-4) take the previous and next item in the list. Up (-1) and down (-2)
     * walk through focusable items while still in the origin's row or past its x, landing on the
     * aligned item of the adjacent row. Example: rows at y 0 and 20 with items at x 0, 40 and 80;
     * up from (40,20) passes (0,20) and (80,0) and stops at (40,0). Returns null at the list ends.
     */
    private static BaseItem findNeighbor(int keyCode, BaseItem origin) {
        if (origin == null) {
            return null;
        }
        BaseItem item = null;
        if (-3 == keyCode && origin.previous != null) {
            item = origin.previous;
        } else if (-1 == keyCode && origin.previous != null) {
            for (item = origin.previous;
                    item.previous != null
                    && item.previous.focusable
                    && !item.isExpandable()
                    && (item.fixedHeight >= origin.fixedHeight
                    || item.fixedWidth > origin.fixedWidth);
                    item = item.previous) {
            }
        } else if (-4 == keyCode && origin.parent != null) {
            item = origin.parent;
        } else if (-2 == keyCode && origin.parent != null) {
            for (item = origin.parent;
                    item.parent != null
                    && item.parent.focusable
                    && !item.isExpandable()
                    && (item.fixedHeight <= origin.fixedHeight
                    || item.fixedWidth < origin.fixedWidth);
                    item = item.parent) {
            }
        }
        return item;
    }

    /**
     * Repeats within 250 ms of the last full key press are dropped. Otherwise the focused item may
     * handle the repeat; if it does not, the repeat runs as a new press. A press that gets past
     * the shortcut steps stamps lastKeyTime again, which limits repeats to about four a second.
     */
    protected final synchronized void onKeyRepeated(int keyCode) {
        if (System.currentTimeMillis() - lastKeyTime >= 250L) {
            boolean handled = false;
            if (focusedItem != null) {
                handled = focusedItem.onKeyRepeated(keyCode);
            }
            if (!handled) {
                onKeyPressed(keyCode);
            }
        }
    }

    /**
     * Checks the last scrolled item against viewBottom: the item before lastSelectable, or
     * lastItem when there is no bottom block.
     */
    private void updateMoreBelow() {
        hasMoreBelow = false;
        BaseItem item = lastItem;
        if (lastSelectable != null) {
            item = lastSelectable.previous;
        }
        if (item != null && item.fixedHeight + item.getHeight4()
                - scrollY > viewBottom) {
            hasMoreBelow = true;
        }
    }

    /**
     * Periodic step. Timed items past their deadline get a new deadline and are told whether they
     * hold the focus. A pending timeout is made absolute once; when it is reached, timeoutCommand
     * is dispatched and the step ends.
     */
    protected final void onShow() {
        long now = System.currentTimeMillis();
        BaseItem item = firstItem;
        do {
            if (item == null) {
                break;
            }
            if (item.isTimed() && item.getDeadline() <= now) {
                item.updateDeadline();
                item.onFocusChanged(focusedItem == item);
            }
            item = item.parent;
        } while (true);
        if (timeoutAt != 0L) {
            if (timeoutPending) {
                timeoutAt += now;
                timeoutPending = false;
            }
            if (now >= timeoutAt) {
                timeoutAt = 0L;
                dispatchCommand(timeoutCommand);
                return;
            }
        }
        boolean paint = false;
        // selectedIndex serves as a period in ms here: once lastTime has passed, lastTime moves
        // that far ahead, and the screen repaints if the listener reports itself active.
        if (selectedIndex > -1 && lastTime < now) {
            paint = listener.isActive();
            lastTime = now + selectedIndex;
        }
        if (paint) {
            repaint2();
        }
    }

    /**
     * Called by the popup. OK reads the chosen row's index from its label and runs that menu
     * command on this screen; any other command just shows this screen again. Both paths drop the
     * popup.
     */
    public final void onCommand(Command command, BaseItem item, ItemScreen screen) {
        if (screen == popup && command == okCommand) {
            int index = Integer.parseInt(item.getLabel());
            dispatchCommand(commandAt(menuCommands, index));
        } else {
            AbstractMidletApp.instance.showScreen(this);
        }
        buildMenu(false);
        popup = null;
        popupBusy = false;
    }

    /**
     * This screen adds no commands to the rows of its popup.
     */
    public final Command[] commandsFor(BaseItem a, ItemScreen g2) {
        return null;
    }

    public final void onItemSelected(BaseItem a) {
    }

    /**
     * Reports itself inactive, so a popup with this screen as listener gets no periodic repaints
     * from onShow.
     */
    public final boolean isActive() {
        return false;
    }

    public final void markDirty() {
        needsLayout = true;
    }

    /**
     * With z true the listener is told the item was selected; a repaint follows in every case.
     */
    public final void refreshItem(BaseItem item, boolean z) {
        updateItem(item, z, false);
        repaint2();
    }

    public final void updateItemWithLayout(BaseItem item, boolean z) {
        updateItem(item, true, true);
    }

    /**
     * z notifies the listener. z3 additionally invalidates the menu and layout, but only when z is
     * also true.
     */
    final void updateItem(BaseItem item, boolean z, boolean z3) {
        if (z) {
            listener.onItemSelected(item);
            if (z3) {
                invalidate();
            }
        }
        if (needsLayout) {
            getHeight2();
        } else {
            item.getHeight4();
        }
    }

    /**
     * Scrolls the minimum needed to bring the range top to bottom into the band. When the range is
     * taller than the band, the bottom check runs last and wins. Example: viewTop 20, viewBottom
     * 200, scrollY 0 and a range of 190 to 230 give scrollY 30.
     */
    final void ensureVisible(int top, int bottom) {
        if (top - scrollY < viewTop) {
            scrollY = top - viewTop;
            scrollChanged = true;
        }
        if (bottom - scrollY > viewBottom) {
            scrollY = bottom - viewBottom;
            scrollChanged = true;
        }
        if (scrollChanged) {
            updateMoreBelow();
            repaint2();
        }
    }

    /**
     * With a popup open, this screen is shown and repainted first, so the popup is gone before the
     * command runs. The focused item may handle the command itself, and then the listener is not
     * called. Otherwise the listener receives the command with the focused item as target.
     */
    private void dispatchCommand(Command command) {
        if (focusedItem != null) {
            if (popup != null) {
                AbstractMidletApp.instance.showScreen(this);
                serviceRepaints2();
            }
            if (focusedItem.handleCommand(command)) {
                refreshItem(focusedItem, true);
                return;
            }
        }
        listener.onCommand(command, focusedItem, this);
        System.gc();
    }

    private void applyNormalColor(Graphics g) {
        if (hasOverrideColor) {
            g.setColor(overrideColor);
        } else {
            g.setColor(colorNormal);
        }
    }

    public final void setReserveRight(boolean a) {
        reserveRight = a;
    }

    /**
     * A fixed width wins. Otherwise reserveRight always holds back the scrollbar's width, unlike
     * getInnerWidth, which only does so while the scrollbar is shown.
     */
    public final int getWidth2() {
        if (fixedWidth != -1) {
            return fixedWidth;
        } else {
            int width = super.getWidth2();
            if (reserveRight) {
                return width - getScrollbarWidth();
            } else {
                return width;
            }
        }
    }

    public final int getInnerWidth() {
        int width = super.getWidth2();
        if (scrollbarShown) {
            return width - getScrollbarWidth();
        } else {
            return width;
        }
    }

    public final int getWidthNoScroll() {
        return super.getWidth2() - getScrollbarWidth();
    }

    public final void setScrollbarSide(short side) {
        scrollbarSide = side;
    }

    public static void setInitialSide(short side) {
        initialSide = 1;
    }

    /**
     * 7 px for the thin bar (5 px plus a 2 px gap), scrollbarWidth + 2 for arrows, and 0 for any
     * other side.
     */
    public final int getScrollbarWidth() {
        if (scrollbarSide == 1) {
            return 7;
        } else if (scrollbarSide == 0) {
            return scrollbarWidth + 2;
        } else {
            return 0;
        }
    }

    /**
     * Fills the triangle in the background colour, then draws a triangle 1 px smaller on top in
     * the outline colour, leaving a rim. With the defaults (width 10, height 6), an up arrow at
     * (x,y) has its apex at (x+5,y) and its base at y+6 from x to x+10. The inner triangle runs
     * from y+1 to y+5 and from x+1 to x+9.
     */
    private void paintArrow(Graphics g, int x, int y, boolean up) {
        int half = scrollbarWidth / 2;
        applyNormalColor(g);
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        if (up) {
            x1 = x + half;
            y1 = y;
            x2 = x;
            x3 = x + scrollbarWidth;
            y2 = y3 = y + arrowHeight;
        } else {
            x1 = x;
            y2 = y;
            y1 = y;
            x2 = x + scrollbarWidth;
            x3 = x + half;
            y3 = y + arrowHeight;
        }
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        if (up) {
            y1++;
            y3--;
            y2 = y3;
            x2++;
            x3--;
        } else {
            y2++;
            y1 = y2;
            y3--;
            x1++;
            x2--;
        }
        g.setColor(colorOutline);
        if (up) {
            fillTriangle(g, x2, y2, x3, y3, x1, y1);
        } else {
            fillTriangle(g, x1, y1, x2, y2, x3, y3);
        }
    }

    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Positions every item, storing x in fixedWidth and y in fixedHeight. The bottom block is
     * stacked upward from the softkey bar first, then the other items are placed in rows that wrap
     * at width, and last the scroll band and alignment are set. Returns false, changing nothing,
     * only when no layout was requested.
     */
    private boolean layoutWithin(int width, int height) {
        if (!needsLayout) {
            return false;
        }
        viewTop = -1;
        viewBottom = 0;
        int x = 0;
        int y = 0;
        int barH;
        // The bar is as tall as the taller of the two softkey fonts needs.
        if (middleFont.getHeight() > softkeyFont.getHeight()) {
            barH = barHeight(middleFont);
        } else {
            barH = barHeight(softkeyFont);
        }

        // items after lastSelectable are stacked from the bottom up
        if (lastSelectable != null) {
            // Stacks from lastItem back to lastSelectable, each item directly above the one placed
            // before it, at x 0.
            BaseItem item = lastItem;
            int bottomY = height - barH;
            while (item != lastSelectable.previous) {
                bottomY -= item.getHeight4();
                item.fixedWidth = 0;
                item.fixedHeight = bottomY;
                item = item.previous;
            }
        }

        BaseItem item = firstItem;
        int rowHeight = 0;
        contentHeight = 0;
        while (item != lastSelectable) {
            // Locked items keep whatever position they already have.
            if (item.isLocked()) {
                item = item.parent;
                continue;
            }
            int itemWidth;
            if ((itemWidth = item.isExpandable() ? width : item.getWidth4()) > width) {
                itemWidth = width;
            }
            short spacing = item.getSpacing();
            // An item that doesn't fit starts a new row below the previous item, and the previous
            // item is flagged selectable. Example: width 176 with items 60, 60 and 70 wide: the
            // third would end at 190, so it goes to x 0 on the next row.
            if (x + itemWidth > width) {
                y += item.previous.getHeight4();
                if (item.isEnabled()) {
                    contentHeight += item.previous.getHeight4();
                }
                x = 0;
                item.previous.selectable = true;
            }
            // Spacing 3 centres the item and spacing 2 right-aligns it; these apply only when auto
            // alignment is off.
            if (!autoAlign) {
                if (spacing == 3) {
                    x = (width - item.getWidth4()) / 2;
                } else if (spacing == 2) {
                    x = width - item.getWidth4();
                }
            }
            item.fixedWidth = x;
            item.fixedHeight = y;
            // A plain item with a successor stays on the row and widens it. An expandable item, an
            // item flagged selectable or the last item ends the row, which advances y by the
            // tallest height seen. Only rows of enabled items add to contentHeight.
            if (!item.isExpandable() && !item.isSelectable()
                    && item.parent != null) {
                x += itemWidth;
                if (item.getHeight4() > rowHeight) {
                    rowHeight = item.getHeight4();
                }
            } else {
                if (item.getHeight4() > rowHeight) {
                    if (!item.isPressed()) {
                        rowHeight = item.getHeight4();
                    } else {
                        rowHeight = item.getPressCount();
                    }
                }
                y += rowHeight;
                if (item.isEnabled()) {
                    contentHeight += rowHeight;
                }
                rowHeight = 0;
                x = 0;
            }
            item = item.parent;
        }

        // The band runs from the first scrolled item's top to 1 px above the bottom block. Without
        // a bottom block it ends at the bar's top, or at the screen's bottom in full screen.
        if (firstSelectable != null) {
            getHeight2();
            viewTop = firstSelectable.fixedHeight;
            int bottom;
            int margin;
            if (lastSelectable != null) {
                bottom = lastSelectable.fixedHeight;
                margin = 1;
            } else {
                bottom = getHeight2();
                margin = fullScreen ? 0 : barH;
            }
            viewBottom = bottom - margin;
            // Example: a band from 20 to 193 (173 px) with 250 px of content shows the scrollbar
            // when scrolling is allowed.
            scrollbarShown = viewBottom - viewTop > 0 && contentHeight > viewBottom
                    - viewTop && scrollable;
            if (autoAlign) {
                // center every row horizontally
                BaseItem row = firstSelectable;
                while (row != lastSelectable) {
                    if (!row.isExpandable()) {
                        int rowStartX = row.fixedWidth;
                        BaseItem rowEnd;
                        for (rowEnd = row; rowEnd != lastSelectable
                                && !rowEnd.isSelectable()
                                && rowEnd.parent != null
                                && rowEnd.fixedHeight == rowEnd.parent.fixedHeight; rowEnd = rowEnd.parent) {
                        }
                        int shift = (width - (rowEnd.fixedWidth
                                + rowEnd.getWidth4() - rowStartX)) / 2;
                        for (BaseItem cell = row; cell != rowEnd.parent; cell = cell.parent) {
                            cell.fixedWidth += shift;
                        }
                        row = rowEnd.parent;
                        continue;
                    }
                    row = row.parent;
                }

                // center the content vertically in the spare space
                BaseItem last;
                int limit;
                if (lastSelectable != null) {
                    last = lastSelectable.previous;
                    limit = lastSelectable.fixedHeight;
                } else {
                    last = lastItem;
                    limit = getHeight2() - barH;
                }

                int spare;
                // Half of the space below the last scrolled item is added to the y of every
                // scrolled item and to viewBottom. Example: limit 193 with content ending at 133
                // leaves 60, so everything moves down by 30.
                if ((spare = limit - (last.fixedHeight + last.getHeight4())) > 0) {
                    int offset = spare / 2;
                    viewBottom += offset;
                    for (BaseItem cell = firstSelectable; cell != lastSelectable; cell = cell.parent) {
                        cell.fixedHeight += offset;
                    }
                }
            } else {
                // Without auto alignment, centerFlag still centres rows horizontally but adds no
                // vertical offset.
                BaseItem row = firstSelectable;
                if (centerFlag) {
                    while (row != lastSelectable) {
                        if (!row.isExpandable()) {
                            int rowStartX = row.fixedWidth;
                            BaseItem rowEnd;
                            for (rowEnd = row; rowEnd != lastSelectable
                                    && !rowEnd.isSelectable()
                                    && rowEnd.parent != null
                                    && rowEnd.fixedHeight == rowEnd.parent.fixedHeight; rowEnd = rowEnd.parent) {
                            }
                            int shift = (width - (rowEnd.fixedWidth
                                    + rowEnd.getWidth4() - rowStartX)) / 2;
                            for (BaseItem cell = row; cell != rowEnd.parent; cell = cell.parent) {
                                cell.fixedWidth += shift;
                            }
                            row = rowEnd.parent;
                            continue;
                        }
                        row = row.parent;
                    }
                }
            }
        }
        // With no scrolled items viewTop is still -1 here, and it becomes 0.
        if (viewTop < 0) {
            viewTop = 0;
        }
        if (scrollbarShown) {
            buildMenu(false);
        }
        updateMoreBelow();
        return true;
    }

    /**
     * Calls onShow on every item above the bottom block. paint and setSelectedItem call it when
     * the scrollbar's appearance changed the usable width.
     */
    public final void layoutItems() {
        BaseItem item = firstItem;
        while (item != null && item != lastSelectable) {
            item.onShow();
            item = item.parent;
        }
    }

    public final BaseItem getTitleItem() {
        return titleItem;
    }

    private static Command commandAt(Vector vector, int i) {
        return (Command) vector.elementAt(i);
    }

    private Command newCommand(String label, int type) {
        return new Command(label, type, commandCounter++);
    }

    private Command newLongCommand(String label, String longLabel, int type) {
        return new Command(label, longLabel, type, commandCounter++);
    }

    /**
     * Drops the softkeys and the menu and requests a layout, so the next buildMenu and
     * layoutWithin recompute them; it is ignored while building.
     */
    public final void invalidate() {
        if (!building) {
            menuReady = false;
            softRight = softLeft = middle = null;
            menuCommands = null;
            needsLayout = true;
        }
    }

    public final boolean refreshMenu(boolean forceRefresh) {
        return buildMenu(forceRefresh);
    }

    /**
     * Collects the menu in this order: the focused item's commands when it is visible, then the
     * listener's commands for it, which replace item commands with the same label. Then come the
     * screen's own commands, filtered through isCommandEnabled when the listener is a MailScreen.
     * The first entry goes on the middle softkey when commandMode is at least 1. The left softkey
     * opens the menu when two or more entries remain, or shows the single remaining one. Example
     * with commandMode 2 and entries Reply, Forward: middle is Reply, left is Forward.
     */
    private boolean buildMenu(boolean forceRefresh) {
        if (!forceRefresh && menuCommands != null) {
            return false;
        }
        Command leftCommand = null;
        Command middleCommand = null;
        menuCommands = null;
        Command[] itemCommands = null;
        Command itemDefault = null;
        if (focusedItem != null && isItemVisible(focusedItem, getWidth2(), getHeight2())) {
            itemCommands = focusedItem.getCommands();
            itemDefault = focusedItem.getCommand();
        }

        menuCommands = new Vector();
        primaryCommand = null;
        if (focusedItem != null) {
            addNonNull(itemCommands, menuCommands, true);
            // An item command becomes primary whatever the commandMode.
            if (primaryCommand == null && itemCommands != null && itemCommands.length > 0) {
                primaryCommand = itemCommands[0];
            }
            if (listener != null && isItemVisible(focusedItem, getWidth2(), getHeight2())) {
                Command[] listenerCommands = listener.commandsFor(focusedItem, this);
                if (menuCommands != null && !menuCommands.isEmpty() && listenerCommands != null) {
                    // listener commands replace item commands with the same label
                    for (int i = 0; i < listenerCommands.length; i++) {
                        for (int j = 0; j < menuCommands.size(); j++) {
                            if (listenerCommands[i].getLabel().compareTo(((Command) menuCommands.elementAt(j)).getLabel())
                                    == 0) {
                                menuCommands.removeElementAt(j);
                            }
                        }
                    }
                }
                addNonNull(listenerCommands, menuCommands, true);
                if (commandMode >= secondaryLevel && primaryCommand == null
                        && listenerCommands != null && listenerCommands.length > 0) {
                    primaryCommand = listenerCommands[0];
                }
            }
        }

        for (int i = 0; i < commands.size(); i++) {
            if (listener == null || listener.getClass() != (mailScreenClass == null ? (mailScreenClass = loadClass("emailapp.compose.MailScreen")) : mailScreenClass)
                    || ((emailapp.compose.MailScreen) listener).isCommandEnabled((Command) commands.elementAt(i))) {
                menuCommands.addElement(commands.elementAt(i));
                if (commandMode >= primaryLevel && primaryCommand == null && i == 0) {
                    primaryCommand = (Command) commands.elementAt(i);
                }
            }
        }

        int size = menuCommands.size();
        int skipped = 0;
        if (size > 0 && commandMode >= secondaryLevel && menuCommands.size() > 0) {
            middleCommand = commandAt(menuCommands, 0);
            skipped++;
        }
        if (size - skipped > 1) {
            leftCommand = openMenuCommand;
        } else if (size - skipped == 1) {
            leftCommand = commandAt(menuCommands, skipped);
        }
        Command rightCommand;
        // An item's own default takes the right softkey, and the screen's default moves into the
        // menu, where it may be null.
        if (itemDefault != null) {
            rightCommand = itemDefault;
            menuCommands.addElement(defaultCommand);
        } else {
            rightCommand = defaultCommand;
        }

        assignSoftkey(middleCommand, -5);
        assignSoftkey(rightCommand, -7);
        assignSoftkey(leftCommand, -6);

        menuReady = true;
        return true;
    }

    /**
     * 10000 is treated like the fire key and fills the middle slot.
     */
    private void assignSoftkey(Command command, int key) {
        switch (key) {
            case -7:
                softRight = command;
                return;
            case -6:
                softLeft = command;
                return;
            case -5:
            case 10000:
                middle = command;
                break;
            default:
                break;
        }
    }

    /**
     * Appends non-null elements that are not already present, comparing with equals through
     * indexOf.
     */
    private static void addNonNull(Object[] elements, Vector vector, boolean b) {
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                if (elements[i] != null && vector.indexOf(elements[i]) == -1) {
                    vector.addElement(elements[i]);
                }
            }
        }
    }

    public static void setDefaultIconId(int defaultIconId) {
        ItemScreen.defaultIconId = defaultIconId;
    }

    /**
     * Only locked items are accepted, and an item already in the shared list is not added twice.
     * The item is appended through its parent and previous links, the same fields the screens'
     * item lists use.
     */
    public static void addBackgroundItem(BaseItem item) {
        if (item == null) {
            return;
        }
        if (!item.isLocked()) {
            return;
        }

        if (backgroundItems == null) {
            backgroundItems = item;
            backgroundTail = item;
            item.parent = null;
        } else {
            BaseItem current = backgroundItems;
            do {
                if (current == null) {
                    break;
                }

                if (current == item) {
                    return;
                }

                current = current.parent;
            } while (true);

            backgroundTail.parent = item;
            item.previous = backgroundTail;
            backgroundTail = item;
        }
    }

    /**
     * Unlinks the item from the shared list, moving the head or the tail past it when needed.
     */
    public static void removeBackgroundItem(BaseItem item) {
        if (item == null) {
            return;
        }

        if (backgroundItems == item) {
            backgroundItems = item.parent;
        }
        if (backgroundTail == item) {
            backgroundTail = item.previous;
        }
        if (item.parent != null) {
            item.parent.previous = item.previous;
        }

        if (item.previous != null) {
            item.previous.parent = item.parent;
        }

        item.parent = null;
        item.previous = null;
    }

    public static void disableRoundedScroll(boolean a) {
        roundedScroll = false;
    }

    public static void setTitle(String title) {
        ItemScreen.title = title;
    }

    public final int getScreenMode() {
        return screenMode;
    }

    public static void setDefaultMode(short defaultMode) {
        ItemScreen.defaultMode = defaultMode;
    }

    public static void setTitleType(int defaultTitleType) {
        ItemScreen.titleType = defaultTitleType;
    }

    public final void setOverrideColor(int color) {
        hasOverrideColor = true;
        overrideColor = color;
    }

    /**
     * Reads the skin colours from ResourceManager slots into the static fields that the item and
     * paint code use; some slots are read without keeping the result.
     */
    public static void initColors() {
        colorForeground = ResourceManager.getColor(12);
        colorNormal = ResourceManager.getColor(0);
        colorOutline = ResourceManager.getColor(30);
        colorSlot48 = ResourceManager.getColor(48);
        colorSlot47 = ResourceManager.getColor(47);
        colorThumb = ResourceManager.getColor(33);
        colorSlot36 = ResourceManager.getColor(36);
        colorSlot38 = ResourceManager.getColor(38);
        colorSlot17 = ResourceManager.getColor(17);
        colorSlot18 = ResourceManager.getColor(18);
        colorSlot20 = ResourceManager.getColor(20);
        colorSlot21 = ResourceManager.getColor(21);
        colorSlot19 = ResourceManager.getColor(19);
        colorSlot15 = ResourceManager.getColor(15);
        colorSlot13 = ResourceManager.getColor(13);
        ResourceManager.getColor(43);
        colorPressed = ResourceManager.getColor(6);
        colorHighlight = ResourceManager.getColor(5);
        ResourceManager.getColor(3);
        colorGauge = ResourceManager.getColor(4);
        colorSlot22 = ResourceManager.getColor(22);
        colorSlot23 = ResourceManager.getColor(23);
        colorSlot35 = ResourceManager.getColor(35);
        colorSlot37 = ResourceManager.getColor(37);
        colorSlot16 = ResourceManager.getColor(16);
        ResourceManager.getColor(41);
        colorSlot32 = ResourceManager.getColor(32);
        colorSoftkey = ResourceManager.getColor(2);
        colorBackgroundItem = ResourceManager.getColor(26);
        colorSlot24 = ResourceManager.getColor(24);
        colorSlot34 = ResourceManager.getColor(34);
        ResourceManager.getColor(29);
        colorSlot42 = ResourceManager.getColor(42);
        colorSlot49 = ResourceManager.getColor(49);
        colorSlot1 = ResourceManager.getColor(1);
        ResourceManager.getColor(28);
        ResourceManager.getColor(31);
        colorSlot14 = ResourceManager.getColor(14);
        gradientStart = ResourceManager.getColor(39);
        gradientEnd = ResourceManager.getColor(40);
        colorSlot10 = ResourceManager.getColor(10);
        gradientStart2 = ResourceManager.getColor(8);
        gradientEnd2 = ResourceManager.getColor(9);
        colorSlot11 = ResourceManager.getColor(11);
        colorSlot7 = ResourceManager.getColor(7);
        colorSlot44 = ResourceManager.getColor(44);
        colorSlot45 = ResourceManager.getColor(45);
        colorSlot46 = ResourceManager.getColor(46);
        colorSlot25 = ResourceManager.getColor(25);
        colorSlot27 = ResourceManager.getColor(27);
    }

    /**
     * Builds the gradient bar painter with a 1 px border in colorGauge; the flag gives direction 0
     * when true and 1 when false.
     */
    public static void initSoftkeyBar(boolean a) {
        int direction = a ? 0 : 1;
        softkeyBar = new LineAnimator(
                gradientStart,
                gradientEnd,
                0,
                false,
                false,
                direction);
        softkeyBar.setBorder(true, 1, colorGauge);
    }

    /**
     * Alternative bar built from the second gradient pair, always with direction 0 and with the
     * border flag off.
     */
    public static void initSoftkeyBarAlt(boolean a) {
        softkeyBarAlt = new LineAnimator(
                gradientStart2,
                gradientEnd2,
                0,
                false,
                false,
                0);
        softkeyBarAlt.setBorder(false, 1, colorGauge);
    }

    public static LineAnimator getSoftkeyBarAlt() {
        return softkeyBarAlt;
    }

    /**
     * Replaces the shared fonts. Values measured earlier, such as fontHeight from initCommands,
     * are not recomputed.
     */
    public static void setFonts(Font defaultFont, Font smallFont, Font
            largeFont, Font softkeyFont, Font middleFont, Font boldFont,
            Font italicFont, Font plainFont, Font itemFont) {
        ItemScreen.defaultFont = defaultFont;
        ItemScreen.smallFont = smallFont;
        ItemScreen.largeFont = largeFont;
        ItemScreen.softkeyFont = softkeyFont;
        ItemScreen.middleFont = middleFont;
        ItemScreen.boldFont = boldFont;
        ItemScreen.italicFont = italicFont;
        ItemScreen.plainFont = plainFont;
    }

    public static void invalidateCommands(boolean a) {
        commandsReady = false;
    }

    public static void setOverlayShown(boolean shown) {
        if (shown) {
            overlayShown = true;
        } else {
            overlayShown = false;
        }
    }

    public static boolean isOverlayShown() {
        return overlayShown;
    }

    public static void setLeadingEllipsis(boolean ellipsis) {
        leadingEllipsis = ellipsis;
    }

    /**
     * Returns the text unchanged if it fits the width, otherwise a prefix followed by the
     * ellipsis; null gives an empty string.
     */
    public static String fitText(String text, int width) {
        return fitText(defaultFont, text, width);
    }

    public static String fitText(Font font, String text,
            int width) {
        return fitText(font, text, width, ellipsis);
    }

    /**
     * With leadingEllipsis set, a tail at least a quarter of the width wide is kept after the
     * marker, so the result reads start...end. The prefix is the longest one narrower than the
     * width left for the suffix. Example: with 6 px characters and 80 px available, the
     * 14-character prefix measures 84, so 13 characters (78 px) are kept.
     */
    public static String fitText(Font font, String text,
            int width, String ellipsis) {
        if (text == null) {
            return "";
        }

        if (font.stringWidth(text) <= width) {
            return text;
        }
        int end = text.length() - 1;
        if (text.length() == 0) {
            return "";
        }
        String suffix;
        if (leadingEllipsis) {
            // keep about a quarter of the width for the end of the text
            int tailWidth = width / 4;
            String tail = text.substring(end);
            for (; end > 0 && font.stringWidth(tail) < tailWidth; end--, tail = text.substring(end)) {
            }
            suffix = new StringBuffer().append(ellipsis).append(tail).toString();
        } else {
            suffix = ellipsis;
        }
        int available = width - font.stringWidth(suffix);
        String head = text;
        for (int i = 1; i <= text.length(); i++) {
            if (font.stringWidth(text.substring(0, i)) >= available) {
                head = text.substring(0, i - 1);
                break;
            }
        }

        return new StringBuffer().append(head).append(suffix).toString();
    }

    /**
     * Keeps at least 3 leading and 7 trailing characters.
     */
    public static String abbreviateMiddle(Font font, String string,
            int width) {
        return abbreviateMiddle(font, string, width, 3,
                7);
    }

    /**
     * Keeps the last endChars characters and trims the head one character at a time, until head,
     * ellipsis and tail fit or the head is down to startChars characters. The abbreviation is
     * returned only when it is narrower than the original. Strings that fit, or that are no longer
     * than startChars + endChars, come back unchanged.
     */
    public static String abbreviateMiddle(Font font, String string,
            int width, int startChars, int endChars) {
        if (string == null) {
            return "";
        }
        if (string.length() <= startChars + endChars) {
            return string;
        }
        int fullWidth = font.stringWidth(string);
        if (fullWidth <= width) {
            return string;
        }
        int split = string.length() - endChars;
        String tail = string.substring(split);
        String head = string.substring(0, split);
        while ((head.length() > startChars)
                && (font.stringWidth(new StringBuffer().append(head).append(ellipsis).append(tail).toString()) > width)) {
            head = head.substring(0, head.length() - 1);
        }

        head = new StringBuffer().append(head).append(ellipsis).append(tail).toString();
        if (font.stringWidth(head) < fullWidth) {
            return head;
        } else {
            return string;
        }
    }

    /**
     * If no font was set, one small proportional plain font is used for every role. It then builds
     * the shared commands from message texts and records fontHeight. An exception while building
     * commands is swallowed, so fontHeight and commandsReady are set either way.
     */
    private static synchronized void initCommands(boolean a) {
        if (!commandsReady) {
            if (defaultFont == null) {
                defaultFont = Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
                plainFont = defaultFont;
                italicFont = defaultFont;
                boldFont = defaultFont;
                smallFont = defaultFont;
                largeFont = defaultFont;
                softkeyFont = defaultFont;
                middleFont = defaultFont;
            }
            try {
                // Command types are those of MIDP: 1 SCREEN, 2 BACK, 3 CANCEL, 4 OK, 7 EXIT, 8
                // ITEM; the last argument is the priority.
                okCommand = new Command(
                        ResourceManager.getMessage(481),
                        ResourceManager.getMessage(393), 4, 1);
                cancelCommand = new Command(
                        ResourceManager.getMessage(429),
                        ResourceManager.getMessage(340), 3, 9);
                defaultPopupCommand = new Command(
                        ResourceManager.getMessage(427),
                        ResourceManager.getMessage(338), 2, 1);
                quitCommand = new Command(ResourceManager.getMessage(
                        468), ResourceManager.getMessage(380), 4, 1);
                helpCommand = new Command(ResourceManager.getMessage(
                        449), ResourceManager.getMessage(360), 7,
                        14);
                editCommand = new Command(
                        ResourceManager.getMessage(461),
                        ResourceManager.getMessage(373), 1, 1);
                deleteCommand = new Command(
                        ResourceManager.getMessage(485),
                        ResourceManager.getMessage(397), 1, 1);
                moreCommand = new Command(ResourceManager.getMessage(
                        432), ResourceManager.getMessage(343), 2, 1);
                viewCommand = new Command(
                        ResourceManager.getMessage(481),
                        ResourceManager.getMessage(393), 1, 1);
                openMenuCommand = new Command(
                        ResourceManager.getMessage(469),
                        ResourceManager.getMessage(381), 1, 1);

                nextCommand = new Command(
                        ResourceManager.getMessage(ResourceManager.nextCommandMsg),
                        ResourceManager.getMessage(ResourceManager.nextCommandLongMsg),
                        1, 1);
                prevCommand = new Command(
                        ResourceManager.getMessage(428),
                        ResourceManager.getMessage(339), 1, 1);
                sendCommand = new Command(
                        ResourceManager.getMessage(482),
                        ResourceManager.getMessage(394), 1, 1);

                copyCommand = new Command(
                        ResourceManager.getMessage(489),
                        ResourceManager.getMessage(488), 1, 1);

                timeoutCommand = new Command("", 1, 1);

                openLinkCommand = new Command(
                        ResourceManager.getMessage(512),
                        ResourceManager.getMessage(513), 8, 1);
                callCommand = new Command(
                        ResourceManager.getMessage(514),
                        ResourceManager.getMessage(515), 8, 1);
                mailCommand = new Command(
                        ResourceManager.getMessage(516),
                        ResourceManager.getMessage(517), 8, 1);

            } catch (Exception e) {
            }
            fontHeight = defaultFont.getHeight();
            commandsReady = true;
        }
    }

    public final void setScrollStep(int scrollStep) {
        this.scrollStep = scrollStep;
    }

    /**
     * Calls setEnabled(false) on every item in the list.
     */
    public final void disableAllItems(boolean b) {
        if (this.firstItem == null) {
            return;
        }
        BaseItem item = this.firstItem;
        do {
            if (item != null) {
                item.setEnabled(false);
            }
        } while ((item = item.parent) != null);
    }

    /**
     * Grows the array by one per call, copying the old entries.
     */
    public final void addExtraItem(BaseItem item) {
        if (extraItems == null) {
            extraItems = new BaseItem[]{item};
        } else {
            BaseItem[] grown = new BaseItem[extraItems.length + 1];
            System.arraycopy(extraItems, 0, grown, 0, extraItems.length);
            grown[grown.length - 1] = item;
            extraItems = grown;
        }
    }

    /**
     * Opens a full-screen character picker over g1 for item ds2. It shows a row of the app title's
     * characters and a divider, then one square cell per character. The grid fits within 116 by
     * 146 px and sits just above the softkey bar. Type 0 offers the punctuation set. building
     * stays on while items and commands are added, and the menu is built once the overlay is
     * shown.
     */
    public static void showOverlay(ItemScreen g1, FormItem ds2, int overlayType, boolean isNumericOnly) {
        int extraRows = 0;
        int scrollbarExtra = 0;
        int gaugeHeight = 0;
        int column = 0;
        (overlay = new ItemScreen(g1)).fullScreen = true;
        overlay.ownerScreen = g1;
        overlay.ownerItem = ds2;
        overlay.reset();
        overlay.setAutoAlign(false);
        overlay.wrapFocus = true;
        overlay.scrollbarSide = 1;
        overlay.building = true;
        overlay.addCommand(okCommand, 99);
        overlay.setDefaultCommand(defaultPopupCommand);

        char[] chars;
        switch (overlayType) {
            case 0:
                chars = punctuation;
                break;
            case 1:
                chars = null;
                break;
            case 2:
                chars = null;
                break;
            case 3:
                chars = null;
                break;
            default:
                chars = new char[]{'E', 'R', 'R', 'O', 'R'};
                break;
        }
        if (!isNumericOnly) {
            StringBuffer buffer = new StringBuffer(chars.length);
            buffer.append(chars);
            int newline;
            if ((newline = buffer.toString().indexOf('\n')) >= 0) {
                buffer.deleteCharAt(newline);
                chars = buffer.toString().toCharArray();
            }
        }
        // Cells are square, sized by the larger of the font height and the width of 'W', plus 4.
        // Example: a 16 px cell gives (116-4)/16 = 7 columns and (146-2)/16 = 9 rows at most. The
        // 38 punctuation characters need 5 full rows plus a partial one, so 6 rows.
        int itemWidth = Math.max(defaultFont.getHeight() + 4, defaultFont.charWidth('W') + 4);
        int itemHeight = itemWidth;
        int columns = (116 - 116 % itemWidth) / itemWidth;
        int rows;
        int maxRows = rows = (146 - 146 % itemHeight) / itemHeight;

        if (chars.length > 0) {
            rows = Math.min(rows, chars.length / columns);
            if (chars.length % columns > 0) {
                rows++;
            }
        }
        int displayedRows = Math.min(maxRows, rows);

        String s = AbstractMidletApp.instance.getTitle();
        if (EmailUtils.isEmpty(s)) {
            s = "";
        }
        // Only the last columns characters of the title are kept, so it fits one row.
        if (s.length() > columns) {
            s = s.substring(s.length() - columns, s.length());
        }
        if (!isNumericOnly) {
            StringBuffer buffer = new StringBuffer(s.length());
            buffer.append(s);
            int newline;
            if ((newline = buffer.toString().indexOf('\n')) >= 0) {
                buffer.deleteCharAt(newline);
                s = buffer.toString();
            }
        }
        if (chars.length > 0) {
            FormItem[] cells;

            if (s.length() > 0) {
                cells = new FormItem[chars.length + s.length() + 1];
            } else {
                cells = new FormItem[chars.length];
            }

            if (chars.length % columns > 0) {
                extraRows = 1;
            }

            // 7 px are added for the thin scrollbar when the grid rows, plus the title row if
            // there is one, exceed the rows shown.
            if ((chars.length / columns) + extraRows > displayedRows) {
                scrollbarExtra = 7;
            } else if ((s.length() > 0) && ((chars.length / columns) + extraRows + 1 > displayedRows)) {
                scrollbarExtra = 7;
            }
            if (s.length() > 0) {
                // Title characters are added last character first.
                for (int i = s.length() - 1; i >= 0; i--) {
                    Character character = new Character(s.charAt(i));
                    cells[column] = FormItem.newCharItem(overlay, character, true, false, itemHeight, itemWidth, false);
                    column++;
                }

                // Divider 2 px high, as wide as the grid plus the scrollbar space plus 1 px.
                cells[column] = FormItem.newBlock(overlay, 2, columns * itemWidth + scrollbarExtra + 1, false);
                gaugeHeight = 2;
                column++;
            }

            for (int i = 0; i < chars.length; i++) {
                Character character = new Character(chars[i]);
                cells[column + i] = FormItem.newCharItem(overlay, character, true, false, itemHeight, itemWidth, true);
            }

            overlay.addItems(cells, true);
        }
        // Example with a title on a 176x208 screen: 7 columns of 16 px and 6 rows, which the title
        // row pushes past the 6 shown, so 7 px of scrollbar; with a 15 px bar and the 2 px
        // divider, x = (176-119)/2 = 28 and y = 208-15-96-2-1 = 94.
        int x = (ScreenManager.getWidth3() - (columns * itemWidth + scrollbarExtra)) / 2;
        int y = ScreenManager.getHeight3() - barHeight(softkeyFont) - displayedRows * itemHeight - gaugeHeight - 1;
        overlay.setArea(x, y, columns * itemWidth + scrollbarExtra + 2, displayedRows * itemHeight + gaugeHeight);
        AbstractMidletApp.instance.showScreen(overlay);

        overlay.building = false;
        overlay.buildMenu(true);
    }

    /**
     * Shows the owner screen again with freshly built softkeys and forgets the overlay; an overlay
     * without an owner stays.
     */
    public static void hideOverlay() {
        if (overlay.ownerScreen != null) {
            AbstractMidletApp.instance.showScreen(overlay.ownerScreen);
            overlay.ownerScreen.buildMenu(true);
            overlay = null;
        }
    }

    /**
     * Forgets the overlay without switching screens.
     */
    public static void clearOverlay() {
        if (overlay.ownerScreen != null) {
            overlay = null;
        }
    }

    /**
     * Navigation tests this to take a second up or down step inside the overlay's rows.
     */
    public static boolean hasOverlay() {
        if (overlay == null) {
            return false;
        } else {
            return true;
        }
    }

    public final void disableKeyMapShare(boolean b) {
        shareKeyMap = false;
    }

    public final void removeKeyMapping(Command command) {
        if (keyMap != null) {
            keyMap.remove(command);
        }
    }

    public final void mapKey(Command command, char c) {
        mapKey(command, c, null, false);
    }

    /**
     * Maps the command to key character c, with an optional target item and the flag that lets the
     * flagged pass of findKeyCommand pick it. The map is keyed by command, so mapping a command
     * again replaces its key, and several commands may share one key. The map is created even when
     * command is null, in which case nothing is added.
     */
    public final void mapKey(Command command, char c, BaseItem item, boolean a) {
        if (keyMap == null) {
            keyMap = new Hashtable();
        }
        if (command == null) {
            return;
        }
        Object[] entry = new Object[SLOT_COUNT];
        entry[SLOT_CHAR] = new Character(c);
        entry[SLOT_ITEM] = item;
        entry[SLOT_FLAG] = new Boolean(a);
        keyMap.put(command, entry);
    }

    /**
     * '#' followed by these characters fires the command; a null array turns sequences off.
     */
    public final void setKeySequence(char[] chars, Command command) {
        sequence = chars;
        sequenceCommand = command;
    }

    /**
     * Looks for a command mapped to the key's character. In the flagged pass the first flagged
     * match wins. Otherwise a match found in the visible menu is returned at once; that menu is
     * this screen's own, or the opener's in a popup. A match outside the menu with a disallowed
     * label ends the search with null. Other matches are remembered, and the last one seen in
     * Hashtable order is the result. Labels matching either of two blocked messages are rejected
     * at the end.
     */
    private Command findKeyCommand(int keyCode, boolean flaggedOnly) {
        Command found = null;
        if (keyMap != null) {
            char key = keyToChar(keyCode);
            Enumeration enumeration = keyMap.keys();
            while (enumeration.hasMoreElements()) {
                Command candidate = (Command) enumeration.nextElement();
                Object[] entry = (Object[]) keyMap.get(candidate);
                if (((Character) entry[SLOT_CHAR]).charValue() == key) {
                    if (flaggedOnly) {
                        if (((Boolean) entry[SLOT_FLAG]).booleanValue()) {
                            return candidate;
                        }
                        continue;
                    }
                    Vector visibleCommands = null;
                    if (isPopup || menuCommands == null) {
                        if (isPopup && popupParent != null
                                && popupParent.menuCommands != null) {
                            visibleCommands = popupParent.menuCommands;
                        }
                    } else {
                        visibleCommands = menuCommands;
                    }
                    boolean inMenu = visibleCommands == null
                            ? false : visibleCommands.contains(candidate);

                    if (inMenu) {
                        return candidate;
                    }
                    if (!isCommandAllowed(candidate)) {
                        return null;
                    }
                    found = candidate;
                }
            }
        }
        if ((found != null)
                && ((ResourceManager.getMessage(ResourceManager.shortcutBlockedMsg)
                .equals(found.getLabel()))
                || (ResourceManager.getMessage(ResourceManager.shortcutBlockedAltMsg)
                .equals(found.getLabel())))) {
            return null;
        } else {
            return found;
        }
    }

    /**
     * Returns false when the label equals one of five message texts, or when reading them throws.
     */
    private static final boolean isCommandAllowed(Command command) {
        boolean allowed = true;
        try {
            String label = command.getLabel();
            if ((ResourceManager.getMessage(ResourceManager.disallowedLabelMsg).equals(label))
                    || (ResourceManager.getMessage(479).equals(label))
                    || (ResourceManager.getMessage(474).equals(label))
                    || (ResourceManager.getMessage(478).equals(label))
                    || (ResourceManager.getMessage(455).equals(label))) {
                allowed = false;
            }
        } catch (Exception e) {
            allowed = false;
        }
        return allowed;
    }

    /**
     * These key codes equal the characters' values, so for '#', '*' and the digits this returns
     * (char) keyCode; any other key gives 0.
     */
    private static final char keyToChar(int keyCode) {
        char c = 0;
        switch (keyCode) {
            case 35: {
                c = '#';
                break;
            }
            case 42: {
                c = '*';
                break;
            }
            case 48: {
                c = '0';
                break;
            }
            case 49: {
                c = '1';
                break;
            }
            case 50: {
                c = '2';
                break;
            }
            case 51: {
                c = '3';
                break;
            }
            case 52: {
                c = '4';
                break;
            }
            case 53: {
                c = '5';
                break;
            }
            case 54: {
                c = '6';
                break;
            }
            case 55: {
                c = '7';
                break;
            }
            case 56: {
                c = '8';
                break;
            }
            case 57: {
                c = '9';
                break;
            }
            default: {
                c = 0;
                break;
            }
        }
        return c;
    }

    /**
     * Turns a command's mapped key into one of twelve consecutive codes, in the order 1 to 9, 0,
     * '*', '#', which the popup passes to its list row. Returns -1 when there is no key map or the
     * command has no mapped key.
     */
    private int keyCodeFor(Command command) {
        if (keyMap == null) {
            return -1;
        }
        Object[] entry;
        if ((entry = (Object[]) keyMap.get(command)) != null) {
            char key = ((Character) entry[SLOT_CHAR]).charValue();
            int code;
            if (key == '1') {
                code = 1121728;
            } else if (key == '2') {
                code = 1121729;
            } else if (key == '3') {
                code = 1121730;
            } else if (key == '4') {
                code = 1121731;
            } else if (key == '5') {
                code = 1121732;
            } else if (key == '6') {
                code = 1121733;
            } else if (key == '7') {
                code = 1121734;
            } else if (key == '8') {
                code = 1121735;
            } else if (key == '9') {
                code = 1121736;
            } else if (key == '0') {
                code = 1121737;
            } else if (key == '*') {
                code = 1121738;
            } else if (key == '#') {
                code = 1121739;
            } else {
                code = -1;
            }
            return code;
        }
        return -1;
    }

    /**
     * Turns a missing class into a NoClassDefFoundError.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
