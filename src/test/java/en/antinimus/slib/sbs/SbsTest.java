/*
 * Checks SBS crash guarding. runSafely, getSafely and callSafely catch failures per module.
 * IsolationRegistry uses crash times to decide whether a module is enabled, cooling down or
 * isolated. Failover queues reports that open a WarningScreen on a later game tick. The client
 * loads once with the log captured, and each test starts a server and resets the Failover session;
 * game ticks are the clock the crash reports record.
 */
package en.antinimus.slib.sbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.TestLog;
import en.antinimus.slib.api.ui.BlurBackground;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class SbsTest {

    private static Launcher game;

    @BeforeAll
    static void load() throws Exception {
        TestLog.capture();
        game = new Launcher(Dist.CLIENT);
        game.loadMod();
        game.setup();
    }

    @BeforeEach
    void start() {
        game.startServer();
        Failover.get().resetSession();
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.tick();
        }
    }

    private static void crash(String module) {
        // Records a crash for the module by letting runSafely catch an IllegalStateException.
        SBS.runSafely(module, () -> { throw new IllegalStateException("bad state"); });
    }

    private static String drawn(GuiGraphics gfx) {
        return String.join(" ", gfx.texts().stream().map(GuiGraphics.Text::text).toList());
    }

    @Test
    void crashesCoolDownThenIsolateUntilReset() {
        // After ten ticks the report's gameTime shows the tick of the crash.
        ticks(10);
        crash("test.mod");
        CrashReport report = SBS.getRegistry().latestReport();
        assertEquals("test.mod: IllegalStateException - bad state", report.shortDescription());
        assertEquals(10, report.gameTime());
        assertEquals("minecraft:overworld", report.levelId());
        assertTrue(TestLog.text().contains("SBS caught test.mod on CLIENT"));

        // During the cool-down getSafely skips the work and returns the fallback 0. The work runs
        // again 100 ticks after the crash.
        assertEquals(0, SBS.getSafely("test.mod", () -> 1, 0));
        ticks(99);
        assertEquals(0, SBS.getSafely("test.mod", () -> 1, 0));
        ticks(1);
        assertEquals(1, SBS.getSafely("test.mod", () -> 1, 0));
        assertEquals(ModuleState.ENABLED, SBS.getRegistry().stateOf("test.mod"));

        crash("test.mod");
        ticks(100);
        crash("test.mod");
        // The success forgot the first crash, so two crashes only cool the module down.
        assertEquals(ModuleState.COOLDOWN, SBS.getRegistry().stateOf("test.mod"));
        ticks(100);
        crash("test.mod");
        // A third crash within the window isolates the module. Isolation outlasts 200 more ticks,
        // and resetModule lifts it.
        assertEquals(ModuleState.ISOLATED, SBS.getRegistry().stateOf("test.mod"));
        ticks(200);
        AtomicInteger runs = new AtomicInteger();
        SBS.runSafely("test.mod", runs::incrementAndGet);
        assertEquals(0, runs.get());

        SBS.getRegistry().resetModule("test.mod");
        SBS.runSafely("test.mod", runs::incrementAndGet);
        assertEquals(1, runs.get());
    }

    @Test
    void warningScreenShowsTheCrashScrollsAndDismisses() {
        crash("test.screen");
        // The crash only queues a report. The screen opens on the next tick.
        assertNull(game.minecraft.f_91080_);
        game.tick();
        WarningScreen screen = assertInstanceOf(WarningScreen.class, game.minecraft.f_91080_);

        GuiGraphics gfx = game.frame();
        String text = drawn(gfx);
        // The text runs title, body, affected module, short description, then the DISCORD copy,
        // and ends with "Ignore and continue".
        assertTrue(text.startsWith("Warning! " + WarningCopy.BODY.getString()
            + " Affected module: test.screen test.screen: IllegalStateException - bad state "
            + WarningCopy.DISCORD.getString()), text);
        assertTrue(text.endsWith("Ignore and continue"), text);

        // The wheel over the text scrolls it.
        GuiGraphics.Text title = gfx.texts().get(0);
        // One notch of −1 over the title moves the text up 30 px on the next frame.
        assertTrue(screen.m_6050_(title.x() + 10, title.y() + 5, -1));
        assertEquals(title.y() - 30, game.frame().texts().get(0).y());

        AbstractWidget button = screen.m_6702_().get(0);
        // A click 5 px inside the first widget leaves no screen and disposes BlurBackground.
        assertTrue(screen.m_6375_(button.m_252754_() + 5, button.m_252907_() + 5, 0));
        assertNull(game.minecraft.f_91080_);
        assertTrue(BlurBackground.isDisposed());
    }

    @Test
    void warningScreenEscapeReturnsToItsParentAndANullReportOmitsTheCrashLines() {
        Screen parent = new Screen(Component.m_237113_("Parent")) {};
        // A null report keeps the title, body and DISCORD copy but drops the module and
        // description lines.
        game.minecraft.m_91152_(new WarningScreen(parent, null));
        assertFalse(BlurBackground.isDisposed());
        String text = drawn(game.frame());
        assertFalse(text.contains("Affected module"), text);
        assertTrue(text.contains("Warning! " + WarningCopy.BODY.getString() + " " + WarningCopy.DISCORD.getString()));

        // Escape brings back the parent screen rather than no screen, and disposes the blur.
        assertTrue(game.minecraft.f_91080_.m_7933_(256, 0, 0));
        assertSame(parent, game.minecraft.f_91080_);
        assertTrue(BlurBackground.isDisposed());
    }

    @Test
    void pendingReportsWaitForALevelAndNoScreenAndOpenOnePerTick() {
        Screen open = new Screen(Component.m_237113_("Open")) {};
        game.minecraft.m_91152_(open);
        // Both crashes happen while another screen is open, and the tick leaves that screen in
        // place.
        crash("test.first");
        crash("test.second");
        game.tick();
        assertSame(open, game.minecraft.f_91080_);

        // With no screen but f_91073_ null, the tick still opens nothing.
        game.minecraft.m_91152_(null);
        game.minecraft.f_91073_ = null;
        game.tick();
        assertNull(game.minecraft.f_91080_);

        // Once the server is back, one tick opens one WarningScreen, and "test.second" stays
        // pending.
        game.startServer();
        game.tick();
        assertInstanceOf(WarningScreen.class, game.minecraft.f_91080_);
        assertEquals("test.second", Failover.get().pending().module());
    }

    @Test
    void pendingQueueKeepsTheNewestTen() {
        // Twelve crashes leave the newest ten, burst2 to burst11, and popPending hands out the
        // oldest of these first.
        for (int i = 0; i < 12; i++) {
            SBS.handleCrash("test.burst" + i, new RuntimeException());
        }
        assertEquals("test.burst2", Failover.get().popPending().module());
    }

    @Test
    void safeCallsRejectEmptyModulesContainErrorsAndIgnoreMissingWork() {
        // Empty or null module names throw IllegalArgumentException. Null work is skipped, returns
        // the fallback and tracks no module.
        assertThrows(IllegalArgumentException.class, () -> SBS.runSafely("", () -> {}));
        assertThrows(IllegalArgumentException.class, () -> SBS.getSafely(null, () -> 1, 0));
        SBS.runSafely("test.none", null);
        assertEquals(5, SBS.getSafely("test.none", null, 5));
        assertEquals(0, SBS.getRegistry().trackedModules());

        // callSafely also catches an Error such as StackOverflowError, returns null and cools the
        // module down.
        assertNull(SBS.callSafely("test.error", () -> { throw new StackOverflowError(); }));
        assertEquals(ModuleState.COOLDOWN, SBS.getRegistry().stateOf("test.error"));

        // An empty module or a null throwable records nothing, so the only report is test.error's.
        SBS.handleCrash("", new RuntimeException());
        SBS.handleCrash("test.null", null);
        assertEquals(1, SBS.getRegistry().reports().length);
    }

    @Test
    void registryIsolatesWithinTheSlidingWindowAndHoldsIsolation() {
        IsolationRegistry registry = new IsolationRegistry();
        // Crashes for a at 0, 500 and 1100 all fall in one window, so a is isolated.
        for (long time : new long[] {0, 500, 1100}) {
            registry.registerFailure("a", new CrashReport("a", null, time, 0, "", "t"));
        }
        assertEquals(ModuleState.ISOLATED, registry.stateOf("a"));
        // For b, the crash at 0 has left the window by 1300 and 1400. Only two count, so b cools
        // down until 1400 + 100 = 1500.
        for (long time : new long[] {0, 1300, 1400}) {
            registry.registerFailure("b", new CrashReport("b", null, time, 0, "", "t"));
        }
        assertEquals(ModuleState.COOLDOWN, registry.stateOf("b"));
        assertTrue(registry.shouldSkip("b", 1499));
        assertFalse(registry.shouldSkip("b", 1500));

        // A success after the cool-down forgets earlier crashes.
        registry.clearExpired(1500);
        registry.clearFailureState("b", 1500);
        registry.registerFailure("b", new CrashReport("b", null, 1500, 0, "", "t"));
        assertEquals(ModuleState.COOLDOWN, registry.stateOf("b"));

        // A crash after the window has passed leaves an isolated module isolated.
        registry.registerFailure("a", new CrashReport("a", null, 2000, 0, "", "t"));
        // Clearing failure state after the window does not lift isolation.
        registry.clearExpired(2100);
        registry.clearFailureState("a", 2100);
        assertEquals(ModuleState.ISOLATED, registry.stateOf("a"));
        assertTrue(registry.shouldSkip("a", 2100));

        // Reports are capped at ten. Of c0 to c11 the oldest two are dropped, so c2 comes first.
        for (int i = 0; i < 12; i++) {
            registry.registerFailure("c", new CrashReport("c" + i, null, 0, 0, "", "t"));
        }
        assertEquals(10, registry.reports().length);
        assertEquals("c2", registry.reports()[0].module());
    }

    @Test
    void shortDescriptionAndStackHeadFollowTheThrowable() {
        // An empty message leaves no " - message" part, and a null throwable reads "null
        // throwable".
        assertEquals("m: RuntimeException", new CrashReport("m", new RuntimeException(""), 0, 0, null, null).shortDescription());
        assertEquals("m: null throwable", new CrashReport("m", null, 0, 0, null, null).shortDescription());
        Throwable t = new RuntimeException();
        t.setStackTrace(new StackTraceElement[] {new StackTraceElement("A", "run", "A.java", 1)});
        // stackHead(5) prints the single frame as one tab-indented "at" line, and stackHead(0)
        // prints nothing.
        assertEquals("\tat A.run(A.java:1)\n", new CrashReport("m", t, 0, 0, null, null).stackHead(5));
        assertEquals("", new CrashReport("m", t, 0, 0, null, null).stackHead(0));
    }
}
