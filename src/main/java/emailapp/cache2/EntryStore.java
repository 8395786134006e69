package emailapp.cache2;

import emailapp.multipart.HttpResponse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Response that keeps its entries in a <code>Hashtable</code> keyed by
 * {@link StoredItem#key}.
 */
public final class EntryStore extends HttpResponse {

    // ---------------------------------------------------------------
    //  Interface
    // ---------------------------------------------------------------

    /** The <code>Hashtable</code> of the response's entries. */
    public Hashtable entries = new Hashtable();

    /**
     * Adds an entry to {@link #entries}, replacing one if present
     * with the same {@link StoredItem#key key}.
     *
     * @param key the entry to add.
     */
    public final void put(StoredItem key) {
        // Entries are matched by their key string. A second entry with an equal key replaces the
        // first.
        entries.put(key.key, key);
    }

    /**
     * Returns a snapshot of the keys of {@link #entries}.
     */
    public final Enumeration keys() {
        // The keys are copied into a Vector. This lets the caller change entries while walking the
        // returned enumeration.
        Vector result = new Vector(entries.size());
        Enumeration iter = entries.keys();

        while (iter.hasMoreElements()) {
            result.addElement(iter.nextElement());
        }

        return result.elements();
    }

}
