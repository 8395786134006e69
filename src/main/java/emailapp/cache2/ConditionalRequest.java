package emailapp.cache2;

import emailapp.template.MessageTemplate;
import emailapp.util.EmailUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Request whose body lists one conditional request per
 * {@link CacheHeader}, each with an If-None-Match header.
 */
public final class ConditionalRequest extends MessageTemplate {

    // ---------------------------------------------------------------
    //  Fields
    // ---------------------------------------------------------------

    public String baseUrl;
    public Vector headers;
    public Hashtable cacheEntries;
    public boolean keepAlive;
    public String[] headerNames;
    public String accept;
    public String userAgent;

    // ---------------------------------------------------------------
    //  Factory
    // ---------------------------------------------------------------

    public ConditionalRequest(String[] names, String newDomain, String accented,
            String theUserAgent, boolean keep) {
        headerNames         = names;
        // 30 is only the initial capacity; both collections grow beyond it.
        this.cacheEntries    = new Hashtable(30);
        this.headers    = new Vector(30);
        this.baseUrl      = newDomain;
        this.accept        = accented;
        this.userAgent = theUserAgent;
        this.keepAlive  = keep;
    }

    /**
     * Appends a "key: value" header line.
     *
     * @param out   the buffer to append to.
     * @param key   the header name.
     * @param value the header value.
     */
    public static void appendHeader(StringBuffer out, String key, String value) {
        // For example, "Accept" and "text/plain" give "Accept: text/plain\r\n".
        out .append(key  );
        out .append(':'  );
        out .append(' '  );
        out .append(value);
        out .append("\r\n");
    }

    /**
     * Appends the request line of one entry followed by its
     * If-None-Match header.
     */
    private static void appendCacheHeader(StringBuffer channel,
            CacheHeader       attachments) {
        // For example, name "GET", value "/a" and etag "x1" give "GET /a\r\n" then "If-None-Match:
        // x1\r\n".
        channel.append(attachments.name )  ;
        channel.append(' '     );
        channel.append(attachments.value)  ;
        channel.append("\r\n"  );
        channel.append("If-None-Match: ");
        channel.append(attachments.etag )  ;
        channel.append("\r\n"  );
    }

    /** Returns all entries of {@link #headers}, separated by blank lines, as UTF-8. */
    public final byte[] toBytes() {
        StringBuffer channel = new StringBuffer();
        Enumeration  alist  = headers.elements();

        // The first entry has no leading CRLF. Each later one gets one, so with its own closing
        // CRLF a blank line separates entries. No headers give an empty string.
        if (alist.hasMoreElements())
            appendCacheHeader(channel, (CacheHeader) alist.nextElement());

        while (alist.hasMoreElements()) {
            // Every element of headers must be a CacheHeader, or this cast throws.
            CacheHeader attachments = (CacheHeader) alist.nextElement();
            channel .append("\r\n"  );
            appendCacheHeader(channel, attachments);
        }

        return EmailUtils.getStringBytes(channel.toString(),
                "UTF-8");
    }

}
