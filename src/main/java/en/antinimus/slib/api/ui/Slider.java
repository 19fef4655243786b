/*
 * A horizontal slider widget that keeps its value inside [min, max], snapped to a step grid
 * anchored at min, and passes each change to a callback. Click and drag go through
 * updateFromMouse, which turns the pointer's x into a ratio along the bar and sets the value
 * without animation. Keys move the value by one unit. The public single-argument setValue animates
 * unless a drag is in progress. Rendering uses the animated value, or the raw value while
 * dragging, to place the fill and thumb, and it reserves room on the right for an optional value
 * label. Per-instance animation ids keep the hover and value animations of separate sliders apart.
 */
package en.antinimus.slib.api.ui;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class Slider extends AbstractWidget {

    private final Style style;
    private final double min;
    private final double max;
    /**
     * 0 means continuous, with no snapping.
     */
    private final double step;
    private final DoubleConsumer onChange;
    private final Component valueFormat;
    private final boolean showValue;

    /**
     * Always stored already clamped and snapped.
     */
    private double value;
    /**
     * Set in m_5716_ and cleared in m_6348_ and m_7691_; m_7979_ moves the value only while it is
     * set.
     */
    private boolean dragging;

    private String hoverAnimId;
    private String valueAnimId;

    public Slider(Style style, int x, int y, int width, int height,
                  double initialValue, double min, double max, double step,
                  Component valueFormat, boolean showValue,
                  DoubleConsumer onChange) {
        super(x, y, width, height, Component.m_237119_());
        Style s = (style == null) ? Style.GOLD : style;
        this.style = s;
        // A non-finite min becomes 0 and a non-finite max becomes min; reversed bounds are
        // swapped, so min 10 and max 2 give the range [2, 10].
        double safeMin = Double.isFinite(min) ? min : 0.0;
        double safeMax = Double.isFinite(max) ? max : safeMin;
        if (safeMin <= safeMax) {
            this.min = safeMin;
            this.max = safeMax;
        } else {
            this.min = safeMax;
            this.max = safeMin;
        }
        // A non-finite, zero or negative step turns snapping off.
        this.step = Double.isFinite(step) && step > 0 ? step : 0.0;
        // snap reads min, max and step, so they must be assigned before this line.
        this.value = snap(initialValue);
        this.valueFormat = valueFormat;
        this.showValue = showValue;
        this.onChange = onChange;
        this.hoverAnimId = AnimationRunner.nextId("slib:slider:hover");
        this.valueAnimId = AnimationRunner.nextId("slib:slider:value");
        // Both animations are registered at rest up front, so the first frame already has entries
        // for these ids.
        AnimationRunner.register(hoverAnimId,
                Animation.of(0, 0, s.animationMs(), s.easing()));
        AnimationRunner.register(valueAnimId,
                Animation.of(value, value, 1L, s.easing()));
        m_93666_(Component.m_237113_(formatValue()));
    }

    public double value() { return value; }

    public void setValue(double newValue) {
        // Animates only while no drag is active, so the thumb follows the pointer directly during
        // a drag.
        setValue(newValue, !dragging);
    }

    public void setValue(double newValue, boolean animate) {
        double next = snap(newValue);
        // When the value does not change, onChange is not called. A non-animated call still
        // re-registers a resting animation at next, which cuts off any fade in progress.
        if (Math.abs(next - value) < 1.0E-12) {
            if (!animate) AnimationRunner.register(valueAnimId,
                    Animation.of(next, next, 1, style.easing()));
            return;
        }
        value = next;
        m_93666_(Component.m_237113_(formatValue()));
        if (animate) {
            // The new animation starts from the currently shown value, so repeated calls continue
            // from where the thumb is.
            AnimationRunner.register(valueAnimId,
                    Animation.of(AnimationRunner.valueOr(valueAnimId, next), next,
                            style.animationMs(), style.easing()));
        } else {
            AnimationRunner.register(valueAnimId,
                    Animation.of(next, next, 1, style.easing()));
        }
        // The callback runs last, with the snapped value, after the state, text and animation have
        // been updated.
        if (onChange != null) onChange.accept(next);
    }

    public Style style() { return style; }

    private double clamp(double v) {
        // NaN and infinities fall to min.
        if (!Double.isFinite(v)) return min;
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private double snap(double v) {
        double next = clamp(v);
        if (step > 0.0) {
            // With min 0.5 and step 1, an input of 2.2 gives 0.5 + round(1.7) = 2.5. The second
            // clamp handles rounding past max: with max 10 and step 4, an input of 10 rounds to 12
            // and is clamped back to 10.
            next = min + Math.round((next - min) / step) * step;
        }
        return clamp(next);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The value jumps to the click point first; setting dragging then lets later drag events
        // keep updating it.
        updateFromMouse(mouseX);
        dragging = true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging) {
            updateFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        dragging = false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key input is handled only when f_93623_, f_93624_ and m_93696_() are all true.
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        // With no step, one unit is 1% of the range, but at least 1e-6; a continuous 0 to 50
        // slider moves 0.5 per key.
        double unit = step > 0.0 ? step : Math.max(1.0E-6, (max - min) / 100.0);
        switch (keyCode) {
            // Codes 262 and 265 add a unit, 263 and 264 subtract one, and 268 and 269 jump to min
            // and max. None of them animate, and setValue clamps and snaps each result.
            case 262, 265 -> {
                setValue(value + unit, false);
                return true;
            }
            case 263, 264 -> {
                setValue(value - unit, false);
                return true;
            }
            case 268 -> {
                setValue(min, false);
                return true;
            }
            case 269 -> {
                setValue(max, false);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void updateFromMouse(double mouseX) {
        // The bar starts half a thumb in from the left and loses the label reserve on the right.
        // With x 0, width 200, thumb 10 and no label, barX is 5 and barW is 190, so mouseX 100
        // gives ratio 0.5, the middle of the range; pointers beyond the bar clamp to the ends.
        int padding = style.thumbDiameter() / 2;
        int barX = m_252754_() + padding;
        int barW = Math.max(1, m_5711_() - padding * 2 - valueLabelReserve());
        double ratio = (mouseX - barX) / barW;
        if (ratio < 0) ratio = 0;
        if (ratio > 1) ratio = 1;
        setValue(min + (max - min) * ratio, false);
    }


    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int w = m_5711_();
        int h = m_93694_();
        boolean hovered = dragging || m_198029_();
        double hoverProgress = updateHover(hovered);
        // While dragging, the raw value is drawn so the thumb stays under the pointer without
        // easing lag.
        double displayValue = dragging ? value : AnimationRunner.valueOr(valueAnimId, value);

        double lift = style.hoverLift() * hoverProgress;
        int trackH = style.trackHeight();
        // The track rises by up to hoverLift pixels as the hover fade completes.
        int trackY = y + (h - trackH) / 2 - (int) lift;

        int padding = style.thumbDiameter() / 2;
        int barX = x + padding;
        int barW = Math.max(1, w - padding * 2 - valueLabelReserve());
        // The 1e-9 floor avoids dividing by zero when min equals max; the ratio is then 0.
        double animRatio = (displayValue - min) / Math.max(1.0E-9, max - min);
        int fillW = (int) Math.round(barW * animRatio);

        int trackColor = withAlpha(style.borderColor(), 0x66);
        int fillColor = style.accentColor();
        int thumbColor = style.accentColor();

        Rounded.draw(gfx.m_280168_(), barX, trackY, barW, trackH, trackH / 2, trackColor);

        if (fillW > 0) {
            Rounded.draw(gfx.m_280168_(), barX, trackY, fillW, trackH, trackH / 2, fillColor);
        }

        int thumbD = style.thumbDiameter();
        // The thumb is centred on the end of the fill.
        int thumbX = barX + fillW - thumbD / 2;
        int thumbY = trackY + trackH / 2 - thumbD / 2;

        // The border ring is a larger circle drawn first, so the thumb covers its middle.
        if (style.borderWidth() > 0) {
            Rounded.draw(gfx.m_280168_(),
                    thumbX - style.borderWidth(), thumbY - style.borderWidth(),
                    thumbD + style.borderWidth() * 2, thumbD + style.borderWidth() * 2,
                    (thumbD + style.borderWidth() * 2) / 2,
                    withAlpha(style.borderColor(), 0x88));
        }
        Rounded.draw(gfx.m_280168_(), thumbX, thumbY, thumbD, thumbD, thumbD / 2, thumbColor);

        if (showValue) {
            String text = formatValue();
            int tw = Fonts.width(text, Fonts.Role.LABEL);
            // The label is right-aligned to the widget edge, inside the space that
            // valueLabelReserve takes off the bar.
            int tx = x + w - tw;
            int ty = y + (h - Fonts.lineHeight()) / 2 + 1;
            int color = hovered ? style.accentColor() : style.mutedTextColor();
            Fonts.draw(gfx, text, tx, ty, color, Fonts.Role.LABEL);
        }

        if (hovered) {
            // The bubble is a quarter of the widget wide, at least 40 px and never wider than the
            // widget. It is centred on the thumb and shifted to stay inside the widget: width 200
            // gives 50, and a thumb at x + 10 would put it at x - 15, so it moves to x. It shows
            // the stored value, which can be ahead of an animating thumb.
            int labelW = Math.max(1, Math.min(w, Math.max(40, w / 4)));
            int labelH = 18;
            int labelX = barX + fillW - labelW / 2;
            int labelY = y - labelH - 4;
            if (labelX < x) labelX = x;
            if (labelX + labelW > x + w) labelX = x + w - labelW;
            Rounded.draw(gfx.m_280168_(), labelX, labelY, labelW, labelH, 4,
                    withAlpha(style.surfaceColor(), 0xF0));
            String t = formatValue();
            int tw = Fonts.width(t, Fonts.Role.BOLD);
            Fonts.draw(gfx, t, labelX + (labelW - tw) / 2,
                    labelY + (labelH - Fonts.lineHeight()) / 2 + 1,
                    style.textColor(), Fonts.Role.BOLD);
        }
    }

    /**
     * Follows the same restart rule as Sidebar's hover fade: a new animation starts only when none
     * is already heading to the target.
     */
    private double updateHover(boolean hovered) {
        double target = hovered ? 1.0 : 0.0;
        double from = AnimationRunner.valueOr(hoverAnimId, 0.0);
        if (Math.abs(target - from) > 0.001) {
            Animation current = AnimationRunner.get(hoverAnimId);
            if (current == null || current.isFinished() || Math.abs(current.to() - target) > 0.001) {
                AnimationRunner.register(hoverAnimId,
                        Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        return AnimationRunner.valueOr(hoverAnimId, target);
    }

    private String formatValue() {
        return formatValue(value);
    }

    /**
     * Whole values on steps of 1 or more print as integers, otherwise with two decimals in the ROOT
     * locale, so a grid anchored at 0.5 shows 2.50. Every "%s" in the template is replaced. A
     * template without "%s" is shown as is, and the number is dropped. For example, "Vol %s" with
     * step 0.05 and value 0.5 gives "Vol 0.50".
     */
    private String formatValue(double numberValue) {
        String number = step >= 1.0 && numberValue == Math.rint(numberValue)
                ? String.valueOf(Math.round(numberValue))
                : String.format(Locale.ROOT, "%.2f", numberValue);
        if (valueFormat == null) return number;
        String template = valueFormat.getString();
        if (template.contains("%s")) return template.replace("%s", number);
        return template;
    }

    /**
     * Uses the wider of the formatted min and max plus an 8 px gap; it depends only on the bounds,
     * so the bar width does not change as the value moves.
     */
    private int valueLabelReserve() {
        if (!showValue) return 0;
        int labelWidth = Math.max(Fonts.width(formatValue(min), Fonts.Role.LABEL),
                Fonts.width(formatValue(max), Fonts.Role.LABEL));
        return labelWidth + 8;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // The title is always output; the usage hint is added only when f_93623_ is true, with its
        // key chosen by m_93696_().
        output.m_169146_(NarratedElementType.TITLE, m_5646_());
        if (!f_93623_) return;
        output.m_169146_(NarratedElementType.USAGE,
                Component.m_237115_(m_93696_() ? "narration.slider.usage.focused" : "narration.slider.usage.hovered"));
    }

    private static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

}
