package en.antinimus.slib.api.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Captures the render state that Slib's draw helpers change, and puts it back on close, so a
 * try-with-resources block leaves the state as it found it even when drawing throws.
 */
public final class RenderStateSnapshot implements AutoCloseable {

    // glGetInteger names; RenderSystem has no getters for this state.
    private static final int GL_BLEND = 0x0BE2;
    private static final int GL_BLEND_SRC_RGB = 0x80C9;
    private static final int GL_BLEND_DST_RGB = 0x80C8;
    private static final int GL_BLEND_SRC_ALPHA = 0x80CB;
    private static final int GL_BLEND_DST_ALPHA = 0x80CA;
    private static final int GL_CULL_FACE = 0x0B44;
    private static final int GL_DEPTH_TEST = 0x0B71;

    private final float[] shaderColor;
    private final ShaderInstance shader;
    private final boolean blend;
    private final int[] blendFunc;
    private final boolean cull;
    private final boolean depthTest;

    private RenderStateSnapshot() {
        // getShaderColor hands out the live array, so it is copied.
        this.shaderColor = RenderSystem.getShaderColor().clone();
        this.shader = RenderSystem.getShader();
        this.blend = GlStateManager._getInteger(GL_BLEND) != 0;
        this.blendFunc = new int[] {
                GlStateManager._getInteger(GL_BLEND_SRC_RGB), GlStateManager._getInteger(GL_BLEND_DST_RGB),
                GlStateManager._getInteger(GL_BLEND_SRC_ALPHA), GlStateManager._getInteger(GL_BLEND_DST_ALPHA)};
        this.cull = GlStateManager._getInteger(GL_CULL_FACE) != 0;
        this.depthTest = GlStateManager._getInteger(GL_DEPTH_TEST) != 0;
    }

    public static RenderStateSnapshot capture() {
        return new RenderStateSnapshot();
    }

    @Override
    public void close() {
        RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
        RenderSystem.setShader(() -> shader);
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        RenderSystem.blendFuncSeparate(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3]);
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        if (depthTest) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
    }
}
