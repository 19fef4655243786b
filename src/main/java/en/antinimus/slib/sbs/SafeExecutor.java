package en.antinimus.slib.sbs;

import java.util.function.Supplier;

/**
 * Wraps high-level subsystem calls so a crash inside the call region is
 * caught, recorded, and surfaced through the {@link Failover} rather than
 * unwinding the caller.
 *
 * <p>Two entry points are provided:</p>
 * <ul>
 *   <li>{@link #runSafely(String, Runnable)} - fire-and-forget work. The
 *       module id is what gates whether the work runs at all.</li>
 *   <li>{@link #getSafely(String, Supplier, Object)} - call-with-fallback
 *       work. Returns the fallback if the module is disabled or the call
 *       crashes.</li>
 * </ul>
 *
 * <p>Callers normally obtain the instance from {@link Failover#executor()}
 * so it is wired to the shared failover.</p>
 */
public final class SafeExecutor {

    private final Failover failover;

    public SafeExecutor(Failover failover) {
        this.failover = failover;
    }

    /**
     * Run an action under SBS isolation. If the module is currently disabled
     * (COOLDOWN or ISOLATED), the action is silently skipped. If the action
     * throws, the throwable is handed to the {@link Failover}, which records
     * it against the module.
     *
     * @param module stable id, ex: {@code "slib.sync"}.
     * @param action runnable to execute.
     */
    public void runSafely(String module, Runnable action) {
        // An empty label fails at the call site instead of being recorded, since the registry
        // needs a key.
        if (module == null || module.isEmpty()) throw new IllegalArgumentException("module label must not be empty");
        if (action == null) return;
        // Skipped work is not run, so it counts as neither a success nor a crash.
        if (this.failover.shouldSkip(module)) return;
        try {
            action.run();
            // This sits inside the try, so a throw from this bookkeeping is also recorded as a
            // crash of the module.
            this.failover.clearModuleOnSuccess(module);
        } catch (Throwable t) {
            // Catches Throwable, so Errors such as StackOverflowError are contained too.
            this.failover.handleCrash(module, t);
        }
    }

    /**
     * Get a value under SBS isolation. Returns {@code fallback} if the module is
     * disabled or the supplier throws.
     *
     * @param module   stable id, ex: {@code "slib.sound"}.
     * @param supplier callable to invoke.
     * @param fallback return value to use as a fallback on crash.
     */
    public <T> T getSafely(String module, Supplier<T> supplier, T fallback) {
        if (module == null || module.isEmpty()) throw new IllegalArgumentException("module label must not be empty");
        // A null supplier returns the fallback without touching isolation state.
        if (supplier == null) return fallback;
        if (this.failover.shouldSkip(module)) return fallback;
        try {
            T value = supplier.get();
            this.failover.clearModuleOnSuccess(module);
            return value;
        } catch (Throwable t) {
            this.failover.handleCrash(module, t);
            return fallback;
        }
    }

    /**
     * Like {@link #getSafely(String, Supplier, Object)} but with a null fallback.
     * Provided as an ergonomic shortcut for callers that supply their own
     * fallback at the call site.
     */
    public <T> T callSafely(String module, Supplier<T> supplier) {
        return this.getSafely(module, supplier, null);
    }
}
