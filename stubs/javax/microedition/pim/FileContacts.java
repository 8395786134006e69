// Stand-in for the phone's contacts (JSR-75 PIM), for running in MicroEmulator, which has none.
// One contact list, "Contacts", kept in a text file so that a saved contact is there next time:
// the path is the system property pim.file, else .pim-contacts in the user's home. One contact
// per line, each value a token "field=value" (field number, URL-encoded value; a name array is
// its elements joined by ',', an empty element being null). A contact gets its UID on first commit.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the contact list by reading and rewriting its whole file. openPIMList hands out a new
 * Store on each call, and Store.items parses every line anew. Item.commit reloads the file,
 * replaces the entry whose UID matches or appends one with a UID one above the highest, then
 * writes all entries back. load and commit lock the class, so commits within one JVM do not
 * interleave.
 */
final class FileContacts extends PIM {

    static final String LIST_NAME = "Contacts";
    static final int[] FIELDS = {Contact.UID, Contact.EMAIL, Contact.NAME, Contact.FORMATTED_NAME};
    /** NAME is a string array of this size; element 1 is NAME_GIVEN. */
    static final int NAME_SIZE = 5;

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {LIST_NAME} : new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, LIST_NAME);
    }

    /**
     * The mode is ignored here, so any mode gives the same writable list, unlike JSR-75, which
     * rejects an invalid mode with IllegalArgumentException.
     */
    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("No such list: " + name);
        }
        return new Store();
    }

    static File file() {
        String path = System.getProperty("pim.file");
        if (path == null || path.length() == 0) {
            return new File(System.getProperty("user.home"), ".pim-contacts");
        }
        return new File(path);
    }

    /** Reads every stored contact; a missing file is an empty list. */
    static synchronized List<Item> load(Store list) throws PIMException {
        List<Item> items = new ArrayList<Item>();
        File f = file();
        if (!f.exists()) {
            return items;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().length() == 0) {
                    continue;
                }
                Item item = new Item(list);
                for (String token : line.trim().split(" ")) {
                    int eq = token.indexOf('=');
                    int field = Integer.parseInt(token.substring(0, eq));
                    String value = token.substring(eq + 1);
                    if (field == Contact.NAME) {
                        String[] parts = value.split(",", -1);
                        String[] array = new String[NAME_SIZE];
                        for (int i = 0; i < parts.length && i < NAME_SIZE; i++) {
                            array[i] = parts[i].length() == 0 ? null : decode(parts[i]);
                        }
                        item.values(field).add(array);
                    } else {
                        item.values(field).add(decode(value));
                    }
                }
                items.add(item);
            }
        } catch (IOException | RuntimeException e) {
            throw new PIMException("Cannot read " + f + ": " + e);
        }
        return items;
    }

    /** Stores the item: replaces the contact with its UID, or appends it with a new UID. */
    static synchronized void commit(Item item) throws PIMException {
        List<Item> items = load(null);
        int uid = 0;
        int at = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).countValues(Contact.UID) == 0) {
                continue;
            }
            String other = items.get(i).getString(Contact.UID, 0);
            uid = Math.max(uid, Integer.parseInt(other));
            if (item.countValues(Contact.UID) > 0 && other.equals(item.getString(Contact.UID, 0))) {
                at = i;
            }
        }
        if (item.countValues(Contact.UID) == 0) {
            item.addString(Contact.UID, Contact.ATTR_NONE, String.valueOf(uid + 1));
        }
        if (at >= 0) {
            items.set(at, item);
        } else {
            items.add(item);
        }
        File f = file();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
            for (Item each : items) {
                StringBuilder line = new StringBuilder();
                for (Map.Entry<Integer, List<Object>> e : each.values.entrySet()) {
                    for (Object v : e.getValue()) {
                        line.append(line.length() > 0 ? " " : "").append(e.getKey()).append('=');
                        if (v instanceof String[]) {
                            String[] array = (String[]) v;
                            for (int i = 0; i < array.length; i++) {
                                line.append(i > 0 ? "," : "").append(array[i] == null ? "" : encode(array[i]));
                            }
                        } else {
                            line.append(encode((String) v));
                        }
                    }
                }
                out.write(line.append('\n').toString());
            }
        } catch (IOException e) {
            throw new PIMException("Cannot write " + f + ": " + e);
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The contact list. */
    static final class Store implements ContactList {

        public Enumeration items() throws PIMException {
            return Collections.enumeration(load(this));
        }

        public boolean isSupportedField(int field) {
            for (int f : FIELDS) {
                if (f == field) {
                    return true;
                }
            }
            return false;
        }

        public int getFieldDataType(int field) {
            if (!isSupportedField(field)) {
                throw new IllegalArgumentException("Unsupported field " + field);
            }
            return field == Contact.NAME ? PIMItem.STRING_ARRAY : PIMItem.STRING;
        }

        public int[] getSupportedFields() {
            return FIELDS.clone();
        }

        public int stringArraySize(int field) {
            if (getFieldDataType(field) != PIMItem.STRING_ARRAY) {
                throw new IllegalArgumentException("Not a string array field " + field);
            }
            return NAME_SIZE;
        }

        public boolean isSupportedArrayElement(int field, int element) {
            return field == Contact.NAME && element >= 0 && element < NAME_SIZE;
        }

        /**
         * Empty body, so the list still works after close in this stub, unlike JSR-75, where
         * operations on a closed list throw PIMException.
         */
        public void close() {
        }

        public Contact createContact() {
            return new Item(this);
        }
    }

    /** One contact: its values by field, each a String or a String[]. */
    static final class Item implements Contact {

        final Map<Integer, List<Object>> values = new LinkedHashMap<Integer, List<Object>>();
        private final Store list;

        Item(Store list) {
            this.list = list;
        }

        List<Object> values(int field) {
            List<Object> v = values.get(field);
            if (v == null) {
                values.put(field, v = new ArrayList<Object>());
            }
            return v;
        }

        public PIMList getPIMList() {
            return list;
        }

        /**
         * An unsupported field gives 0 here and adds an empty entry to values, whereas JSR-75
         * throws UnsupportedFieldException.
         */
        public int countValues(int field) {
            return values(field).size();
        }

        public String getString(int field, int index) {
            return (String) values(field).get(index);
        }

        public String[] getStringArray(int field, int index) {
            return ((String[]) values(field).get(index)).clone();
        }

        public void setString(int field, int index, int attributes, String value) {
            values(field).set(index, value);
        }

        public void addString(int field, int attributes, String value) {
            values(field).add(value);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            values(field).add(value.clone());
        }

        public void commit() throws PIMException {
            FileContacts.commit(this);
        }
    }
}
