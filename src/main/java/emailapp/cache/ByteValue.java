/*
 * A mutable box holding one byte that callers can overwrite.
 */
package emailapp.cache;

final class ByteValue {

    byte value;

    public ByteValue(byte value) {
        this.value = value;
    }
}
