// Stand-in for Minecraft 1.20.1 (not the game's code): instead of drawing, records each buffer
// with the render state it would be drawn under.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.renderer.ShaderInstance;

public final class BufferUploader {

    private static final List<Draw> DRAWS = new CopyOnWriteArrayList<>();

    private BufferUploader() {}

    /** drawWithShader. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            throw new IllegalStateException("No shader set for the draw");
        }
        DRAWS.add(new Draw(shader, buffer.format(), buffer.vertices(), RenderSystem.getShaderColor().clone(),
                RenderSystem.isBlendEnabled(), RenderSystem.getScissor()));
    }

    /** Stand-in only: the draws recorded so far, oldest first. */
    public static List<Draw> draws() {
        return DRAWS;
    }

    public record Draw(ShaderInstance shader, VertexFormat format, List<BufferBuilder.Vertex> vertices,
                       float[] shaderColor, boolean blend, int[] scissor) {}
}
