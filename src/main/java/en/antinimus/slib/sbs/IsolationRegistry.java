package en.antinimus.slib.sbs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks per-subsystem failure state. A separate registry instance is created
 * per {@link Failover} bootstrap so tests and isolated harnesses can have
 * isolated state.
 *
 * <p>Time-based: callers pass the current game-time (in ticks) in. This keeps
 * the registry passive (no timer thread) and deterministic for testing.</p>
 *
 * <p>Thread-safety: every public method takes the same monitor.</p>
 *
 * <p>Module ids use plain dotted form (e.g. {@code slib.sync},
 * {@code slib.texture}). The registry is opinion-free on the format so
 * downstream mappings can attach new subsystems without forking.</p>
 */
public final class IsolationRegistry {

    /** Default cool-down window: 100 ticks (5 sec at 20 TPS). */
    public static final int DEFAULT_COOLDOWN_TICKS = 100;

    /** Default isolation threshold: 3 crashes within the sliding window. */
    public static final int DEFAULT_ISOLATION_THRESHOLD = 3;

    /** Default sliding window for crash counting (1200 ticks = 1 minute). */
    public static final int DEFAULT_SLIDING_WINDOW_TICKS = 1200;

    /** Default size of the most-recent crash report retention buffer. */
    public static final int DEFAULT_REPORT_BUFFER_SIZE = 10;

    /** Default cap on number of distinct module entries kept in memory. */
    public static final int DEFAULT_MAX_TRACKED_MODULES = 1024;

    /**
     * Per-module state. The window holds the game times of recent crashes, oldest first.
     */
    private static final class Entry {
        ModuleState state = ModuleState.ENABLED;
        long cooldownUntil = 0L;
        final Deque<Long> window = new ArrayDeque<>();
    }

    private final int maxTrackedModules;
    private final long cooldownTicks;
    private final int isolationThreshold;
    private final long slidingWindowTicks;
    private final int reportBufferSize;
    private final LinkedHashMap<String, Entry> entries;
    private final Deque<CrashReport> reports;

    public IsolationRegistry() {
        this(DEFAULT_COOLDOWN_TICKS,
             DEFAULT_ISOLATION_THRESHOLD,
             DEFAULT_SLIDING_WINDOW_TICKS,
             DEFAULT_REPORT_BUFFER_SIZE,
             DEFAULT_MAX_TRACKED_MODULES);
    }

