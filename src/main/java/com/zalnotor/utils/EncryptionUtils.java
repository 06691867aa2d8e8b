package com.zalnotor.utils;

/**
 * The meaning details are stored encrypted by design and are not decoded here: decrypt refuses,
 * and the sample database leaves those blobs empty.
 */
public class EncryptionUtils {
	public static byte[] decrypt(byte[] data) {
		// This throws for every input, null included.
		throw new UnsupportedOperationException("encrypted meaning details are not decoded");
	}
}
