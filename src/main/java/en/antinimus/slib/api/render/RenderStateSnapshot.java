package en.antinimus.slib.api.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Captures the render state that Slib's draw helpers change, and puts it back on close, so a
 * try-with-resources block leaves the state as it found it even when drawing throws.
 */
public final class RenderStateSnapshot implements AutoCloseable {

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
        this.blend = RenderSystem.isBlendEnabled();
        this.blendFunc = RenderSystem.getBlendFunc();
        this.cull = RenderSystem.isCullEnabled();
        this.depthTest = RenderSystem.isDepthTestEnabled();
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
