// Stand-in for Minecraft 1.20.1 (not the game's code): takes a vertex one element at a time.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {

    /** vertex, transformed by the matrix. */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    /** color. */
    VertexConsumer m_85950_(float r, float g, float b, float a);

    /** uv. */
    VertexConsumer m_7421_(float u, float v);

    /** endVertex. */
    void m_5752_();
}
