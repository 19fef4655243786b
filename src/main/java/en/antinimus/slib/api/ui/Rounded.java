/*
 * Draws filled, outlined and soft-edged rounded rectangles for GUI code. When a shader has been
 * given through setShader, drawWithSdfShader passes the rectangle, radius, feather and outline
 * settings as uniforms and emits one padded quad whose UVs run 0..1 across the rectangle itself.
 * Without a shader, drawFallback emits plain square-cornered quads instead. The shader reference
 * and its failure flag are static state shared by every caller, so setShader must run before
 * rounded corners can appear. Each public draw method rejects non-positive sizes and clamps the
 * radius to half the shorter side before choosing a path.
 */
package en.antinimus.slib.api.ui;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import en.antinimus.slib.api.render.RenderStateSnapshot;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class Rounded {
    public static final int DEFAULT_FEATHER_PIXELS = 1;

    public static final ResourceLocation SHADER_LOCATION =
        ResourceLocation.fromNamespaceAndPath("slib", "rounded");

    /**
     * Shared by all draw calls: drawWithSdfShader hands this instance to RenderSystem, and the
     * bindUniform helpers read it.
     */
    private static ShaderInstance shader;
    private static boolean shaderRegistrationFailed = false;

    private Rounded() {}

    /**
     * Passing null clears the shader and sets the failure flag. Every later draw then goes to the
     * square-cornered fallback until a non-null instance is set.
     */
    public static void setShader(ShaderInstance instance) {
        shader = instance;
        shaderRegistrationFailed = (instance == null);
    }

    public static boolean hasShader() {
        return shader != null;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    // ints are positive-right / positive-down on screen (Y grows downward).
    public static void draw(PoseStack stack,
                            int x, int y,
                            int w, int h,
                            int radius,
                            int argb) {
        // A zero or negative width or height draws nothing.
        if (w <= 0 || h <= 0) return;
        // The radius is clamped to [0, min(w, h) / 2]. For example, w=40, h=20, radius=15 gives
        // 10, and radius=-3 gives 0.
        int safeRadius = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (hasShader() && !shaderRegistrationFailed) {
            drawWithSdfShader(stack, x, y, w, h, safeRadius, DEFAULT_FEATHER_PIXELS,
                0.0f, 0.0f, argb, /* outline= */ false);
        } else {
            // The fallback ignores the radius, so the corners come out square.
            drawFallback(stack, x, y, w, h, argb);
        }
    }

    public static void drawOutline(PoseStack stack,
                                   int x, int y,
                                   int w, int h,
                                   int radius,
                                   int thickness,
                                   int argb) {
        // Thickness must also be positive. The thickness and an outline flag of 1.0 are forwarded
        // so the shader draws a ring instead of a fill.
        if (thickness <= 0 || w <= 0 || h <= 0) return;
        int safeRadius = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (hasShader() && !shaderRegistrationFailed) {
            drawWithSdfShader(stack, x, y, w, h, safeRadius, DEFAULT_FEATHER_PIXELS,
                thickness, 1.0f, argb, /* outline= */ true);
        } else {
            // Without the shader the outline becomes four straight bars with square corners.
            drawOutlineFallback(stack, x, y, w, h, thickness, argb);
        }
    }

    public static void drawSoft(PoseStack stack,
                                int x, int y,
                                int w, int h,
                                int radius,
                                int feathering,
                                int argb) {
        // Negative feathering is raised to 0. The fallback path ignores both feathering and
        // radius.
        if (w <= 0 || h <= 0) return;
        int safeRadius = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (hasShader() && !shaderRegistrationFailed) {
            drawWithSdfShader(stack, x, y, w, h, safeRadius, Math.max(0, feathering),
                0.0f, 0.0f, argb, /* outline= */ false);
        } else {
            drawFallback(stack, x, y, w, h, argb);
        }
    }

    /**
     * Applies the same clamp the draw methods use, exposed for layout code; for example, 30x11
     * gives 5.
     */
    public static int maxRadius(int width, int height) {
        return Math.max(0, Math.min(width, height) / 2);
    }

    /**
     * Draws the rectangle through the SDF shader. The rectangle, radius and
     * outline are passed as uniforms; the quad itself is padded beyond the
     * rectangle so the anti-aliased edge is not cut off.
     */
    private static void drawWithSdfShader(PoseStack stack,
                                          int x, int y,
                                          int w, int h,
                                          int radius,
                                          int featherPixels,
                                          float outlineThicknessGui,
                                          float isOutlineFlag,
                                          int argb,
                                          boolean outline) {
        // Channels are unpacked from 0xAARRGGBB into 0..1 floats. For example, 0x80FF0000 gives
        // a≈0.502, r=1, g=0, b=0.
        float a = ((argb >>> 24) & 0xFF) / 255.0f;
        float r = ((argb >>> 16) & 0xFF) / 255.0f;
        float g = ((argb >>> 8)  & 0xFF) / 255.0f;
        float b = (argb          & 0xFF) / 255.0f;

        // The scale is kept at least 0.001 because the edge and padding widths below divide by it.
        float pixelScale = Math.max(0.001f, Metrics.pixelScaleF());
        float fx = Metrics.snap(x);
        float fy = Metrics.snap(y);
        float fx2 = Metrics.snap(x + w);
        float fy2 = Metrics.snap(y + h);
        // Sizes are held to at least half a unit so the UV divisions by fw and fh below never
        // divide by zero.
        float fw = Math.max(0.5f, fx2 - fx);
        float fh = Math.max(0.5f, fy2 - fy);
        float fr = Math.max(0.0f, Metrics.snap(radius));
        float outlineGui = Math.max(0.0f, outlineThicknessGui);
        // Expand the quad so its geometry fully covers the anti-aliased edge.
        float edge = (Math.max(0, featherPixels) + 1) / pixelScale;
        // halfT is half the outline width, but never less than the edge width. For a fill with
        // feather 1 at pixelScale 2: edge = (1+1)/2 = 1.0 and pad = 1.0 + 0.5 = 1.5. An outline of
        // thickness 4 gives halfT = 2 and pad = 2 + 1 + 0.5 = 3.5.
        float halfT = Math.max(outlineGui * 0.5f, edge);
        float pad = outline
            ? (halfT + edge + 1.0f / pixelScale)
            : (edge + 1.0f / pixelScale);

        // All state changes happen inside the snapshot's try-with-resources block, which closes
        // the snapshot when the block exits, including on an exception.
        try (RenderStateSnapshot ignored = RenderStateSnapshot.capture()) {
            // The shader color is reset to opaque white so the vertex color alone sets the tint.
            // Blending is on for the translucent edge, and culling and depth testing are off so
            // the quad is never dropped by winding or depth.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.setShader(() -> shader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.disableDepthTest();

            // Uniform names must match the shader program's declarations; the bind helpers skip a
            // missing one silently. Feather is passed as the integer pixel count widened to float.
            bindUniform2("RectPos", fx, fy);
            bindUniform2("RectSize", fw, fh);
            bindUniform1("Radius", fr);
            bindUniform1("Feather", Math.max(0, featherPixels));
            bindUniform1("PixelScale", pixelScale);
            bindUniform1("OutlineThickness", outlineGui);
            bindUniform1("IsOutline", isOutlineFlag);

            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder builder = tess.m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

            Matrix4f m = stack.m_85850_().m_252922_();

            // UVs are scaled so that 0..1 spans exactly the rectangle and the padding maps outside
            // it. For example, fw=100 and pad=1.5 give u0=-0.015 and u1=1.015.
            float u0 = -pad / fw;
            float v0 = -pad / fh;
            float u1 = 1.0f + pad / fw;
            float v1 = 1.0f + pad / fh;

            addQuad(builder, m,
                fx - pad, fy - pad,
                fx + fw + pad, fy + fh + pad,
                r, g, b, a,
                u0, v0, u1, v1);

            BufferUploader.m_231202_(builder.m_231175_());
        }
    }

    /**
     * Does nothing when there is no shader or the program lacks a uniform of that name, so a
     * missing uniform never throws here.
     */
    private static void bindUniform2(String name, float a, float b) {
        if (shader == null) return;
        Uniform u = shader.m_173348_(name);
        if (u != null) u.m_7971_(a, b);
    }

    private static void bindUniform1(String name, float v) {
        if (shader == null) return;
        Uniform u = shader.m_173348_(name);
        if (u != null) u.m_5985_(v);
    }

    /**
     * Emits the corners in the order bottom-left, bottom-right, top-right, top-left on screen; y1
     * is the lower edge because Y grows downward. Each vertex gets the pose matrix, the same color
     * and its own UV corner.
     */
    private static void addQuad(BufferBuilder builder, Matrix4f m,
                                float x0, float y0, float x1, float y1,
                                float r, float g, float b, float a,
                                float u0, float v0, float u1, float v1) {
        builder.m_252986_(m, x0, y1, 0.0f).m_85950_(r, g, b, a).m_7421_(u0, v1).m_5752_();
        builder.m_252986_(m, x1, y1, 0.0f).m_85950_(r, g, b, a).m_7421_(u1, v1).m_5752_();
        builder.m_252986_(m, x1, y0, 0.0f).m_85950_(r, g, b, a).m_7421_(u1, v0).m_5752_();
        builder.m_252986_(m, x0, y0, 0.0f).m_85950_(r, g, b, a).m_7421_(u0, v0).m_5752_();
    }

    private static void drawFallback(PoseStack stack,
                                     int x, int y,
                                     int w, int h,
                                     int argb) {
        float a = ((argb >>> 24) & 0xFF) / 255.0f;
        float r = ((argb >>> 16) & 0xFF) / 255.0f;
        float g = ((argb >>> 8)  & 0xFF) / 255.0f;
        float b = (argb          & 0xFF) / 255.0f;

        // State handling matches the shader path, but this path uses a shader supplier from
        // GameRenderer and its vertices carry no UVs. Culling is left as it was.
        try (RenderStateSnapshot ignored = RenderStateSnapshot.capture()) {
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();

            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder builder = tess.m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            Matrix4f m = stack.m_85850_().m_252922_();

            // Both corners go through Metrics.snap, as in the shader path, so the square fallback
            // lines up with the rounded version.
            float fx = Metrics.snap(x);
            float fy = Metrics.snap(y);
            float fxw = Metrics.snap(x + w);
            float fyh = Metrics.snap(y + h);
            builder.m_252986_(m, fx,  fyh, 0.0f).m_85950_(r, g, b, a).m_5752_();
            builder.m_252986_(m, fxw, fyh, 0.0f).m_85950_(r, g, b, a).m_5752_();
            builder.m_252986_(m, fxw, fy, 0.0f).m_85950_(r, g, b, a).m_5752_();
            builder.m_252986_(m, fx,  fy, 0.0f).m_85950_(r, g, b, a).m_5752_();

            BufferUploader.m_231202_(builder.m_231175_());
        }
    }

    private static void drawOutlineFallback(PoseStack stack,
                                            int x, int y,
                                            int w, int h,
                                            int thickness,
                                            int argb) {
        // Draws four bars: full-width top and bottom, then sides filling the gap between them. For
        // x=0, y=0, w=20, h=10, t=2 the bars are (0,0,20,2), (0,8,20,2), (0,2,2,6) and (18,2,2,6).
        // When h < 2t the sides get height 0.
        int t = Math.max(1, thickness);
        drawFallback(stack, x, y, w, t, argb);
        drawFallback(stack, x, y + h - t, w, t, argb);
        drawFallback(stack, x, y + t, t, Math.max(0, h - t * 2), argb);
        drawFallback(stack, x + w - t, y + t, t, Math.max(0, h - t * 2), argb);
    }
}
