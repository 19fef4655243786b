// Stand-in for Minecraft 1.20.1 (not the game's code): rotations about the unit axes, over JOML.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {

    /** XP. */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    /** YP. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** ZP. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    /** rotationDegrees. */
    default Quaternionf m_252977_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
