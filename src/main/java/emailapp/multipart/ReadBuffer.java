/*
 * Holds a window over a byte array in which data from position up to limit is still unread;
 * parsers read the public fields directly and advance position.
 */
package emailapp.multipart;

public final class ReadBuffer {

	public byte[] data;
	public int position;
	public int limit;

	public final boolean hasRemaining() {
		return remaining() > 0;
	}

	public final int remaining() {
		// A null array counts as empty, so hasRemaining is false instead of throwing.
		return data == null ? 0 : limit - position;
	}

	/**
	 * The result is relative to position: with position 10 and the byte at index 13, it returns 3.
	 */
	public final int indexOf(byte oneByte, int offset) {
		checkOffset(0);
		for (int i = position; i < limit; i++) {
			if (data[i] == oneByte) {
				return i - position;
			}
		}
		return -1;
	}

	public final boolean startsWithByte(byte oneByte, int offset) {
		checkOffset(0);
		return data[position] == oneByte;
	}

	public final String readString(int length) {
		if (length > remaining()) {
			throw new IllegalArgumentException("The length " + length + " is bigger then remaining " + remaining()
					+ " in the buffer.");
		}
		// Decodes with the platform default charset.
		String s = new String(data, position, length);
		position += length;
		return s;
	}

	public final void skip(int offset) {
		checkOffset(offset);
		position += offset;
	}

	private void checkOffset(int offset) {
		if (data == null) {
			throw new IllegalStateException("The buffer is null");
		}
		// An offset equal to the remaining count is allowed, so skipping to limit is valid.
		if (offset >= 0 && offset <= (limit - position)) {
			return;
		}
		throw new IllegalArgumentException("The offset " + offset + " is out of limits. " + "Buffer index is "
				+ position + " and length is " + limit);
	}
}
