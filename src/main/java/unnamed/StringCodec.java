package unnamed;

import java.nio.charset.Charset;

public final class StringCodec {

	public static String decode(byte[] data) {
		return new String(data, Charset.forName("UTF-8"));
	}
}
