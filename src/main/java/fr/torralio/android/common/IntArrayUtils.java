/*
 * Gives an int array's size in bytes; null counts as zero.
 */
package fr.torralio.android.common;

public final class IntArrayUtils {

	public static int byteSize(final int[] values) {
		return (values == null) ? 0 : values.length * 4;
	}

}
