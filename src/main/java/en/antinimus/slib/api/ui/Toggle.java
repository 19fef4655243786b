/*
 * Renders a pill-shaped on/off switch as a widget whose thumb slides between the two ends. State
 * lives in the on flag, and motion lives in two animations kept in AnimationRunner under ids made
 * unique per instance: slide runs from 0 (off) to 1 (on), and hover tracks the pointer. Clicks and
 * key handling both go through setOn, which updates narration, restarts the slide from its current
 * value and only then tells the listener. Each render frame refreshes hover, reads the slide value
 * and derives track colour and thumb position from it.
 */
package en.antinimus.slib.api.ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class Toggle extends AbstractWidget {

    private final Style style;
    private boolean on;
    private final Consumer<Boolean> onChange;
    private final int pillH;
    private final int pillW;
    private final int thumbD;
    private final String slideAnimId;
    private final String hoverAnimId;

    public Toggle(Style style, int x, int y, boolean initial, Consumer<Boolean> onChange) {
        // Replacing a null style has to happen inside this delegating call, because the style is
        // needed for the super arguments before any statement can run.
        this(style == null ? Style.GOLD : style, x, y, initial, onChange, true);
    }

    private Toggle(Style s, int x, int y, boolean initial, Consumer<Boolean> onChange, boolean ignored) {
        // super gets a square of togglePillRatio. The pill dimensions are then written to f_93618_
        // and f_93619_ below.
        super(x, y, s.togglePillRatio(), s.togglePillRatio(), Component.m_237119_());
        this.style = s;
        this.pillH = s.togglePillRatio();
        // Example: pillH 20 gives pillW 34 and thumbD 16.
        this.pillW = (int) Math.round(pillH * 1.7);
        this.thumbD = pillH - 4;

        this.on = initial;
        this.onChange = onChange;
        this.slideAnimId = AnimationRunner.nextId("slib:toggle:slide");
        this.hoverAnimId = AnimationRunner.nextId("slib:toggle:hover");

        // The slide starts at rest on the initial end, with the same start and end and a 1 ms
        // duration, so the first frame shows no motion.
        AnimationRunner.register(slideAnimId, Animation.of(initial ? 1.0 : 0.0, initial ? 1.0 : 0.0, 1L, s.easing()));
        AnimationRunner.register(hoverAnimId, Animation.of(0.0, 0.0, s.animationMs(), s.easing()));

        this.f_93618_ = pillW;
        this.f_93619_ = pillH;
        updateNarrationMessage();
    }

    public boolean isOn() { return on; }
    public Style style() { return style; }

    public void setOn(boolean newOn) {
        // Returning early on an unchanged value keeps onChange from firing and the slide from
        // restarting.
        if (newOn == on) return;
        this.on = newOn;
        updateNarrationMessage();
        // The new slide begins from the current value, so a toggle in mid-slide reverses smoothly.
        // If valueOr has nothing, it begins from the opposite end.
        AnimationRunner.register(slideAnimId,
            Animation.of(AnimationRunner.valueOr(slideAnimId, newOn ? 0.0 : 1.0),
                         newOn ? 1.0 : 0.0, style.animationMs(), style.easing()));
        if (onChange != null) onChange.accept(newOn);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setOn(!on);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.f_93624_ || !m_93696_()) return false;
        // These three key codes toggle and consume the event. Any other key, or a widget failing
        // the three checks above, returns false.
        if (keyCode == 32 || keyCode == 257 || keyCode == 335) {
            setOn(!on);
            return true;
        }
        return false;
    }

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        boolean hovered = m_198029_();
        updateHover(hovered);
        double slideProgress = AnimationRunner.valueOr(slideAnimId, on ? 1.0 : 0.0);

        int x = m_252754_();
        int y = m_252907_();

        // The track colour fades with the slide, but the thumb colour switches at once with on.
        int trackColor = blend(style.borderColor(), style.accentColor(), slideProgress);
        int thumbColor = on ? style.accentTextColor() : withAlpha(style.textColor(), 0x99);

        Rounded.draw(gfx.m_280168_(), x, y, pillW, pillH, pillH / 2, trackColor);

        int pad = 2;
        // Example with pillH 20: travel = 34 - 16 - 4 = 14, so at progress 0.5 the thumb sits at x
        // + 9 and y + 2.
        int travel = Math.max(0, pillW - thumbD - pad * 2);
        int thumbX = x + pad + (int) Math.round(travel * slideProgress);
        int thumbY = y + (pillH - thumbD) / 2;
        if (style.borderWidth() > 0) {
            Rounded.draw(gfx.m_280168_(),
                thumbX - style.borderWidth(),
                thumbY - style.borderWidth(),
                thumbD + style.borderWidth() * 2,
                thumbD + style.borderWidth() * 2,
                (thumbD + style.borderWidth() * 2) / 2,
                withAlpha(style.borderColor(), 0x88));
        }
        Rounded.draw(gfx.m_280168_(), thumbX, thumbY, thumbD, thumbD, thumbD / 2, thumbColor);

        if (hovered) {
            int ringOutset = 2;
            Rounded.drawOutline(gfx.m_280168_(),
                x - ringOutset, y - ringOutset, pillW + ringOutset * 2, pillH + ringOutset * 2,
                (pillH + ringOutset * 2) / 2, 1,
                withAlpha(style.accentColor(), 0x55));
        }
    }

    private double updateHover(boolean hovered) {
        double target = hovered ? 1.0 : 0.0;
        double from = AnimationRunner.valueOr(hoverAnimId, 0.0);
        if (Math.abs(target - from) > 0.001) {
            Animation current = AnimationRunner.get(hoverAnimId);
            // A new animation is registered only when none is heading to this target, so a fade in
            // progress is not replaced on every frame.
            if (current == null || current.isFinished() || Math.abs(current.to() - target) > 0.001) {
                AnimationRunner.register(hoverAnimId, Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        return AnimationRunner.valueOr(hoverAnimId, target);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        super.m_168802_(output);
    }

    private void updateNarrationMessage() {
        this.m_93666_(Component.m_237115_(on ? "options.on" : "options.off"));
    }

    private static int withAlpha(int argb, int alpha) {
        // Replaces the top byte: withAlpha(0xFFE4B95B, 0x55) gives 0x55E4B95B.
        return ((alpha & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Interpolates each channel, alpha included, linearly. t = 0 returns a and t = 1 returns b. A
     * channel going from 0x00 to 0xFF at t = 0.5 rounds 127.5 up to 0x80.
     */
    private static int blend(int a, int b, double t) {
        int ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF, aa = (a >>> 24) & 0xFF;
        int br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF, ba = (b >>> 24) & 0xFF;
        int rr = (int) Math.round(ar + (br - ar) * t);
        int rg = (int) Math.round(ag + (bg - ag) * t);
        int rb = (int) Math.round(ab + (bb - ab) * t);
        int ra = (int) Math.round(aa + (ba - aa) * t);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }
}
