package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Fonts;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Cursor- or anchor-attached tooltip with configurable delay, position mode, and duration.
 * Lifecycle: show once, render every frame, auto-expire.
 *
 * <p>Designed as a callable static queue. Each call inserts an entry with a positional anchor
 * and a duration; renders respect the {@link Position} mode.</p>
 *
 * <p>Expired entries are removed in {@link #tick}.</p>
 */
public final class Tooltip {

    /** Where to anchor the tooltip relative to the source bounds. */
    public enum Position {
        /** Prefer above the source; flip to below if no room. */
        AUTO,
        ABOVE,
        BELOW,
        LEFT,
        RIGHT,
        /** Follow the cursor with a small offset. */
        FOLLOW_CURSOR
    }

    /**
     * Copy-on-write so renderAll can iterate while tick or dismiss remove entries. Every add or
     * remove copies the array, which the MAX_PENDING cap keeps small.
     */
    private static final CopyOnWriteArrayList<Entry> PENDING = new CopyOnWriteArrayList<>();
    public static final int MAX_PENDING = 16;
    public static final long DEFAULT_DELAY_MS = 350L;
    public static final long DEFAULT_DURATION_MS = 5000L;

    private Tooltip() {}

    /* ----------------------------- Show API ----------------------------- */

    /**
     * Schedule a tooltip.
     *
     * @param anchorX screen-space anchor X (untransformed). For FOLLOW_CURSOR the cursor
     *                position is sampled at render time and these coordinates are ignored.
     * @param anchorY screen-space anchor Y.
     * @param anchorW anchor width in scaled GUI pixels.
     * @param anchorH anchor height in scaled GUI pixels.
     * @param text    rich text to render.
     * @param pos     placement strategy.
     * @param style   visual style.
     */
    public static Entry show(int anchorX, int anchorY, int anchorW, int anchorH,
                             Component text, Position pos, Style style) {
        // Cap pending size to avoid runaway memory if the caller forgets to let them expire.
        while (PENDING.size() >= MAX_PENDING && !PENDING.isEmpty()) PENDING.remove(0);
        // The loop above drops the oldest entries first, so at most MAX_PENDING - 1 remain before
        // this add; a 17th call evicts the first entry. Null position becomes AUTO and null style
        // becomes GOLD. Null text is kept but never drawn.
        Entry e = new Entry(anchorX, anchorY, anchorW, anchorH, text,
            pos == null ? Position.AUTO : pos,
            style == null ? Style.GOLD : style);
        PENDING.add(e);
        return e;
    }

    /**
     * Convenience for cursor-following tooltips. Anchor coordinates are sampled at render time.
     */
    public static Entry showFollowCursor(Component text, Style style) {
        Minecraft mc = Minecraft.m_91087_();
        int mx = 0, my = 0;
        if (mc != null && mc.m_91268_() != null) {
            // Divisors are floored at 1 so a zero value cannot divide by zero. Without an instance
            // or m_91268_() the anchor stays at 0,0.
            mx = (int) (mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_()
                / Math.max(1, mc.m_91268_().m_85441_()));
            my = (int) (mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_()
                / Math.max(1, mc.m_91268_().m_85442_()));
        }
        return show(mx, my, 0, 0, text, Position.FOLLOW_CURSOR, style == null ? Style.GOLD : style);
    }

    /* ----------------------------- Lifecycle ---------------------------- */

    public static void tick(long deltaMs) {
        // Negative deltas count as zero, so elapsed time never runs backwards. An entry leaves
        // once elapsed reaches delay + duration, which is 350 + 5000 = 5350 ms by default.
        long step = Math.max(0L, deltaMs);
        // Snapshot for thread-safe iteration.
        List<Entry> snapshot = new ArrayList<>(PENDING);
        for (Entry e : snapshot) {
            e.elapsedMs += step;
            if (e.elapsedMs >= e.delayMs + e.durationMs || e.dismissed) {
                // Removal matches by identity, since Entry does not override equals.
                PENDING.remove(e);
            }
        }
    }

    public static void renderAll(GuiGraphics gfx) {
        if (gfx == null) return;
        // Entries still inside their delay draw nothing. Elapsed time only advances in tick, so
        // without tick calls no tooltip ever appears or expires.
        for (Entry e : PENDING) e.render(gfx);
    }

    public static void clear() { PENDING.clear(); }

    public static int size() { return PENDING.size(); }

    /* ----------------------------- Entry -------------------------------- */

    public static final class Entry {
        int anchorX, anchorY;
        final int anchorW, anchorH;
        final Component text;
        final Position position;
        final Style style;
        long elapsedMs;
        long delayMs, durationMs;
        boolean dismissed;

        Entry(int x, int y, int w, int h, Component text, Position pos, Style style) {
            this.anchorX = x; this.anchorY = y;
            this.anchorW = w; this.anchorH = h;
            this.text = text; this.position = pos; this.style = style;
            this.delayMs = DEFAULT_DELAY_MS; this.durationMs = DEFAULT_DURATION_MS;
            this.elapsedMs = 0L;
        }

        /**
         * Delay is floored at 0 and duration at 100 ms. Both may be changed after show and take
         * effect from the next tick.
         */
        public Entry delay(long ms) { this.delayMs = Math.max(0L, ms); return this; }
        public Entry duration(long ms) { this.durationMs = Math.max(100L, ms); return this; }
        public Entry moveAnchor(int x, int y) { this.anchorX = x; this.anchorY = y; return this; }
        /**
         * Takes the entry out at once rather than waiting for tick; the flag also makes a later
         * tick drop it.
         */
        public Entry dismiss() { this.dismissed = true; PENDING.remove(this); return this; }

        void render(GuiGraphics gfx) {
            if (this.elapsedMs < this.delayMs) return; // still in delay, skip render
            if (this.text == null) return;

            int ax = this.anchorX, ay = this.anchorY;
            if (this.position == Position.FOLLOW_CURSOR) {
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null && mc.m_91268_() != null) {
                    ax = (int) (mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_()
                        / Math.max(1, mc.m_91268_().m_85441_()));
                    ay = (int) (mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_()
                        / Math.max(1, mc.m_91268_().m_85442_()));
                }
            }

            int padding = 8;
            // At least 12 px per line. For example, a font line height of 9 gives 11, which is
            // raised to 12.
            int lineH = Math.max(12, Fonts.lineHeight() + 2);

            // Wrap text to a max width to keep tooltips readable.
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.m_91268_() == null) return;
            int screenW = mc.m_91268_().m_85445_();
            int screenH = mc.m_91268_().m_85446_();
            // Leaves padding on both sides plus 8 px, so a 427 px wide screen wraps at 403 px.
            // Floored at 1 so tiny screens still pass a positive width.
            int maxTextW = Math.max(1, screenW - padding * 2 - 8);
            List<FormattedCharSequence> wrapped =
                Fonts.split(this.text, maxTextW, Fonts.Role.BODY);
            // Cap to the number of lines that fit on screen.
            int maxLines = Math.max(1, (screenH - padding * 2 - 8 + 2) / lineH);
            // Extra lines are cut off. With a 240 px tall screen and 12 px lines, (240 - 22) / 12
            // = 18 lines fit.
            List<FormattedCharSequence> lines = wrapped.size() > maxLines
                ? wrapped.subList(0, maxLines)
                : wrapped;

            int maxW = 0;
            for (FormattedCharSequence l : lines) {
                int lw = Fonts.width(l);
                if (lw > maxW) maxW = lw;
            }
            int tw = maxW + padding * 2;
            // For example, 3 lines of 12 px give 36 + 16 - 2 = 50. An empty line list still
            // reserves one line of height.
            int th = Math.max(lineH, lines.size() * lineH) + padding * 2 - 2;

            // Position selection.
            int tx, ty;
            switch (this.position) {
                case FOLLOW_CURSOR -> {
                    tx = ax + 12;
                    ty = ay + 16;
                }
                case ABOVE -> {
                    // Centred on the anchor. The offset goes negative when the box is wider: a 20
                    // px anchor and a 100 px box start 40 px left of ax.
                    tx = ax + (this.anchorW - tw) / 2;
                    ty = ay - th - 6;
                    // Flips below when fewer than 4 px remain above. The flipped spot is not
                    // rechecked; the clamp after the switch handles any overflow.
                    if (ty < 4) ty = ay + this.anchorH + 6;
                }
                case BELOW -> {
                    tx = ax + (this.anchorW - tw) / 2;
                    ty = ay + this.anchorH + 6;
                    if (ty + th > screenH - 4) ty = ay - th - 6;
                }
                case LEFT -> {
                    tx = ax - tw - 6;
                    ty = ay + (this.anchorH - th) / 2;
                    if (tx < 4) tx = ax + this.anchorW + 6;
                }
                case RIGHT -> {
                    tx = ax + this.anchorW + 6;
                    ty = ay + (this.anchorH - th) / 2;
                    if (tx + tw > screenW - 4) tx = ax - tw - 6;
                }
                // Places exactly like ABOVE.
                case AUTO -> {
                    tx = ax + (this.anchorW - tw) / 2;
                    ty = ay - th - 6;
                    if (ty < 4) ty = ay + this.anchorH + 6;
                }
                default -> {
                    tx = ax + (this.anchorW - tw) / 2;
                    ty = ay - th - 6;
                    if (ty < 4) ty = ay + this.anchorH + 6;
                }
            }

            // Clamp to screen bounds.
            if (tx + tw > screenW) tx = screenW - tw - 4;
            // The right edge is clamped before the left, so a box wider than the screen ends at x
            // = 4 and overflows on the right. The same holds vertically.
            if (tx < 4) tx = 4;
            if (ty + th > screenH) ty = screenH - th - 4;
            if (ty < 4) ty = 4;

            Rounded.draw(gfx.m_280168_(), tx, ty, tw, th, 6, this.style.surfaceColor());
            if (this.style.borderWidth() > 0) Rounded.drawOutline(gfx.m_280168_(), tx, ty, tw, th, 6, this.style.borderWidth(), this.style.borderColor());

            int textX = tx + padding;
            int textY = ty + padding;
            for (FormattedCharSequence l : lines) {
                Fonts.draw(gfx, l, textX, textY, this.style.textColor(), false);
                textY += lineH;
            }
        }
    }
}
