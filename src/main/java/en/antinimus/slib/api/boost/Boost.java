/*
 * Runs module-labelled work off the calling thread. offload hands a Supplier or Runnable to a
 * daemon ForkJoinPool, checks Failover's skip state before queuing and again on the worker, and
 * reports success or crashes back to Failover. The schedule methods queue a delayed job on one
 * daemon scheduler thread, and when that job fires it calls offload, so delayed work still runs on
 * the pool. Schedules are keyed by module and schedule id, plus the player id for per-player ones,
 * and a new schedule under an existing key cancels the old one. After shutdown, new work and new
 * schedules are ignored.
 */
package en.antinimus.slib.api.boost;

import en.antinimus.slib.Entry;
import en.antinimus.slib.sbs.Failover;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Features:
 *  - Background workerPool (ForkJoinPool) for SBS module work.
 *  - Single scheduled drain thread for delayed/rescheduled work.
 *  - SBS Failover skip checks before work begins.
 *  - Crashes in offloaded work are reported to SBS Failover.
 *  - Frame time monitor for stutter detection.
 *  - Per-module tick batching helper to cap expensive operations.
 *  - Schedule-by-ID replaces previous schedules with the same module+scheduleId.
 */
public final class Boost {
    /**
     * Leaves one core for the caller but never drops below two workers: 8 processors give 7, and 2
     * processors give max(2, 1) = 2.
     */
    public static final int DEFAULT_SCHEDULER_PARALLELISM =
            Math.max(2, Runtime.getRuntime().availableProcessors() - 1);

    public static final String MOD_ID = "slib";

    /**
     * Eager singleton, created while the class initializes, so both thread pools exist before
     * get() first returns.
     */
    private static final Boost INSTANCE = new Boost();

    private final ForkJoinPool workerPool;
    private final ScheduledExecutorService scheduler;
    private final FrameMonitor frameMonitor;
    private final TickBatcher tickBatcher;

    /**
     * Counts offload calls that pass the argument and shutdown checks, including calls that
     * Failover later skips.
     */
    private final AtomicLong offloadCounter = new AtomicLong();

    /**
     * Maps each schedule key to its one live entry. A fired timer runs its work only if it can
     * still remove its own entry from here.
     */
    private final ConcurrentHashMap<String, ScheduleEntry> scheduledTasks =
            new ConcurrentHashMap<>();

    /**
     * Reverse index from player to that player's pending entries, so cancelPlayerSchedules can
     * find them without scanning every key.
     */
    private final ConcurrentHashMap<UUID, Set<ScheduleEntry>> schedulesByPlayer =
            new ConcurrentHashMap<>();

    /**
     * Set once by shutdown. After that, offload returns a future already completed with null, and
     * the schedule methods return without doing anything.
     */
    private final AtomicBoolean shutDown = new AtomicBoolean(false);

    private Boost() {
        AtomicInteger workerIds = new AtomicInteger();

        // The final true selects async mode, which runs tasks that are never joined in FIFO order.
        // The handler only logs crashes that escape a worker thread.
        this.workerPool = new ForkJoinPool(
                DEFAULT_SCHEDULER_PARALLELISM,
                pool -> {
                    ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory
                            .newThread(pool);

                    t.setName("slib-boost-worker-" + workerIds.incrementAndGet());
                    // Daemon threads, so neither the workers nor the scheduler thread keep the
                    // JVM from exiting.
                    t.setDaemon(true);

                    return t;
                },
                (thread, throwable) ->
                        Entry.logger().error(
                                "SBS Boost worker crashed: {}",
                                throwable.toString(),
                                throwable
                        ),
                true
        );

        // One thread, so fired schedules run one at a time. Each one only re-checks skip state and
        // hands its work to offload.
        this.scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "slib-boost-scheduler");
            t.setDaemon(true);

