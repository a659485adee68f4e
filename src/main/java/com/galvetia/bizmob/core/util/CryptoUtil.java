/*
 * Wraps AES in CBC mode with PKCS5 padding to turn strings into Base64 ciphertext and back, and
 * adds a SHA-512 hex digest. encryptAes and decryptAes take one Base64 key string and derive both
 * the key bytes and the IV from it, so text made by one is read back by the other only with the
 * same key string. decryptAesWithIv instead uses the raw UTF-8 bytes of separate key and IV
 * strings. Each call builds its own Cipher, so no state is shared between calls.
 */
package com.galvetia.bizmob.core.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import com.galvetia.bizmob.core.util.log.AppLogger;

/**
 * This class for String encryption and decryption.
 * 
 */
public class CryptoUtil {

	/**
	 * Encrypt by AES
	 * 
	 * @return Base64 encoded cipher text
	 */
	public static String encryptAes(String cryptKey, String str) throws Exception {

		// The IV is the first 16 characters of the key string, matching the 16-byte AES block; a
		// key string shorter than 16 characters throws StringIndexOutOfBoundsException.
		String iv = cryptKey.substring(0, 16);

		// The decoded key must be 16, 24 or 32 bytes, or init throws InvalidKeyException; for
		// example a 44-character Base64 string ending in one '=' decodes to 32 bytes.
		byte[] de_key = Base64.decodeBase64(cryptKey.getBytes());

		SecretKeySpec keySpec = new SecretKeySpec(de_key, "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());

		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

		// The ciphertext length is the plaintext byte count rounded up to the next multiple of 16,
		// with a full extra block when it is already a multiple; 20 UTF-8 bytes give 32 bytes,
		// which Base64 renders as 44 characters.
		byte[] encrypted = cipher.doFinal(str.getBytes("UTF-8"));

		String cryptResult = new String(Base64.encodeBase64(encrypted));

		return cryptResult;

	}

	/**
	 * Decrypt by AES
	 * 
	 * @return decrypted plain text
	 */
	public static String decryptAes(String cipherKey, String body) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException {

		AppLogger.debug("CryptoUtil", "body = " + body);

		String iv = cipherKey.substring(0, 16);

		byte[] de_key = Base64.decodeBase64(cipherKey.getBytes());

		SecretKeySpec keySpec = new SecretKeySpec(de_key, "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());

		// Key and IV are derived exactly as in encryptAes; doFinal below throws
		// BadPaddingException if they differ from those used to encrypt, and
		// IllegalBlockSizeException if the decoded length is not a multiple of 16.
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

		byte[] enc = Base64.decodeBase64(body.getBytes("UTF-8"));
		byte[] encrypted = cipher.doFinal(enc);

		// Bytes are turned into text with the platform default charset, while encryptAes encodes
		// with UTF-8.
		String decresult = new String(encrypted);

		return decresult;
	}

	/**
	 * Unlike decryptAes, the key and IV are the UTF-8 bytes of the given strings, not
	 * Base64-decoded, so the key must encode to 16, 24 or 32 bytes and the IV to exactly 16.
	 */
	public static String decryptAesWithIv(String cipherKey, String iv, String body)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

		byte[] encrypted = Base64.decodeBase64(body.getBytes());

		Cipher decChipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		decChipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cipherKey.getBytes("utf-8"), "AES"),
				new IvParameterSpec(iv.getBytes("utf-8")));

		String decData = new String(decChipher.doFinal(encrypted));

		return decData;
	}

	/**
	 * Convert string to sha512 string hex.
	 * 
	 * @return hex string
	 */
	public static String sha512Hex(String src) {
		// Stays empty if hashing fails, because the exception is only printed.
		String SHA = "";

		try {
			MessageDigest sh = MessageDigest.getInstance("SHA-512");
			sh.update(src.getBytes());
			byte byteData[] = sh.digest();
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < byteData.length; i++) {
				// A negative byte is sign-extended, so -1 gives ffffffff and only the last two
				// digits are kept below; a small value such as 10 gives a and is padded to 0a. The
				// 64 digest bytes yield 128 hex characters.
				String hex = Integer.toHexString(new Byte(byteData[i]));
				while (hex.length() < 2) {
					hex = "0" + hex;
				}

				sb.append(hex.substring(hex.length() - 2));
			}

			SHA = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return SHA;
	}

}
