package emailapp.multipart;

import emailapp.cache.BrandingCache;
import emailapp.cache2.EntryStore;
import emailapp.cache2.StoredItem;

import java.io.ByteArrayOutputStream;

/**
 * Parses a multipart/mixed body into an EntryStore with one StoredItem per part. Each part's bytes
 * go to the BrandingCache under key when a manager is present.
 */
public final class MultipartReader extends PartParser {

	private static final byte STATE_START = 0;
	// reading a boundary line
	private static final byte STATE_BEGIN = 1;
	private static final byte STATE_HEADER = 2;
	private static final byte STATE_VALUE = 3;
	private static final byte STATE_PBODY = 4;
	private static final byte STATE_PBOUNDARY = 5;
	private static final byte STATE_EOF = 6;

	private final BrandingCache manager;
	private final Object key;
	private EntryStore message;
	private String boundary;
	private StoredItem part;
	private ByteArrayOutputStream partBody;

	public MultipartReader(BrandingCache manager, Object key) {
		this.manager = manager;
		this.key = key;
	}

	public final HttpResponse newMessage() {
		message = new EntryStore();
		return message;
	}

	/**
	 * Returns the message once the closing boundary is read, and null while more input is needed.
	 * newMessage must have been called so that message holds the headers.
	 */
	public final HttpResponse parse(ReadBuffer buffer) {
		if (state == STATE_START) {
			if (buffer == null || !buffer.hasRemaining()) {
				return null;
			}

			lineBuffer = new StringBuffer();
			String contentType = message.getHeader("Content-Type");
			if (contentType == null) {
				throw new IllegalStateException("There is no Content-Type header found in the message");
			}

			final String multipart = "multipart/mixed";
			if (!contentType.startsWith(multipart)) {
				throw new IllegalStateException("The content type is '"
						+ contentType + "', but expected to have '" + multipart
						+ "'");
			}

			final String boundaryField = "boundary";
			final int startIndex = multipart.length();
			// The search starts after the media type, so "boundary" is looked for only among the
			// parameters.
			int index = contentType.indexOf(boundaryField, startIndex);
			if (index < 0) {
				throw new IllegalStateException("The content type doesnt contain 'boundary' in it: " + contentType);
			}

			// take the value after '=' and strip the surrounding double quotes
			boundary = contentType.substring(contentType.indexOf("=", index) + 1).trim();
			final int end = boundary.indexOf(';');
			if (end >= 0) {
				boundary = boundary.substring(0, end).trim();
			}
			if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
				boundary = boundary.substring(1, boundary.length() - 1);
			}
			resetCount();
			startCounting(true);

			part = null;
			state = STATE_BEGIN;
		}

