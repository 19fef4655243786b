// Stand-in for Minecraft 1.20.1 (not the game's code): collects vertices until the buffer ends.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {

    private final List<Vertex> vertices = new ArrayList<>();
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private Vector3f position;
    private float[] color = {1f, 1f, 1f, 1f};
    private float u;
    private float v;

    /** begin. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (this.format != null) {
            throw new IllegalStateException("Already building!");
        }
        this.mode = mode;
        this.format = format;
        vertices.clear();
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        position = matrix.transformPosition(x, y, z, new Vector3f());
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float r, float g, float b, float a) {
        color = new float[] {r, g, b, a};
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public void m_5752_() {
        // This stub checks no elements: a vertex whose colour or UV was not set again keeps the
        // last values given, and one with no position throws a NullPointerException, where the
        // game's builder throws on a vertex that is not filled.
        vertices.add(new Vertex(position.x, position.y, position.z, color[0], color[1], color[2], color[3], u, v));
    }

    /** end. */
    public RenderedBuffer m_231175_() {
        if (format == null) {
            throw new IllegalStateException("Not building!");
        }
        RenderedBuffer buffer = new RenderedBuffer(mode, format, List.copyOf(vertices));
        format = null;
        vertices.clear();
        return buffer;
    }

    public record Vertex(float x, float y, float z, float r, float g, float b, float a, float u, float v) {}

    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, List<Vertex> vertices) {}
}
