/*
 * Draws a thin rounded horizontal rule from Theme constants, and measureHeight gives the total
 * space it takes, including the gaps above and below.
 */
package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;

public final class Divider {

    private Divider() {}

    public static int measureHeight() {
        return Theme.DIVIDER_GAP_TOP + Theme.DIVIDER_THICKNESS + Theme.DIVIDER_GAP_BOTTOM;
    }

    public static void draw(GuiGraphics gfx, int x, int y, int width) {
        int lineY = y + Theme.DIVIDER_GAP_TOP;
        Rounded.draw(gfx.m_280168_(), x, lineY, width, Theme.DIVIDER_THICKNESS, 1, Theme.DIVIDER_COLOR);
    }

    public static void drawHorizontal(GuiGraphics gfx, SafeArea area) {
        // A null area, or one with no width, draws nothing.
        if (area == null || area.width <= 0) return;
        draw(gfx, area.x, area.y, area.width);
    }
}
