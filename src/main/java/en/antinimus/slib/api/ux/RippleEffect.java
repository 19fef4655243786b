package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Animation;
import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.ScissorClip;
import en.antinimus.slib.api.ui.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphics;

/**
 * <b>Material-style ripple feedback.</b>
 *
 * <p>Call {@link #trigger} and an expanding circle of the style's
 * {@code accentColor} grows from the centre of the given bounds while fading
 * out. Backed by {@link AnimationRunner}; one {@link RippleEffect#tick}
 * advances every live ripple.
 *
 * <p><b>Default duration:</b> 480&nbsp;ms, using the style's easing.
 */
public final class RippleEffect {

    public static final long DEFAULT_DURATION_MS = 480L;

    /** Global cap on simultaneously alive ripples. */
    public static final int MAX_ACTIVE = 32;

    /** Active ripples in insertion order. Eviction is oldest-first. */
    private static final CopyOnWriteArrayList<Ripple> ACTIVE =
            new CopyOnWriteArrayList<>();

    private RippleEffect() {}

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Fire a ripple for the rect at {@code (x, y)} of size
     * (componentW, componentH) in screen coordinates; it expands from the
     * rect's centre.
     */
    public static void trigger(int x, int y, int componentW, int componentH, Style style) {
        trigger(x, y, componentW, componentH, style, DEFAULT_DURATION_MS);
    }

    /** Overload with a custom duration in milliseconds. */
    public static void trigger(int x, int y, int componentW, int componentH, Style style,
            long durationMs) {
        // The oldest ripples are evicted until there is room for one more, and each evicted
        // ripple's animation entry is released.
        while (ACTIVE.size() >= MAX_ACTIVE) {
            Ripple oldest = ACTIVE.isEmpty() ? null : ACTIVE.remove(0);
            if (oldest == null) break;
            oldest.dispose();
        }
        ACTIVE.add(new Ripple(x, y, componentW, componentH, style, durationMs));
    }

    /** Advance every active ripple by deltaMs and prune finished ones. */
    public static void tick(long deltaMs) {
        // A negative delta is treated as 0 so elapsed time never runs backwards.
        long step = Math.max(0L, deltaMs);
        // iterate a copy while removing finished ripples
        List<Ripple> snapshot = new ArrayList<>(ACTIVE);
        for (Ripple r : snapshot) {
            if (r.advance(step)) {
                r.dispose();
                // dispose() runs before removal so no finished ripple leaves an entry behind in
                // AnimationRunner.
                ACTIVE.remove(r);
            }
        }
    }

    /** Advances all active ripples by one frame budget. */
    public static void tick() { tick(16L); }

    /** Drop every active ripple. */
    public static void clear() {
        for (Ripple r : ACTIVE) r.dispose();
        ACTIVE.clear();
    }

    /** Number of currently-active ripples (diagnostic). */
    public static int activeCount() { return ACTIVE.size(); }

    // =========================================================================
    // Render
    // =========================================================================

    /**
     * Paint every live ripple. When clipW and clipH are positive, drawing is
     * clipped to the rect (clipX, clipY, clipW, clipH) in screen coordinates;
     * otherwise no clip is applied.
     */
    public static void renderAll(GuiGraphics gfx, int clipX, int clipY, int clipW, int clipH) {
        if (gfx == null) return;
        boolean clip = clipW > 0 && clipH > 0;
        if (clip) ScissorClip.push(gfx, clipX, clipY, clipW, clipH);
        try {
            for (Ripple r : ACTIVE) {
                r.render(gfx);
            }
        } finally {
            // The pop sits in finally so the clip stack stays balanced even if a ripple's render
            // throws.
            if (clip) ScissorClip.pop(gfx);
        }
    }

    // =========================================================================
    // Internal: Ripple state
    // =========================================================================

    private static final class Ripple {
        final int x;
        final int y;
        final int width;
        final int height;
        final Style style;
        /** Maximum radius (larger side of the bounds rect). */
        final int maxRadius;
        /** Polled from {@link AnimationRunner}. */
        final String animId;
        long elapsedMs;
        /** Total lifetime, at least 100 ms. */
        final long durationMs;

        Ripple(int x, int y, int width, int height, Style style, long durationMs) {
            this.x = x;
            this.y = y;
            // Sizes are kept at least 1 and duration at least 100 ms, so the elapsed-fraction
            // fallback in render() never divides by zero.
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            this.style = style == null ? Style.GOLD : style;
            this.durationMs = Math.max(100L, durationMs);
            // At t = 1 the circle's radius equals the larger side, so it covers the rect from its
            // centre; any clip trims the excess.
            this.maxRadius = Math.max(this.width, this.height);
            this.animId = AnimationRunner.nextId("slib:ripple");
            this.elapsedMs = 0L;
            AnimationRunner.register(animId,
                    Animation.of(0.0, 1.0, this.durationMs, this.style.easing()));
        }

        boolean advance(long deltaMs) {
            elapsedMs += deltaMs;
            // A ripple also ends on elapsed time alone, even if the runner's animation has not yet
            // finished.
            if (elapsedMs >= durationMs) return true;  // done
            return !AnimationRunner.isActive(animId) &&
                    AnimationRunner.valueOr(animId, 1.0) >= 0.999;
        }

        void dispose() {
            AnimationRunner.forget(animId);
        }

        void render(GuiGraphics gfx) {
            // The runner's eased value is used when present; otherwise the linear elapsed fraction
            // is used.
            double t = AnimationRunner.valueOr(animId,
                    Math.min(1.0, (double) elapsedMs / durationMs));
            t = Math.max(0.0, Math.min(1.0, t));
            int r = Math.max(1, (int) Math.round(maxRadius * t));
            // Alpha falls as the circle grows. For example, a 100x40 rect at t = 0.25 gives r = 25
            // and alpha 191.
            int alpha = (int) Math.round(255 * (1.0 - t));
            if (alpha <= 0) return;
            int color = (alpha << 24) | (style.accentColor() & 0x00FFFFFF);
            int cx = x + width / 2;
            int cy = y + height / 2;
            // A corner radius equal to half the side turns the square into a circle.
            Rounded.draw(gfx.m_280168_(), cx - r, cy - r, r * 2, r * 2, r, color);
        }
    }
}
