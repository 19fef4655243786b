/*
 * Checks the mod's number-cleaning helpers after a dedicated-server mod load with no server
 * started. Each assertion feeds one edge value, such as NaN, an infinity, a value out of range,
 * zero, a negative number or an extreme long, and checks the clamped or fallback result.
 */
package en.antinimus.slib.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class NumberSanitizerTest {

    @BeforeAll
    static void loadMod() throws Exception {
        new Launcher(Dist.DEDICATED_SERVER).loadMod();
    }

    @Test
    void aConsumerCleansTheNumbersOfAPacket() {
        assertFalse(NumberSanitizer.isFiniteTriple(1, Double.NaN, 3));
        assertEquals(10.0, NumberSanitizer.clampFinite(15.0, 0.0, 10.0));
        // A non-finite input goes to the lower bound, not the nearer one: positive infinity in 0
        // to 10 gives 0.0.
        assertEquals(0.0, NumberSanitizer.clampFinite(Double.POSITIVE_INFINITY, 0.0, 10.0));
        assertEquals(1f, NumberSanitizer.positiveOrDefault(-2f, 1f));
        // Zero is not a usable radius, so radiusSafe substitutes DEFAULT_MIN_POSITIVE.
        assertEquals(NumberSanitizer.DEFAULT_MIN_POSITIVE, NumberSanitizer.radiusSafe(0f));
        // -90 + 360 gives 270, keeping angles in 0 up to 360.
        assertEquals(270f, NumberSanitizer.normalizeAngleDeg(-90f));
        assertEquals(9, NumberSanitizer.clampInt(12, 0, 9));
        // Long.MAX_VALUE here, and Long.MIN_VALUE below, fall back to the default, while an
        // ordinary negative like -3 passes.
        assertEquals(0L, NumberSanitizer.safeLong(Long.MAX_VALUE, 0L));
    }

    @Test
    void eachOverloadRefusesNonFiniteAndOutOfRangeValues() {
        assertFalse(NumberSanitizer.isFinite(Float.NEGATIVE_INFINITY));
        assertTrue(NumberSanitizer.isFinitePair(1, 2));
        assertFalse(NumberSanitizer.isFiniteQuad(1, 2, 3, Double.NEGATIVE_INFINITY));
        assertEquals(2.0, NumberSanitizer.positiveOrDefault(Double.NaN, 2.0));
        assertEquals(0.5, NumberSanitizer.positiveOrDefault(0.5, 2.0));
        assertEquals(3, NumberSanitizer.positiveIntOrDefault(0, 3));
        // nonNegativeIntOrDefault accepts 0, while positiveIntOrDefault replaces it.
        assertEquals(0, NumberSanitizer.nonNegativeIntOrDefault(0, 3));
        assertEquals(3, NumberSanitizer.nonNegativeIntOrDefault(-1, 3));
        assertEquals(-1f, NumberSanitizer.clampFinite(Float.NaN, -1f, 1f));
        assertEquals(-1f, NumberSanitizer.clampFinite(-5f, -1f, 1f));
        assertEquals(0.25f, NumberSanitizer.clampFinite(0.25f, -1f, 1f));
        assertEquals(0, NumberSanitizer.clampInt(-4, 0, 9));
        // 725 - 2 × 360 gives 5.
        assertEquals(5f, NumberSanitizer.normalizeAngleDeg(725f));
        assertEquals(0f, NumberSanitizer.normalizeAngleDeg(Float.NaN));
        // -0.5π + 2π gives 1.5π; the tolerance absorbs float rounding.
        assertEquals((float) (1.5 * Math.PI), NumberSanitizer.normalizeAngleRad((float) (-0.5 * Math.PI)), 1e-5f);
        assertEquals(0f, NumberSanitizer.normalizeAngleRad(Float.POSITIVE_INFINITY));
        assertEquals(-3L, NumberSanitizer.safeLong(-3L, 0L));
        assertEquals(0L, NumberSanitizer.safeLong(Long.MIN_VALUE, 0L));
    }
}
