/*
 * Static helpers that encode text to UTF-8 byte buffers and decode UTF-8 bytes back to text. Each
 * call uses a fresh decoder, so no decoding state is carried between calls.
 */
package com.zenvonor.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * The StringConvert Class contains static methods for converting character data
 * to byte buffers and vice versa.
 */
public class StringConvert {
	private static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	public static final synchronized ByteBuffer toBytes(String s) {
		return UTF8.encode(s);
	}

	public static final ByteBuffer toBytes(CharBuffer buf) {
		return UTF8.encode(buf);
	}

	public static final String toString(ByteBuffer buf, boolean endOfInput) {
		CharsetDecoder decoder = UTF8.newDecoder();

		decoder.reset();
		// UTF-8 never yields more chars than bytes, so buf.limit() chars is enough room.
		CharBuffer cb = CharBuffer.allocate(buf.limit());
		// Errors stop decoding without throwing, and the result keeps what decoded before them.
		decoder.decode(buf, cb, endOfInput);
		cb.flip();

		return cb.toString();
	}

	public static final String toString(byte[] buf)
			throws CharacterCodingException {
		CharsetDecoder decoder = UTF8.newDecoder();

		return decoder.decode(ByteBuffer.wrap(buf)).toString();
	}

	public static final void decode(StringBuffer outBuf, ByteBuffer buf,
			boolean endOfInput) {
		CharsetDecoder decoder = UTF8.newDecoder();
		CharBuffer cb = CharBuffer.allocate(buf.limit());

		decoder.reset();

		decoder.decode(buf, cb, endOfInput);

		// Final or fully consumed input is rewound for reuse; otherwise the leftover bytes move to
		// the front and position sits just after them, ready for more input.
		if (endOfInput || buf.remaining() == 0) {
			buf.rewind();
		} else {
			// Move the undecoded trailing bytes (e.g. a partial multibyte
			// character) to the front of the buffer.
			int remaining = buf.remaining();
			int pos;
			for (pos = 0; pos < remaining; pos++)
				buf.put(pos, buf.get());

			buf.position(pos);
		}

		cb.flip();
		outBuf.append(cb.array(), 0, cb.limit());
	}

	public static final String decode(ByteBuffer buf)
			throws CharacterCodingException {
		CharsetDecoder decoder = UTF8.newDecoder();

		return decoder.decode(buf).toString();
	}
}
