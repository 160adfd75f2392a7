package fr.torralio.android.common;

import java.util.List;
import java.util.ListIterator;

public final class ObjectUtils {

	/**
	 * Null-tolerant equality; two nulls are equal.
	 */
	public static boolean equal(Object o1, Object o2) {
		return (o1 == null) ? o2 == null : o1.equals(o2);
	}

	/**
	 * <p>
	 * Compares two lists as per the semantics of {@link java.util.List#equals(Object)}, placing the logic into a single
	 * place for reuse.
	 * </p>
	 * <p>
	 * This method checks, in order:
	 * </p>
	 * <ol>
	 * <li>That the lists are the same object, or both {@code null}.</li>
	 * <li>That every element in {@code a} is equal to the element at the same index in {@code b}.
	 * <li>That the lists are the same size.</li>
	 * </ol>
	 *
	 * @param a
	 *            the first list
	 * @param b
	 *            the second list
	 * @return {@code true} if the lists are equal, in order, otherwise {@code false}
	 */
	public static boolean listsEqual(final List a, final List b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		ListIterator itA = a.listIterator();
		ListIterator itB = b.listIterator();
		// Walks both lists in step and stops at the first differing pair.
		while (itA.hasNext() && itB.hasNext()) {
			if (!equal(itA.next(), itB.next())) {
				return false;
			}
		}
		// Equal only if both iterators ran out together. Example: [1, 2] against [1, 2, 3] is
		// false.
		return !(itA.hasNext() || itB.hasNext());
	}
}
