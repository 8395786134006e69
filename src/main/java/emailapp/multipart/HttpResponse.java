package emailapp.multipart;

import emailapp.message.BaseMessage;

import java.util.Enumeration;
import java.util.Hashtable;

public class HttpResponse extends BaseMessage {
	public int statusCode;
	private Hashtable headers;
	// set to 1 once the response has been read completely
	public byte done = 3;

	/**
	 * Stores a header within this instance. The name of the header is not case-sensitive.
	 * 
	 * @param key
	 *            The name of the header
	 * @param value
	 *            The value of the header
	 */
	public final void setHeader(String key, String value) {
		if (headers == null)
			headers = new Hashtable(7);
		// Keys are stored as given. A repeated header replaces the earlier value.
		headers.put(key, value);
	}

	/**
	 * Finds the specified header within this response.
	 * 
	 * @param key
	 *            The name of the header to find. Note that the header name is not case-sensitive.
	 * @return <code><strong>null</strong></code> if the header was not found, or the value of the header in case it was found.
	 */
	public final String getHeader(String key) {
		if (headers == null)
			return null;

		// An exact match is tried first. After that a case-insensitive linear scan returns the
		// first key found in enumeration order.
		String value = (String) headers.get(key);
		if (value == null) {
			for (Enumeration fields = headers.keys(); fields.hasMoreElements();) {
				String thisKey = (String) fields.nextElement();
				if (thisKey.toLowerCase().equals(key.toLowerCase())) {
					value = (String) headers.get(thisKey);
					break;
				}
			}
		}
		return value;
	}
}
