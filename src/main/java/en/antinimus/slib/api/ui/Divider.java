package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;

public final class Divider {

    private Divider() {}

    /**
     * 13 is 6 px above the line, the 1 px line, and 6 px below it.
     */
    public static int measureHeight() { return 13; }

    public static void draw(GuiGraphics gfx, int x, int y, int width) {
        int lineY = y + 6;
        Rounded.draw(gfx.m_280168_(), x, lineY, width, 1, 1, 0x33E4B95B);
    }

    public static void drawHorizontal(GuiGraphics gfx, SafeArea area) {
        // A null or zero-width area draws nothing.
        if (area == null || area.width <= 0) return;
        draw(gfx, area.x, area.y, area.width);
    }
}
