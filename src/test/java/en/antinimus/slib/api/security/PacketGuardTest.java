/*
 * Tests PacketGuard, a per-player gate checked on a dedicated server. Each tryAcquire call is
 * judged against rate, cool-down, reach and dimension at the level's current game time, and
 * returns a result carrying allowed, reason and gameTime. The tests move time with setGameTime
 * between calls. A guard keeps per-player state that logout, staleness and dispose drop, and it
 * appears in Registry.packetGuards while alive.
 */
package en.antinimus.slib.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import en.antinimus.slib.api.bootstrap.Registry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class PacketGuardTest {

    static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.start(Dist.DEDICATED_SERVER);
    }

    @Test
    void aGuardDecidesByRateCoolDownDistanceAndDimensionAndForgetsThePlayerAtLogout() {
        ServerPlayer player = game.player;
        ServerLevel overworld = game.server.m_129783_();
        // From the checks below, a call 1 tick after an allowed one is rate limited, 4 ticks after
        // is in cool-down, and 5 ticks after passes, so rate is checked before cool-down.
        PacketGuard guard = new PacketGuard("mymod", 2, 5, 8.0);
        player.m_6034_(0, 64, 0);

        overworld.setGameTime(100);
        assertTrue(guard.tryAcquire(player, overworld, new BlockPos(3, 64, 3)).allowed());
        overworld.setGameTime(101);
        // A null target skips the reach check.
        assertEquals("rate limited", guard.tryAcquire(player, overworld, null).reason());
        overworld.setGameTime(104);
        assertEquals("cooldown active", guard.tryAcquire(player, overworld, null).reason());
        overworld.setGameTime(105);
        assertEquals(105, guard.tryAcquire(player, overworld, null).gameTime());
        assertEquals("too far from target", guard.tryAcquire(player, overworld, new BlockPos(20, 64, 0)).reason());
        ServerLevel nether = game.server.addLevel(ResourceKey.create(new ResourceLocation("minecraft", "the_nether")));
        // A target level that differs from the player's level gives the dimension reason.
        assertEquals("player and target are in different dimensions", guard.tryAcquire(player, nether, null).reason());

        // Several calls for one player still track a single entry.
        assertEquals(1, guard.trackedPlayers());
        game.logout();
        assertEquals(0, guard.trackedPlayers());
    }

    @Test
    void rejectionsSpendNoTicksAndStaleOrDisposedStateIsDropped() {
        ServerLevel overworld = game.server.m_129783_();
        ServerPlayer near = new ServerPlayer(game.server, overworld, new GameProfile(UUID.randomUUID(), "Near"));
        ServerPlayer later = new ServerPlayer(game.server, overworld, new GameProfile(UUID.randomUUID(), "Later"));
        PacketGuard guard = new PacketGuard("cleanup", 2, 0, 8.0, 100, 100);
        near.m_6034_(0, 64, 0);

        overworld.setGameTime(1000);
        // With reach 8.0, x 8 is refused and x 7 allowed; a refused call stores nothing, so the
        // next call is not rate limited.
        assertEquals("too far from target", guard.tryAcquire(near, overworld, new BlockPos(8, 64, 0)).reason());
        assertEquals(0, guard.trackedPlayers());
        assertTrue(guard.tryAcquire(near, overworld, new BlockPos(7, 64, 0)).allowed());
        // Window of 2: tick 1001 is too soon after 1000, and 1002 passes.
        assertFalse(guard.allowsRateTick(near, 1001));
        assertTrue(guard.allowsRateTick(near, 1002));
        // A NaN coordinate is never within reach, while an infinite reach accepts a target 60
        // blocks away.
        assertFalse(guard.isWithinDistance(near, Double.NaN, 64, 0));
        assertTrue(new PacketGuard(2, 5, Double.POSITIVE_INFINITY).isWithinDistance(near, 60, 64, 0));

        overworld.setGameTime(1200);
        // markRefreshed records a tick without any checks and returns the game time, so the next
        // tick is rate limited.
        assertEquals(1200, guard.markRefreshed(later, overworld));
        overworld.setGameTime(1201);
        assertEquals("rate limited", guard.tryAcquire(later, overworld, null).reason());
        // By 1200, near's entry from 1000 has been dropped as stale, leaving only later tracked.
        assertEquals(-1, guard.lastRateTick(near.m_20148_()));
        assertEquals(1, guard.trackedPlayers());

        assertTrue(Registry.packetGuards().contains(guard));
        // dispose both removes the guard from the registry and clears its tracked players.
        guard.dispose();
        assertFalse(Registry.packetGuards().contains(guard));
        assertEquals(0, guard.trackedPlayers());
    }
}
