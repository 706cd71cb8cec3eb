/*
 * Returns the 16-byte MD5 of the string's bytes in the platform's default charset.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Digest {

	/**
	 * The MD5 digest of the string, null when the algorithm is missing.
	 */
	static byte[] digest(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
