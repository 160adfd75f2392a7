package fr.torralio.android.common;

import java.lang.reflect.Array;
import java.util.regex.Pattern;

/**
 * Static array helpers. A null array counts as size 0 and yields "not found" rather than an
 * exception.
 */
public final class ArrayUtils {

	/**
	 * The index value when an element is not found in a list or array: {@code INDEX_NOT_FOUND = -1}.
	 * This value is returned by methods in this class and can also be used in comparisons with values returned by
	 * various method from {@link java.util.List}.
	 */
	public static final int INDEX_NOT_FOUND = -1;

	private static final Pattern DELIM_PATTERN = Pattern.compile(";");

	/**
	 * Swaps the two specified elements in the specified int array.
	 * 
	 * @param array
	 * @param i
	 * @param j
	 */
	public static void swap(int[] array, int i, int j) {
		// Both indices must be in range; i == j leaves the array unchanged.
		final int temp = array[i];
		array[i] = array[j];
		array[j] = temp;
	}

	/**
	 * Finds the index of the given object in the array.
	 *
	 * <p>This method returns {@link #INDEX_NOT_FOUND} ({@code -1}) for a {@code null} input array.</p>
	 *
	 * @param array  the array to search through for the object, may be {@code null}
	 * @param objectToFind  the object to find, may be {@code null}
	 * @return the index of the object within the array, {@link #INDEX_NOT_FOUND} ({@code -1}) if not found or {@code null} array input
	 */
	public static int indexOf(final Object[] array, final Object objectToFind) {
		return indexOf(array, objectToFind, 0);
	}

	/**
	 * Swaps the two specified elements in the specified array.
	 * 
	 * @param array
	 * @param i
	 * @param j
	 */
	public static <T> void swap(T[] array, int i, int j) {
		final T temp = array[i];
		array[i] = array[j];
		array[j] = temp;
	}

	/**
	 * <p>Shallow clones an int array returning a typecast result and handling {@code null}.</p>
	 *
	 * This method returns {@code null} for a {@code null} input array.
	 *
	 * @param array  the array to shallow clone, may be {@code null}
	 * @return the cloned array, {@code null} if {@code null} input
	 */
	public static int[] cloneArray(final int[] array) {
		if (array == null) {
			return null;
		}
		// The copy is shallow; a null array is returned as null.
		return array.clone();
	}
	/**
	 * <p>Gets the size of an array in a null-safe manner.
	 * If the array is {@code null}, {@code 0} is return.
	 *
	 * @param array the array to retrieve the size from, may be null
	 * @return the length of the array, or {@code 0} if the array is {@code null}
	 */
	public static int sizeOf(final Object array) {
		if (array == null) {
			return 0;
		}
		// Works for any array type, primitive arrays included; a non-array object throws
		// IllegalArgumentException.
		return Array.getLength(array);
	}

	/**
	 * <p>Finds the index of the given object in the array starting at the given index.</p>
	 *
	 * <p>This method returns {@link #INDEX_NOT_FOUND} ({@code -1}) for a {@code null} input array.</p>
	 *
	 * <p>A negative startIndex is treated as zero. A startIndex larger than the array
	 * length will return {@link #INDEX_NOT_FOUND} ({@code -1}).</p>
	 *
	 * @param array  the array to search through for the object, may be {@code null}
	 * @param objectToFind  the object to find, may be {@code null}
	 * @param startIndex  the index to start searching at
	 * @return the index of the object within the array starting at the index,
	 *  {@link #INDEX_NOT_FOUND} ({@code -1}) if not found or {@code null} array input
	 */
	public static int indexOf(final Object[] array, final Object objectToFind, int startIndex) {
		if (array == null) {
			return INDEX_NOT_FOUND;
		}
		// A negative start is treated as 0; a start at or past the length skips the loops and
		// returns -1.
		if (startIndex < 0) {
			startIndex = 0;
		}
		// A null target is matched by identity, because equals cannot be called on null. Otherwise
		// the target's equals decides, and array elements may themselves be null.
		if (objectToFind == null) {
			for (int i = startIndex; i < array.length; i++) {
				if (array[i] == null) {
					return i;
				}
			}
		}
		else {
			for (int i = startIndex; i < array.length; i++) {
				if (objectToFind.equals(array[i])) {
					return i;
				}
			}
		}
		return INDEX_NOT_FOUND;
	}

	/**
	 * <p>Checks if the object is in the given array.</p>
	 *
	 * <p>The method returns {@code false} if a {@code null} array is passed in.</p>
	 *
	 * @param array  the array to search through
	 * @param objectToFind  the object to find
	 * @return {@code true} if the array contains the object
	 */
	public static boolean contains(final Object[] array, final Object objectToFind) {
		return indexOf(array, objectToFind) != INDEX_NOT_FOUND;
	}
}
