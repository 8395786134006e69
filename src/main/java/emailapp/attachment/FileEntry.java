/*
 * Record for one list entry: display name, file URL, size, directory and cached flags, and a
 * thumbnail path filled in later by the row showing it. Equality compares only the path.
 */
package emailapp.attachment;

public final class FileEntry
{
    String name;
    public String path;
    String preview;
    public long size;
    boolean directory;
    public boolean cached;

    public FileEntry(String n, String p, long s, boolean d, boolean c)
    {
        preview = null;

        name = n;
        path = p;
        size = s;
        directory = d;
        cached = c;
    }

    public final boolean equals(Object obj)
    {
        if(obj instanceof FileEntry)
            return path.equals(((FileEntry)obj).path);
        else
            return false;
    }
}
