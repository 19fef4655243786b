/*
 * On the start phase of each render tick, advances AnimationRunner and hands the same clamped
 * delta to toasts, tooltips and ripples, skipping them when under a millisecond passed.
 */
package en.antinimus.slib.api.ui;

import en.antinimus.slib.api.ux.RippleEffect;
import en.antinimus.slib.api.ux.Toast;
import en.antinimus.slib.api.ux.Tooltip;

import net.minecraftforge.event.TickEvent;

public final class AnimationTicker {

    private AnimationTicker() {}

    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        AnimationRunner.tick();
        long delta = Math.max(0L, AnimationRunner.lastDeltaMs());
        if (delta > 0L) {
            Toast.tick(delta);
            Tooltip.tick(delta);
            RippleEffect.tick(delta);
        }
    }

}