    public IsolationRegistry(long cooldownTicks,
                             int isolationThreshold,
                             long slidingWindowTicks,
                             int reportBufferSize,
                             int maxTrackedModules) {
        // Inputs are clamped: cool-down at least 0, threshold at least 1, sliding window longer
        // than the cool-down, buffer at least 1, and at least 64 tracked modules.
        this.cooldownTicks = Math.max(0L, cooldownTicks);
        this.isolationThreshold = Math.max(1, isolationThreshold);
        this.slidingWindowTicks = Math.max(cooldownTicks + 1L, slidingWindowTicks);
        this.reportBufferSize = Math.max(1, reportBufferSize);
        this.maxTrackedModules = Math.max(64, maxTrackedModules);

        // Access-ordered so the least recently used module is evicted past the cap.
        this.entries = new LinkedHashMap<String, IsolationRegistry.Entry>(Math.min(this.maxTrackedModules, 256), 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, IsolationRegistry.Entry> eldest) {
                // Reads through get() in stateOf and shouldSkip also refresh recency. An evicted
                // module loses all its state, including ISOLATED, and reads as ENABLED again.
                return this.size() > IsolationRegistry.this.maxTrackedModules;
            }
        };
        this.reports = new ArrayDeque<>(this.reportBufferSize + 4);
    }

    /** Current state of the given module. Never {@code null}. */
    public synchronized ModuleState stateOf(String module) {
        Entry e = this.entries.get(module);
        // Untracked modules report ENABLED, including evicted, reset or cleared ones.
        return e == null ? ModuleState.ENABLED : e.state;
    }

    /**
     * Whether the module is currently disabled and should be skipped.
     * Either {@code ISOLATED} (permanent until reset) or {@code COOLDOWN}
     * with {@code gameTime < cooldownUntil} (still inside the window).
     */
    public synchronized boolean shouldSkip(String module, long currentGameTime) {
        Entry e = this.entries.get(module);
        if (e == null) return false;
        if (e.state == ModuleState.ISOLATED) return true;
        if (e.state == ModuleState.COOLDOWN) {
            // Skipping ends at cooldownUntil even if clearExpired has not yet moved the state back
            // to ENABLED.
            return currentGameTime < e.cooldownUntil;
        }
        return false;
    }

    /**
     * Register a failure for the given module. If the rolling window
     * contains {@code isolationThreshold} or more failures, the module
     * transitions to {@code ISOLATED}. Otherwise a module not already
     * isolated enters {@code COOLDOWN} and resumes when {@code clearExpired()}
     * is called and the cool-down window elapses.
     */
    public synchronized void registerFailure(String module, CrashReport report) {
        Entry e = this.entries.computeIfAbsent(module, k -> new Entry());
        // An isolated module stays ISOLATED until reset. Any other goes to COOLDOWN, overridden by
        // ISOLATED below. cooldownUntil is still written, but is ignored for isolated modules.
        if (e.state != ModuleState.ISOLATED) e.state = ModuleState.COOLDOWN;
        e.cooldownUntil = report.gameTime() + this.cooldownTicks;

        // Trim sliding window before counting.
        e.window.addLast(report.gameTime());
        // Only times strictly before the cutoff are removed, so a crash exactly slidingWindowTicks
        // old still counts. With defaults, crashes at ticks 0, 500 and 1100 isolate the module.
        // Crashes at 0, 1300 and 1400 do not, because 0 falls before the cutoff of 200.
        long cutoff = report.gameTime() - this.slidingWindowTicks;
        while (!e.window.isEmpty() && e.window.peekFirst() < cutoff) e.window.removeFirst();

        if (e.window.size() >= this.isolationThreshold) {
            e.state = ModuleState.ISOLATED;
            // Isolated modules ignore cool-down until reset.
        }

        // Reports are kept even after their module entry is removed or evicted. Only the newest
        // reportBufferSize, 10 by default, remain.
        this.reports.addLast(report);
        while (this.reports.size() > this.reportBufferSize) this.reports.removeFirst();
    }

    /**
     * Clear per-failure state after a module reports success. Does NOT
     * clear ISOLATED entries; only {@code resetModule()} or
     * {@code resetAll()} does that.
     */
    public synchronized void clearFailureState(String module, long currentGameTime) {
        Entry e = this.entries.get(module);
        if (e == null) return;
        if (e.state == ModuleState.ISOLATED) return;
        // Removing the entry also discards its crash window, so one success after the cool-down
        // resets the isolation count. ENABLED entries have cooldownUntil 0 and are removed at any
        // non-negative time.
        if (currentGameTime >= e.cooldownUntil) this.entries.remove(module);
    }

    /**
     * Roll over expired cool-down windows. Called once per client tick from
     * {@code ClientTickEvent.Phase.END}. Returns the number of modules whose
     * cool-down expired in this pass.
     */
    public synchronized int clearExpired(long currentGameTime) {
        int cleared = 0;
        // Iterating the entry set does not count as access, so this pass leaves the eviction order
        // unchanged.
        for (Map.Entry<String, Entry> me : this.entries.entrySet()) {
            Entry e = me.getValue();
            if (e.state == ModuleState.COOLDOWN && currentGameTime >= e.cooldownUntil) {
                e.state = ModuleState.ENABLED;
                // Reset to 0 so a later clearFailureState removes the entry at any non-negative
                // time.
                e.cooldownUntil = 0L;
                // Trim the window so a quiet period resets the counter.
                this.pruneWindow(e, currentGameTime);
                cleared++;
            }
        }
        return cleared;
    }

    /** Wipe all state. */
    public synchronized void resetAll() {
        this.entries.clear();
        this.reports.clear();
    }

    /** Reset a single module (admin/diagnostic use). */
    public synchronized void resetModule(String module) {
        if (module == null) return;
        this.entries.remove(module);
    }

    /**
     * Snapshot of the retained-report buffer. Copied to a stable array, so
     * the caller may iterate without holding any locks.
     */
    public synchronized CrashReport[] reports() {
        // Oldest report first.
        return this.reports.toArray(new CrashReport[0]);
    }

    /** Most recent report, or {@code null} if none retained. */
    public synchronized CrashReport latestReport() {
        return this.reports.peekLast();
    }

    /** Number of distinct modules currently tracked. */
    public synchronized int trackedModules() {
        return this.entries.size();
    }

    public synchronized int maxTrackedModules() { return this.maxTrackedModules; }

    /** Snapshot of currently-tracked module ids (for diagnostics). */
    public synchronized String[] allModules() {
        return this.entries.keySet().toArray(new String[0]);
    }

    private void pruneWindow(Entry entry, long currentGameTime) {
        // Same strict cutoff as registerFailure: times equal to the cutoff are kept.
        long cutoff = currentGameTime - this.slidingWindowTicks;
        while (!entry.window.isEmpty() && entry.window.peekFirst() < cutoff) {
            entry.window.removeFirst();
        }
    }
}
