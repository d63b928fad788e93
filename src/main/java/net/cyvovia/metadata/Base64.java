package net.cyvovia.metadata;

import java.nio.ByteBuffer;

/**
 * Standard (RFC 4648) Base64 encoding with padding, between byte buffers. Used to encode the
 * HmacSHA256 signature of a metadata request.
 */
public class Base64 {

	private static final byte[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	private static final byte PAD = '=';

	private Base64() {
	}

	/**
	 * Encodes the remaining bytes of in and writes the padded Base64 text into out, which must
	 * have room for 4 bytes for every 3 (or part of 3) bytes of in.
	 */
	public static void encode(ByteBuffer in, ByteBuffer out) {
		while (in.remaining() >= 3) {
			// Three bytes make 24 bits, read off as four 6-bit alphabet indexes, highest first; &
			// 0xff stops a negative byte from filling the upper bits.
			int bits = (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8 | (in.get() & 0xff);
			out.put(ALPHABET[bits >> 18 & 0x3f]);
			out.put(ALPHABET[bits >> 12 & 0x3f]);
			out.put(ALPHABET[bits >> 6 & 0x3f]);
			out.put(ALPHABET[bits & 0x3f]);
		}
		// Two leftover bytes are padded with zero bits to three symbols and one '='; one byte
		// gives two symbols and "==".
		if (in.remaining() == 2) {
			int bits = (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8;
			out.put(ALPHABET[bits >> 18 & 0x3f]);
			out.put(ALPHABET[bits >> 12 & 0x3f]);
			out.put(ALPHABET[bits >> 6 & 0x3f]);
			out.put(PAD);
		}
		else if (in.remaining() == 1) {
			int bits = (in.get() & 0xff) << 16;
			out.put(ALPHABET[bits >> 18 & 0x3f]);
			out.put(ALPHABET[bits >> 12 & 0x3f]);
			out.put(PAD);
			out.put(PAD);
		}
	}
}
