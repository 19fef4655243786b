/*
 * Runs a dedicated server from load to stop and checks that the client hooks stay off. It also
 * checks that server ticks stamp crash reports, that logout ends the player's schedules, packet
 * guard entry and cleanups, and that stopping clears reports and shuts Boost down.
 */
package en.antinimus.slib.api.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.TestLog;
import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.api.security.PacketGuard;
import en.antinimus.slib.sbs.CrashReport;
import en.antinimus.slib.sbs.Failover;
import en.antinimus.slib.sbs.SBS;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The dedicated server; Boost shuts down at its stop, so no other test shares this JVM. */
class ServerBootstrapTest {

    @Test
    void dedicatedServerLoadsWithoutClientHooksAndItsDriversClearStateAndShutBoostDown() throws Exception {
        TestLog.capture();
        Launcher game = Launcher.start(Dist.DEDICATED_SERVER);
        assertTrue(TestLog.text().contains("Slib 1.0.0 loaded on DEDICATED_SERVER (loader forge)"), TestLog.text());
        assertFalse(ClientBootstrap.isInitialized());
        assertFalse(TestLog.text().contains("Slib client lifecycle hooks registered"));

        for (int i = 0; i < 5; i++) {
            game.tick();
        }
        SBS.handleCrash("test.server", new RuntimeException("boom"));
        CrashReport report = SBS.getRegistry().latestReport();
        // Five ticks give game time 5 on the report, tagged with the overworld level id, and the
        // crash is recorded at once, leaving nothing pending.
        assertEquals(5, report.gameTime());
        assertEquals("minecraft:overworld", report.levelId());
        assertFalse(Failover.get().hasPending());

        UUID id = game.player.m_20148_();
        Boost.get().scheduleForPlayer(id, "test", "later", () -> {}, 60_000);
        PacketGuard guard = new PacketGuard();
        Registry.registerPacketGuard(guard);
        guard.markRefreshed(game.player, game.player.m_284548_());
        AtomicBoolean cleaned = new AtomicBoolean();
        Registry.registerDisconnectCleanup(id, () -> cleaned.set(true));

        // Logout is expected to end the player's 60 s schedule, drop the player from the
        // registered packet guard and run the cleanup.
        game.logout();
        assertEquals(0, Boost.get().activeSchedules());
        assertEquals(0, guard.trackedPlayers());
        assertTrue(cleaned.get());

        game.stopServer();
        assertEquals(0, SBS.getRegistry().reports().length);
        assertTrue(TestLog.text().contains("SBS Boost shutdown requested"));
        // After the stop, Boost no longer runs offloaded work, and the future completes with null
        // instead of "ran".
        assertNull(Boost.get().offload("test", () -> "ran").get());
    }
}
