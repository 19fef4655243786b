/*
 * Draws full-screen darkening overlays as flat quads. renderDimOverlay lays one black translucent
 * rectangle, and renderBlurFake stacks several fainter ones to reach a target darkness. The class
 * also tracks closeable resources given to trackResource and closes them on releaseAllocated or
 * resetState. After release, it closes new resources at once instead of keeping them. The tracking
 * methods synchronize on the class.
 */
package en.antinimus.slib.api.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import en.antinimus.slib.api.render.RenderStateSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

public final class BlurBackground {

    private BlurBackground() {}

    public static final int DEFAULT_DIM_ALPHA = 0x60;

    public static final int DEFAULT_MAX_CACHED_PASSES = 6;

    private static final List<AutoCloseable> ALLOCATED = new ArrayList<>();

    private static volatile boolean disposed = false;

    public static void renderDimOverlay(GuiGraphics gfx, int screenWidth, int screenHeight, int alpha) {
        if (gfx == null || screenWidth <= 0 || screenHeight <= 0) return;
        int a = Math.max(0, Math.min(255, alpha));
        // Only the alpha channel is set, so the tint is black; alpha is already clamped to 0..255.
        int argb = (a << 24);
        renderTint(gfx, 0, 0, screenWidth, screenHeight, argb);
    }

    public static void renderDimOverlay(GuiGraphics gfx, int screenWidth, int screenHeight) {
        renderDimOverlay(gfx, screenWidth, screenHeight, DEFAULT_DIM_ALPHA);
    }

    public static void renderBlurFake(GuiGraphics gfx, int screenWidth, int screenHeight) {
        renderBlurFake(gfx, screenWidth, screenHeight, DEFAULT_MAX_CACHED_PASSES, DEFAULT_DIM_ALPHA);
    }

    public static void renderBlurFake(GuiGraphics gfx, int screenWidth, int screenHeight,
                                      int passes, int alpha) {
        if (gfx == null || screenWidth <= 0 || screenHeight <= 0) return;
        int safePasses = Math.max(1, Math.min(DEFAULT_MAX_CACHED_PASSES, passes));
        // Alpha is capped at 180 here, below the 255 that renderDimOverlay allows, and passes are
        // kept within 1..6.
        int safeAlpha = Math.max(0, Math.min(180, alpha));
        // per-pass alpha chosen so the stacked passes add up to the requested alpha
        int passAlpha = (int) Math.round(255.0D * (1.0D - Math.pow(1.0D - (safeAlpha / 255.0D), 1.0D / safePasses)));
        // Example: alpha 96 over 6 passes gives passAlpha 19, and six layers of 19 cover 1 -
        // (236/255)^6 of the screen, about 95 of 255.
        for (int pass = 0; pass < safePasses; pass++) {
            renderDimOverlay(gfx, screenWidth, screenHeight, passAlpha);
        }
    }

    public static synchronized void releaseAllocated() {
        disposed = true;
        closeAllocatedQuietly();
    }

    public static synchronized boolean isDisposed() {
        return disposed;
    }

    /**
     * Closes and forgets tracked resources but, unlike releaseAllocated, turns tracking back on.
     */
    public static synchronized void resetState() {
        closeAllocatedQuietly();
        disposed = false;
    }

    static synchronized void trackResource(AutoCloseable resource) {
        if (resource == null) return;
        // After disposal nothing is retained: the resource is closed at once, and any error is
        // ignored.
        if (disposed) {
            try { resource.close(); } catch (Throwable ignored) {}
            return;
        }
        ALLOCATED.add(resource);
    }

    private static void closeAllocatedQuietly() {
        for (AutoCloseable resource : ALLOCATED) {
            try { resource.close(); } catch (Throwable ignored) {}
        }
        ALLOCATED.clear();
    }

    /**
     * Splits the packed ARGB int into 0..1 floats; for example, 0x60000000 gives alpha about 0.376
     * with black RGB.
     */
    private static void renderTint(GuiGraphics gfx, int x, int y, int w, int h, int argb) {
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float r = ((argb >>> 16) & 0xFF) / 255f;
        float g = ((argb >>> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;

        PoseStack stack = gfx.m_280168_();
        stack.m_85836_();
        // The snapshot is closed when this block exits, and the finally call paired with the one
        // before the block runs even if drawing throws.
        try (RenderStateSnapshot ignored = RenderStateSnapshot.capture()) {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Culling is off, so the quad shows whatever its vertex winding.
            RenderSystem.disableCull();

            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder builder = tess.m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            Matrix4f m = stack.m_85850_().m_252922_();
            float x0 = x, y0 = y, x1 = x + w, y1 = y + h;
            // Corners go bottom-left, bottom-right, top-right, top-left, forming one quad in the
            // QUADS mode begun above.
            builder.m_252986_(m, x0, y1, 0).m_85950_(r, g, b, a).m_5752_();
            builder.m_252986_(m, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
            builder.m_252986_(m, x1, y0, 0).m_85950_(r, g, b, a).m_5752_();
            builder.m_252986_(m, x0, y0, 0).m_85950_(r, g, b, a).m_5752_();
            BufferUploader.m_231202_(builder.m_231175_());
        } finally {
            stack.m_85849_();
        }
    }
}
