package fr.torralio.android.common;

import java.util.Collections;
import java.util.List;

// Fisher-Yates style shuffles; the weighted variant tends to move heavier elements to the front.
public class WeightedShuffler {

	/**
	 * Each position i, from 1 upward, is swapped with a randomly chosen earlier or equal position.
	 */
	public static <T> void shuffle(final T[] elements)
	{
		for (int i = 1; i < elements.length; i++) {
			int pick = MathUtils.nextRandomInRange(0, i); // Pick a random index up to the current position
			ArrayUtils.swap(elements, pick, i);
		}
	}

	public static void shuffleWeighted(final List<?> elements, final int []weights)
	{
		int []sourceWeights = ArrayUtils.cloneArray(weights);

		// weights must hold at least elements.size() entries. Only the first count entries are
		// used.
		final int count = elements.size();
		int total = 0;

		for (int i = 0; i < count; i++) {
			total += sourceWeights[i];
		}

		for (int i = 0; i < count; i++) {
			int pick = pickWeightedIndex(sourceWeights, i, count - 1, total);
			// total stays equal to the sum of the weights in positions i..count-1.
			// pickWeightedIndex checks this.
			total -= sourceWeights[pick];
			Collections.swap(elements, pick, i);
			// Weights are swapped together with the elements, so each weight stays with its
			// element.
			ArrayUtils.swap(sourceWeights, pick, i);
		}
	}

	private static int pickWeightedIndex(final int[] weights, int start, final int end, final int total)
	{
		int inTotal = 0;
		for (int i = start; i <= end; i++) {
			inTotal += weights[i];
		}

		if (inTotal != total) throw new RuntimeException();

		int pick = MathUtils.nextRandomBelow(total);
		int sum = 0;

		for (int i = start; i < end; i++) {
			sum += weights[i];
			// Returns the first index whose running sum exceeds pick. Example: weights 3,1 and
			// pick 2 give index start.
			if (pick < sum) return i;
		}

		return end;
	}
}
