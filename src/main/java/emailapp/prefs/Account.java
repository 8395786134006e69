package emailapp.prefs;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A selectable list of named entries. As the folder index each entry is an Account2 folder; as
 * the recipient picker each entry is a named address list (String[][] rows or a Vector of
 * contacts). Rows handed out are {key, caption}.
 */
public class Account {
    public static final int KEY_INDEX = 0;
    public static final int VALUE_INDEX = 1;
    public static final int PAIR_SIZE = 2;

    /** address -> display name, filled by validatePair */
    private static Hashtable knownNames = new Hashtable();

    private Vector keys = new Vector();
    private Vector names = new Vector();
    private Vector values = new Vector();
    private int index;
    private Account2 lastDraft;

    /** picker is true for the recipient picker's lists. */
    public Account (boolean picker) {
    }

    /** Remembers the display name of an address for nameFor. */
    public static void validatePair(String key, String value) {
        if (key != null && value != null && value.length() > 0) {
            knownNames.put(key, value);
        }
    }

    public static String nameFor(String key) {
        return key == null ? null : (String) knownNames.get(key);
    }

    /** Adds a folder; a folder of the same name is replaced. */
    public void addFolder(Account2 folder) {
        put(folder.name, folder.getDisplayName(), folder);
    }

    /** Puts a named list (String[][] rows or a Vector of contacts), replacing one of the same label. */
    public void putList(String label, Object rows) {
        put(label, label, rows);
    }

    private void put(String key, String name, Object value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.addElement(key);
            names.addElement(name);
            values.addElement(value);
        } else {
            names.setElementAt(name, i);
            values.setElementAt(value, i);
        }
    }

    public void select(String label) {
        int i = keys.indexOf(label);
        if (i > -1) {
            index = i;
        }
    }

    /** The selected list's rows. */
    public Object getEntries() {
        return index < values.size() ? values.elementAt(index) : null;
    }

    public String[] getLabels() {
        return toArray(keys);
    }

    public String[] getNames() {
        return toArray(names);
    }

    public int getSelectedIndex() {
        return index;
    }

    public void shiftIndex(int delta) {
        int i = index + delta;
        if (i >= 0 && i < keys.size()) {
            index = i;
        }
    }

    public int indexOfName(String key) {
        return keys.indexOf(key);
    }

    public String nameAt(int i) {
        return (String) keys.elementAt(i);
    }

    public Account2 getCurrentFolder() {
        return index < values.size() && values.elementAt(index) instanceof Account2
                ? (Account2) values.elementAt(index) : null;
    }

    public Account2 getFolder(String key) {
        int i = keys.indexOf(key);
        return i > -1 && values.elementAt(i) instanceof Account2 ? (Account2) values.elementAt(i) : null;
    }

    /** The first server folder of type 0 (inbox), else the first server folder. */
    public Account2 getInbox() {
        Account2 first = null;
        for (int i = 0; i < values.size(); i++) {
            if (values.elementAt(i) instanceof Account2 && ((Account2) values.elementAt(i)).remote) {
                Account2 f = (Account2) values.elementAt(i);
                if (f.type == 0) {
                    return f;
                }
                if (first == null) {
                    first = f;
                }
            }
        }
        return first;
    }

    /** The local Drafts folder enters the index, or replaces the one before. */
    public void setLastDraft(Account2 draft) {
        int i = lastDraft == null ? -1 : values.indexOf(lastDraft);
        if (i > -1) {
            values.setElementAt(draft, i);
            names.setElementAt(draft.getDisplayName(), i);
        } else {
            addFolder(draft);
        }
        lastDraft = draft;
    }

    /**
     * Rows {key, caption} of the folders (foldersOnly: every caller; other lists are left out);
     * otherThanCurrent leaves out the selected one, writableOnly the read-only and local ones
     * (move targets). The folder switch lists the local Drafts too.
     */
    public Vector listEntries(boolean foldersOnly, boolean otherThanCurrent, boolean writableOnly) {
        Vector rows = new Vector();
        for (int i = 0; i < values.size(); i++) {
            if (!(values.elementAt(i) instanceof Account2)) {
                continue;
            }
            Account2 f = (Account2) values.elementAt(i);
            if (otherThanCurrent && i == index || writableOnly && (f.readOnly || !f.remote)) {
                continue;
            }
            String[] row = new String[PAIR_SIZE];
            row[KEY_INDEX] = (String) keys.elementAt(i);
            row[VALUE_INDEX] = (String) names.elementAt(i);
            rows.addElement(row);
        }
        return rows;
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
