package emailapp.prefs;

import java.util.Vector;

/**
 * The messages of one folder page as parallel arrays indexed by row, with the paging and
 * selection state of the list. The controller fills the rows from the server's answers; a local
 * folder's rows come from its Account2 store.
 */
public class MailDetails {
    public Account2 owner;
    public int count;
    public int position;
    public int selectedIndex = -1;
    public int anchorIndex;
    public boolean extended;

    /** The folder's address book (parallel). */
    public String[] addresses = new String[0];
    public String[] names = new String[0];

    public String[] ids, values, labels, extra1, extra2, extra3, extra4;
    public String[] fromNames, fromAddresses, replyAddresses, subjects, dates, times;
    public String[] to, cc, bcc, size, flags;
    public String[] recipients, folders, bodyKeys, bodies, answeredFlags, recipientText;
    public Vector[] toAddresses, toNames, ccAddresses, ccNames, bccAddresses, bccNames;
    public Vector[] attachmentItems, headers, parts;
    public boolean[] toTruncated, ccTruncated, hasAttachments, deletedFlags, flagged, marked, expanded;
    public int[] toCounts, ccCounts, readStates, status, statusCode, priority, recipientMode, typeCodes;
    /** The body part held in bodies: its size, where it starts and the whole body's size. */
    public int[] partSizes, partOffsets, totalSizes;
    public Object[] cache;

    /** 0 none, 1 next page, -1 previous page, 2 reload: read by the controller. */
    public int pageRequest;
    /** The row this page is fetched from (after it, or before it when not pageForward). */
    public String pageAnchor;
    public boolean pageForward;
    private boolean loaded;
    private boolean complete;

    public MailDetails (Account2 owner, int capacity) {
        this.owner = owner;
        ids = new String[capacity]; values = new String[capacity]; labels = new String[capacity];
        extra1 = new String[capacity]; extra2 = new String[capacity]; extra3 = new String[capacity];
        extra4 = new String[capacity]; fromNames = new String[capacity]; fromAddresses = new String[capacity];
        replyAddresses = new String[capacity]; subjects = new String[capacity]; dates = new String[capacity];
        times = new String[capacity]; to = new String[capacity]; cc = new String[capacity];
        bcc = new String[capacity]; size = new String[capacity]; flags = new String[capacity];
        recipients = new String[capacity]; folders = new String[capacity]; bodyKeys = new String[capacity];
        bodies = new String[capacity]; answeredFlags = new String[capacity]; recipientText = new String[capacity];
        toAddresses = new Vector[capacity]; toNames = new Vector[capacity]; ccAddresses = new Vector[capacity];
        ccNames = new Vector[capacity]; bccAddresses = new Vector[capacity]; bccNames = new Vector[capacity];
        attachmentItems = new Vector[capacity]; headers = new Vector[capacity]; parts = new Vector[capacity];
        toTruncated = new boolean[capacity]; ccTruncated = new boolean[capacity];
        hasAttachments = new boolean[capacity]; deletedFlags = new boolean[capacity];
        flagged = new boolean[capacity]; marked = new boolean[capacity]; expanded = new boolean[capacity];
        toCounts = new int[capacity]; ccCounts = new int[capacity]; readStates = new int[capacity];
        status = new int[capacity]; statusCode = new int[capacity]; priority = new int[capacity];
        recipientMode = new int[capacity]; typeCodes = new int[capacity];
        partSizes = new int[capacity]; partOffsets = new int[capacity]; totalSizes = new int[capacity];
        cache = new Object[capacity];
    }

