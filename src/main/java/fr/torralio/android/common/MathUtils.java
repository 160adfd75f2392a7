package fr.torralio.android.common;

public class MathUtils {

	// 48-bit linear congruential generator state
	private static long randomSeed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & ((1L << 48) - 1);

	/**
	 * @param spread
	 * @return A pseudo-random value between 0, included, and spread, excluded
	 */
	public static int nextRandomBelow(int spread) {
		// A spread of 0 also passes this test and returns 0. Powers of two take the top bits of 31
		// by multiply and shift; for example, spread 8 uses the top 3 bits.
		if ((-spread & spread) == spread) // i.e., spread is a power of 2
		{
			return (int) ((spread * (long) nextRandomBits(31)) >> 31);
		}
		int bits, val;
		do {
			bits = nextRandomBits(31);
			val = bits % spread;
		}
		while (bits - val + (spread - 1) < 0);
		return val;
	}

	public static int nextRandomBits(final int bits) {
		randomSeed = ((randomSeed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1));
		// Returns that many top bits of the 48-bit state; 32 bits covers the whole int range,
		// negatives included.
		return (int) (randomSeed >>> (48 - bits));
	}

	/**
	 * @param min
	 * @param max
	 * @return A random value between min, included, and max, included
	 */
	public static int nextRandomInRange(int min, int max) {
		// Requires max >= min. Example: 1 to 6 gives nextRandomBelow(6) + 1.
		return nextRandomBelow(max - min + 1) + min;
	}

	public static int roundToInt(float f) {
		// For positive inputs, 2.5 gives 3 and 2.4 gives 2.
		return floorFloat(f + 0.5f);
	}

	public static int roundHalfUp(float value) {
		return floorFloat(value + 0.5f);
	}

	public static int nextRandomInt() {
		return nextRandomBits(32);
	}

	/**
	 * NaN clamps to max, because maxFloat and minFloat return their second argument when the
	 * comparison fails.
	 */
	public static float clampFloat(float value, float min, float max) {
		return maxFloat(min, minFloat(value, max));
	}

	public static int clampInt(int value, int min, int max) {
		return maxInt(min, minInt(value, max));
	}

	public static int safeDivide(final int numerator, final int denominator) {
		// Division by zero gives 0 instead of throwing.
		return (denominator == 0) ? 0 : (numerator / denominator);
	}

	public static float absFloat(float value) {
		return (value > 0.0) ? value : -value;
	}

	public static float maxFloat(float value, float max) {
		return !(value > max) ? max : value;
	}

	public static float minFloat(float value, float min) {
		return !(value < min) ? min : value;
	}

	public static int maxInt(int value, int max) {
		return (value <= max) ? max : value;
	}

	public static int floorFloat(float value) {
		int truncated = (int) value;
		return (value >= truncated) ? (truncated) : (truncated - 1);
	}

	public static int minInt(int value, int min) {
		return (value >= min) ? min : value;
	}

}
