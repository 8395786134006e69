package emailapp.cache2;

/**
 * One conditional request written by {@link ConditionalRequest}.
 */
public final class CacheHeader {

    // ---------------------------------------------------------------
    //  Fields
    // ---------------------------------------------------------------

    /** Written at the start of the request line. */
    String name;

    /** Written after {@link #name} on the request line. */
    public String value;

    /** The cached ETag, sent as If-None-Match. */
    String etag;

    // ---------------------------------------------------------------
    //  Factory
    // ---------------------------------------------------------------

    public CacheHeader(String newPath, String newKey, String attachmented) {
        // The arguments are stored as given. A null is written as the text "null" when
        // StringBuffer appends it.
        this.name = newPath;
        this.value  = newKey;
        this.etag     = attachmented;
    }

}
