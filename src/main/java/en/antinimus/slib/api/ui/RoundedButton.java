/*
 * A Button that paints itself with Rounded: a rounded fill, an optional border, a faint glow when
 * hovered, and a centered, ellipsized label. Colors and corner radius are read once from a Style
 * in the constructor and stored in final fields, so each instance's look is fixed. The static
 * factories differ only in the Style they build from Style.GOLD and Theme values. Each frame the
 * render override picks disabled, hover or normal colors, then draws fill, border, glow and text
 * in that order, so later layers sit on top.
 */
package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class RoundedButton extends Button {
    private final Style style;
    private final int baseColor;
    private final int hoverColor;
    private final int disabledColor;
    private final int textColor;
    private final int disabledTextColor;
    private final int borderColor;
    private final int hoverBorderColor;
    private final int cornerRadius;

    public RoundedButton(int x, int y, int width, int height,
                         Component message, Button.OnPress onPress, Style style) {
        super(x, y, width, height, message, onPress, Button.f_252438_);
        // A null style falls back to Style.GOLD, so style() never returns null. Disabled fill and
        // text reuse the surface and text colors with alpha forced to 0x80, whatever alpha they
        // had before.
        Style s = style == null ? Style.GOLD : style;
        this.style = s;
        this.baseColor = s.surfaceColor();
        this.hoverColor = s.accentColor();
        this.disabledColor = withAlpha(s.surfaceColor(), 0x80);
        this.textColor = s.textColor();
        this.disabledTextColor = withAlpha(s.textColor(), 0x80);
        this.borderColor = s.borderColor();
        this.hoverBorderColor = s.hoverBorderColor();
        // A negative radius from the style is stored as 0.
        this.cornerRadius = Math.max(0, s.cornerRadius());
    }

    public static RoundedButton primary(int x, int y, int width, int height,
                                        Component message, Button.OnPress onPress) {
        // Both border colors are zero, so the render method draws neither a border nor a hover
        // glow for this variant.
        Style s = Style.GOLD.toBuilder()
            .cornerRadius(Theme.RADIUS_BUTTON)
            .surfaceColor(Theme.BUTTON_BASE)
            .accentColor(Theme.BUTTON_HOVER)
            .textColor(Theme.BUTTON_TEXT)
            .borderColor(0x00000000)
            .hoverBorderColor(0x00000000)
            .build();
        return new RoundedButton(x, y, width, height, message, onPress, s);
    }

    public static RoundedButton primaryWithHoverOutline(int x, int y, int width, int height,
                                                        Component message, Button.OnPress onPress) {
        // The rest and hover borders share the same RGB, but the hover one is opaque, so the
        // border brightens on hover and the glow appears.
        Style s = Style.GOLD.toBuilder()
            .cornerRadius(Theme.RADIUS_BUTTON)
            .surfaceColor(Theme.BUTTON_BASE)
            .accentColor(Theme.BUTTON_HOVER)
            .textColor(Theme.BUTTON_TEXT)
            .borderColor(0xAAE4B95B)
            .hoverBorderColor(0xFFE4B95B)
            .borderWidth(1)
            .build();
        return new RoundedButton(x, y, width, height, message, onPress, s);
    }

    public static RoundedButton secondary(int x, int y, int width, int height,
                                          Component message, Button.OnPress onPress) {
        // The rest and hover borders are identical, so only the fill and the glow change on hover.
        Style s = Style.GOLD.toBuilder()
            .cornerRadius(Theme.RADIUS_BUTTON)
            .surfaceColor(Theme.BUTTON_SECONDARY_BASE)
            .accentColor(Theme.BUTTON_SECONDARY_HOVER)
            .textColor(Theme.BUTTON_SECONDARY_TEXT)
            .borderColor(0xAAE4B95B)
            .hoverBorderColor(0xAAE4B95B)
            .borderWidth(1)
            .build();
        return new RoundedButton(x, y, width, height, message, onPress, s);
    }

    public static RoundedButton danger(int x, int y, int width, int height,
                                       Component message, Button.OnPress onPress) {
        // Uses fixed colors rather than Theme values, and is the only factory here that also sets
        // accentTextColor.
        Style s = Style.GOLD.toBuilder()
            .cornerRadius(Theme.RADIUS_BUTTON)
            .surfaceColor(0xFFB8443A)
            .accentColor(0xFFD46A4A)
            .accentTextColor(0xFFFFFFFF)
            .textColor(0xFFFFFFFF)
            .borderColor(0x55FFFFFF)
            .hoverBorderColor(0x88FFFFFF)
            .borderWidth(1)
            .build();
        return new RoundedButton(x, y, width, height, message, onPress, s);
    }

    public int radius() { return cornerRadius; }
    public Style style() { return style; }

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int w = m_5711_();
        int h = m_93694_();
        if (w <= 0 || h <= 0) return;

        // hot is true only when f_93623_ is set and m_198029_ returns true. When f_93623_ is
        // false, the disabled colors apply wherever the pointer is.
        boolean hot = this.f_93623_ && this.m_198029_();
        int fill;
        int label;
        int outline;
        if (!this.f_93623_) {
            fill = disabledColor;
            label = disabledTextColor;
            // A zero border stays zero so it is skipped below; any other border is dimmed to alpha
            // 0x55.
            outline = borderColor == 0 ? 0 : withAlpha(borderColor, 0x55);
        } else if (hot) {
            fill = hoverColor;
            label = textColor;
            // A zero hover border falls back to the rest border.
            outline = hoverBorderColor != 0 ? hoverBorderColor : borderColor;
        } else {
            fill = baseColor;
            label = textColor;
            outline = borderColor;
        }

        // The radius is clamped to half the shorter side; for example, cornerRadius 12 on an 80x20
        // button gives 10. The same r feeds the outline and the glow so their corners line up with
        // the fill.
        int r = Math.min(cornerRadius, Math.min(w, h) / 2);
        Rounded.draw(gfx.m_280168_(), x, y, w, h, r, fill);

        // Skipped when the style has no border width or the chosen color is zero, as with primary.
        if (style.borderWidth() > 0 && outline != 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h, r, style.borderWidth(), outline);
        }

        // The glow is one pixel larger on every side, with radius r + 1 and feather 2. It is
        // tinted by the hover border at alpha 0x28 and appears only when that color's alpha is
        // nonzero.
        if (hot && hoverBorderColor != 0 && (hoverBorderColor & 0xFF000000) != 0) {
            Rounded.drawSoft(gfx.m_280168_(), x - 1, y - 1, w + 2, h + 2, r + 1, 2,
                withAlpha(hoverBorderColor, 0x28));
        }

        Component msg = this.m_6035_();
        if (msg != null) {
            // The label is ellipsized to the width minus 16 and centered with integer division.
            // For example, w=80 and textWidth=41 give textX = x + 19.
            String text = Fonts.ellipsize(msg.getString(), Math.max(0, w - 16), Fonts.Role.BUTTON);
            int textWidth = Fonts.width(text, Fonts.Role.BUTTON);
            int textX = x + (w - textWidth) / 2;
            int textY = y + (h - Fonts.lineHeight(Fonts.Role.BUTTON)) / 2;
            Fonts.draw(gfx, text, textX, textY, label, Fonts.Role.BUTTON);
        }
    }

    /**
     * Replaces the top byte; for example, withAlpha(0xAAE4B95B, 0x28) is 0x28E4B95B. Only the low
     * 8 bits of alpha are used.
     */
    private static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
