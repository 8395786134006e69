/*
 * Pairs a fixed key with a value that may be reassigned.
 */
package emailapp.cache;

public final class StringPair {

    public final String key;
    String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
