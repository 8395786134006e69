// Stand-in for the phone's contacts (JSR-75 PIM), for running in MicroEmulator, which has none.
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
