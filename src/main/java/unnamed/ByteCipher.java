/*
 * Scrambles bytes by XOR with a repeating key and prepends one lead byte; decrypt skips that byte
 * and undoes the XOR.
 */
package unnamed;

/**
 * XOR with a fixed key, behind a 0x01 lead byte so that the BigInteger in
 * PushUtils.encryptToString keeps every byte.
 */
final class ByteCipher {

	private static final byte[] KEY = "obretor.push".getBytes();
	private static final ByteCipher instance = new ByteCipher();

	static ByteCipher getInstance() {
		return instance;
	}

	/**
	 * Example: 3 data bytes give 4 output bytes, with out[1] = data[0] ^ KEY[0]. The 12-byte key
	 * repeats, so data[12] uses KEY[0] again.
	 */
	final byte[] encrypt(byte[] data) {
		byte[] out = new byte[data.length + 1];
		out[0] = 1;
		for (int i = 0; i < data.length; i++)
			out[i + 1] = (byte) (data[i] ^ KEY[i % KEY.length]);
		return out;
	}

	/**
	 * Expects encrypt's output, meaning at least the lead byte, which is skipped without being
	 * checked.
	 */
	final byte[] decrypt(byte[] data) {
		byte[] out = new byte[data.length - 1];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) (data[i + 1] ^ KEY[i % KEY.length]);
		return out;
	}
}
