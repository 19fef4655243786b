/*
 * Drives the client side of the mod through a Launcher that is loaded and set up once, with a
 * fresh integrated server started before each test. Frames and ticks from the Launcher feed
 * animations, UI effects, the render-task queue, the frame monitor and the failover clock.
 * failoverTime reads that clock by filing a real crash report, so every call also adds a report.
 */
package en.antinimus.slib.api.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.TestLog;
import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.api.render.Render;
import en.antinimus.slib.api.ui.Animation;
import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.Style;
import en.antinimus.slib.api.ux.RippleEffect;
import en.antinimus.slib.api.ux.Toast;
import en.antinimus.slib.api.ux.Tooltip;
import en.antinimus.slib.sbs.Failover;
import en.antinimus.slib.sbs.SBS;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class ClientBootstrapTest {

    private static Launcher game;

    @BeforeAll
    static void load() throws Exception {
        TestLog.capture();
        game = new Launcher(Dist.CLIENT);
        // The language value is set to "ru_ru" before loadMod, so client setup chooses the RU font
        // pack that the first test looks for.
        game.minecraft.f_91066_.f_92075_ = "ru_ru";
        game.loadMod();
        game.setup();
    }

    @BeforeEach
    void start() {
        game.startServer();
    }

    /** Failover's game time, as stamped on a crash report. */
    private static long failoverTime() {
        SBS.handleCrash("test.clock", new RuntimeException("clock"));
        return SBS.getRegistry().latestReport().gameTime();
    }

    @Test
    void clientSetupLogsTheFontPackOfTheLanguage() {
        assertTrue(TestLog.text().contains("Slib fonts ready: pack=RU "), TestLog.text());
    }

    @Test
    void registeredShaderDrawsRoundedRectanglesWithTheirUniforms() {
        assertTrue(Rounded.hasShader());
        // The uniforms come straight from the arguments: x 10 goes to RectPos, height 30 to the
        // second RectSize value, and radius 8 to Radius.
        Rounded.draw(new PoseStack(), 10, 20, 40, 30, 8, 0xFF336699);

        BufferUploader.Draw draw = BufferUploader.draws().get(BufferUploader.draws().size() - 1);
        assertEquals("slib:rounded", draw.shader().getName());
        assertSame(DefaultVertexFormat.f_85818_, draw.format());
        assertEquals(10f, Rounded.getShader().m_173348_("RectPos").values()[0]);
        assertEquals(30f, Rounded.getShader().m_173348_("RectSize").values()[1]);
        assertEquals(8f, Rounded.getShader().m_173348_("Radius").values()[0]);
        assertEquals(2f, Rounded.getShader().m_173348_("PixelScale").values()[0]);
    }

    @Test
    void aShaderThatCannotLoadLeavesTheFlatFallbackUntilOneLoads() {
        // A resource provider that finds nothing makes the shader load fail, so Rounded draws
        // through minecraft:position_color with a different vertex format.
        game.modBus.post(new RegisterShadersEvent(location -> Optional.empty()));
        assertFalse(Rounded.hasShader());
        assertTrue(TestLog.text().contains("Slib Rounded shader failed to register, fallback to flat rectangle"));
        Rounded.draw(new PoseStack(), 10, 20, 40, 30, 8, 0xFF336699);
        BufferUploader.Draw draw = BufferUploader.draws().get(BufferUploader.draws().size() - 1);
        assertEquals("minecraft:position_color", draw.shader().getName());
        assertSame(DefaultVertexFormat.f_85815_, draw.format());

        // A later successful registration takes the shader path again.
        game.modBus.post(new RegisterShadersEvent(Launcher.RESOURCES));
        Rounded.draw(new PoseStack(), 10, 20, 40, 30, 8, 0xFF336699);
        assertEquals("slib:rounded", BufferUploader.draws().get(BufferUploader.draws().size() - 1).shader().getName());
    }

    @Test
    void ticksAndFramesDriveAnimationsFailoverTimeFrameMonitorAndRenderQueue() throws Exception {
        // Every effect here is short-lived: 50 to 100 ms, and the toast is dismissed at once. The
        // 110 ms sleep therefore outlasts all of them before the second frame.
        String animation = AnimationRunner.nextId("test");
        AnimationRunner.register(animation, Animation.of(0, 1, 50));
        Toast.info("Saved", null).dismiss();
        Tooltip.show(0, 0, 10, 10, Component.m_237113_("tip"), null, null).delay(0).duration(100);
        RippleEffect.trigger(0, 0, 10, 10, Style.GOLD, 100);
        List<PoseStack> drained = new CopyOnWriteArrayList<>();
        Render.runOnRenderThread(drained::add);

        GuiGraphics first = game.frame();
        // Queued render tasks are drained on the next frame and receive that frame's pose stack.
        assertEquals(List.of(first.m_280168_()), drained);
        Thread.sleep(110);
        game.frame();
        assertEquals(1.0, AnimationRunner.valueOr(animation, 0), 1e-9);
        assertEquals(0, Toast.size());
        assertEquals(0, Tooltip.size());
        assertEquals(0, RippleEffect.activeCount());
        // The 110 ms gap is under the 250 ms pause cutoff, so it counts as a frame sample.
        assertTrue(Boost.get().lastFrameMillis() >= 110, Boost.get().frameStats().summary());

        // On a remote server the client level's clock feeds the failover.
        game.minecraft.setSingleplayerServer(null);
        game.minecraft.f_91073_.setGameTime(5000);
        game.tick();
        assertEquals(5001, failoverTime());
    }

    @Test
    void frameAndTickDriverRules() throws Exception {
        // With the integrated server, the server's tick count feeds the failover, not the level.
        game.minecraft.f_91073_.setGameTime(5000);
        game.tick();
        game.tick();
        // The level's 5000 has no effect here: the server started for this test has ticked twice,
        // so the stamp is 2.
        assertEquals(2, failoverTime());

        // A failing render task is logged and the rest still run.
        List<String> ran = new CopyOnWriteArrayList<>();
        Render.runOnRenderThread(stack -> { throw new IllegalStateException("task"); });
        Render.runOnRenderThread(stack -> ran.add("second"));
        game.frame();
        assertEquals(List.of("second"), ran);
        assertTrue(TestLog.text().contains("Render task failed"));

        // A pause of 250 ms or more between frames is not a frame sample.
        Boost.get().frameMonitor().reset();
        Thread.sleep(260);
        game.frame();
        assertEquals(0, Boost.get().frameStats().sampleCount());

        // A degraded run logs a warning.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(35);
            game.frame();
        }
        assertTrue(Boost.get().isFrameDegraded());
        assertTrue(TestLog.text().contains("SBS frame degraded: Frame last="), TestLog.text());
    }

    @Test
    void clientLogoutClearsClientState() {
        Boost.get().tickBatcher().markRan("test", "key", 1);
        Boost.get().frameMonitor().recordFrameNanos(5_000_000);
        SBS.handleCrash("test.logout", new RuntimeException("boom"));
        AnimationRunner.register(AnimationRunner.nextId("test"), Animation.of(0, 1, 1000));
        Toast.info("Saved", "body");
        Tooltip.show(0, 0, 10, 10, Component.m_237113_("tip"), null, null);
        RippleEffect.trigger(0, 0, 10, 10, Style.GOLD);

        // Logout is expected to empty every client-side store filled above, from tick keys and
        // frame samples to crash reports and UI effects.
        game.logout();

        assertEquals(0, Boost.get().tickBatcher().trackedKeys());
        assertEquals(0, Boost.get().frameStats().sampleCount());
        assertEquals(0, SBS.getRegistry().trackedModules());
        assertEquals(0, SBS.getRegistry().reports().length);
        assertFalse(Failover.get().hasPending());
        assertEquals(0, AnimationRunner.activeCount());
        assertEquals(0, Toast.size());
        assertEquals(0, Tooltip.size());
        assertEquals(0, RippleEffect.activeCount());
    }

    @Test
    void stoppingTheIntegratedServerResetsFailoverButKeepsBoost() throws Exception {
        SBS.handleCrash("test.stop", new RuntimeException("boom"));
        // Stopping the integrated server clears the crash reports but leaves Boost able to run
        // offloads.
        game.stopServer();
        assertEquals(0, SBS.getRegistry().reports().length);
        assertEquals("still running", Boost.get().offload("test", () -> "still running").get());
    }
}
