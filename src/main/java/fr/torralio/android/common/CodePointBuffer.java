/*
 * Writes a code point as one or two chars into a shared static array.
 */
package fr.torralio.android.common;

public final class CodePointBuffer {

	private static final char[] buffer = new char[2];

	public static int codePointToChars(int unicode) {
		return Character.toChars(unicode, buffer, 0);
	}

	public static char[] getBuffer() {
		return buffer;
	}
}
