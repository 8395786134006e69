// Stand-in for the phone's contacts (JSR-75 PIM), for running in MicroEmulator, which has none.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int getFieldDataType(int field);

    int[] getSupportedFields();

    int stringArraySize(int field);

    boolean isSupportedArrayElement(int field, int element);

    void close() throws PIMException;
}
