// Stand-in for Minecraft 1.20.1 (not the game's code): answers glGetInteger for the state names
// Slib reads, from the state the stand-in RenderSystem keeps; no GL calls are made.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

public final class GlStateManager {

    private GlStateManager() {}

    public static int _getInteger(int name) {
        int[] blendFunc = RenderSystem.getBlendFunc();
        return switch (name) {
            case 0x0BE2 -> RenderSystem.isBlendEnabled() ? 1 : 0;      // GL_BLEND
            case 0x80C9 -> blendFunc[0];                               // GL_BLEND_SRC_RGB
            case 0x80C8 -> blendFunc[1];                               // GL_BLEND_DST_RGB
            case 0x80CB -> blendFunc[2];                               // GL_BLEND_SRC_ALPHA
            case 0x80CA -> blendFunc[3];                               // GL_BLEND_DST_ALPHA
            case 0x0B44 -> RenderSystem.isCullEnabled() ? 1 : 0;       // GL_CULL_FACE
            case 0x0B71 -> RenderSystem.isDepthTestEnabled() ? 1 : 0;  // GL_DEPTH_TEST
            default -> throw new IllegalArgumentException(
                    "The stand-in keeps no GL state 0x" + Integer.toHexString(name));
        };
    }
}