    public int getCount() {
        return count;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** Keeps the selection on a row that exists. */
    public void updateSelection() {
        if (selectedIndex >= count) {
            selectedIndex = count - 1;
        }
    }

    /** Keeps the open position on a row that exists. */
    public void refresh() {
        if (position >= count) {
            position = count - 1;
        }
        if (position < 0) {
            position = 0;
        }
    }

    /** {previous page exists, next page exists} */
    public boolean[] getPagingFlags() {
        int page = owner == null ? 0 : owner.getPageIndex();
        int pages = owner == null ? 0 : owner.getPageCount();
        return new boolean[]{page > 0, page < pages - 1};
    }

    /** Moves the owner to the next or previous page, whose rows the controller then loads. */
    public void loadPage(boolean forward) {
        MailDetails page = this;
        if (owner != null) {
            owner.turnPage(forward);
            page = owner.getDetails();
        }
        page.pageAnchor = getMessageId(forward ? count - 1 : 0);
        page.pageForward = forward;
        page.pageRequest = forward ? 1 : -1;
    }

    /** Loads the rows of a local folder from its store; a remote folder is filled by the controller. */
    public void load(boolean force) {
        if (owner != null && (force || !owner.detailsLoaded)) {
            owner.loadDetails(this);
        }
        loaded = true;
    }

    public void reload(boolean keepRows, boolean showProgress, boolean silent) {
        if (!keepRows) {
            complete = false;
        }
        pageRequest = 2;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isComplete() {
        return complete;
    }

    /** Called by the controller once a page has arrived. */
    public void setComplete(boolean complete) {
        this.complete = complete;
        this.loaded = true;
        pageRequest = 0;
    }

    public int findIndex(String id) {
        for (int i = 0; i < count; i++) {
            if (id != null && id.equals(ids[i])) {
                return i;
            }
        }
        return -1;
    }

    public String getMessageId(int row) {
        return row > -1 && row < count ? ids[row] : null;
    }

    /** A row outside the list throws IndexOutOfBoundsException; stored rows are already in memory. */
    public void loadEntry(int row) {
        if (row < 0 || row >= count) {
            throw new IndexOutOfBoundsException();
        }
    }

    public int nextIndex() {
        return count;
    }

    public boolean reserveSlot(int row, String id) {
        if (row < 0 || row >= ids.length) {
            return false;
        }
        ids[row] = id;
        return true;
    }

    /** Stores the text of message id (its body): length chars from offset of part chars in all. */
    public void setEntry(String id, int length, int offset, String type, boolean partial, int part,
            String content, boolean complete, boolean html) {
        int row = findIndex(id);
        if (row > -1) {
            bodies[row] = content;
            partSizes[row] = length;
            partOffsets[row] = offset;
            totalSizes[row] = part;
        }
    }

    private String at(String[] column, String id) {
        int row = findIndex(id);
        return row > -1 ? column[row] : null;
    }

    private Vector at(Vector[] column, String id) {
        int row = findIndex(id);
        return row > -1 ? column[row] : null;
    }

    public String getSenderName(String id) {
        return at(fromNames, id);
    }

    public String getSenderAddress(String id) {
        return at(fromAddresses, id);
    }

    public String getReplyAddress(String id) {
        return at(replyAddresses, id);
    }

    public String getText(String id) {
        return at(subjects, id);
    }

    public String getDate(String id) {
        return at(dates, id);
    }

    public String getTime(String id) {
        return at(times, id);
    }

    public MailHeader getHeader(String id) {
        String body = at(bodies, id);
        return body == null ? null : new MailHeader(body);
    }

    public Vector getToList(String id) {
        return at(toAddresses, id);
    }

    public Vector getCcList(String id) {
        return at(ccAddresses, id);
    }

    public Vector getBccList(String id) {
        return at(bccAddresses, id);
    }

    public Vector getAttachments(String id) {
        return at(attachmentItems, id);
    }

    public void setRead(int row, boolean read) {
        if (row > -1 && row < count) {
            readStates[row] = read ? 1 : 0;
        }
    }

    public void setMarked(int row, boolean mark) {
        setFlag(marked, row, mark);
    }

    public void setFlag(boolean[] column, int row, boolean value) {
        if (row > -1 && row < column.length) {
            column[row] = value;
        }
    }

    /** No marks left: the rows lose their mark column too. */
    public void clearMarks() {
        for (int i = 0; i < marked.length; i++) {
            marked[i] = false;
        }
        extended = false;
    }

    public int getMarkedCount() {
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (marked[i]) {
                n++;
            }
        }
        return n;
    }

    /** Removes one row; the later rows move up and the selection stays on a row that exists. */
    public void removeRow(int row) {
        if (row < 0 || row >= count) {
            return;
        }
        Object[] columns = {ids, values, labels, extra1, extra2, extra3, extra4, fromNames, fromAddresses,
                replyAddresses, subjects, dates, times, to, cc, bcc, size, flags, recipients, folders, bodyKeys,
                bodies, answeredFlags, recipientText, toAddresses, toNames, ccAddresses, ccNames, bccAddresses,
                bccNames, attachmentItems, headers, parts, toTruncated, ccTruncated, hasAttachments, deletedFlags,
                flagged, marked, expanded, toCounts, ccCounts, readStates, status, statusCode, priority,
                recipientMode, typeCodes, partSizes, partOffsets, totalSizes, cache};
        for (int k = 0; k < columns.length; k++) {
            System.arraycopy(columns[k], row + 1, columns[k], row, count - row - 1);
        }
        count--;
        ids[count] = null;
        updateSelection();
        refresh();
    }

    // ===== stored form of a row (local folders) =====
    private String[][] textColumns() {
        return new String[][]{ids, values, labels, fromNames, fromAddresses, replyAddresses, subjects, dates,
                times, to, cc, bcc, size, flags, recipients, folders, bodies, answeredFlags, recipientText};
    }

    private int[][] numberColumns() {
        return new int[][]{readStates, typeCodes, priority, recipientMode};
    }

    private Vector[][] listColumns() {
        return new Vector[][]{toAddresses, toNames, ccAddresses, ccNames, bccAddresses, bccNames};
    }

    /** The row as strings: texts, numbers, flagged, then each list as a count and its items. */
    String[] toRecord(int row) {
        Vector out = new Vector();
        String[][] texts = textColumns();
        for (int k = 0; k < texts.length; k++) {
            out.addElement(texts[k][row] == null ? "" : texts[k][row]);
        }
        int[][] numbers = numberColumns();
        for (int k = 0; k < numbers.length; k++) {
            out.addElement(Integer.toString(numbers[k][row]));
        }
        out.addElement(flagged[row] ? "1" : "0");
        Vector[][] lists = listColumns();
        for (int k = 0; k <= lists.length; k++) {
            Vector list = k < lists.length ? lists[k][row] : attachmentItems[row];
            int n = list == null ? 0 : list.size();
            out.addElement(Integer.toString(n));
            for (int i = 0; i < n; i++) {
                Object item = list.elementAt(i);
                out.addElement(item instanceof MailEntry ? ((MailEntry) item).path : (String) item);
            }
        }
        String[] record = new String[out.size()];
        out.copyInto(record);
        return record;
    }

    /** Reads a row written by toRecord into the next free row; false when the list is full. */
    boolean addRecord(String[] record) {
        int row = count;
        if (row >= ids.length || record.length == 0) {
            return false;
        }
        int p = 0;
        String[][] texts = textColumns();
        for (int k = 0; k < texts.length; k++) {
            texts[k][row] = record[p++];
        }
        int[][] numbers = numberColumns();
        for (int k = 0; k < numbers.length; k++) {
            numbers[k][row] = Integer.parseInt(record[p++]);
        }
        flagged[row] = "1".equals(record[p++]);
        Vector[][] lists = listColumns();
        for (int k = 0; k <= lists.length; k++) {
            int n = Integer.parseInt(record[p++]);
            Vector list = new Vector();
            for (int i = 0; i < n; i++) {
                if (k < lists.length) {
                    list.addElement(record[p++]);
                } else {
                    MailEntry entry = new MailEntry();
                    entry.path = record[p++];
                    list.addElement(entry);
                }
            }
            if (k < lists.length) {
                lists[k][row] = list;
            } else {
                attachmentItems[row] = list;
                hasAttachments[row] = n > 0;
            }
        }
        count++;
        return true;
    }
}
