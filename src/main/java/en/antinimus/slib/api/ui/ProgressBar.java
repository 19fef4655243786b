/*
 * Draws a horizontal progress bar: an outlined rounded track, a fill clipped to the filled width,
 * an optional centred value text and an optional label below. measureHeight returns the same
 * vertical extent, which is the bar height plus, when there is a label, its line height and a
 * 2-pixel gap.
 */
package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ProgressBar {
    private ProgressBar() {}

    public static int measureHeight() {
        return measureHeight(false);
    }

    public static int measureHeight(final boolean hasLabel) {
        return Theme.PROGRESS_HEIGHT + (hasLabel ? Fonts.lineHeight(Fonts.Role.MUTED) + 2 : 0);
    }

    public static void draw(final GuiGraphics gfx,
                            final int x, final int y, final int width,
                            final double value, final double max,
                            final Component label,
                            final Component valueText,
                            final boolean showValue) {
        if (width <= 0) return;
        // A non-positive max gives 0; otherwise the ratio is clamped to 0..1. A NaN value passes
        // through min and max unchanged, so the finite check turns it into 0. For example, a value
        // of 30 of 120 on width 100 gives 0.25 and a 25-pixel fill.
        final double ratio = max > 0.0 ? Math.max(0.0, Math.min(1.0, value / max)) : 0.0;
        final double safe = Double.isFinite(ratio) ? ratio : 0.0;
        final int fillColor = Theme.progressFillColor(safe);
        final int trackBg    = Theme.PROGRESS_TRACK;
        final int trackFrame = Theme.PROGRESS_TRACK_OUTLINE;
        final int h = Theme.PROGRESS_HEIGHT;
        Rounded.draw(gfx.m_280168_(), x - 1, y - 1, width + 2, h + 2, h / 2 + 1, trackFrame);
        Rounded.draw(gfx.m_280168_(), x, y, width, h, h / 2, trackBg);
        if (safe > 0.0) {
            // Any positive ratio shows at least 1 pixel. The fill is drawn as the full rounded bar
            // and cut by the scissor, so its left end keeps the rounded shape, and the finally
            // block always pops the clip.
            int fillW = Math.max(1, (int) Math.round(width * safe));
            ScissorClip.push(gfx, x, y, fillW, h);
            try {
                Rounded.draw(gfx.m_280168_(), x, y, width, h, h / 2, fillColor);
            } finally {
                ScissorClip.pop(gfx);
            }
        }
        if (showValue && valueText != null) {
            final String text = valueText.getString();
            final int tw = Fonts.width(text, Fonts.Role.BOLD);
            final int tx = x + (width - tw) / 2;
            final int ty = y + Math.max(0, (h - Fonts.lineHeight(Fonts.Role.BOLD)) / 2);
            int fillW = (int) Math.round(width * safe);
            // When the fill covers half the width or more, the text sits mostly on the fill, so
            // its colour is chosen against the fill colour rather than the track.
            int labelColor = fillW * 2 >= width
                    ? contrastOn(fillColor)
                    : contrastOn(trackBg);
            // The text is drawn first one pixel down and right as a shadow, then again in the
            // contrast colour on top.
            Fonts.draw(gfx, text, tx + 1, ty + 1, 0x88000000, Fonts.Role.BOLD);
            Fonts.draw(gfx, text, tx, ty, labelColor, Fonts.Role.BOLD);
        }

        if (label != null && !label.getString().isEmpty()) {
            final int ly = y + h + 2;
            Fonts.draw(gfx, label, x, ly, Theme.TEXT_MUTED, Fonts.Role.MUTED);
        }
    }

    private static int contrastOn(final int argb) {
        final int r = (argb >>> 16) & 0xFF;
        final int g = (argb >>> 8)  & 0xFF;
        final int b = (argb)        & 0xFF;
        // Weighted luminance of the RGB channels, ignoring alpha. Values below 0.55 get white
        // text, and brighter colours get the dark text colour.
        final double luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        return luminance < 0.55 ? 0xFFFFFFFF : 0xFF1A1815;
    }
}
