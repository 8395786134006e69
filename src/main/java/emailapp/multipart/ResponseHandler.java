/*
 * Reads an HTTP response, either parsed from raw text chunks or filled from an HttpConnection, and
 * passes its body to the MultipartReader. The text path skips the version, parses the status code,
 * drops the reason phrase, and stores headers until a blank line; both paths then reach
 * STATE_BODY. The response comes from parser.newMessage, so headers set here are what the reader
 * sees when it looks up Content-Type. Bytes consumed by the reader are added to bytesRead, which
 * drives getProgress and the skipping of trailing bytes up to contentLength. On completion or on
 * any RuntimeException, reset clears this handler and the reader so the next call starts a new
 * response.
 */
package emailapp.multipart;

import java.io.IOException;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

public final class ResponseHandler extends PartParser {

	private static final byte STATE_START = 0;
	// HTTP version of the status line
	private static final byte STATE_ERESPONSE = 1;
	// status code of the status line
	private static final byte STATE_PRESPONSE = 2;
	// rest of the status line
	private static final byte STATE_EHEADER = 3;
	private static final byte STATE_HEADER = 4;
	private static final byte STATE_EVALUE = 5;
	private static final byte STATE_BODY = 6;
	private static final byte STATE_FINISH = 7;

	private final MultipartReader parser;

	public HttpResponse response;

	public int contentLength = -1;
	private int bytesRead;

	public ResponseHandler(MultipartReader parser) {
		this.parser = parser;
	}

	/**
	 * Percent of the body consumed, e.g. 500 of 2000 bytes gives 25.
	 */
	public final int getProgress() {
		if (contentLength == -1) {
			return 0; // no content length found
		}
		if (contentLength == 0) {
			return 0; // empty body
		}
		return bytesRead * 100 / contentLength;
	}

	public final void readResponse(HttpConnection connection) throws IOException {
		response = parser.newMessage();
		response.statusCode = connection.getResponseCode();
		// ContentConnection reports -1 when the length is not known, which matches the unknown
		// marker used here.
		contentLength = (int) ((ContentConnection) connection).getLength();
		String key = null;
		for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++) {
			String value = connection.getHeaderField(i);
			response.setHeader(key, value);
		}
		state = STATE_BODY;
	}

	public final Object parse(ReadBuffer buffer) {
		try {
			if (buffer == null || !buffer.hasRemaining()) {
				return null;
			}

			// start a new response
			if (state == STATE_START) {
				response = parser.newMessage();
				state = STATE_ERESPONSE;
			}

			if (state == STATE_ERESPONSE && buffer.hasRemaining()) {
				// The HTTP version token is read and discarded.
				readUntil(buffer, (byte) ' ', STATE_PRESPONSE);
			}

			if (state == STATE_PRESPONSE && buffer.hasRemaining()) {
				String status = readUntil(buffer, (byte) ' ', STATE_EHEADER);
				if (status != null) {
					response.statusCode = Integer.parseInt(status);
				}
			}

			if (state == STATE_EHEADER && buffer.hasRemaining()) {
				// Not concatenated, so the reason phrase is skipped and not stored.
				readLine(buffer, STATE_HEADER, false);
			}

			subStateAgain: while (state == STATE_HEADER || state == STATE_EVALUE) {
				if (!buffer.hasRemaining()) {
					return null;
				}
				if (state == STATE_HEADER) {
					if (subState == STATE_INITIAL) {
						// check if the next is a CR byte
						if (buffer.startsWithByte((byte) '\r', 0)) {
							// the next is a start of the CRLF sequence
							subState = STATE_WAITEND;
							// Skipped directly on the buffer, not through skip, so it is not
							// counted.
							buffer.skip(1);
						} else {
							subState = STATE_READING;
							lineBuffer = new StringBuffer();
						}
					}

					// CR already seen, expect LF
					if (subState == STATE_WAITEND && buffer.hasRemaining()) {
						if (buffer.startsWithByte((byte) '\n', 0)) {
							subState = STATE_INITIAL;
							state = STATE_BODY;
							skip(buffer, 1);
							break subStateAgain;
						}
						throw new IllegalStateException("Has a broken CRLF sequence in the header mode.");
					}

					if (subState == STATE_READING && buffer.hasRemaining()) {
						String name = readUntil(buffer, (byte) ':', STATE_EVALUE);
						if (name != null) {
							headerName = name.trim();
						}
					}
				}

				if (state == STATE_EVALUE && buffer.hasRemaining()) {
					String value = readLine(buffer, STATE_HEADER, true);
					if (value != null) {
						value = value.trim();
						response.setHeader(headerName, value);
						// Compared exactly as written, so only this spelling sets contentLength.
						if (headerName.equals("Content-Length")) {
							contentLength = Integer.parseInt(value);
						}
						headerName = null;
					}
				}
			}

			if (state == STATE_BODY) {
				// Without a known length, or with a length of zero, the body is not parsed. The rest
				// of the buffer is dropped and the response finishes.
				if (contentLength == -1 || contentLength == 0) {
					state = STATE_FINISH;
				} else if (buffer.hasRemaining()) {
					// The position before the call measures how many bytes the reader consumed.
					final int startPosition = buffer.position;
					HttpResponse response = parser.parse(buffer);
					if (response != null) {
						this.response = response;
						state = STATE_FINISH;
						subState = STATE_INITIAL;
					}
					bytesRead += (buffer.position - startPosition);
				}
			}
			// Consumes what is left up to contentLength. With contentLength 1000, bytesRead 990
			// and 30 bytes remaining, it skips 10 and returns the response; with only 5 remaining
			// it takes them all and returns null to wait for more.
			if (state == STATE_FINISH) {
				if (contentLength != -1) {
					final int remaining = contentLength - bytesRead;
					if (remaining <= buffer.remaining()) {
						buffer.skip(remaining);
						bytesRead += (contentLength - bytesRead);
						response.done = (byte) 1;
						HttpResponse r = response;
						response = null;
						reset();
						return r;
					}
					bytesRead += buffer.remaining();
					buffer.skip(buffer.remaining());
					return null;
				} else {
					// With an unknown length, the rest of this buffer is dropped and the response
					// finishes.
					buffer.skip(buffer.remaining());
				}
				response.done = (byte) 1;
				final HttpResponse r = response;
				response = null;
				reset();
				return r;
			}

			return null;
		} catch (RuntimeException e) {
			// Clears state so a later call does not resume from the failed position.
			reset();
			throw e;
		}
	}

	private void reset() {
		lineBuffer = null;
		output = null;
		contentLength = -1;
		bytesRead = 0;
		state = STATE_START;
		subState = STATE_INITIAL;
		// The reader is reset too, since its state persists between calls.
		parser.reset();
		headerName = null;
	}
}
