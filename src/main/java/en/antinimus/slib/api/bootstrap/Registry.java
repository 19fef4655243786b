package en.antinimus.slib.api.bootstrap;

import en.antinimus.slib.Entry;
import en.antinimus.slib.api.security.PacketGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraftforge.fml.ModList;

/**
 * Holds registered consuming mods, version metadata, packet guards and
 * per-player disconnect cleanups.
 */
public final class Registry {

    /**
     * Synchronized LinkedHashSet keeps registration order. Iterating it requires holding its lock,
     * as consumers() does.
     */
    private static final Set<String> CONSUMERS = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Map<String, String> CONSUMER_VERSIONS = new ConcurrentHashMap<>();
    private static final Set<PacketGuard> PACKET_GUARDS = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write lists let clearPlayerState iterate while other threads add cleanups.
     */
    private static final Map<UUID, CopyOnWriteArrayList<Runnable>> DISCONNECT_CLEANUPS = new ConcurrentHashMap<>();
    private static final AtomicBoolean BOOTSTRAPPED = new AtomicBoolean(false);

    private Registry() {}

    /**
     * One-shot initialiser for global registries.
     */
    public static void bootstrap() {
        // Only the first call logs; later calls return without doing anything.
        if (!BOOTSTRAPPED.compareAndSet(false, true)) {
            return;
        }
        Entry.logger().info("Slib registry ready");
    }

    public static boolean isBootstrapped() {
        return BOOTSTRAPPED.get();
    }

    public static void registerConsumer(String modId) {
        // Slib never records itself as a consumer. Null and empty ids are ignored.
        if (modId == null || modId.isEmpty() || "slib".equals(modId)) {
            return;
        }
        CONSUMERS.add(modId);
    }

    public static void registerConsumer(String modId, String version) {
        if (modId == null || modId.isEmpty() || "slib".equals(modId)) {
            return;
        }
        registerConsumer(modId);
        // A null version leaves any previously declared version unchanged.
        if (version != null && CONSUMERS.contains(modId)) {
            CONSUMER_VERSIONS.put(modId, version);
        }
    }

    public static String consumerVersion(String modId) {
        if (modId == null) {
            return "unknown";
        }
        // Lookup order is the declared version, then the loaded mod's own version, then "absent".
        // A null id gives "unknown".
        String declared = CONSUMER_VERSIONS.get(modId);
        if (declared != null) {
            return declared;
        }
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("absent");
    }

    public static boolean isConsumerLoaded(String modId) {
        // Checks the mod list rather than CONSUMERS, so a loaded mod counts even if it never
        // registered.
        return modId != null && ModList.get().isLoaded(modId);
    }

    public static Set<String> consumers() {
        // Copies under the set's lock. Callers get a snapshot in registration order.
        synchronized (CONSUMERS) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(CONSUMERS));
        }
    }

    public static Map<String, String> consumerVersions() {
        Map<String, String> snapshot = new LinkedHashMap<>();
        // Consumers registered without a version are left out of the map.
        for (String id : consumers()) {
            String version = CONSUMER_VERSIONS.get(id);
            if (version != null) {
                snapshot.put(id, version);
            }
        }
        return Collections.unmodifiableMap(snapshot);
    }

    /**
     * Runs {@code supplier} only when {@code modId} is loaded, otherwise
     * throws {@link IllegalStateException}. Use for required integrations.
     */
    public static <T> T requireLoaded(String modId, Supplier<T> supplier) {
        Objects.requireNonNull(supplier, "supplier");
        if (!isConsumerLoaded(modId)) {
            throw new IllegalStateException("Required consumer mod not loaded: " + modId);
        }
        return supplier.get();
    }

    /**
     * Runs {@code present} when the consumer is loaded, {@code fallback}
     * otherwise. Use for optional integration paths.
     */
    public static <T> T softRequireLoaded(String modId, Supplier<T> present, Supplier<T> fallback) {
        Objects.requireNonNull(present, "present");
        Objects.requireNonNull(fallback, "fallback");
        return isConsumerLoaded(modId) ? present.get() : fallback.get();
    }

    /**
     * Registers a packet guard so player-disconnect cleanup also drops its state.
     */
    public static void registerPacketGuard(PacketGuard guard) {
        if (guard == null) {
            return;
        }
        // add returns false for a guard already present, so only new registrations are logged.
        if (PACKET_GUARDS.add(guard)) {
            Entry.logger().debug("Slib registered PacketGuard '{}'", guard.ownerTag());
        }
    }

    public static void unregisterPacketGuard(PacketGuard guard) {
        if (guard == null) {
            return;
        }
        if (PACKET_GUARDS.remove(guard)) {
            Entry.logger().debug("Slib unregistered PacketGuard '{}'", guard.ownerTag());
        }
    }

    public static List<PacketGuard> packetGuards() {
        // Snapshot of a concurrent set. Its order is not registration order.
        return Collections.unmodifiableList(new ArrayList<>(PACKET_GUARDS));
    }

    /**
     * Drops every registered guard's tracked state for {@code playerId} and
     * runs every disconnect cleanup queued for that player.
     */
    public static void clearPlayerState(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Guard state is dropped before any queued cleanup runs.
        for (PacketGuard guard : PACKET_GUARDS) {
            guard.clearPlayer(playerId);
        }
        // The list is removed before running, so each cleanup runs at most once even if this is
        // called again. Cleanups registered during the run go into a fresh list.
        CopyOnWriteArrayList<Runnable> cleanups = DISCONNECT_CLEANUPS.remove(playerId);
        if (cleanups == null || cleanups.isEmpty()) {
            return;
        }
        for (Runnable cleanup : cleanups) {
            try {
                cleanup.run();
            } catch (Throwable throwable) {
                Entry.logger().warn("Slib disconnect cleanup failed for {}", playerId, throwable);
            }
        }
    }

    /**
     * Queues {@code cleanup} to run when the player disconnects. Multiple
     * cleanups are run in registration order.
     */
    public static void registerDisconnectCleanup(UUID playerId, Runnable cleanup) {
        if (playerId == null || cleanup == null) {
            return;
        }
        // Duplicates are not filtered, so the same Runnable registered twice runs twice.
        // Adding inside compute keeps the list from being dropped as empty in between.
        DISCONNECT_CLEANUPS.compute(playerId, (key, list) -> {
            CopyOnWriteArrayList<Runnable> cleanups = list != null ? list : new CopyOnWriteArrayList<>();
            cleanups.add(cleanup);
            return cleanups;
        });
    }

    /**
     * Removes a previously registered disconnect cleanup. Has no effect when
     * {@code cleanup} was never registered for {@code playerId}.
     */
    public static void unregisterDisconnectCleanup(UUID playerId, Runnable cleanup) {
        if (playerId == null || cleanup == null) {
            return;
        }
        CopyOnWriteArrayList<Runnable> list = DISCONNECT_CLEANUPS.get(playerId);
        if (list == null) {
            return;
        }
        // Removes only the first equal occurrence of a cleanup registered more than once.
        list.remove(cleanup);
        // Dropped only if it is still this list and still empty, checked in one atomic step.
        DISCONNECT_CLEANUPS.computeIfPresent(playerId, (key, current) ->
                current == list && current.isEmpty() ? null : current);
    }

    /**
     * Drops every disconnect cleanup queued for {@code playerId} without running it.
     */
    public static void unregisterDisconnectCleanup(UUID playerId) {
        if (playerId == null) {
            return;
        }
        DISCONNECT_CLEANUPS.remove(playerId);
    }
}
