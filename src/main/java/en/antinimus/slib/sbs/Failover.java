package en.antinimus.slib.sbs;

import en.antinimus.slib.Entry;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Core orchestrator of SBS fault isolation. Lazily created singleton. Owns the
 * {@link IsolationRegistry}, the {@link SafeExecutor}, and the death-screen
 * routing for caught crashes.
 *
 * <p>Thread-safe: registry access is synchronized by the registry itself.
 * Death-screen queuing is bounded; the oldest pending report is dropped
 * when the queue is full.</p>
 *
 * <p><b>Discord URL:</b> {@value #DISCORD_URL}</p>
 */
public final class Failover {

    public static final String DISCORD_URL = "https://discord.gg/example-invite";

    private static final AtomicReference<Failover> INSTANCE = new AtomicReference<>();

    private final IsolationRegistry registry;
    private final SafeExecutor executor;
    /**
     * Holds at most 10 reports awaiting display, and is only filled on the client.
     */
    private final ArrayBlockingQueue<CrashReport> pending = new ArrayBlockingQueue<>(10);
    private volatile long lastTickGameTime = 0L;

    private Failover() {
        this.registry = new IsolationRegistry();
        this.executor = new SafeExecutor(this);
    }

    /**
     * Get or create the singleton. Idempotent.
     */
    public static Failover bootstrap() {
        Failover existing = INSTANCE.get();
        if (existing != null) return existing;
        // This instance may be built and discarded if another thread wins the compare-and-set, so
        // construction must not start anything with side effects.
        Failover created = new Failover();
        if (INSTANCE.compareAndSet(null, created)) {
            // Only the winning thread logs, so the banner appears once per instance.
            Entry.logger().info("SBS Failover bootstrapped on {}: cooldown={}t, threshold={}, sliding={}t, buffer={}",
                FMLEnvironment.dist,
                IsolationRegistry.DEFAULT_COOLDOWN_TICKS,
                IsolationRegistry.DEFAULT_ISOLATION_THRESHOLD,
                IsolationRegistry.DEFAULT_SLIDING_WINDOW_TICKS,
                IsolationRegistry.DEFAULT_REPORT_BUFFER_SIZE);
            return created;
        }
        // Someone else raced us to creation; return the canonical instance.
        return INSTANCE.get();
    }

    public static Failover get() {
        Failover f = INSTANCE.get();
        // Any access through get() creates the singleton on first use.
        return f == null ? bootstrap() : f;
    }

    public static boolean isBootstrapped() { return INSTANCE.get() != null; }

    public static boolean isClient() { return FMLEnvironment.dist == Dist.CLIENT; }

    public static boolean isDedicatedServer() { return FMLEnvironment.dist == Dist.DEDICATED_SERVER; }

    public IsolationRegistry registry() { return this.registry; }

    public SafeExecutor executor() { return this.executor; }

    /**
     * Snapshot of the head pending report. Null if none. Non-destructive peek.
     */
    public CrashReport pending() { return this.pending.peek(); }

    public boolean hasPending() {
        // Off the client the queue is never filled, and these calls report empty regardless.
        if (!isClient()) return false;
        return !this.pending.isEmpty();
    }

    public CrashReport popPending() {
        if (!isClient()) return null;
        return this.pending.poll();
    }

    /**
     * Tick hook. Called by {@code SbsClient} or any other tick driver every game tick to roll
     * over cool-down windows in the registry. Cheap: amortized O(modules).
     *
     * @param gameTime current world game-tick.
     */
    public void updateGameTime(long gameTime) {
        this.lastTickGameTime = gameTime;
        // Time is stored before expiry runs, so later shouldSkip calls compare against the same
        // tick that cleared cool-downs.
        this.registry.clearExpired(gameTime);
    }

    /**
     * Whether the given module should be skipped right now. The {@link SafeExecutor} consults
     * this before dispatching into a subsystem; callers can also check directly when they
     * want to decide between a fast path and the slow path.
     */
    public boolean shouldSkip(String module) {
        return this.registry.shouldSkip(module, this.lastTickGameTime);
    }

    /**
     * Reset isolation state for a module after a successful post-crash invocation.
     */
    public void clearModuleOnSuccess(String module) {
        if (module == null || module.isEmpty()) return;
        // Only a negative time passed to updateGameTime can reach this guard.
        if (this.lastTickGameTime < 0L) return;
        this.registry.clearFailureState(module, this.lastTickGameTime);
    }

    /**
     * Wipe all session state (registry, pending,
     * tick counter) so a new session starts fresh.
     */
    public void resetSession() {
        this.registry.resetAll();
        this.pending.clear();
        this.lastTickGameTime = 0L;
    }

    /**
     * Synchronous crash entry point. Records the report in the registry,
     * logs an ERROR carrying the full stack trace, and on the client
     * queues a death-screen announcement.
     */
    public void handleCrash(String module, Throwable throwable) {
        // A null or empty module, or a null throwable, is dropped without logging or recording.
        if (module == null || module.isEmpty() || throwable == null) return;
        String levelId = isClient() ? currentClientLevelId() : SbsServer.resolveLevelId();
        CrashReport report = new CrashReport(module, throwable,
            Math.max(0L, this.lastTickGameTime),
            System.currentTimeMillis(),
            levelId,
            Thread.currentThread().getName());
        // Registry first, then log, then queue: the module is already skipped by the time the
        // report can be displayed.
        this.registry.registerFailure(module, report);
        // The throwable follows the three placeholder arguments so the logger prints its full
        // stack trace.
        Entry.logger().error("SBS caught {} on {}: {}", module, FMLEnvironment.dist,
            report.shortDescription(), throwable);
        // When the queue is full the oldest report is dropped to make room, so the newest ten
        // survive a burst.
        if (isClient() && !this.pending.offer(report)) {
            this.pending.poll();
            this.pending.offer(report);
        }
    }

    private String currentClientLevelId() {
        return SbsClientContext.currentLevelId();
    }

}
