package com.lorvitia.ISee;

/** G.711 u-law encoding of the microphone's PCM for the camera's speaker. */
public class UlawEncoderInputStream {

	/**
	 * Encodes length bytes of 16-bit little-endian PCM into length / 2 u-law bytes. The samples are
	 * scaled so that a magnitude of max is full scale: a smaller max plays louder.
	 */
	public static void encode(byte[] pcmBuf, int pcmOffset, byte[] ulawBuf, int ulawOffset, int length, int max) {
		for (int i = 0; i < length / 2; i++) {
			int pcm = (pcmBuf[pcmOffset + 2 * i] & 0xff) | (pcmBuf[pcmOffset + 2 * i + 1] << 8);
			ulawBuf[ulawOffset + i] = linearToUlaw((int) ((long) pcm * 32767 / max));
		}
	}

	static byte linearToUlaw(int sample) {
		int sign = (sample < 0) ? 0x80 : 0;
		sample = Math.min(Math.abs(sample), 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}
}
