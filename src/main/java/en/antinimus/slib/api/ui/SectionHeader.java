package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Labeled divider used to introduce a group of stacked rows or
 * cards.
 *
 * <p>Static-only — there is no per-section state. Use
 * {@link #draw(GuiGraphics, int, int, int, Component, Component)}
 * and {@link #measureHeight(boolean)} to lay out sections.</p>
 */
public final class SectionHeader {

    private SectionHeader() {}

    /**
     * Approximate block height (in pixels) used by
     * {@link #draw(GuiGraphics, int, int, int, Component, Component)}.
     * Hosts can call this to pre-allocate cells in a layout manager.
     */
    public static int measureHeight(boolean hasSubtitle) {
        // These numbers must track draw: a 22-px bar, a subtitle starting 2 px below it, and 8 px
        // of padding. The result is 30 without a subtitle and 44 with one.
        int h = 22; // left bar + title
        if (hasSubtitle) h += 14; // subtitle gap
        return h + 8; // bottom padding
    }

    /**
     * Draws a single section header at ({@code x}, {@code y}) and
     * spanning {@code width} pixels.
     */
    public static void draw(GuiGraphics gfx,
                            int x, int y, int width,
                            Component title, Component subtitle) {
        int barX = x;
        int barY = y;
        // Left accent bar: a 22px tall, 4px wide strip in SLib gold
        // sits to the left of the title as a visual anchor.
        int barW = 4;
        int barH = 22;
        int accent = 0xFFE4B95B;
        Rounded.draw(gfx.m_280168_(), barX, barY, barW, barH, 2, accent);

        if (title != null) {
            int titleX = barX + barW + 10;
            // Centres the title line vertically within the 22-px bar.
            int titleY = barY + (22 - Fonts.lineHeight()) / 2;
            // Width runs from the title start to the right edge, clamped at 0 for very narrow
            // headers.
            String text = Fonts.ellipsize(title.getString(), Math.max(0, width - (titleX - x)), Fonts.Role.TITLE);
            Fonts.draw(gfx, text, titleX, titleY, 0xFFE4B95B, Fonts.Role.TITLE);
        }
        // An empty subtitle is skipped, as if none were passed.
        if (subtitle != null && !subtitle.getString().isEmpty()) {
            int subY = barY + 22 + 2;
            int subX = barX + barW + 10;
            String text = Fonts.ellipsize(subtitle.getString(), Math.max(0, width - (subX - x)), Fonts.Role.MUTED);
            Fonts.draw(gfx, text, subX, subY, 0xFFA09A8E, Fonts.Role.MUTED);
        }
    }
}
