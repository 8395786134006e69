/*
 * Base for parsers that are fed a byte stream one ReadBuffer chunk at a time and must resume
 * mid-token on the next call. The subclass owns the meaning of state, while subState tracks
 * progress inside a line or token: INITIAL before it starts, READING while collecting, WAITEND
 * after a CR while the LF is pending. readLine and readUntil keep partial text in lineBuffer and
 * switch state to a caller-given next state once the terminator arrives, so callers detect
 * completion by the state change. Boundary matching needs setBoundary before readBoundary; bytes
 * read while matching are kept in output and written back to the content stream by flushTo if the
 * match fails.
 */
package emailapp.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class PartParser {

	// sub states used while reading a line or a token
	protected static final byte STATE_INITIAL = 0;
	protected static final byte STATE_READING = 1;
	protected static final byte STATE_WAITEND = 2;

	protected byte state = 0;
	protected byte subState = STATE_INITIAL;
	protected StringBuffer lineBuffer;
	protected String headerName;

	private boolean counting;
	private int countedBytes = 0;
	protected ByteArrayOutputStream output;
	private int boundaryPos;
	private String boundaryPrefix;
	private byte[] boundaryBytes;
	private static byte[] dashes = new byte[] { '-', '-' };

	protected final void startCounting(boolean on) {
		this.counting = true;
	}

	protected final void resetCount() {
		countedBytes = 0;
	}

	/**
	 * Returns null until a full CRLF has been read, leaving progress in subState and lineBuffer.
	 * For example, chunks "abc\r" then "\nx" give null (subState WAITEND) and then "abc", with
	 * state set to nextState and "x" left unread. With concatenate false the bytes are skipped and
	 * even a finished line returns null.
	 */
	protected final String readLine(ReadBuffer buffer, byte nextState, boolean concatenate) {
		if (subState == STATE_INITIAL) {
			subState = STATE_READING;
			if (concatenate) {
				lineBuffer = new StringBuffer();
			}
		}

		while (buffer.hasRemaining()) {
			if (subState == STATE_READING) {
				int index = buffer.indexOf((byte) '\r', 0);
				if (index < 0) {
					consume(buffer, buffer.remaining(), concatenate);
					return null;
				}
				consume(buffer, index, concatenate);
				subState = STATE_WAITEND;
				// The CR is skipped rather than consumed, so it is not part of the returned line.
				skip(buffer, 1);
				if (!buffer.hasRemaining()) {
					return null;
				}
			}

			if (subState == STATE_WAITEND) {
				if (buffer.startsWithByte((byte) '\n', 0)) {
					consume(buffer, 1, false);
					String line = null;
					subState = STATE_INITIAL;
					state = nextState;
					if (concatenate) {
						line = lineBuffer.toString();
						lineBuffer = null;
					}
					return line;
				}

				// A CR not followed by LF is not a line end: the byte after it is taken into the
				// line and reading goes on.
				consume(buffer, 1, concatenate);
				subState = STATE_READING;
			}
		}
		return null;
	}

	private void consume(ReadBuffer buffer, int length, boolean concatenate) {
		if (concatenate) {
			lineBuffer.append(buffer.readString(length));
		} else {
			buffer.skip(length);
		}
		if (counting) {
			countedBytes += length;
		}
	}

	/**
	 * Collects text up to oneByte across calls; the delimiter is dropped and not included in the
	 * result. Returns null while the delimiter has not yet arrived.
	 */
	protected final String readUntil(ReadBuffer buffer, byte oneByte, byte nextState) {
		if (!buffer.hasRemaining()) {
			return null;
		}
		if (subState == STATE_INITIAL) {
			lineBuffer = new StringBuffer();
			subState = STATE_READING;
		}
		final int index = buffer.indexOf(oneByte, 0);
		if (index >= 0) {
			lineBuffer.append(buffer.readString(index));
			buffer.skip(1);
			if (counting) {
				countedBytes += index;
			}
			subState = STATE_INITIAL;
			state = nextState;
			String line = lineBuffer.toString();
			lineBuffer = null;
			return line;
		}
		if (counting) {
			countedBytes += buffer.remaining();
		}
		lineBuffer.append(buffer.readString(buffer.remaining()));
		return null;
	}

	/**
	 * Throws for a length of zero, so callers check that an index is positive before skipping.
	 */
	public final void skip(ReadBuffer buffer, int length) {
		if (buffer == null || length <= 0) {
			throw new IllegalArgumentException("Buffer should not be null: " + buffer
					+ " and bytes to skip should be above zero: " + length);
		}
		if (buffer.remaining() < length) {
			throw new IllegalStateException("Buffer has " + buffer.remaining() + " but asked to skip " + length);
		}
		buffer.skip(length);
		if (counting) {
			countedBytes += length;
		}
	}

	public final void writeTo(OutputStream stream, ReadBuffer buffer, int length) {
		try {
			stream.write(buffer.data, buffer.position, length);
			skip(buffer, length);
			if (counting) {
				countedBytes += length;
			}
		} catch (IOException e) {
			throw new IllegalStateException("Got an IOException while writting to the stream");
		}
	}

	public final void setBoundary(String prefix, String boundary) {
		this.boundaryPos = 0;
		this.boundaryPrefix = prefix;
		boundaryBytes = ("--" + boundary).getBytes();
		output = new ByteArrayOutputStream(boundaryBytes.length);
		this.subState = STATE_INITIAL;
	}

	private void clearBoundary() {
		boundaryPos = 0;
		boundaryBytes = null;
		output = null;
	}

	/**
	 * Matches "--" plus the boundary, then either CRLF (returns true, state becomes trueNextState)
	 * or "--" (returns true, state becomes falseNextState). Any mismatch flushes the bytes read so
	 * far into out, sets nextErrorState and returns false; running out of input also returns
	 * false, with boundaryPos kept for the next call. Example with boundary "xy": "--xy\r\n"
	 * leaves boundaryPos at 5 and takes the CRLF branch, while "--xy--" reaches 6 and takes the
	 * end branch.
	 */
	protected final boolean readBoundary(ReadBuffer buffer, byte nextErrorState, byte trueNextState,
			byte falseNextState, OutputStream out) {
		if (!buffer.hasRemaining()) {
			return false;
		}

		while (buffer.hasRemaining() && boundaryBytes.length > boundaryPos) {
			// A CR is left unread so the body state can treat it as the start of a new CRLF.
			if (buffer.startsWithByte((byte) '\r', 0)) {
				flushTo(out, nextErrorState);
				return false;
			}
			int thisByte = readByte(buffer);
			if (boundaryBytes[boundaryPos++] != thisByte) {
				flushTo(out, nextErrorState);
				return false;
			}
		}

		if (buffer.hasRemaining() && boundaryBytes.length == boundaryPos) {
			int thisByte = readByte(buffer);
			// boundaryPos now counts one byte past the boundary; the checks below rely on that
			// offset.
			boundaryPos++;
			if (thisByte == '\r') {
				subState = STATE_WAITEND;
			} else {
				if (thisByte != dashes[0]) {
					flushTo(out, nextErrorState);
					return false;
				}
			}
		}

		if (subState == STATE_WAITEND && (boundaryBytes.length == (boundaryPos - 1)) && buffer.hasRemaining()) {
			if (buffer.startsWithByte((byte) '\n', 0)) {
				skip(buffer, 1);
				state = trueNextState;
				subState = STATE_INITIAL;
				clearBoundary();
				return true;
			} else {
				readByte(buffer);
				flushTo(out, nextErrorState);
				return false;
			}
		}

		// The index into dashes is boundaryPos minus the boundary length; after the first dash it
		// is 1.
		while (buffer.hasRemaining() && dashes.length > boundaryPos - boundaryBytes.length) {
			final int thisByte = readByte(buffer);
			if (dashes[boundaryPos - boundaryBytes.length] != thisByte) {
				boundaryPos++;
				flushTo(out, nextErrorState);
				return false;
			}
			boundaryPos++;
			if (dashes.length == (boundaryPos - boundaryBytes.length)) {
				state = falseNextState;
				subState = STATE_INITIAL;
				clearBoundary();
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes back the prefix and every byte read during the match, so the body loses nothing, e.g.
	 * prefix CRLF plus "--a" on a mismatch.
	 */
	private void flushTo(OutputStream stream, byte nextState) {
		try {
			if (boundaryPrefix != null) {
				stream.write(boundaryPrefix.getBytes());
			}
			stream.write(output.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot publish data to the content stream.");
		}
		state = nextState;
		subState = STATE_INITIAL;
	}

	/**
	 * Each byte read is also kept in output so it can be replayed by flushTo.
	 */
	private int readByte(ReadBuffer buffer) {
		if (buffer.hasRemaining()) {
			byte b = buffer.data[buffer.position++];
			output.write(b);
			if (counting) {
				countedBytes++;
			}
			return b;
		}
		throw new IllegalStateException("No bytes remaining.");
	}
}