		// read the stream until there is nothing left
		while ((state == STATE_HEADER || state == STATE_VALUE || state == STATE_BEGIN || state == STATE_PBODY
				|| state == STATE_PBOUNDARY) && buffer.hasRemaining()) {

			// look for the begin boundary
			if (state == STATE_BEGIN) {
				// The preamble may hold blank lines before the first boundary.
				String line = readLine(buffer, STATE_HEADER, true);
				if (state == STATE_HEADER) {
					// we found the CRLF
					if (line.startsWith("--")) {
						// check for the boundary correctness
						if (!line.startsWith(boundary, 2)) {
							throw new IllegalStateException("Expects to have a boundary: --" + boundary + ", but have "
									+ line);
						}

						// check if its the end boundary
						if (line.startsWith("--", (boundary.length() + 2))) {
							state = STATE_START;
							subState = STATE_INITIAL;
							if (part != null && partBody != null) {
								message.put(part);
								storePart(part, partBody.toByteArray());
							}
							return message;
						}

						state = STATE_HEADER;
						subState = STATE_INITIAL;
						part = new StoredItem();
					} else {
						// not a boundary line, only blank lines are allowed here
						if (!line.trim().equals("")) {
							throw new IllegalStateException("Expected to have a boundary: --" + boundary
									+ ", but have " + line);
						}
						state = STATE_BEGIN;
						subState = STATE_INITIAL;
					}
				}
			}

			// Part headers. An empty line ends them and opens the part body.
			while ((state == STATE_HEADER || state == STATE_VALUE) && buffer.hasRemaining()) {
				if (state == STATE_HEADER) {
					if (subState == STATE_INITIAL) {
						if (buffer.startsWithByte((byte) '\r', 0)) {
							// the next is a start of the CRLF sequence
							subState = STATE_WAITEND;
							skip(buffer, 1);
						} else {
							subState = STATE_READING;
							lineBuffer = new StringBuffer();
						}
					}

					if (subState == STATE_WAITEND && buffer.hasRemaining()) {
						if (buffer.startsWithByte((byte) '\n', 0)) {
							// found the end of headers
							subState = STATE_INITIAL;
							state = STATE_PBODY;
							skip(buffer, 1);
							// found all the headers for the part
							// create a store for the values of this part
							// the announced length only sizes the initial store, which grows as data arrives
							if (part.timestamp <= 0 || part.timestamp > 2048) {
								partBody = new ByteArrayOutputStream(2048);
							} else {
								// e.g. an announced 500 gives an initial capacity of 510.
								partBody = new ByteArrayOutputStream(part.timestamp + 10);
							}
						} else {
							throw new IllegalStateException("The CRLF sequence is broken.");
						}
					}

					if (subState == STATE_READING && buffer.hasRemaining()) {
						final String name = readUntil(buffer, (byte) ':', STATE_VALUE);
						if (name != null) {
							headerName = name.trim();
						}
					}
				}

				if (state == STATE_VALUE && buffer.hasRemaining()) {
					String value = readLine(buffer, STATE_HEADER, true);
					if (value != null) {
						value = value.trim();
						// Names are matched case-sensitively. Any header other than these five
						// aborts the parse.
						if (headerName.equals("X-Oz-Content-Length")) {
							part.timestamp = Integer.parseInt(value);
						} else if (headerName.equals("X-Oz-Requestbundle-Status")) {
							final int separator = value.indexOf(" ");
							if (separator >= 0) {
								// Only the leading number is kept, e.g. "200 OK" gives 200.
								part.size = Integer.parseInt(value.substring(0, separator)); // status
							} else {
								part.size = Integer.parseInt(value.substring(0, value.length()));
							}
						} else if (headerName.equals("X-Oz-Requestbundle-Uri")) {
							part.key = value; // uri
						} else if (headerName.equals("Content-Type")) {
							// ignore this header
						} else if (headerName.equals("ETag")) {
							part.path = value; // etag
						} else {
							throw new IllegalStateException("Non-expected header: '" + headerName + ":" + value + "'");
						}
						headerName = null;
					}
				}
			}

			if (buffer.hasRemaining() && state == STATE_PBODY) {
				if (subState == STATE_INITIAL) {
					// A leading dash may open a boundary with no CRLF before it. If it does not
					// match, the consumed bytes are written back to the body.
					if (buffer.startsWithByte((byte) '-', 0)) {
						// a dash may start the boundary
						state = STATE_PBOUNDARY;
						setBoundary(null, boundary);
						continue;
					}
					// Bytes up to a CR are copied. The CR is held back because a CRLF may come
					// before a boundary.
					int index = buffer.indexOf((byte) '\r', 0);
					if (index < 0) {
						writeTo(partBody, buffer, buffer.remaining());
					} else {
						if (index > 0) {
							writeTo(partBody, buffer, index);
						}
						skip(buffer, 1);
						subState = STATE_WAITEND;
					}
				}

				if (subState == STATE_WAITEND && buffer.hasRemaining()) {
					if (buffer.startsWithByte((byte) '\n', 0)) {
						// a CRLF may precede the boundary, keep it to write back if no boundary follows
						state = STATE_PBOUNDARY;
						subState = STATE_INITIAL;
						skip(buffer, 1);
						setBoundary("\r\n", boundary);
					} else {
						// not a boundary thus just write this CR as a byte to the buffer
						partBody.write('\r');
						subState = STATE_INITIAL;
					}
				}
			}

			if (state == STATE_PBOUNDARY && buffer.hasRemaining()) {
				// A mismatch returns to PBODY after the bytes are written back. CRLF after the
				// boundary means another part follows, and "--" ends the body.
				if (readBoundary(buffer, STATE_PBODY, STATE_HEADER, STATE_EOF, partBody)) {
					// store the last part
					storePart(part, partBody.toByteArray());
					message.put(part);
					// A fresh item is made even after the closing boundary. The EOF branch below
					// drops it.
					part = new StoredItem();
				}
			}

			// check for the EOF
			if (state == STATE_EOF) {
				final EntryStore m;
				boundary = null;
				state = STATE_START;
				subState = STATE_INITIAL;
				lineBuffer = null;
				output = null;
				partBody = null;
				headerName = null;
				part = null;
				m = message;
				message = null;
				return m;
			}
		}
		return null;
	}

	/**
	 * Called by ResponseHandler when a response completes or fails. message is left as it is.
	 */
	public final void reset() {
		boundary = null;
		lineBuffer = null;
		output = null;
		partBody = null;
		state = STATE_START;
		subState = STATE_INITIAL;
		part = null;
		headerName = null;
	}

	private void storePart(StoredItem part, byte[] data) {
		// store the part
		if (manager != null) {
			manager.storePart(key, part, data);
		}
	}
}
