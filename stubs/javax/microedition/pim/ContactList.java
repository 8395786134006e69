// Stand-in for the phone's contacts (JSR-75 PIM), for running in MicroEmulator, which has none.
package javax.microedition.pim;

public interface ContactList extends PIMList {

    Contact createContact();
}
