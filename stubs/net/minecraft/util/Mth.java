// Stand-in for Minecraft 1.20.1 (not the game's code): maths helpers.
package net.minecraft.util;

public final class Mth {

    private Mth() {}

    /** clamp. */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }
}
