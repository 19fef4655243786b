/*
 * Static helpers that turn NaN, infinities and out-of-range numbers into a caller fallback or a
 * bound. The float and double overloads follow the same rules, while the int helpers check only
 * sign or range.
 */
package en.antinimus.slib.api.security;

public final class NumberSanitizer {

	public static final float DEFAULT_MIN_POSITIVE = 1e-4F;

	public static final float DEFAULT_MAX_FINITE = 1e9F;

	public static final double DEFAULT_MAX_FINITE_D = 1e9D;

	public static final int DEFAULT_MAX_INT = 1_000_000_000;

	public static final int DEFAULT_MIN_INT = -1_000_000_000;

	private NumberSanitizer() {}

	public static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	public static boolean isFinite(float value) {
		return !Float.isNaN(value) && !Float.isInfinite(value);
	}

	public static boolean isFinitePair(double x, double y) {
		return isFinite(x) && isFinite(y);
	}

	public static boolean isFiniteTriple(double x, double y, double z) {
		return isFinite(x) && isFinite(y) && isFinite(z);
	}

	public static boolean isFiniteQuad(double x, double y, double z, double w) {
		return isFinite(x) && isFinite(y) && isFinite(z) && isFinite(w);
	}

	public static float positiveOrDefault(float value, float fallback) {
		// NaN, both infinities, zero and negatives all yield fallback; -0F also compares <= 0, so
		// it yields fallback.
		return !isFinite(value) || value <= 0F ? fallback : value;
	}

	public static double positiveOrDefault(double value, double fallback) {
		return !isFinite(value) || value <= 0D ? fallback : value;
	}

	public static int positiveIntOrDefault(int value, int fallback) {
		return value > 0 ? value : fallback;
	}

	public static int nonNegativeIntOrDefault(int value, int fallback) {
		return value < 0 ? fallback : value;
	}

	public static float clampFinite(float value, float min, float max) {
		// Any non-finite value maps to min, including +Infinity, e.g. clampFinite(NaN, 0, 10) and
		// clampFinite(+Inf, 0, 10) both return 0.
		if (!isFinite(value)) return min;
		if (value < min) return min;
		return Math.min(value, max);
	}

	public static double clampFinite(double value, double min, double max) {
		if (!isFinite(value)) return min;
		if (value < min) return min;
		return Math.min(value, max);
	}

	public static int clampInt(int value, int min, int max) {
		if (value < min) return min;
		return Math.min(value, max);
	}

	public static float radiusSafe(float radius) {
		return positiveOrDefault(radius, DEFAULT_MIN_POSITIVE);
	}

	public static float normalizeAngleDeg(float angle) {
		if (!isFinite(angle)) return 0F;
		// Java's % keeps the sign of the dividend, so negatives need the +360 step, e.g. -30 gives
		// -30 then 330, and 725 gives 5.
		float result = angle % 360F;
		if (result < 0F) result += 360F;
		return result;
	}

	public static float normalizeAngleRad(float angle) {
		if (!isFinite(angle)) return 0F;
		float twoPi = (float) (Math.PI * 2D);
		float result = angle % twoPi;
		// Same folding as the degree version, into the range from 0 up to two pi.
		if (result < 0F) result += twoPi;
		return result;
	}

	public static long safeLong(long value, long fallback) {
		// Both extremes of the long range are replaced by fallback; every other value passes
		// through.
		if (value == Long.MIN_VALUE || value == Long.MAX_VALUE) return fallback;
		return value;
	}
}
