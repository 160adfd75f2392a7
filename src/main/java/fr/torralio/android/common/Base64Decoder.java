package fr.torralio.android.common;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648) over the platform codec. Output never holds line breaks, so it can
 * go into a URL; URL_SAFE selects the "-_" alphabet.
 */
public final class Base64Decoder {

	public static final int URL_SAFE = Base64.URL_SAFE;

	public static byte[] decode(String text) throws CommonException {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new CommonException("bad base64: " + e.getMessage());
		}
	}

	public static String encode(byte[] data) {
		return encode(data, true);
	}

	/**
	 * @param padding Whether the output ends with '=' padding.
	 */
	public static String encode(byte[] data, boolean padding) {
		return encode(data, 0, data.length, 0, padding);
	}

	public static String encode(byte[] data, int offset, int length, int flags, boolean padding) {
		return Base64.encodeToString(data, offset, length,
				flags | Base64.NO_WRAP | (padding ? 0 : Base64.NO_PADDING));
	}
}
