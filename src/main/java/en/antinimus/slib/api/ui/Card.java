/*
 * Paints a titled panel: a rounded surface, an optional outline, a title and an optional subtitle,
 * then a faint one-pixel divider. bodyOffsetY repeats the same vertical arithmetic, so callers
 * know where content below the divider may start.
 */
package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class Card {

    private Card() {}

    private static final int PADDING = 16;

    public static void draw(GuiGraphics gfx, int x, int y, int width, int height,
                            Component title, Component subtitle, Style style) {
        Style s = style == null ? Style.GOLD : style;

        // The surface is drawn first, and the outline over it.
        Rounded.draw(gfx.m_280168_(), x, y, width, height, s.surfaceRadius(), s.surfaceColor());
        if (s.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, width, height,
                    s.surfaceRadius(), s.borderWidth(), s.borderColor());
        }

        int titleY = y + PADDING;
        int cursor = titleY;
        if (title != null) {
            Fonts.draw(gfx, title, x + PADDING, titleY, s.accentColor(), Fonts.Role.TITLE);
            cursor = titleY + Fonts.lineHeight(Fonts.Role.TITLE) + 2;
        }
        // An empty subtitle counts as absent and gets the same 6-pixel gap.
        if (subtitle != null && !subtitle.getString().isEmpty()) {
            Fonts.draw(gfx, subtitle, x + PADDING, cursor, s.mutedTextColor(), Fonts.Role.MUTED);
            cursor += Fonts.lineHeight(Fonts.Role.MUTED) + 6;
        } else {
            cursor += 6;
        }

        int dividerY = cursor;
        // The divider reuses the border colour at alpha 0x33; for example, 0xFFC8A040 becomes
        // 0x33C8A040.
        Rounded.draw(gfx.m_280168_(),
                x + PADDING, dividerY, width - PADDING * 2, 1, 0,
                withAlpha(s.borderColor(), 0x33));
    }

    public static int bodyOffsetY() {
        return bodyOffsetY(false);
    }

    public static int bodyOffsetY(boolean hasSubtitle) {
        int y = PADDING + Fonts.lineHeight(Fonts.Role.TITLE) + 2;
        if (hasSubtitle) {
            y += Fonts.lineHeight(Fonts.Role.MUTED) + 6;
        } else {
            y += 6;
        }
        // Adds the 1-pixel divider and an 8-pixel gap. This assumes a title is drawn and that
        // hasSubtitle matches how draw treated the subtitle.
        return y + 1 + 8;
    }

    private static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
