/*
 * Draws a vertical list of selectable rows on a rounded, styled surface and maps mouse positions
 * back to row indices. measureHeight defines the layout that draw and indexAt share: n rows of
 * itemH pixels with gap pixels between them. draw uses indexAt to find the hovered row, then
 * drives a per-row hover fade through AnimationRunner. Each fade's id is built from a hash of all
 * labels plus the row index, so fades carry over between frames while the labels stay the same.
 * handleClick runs the same indexAt hit test and hands the hit index to onSelect.
 */
package en.antinimus.slib.api.ui;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class Sidebar {

    private Sidebar() {}

    /**
     * Immutable description of one row; iconVOffset shifts the glyph up or down from the row's
     * vertical centre.
     */
    public static final class Item {
        public final Component label;
        public final int iconVOffset;
        public final ItemGlyph glyph;

        public Item(Component label, ItemGlyph glyph) {
            this(label, 0, glyph);
        }

        public Item(Component label, int iconVOffset, ItemGlyph glyph) {
            this.label = label;
            this.iconVOffset = iconVOffset;
            this.glyph = glyph;
        }

        public Item(Component label) {
            this(label, 0, ItemGlyph.NONE);
        }
    }

    /**
     * NONE reaches the default branch of drawGlyph and draws nothing.
     */
    public enum ItemGlyph { NONE, SQUARE, CIRCLE, DOT, PLUS }

    /**
     * Width is the widest BODY-font label plus 56 px for the icon column and padding, so an empty
     * or null array gives 56; null items and null labels are skipped.
     */
    public static int measureWidth(Item[] items, Style style) {
        int maxW = 0;
        if (items != null) {
            for (Item item : items) {
                if (item == null || item.label == null) continue;
                int w = Fonts.width(item.label, Fonts.Role.BODY);
                if (w > maxW) maxW = w;
            }
        }
        return maxW + 32 + 24;
    }

    /**
     * For example, 3 rows with itemH 20 and gap 4 give 3*20 + 2*4 = 68; Math.max keeps zero rows
     * at 0 instead of -gap.
     */
    public static int measureHeight(Item[] items, int itemH, int gap) {
        int n = items == null ? 0 : items.length;
        return n * itemH + Math.max(0, n - 1) * gap;
    }

    public static int draw(GuiGraphics gfx, Style style, int x, int y, int width,
                           Item[] items, int activeIndex, int itemH, int gap, IntConsumer onSelect) {
        // Mouse coordinates of -1 make the full overload skip hit testing, so no row is hovered.
        return draw(gfx, style, x, y, width, items, activeIndex, itemH, gap, onSelect, -1, -1);
    }

    public static int draw(GuiGraphics gfx, Style style, int x, int y, int width,
                           Item[] items, int activeIndex, int itemH, int gap, IntConsumer onSelect,
                           int mouseX, int mouseY) {
        // Nothing is drawn for a null or empty list, and the reported height is 0.
        if (items == null || items.length == 0) return 0;
        Style s = (style == null) ? Style.GOLD : style;
        int totalH = measureHeight(items, itemH, gap);
        Rounded.draw(gfx.m_280168_(), x, y, width, totalH, s.surfaceRadius(), s.surfaceColor());
        if (s.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, width, totalH, s.surfaceRadius(),
                    s.borderWidth(), s.borderColor());
        }

        int cy = y;
        int hoveredIndex = -1;
        // Two lists with the same labels in the same order get the same scope and so share hover
        // animations.
        int scope = stableItemsScope(items);
        if (mouseX >= 0 && mouseY >= 0) {
            hoveredIndex = indexAt(x, y, width, items, activeIndex, itemH, gap, mouseX, mouseY);
        }
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            // A null item still uses its slot, so row positions stay aligned with indexAt.
            if (item == null) { cy += itemH + gap; continue; }
            boolean isActive = (i == activeIndex);
            String hoverId = "slib:sidebar:hover:" + scope + ":" + i;
            boolean hovered = i == hoveredIndex;
            double hoverProgress = updateSidebarHover(hoverId, hovered, s);
            double activeProgress = isActive ? 1.0 : 0.0;
            // Hover adds up to 0.15 of the accent and the active state adds 0.25, so an active row
            // that is fully hovered sits 40% of the way to the accent.
            int rowFill = blend(s.surfaceColor(), s.accentColor(),
                    0.15 * hoverProgress + 0.25 * activeProgress);
            // Alpha is 0x66 for the active row; otherwise it scales from 0 to 0x40 with hover, so
            // an idle row's fill is fully transparent.
            Rounded.draw(gfx.m_280168_(), x + 4, cy, width - 8, itemH,
                    Math.max(0, s.cornerRadius() - 2),
                    withAlpha(rowFill, isActive ? 0x66 : (int) (0x40 * hoverProgress)));

            int iconX = x + 16;
            int iconY = cy + itemH / 2 + item.iconVOffset;
            int iconColor = blend(s.mutedTextColor(), s.accentColor(),
                    0.5 * hoverProgress + 0.5 * activeProgress);
            drawGlyph(gfx, item.glyph, iconX, iconY, iconColor);

            // Inactive rows switch from muted to normal text colour once the hover fade passes
            // halfway.
            int textColor = isActive ? s.accentColor()
                    : (hoverProgress > 0.5 ? s.textColor() : s.mutedTextColor());
            if (item.label != null) {
                int tx = x + 36;
                int ty = cy + (itemH - Fonts.lineHeight(Fonts.Role.BODY)) / 2 + 1;
                // Text starts 36 px in and is cut to width - 48, which leaves 12 px on the right.
                String text = Fonts.ellipsize(item.label.getString(),
                        Math.max(0, width - 48), Fonts.Role.BODY);
                Fonts.draw(gfx, text, tx, ty, textColor, Fonts.Role.BODY);
            }

            // The active row gets a 3 px accent bar near the left edge, inset 6 px from the row's
            // top and bottom.
            if (isActive) {
                int barX = x + 2;
                int barY = cy + 6;
                int barH = itemH - 12;
                Rounded.draw(gfx.m_280168_(), barX, barY, 3, barH, 1, s.accentColor());
            }

            cy += itemH + gap;
        }
        return totalH;
    }

    /**
     * Returns true only when the point lands on a row, whether or not onSelect is null.
     */
    public static boolean handleClick(int x, int y, int width,
                                      Item[] items, int activeIndex, int itemH, int gap,
                                      double mouseX, double mouseY, IntConsumer onSelect) {
        int idx = indexAt(x, y, width, items, activeIndex, itemH, gap, mouseX, mouseY);
        if (idx < 0) return false;
        if (onSelect != null) onSelect.accept(idx);
        return true;
    }

    /**
     * Example with y 100, itemH 20 and gap 4: mouseY 123 gives idx 0 with inItem 23, which is in
     * the gap, so the result is -1; mouseY 125 gives idx 1 with inItem 1, so the result is 1. Null
     * items still return their index.
     */
    public static int indexAt(int x, int y, int width,
                              Item[] items, int activeIndex, int itemH, int gap,
                              double mouseX, double mouseY) {
        if (items == null) return -1;
        int totalH = measureHeight(items, itemH, gap);
        // Points above or below the whole list are rejected before the division, so localY is
        // never negative below.
        if (mouseY < y || mouseY >= y + totalH) return -1;
        if (mouseX < x || mouseX >= x + width) return -1;
        double localY = mouseY - y;
        int idx = (int) (localY / (itemH + gap));
        if (idx < 0 || idx >= items.length) return -1;
        double inItem = localY - idx * (itemH + gap);
        if (!(inItem < itemH)) return -1;
        return idx;
    }

    /**
     * Folds in the array length, then each label's string hash; a slot with no item or no label
     * contributes its index instead. The array must be non-null, which draw checks before calling.
     */
    private static int stableItemsScope(Item[] items) {
        int h = items.length * 31;
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            if (item != null && item.label != null) {
                h = h * 31 + item.label.getString().hashCode();
            } else {
                h = h * 31 + i;
            }
        }
        return h;
    }

    /**
     * Starts a new animation from the current value only when the value is off target and no
     * unfinished animation already heads there. Calling this every frame therefore does not
     * restart a fade. Returns the runner's value for the id, with target as the fallback.
     */
    private static double updateSidebarHover(String id, boolean hovered, Style style) {
        double target = hovered ? 1.0 : 0.0;
        double from = AnimationRunner.valueOr(id, 0.0);
        if (Math.abs(target - from) > 0.001) {
            Animation current = AnimationRunner.get(id);
            if (current == null || current.isFinished() || Math.abs(current.to() - target) > 0.001) {
                AnimationRunner.register(id,
                        Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        return AnimationRunner.valueOr(id, target);
    }

    /**
     * Every glyph is centred on (x, y): SQUARE, CIRCLE and PLUS fit a 10 px box and DOT a 6 px
     * box. CIRCLE first fills the box at alpha 0x33, then draws a fully rounded shape over it.
     */
    private static void drawGlyph(GuiGraphics gfx, ItemGlyph g, int x, int y, int color) {
        switch (g) {
            case SQUARE -> Rounded.draw(gfx.m_280168_(), x - 5, y - 5, 10, 10, 2, color);
            case CIRCLE -> {
                gfx.m_280509_(x - 5, y - 5, x + 5, y + 5, withAlpha(color, 0x33));
                Rounded.draw(gfx.m_280168_(), x - 5, y - 5, 10, 10, 5, color);
            }
            case DOT -> Rounded.draw(gfx.m_280168_(), x - 3, y - 3, 6, 6, 3, color);
            case PLUS -> {
                Rounded.draw(gfx.m_280168_(), x - 1, y - 5, 2, 10, 1, color);
                Rounded.draw(gfx.m_280168_(), x - 5, y - 1, 10, 2, 1, color);
            }
            default -> { }
        }
    }

    /**
     * Interpolates each RGB channel linearly and forces full alpha. At t <= 0 or t >= 1 the
     * original colour is returned with its own alpha. Example: 0xFF000000 to 0xFFFFFFFF at t 0.25
     * gives 63.75, rounded to 64 per channel, so 0xFF404040.
     */
    private static int blend(int a, int b, double t) {
        if (t <= 0) return a;
        if (t >= 1) return b;
        int ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        int rr = (int) Math.round(ar + (br - ar) * t);
        int rg = (int) Math.round(ag + (bg - ag) * t);
        int rb = (int) Math.round(ab + (bb - ab) * t);
        return 0xFF000000 | (rr << 16) | (rg << 8) | rb;
    }

    /**
     * Replaces only the top byte, and alpha is masked to 8 bits first.
     */
    private static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

}
