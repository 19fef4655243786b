/*
 * Registers three server-side forge-bus listeners once, behind the same NEW, INITIALIZING, READY,
 * FAILED state machine as the client bootstrap. On logout it cancels the player's Boost schedules
 * and calls Registry.clearPlayerState, which clears packet guards and runs queued cleanups. At
 * each tick end it pushes a server value into Failover. On stopping it resets the Failover session
 * and shuts Boost down on a dedicated server only.
 */
package en.antinimus.slib.api.bootstrap;

import en.antinimus.slib.Entry;
import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.sbs.Failover;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Owns server-side Slib bootstrap for dedicated and integrated servers.
 */
public final class ServerBootstrap {

    /**
     * FAILED is terminal: only NEW can begin init, so a failed init cannot be retried.
     */
    private static final AtomicReference<BootstrapState> STATE = new AtomicReference<>(BootstrapState.NEW);

    private ServerBootstrap() {}

    public static void init(IEventBus forgeBus) {
        Objects.requireNonNull(forgeBus, "forgeBus");
        // A repeat call after success only logs at debug level and returns.
        if (STATE.get() == BootstrapState.READY) {
            Entry.logger().debug("Slib ServerBootstrap already initialized");
            return;
        }
        if (!STATE.compareAndSet(BootstrapState.NEW, BootstrapState.INITIALIZING)) {
            throw new IllegalStateException("Slib server bootstrap initialization is " + STATE.get().name().toLowerCase());
        }
        try {
            forgeBus.addListener(ServerBootstrap::onPlayerLoggedOut);
            forgeBus.addListener(ServerBootstrap::onServerTick);
            forgeBus.addListener(ServerBootstrap::onServerStopping);
            STATE.set(BootstrapState.READY);
            Entry.logger().info("Slib server lifecycle hooks registered");
        } catch (RuntimeException | Error exception) {
            STATE.set(BootstrapState.FAILED);
            throw exception;
        }
    }

    public static boolean isInitialized() {
        return STATE.get() == BootstrapState.READY;
    }

    /**
     * Clears per-player schedules, registered packet guard state, and any
     * disconnect cleanups queued via {@link Registry#registerDisconnectCleanup}.
     */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event == null || event.getEntity() == null) {
            return;
        }
        // The same UUID keys both the Boost schedules and the Registry guard and cleanup state.
        UUID playerId = event.getEntity().m_20148_();
        Boost.get().cancelPlayerSchedules(playerId);
        // Registry removes the player's cleanup list before running it, so a second logout event
        // finds nothing to run.
        Registry.clearPlayerState(playerId);
        Entry.logger().debug("Slib cleared player state and schedules on disconnect: {}", playerId);
    }

    /**
     * Updates the failover game time at the end of each server tick.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // A tick fires both START and END phases, so filtering to END gives one update per tick.
        if (event == null || event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        // The update is skipped until Failover reports it is bootstrapped.
        if (Failover.isBootstrapped()) {
            Failover.get().updateGameTime(event.getServer().m_129921_());
        }
    }

    /**
     * Resets the failover session and, on dedicated servers, shuts down Boost.
     */
    public static void onServerStopping(ServerStoppingEvent event) {
        if (Failover.isBootstrapped()) {
            Failover.get().resetSession();
        }
        // On an integrated server the dist is CLIENT, so Boost keeps running when the world stops.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            Boost.get().shutdown();
        }
    }

    private enum BootstrapState {
        NEW,
        INITIALIZING,
        READY,
        FAILED
    }
}
