// Stand-in for Minecraft 1.20.1 (not the game's code): the game's built-in shaders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

public final class GameRenderer {

    private static final ShaderInstance POSITION_COLOR =
            new ShaderInstance("minecraft:position_color", DefaultVertexFormat.f_85815_);

    private GameRenderer() {}

    /** getPositionColorShader. */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }
}
