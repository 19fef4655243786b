/*
 * Tells callers whether keyed work is due, based on the tick each key last ran. Entries sit in an
 * access-ordered LinkedHashMap keyed by module, key and interval. The map is capped at maxKeys by
 * evicting the least recently accessed entry, and it drops entries older than ttlTicks during a
 * sweep that runs at most once per new tick. Every public method synchronizes on the instance.
 */
package en.antinimus.slib.api.boost;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tick batcher.
 *
 * A helper for mods that have work that does not need to run every tick.
 *
 * Typical use:
 *
 * final TickBatcher batcher = Boost.get().tickBatcher();
 *
 * if (batcher.shouldRunEvery("example_mod", "chunk_scan", currentTick, 20)) {
 *     // runs about once per second at 20 TPS
 *     scanChunks();
 * }
 *
 * For per-object work, use a stable key:
 *
 * String key = level.dimension().location().toString()
 *         + ":"
 *         + chunkPos.toLong();
 *
 * if (batcher.shouldRun("example_mod", key, currentTick)) {
 *     processChunk(chunkPos);
 * }
 */
public final class TickBatcher {
    public static final int DEFAULT_MAX_KEYS = 4096;
    public static final int DEFAULT_TTL_TICKS = 24000;

    private final int maxKeys;
    private final long ttlTicks;
    /**
     * Access order (the true flag) means get and put move a key to the end, so iteration starts at
     * the least recently used key.
     */
    private final Map<String, Entry> entries;

    /**
     * Lets checkAndMark run its full expiry scan only when a later tick arrives, not on every call
     * within one tick.
     */
    private long highestTickSeen = 0L;

    public TickBatcher() {
        this(DEFAULT_MAX_KEYS, DEFAULT_TTL_TICKS);
    }

    public TickBatcher(int maxKeys, long ttlTicks) {
        // Floors of 64 keys and 1 tick; smaller arguments are raised to these.
        this.maxKeys = Math.max(64, maxKeys);
        this.ttlTicks = Math.max(1L, ttlTicks);
        this.entries = new LinkedHashMap<>(Math.min(this.maxKeys, 256), 0.75f, true);
    }

    /**
     * Uses interval 1: the first call for a key returns true, and a second call in the same tick
     * returns false.
     */
    public synchronized boolean shouldRun(String module, String key, long currentTick) {
        if (module == null || key == null) return false;
        return checkAndMark(compositeKey(module, key, 1), currentTick, 1);
    }

    /**
     * The interval is part of the key, so one key checked at different intervals is tracked
     * separately. With 20, a first call at tick 100 is true, tick 119 is false, and tick 120 is
     * true.
     */
    public synchronized boolean shouldRunEvery(String module, String key, long currentTick, int everyNTicks) {
        if (module == null || key == null || everyNTicks < 1) return false;
        return checkAndMark(compositeKey(module, key, everyNTicks), currentTick, everyNTicks);
    }

    /**
     * Writes only the interval-1 entry, so it affects shouldRun and lastRan but not shouldRunEvery
     * with other intervals.
     */
    public synchronized void markRan(String module, String key, long currentTick) {
        if (module == null || key == null) return;
        entries.put(compositeKey(module, key, 1), new Entry(currentTick));
        evictIfNeeded();
    }

    public synchronized long lastRan(String module, String key) {
        if (module == null || key == null) return -1L;

        Entry e = entries.get(compositeKey(module, key, 1));
        return e == null ? -1L : e.lastTick;
    }

    /**
     * The NUL separator stops module "a" from also clearing the keys of module "ab".
     */
    public synchronized void clearModule(String module) {
        if (module == null || module.isEmpty()) return;

        String prefix = module + "\0";

        entries.keySet().removeIf(k -> k.startsWith(prefix));
    }

    public synchronized void clearAll() {
        entries.clear();
        highestTickSeen = 0L;
    }

    /**
     * Removes entries whose last tick is before the cutoff. With tick 30000 and a TTL of 24000,
     * the cutoff is 6000. The stored highest tick is set to the given tick even when that tick is
     * lower.
     */
    public synchronized void evictExpired(long currentTick) {
        if (entries.isEmpty()) {
            highestTickSeen = currentTick;
            return;
        }

        long cutoff = Math.max(0L, currentTick - ttlTicks);

        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entry> e = it.next();
            if (e.getValue().lastTick < cutoff) {
                it.remove();
            }
        }

        highestTickSeen = currentTick;
    }

    public synchronized int trackedKeys() {
        return entries.size();
    }

    public synchronized int maxKeys() {
        return maxKeys;
    }

    private boolean checkAndMark(String compositeKey, long currentTick, int batchTicks) {
        if (currentTick > highestTickSeen) {
            evictExpired(currentTick);
            highestTickSeen = currentTick;
        }

        Entry existing = entries.get(compositeKey);

        // An unseen key runs immediately and is recorded, which can push out the least recently
        // used key.
        if (existing == null) {
            entries.put(compositeKey, new Entry(currentTick));
            evictIfNeeded();

            return true;
        }

        // If the current tick is before the recorded one, the difference is negative and the call
        // returns false.
        if ((currentTick - existing.lastTick) >= batchTicks) {
            existing.lastTick = currentTick;
            return true;
        }

        return false;
    }

    /**
     * Removes from the head of the access-ordered map, which is always the least recently accessed
     * key.
     */
    private void evictIfNeeded() {
        while (entries.size() > maxKeys) {
            String oldest = entries.keySet().iterator().next();
            entries.remove(oldest);
        }
    }

    /**
     * NUL separators keep module, key and interval from running together; "a"+"bc" and "ab"+"c"
     * give different keys.
     */
    private static String compositeKey(String module, String key, int batchTicks) {
        return module + "\0" + key + "\0" + batchTicks;
    }

    private static final class Entry {
        long lastTick;

        Entry(long lastTick) {
            this.lastTick = lastTick;
        }
    }
}
