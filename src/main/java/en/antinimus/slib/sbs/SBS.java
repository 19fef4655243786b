package en.antinimus.slib.sbs;

import en.antinimus.slib.api.boost.Boost;

import java.util.function.Supplier;

/**
 * Convenience entry point for downstream consumers that want to wrap their
 * own subsystems in SBS isolation.
 *
 * <p>Typical downstream usage:</p>
 * <pre>{@code
 * SBS.runSafely("yourmod.heavymining", () -> mining.tick());
 *
 * int weight = SBS.getSafely("yourmod.entityscanner", () -> scanner.weight(), 0);
 * }</pre>
 *
 * <p>The module id is a free-form string. SBS does not maintain a closed enum of module
 * ids; downstream code chooses its own naming convention.</p>
 */
public final class SBS {

    private SBS() {}

    /** Current Failover singleton. */
    public static Failover getFailover() { return Failover.get(); }

    /** Current SafeExecutor. */
    public static SafeExecutor getExecutor() { return Failover.get().executor(); }

    /** Current IsolationRegistry. */
    public static IsolationRegistry getRegistry() { return Failover.get().registry(); }

    /** Current Boost system. */
    public static Boost getBoost() { return Boost.get(); }

    /**
     * Run an action safely. If the action throws, the failure is caught and
     * registered against {@code module}.
     *
     * @param module registry id, e.g. {@code "slib.sync"}.
     * @param action runnable to execute under isolation.
     */
    public static void runSafely(String module, Runnable action) {
        // Throws IllegalArgumentException for a null or empty module. A null action is a no-op and
        // leaves isolation state unchanged.
        Failover.get().executor().runSafely(module, action);
    }

    /**
     * Get a value safely. If the supplier throws, the failure is caught and
     * {@code fallback} is returned.
     *
     * @param module   registry id, e.g. {@code "slib.sound"}.
     * @param supplier action to execute under isolation.
     * @param fallback value to return on crash.
     */
    public static <T> T getSafely(String module, Supplier<T> supplier, T fallback) {
        // The fallback is also returned, without calling the supplier, while the module is cooling
        // down or isolated.
        return Failover.get().executor().getSafely(module, supplier, fallback);
    }

    /**
     * Like {@link #getSafely(String, Supplier, Object)} but returns null
     * on crash. Intended for downstream wrappers that supply their own
     * fallback at the call site.
     */
    public static <T> T callSafely(String module, Supplier<T> supplier) {
        // A null result cannot tell a skip, a crash and a genuine null value apart.
        return Failover.get().executor().callSafely(module, supplier);
    }

    /** Forward a tick to the registry so the cool-down window rolls over. */
    public static void tick(long gameTime) {
        // Also rolls over any cool-downs that have expired by this game time.
        Failover.get().updateGameTime(gameTime);
    }

    /** Record a crash directly (rare; most callers go through {@code runSafely}/{@code getSafely}). */
    public static void handleCrash(String module, Throwable throwable) {
        // Records against the module like a caught crash but does not stop the caller. Later
        // runSafely calls for that module are then skipped.
        Failover.get().handleCrash(module, throwable);
    }

    /** Whether the last frame was healthy, per the Boost system. */
    public static boolean isFrameHealthy() { return Boost.get().isFrameHealthy(); }

    /** Whether the last frame was degraded, per the Boost system. */
    public static boolean isFrameDegraded() { return Boost.get().isFrameDegraded(); }
}
