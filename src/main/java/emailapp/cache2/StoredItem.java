package emailapp.cache2;

/**
 * A single entry of an {@link EntryStore}.
 */
public final class StoredItem {

    // ---------------------------------------------------------------
    //  Fields
    // ---------------------------------------------------------------

    public int timestamp;

    /** Key under which the entry is stored. */
    public String key;

    public int size;

    public String path;

}
