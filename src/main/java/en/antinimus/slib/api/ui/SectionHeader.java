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
        int h = Theme.SECTION_HEADER_HEIGHT; // left bar + title
        if (hasSubtitle) h += 14; // subtitle gap
        return h + Theme.SECTION_HEADER_GAP_BELOW; // bottom padding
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
        int barW = Theme.SECTION_HEADER_BAR_WIDTH;
        int barH = Theme.SECTION_HEADER_HEIGHT;
        int accent = Theme.GOLD;
        Rounded.draw(gfx.m_280168_(), barX, barY, barW, barH, 2, accent);

        if (title != null) {
            int titleX = barX + barW + Theme.SECTION_HEADER_BAR_GAP;
            // Centres the title line vertically within the 22-px bar.
            int titleY = barY + (Theme.SECTION_HEADER_HEIGHT - Fonts.lineHeight()) / 2;
            // Width runs from the title start to the right edge, clamped at 0 for very narrow
            // headers.
            String text = Fonts.ellipsize(title.getString(), Math.max(0, width - (titleX - x)), Fonts.Role.TITLE);
            Fonts.draw(gfx, text, titleX, titleY, Theme.SECTION_TITLE_COLOR, Fonts.Role.TITLE);
        }
        // An empty subtitle is skipped, as if none were passed.
        if (subtitle != null && !subtitle.getString().isEmpty()) {
            int subY = barY + Theme.SECTION_HEADER_HEIGHT + 2;
            int subX = barX + barW + Theme.SECTION_HEADER_BAR_GAP;
            String text = Fonts.ellipsize(subtitle.getString(), Math.max(0, width - (subX - x)), Fonts.Role.MUTED);
            Fonts.draw(gfx, text, subX, subY, Theme.SECTION_SUBTITLE_COLOR, Fonts.Role.MUTED);
        }
    }
}
