/*
 * Draws one fixed-height row, with a label in the left 60% and a bold, right-aligned value in the
 * remaining 40%. Each column is clipped by its own ScissorClip push, with the pop in a finally
 * block so the clip is removed even if drawing throws. The return value equals measureHeight.
 */
package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class StatRow {

    public static final int DEFAULT_LABEL_RATIO = 60;

    private StatRow() {}

    public static int measureHeight() {
        return Theme.STAT_ROW_HEIGHT;
    }

    public static int draw(GuiGraphics gfx, int x, int y, int width,
                           Component label, Component value, boolean muted) {
        int labelColor = muted ? Theme.STAT_ROW_LABEL_MUTED : Theme.STAT_ROW_LABEL_COLOR;
        // Width 200 gives a 120 px label column and an 80 px value column; the label clip is 4 px
        // narrower, which leaves a gap.
        int labelW = Math.max(1, (width * DEFAULT_LABEL_RATIO) / 100);
        int valueW = Math.max(1, width - labelW);
        int textY = y + (Theme.STAT_ROW_HEIGHT - Fonts.lineHeight(Fonts.Role.LABEL)) / 2;

        if (label != null) {
            ScissorClip.push(gfx, x, y, labelW - 4, Theme.STAT_ROW_HEIGHT);
            try { Fonts.draw(gfx, label, x, textY, labelColor, Fonts.Role.LABEL); }
            finally { ScissorClip.pop(gfx); }
        }
        if (value != null) {
            int vw = Fonts.width(value, Fonts.Role.BOLD);
            // A value wider than its column starts at the column's left edge and is clipped on the
            // right.
            int vx = x + labelW + Math.max(0, valueW - vw);
            ScissorClip.push(gfx, x + labelW, y, valueW, Theme.STAT_ROW_HEIGHT);
            try { Fonts.draw(gfx, value, vx, textY, Theme.STAT_ROW_VALUE_COLOR, Fonts.Role.BOLD); }
            finally { ScissorClip.pop(gfx); }
        }
        return Theme.STAT_ROW_HEIGHT;
    }
}
