/*
 * Keeps a global registry of running animations keyed by string id and advances them all from one
 * clock in tick, which measures real time between calls. A bounded side map remembers each id's
 * latest value, so readers still get a result after an animation finishes, is cancelled or fails.
 * Both maps are static and shared by all callers.
 */
package en.antinimus.slib.api.ui;

import en.antinimus.slib.Entry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AnimationRunner {

    private AnimationRunner() {}

    private static final Map<String, Animation> ACTIVE = new ConcurrentHashMap<>();
    private static final int MAX_RETAINED_VALUES = 4096;
    private static final AtomicLong IDS = new AtomicLong();

    /**
     * Access-ordered and capped at MAX_RETAINED_VALUES: adding the 4097th id evicts the one read
     * or written least recently.
     */
    private static final Map<String, Double> LAST = Collections.synchronizedMap(
            new LinkedHashMap<String, Double>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Double> eldest) {
                    return size() > MAX_RETAINED_VALUES;
                }
            });

    private static volatile long lastTickNanos = 0L;
    private static volatile long lastDeltaMs = 0L;

    public static long lastDeltaMs() { return lastDeltaMs; }

    /**
     * The counter is shared by all prefixes, so nextId("fade") then nextId(null) yields fade:1
     * then slib:animation:2.
     */
    public static String nextId(String prefix) {
        String safePrefix = (prefix == null || prefix.isBlank()) ? "slib:animation" : prefix;
        return safePrefix + ":" + IDS.incrementAndGet();
    }

    public static void register(String id, Animation anim) {
        if (id == null || anim == null) return;
        ACTIVE.put(id, anim);
        LAST.put(id, anim.value());
    }

    public static Animation get(String id) {
        return id == null ? null : ACTIVE.get(id);
    }

    public static void cancel(String id) {
        if (id == null) return;
        Animation a = ACTIVE.remove(id);
        if (a != null) LAST.put(id, a.value());
    }

    public static void forget(String id) {
        if (id == null) return;
        ACTIVE.remove(id);
        LAST.remove(id);
    }

    public static boolean isActive(String id) {
        Animation a = id == null ? null : ACTIVE.get(id);
        return a != null && !a.isFinished();
    }

    public static double valueOr(String id, double fallback) {
        if (id == null) return fallback;
        Animation a = ACTIVE.get(id);
        if (a != null) return a.value();
        Double last = LAST.get(id);
        if (last != null) return last;
        return fallback;
    }

    public static boolean has(String id) {
        return id != null && (ACTIVE.containsKey(id) || LAST.containsKey(id));
    }

    public static int activeCount() { return ACTIVE.size(); }

    public static void clear() {
        ACTIVE.clear();
        LAST.clear();
        lastTickNanos = 0L;
    }

    public static void tick() {
        long now = System.nanoTime();
        long deltaMs = lastTickNanos == 0L ? 0L : (now - lastTickNanos) / 1_000_000L;
        // Only whole milliseconds are consumed. After a 16.7 ms gap, deltaMs is 16 and the stored
        // timestamp moves to now minus 0.7 ms, so the remainder carries into the next delta. The
        // first call only starts the clock and yields 0.
        lastTickNanos = lastTickNanos == 0L ? now : now - (now - lastTickNanos) % 1_000_000L;

        if (deltaMs < 0L) deltaMs = 0L;

        // Caps a long stall at 100 ms, so an animation skips ahead at most that much per call.
        if (deltaMs > 100L) deltaMs = 100L;

        lastDeltaMs = deltaMs;

        if (ACTIVE.isEmpty()) return;
        for (Map.Entry<String, Animation> e : ACTIVE.entrySet()) {
            Animation a = e.getValue();
            try {
                boolean done = a.tick(deltaMs);
                LAST.put(e.getKey(), a.value());
                // The two-argument remove only drops the entry if it still maps to this animation,
                // so one registered under the same id by a callback during tick is kept.
                if (done) ACTIVE.remove(e.getKey(), a);
            } catch (Throwable t) {
                Entry.logger().error("Slib animation {} failed and was removed", e.getKey(), t);
                LAST.put(e.getKey(), a.value());
                ACTIVE.remove(e.getKey(), a);
            }
        }
    }
}
