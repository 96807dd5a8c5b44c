/*
 * Reads unsigned integers and strings from an InputStream in a byte order fixed at construction.
 * The constructor fills index tables that the integer readers use to pick bytes, so one
 * shift-and-or expression serves both orders, and short reads throw IOException.
 */
package com.zenvonor.util;

import java.io.IOException;
import java.io.InputStream;

public class BinaryStreamReader {
	private InputStream mStream;
	private boolean mIsBigEndian;
	private int[] mFourByteIndex;
	private int[] mTwoByteIndex;

	public BinaryStreamReader(InputStream stream, boolean isBigEndian) {
		mStream = stream;
		mIsBigEndian = isBigEndian;

		if (isBigEndian) {
			mFourByteIndex = new int[] { 0, 1, 2, 3 };
			mTwoByteIndex = new int[] { 0, 1 };
		} else {
			mFourByteIndex = new int[] { 3, 2, 1, 0 };
			mTwoByteIndex = new int[] { 1, 0 };
		}
	}

	public long readFourByteInt() throws IOException {
		byte[] bytes = new byte[4];

		if (mStream.readNBytes(bytes, 0, 4) != 4)
			throw new IOException("Unexpected EOF");

		// Kept as a long so unsigned values up to 0xFFFFFFFF fit; little-endian bytes 01 00 00 80
		// give 0x80000001.
		return ((long) (bytes[mFourByteIndex[0]] & 0xff) << 24)
				| ((long) (bytes[mFourByteIndex[1]] & 0xff) << 16)
				| ((long) (bytes[mFourByteIndex[2]] & 0xff) << 8)
				| ((long) (bytes[mFourByteIndex[3]] & 0xff));
	}

	public int readTwoByteInt() throws IOException {
		byte[] bytes = new byte[2];

		if (mStream.readNBytes(bytes, 0, 2) != 2)
			throw new IOException("Unexpected EOF");

		return ((bytes[mTwoByteIndex[0]] & 0xff) << 8)
				| (bytes[mTwoByteIndex[1]] & 0xff);
	}

	public String read2ByteLengthString() throws IOException {
		int len = readTwoByteInt();

		if (len == 0)
			return new String();

		byte[] bytes = new byte[len];

		if (mStream.readNBytes(bytes, 0, len) != len)
			throw new IOException("Unexpected EOF");

		// Decoded with the platform default charset; a zero length returns early without reading
		// further.
		return new String(bytes);
	}

	public String readNullTerminatedString() throws IOException {
		StringBuffer buf = new StringBuffer();
		int c;

		do {
			c = mStream.read();
			if (c < 0)
				throw new IOException("Unexpected EOF");
			// Each byte is cast straight to a char, and the terminating zero is consumed but not
			// kept.
			if (c > 0)
				buf.append((char) c);
		} while (c != 0);

		return buf.toString();
	}

	public void readBigEndianBytes(byte[] bytes, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			int b = mStream.read();
			if (b < 0)
				throw new IOException("Unexpected EOF");

			// With mIsBigEndian set, the first byte read lands at the last index; otherwise bytes
			// stay in read order.
			bytes[mIsBigEndian ? (count - 1 - i) : i] = (byte) b;
		}
	}

	public void readBigEndianBytes(byte[] bytes) throws IOException {
		readBigEndianBytes(bytes, bytes.length);
	}
}
