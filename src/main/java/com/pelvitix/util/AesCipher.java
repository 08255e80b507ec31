package com.pelvitix.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key string (callers pass md5String of a secret): the AES-256 key is the SHA-256 of the
 * string's UTF-8 bytes; mode GCM, a random 12-byte IV before the cipher text, a 16-byte tag after it.
 */
public final class AesCipher {

	public static byte[] encrypt(String key, String plain) throws Exception {
		return encrypt(key, plain.getBytes("utf-8"));
	}

	public static byte[] encrypt(String key, byte[] data) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
		byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, result, iv.length, sealed.length);
		return result;
	}

	public static byte[] decrypt(String key, byte[] data) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("utf-8"));
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
