package emailapp.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One RMS record store of named records. Each RMS record holds its key, then a String[].
 * Every record is written at once; setOpen brackets a group of calls and may nest.
 */
public class PersistentStore {
    private String name;
    private RecordStore store;
    /** key -> Integer record id */
    private Hashtable ids = new Hashtable();
    private int depth;

    /**
     * name is the RMS store; oldName is the previous version's store, which
     * AccountManager.cleanupStores removes.
     */
    public PersistentStore (String name, int initialSize, int growSize, boolean create, String oldName) {
        this(name, initialSize, growSize, create);
    }

    public PersistentStore (String name, int initialSize, int growSize, boolean create) {
        this.name = name;
    }

    /** Opens the store (true) or ends one open (false); the last end closes it. */
    public synchronized void setOpen(boolean open) {
        if (open) {
            if (depth++ == 0) {
                try {
                    store = RecordStore.openRecordStore(name, true);
                    ids.clear();
                    RecordEnumeration e = store.enumerateRecords(null, null, false);
                    while (e.hasNextElement()) {
                        int id = e.nextRecordId();
                        ids.put(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF(),
                                new Integer(id));
                    }
                    e.destroy();
                } catch (Exception ex) {
                    store = null;
                }
            }
        } else if (depth > 0 && --depth == 0) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
            store = null;
        }
    }

    /** Closes the store whatever the open depth. */
    public synchronized void close() {
        if (depth > 0) {
            depth = 1;
            setOpen(false);
        }
    }

    /** Records reach RMS when written, so there is nothing left to write. */
    public void flush() {
    }

    /** The values stored under key; an empty array when there is none. */
    public synchronized String[] read(String key) {
        setOpen(true);
        try {
            Integer id = (Integer) ids.get(key);
            if (id == null || store == null) {
                return new String[0];
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id.intValue())));
            in.readUTF();
            String[] values = new String[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readBoolean() ? in.readUTF() : null;
            }
            return values;
        } catch (Exception ex) {
            return new String[0];
        } finally {
            setOpen(false);
        }
    }

    /** Stores values under key, replacing what was there. */
    public synchronized boolean write(String key, String[] values) {
        setOpen(true);
        try {
            byte[] data = encode(key, values);
            Integer id = (Integer) ids.get(key);
            if (id != null) {
                store.setRecord(id.intValue(), data, 0, data.length);
            } else {
                ids.put(key, new Integer(store.addRecord(data, 0, data.length)));
            }
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            setOpen(false);
        }
    }

    public synchronized void writeValue(String key, String value) {
        write(key, new String[]{value});
    }

    /** Adds values after those already stored under key. */
    public synchronized void appendArray(String key, String[] values) {
        setOpen(true);
        String[] old = read(key);
        String[] all = new String[old.length + (values == null ? 0 : values.length)];
        System.arraycopy(old, 0, all, 0, old.length);
        if (values != null) {
            System.arraycopy(values, 0, all, old.length, values.length);
        }
        write(key, all);
        setOpen(false);
    }

    public synchronized boolean delete(String key) {
        setOpen(true);
        try {
            Integer id = (Integer) ids.get(key);
            if (id == null) {
                return false;
            }
            store.deleteRecord(id.intValue());
            ids.remove(key);
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            setOpen(false);
        }
    }

    public synchronized boolean hasRecord(String key) {
        setOpen(true);
        boolean found = ids.containsKey(key);
        setOpen(false);
        return found;
    }

    public synchronized String[] listKeys() {
        setOpen(true);
        String[] keys = new String[ids.size()];
        int i = 0;
        for (Enumeration e = ids.keys(); e.hasMoreElements(); ) {
            keys[i++] = (String) e.nextElement();
        }
        setOpen(false);
        return keys;
    }

    /** Moves the record from one key to another; false when from is missing or to is taken. */
    public synchronized boolean rename(String from, String to) {
        setOpen(true);
        try {
            Integer id = (Integer) ids.get(from);
            if (id == null || ids.containsKey(to)) {
                return false;
            }
            byte[] data = encode(to, read(from));
            store.setRecord(id.intValue(), data, 0, data.length);
            ids.remove(from);
            ids.put(to, id);
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            setOpen(false);
        }
    }

    /** Removes every record of the store. */
    public synchronized void clear() {
        setOpen(true);
        try {
            for (Enumeration e = ids.elements(); e.hasMoreElements(); ) {
                store.deleteRecord(((Integer) e.nextElement()).intValue());
            }
        } catch (Exception ex) {
        }
        ids.clear();
        setOpen(false);
    }

    private static byte[] encode(String key, String[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        int n = values == null ? 0 : values.length;
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            out.writeBoolean(values[i] != null);
            if (values[i] != null) {
                out.writeUTF(values[i]);
            }
        }
        out.close();
        return bytes.toByteArray();
    }
}
