/*
 * Keeps download bookkeeping in memory: directory entries keyed by small integers, an imsi
 * property table, file records by id, and update and failure times for each download.
 * loadDirectories fills the directory entries and properties from a line-based key=value stream.
 * loadFiles fills the file records, download times and file index from another such stream, and
 * save writes back only those three, in the layout loadFiles reads. setProperty clears the file
 * records, the times and the file index, so calling it after loadFiles drops what was loaded. The
 * static parse methods turn sync XML into lookup tables or provider rows and touch no instance
 * state.
 */
package emailapp.cache;

import emailapp.sync2.ElementResult;
import emailapp.sync2.SyncMessage;
import emailapp.util.EmailUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DownloadStore
{

    // Entry layout: name, clientid, operatorid, countryid, last_accessed, cds_version
    Hashtable downloads;

    /**
     * Keys of downloads in insertion order; putDownload, removeDownload and loadDirectories change
     * it together with the Hashtable so both hold the same keys.
     */
    Vector downloadKeys;

    /**
     * After loadDirectories, maps each imsi value to its service level.
     */
    Hashtable properties;

    /**
     * File id to a two-slot {name, hash} array.
     */
    private Hashtable files;

    /**
     * Read from the file_index line and written back by save; this class only loads it, resets it
     * to 0 or saves it.
     */
    public int fileIndex;

    /**
     * Download id to a Long pair {update time, failure time}; either slot may be null.
     */
    Hashtable downloadTimes;

    public DownloadStore()
    {
        downloads = new Hashtable(5);
        downloadKeys = new Vector(5);
        properties = new Hashtable(5);
        files = new Hashtable(50);
        downloadTimes = new Hashtable(5);
    }

    /**
     * Takes the DataSet element's body, then walks its Data children one at a time, storing each
     * key attribute against its value attribute; result.offset carries where the last match ended,
     * so each call finds the next child. The loop stops at the first parse whose key is empty by
     * EmailUtils.isEmpty, and a repeated key keeps the later value because Hashtable.put
     * overwrites.
     */
    public static Hashtable parseDataSet(String xml)
    {
        Hashtable hashtable = new Hashtable();
        ElementResult result = new ElementResult();
        SyncMessage.parseElementWithAttrs(xml, "DataSet", null, null, result, 0, true);
        String attrNames[];
        // attrValues is filled in place by each parse and lines up with attrNames, so
        // attrValues[0] is the key and attrValues[1] the value.
        String attrValues[] = new String[(attrNames = (new String[]{
            "key", "value"
        })).length];
        String dataSet;
        SyncMessage.parseElementWithAttrs(dataSet = result.text, "Data", attrNames, attrValues, result, 0, true);
        for(; !EmailUtils.isEmpty(attrValues[0]); SyncMessage.parseElementWithAttrs(dataSet, "Data", attrNames, attrValues, result, result.offset, true))
        {
            hashtable.put(attrValues[0], attrValues[1]);
        }

        return hashtable;
    }

    /**
     * Builds the same key to value table as parseDataSet, using the same DataSet and Data walk.
     */
    public static Hashtable parseDataSetValues(String xml)
    {
        Hashtable hashtable = new Hashtable();
        ElementResult result = new ElementResult();
        SyncMessage.parseElementWithAttrs(xml, "DataSet", null, null, result, 0, true);
        String attrNames[];
        String attrValues[] = new String[(attrNames = (new String[]{
            "key", "value"
        })).length];
        String dataSet;
        SyncMessage.parseElementWithAttrs(dataSet = result.text, "Data", attrNames, attrValues, result, 0, true);
        for(; !EmailUtils.isEmpty(attrValues[0]); SyncMessage.parseElementWithAttrs(dataSet, "Data", attrNames, attrValues, result, result.offset, true))
        {
            hashtable.put(attrValues[0], attrValues[1]);
        }

        return hashtable;
    }

    /**
     * Turns each Portal child of ProvidersList into a six-slot row: id, a type letter, display
     * name, external service name, domain and urls. The walk ends at the first Portal whose type
     * attribute is empty.
     */
    public static String[][] parseProviders(String xml)
    {
        Vector vector = new Vector(10);
        ElementResult result = new ElementResult();
        SyncMessage.parseElementWithAttrs(xml, "ProvidersList", null, null, result, 0, true);
        String attrNames[];
        String attrValues[] = new String[(attrNames = (new String[]{
            "type", "id", "display-name", "external-service-name", "domain", "urls"
        })).length];
        String providersList;
        SyncMessage.parseElementWithAttrs(providersList = result.text, "Portal", attrNames, attrValues, result, 0, true);
        for(; !EmailUtils.isEmpty(attrValues[0]); SyncMessage.parseElementWithAttrs(providersList, "Portal", attrNames, attrValues, result, result.offset, true))
        {
            // A preloaded portal keeps only id and urls, with P as the letter and nulls in the
            // three name and domain slots. Any type other than preloaded or cds adds no row. For
            // example, type=cds with id=7 gives {7, C, display-name, external-service-name,
            // domain, urls}.
            if(attrValues[0].compareTo("preloaded") == 0)
            {
                vector.addElement(new String[] {
                    attrValues[1], "P", null, null, null, attrValues[5]
                });
            } else
            if(attrValues[0].compareTo("cds") == 0)
            {
                vector.addElement(new String[] {
                    attrValues[1], "C", attrValues[2], attrValues[3], attrValues[4], attrValues[5]
                });
            }
        }

        // The Vector is copied into an array of exactly its size; the enumeration yields rows in
        // insertion order, so providers[i] is the i-th accepted Portal.
        String providers[][] = new String[vector.size()][];
        Enumeration enumeration = vector.elements();
        for(int i = 0; i < providers.length; i++)
        {
            providers[i] = (String[])enumeration.nextElement();
        }

        return providers;
    }

    /**
     * Returns the stored {name, hash} pair for id, or null when no file with that id is recorded.
     */
    public final String[] getFileInfo(String id)
    {
        return (String[])(String[])files.get(id);
    }

    /**
     * Replaces any earlier record with the same id.
     */
    public final void putFile(String id, String name, String hash)
    {
        files.put(id, new String[] {
            name, hash
        });
    }

    public final void removeFile(String id)
    {
        files.remove(id);
    }

    /**
     * Counts up from 1 and returns the first integer not yet used as a downloads key, so gaps left
     * by removals are reused. With keys 1, 2 and 4 it returns 3; on an empty table it returns 1.
     */
    public final int nextKey()
    {
        Integer integer;
        for(integer = new Integer(1); downloads.containsKey(integer); integer = new Integer(integer.intValue() + 1));
        return integer.intValue();
    }

    /**
     * Scans downloads for an entry whose client, operator and country ids all equal the arguments
     * and returns that entry's name slot, or null when none match. If several entries match,
     * Hashtable order decides which one is returned.
     */
    public final String findName(String clientId, String operatorId, String countryId)
    {
        Enumeration enumeration = downloads.keys();
        String match[] = null;
        while(match == null && enumeration.hasMoreElements())
        {
            Integer key = (Integer)enumeration.nextElement();
            String entry[] = (String[])downloads.get(key);
            if(entry[1].equals(clientId) && entry[2].equals(operatorId) && entry[3].equals(countryId))
            {
                match = entry;
            }
        }
        if(match != null)
        {
            return match[0];
        } else
        {
            return null;
        }
    }

    public final String getProperty(String key)
    {
        return (String)properties.get(key);
    }

    /**
     * Besides storing the value, this replaces the file records and download times with empty
     * tables and sets fileIndex to 0.
     */
    public final void setProperty(String key, String value)
    {
        properties.put(key, value);
        files = new Hashtable(50);
        fileIndex = 0;
        downloadTimes = new Hashtable(5);
    }

    /**
     * Walks downloadKeys rather than the Hashtable, so the first match in insertion order is taken
     * out of both collections together. It returns straight after the removal, so at most one
     * entry goes and the enumeration is never read again after the Vector has changed.
     */
    public final boolean removeDownload(String clientId, String operatorId, String countryId)
    {
        Enumeration enumeration = downloadKeys.elements();
        while(enumeration.hasMoreElements())
        {
            Integer key = (Integer)enumeration.nextElement();
            String entry[] = (String[])downloads.get(key);
            if(entry[1].equals(clientId) && entry[2].equals(operatorId) && entry[3].equals(countryId))
            {
                downloads.remove(key);
                downloadKeys.removeElement(key);
                return true;
            }
        }
        return false;
    }

    /**
     * An entry with the same client, operator and country ids is changed in place, updating only
     * its name and last-accessed time. Because the Hashtable holds the array itself, no put is
     * needed.
     */
    public final void putDownload(String name, String clientId, String operatorId, String countryId, long lastAccessed)
    {
        Enumeration enumeration = downloads.keys();
        while(enumeration.hasMoreElements())
        {
            Integer key = (Integer)enumeration.nextElement();
            String entry[] = (String[])downloads.get(key);
            if(entry[1].equals(clientId) && entry[2].equals(operatorId) && entry[3].equals(countryId))
            {
                entry[0] = name;
                entry[4] = Long.toString(lastAccessed);
                return;
            }
        }
        // A new entry fills the first five layout slots and leaves the cds_version slot null. Its
        // key comes from nextKey and goes into both downloads and downloadKeys so the two stay in
        // step.
        String entry[] = new String[6];
        entry[0] = name;
        entry[1] = clientId;
        entry[2] = operatorId;
        entry[3] = countryId;
        entry[4] = Long.toString(lastAccessed);
        Integer key = new Integer(nextKey());
        downloads.put(key, entry);
        downloadKeys.addElement(key);
    }

    /**
     * Reads lines of the form download.N.field=value, file.N.field=value and file_index=value. N
     * only groups the lines of one record and is not kept. Blank lines and unknown prefixes are
     * skipped. The method returns false only for a null stream; any other stream gives true, even
     * an empty one, which leaves downloadTimes and files empty.
     */
    public final boolean loadFiles(InputStream inputstream)
    {
        boolean loaded = false;
        if(inputstream != null)
        {
            loaded = true;
            InputStreamReader reader = new InputStreamReader(inputstream);
            Hashtable fileEntries = new Hashtable(5);
            Vector fileOrder = new Vector(5);
            Hashtable downloadEntries = new Hashtable(10);
            Vector downloadOrder = new Vector(10);
            for(String line = readLine(reader); line != null; line = readLine(reader))
            {
                if(line.startsWith("download"))
                {
                    int start = "download".length() + 1;
                    int dot = line.indexOf('.', start);
                    Integer number = new Integer(Integer.parseInt(line.substring(start, dot)));
                    String entry[];
                    if(downloadEntries.get(number) == null)
                    {
                        entry = new String[3];
                        downloadEntries.put(number, entry);
                        downloadOrder.addElement(number);
                    } else
                    {
                        entry = (String[])downloadEntries.get(number);
                    }
                    int field = dot + 1;
                    // Field names are matched at the field offset, and the value is everything
                    // after the first = past the name, trimmed. The update_date and failure_date
                    // lines that save writes match none of these names and are ignored.
                    if(line.startsWith("id", field))
                    {
                        entry[0] = line.substring(line.indexOf('=', field + "id".length()) + 1).trim();
                    } else
                    if(line.startsWith("update_time", field))
                    {
                        entry[1] = line.substring(line.indexOf('=', field + "update_time".length()) + 1).trim();
                    } else
                    if(line.startsWith("failure_time", field))
                    {
                        entry[2] = line.substring(line.indexOf('=', field + "failure_time".length()) + 1).trim();
                    }
                } else
                if(line.startsWith("file_index"))
                {
                    // The file_index test has to come before the plain file prefix, because
                    // file_index also starts with file and would otherwise be parsed as a file
                    // record. fileIndex changes only when such a line exists.
                    fileIndex = Integer.parseInt(line.substring(line.indexOf('=', "file_index".length()) + 1).trim());
                } else
                if(line.startsWith("file"))
                {
                    // Worked example for file.2.name=a.txt: start is 5, dot is 6, the record
                    // number is 2, field is 7, the = sits at 11 and the value is a.txt. A missing
                    // dot or a non-numeric N throws out of this method.
                    int start = "file".length() + 1;
                    int dot = line.indexOf('.', start);
                    Integer number = new Integer(Integer.parseInt(line.substring(start, dot)));
                    String entry[];
                    if(fileEntries.get(number) == null)
                    {
                        entry = new String[3];
                        fileEntries.put(number, entry);
                        fileOrder.addElement(number);
                    } else
                    {
                        entry = (String[])fileEntries.get(number);
                    }
                    int field = dot + 1;
                    if(line.startsWith("id", field))
                    {
                        entry[0] = line.substring(line.indexOf('=', field + "id".length()) + 1).trim();
                    } else
                    if(line.startsWith("name", field))
                    {
                        entry[1] = line.substring(line.indexOf('=', field + "name".length()) + 1).trim();
                    } else
                    if(line.startsWith("hash", field))
                    {
                        entry[2] = line.substring(line.indexOf('=', field + "hash".length()) + 1).trim();
                    }
                }
            }

            // Records are built in the order their numbers first appeared. Each download's times
            // become a Long pair keyed by its id, with null where a time line was absent; a
            // non-numeric time throws NumberFormatException.
            downloadTimes = new Hashtable(downloadEntries.size());
            Enumeration enumeration = downloadOrder.elements();
            while(enumeration.hasMoreElements()) 
            {
                String entry[] = (String[])downloadEntries.get((Integer)enumeration.nextElement());
                Long updateTime = entry[1] != null ? new Long(Long.parseLong(entry[1])) : null;
                Long failureTime = entry[2] != null ? new Long(Long.parseLong(entry[2])) : null;
                downloadTimes.put(entry[0], new Long[] {
                    updateTime, failureTime
                });
            }
            // files is rebuilt with ids mapped to {name, hash}; when two records share an id, only
            // the later one is kept.
            files = new Hashtable(fileOrder.size());
            Enumeration fileEnumeration = fileOrder.elements();
            while(fileEnumeration.hasMoreElements())
            {
                String entry[] = (String[])fileEntries.get((Integer)fileEnumeration.nextElement());
                files.put(entry[0], new String[] {
                    entry[1], entry[2]
                });
            }

            // A failure while closing is ignored, since the tables are already in place.
            try
            {
                reader.close();
            }
            catch(IOException ioexception) { }
        }
        return loaded;
    }

    /**
     * Reads dir.N.field=value lines into six-slot download entries (name, clientid, operatorid,
     * countryid, last_accessed, cds_version) and imsi.N.value and imsi.N.service_level lines into
     * pairs. The method returns false only for a null stream. It replaces only downloads,
     * downloadKeys and properties; files, times and fileIndex are left alone.
     */
    public final boolean loadDirectories(InputStream inputstream)
    {
        boolean loaded = false;
        if(inputstream != null)
        {
            loaded = true;
            InputStreamReader reader = new InputStreamReader(inputstream);
            Hashtable dirEntries = new Hashtable(5);
            Vector dirOrder = new Vector(5);
            Hashtable imsiEntries = new Hashtable(5);
            for(String line = readLine(reader); line != null; line = readLine(reader))
            {
                if(line.startsWith("dir"))
                {
                    int start = "dir".length() + 1;
                    int dot = line.indexOf('.', start);
                    Integer number = new Integer(Integer.parseInt(line.substring(start, dot)));
                    String entry[];
                    if(dirEntries.get(number) == null)
                    {
                        entry = new String[6];
                        dirEntries.put(number, entry);
                        dirOrder.addElement(number);
                    } else
                    {
                        entry = (String[])dirEntries.get(number);
                    }
                    int field = dot + 1;
                    if(line.startsWith("name", field))
                    {
                        entry[0] = line.substring(line.indexOf('=', field + "name".length()) + 1).trim();
                    } else
                    if(line.startsWith("clientid", field))
                    {
                        entry[1] = line.substring(line.indexOf('=', field + "clientid".length()) + 1).trim();
                    } else
                    if(line.startsWith("operatorid", field))
                    {
                        entry[2] = line.substring(line.indexOf('=', field + "operatorid".length()) + 1).trim();
                    } else
                    if(line.startsWith("countryid", field))
                    {
                        entry[3] = line.substring(line.indexOf('=', field + "countryid".length()) + 1).trim();
                    } else
                    if(line.startsWith("last_accessed", field))
                    {
                        entry[4] = line.substring(line.indexOf('=', field + "last_accessed".length()) + 1).trim();
                    } else
                    if(line.startsWith("cds_version", field))
                    {
                        entry[5] = line.substring(line.indexOf('=', field + "cds_version".length()) + 1).trim();
                    }
                } else
                if(line.startsWith("imsi"))
                {
                    int start = "imsi".length() + 1;
                    int dot = line.indexOf('.', start);
                    Integer number = new Integer(Integer.parseInt(line.substring(start, dot)));
                    String entry[];
                    if(imsiEntries.get(number) == null)
                    {
                        // imsiEntries needs no order list, because its pairs end up keyed by their
                        // value in properties.
                        entry = new String[2];
                        imsiEntries.put(number, entry);
                    } else
                    {
                        entry = (String[])imsiEntries.get(number);
                    }
                    int field = dot + 1;
                    if(line.startsWith("value", field))
                    {
                        entry[0] = line.substring(line.indexOf('=', field + "value".length()) + 1).trim();
                    } else
                    if(line.startsWith("service_level", field))
                    {
                        entry[1] = line.substring(line.indexOf('=', field + "service_level".length()) + 1).trim();
                    }
                }
            }

            // Entries are renumbered 1, 2, 3 in the order their dir numbers first appeared, so the
            // numbers in the stream are not kept: dir.5 followed by dir.2 become keys 1 and 2.
            Enumeration enumeration = dirOrder.elements();
            downloads = new Hashtable(dirEntries.size());
            downloadKeys = new Vector(dirEntries.size());
            for(int j = 1; enumeration.hasMoreElements(); j++)
            {
                String entry[] = (String[])dirEntries.get((Integer)enumeration.nextElement());
                Integer key = new Integer(j);
                downloads.put(key, entry);
                downloadKeys.addElement(key);
            }

            // properties is replaced wholesale, so values stored with setProperty before loading
            // are lost.
            properties = new Hashtable(imsiEntries.size());
            Enumeration imsiEnumeration = imsiEntries.elements();
            while(imsiEnumeration.hasMoreElements()) 
            {
                String entry[] = (String[])imsiEnumeration.nextElement();
                properties.put(entry[0], entry[1]);
            }
            try
            {
                reader.close();
            }
            catch(IOException ioexception1) { }
        }
        return loaded;
    }

    /**
     * Writes file_index, then one block for each download time and one for each file, each block
     * followed by a blank line, in the layout loadFiles reads back. Record numbers restart at 1
     * and follow Hashtable order, so they may differ from the numbers that were loaded. Directory
     * entries and properties are not written here.
     */
    public final boolean save(OutputStream outputstream)
    {
        PrintStream out = new PrintStream(outputstream);
        Enumeration enumeration = downloadTimes.keys();
        int i = 1;
        out.print("file_index");
        out.print('=');
        out.println(fileIndex);
        out.println();
        while(enumeration.hasMoreElements()) 
        {
            StringBuffer stringbuffer;
            stringbuffer = new StringBuffer(30);
            stringbuffer.append("download");
            stringbuffer.append('.');
            stringbuffer.append(Integer.toString(i++));
            stringbuffer.append('.');
            String prefix = stringbuffer.toString();
            String id = (String)enumeration.nextElement();
            Long times[] = (Long[])downloadTimes.get(id);
            out.print(prefix);
            out.print("id");
            out.print('=');
            out.println(id);
            // A null time writes no lines, and loadFiles then restores it as null. The date line
            // is the Date text of the same millisecond value and is not read back.
            if(times[0] != null)
            {
                out.print(prefix);
                out.print("update_time");
                out.print('=');
                out.println(times[0].toString());
                out.print(prefix);
                out.print("update_date");
                out.print('=');
                out.println((new Date(times[0].longValue())).toString());
            }
            if(times[1] != null)
            {
                out.print(prefix);
                out.print("failure_time");
                out.print('=');
                out.println(times[1].toString());
                out.print(prefix);
                out.print("failure_date");
                out.print('=');
                out.println((new Date(times[1].longValue())).toString());
            }
            out.println();
        }
        enumeration = files.keys();
        // The for update clause prints the blank line that ends each file block.
        for(i = 1; enumeration.hasMoreElements(); out.println()) 
        {
            StringBuffer stringbuffer1;
            stringbuffer1 = new StringBuffer(30);
            stringbuffer1.append("file");
            stringbuffer1.append('.');
            stringbuffer1.append(Integer.toString(i++));
            stringbuffer1.append('.');
            String prefix = stringbuffer1.toString();
            String id = (String)enumeration.nextElement();
            String info[] = (String[])files.get(id);
            out.print(prefix);
            out.print("id");
            out.print('=');
            out.println(id);
            out.print(prefix);
            out.print("name");
            out.print('=');
            out.println(info[0]);
            out.print(prefix);
            out.print("hash");
            out.print('=');
            out.println(info[1]);
        }

        // checkError is read before flush and close, and the method returns true only when it
        // reported no error. The stream is closed in either case.
        boolean saved = false;
        boolean hadError = out.checkError();
        out.flush();
        out.close();
        if(!hadError)
        {
            saved = true;
        }
        return saved;
    }

    // Reads one line, skipping carriage returns; returns null at end of stream or on error.
    private static String readLine(InputStreamReader reader)
    {
        // Because end of stream returns null, text after the last line feed is never returned, so
        // each record line needs a trailing newline to be read.
        StringBuffer stringbuffer = new StringBuffer(50);
        try
        {
            int c = reader.read();
            while(c != -1)
            {
                // 13 is carriage return and 10 is line feed; an empty line gives an empty string,
                // not null.
                if(c == 13)
                {
                    c = reader.read();
                    continue;
                }
                if(c == 10)
                {
                    return stringbuffer.toString();
                }
                stringbuffer.append((char)c);
                c = reader.read();
            }
            return null;
        }
        catch(IOException ioexception)
        {
            return null;
        }
    }
}
