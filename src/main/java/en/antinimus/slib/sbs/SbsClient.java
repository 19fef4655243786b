package en.antinimus.slib.sbs;

import en.antinimus.slib.Entry;
import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.api.render.Render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Client-side SBS event handlers.
 *
 * <p>Handles the events that drive isolation registry tick rollover,
 * death screen display, and frame-time monitoring.</p>
 */
public final class SbsClient {

    private SbsClient() {}

    /**
     * Client tick handler.
     */
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // END phase only, so the registry advances once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        // Roll forward the registry cool-down window every game tick.
        if (mc.f_91073_ != null && !mc.m_91091_()) {
            // When this condition is false the registry keeps its last game time, so cool-downs
            // stop counting down.
            long gameTime = mc.f_91073_.m_46467_();
            Failover.get().updateGameTime(gameTime);
        }

        // Auto-pop a pending crash report onto the death screen when no
        // screen is currently open AND there is a world loaded.
        if (mc.f_91073_ != null && mc.f_91080_ == null) {
            // At most one report is shown per tick. The rest wait in the queue until the check
            // passes again on a later tick.
            CrashReport report = Failover.get().popPending();
            if (report != null) {
                Screen parent = mc.f_91080_;
                mc.m_91152_(new WarningScreen(parent, report));
            }
        }
    }

    /** Per-frame event from {@code RenderLevelStageEvent} for frame-time monitoring. */
    public static void onRenderFrame(RenderLevelStageEvent event) {
        // One timing sample per frame, taken at a single fixed stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        long now = System.nanoTime();
        // The first frame only sets the baseline.
        if (SbsClient.lastFrameNanos > 0L) {
            long frameNanos = now - SbsClient.lastFrameNanos;
            // Gaps of 250 ms or more are not recorded, so they never skew the frame monitor.
            if (frameNanos > 0L && frameNanos < 250_000_000L) {
                Boost.get().frameMonitor().recordFrameNanos(frameNanos);
                if (Boost.get().isFrameDegraded()) {
                    // The warning is throttled to at most one every 2 seconds.
                    if (now - SbsClient.lastDegradedLogNanos > 2_000_000_000L) {
                        SbsClient.lastDegradedLogNanos = now;
                        Entry.logger().warn("SBS frame degraded: {}",
                            Boost.get().frameStats().summary());
                    }
                }
            }
        }
        SbsClient.lastFrameNanos = now;
    }

    // Per-frame state.
    private static long lastFrameNanos = 0L;
    private static long lastDegradedLogNanos = 0L;

    /** End-of-frame event from {@code RenderGuiEvent.Post} to drain deferred Render ops. */
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (event.getGuiGraphics() != null) {
            Render.drain(event.getGuiGraphics().m_280168_());
        }
    }
}
