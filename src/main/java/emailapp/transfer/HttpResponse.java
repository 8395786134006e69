package emailapp.transfer;

/**
 * The result of an attachment download.
 */
public final class HttpResponse {
    public int httpCode;
    // X-Oz-Status of the reply, else the HTTP code; 2011 when cancelled
    public int status;
    public byte[] data;
    public String mimeType;
}
