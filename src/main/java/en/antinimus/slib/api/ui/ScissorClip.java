/*
 * Keeps a nested stack of scissor rectangles in framebuffer pixels and mirrors its top onto
 * RenderSystem's scissor. Each push adds exactly one entry, either clipped to its parent or
 * replaced by a zero-size clip. Each pop re-applies the new top, or turns scissoring off once the
 * stack is empty, so pushes and pops must be paired. The stack and the active flag are static and
 * shared by all callers, and clear drops every entry at once.
 */
package en.antinimus.slib.api.ui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class ScissorClip {
    /**
     * Holds framebuffer coordinates with the origin at the bottom left, as produced by
     * toFramebuffer.
     */
    private record Clip(int x, int y, int w, int h) {
        boolean isEmpty() { return w <= 0 || h <= 0; }
    }

    private static final Deque<Clip> STACK = new ArrayDeque<>();
    private static boolean scissorActive = false;

    private ScissorClip() {}

    /**
     * On-screen (gui) scissor origin is top-left, positive-right / positive-down;
     * it is flipped here into RenderSystem.enableScissor's framebuffer convention
     * (origin bottom-left, positive-up) and intersected with the parent clip.
     * An empty or invalid area installs a degenerate (0,0,0,0) scissor rather
     * than disabling clipping.
     */
    public static void push(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            pushEmpty();
            return;
        }

        Clip converted = toFramebuffer(x, y, w, h);
        if (converted == null || converted.isEmpty()) {
            pushEmpty();
            return;
        }

        // Once any level is empty, every deeper push is empty too, so a parent that was clipped
        // away hides all of its children.
        Clip parent = STACK.peek();
        Clip applied = converted;
        if (parent != null) {
            if (parent.isEmpty()) {
                pushEmpty();
                return;
            }
            applied = intersect(converted, parent);
            if (applied.isEmpty()) {
                pushEmpty();
                return;
            }
        }

        STACK.push(applied);
        apply(applied);
    }

    /**
     * flush(gfx) runs before the scissor changes; a null gfx skips it. pop(gfx) follows the same
     * order.
     */
    public static void push(GuiGraphics gfx, int x, int y, int w, int h) {
        flush(gfx);
        push(x, y, w, h);
    }

    public static void pop() {
        // Popping an empty stack does nothing.
        if (STACK.isEmpty()) return;
        STACK.pop();
        // After the top is removed, the new top is restored: no entry disables scissoring, an
        // empty entry keeps the zero-size scissor, and any other entry is applied again.
        Clip current = STACK.peek();
        if (current == null) {
            RenderSystem.disableScissor();
            scissorActive = false;
        } else if (current.isEmpty()) {
            RenderSystem.enableScissor(0, 0, 0, 0);
            scissorActive = true;
        } else {
            apply(current);
        }
    }

    public static void pop(GuiGraphics gfx) {
        flush(gfx);
        pop();
    }

    public static void clear() {
        STACK.clear();
        RenderSystem.disableScissor();
        scissorActive = false;
    }

    public static int depth() {
        return STACK.size();
    }

    public static boolean isActive() {
        return scissorActive && !STACK.isEmpty();
    }

    private static void flush(GuiGraphics gfx) {
        if (gfx != null) {
            gfx.m_280262_();
        }
    }

    private static void pushEmpty() {
        STACK.push(new Clip(0, 0, 0, 0));
        RenderSystem.enableScissor(0, 0, 0, 0);
        scissorActive = true;
    }

    private static void apply(Clip clip) {
        RenderSystem.enableScissor(clip.x, clip.y, clip.w, clip.h);
        scissorActive = true;
    }

    /**
     * Works in framebuffer space, where y + h is the top edge. For example, (0,0,100,100) and
     * (50,50,100,100) give (50,50,50,50).
     */
    private static Clip intersect(Clip a, Clip b) {
        int nx = Math.max(a.x, b.x);
        int ny = Math.max(a.y, b.y);
        int nr = Math.min(a.x + a.w, b.x + b.w);
        int nt = Math.min(a.y + a.h, b.y + b.h);
        int nw = nr - nx;
        int nh = nt - ny;
        if (nw <= 0 || nh <= 0) {
            return new Clip(0, 0, 0, 0);
        }
        return new Clip(nx, ny, nw, nh);
    }

    private static Clip toFramebuffer(int x, int y, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client or window there is no size to convert against, and a null result makes
        // push install an empty clip. A non-positive scale is treated as 1.
        if (mc == null) return null;
        Window window = mc.m_91268_();
        if (window == null) return null;
        double scale = window.m_85449_();
        if (scale <= 0) scale = 1.0;
        int fbW = window.m_85441_();
        int fbH = window.m_85442_();
        // Y is flipped against the framebuffer height; origins round down and sizes round up. For
        // example, scale 2, fbH 480, x=10, y=20, w=100, h=50 gives sx=20, sy=480-140=340, sw=200,
        // sh=100.
        int sx = (int) Math.floor(x * scale);
        int sy = (int) Math.floor(fbH - (y + h) * scale);
        int sw = Math.max(0, (int) Math.ceil(w * scale));
        int sh = Math.max(0, (int) Math.ceil(h * scale));
        // A part hanging off the left or bottom first shrinks the size by the overshoot, then the
        // origin moves to 0. Afterwards the size is cut at the right and top framebuffer edges.
        if (sx < 0) {
            sw += sx;
            sx = 0;
        }
        if (sy < 0) {
            sh += sy;
            sy = 0;
        }
        if (sx + sw > fbW) sw = Math.max(0, fbW - sx);
        if (sy + sh > fbH) sh = Math.max(0, fbH - sy);
        if (sw <= 0 || sh <= 0) {
            return new Clip(0, 0, 0, 0);
        }
        return new Clip(sx, sy, sw, sh);
    }
}
