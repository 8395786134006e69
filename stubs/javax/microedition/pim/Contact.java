// Stand-in for the phone's contacts (JSR-75 PIM), for running in MicroEmulator, which has none.
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int ATTR_NONE = 0;
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int UID = 117;
    int NAME_GIVEN = 1;
}