            return t;
        });

        this.frameMonitor = new FrameMonitor();
        this.tickBatcher = new TickBatcher();

        Entry.logger().info(
                "SBS Boost initialized on {} with parallelism={}",
                FMLEnvironment.dist,
                DEFAULT_SCHEDULER_PARALLELISM
        );
    }

    public static Boost get() {
        return INSTANCE;
    }

    public FrameMonitor frameMonitor() {
        return frameMonitor;
    }

    public TickBatcher tickBatcher() {
        return tickBatcher;
    }

    /**
     * An empty or null module throws. Null work, or a call after shutdown, yields a future
     * completed with null. A module that is already skipped gets a future failed with
     * ModuleSkippedException and never reaches the pool. On the worker, success clears the
     * module's crash state, while any other throwable is reported to Failover (or logged) and
     * rethrown wrapped, so the future completes exceptionally.
     */
    public <T> CompletableFuture<T> offload(String module, Supplier<T> work) {
        if (module == null || module.isEmpty()) {
            throw new IllegalArgumentException("module label must not be empty");
        }

        if (work == null || shutDown.get()) {
            return CompletableFuture.completedFuture(null);
        }

        long taskId = offloadCounter.incrementAndGet();

        Entry.logger().debug("SBS Boost offload[{}] -> task#{}", module, taskId);

        if (Failover.isBootstrapped() && Failover.get().shouldSkip(module)) {
            CompletableFuture<T> skipped = new CompletableFuture<>();

            skipped.completeExceptionally(
                    new ModuleSkippedException(module)
            );

            return skipped;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                // Checked again here because the module may become skipped while the task waits in
                // the queue.
                if (Failover.isBootstrapped()
                        && Failover.get().shouldSkip(module)) {
                    throw new ModuleSkippedException(module);
                }

                T result = work.get();

                if (Failover.isBootstrapped()) {
                    Failover.get().clearModuleOnSuccess(module);
                }

                return result;
            } catch (ModuleSkippedException skip) {
                throw skip;
            } catch (Throwable t) {
                if (Failover.isBootstrapped()) {
                    Failover.get().handleCrash(module, t);
                } else {
                    Entry.logger().error(
                            "SBS Boost offload[{}] task#{} crashed and SBS is not bootstrapped",
                            module,
                            taskId,
                            t
                    );
                }

                throw new RuntimeException(
                        "Slib Boost offload failed for module '" + module + "'",
                        t
                );
            }
        }, workerPool);
    }

    /**
     * Null work returns before delegating, so in that case an empty module label does not throw.
     * thenApply turns the null result into a Void future.
     */
    public CompletableFuture<Void> offload(String module, Runnable work) {
        if (work == null) {
            return CompletableFuture.completedFuture(null);
        }

        return offload(module, () -> {
            work.run();
            return null;
        }).thenApply(v -> null);
    }

    /**
     * Invalid arguments, or a call after shutdown, are ignored silently. The delay is given in
     * ticks and converted to milliseconds before the job is queued on the scheduler thread.
     */
    public void schedule(
            String module,
            String scheduleId,
            Runnable work,
            long delayTicks,
            long currentTick
    ) {
        if (module == null || module.isEmpty()
                || scheduleId == null
                || work == null
                || shutDown.get()) {
            return;
        }

        // Converts at 50 ms per tick: 40 ticks become 2000 ms, and a negative delay becomes 0.
        long delayMillis = Math.max(0L, delayTicks * 50L);

        // At fire time a skipped module returns quietly here and never produces a failed future
        // through offload.
        scheduleMillis(module, scheduleId, () -> {
            if (Failover.isBootstrapped()
                    && Failover.get().shouldSkip(module)) {
                return;
            }

            offload(module, work);
        }, delayMillis);
    }

    /**
     * Same as schedule, but the delay is already in milliseconds and there is no separate skip
     * check; offload's own checks apply.
     */
    public void scheduleAsync(
            String module,
            String scheduleId,
            Runnable work,
            long delayMillis
    ) {
        if (module == null || module.isEmpty()
                || scheduleId == null
                || work == null
                || shutDown.get()) {
            return;
        }

        scheduleMillis(module, scheduleId, () -> offload(module, work), Math.max(0L, delayMillis));
    }

    /**
     * The key includes the player id, so each player gets a separate slot for the same module and
     * schedule id. The entry is also indexed under that player.
     */
    public void scheduleForPlayer(
            UUID playerId,
            String module,
            String scheduleId,
            Runnable work,
            long delayMillis
    ) {
        if (playerId == null
                || module == null || module.isEmpty()
                || scheduleId == null
                || work == null
                || shutDown.get()) {
            return;
        }

        // Module "m" and id "s" give "m::s::" followed by the UUID text.
        String key = playerKey(module, scheduleId, playerId);

        putSchedule(key, () -> {
            if (Failover.isBootstrapped()
                    && Failover.get().shouldSkip(module)) {
                return;
            }

            offload(module, work);
        }, Math.max(0L, delayMillis), playerId);
    }

    private void scheduleMillis(
            String module,
            String scheduleId,
            Runnable work,
            long delayMillis
    ) {
        putSchedule(baseKey(module, scheduleId), work, delayMillis, null);
    }

    /**
     * Registers the entry before starting its timer, so a concurrent cancel can always find it. A
     * replaced entry is cancelled and removed from the player index. If the scheduler rejects the
     * job, for example after shutdown, the registration is undone and the exception propagates.
     */
    private void putSchedule(String key, Runnable work, long delayMillis, UUID playerId) {
        ScheduleEntry entry = new ScheduleEntry(key, playerId);

        ScheduleEntry previous = scheduledTasks.put(key, entry);
        if (previous != null) {
            previous.cancel();
            unregisterPlayerSchedule(previous);
        }

        if (playerId != null) {
            // Adding inside compute keeps the set from being dropped as empty in between.
            schedulesByPlayer.compute(playerId, (k, set) -> {
                Set<ScheduleEntry> entries = set != null ? set : ConcurrentHashMap.newKeySet();
                entries.add(entry);
                return entries;
            });
        }

        ScheduledFuture<?> future;
        try {
            future = scheduler.schedule(() -> {
                // This remove succeeds only for this exact entry. A replaced or cancelled schedule
                // whose timer still fires therefore does nothing, apart from tidying the player
                // index.
                if (!scheduledTasks.remove(key, entry)) {
                    unregisterPlayerSchedule(entry);
                    return;
                }

                unregisterPlayerSchedule(entry);

                try {
                    work.run();
                } catch (Throwable t) {
                    // A crash is credited to the text before the first "::" in the key. When
                    // Failover is not bootstrapped, nothing is reported.
                    String module = moduleFromKey(key);
                    if (Failover.isBootstrapped() && module != null) {
                        Failover.get().handleCrash(module, t);
                    }
                }
            }, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
        } catch (RuntimeException | Error e) {
            scheduledTasks.remove(key, entry);
            unregisterPlayerSchedule(entry);
            throw e;
        }

        // Any cancel that ran before this line saw no future and did nothing. The check below
        // handles that case.
        entry.future.set(future);

        // If the key was cancelled or replaced while the future was still unset, the timer is
        // cancelled here. Even without this, the conditional remove would stop the work from
        // running.
        if (scheduledTasks.get(key) != entry) {
            future.cancel(false);
        }
    }

    /**
     * Cancels the plain key and every per-player key under it, because per-player keys extend it
     * with "::". For example, "m::s" also cancels "m::s::<uuid>".
     */
    public void cancelSchedule(String module, String scheduleId) {
        if (module == null || scheduleId == null) {
            return;
        }

        String base = baseKey(module, scheduleId);

        cancelKey(base);

        String prefix = base + "::";
        // The key set of a ConcurrentHashMap is weakly consistent, so removing keys while
        // iterating does not throw.
        for (String key : scheduledTasks.keySet()) {
            if (key.startsWith(prefix)) {
                cancelKey(key);
            }
        }
    }

    /**
     * A null player falls back to cancelling the shared schedule and all per-player variants.
     */
    public void cancelSchedule(String module, String scheduleId, UUID playerId) {
        if (playerId == null) {
            cancelSchedule(module, scheduleId);
            return;
        }

        cancelKey(playerKey(module, scheduleId, playerId));
    }

    private void cancelKey(String key) {
        // Removing the entry before cancelling makes the timer's own conditional remove fail, even
        // if the timer is already firing.
        ScheduleEntry entry = scheduledTasks.remove(key);

        if (entry != null) {
            entry.cancel();
            unregisterPlayerSchedule(entry);
        }
    }

    private void unregisterPlayerSchedule(ScheduleEntry entry) {
        if (entry == null || entry.playerId == null) {
            return;
        }

        Set<ScheduleEntry> set = schedulesByPlayer.get(entry.playerId);
        if (set == null) {
            return;
        }

        set.remove(entry);

        // Dropped only if it is still this set and still empty, checked in one atomic step.
        schedulesByPlayer.computeIfPresent(entry.playerId, (k, current) ->
                current == set && current.isEmpty() ? null : current);
    }

    /**
     * Takes the player's whole index at once, then cancels only entries that still own their key.
     */
    public void cancelPlayerSchedules(UUID playerId) {
        if (playerId == null) {
            return;
        }

        Set<ScheduleEntry> entries = schedulesByPlayer.remove(playerId);
        if (entries == null) {
            return;
        }

        for (ScheduleEntry entry : entries) {
            if (scheduledTasks.remove(entry.key, entry)) {
                entry.cancel();
            }
        }
    }

    /**
     * Cancels every pending future and then empties both maps. Timers that fire afterwards find no
     * entry and do nothing.
     */
    public void cancelAllSchedules() {
        for (Map.Entry<String, ScheduleEntry> e : scheduledTasks.entrySet()) {
            ScheduleEntry entry = e.getValue();
            if (entry != null) {
                entry.cancel();
            }
        }

        scheduledTasks.clear();
        schedulesByPlayer.clear();
    }

    public boolean isFrameHealthy() {
        return frameMonitor.isFrameHealthy();
    }

    public boolean isFrameDegraded() {
        return frameMonitor.isFrameDegraded();
    }

    public double lastFrameMillis() {
        return frameMonitor.lastFrameMillis();
    }

    public FrameMonitor.FrameStats frameStats() {
        return frameMonitor.stats();
    }

    /**
     * Caps at Integer.MAX_VALUE instead of wrapping to a negative number once the long count
     * passes it.
     */
    public int offloadCount() {
        return (int) Math.min(Integer.MAX_VALUE, offloadCounter.get());
    }

    /**
     * Counts keys that are still pending. Entries leave the map when they fire or are cancelled.
     */
    public int activeSchedules() {
        return scheduledTasks.size();
    }

    public boolean shouldSkipModule(String module) {
        return Failover.isBootstrapped()
                && Failover.get().shouldSkip(module);
    }

    /**
     * The compareAndSet makes only the first call proceed. Schedules are cancelled, the scheduler
     * thread is interrupted, and the pool is closed to new tasks. Queued tasks get up to 1 s to
     * finish before the pool is forced down with a 2 s wait, followed by a 1 s wait for the
     * scheduler. An interrupt during a wait is restored rather than swallowed.
     */
    public void shutdown() {
        if (!shutDown.compareAndSet(false, true)) {
            return;
        }

        Entry.logger().info("SBS Boost shutdown requested");

        cancelAllSchedules();

        scheduler.shutdownNow();

        workerPool.shutdown();

        workerPool.awaitQuiescence(1L, TimeUnit.SECONDS);
        workerPool.shutdownNow();

        try {
            workerPool.awaitTermination(2L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        try {
            scheduler.awaitTermination(1L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        frameMonitor.reset();
        tickBatcher.clearAll();
    }

    private static String baseKey(String module, String scheduleId) {
        return module + "::" + scheduleId;
    }

    private static String playerKey(String module, String scheduleId, UUID playerId) {
        return module + "::" + scheduleId + "::" + playerId;
    }

    /**
     * Returns the text before the first "::", so "m::s::id" gives "m". It returns null when there
     * is no separator or the key starts with one.
     */
    private static String moduleFromKey(String key) {
        if (key == null) {
            return null;
        }

        int i = key.indexOf("::");
        return i <= 0 ? null : key.substring(0, i);
    }

    /**
     * No equals override, so maps compare these by identity. That lets the conditional removes
     * match one specific schedule, not just its key.
     */
    private static final class ScheduleEntry {
        private final String key;
        private final UUID playerId;
        /**
         * Written by the scheduling thread and read by whichever thread cancels, so it is held
         * atomically.
         */
        private final AtomicReference<ScheduledFuture<?>> future =
                new AtomicReference<>();

        private ScheduleEntry(String key, UUID playerId) {
            this.key = key;
            this.playerId = playerId;
        }

        /**
         * Uses cancel(false), so a job that is already running is not interrupted.
         */
        private void cancel() {
            ScheduledFuture<?> scheduled = future.get();
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        }
    }

    /**
     * The failure cause of offload futures for modules that Failover is skipping.
     */
    public static final class ModuleSkippedException extends RuntimeException {
        public ModuleSkippedException(String module) {
            super("module skipped by SBS Failover: " + module);
        }
    }
}
