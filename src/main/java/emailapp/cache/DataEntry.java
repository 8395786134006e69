/*
 * Holds one cached item: an index, key, value and label set by the constructor, plus a public
 * flags byte that starts at zero.
 */
package emailapp.cache;

public final class DataEntry
{
    int index;
    String key;
    String value;
    public byte flags;
    String label;

    public DataEntry(int index, String key, String value, String label)
    {
        this.index = index;
        this.key = key;
        this.value = value;
        this.label = label;
    }
}
