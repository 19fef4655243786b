/*
 * Aligns logical GUI coordinates to physical pixels, using the window's scale factor read again on
 * every call.
 */
package en.antinimus.slib.api.ui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

public final class Metrics {
    private Metrics() {
    }

    public static int pixelScale() {
        return Math.max(1, Math.round(pixelScaleF()));
    }

    public static float pixelScaleF() {
        final Window w = Minecraft.m_91087_().m_91268_();
        if (w == null) return 1f;
        final double s = w.m_85449_();
        // A missing window or a non-positive factor falls back to 1, so snap then just rounds.
        if (s <= 0) return 1f;
        return (float) s;
    }

    public static float snap(final float v) {
        final float s = pixelScaleF();
        if (s <= 1f) return Math.round(v);
        // At scale 2, the value 3.3 becomes round(6.6) / 2 = 3.5, the nearest physical pixel.
        return Math.round(v * s) / s;
    }

    public static int snapToPixel(final float v) {
        return Math.round(snap(v));
    }

    public static Rect snapRect(final float x, final float y,
                                final float w, final float h) {
        final float x1 = snap(x);
        final float y1 = snap(y);
        // Both edges are snapped and the size is taken from them, so rectangles that share an edge
        // still share it after snapping.
        final float x2 = snap(x + w);
        final float y2 = snap(y + h);
        return new Rect(x1, y1, x2 - x1, y2 - y1);
    }

    public record Rect(float x, float y, float w, float h) {
    }
}
