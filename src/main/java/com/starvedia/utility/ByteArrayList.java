package com.starvedia.utility;

import java.util.ArrayList;

/**
 * Builds a request byte by byte: callers fill the header into list, add the tag/length/value
 * entries and take the bytes with getByteArray().
 */
public class ByteArrayList {
	public static ArrayList<Byte> list = new ArrayList<Byte>();

	/** tag, length (bytes + 1), the ASCII bytes, 0. A null string goes in as an empty one. */
	public static void add(int tag, String value) {
		byte[] bytes = (value == null) ? new byte[0] : value.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		list.add((byte) tag);
		list.add((byte) (bytes.length + 1));
		for (byte b : bytes) list.add(b);
		list.add((byte) 0);
	}

	/** tag, 4, the four bytes of value, most significant first. */
	public static void add(int tag, int value) {
		list.add((byte) tag);
		list.add((byte) 4);
		for (int shift = 24; shift >= 0; shift -= 8) list.add((byte) (value >> shift));
	}

	public static byte[] getByteArray() {
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) bytes[i] = list.get(i);
		return bytes;
	}
}
