// Stand-in for Minecraft 1.20.1 (not the game's code): a shader uniform, keeping the values set.
package com.mojang.blaze3d.shaders;

public class Uniform {

    private final float[] values;

    public Uniform(int count) {
        this.values = new float[count];
    }

    /** set. */
    public void m_5985_(float x) {
        values[0] = x;
    }

    /** set. */
    public void m_7971_(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    /** Stand-in only: the values last set. */
    public float[] values() {
        return values.clone();
    }
}
