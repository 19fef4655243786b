/*
 * Holds one double kept within a range and on a step grid, and draws it between a minus and a plus
 * button. Every change, whether from a click, a key or a held button, goes through setValue, which
 * snaps the input to the grid and ignores changes too small to count. Only after a real change
 * does it refresh the label and call onChange. A click on either end fires one step at once and
 * records a hold. Each render call then runs tickHold, which adds steps on timers until one of the
 * two handlers that clear holdDir runs.
 */
package en.antinimus.slib.api.ui;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Numeric stepper with {@code [-] value [+]} controls. The decrement and
 * increment buttons snap to {@link #step} increments, clamp to
 * {@code [min, max]}, and notify on any actual change.
 *
 * <p>Hold-to-repeat: pressing and holding either button after a brief delay
 * will fire {@code increment}/{@code decrement} on a repeating timer until
 * release. Repeats are checked on every render call against wall-clock time.
 */
public final class Stepper extends AbstractWidget {

    /**
     * Delay after a press before repeating starts; together with HOLD_REPEAT_MS, a hold fires its
     * first repeat 400 ms in and then at most one step per 60 ms.
     */
    private static final long HOLD_START_MS = 400;
    private static final long HOLD_REPEAT_MS = 60;

    private final Style style;
    private double value;
    private final double min, max, step;
    private final DoubleConsumer onChange;
    private final int buttonWidth;
    private int holdDir;                 // -1=decrement, +1=increment, 0=none
    private long holdStartNanos;
    private long lastRepeatNanos;

    public Stepper(Style style, int x, int y, int width, int height,
                   double initial, double min, double max, double step,
                   DoubleConsumer onChange) {
        // The width is raised to fit two square buttons, each as wide as the height, plus 24
        // pixels for the value; a height of 20 gives a width of at least 64.
        super(x, y, Math.max(width, height * 2 + 24), height, Component.m_237119_());
        Style s = style == null ? Style.GOLD : style;
        this.style = s;
        // Non-finite bounds fall back, min to 0 and max to the sanitised min, and reversed bounds
        // are swapped, so min <= max holds for clamp and snap.
        double safeMin = Double.isFinite(min) ? min : 0;
        double safeMax = Double.isFinite(max) ? max : safeMin;
        if (safeMin > safeMax) { this.min = safeMax; this.max = safeMin; }
        else { this.min = safeMin; this.max = safeMax; }
        // A non-finite, zero or negative step becomes 1, which keeps the division in snap defined.
        this.step = Double.isFinite(step) && step > 0 ? step : 1;
        this.value = snap(initial);
        this.onChange = onChange;
        this.buttonWidth = height;
        m_93666_(Component.m_237113_(formatValue()));
    }

    public double value() { return value; }
    public Style style() { return style; }

    public void setValue(double v) {
        double next = snap(v);
        // Changes below 1e-12 count as none: an increment when already at max snaps back to max
        // and returns here, without relabelling or calling onChange.
        if (Math.abs(next - value) < 1e-12) return;
        value = next;
        m_93666_(Component.m_237113_(formatValue()));
        if (onChange != null) onChange.accept(next);
    }

    public void increment() { setValue(value + step); }
    public void decrement() { setValue(value - step); }

    private double clamp(double v) {
        // NaN and both infinities map to min, positive infinity included.
        if (!Double.isFinite(v)) return min;
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private double snap(double v) {
        double next = clamp(v);
        // Pin to nearest multiple of step relative to min.
        next = min + Math.round((next - min) / step) * step;
        // Clamping again is needed because rounding can land past max: with min 0, max 1 and step
        // 0.4, the value 1 is 2.5 steps, rounds to 3 and gives 1.2, which clamps to 1.
        return clamp(next);
    }

    private String formatValue() {
        // Whole values on steps of 1 or more print a whole number. Others print two decimals, so
        // 0.25 shows as "0.25" and 1.5 on a grid from 0.5 as "1.50".
        if (step >= 1.0 && value == Math.rint(value)) return String.valueOf(Math.round(value));
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The leftmost buttonWidth pixels decrement and the rightmost increment; a click between
        // them changes nothing and starts no hold.
        if (mouseX < m_252754_() + buttonWidth) {
            decrement();
            startHold(-1);
        } else if (mouseX >= m_252754_() + m_5711_() - buttonWidth) {
            increment();
            startHold(+1);
        }
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        holdDir = 0;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        holdDir = 0;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key input is left unhandled, returning false, unless all three checks pass; Home and End
        // below go through setValue, so they snap and notify only on a real change.
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        if (keyCode == 263 /* left */ || keyCode == 264 /* down */
                || keyCode == 45 /* - */ || keyCode == 333 /* numpad - */) {
            decrement();
            return true;
        }
        if (keyCode == 262 /* right */ || keyCode == 265 /* up */
                || keyCode == 61 /* = */ || keyCode == 334 /* numpad + */) {
            increment();
            return true;
        }
        if (keyCode == 268 /* home */) { setValue(min); return true; }
        if (keyCode == 269 /* end  */) { setValue(max); return true; }
        return false;
    }

    private void startHold(int dir) {
        holdDir = dir;
        holdStartNanos = System.nanoTime();
        // Starting lastRepeatNanos at the press time makes the first repeat due as soon as the
        // start delay has passed, since by then the repeat gap has passed too.
        lastRepeatNanos = holdStartNanos;
    }

    private void tickHold() {
        if (holdDir == 0) return;
        long now = System.nanoTime();
        // Timing uses elapsed wall-clock time but only advances on render calls: with frames 50 ms
        // apart, repeats land about every 100 ms, because a 50 ms gap is under HOLD_REPEAT_MS.
        long heldMs = (now - holdStartNanos) / 1_000_000L;
        if (heldMs < HOLD_START_MS) return;
        long sinceRepeat = (now - lastRepeatNanos) / 1_000_000L;
        if (sinceRepeat < HOLD_REPEAT_MS) return;
        lastRepeatNanos = now;
        if (holdDir < 0) decrement(); else increment();
    }

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Hold repeats run before drawing, so the label shows the value after this frame's step.
        tickHold();
        int x = m_252754_(), y = m_252907_(), w = m_5711_(), h = m_93694_();
        Rounded.draw(gfx.m_280168_(), x, y, w, h, style.cornerRadius(), style.surfaceColor());
        if (style.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h,
                    style.cornerRadius(), style.borderWidth(), style.borderColor());
        }

        drawButton(gfx, x, y, h, true);
        drawButton(gfx, x + w - h, y, h, false);

        String s = formatValue();
        int tw = Fonts.width(s, Fonts.Role.BOLD);
        int tx = x + (w - tw) / 2;
        int ty = y + (h - Fonts.lineHeight(Fonts.Role.BOLD)) / 2 + 1;
        Fonts.draw(gfx, s, tx, ty, style.textColor(), Fonts.Role.BOLD);
    }

    private void drawButton(GuiGraphics gfx, int x, int y, int h, boolean isMinus) {
        // Each button is inset 2 pixels inside its square, with the corner radius cut by 2 but
        // never below 0, and is drawn on the border colour at alpha 0x66.
        int bg = withAlpha(style.borderColor(), 0x66);
        Rounded.draw(gfx.m_280168_(), x + 2, y + 2, h - 4, h - 4,
                Math.max(0, style.cornerRadius() - 2), bg);
        String glyph = isMinus ? "-" : "+";
        int tw = Fonts.width(glyph, Fonts.Role.BOLD);
        int tx = x + (h - tw) / 2;
        int ty = y + (h - Fonts.lineHeight(Fonts.Role.BOLD)) / 2 + 1;
        Fonts.draw(gfx, glyph, tx, ty, style.textColor(), Fonts.Role.BOLD);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }

    private static int withAlpha(int argb, int alpha) {
        // Keeps the low 24 bits and replaces the top byte: 0xAAE4B95B with alpha 0x66 becomes
        // 0x66E4B95B.
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
