// Stand-in for the phone's contacts (JSR-75 PIM), for running in MicroEmulator, which has none.
package javax.microedition.pim;

public interface PIMItem {

    int STRING = 4;
    int STRING_ARRAY = 5;

    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void setString(int field, int index, int attributes, String value);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void commit() throws PIMException;
}
