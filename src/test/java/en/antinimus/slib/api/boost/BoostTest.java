/*
 * Exercises Boost as a consumer mod would, against one dedicated-server Launcher started once for
 * the class. The tests cover offload and its failover, tick- and time-based schedules, frame
 * statistics and tick batching. FrameMonitor and TickBatcher are also built directly, so their
 * window, percentile, expiry and eviction rules can be traced with exact numbers.
 */
package en.antinimus.slib.api.boost;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.sbs.Failover;
import en.antinimus.slib.sbs.ModuleState;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class BoostTest {

    static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.start(Dist.DEDICATED_SERVER);
    }

    @Test
    void aConsumerOffloadsSchedulesReadsFrameStatsAndBatchesTicks() throws Exception {
        Boost boost = Boost.get();
        assertEquals(42, boost.offload("mymod.calc", () -> 42).get(2, SECONDS));

        ExecutionException crash = assertThrows(ExecutionException.class, () -> boost.offload("mymod.broken", () -> {
            throw new IllegalStateException("bad state");
        }).get(2, SECONDS));
        // The supplier's exception arrives two causes deep: the ExecutionException wraps a
        // throwable that in turn wraps the IllegalStateException.
        assertEquals("bad state", crash.getCause().getCause().getMessage());
        // A single crash is enough to move the module to COOLDOWN and to file a report described
        // as "module: ExceptionSimpleName - message".
        assertEquals(ModuleState.COOLDOWN, Failover.get().registry().stateOf("mymod.broken"));
        assertEquals("mymod.broken: IllegalStateException - bad state",
                Failover.get().registry().latestReport().shortDescription());
        // While the module cools down, a new offload never runs its supplier, and the future fails
        // with ModuleSkippedException as the direct cause.
        ExecutionException skipped = assertThrows(ExecutionException.class,
                () -> boost.offload("mymod.broken", () -> 1).get(2, SECONDS));
        assertInstanceOf(Boost.ModuleSkippedException.class, skipped.getCause());

        long scheduledAt = System.nanoTime();
        CompletableFuture<Long> fired = new CompletableFuture<>();
        boost.schedule("mymod.calc", "save", () -> fired.complete(System.nanoTime()), 2, game.server.m_129921_());
        // The delay of 2 is in ticks, and the check takes 50 ms per tick, so the task must fire no
        // sooner than 100 ms after scheduling.
        assertTrue(fired.get(2, SECONDS) - scheduledAt >= 100_000_000L, "2 ticks are 100 ms");

        // Samples of 10, 40, 20 and 30 ms give last 30 and average 100/4 = 25. Sorted they are 10,
        // 20, 30, 40, and the expected values are p50 = 20 and p95 = p99 = 30.
        for (long millis : new long[] {10, 40, 20, 30}) {
            boost.frameMonitor().recordFrameNanos(millis * 1_000_000L);
        }
        assertEquals("Frame last=30.00ms avg=25.00ms p50=20.00ms p95=30.00ms p99=30.00ms healthy=18ms degraded=28ms samples=4",
                boost.frameStats().summary());

        TickBatcher batcher = boost.tickBatcher();
        // With an interval of 20 after a run at tick 100, tick 119 is only 19 ticks later and is
        // refused, while tick 120 is allowed.
        assertTrue(batcher.shouldRunEvery("mymod", "scan", 100, 20));
        assertFalse(batcher.shouldRunEvery("mymod", "scan", 119, 20));
        assertTrue(batcher.shouldRunEvery("mymod", "scan", 120, 20));
    }

    @Test
    void schedulesAreReplacedCancelledAndEndWithTheirPlayer() throws Exception {
        Boost boost = Boost.get();
        List<String> ran = new CopyOnWriteArrayList<>();
        UUID leaving = game.player.m_20148_();
        UUID staying = UUID.randomUUID();
        UUID withdrawn = UUID.randomUUID();
        boost.scheduleAsync("mymod", "job", () -> ran.add("replaced"), 100);
        boost.scheduleAsync("mymod", "job", () -> ran.add("replacement"), 100);
        boost.scheduleAsync("mymod", "dropped", () -> ran.add("dropped"), 100);
        boost.scheduleForPlayer(leaving, "mymod", "dropped", () -> ran.add("dropped for player"), 100);
        boost.scheduleForPlayer(leaving, "mymod", "sync", () -> ran.add("logged out"), 100);
        boost.scheduleForPlayer(staying, "mymod", "sync", () -> ran.add("staying"), 100);
        boost.scheduleForPlayer(withdrawn, "mymod", "sync", () -> ran.add("withdrawn"), 100);
        // Six entries are live: the second "job" replaces the first under the same key, and the
        // other five each differ by name or player.
        assertEquals(6, boost.activeSchedules());

        boost.cancelSchedule("mymod", "dropped");
        boost.cancelSchedule("mymod", "sync", withdrawn);
        game.logout();
        // Only the replacement "job" and the staying player's "sync" remain; the two cancels and
        // the logout removed the rest.
        assertEquals(2, boost.activeSchedules());

        CountDownLatch after = new CountDownLatch(1);
        boost.scheduleAsync("mymod", "after", after::countDown, 250);
        assertTrue(after.await(2, SECONDS));
        assertEquals(Set.of("replacement", "staying"), Set.copyOf(ran));
    }

    @Test
    void offloadRefusesAnEmptyModuleAndACrashedModuleRecoversAfterItsCoolDown() throws Exception {
        Boost boost = Boost.get();
        assertThrows(IllegalArgumentException.class, () -> boost.offload("", () -> 1));
        // A null supplier gives a future that is already completed with null, because getNow would
        // return -1 if it were still pending.
        assertNull(boost.offload("mymod", (Supplier<Object>) null).getNow(-1));
        assertNull(boost.offload("mymod", () -> { }).get(2, SECONDS));

        assertThrows(ExecutionException.class, () -> boost.offload("mymod.fragile", (Runnable) () -> {
            throw new IllegalStateException("fragile");
        }).get(2, SECONDS));
        List<String> ran = new CopyOnWriteArrayList<>();
        // This schedule belongs to a module that is still cooling down, so it must not run, and
        // the 150 ms wait below gives it time to prove that.
        boost.schedule("mymod.fragile", "retry", () -> ran.add("retry"), 0, 0);
        CountDownLatch after = new CountDownLatch(1);
        boost.scheduleAsync("mymod", "after", after::countDown, 150);
        assertTrue(after.await(2, SECONDS));
        assertEquals(List.of(), ran);

        // The cooldown is expected to end within 100 game ticks, after which the module runs again
        // and leaves the failover registry's module list.
        for (int tick = 0; tick < 100; tick++) {
            game.tick();
        }
        assertEquals("fine", boost.offload("mymod.fragile", () -> "fine").get(2, SECONDS));
        assertFalse(List.of(Failover.get().registry().allModules()).contains("mymod.fragile"));
    }

    @Test
    void theFrameWindowKeepsTheLatest120SamplesAndJudgesTheirP95() {
        FrameMonitor frames = new FrameMonitor();
        // Of 124 samples, the first four are 100 ms. The window keeps only the latest 120, all of
        // them 10 ms, so the average and p99 are exactly 10.
        for (int i = 0; i < 124; i++) {
            frames.recordFrameNanos((i < 4 ? 100 : 10) * 1_000_000L);
        }
        // A zero-length frame is expected to be ignored, because the average stays exactly 10.
        frames.recordFrameNanos(0);
        assertEquals(10.0, frames.averageFrameMillis(), 1e-9);
        assertEquals(10.0, frames.percentileMillis(0.99));
        assertTrue(frames.isFrameHealthy());

        // Seven 40 ms samples are about 5.8% of the 120-sample window, more than the top 5%, so
        // p95 becomes 40 and the window counts as degraded.
        for (int i = 0; i < 7; i++) {
            frames.recordFrameNanos(40_000_000L);
        }
        assertEquals(40.0, frames.percentileMillis(0.95));
        assertTrue(frames.isFrameDegraded());
        assertFalse(frames.isFrameHealthy());
        assertEquals(0.0, frames.percentileMillis(1.5));

        frames.reset();
        // After a reset, seven slow samples do not yet count as degraded and the eighth does, so
        // judging needs a minimum number of samples.
        for (int i = 0; i < 7; i++) {
            frames.recordFrameNanos(40_000_000L);
        }
        assertFalse(frames.isFrameDegraded());
        frames.recordFrameNanos(40_000_000L);
        assertTrue(frames.isFrameDegraded());
        assertEquals(8, frames.stats().sampleCount());
    }

    @Test
    void theTickBatcherKeysByModuleAndIntervalAndDropsExpiredAndLeastRecentKeys() {
        // The batcher holds at most 64 keys, and an entry more than 100 ticks old expires, as the
        // mod2 checks below show.
        TickBatcher batcher = new TickBatcher(64, 100);
        assertTrue(batcher.shouldRun("mod", "chunk", 5));
        assertFalse(batcher.shouldRun("mod", "chunk", 5));
        // The interval is part of the key, so this call at tick 5 is a separate entry from the
        // plain shouldRun that already ran at 5.
        assertTrue(batcher.shouldRunEvery("mod", "chunk", 5, 20));
        assertFalse(batcher.shouldRun("mod", "chunk", 4));
        assertFalse(batcher.shouldRunEvery("mod", "chunk", 6, 0));
        assertFalse(batcher.shouldRun(null, "chunk", 6));

        batcher.markRan("mod2", "chunk", 7);
        batcher.clearModule("mod");
        assertEquals(-1, batcher.lastRan("mod", "chunk"));
        assertEquals(7, batcher.lastRan("mod2", "chunk"));

        // At tick 107, mod2's entry from tick 7 is exactly 100 ticks old and is kept; at tick 108
        // it is 101 ticks old and expires on that call.
        assertTrue(batcher.shouldRun("mod", "fresh", 107));
        assertEquals(7, batcher.lastRan("mod2", "chunk"));
        assertTrue(batcher.shouldRun("mod", "fresher", 108));
        assertEquals(-1, batcher.lastRan("mod2", "chunk"));

        // Refreshing "fresh" at 109 leaves "fresher" (108) as the least recent key. The 63 bulk
        // keys bring the total to 65, so "fresher" is evicted to get back to 64.
        assertTrue(batcher.shouldRun("mod", "fresh", 109));
        for (int i = 0; i < 63; i++) {
            batcher.shouldRun("bulk", "key" + i, 109);
        }
        assertEquals(64, batcher.trackedKeys());
        assertEquals(-1, batcher.lastRan("mod", "fresher"));
        assertEquals(109, batcher.lastRan("mod", "fresh"));
    }
}
