package en.antinimus.slib.api.net;

import en.antinimus.slib.Entry;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Slib network channel. Packet IDs are allocated deterministically per
 * modId, freeze after load, and must not be hand-assigned.
 *
 * <p>Lifecycle:</p>
 * <ul>
 *   <li>{@link #bootstrap()} — create the {@link SimpleChannel} only.</li>
 *   <li>{@link #bootstrap(IEventBus)} — create the channel <b>and</b> register a
 *       single Slib-owned {@link FMLLoadCompleteEvent} listener that freezes
 *       registration. The consumer mod only needs to call
 *       {@code Network.bootstrap(modBus)} once.</li>
 *   <li>{@link #namespace(String)} — per-mod {@link Allocator}; call during
 *       common setup.</li>
 *   <li>{@link #freezeRegistration()} — explicit freeze hook (normally run
 *       automatically by the listener registered via
 *       {@link #bootstrap(IEventBus)}). Consumers should NOT invoke this in
 *       {@code main()} or {@code <clinit>}.</li>
 * </ul>
 */
public final class Network
{
    // Protocol version negotiated between client and server.
    public static final String PROTOCOL_VERSION = "1.1";

    // Slib-owned channel. Keep owner isolated from consumer mods.
    public static final ResourceLocation CHANNEL_ID =
            ResourceLocation.fromNamespaceAndPath("slib", "main");

    // Allocator slot configuration: each mod gets SLOTS_PER_MOD packets;
    // packet ids are hashed into [1, PACKET_ID_SPACE - 1], as the channel sends the id as one
    // unsigned byte.
    public static final int ALLOCATOR_SLOTS = 256;
    public static final int SLOTS_PER_MOD = 4;
    public static final int PACKET_ID_SPACE = 256;

    // Guards SimpleChannel creation.
    private static final Object INSTANCE_LOCK = new Object();

    // Cached channel instance (created lazily via ensureBootstrapped()). Volatile for zero-lock fast-path reads.
    private static volatile SimpleChannel instance;
    private static volatile boolean bootstrapped = false;

    // Lifecycle tracked independently of channel bootstrap: plain bootstrap()
    // MUST NOT flip this to READY (else a consumer calling plain bootstrap()
    // in lieu of bootstrap(IEventBus) would skip the FMLLoadCompleteEvent
    // listener and leave registrations mutable forever). Transitions use the
    // state machine so repeated bootstrap(IEventBus) calls register the
    // listener only once.
    private enum LifecycleState { NEW, INITIALIZING, READY, FAILED }
    private static final java.util.concurrent.atomic.AtomicReference<LifecycleState> LIFECYCLE_STATE =
            new java.util.concurrent.atomic.AtomicReference<>(LifecycleState.NEW);

    // Allocator bookkeeping — tracks the assigned slot for each modId so we can return it idempotently.
    private static final java.util.Map<String, ModAllocator> ALLOCATORS = new java.util.concurrent.ConcurrentHashMap<>();

    // packetId -> modId
    private static final java.util.Map<Integer, String> ID_TO_MOD = new java.util.concurrent.ConcurrentHashMap<>();

    // packetId -> packetName (used for conflict detection)
    private static final java.util.Map<Integer, String> ID_TO_PACKET = new java.util.concurrent.ConcurrentHashMap<>();

    // (modId, packetName) -> packetId
    private static final java.util.Map<String, Integer> PACKET_KEY_TO_ID = new java.util.concurrent.ConcurrentHashMap<>();

    // Registration log — accumulates committed entries; read via registrationLog().
    private static final java.util.List<String> REGISTRATION_LOG =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    // Serializes allocator and packet id bookkeeping.
    private static final Object ALLOCATOR_LOCK = new Object();

    // Set to true by Network.onLoadComplete after FMLLoadCompleteEvent fires.
    // Once true, registerClientToServer and registerServerToClient throw with diagnostic.
    private static volatile boolean registrationFrozen = false;

    private Network()
    {
    }

    /**
     * Initialize the Slib channel. Idempotent; safe to call from any thread.
     * Should be invoked from the consumer mod's FMLCommonSetupEvent handler
     * (in {@code enqueueWork}) BEFORE any packet registration begins.
     *
     * <p><b>NOTE:</b> this overload does NOT arm the {@link FMLLoadCompleteEvent}
     * freeze listener. Prefer {@link #bootstrap(IEventBus)} so registrations
     * actually freeze after load.</p>
     */
    public static void bootstrap()
    {
        ensureBootstrapped();
    }

    /**
     * Initialize the Slib channel <b>and</b> register a Slib-owned
     * {@link FMLLoadCompleteEvent} listener that freezes the registration
     * fingerprint after every consumer mod has registered packets.
     *
     * <p>Consumer mods should <b>prefer this overload</b> over
     * {@link #bootstrap()}: they should hold a reference to their mod event bus
     * and call {@code Network.bootstrap(modBus)} during construction, then
     * handle their own packet registrations in a
     * {@code FMLCommonSetupEvent.enqueueWork} handler. Slib itself registers
     * the freeze listener exactly once per JVM (guarded by the lifecycle
     * state), so consumer mods DO NOT need to subscribe
     * {@code onLoadComplete} themselves.</p>
     *
     * <p>Idempotent: a call after a successful one is a no-op.</p>
     *
     * @param modBus The consumer mod's event bus.
     */
    public static void bootstrap(IEventBus modBus)
    {
        Objects.requireNonNull(modBus, "modBus");
        // Create the channel before arming the lifecycle hook.
        ensureBootstrapped();

        // Fast path: already ready.
        LifecycleState state = LIFECYCLE_STATE.get();
        if (state == LifecycleState.READY)
        {
            return;
        }
        // Claim the construction slot. If we lose the CAS, someone else is
        // mid-construction, already ready, or a prior attempt failed.
        if (!LIFECYCLE_STATE.compareAndSet(LifecycleState.NEW, LifecycleState.INITIALIZING))
        {
            throw new IllegalStateException(
                    "Slib network lifecycle initialization is " + LIFECYCLE_STATE.get().name().toLowerCase());
        }
        try
        {
            // Register the freeze listener on the given mod bus.
            modBus.addListener(Network::onLoadComplete);
            LIFECYCLE_STATE.set(LifecycleState.READY);
            Entry.logger().info("Slib network lifecycle hook registered");
        }
        catch (RuntimeException | Error ex)
        {
            // Construction failed: mark the lifecycle as failed and rethrow.
            LIFECYCLE_STATE.set(LifecycleState.FAILED);
            throw ex;
        }
    }

    /**
     * Whether the Slib channel has been created via {@link #bootstrap()} or
     * {@link #bootstrap(IEventBus)}.
     */
    public static boolean isBootstrapped()
    {
        return bootstrapped && instance != null;
    }

    /**
     * Whether the FMLLoadCompleteEvent freeze listener has been registered via
     * {@link #bootstrap(IEventBus)}. This is the canonical signal that
     * registration freeze WILL occur at end of loading.
     */
    public static boolean isLifecycleRegistered()
    {
        return LIFECYCLE_STATE.get() == LifecycleState.READY;
    }

    /**
     * Slib-owned {@link FMLLoadCompleteEvent} handler. Runs at the end of FML
     * mod loading: freezes registrations on the main thread and logs a
     * summary. Registered from {@link #bootstrap(IEventBus)}; consumer mods
     * should NOT call this themselves.
     */
    public static void onLoadComplete(FMLLoadCompleteEvent event)
    {
        event.enqueueWork(() -> {
            freezeRegistration();
            Entry.logger().info(
                    "Slib network registration frozen ({} packets, fingerprint={})",
                    registeredCount(),
                    registrationFingerprint());
        });
    }

    public static SimpleChannel getInstance()
    {
        SimpleChannel ch = instance;
        if (ch != null) return ch;
        // Bootstrap not called — create lazily.
        return ensureBootstrapped();
    }

    /**
     * Internal: lazy, idempotent channel creation used by {@link #bootstrap()},
     * {@link #getInstance()} and packet registration.
     */
    private static SimpleChannel ensureBootstrapped()
    {
        if (instance != null && bootstrapped) return instance;
        SimpleChannel channel;
        synchronized (INSTANCE_LOCK)
        {
            if (instance == null)
            {
                instance = NetworkRegistry.newSimpleChannel(CHANNEL_ID, () -> PROTOCOL_VERSION,
                        version -> PROTOCOL_VERSION.equals(version),
                        version -> PROTOCOL_VERSION.equals(version));
                Entry.logger().info("Slib network channel '{}' created at protocol {}",
                        CHANNEL_ID, PROTOCOL_VERSION);
            }
            // Flag is set INSIDE the synchronized block to stay atomic with the channel creation.
            bootstrapped = true;
            channel = instance;
        }
        return channel;
    }

    /**
     * Allocate (or retrieve) an {@link Allocator} for the given {@code modId}. Idempotent — subsequent calls with the same modId return the same allocator instance.
     *
     * <p>The modId MUST be a non-empty lowercase identifier. The slot base is deterministically computed from an FNV-1a hash of the modId, so
     * the same modId always yields the same slot.</p>
     */
    public static Allocator namespace(String modId)
    {
        ensureBootstrapped();
        if (modId == null || modId.isEmpty())
        {
            throw new IllegalArgumentException("modId must not be empty");
        }
        if ("slib".equals(modId))
        {
            throw new IllegalArgumentException("modId '" + modId + "' is reserved for Slib itself");
        }
        if (!isValidModId(modId))
        {
            throw new IllegalArgumentException(
                    "modId '" + modId + "' is not a valid resource namespace");
        }
        // Fast path: return existing allocator without entering a lock.
        ModAllocator existing = ALLOCATORS.get(modId);
        if (existing != null) return existing;
        // Slow path: allocator creation must be atomic.
        synchronized (ALLOCATOR_LOCK)
        {
            if (registrationFrozen)
            {
                throw new IllegalStateException(
                        "Network registration is frozen; cannot namespace '" + modId + "'");
            }
            // Re-check under lock: another thread may have raced us in.
            existing = ALLOCATORS.get(modId);
            if (existing != null) return existing;
            // Deterministic slot assignment from modId hash (FNV-1a 64-bit).
            int base = stableBase(modId);
            ModAllocator allocator = new ModAllocator(modId, base);
            ALLOCATORS.put(modId, allocator);
            return allocator;
        }
    }

    // slot = (FNV-1a(modId) mod ALLOCATOR_SLOTS) * SLOTS_PER_MOD
    static int stableBase(String modId)
    {
        long h = fnv1a64(modId);
        int slot = Math.floorMod(h, ALLOCATOR_SLOTS);
        return slot * SLOTS_PER_MOD;
    }

    private static boolean isValidModId(String modId)
    {
        // At most 64 characters of [a-z0-9_.-].
        if (modId == null || modId.isEmpty() || modId.length() > 64) return false;
        for (int i = 0; i < modId.length(); i++)
        {
            char c = modId.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
            if (!ok) return false;
        }
        return true;
    }

    public static boolean isRegistered(int packetId)
    {
        return ID_TO_PACKET.containsKey(packetId);
    }

    public static String ownerOf(int packetId)
    {
        return ID_TO_MOD.getOrDefault(packetId, "unknown");
    }

    public static String nameOf(int packetId)
    {
        return ID_TO_PACKET.getOrDefault(packetId, "unknown");
    }

    /**
     * Immutable snapshot of the registration log. Each entry has form
     * {@code modId -> packetName (id=N)}. Safe to call from any thread.
     */
    public static java.util.List<String> registrationLog()
    {
        return java.util.Collections.unmodifiableList(new java.util.ArrayList<>(REGISTRATION_LOG));
    }

    /**
     * Total count of registered packet IDs. Stable once registration is frozen.
     */
    public static int registeredCount()
    {
        return ID_TO_PACKET.size();
    }

    /**
     * Whether packet registration is currently frozen. Returns true once
     * {@link Network#onLoadComplete} has executed successfully.
     */
    public static boolean isRegistrationFrozen()
    {
        return registrationFrozen;
    }

    /**
     * Returns a stable fingerprint of the currently registered packet set.
     * Two servers/clients with identical Slib registration sets will yield the
     * same fingerprint; a mismatch signals mod-set divergence.
     */
    public static String registrationFingerprint()
    {
        java.util.List<String> keys = new java.util.ArrayList<>(PACKET_KEY_TO_ID.keySet());
        java.util.Collections.sort(keys);
        long h = FNV1A64_OFFSET_BASIS;
        for (String k : keys)
        {
            Integer id = PACKET_KEY_TO_ID.get(k);
            h = fnv1a64Mix(h, k);
            // Mix in the id after its key; -1 if it vanished concurrently.
            h = fnv1a64Mix(h, String.valueOf(id == null ? -1 : id));
        }
        return Long.toHexString(h);
    }

    /**
     * Freeze packet registration. After this call,
     * {@code registerClientToServer} / {@code registerServerToClient}
     * throw {@link IllegalStateException}. Typical entry point: run on main
     * thread during {@code FMLLoadCompleteEvent}.
     */
    public static void freezeRegistration()
    {
        synchronized (ALLOCATOR_LOCK)
        {
            registrationFrozen = true;
        }
    }

    /**
     * Unfreeze packet registration for debugging / unit tests. WARNING: only
     * gated by the system property {@code slib.network.allowUnfreeze=true}
     * to prevent accidental enablement in production.
     *
     * @throws IllegalStateException if the opt-in system property is not set
     */
    public static void unfreezeRegistration()
    {
        if (!Boolean.getBoolean("slib.network.allowUnfreeze"))
        {
            throw new IllegalStateException(
                    "Network.unfreezeRegistration is disabled; set -Dslib.network.allowUnfreeze=true for debug only");
        }
        synchronized (ALLOCATOR_LOCK)
        {
            registrationFrozen = false;
        }
    }

    static int reserveId(String modId, String packetName)
    {
        ensureBootstrapped();
        synchronized (ALLOCATOR_LOCK)
        {
            if (registrationFrozen)
            {
                throw new IllegalStateException(
                        "Network registration is frozen for mod '" + modId + "'");
            }
            ModAllocator allocator = ALLOCATORS.get(modId);
            if (allocator == null)
            {
                throw new IllegalStateException(
                        "No allocator for mod '" + modId + "'; call Network.namespace(modId) first");
            }
            if (allocator.remaining() <= 0)
            {
                throw new IllegalStateException(
                        "mod '" + modId + "' exhausted its " + SLOTS_PER_MOD + " packet id slots");
            }
            String key = packetKey(modId, packetName);
            Integer existing = PACKET_KEY_TO_ID.get(key);
            if (existing != null)
            {
                throw new IllegalStateException(
                        "Packet already reserved: " + key + " (id=" + existing + ")");
            }
            int id = stablePacketId(modId, packetName);
            // No linear probe: a collision across (modId, packetName) pairs fails loudly.
            String takenBy = ID_TO_PACKET.get(id);
            if (takenBy != null)
            {
                throw new IllegalStateException(
                        "Packet id collision for " + key + " -> id=" + id + " already used by " + takenBy);
            }
            // Consume the slot at reservation; rollbackId releases it if registration fails.
            allocator.consumeSlot();
            ID_TO_MOD.put(id, modId);
            ID_TO_PACKET.put(id, packetName);
            PACKET_KEY_TO_ID.put(key, id);
            return id;
        }
    }

    // Call only after channel.add() succeeds; a failed packet is not added to REGISTRATION_LOG.
    static void commitId(String modId, String packetName, int id)
    {
        synchronized (ALLOCATOR_LOCK)
        {
            String line = modId + " -> " + packetName + " (id=" + id + ")";
            REGISTRATION_LOG.add(line);
            Entry.logger().info("Slib network registered: {} -> {} (id={})", modId, packetName, id);
        }
    }

    // Counters still reflect the failed reservation, so rollback must undo them otherwise exhausted slots stay consumed.
    static void rollbackId(String modId, String packetName, int id)
    {
        synchronized (ALLOCATOR_LOCK)
        {
            String key = packetKey(modId, packetName);
            PACKET_KEY_TO_ID.remove(key, id);
            ID_TO_PACKET.remove(id, packetName);
            ID_TO_MOD.remove(id, modId);
            ModAllocator allocator = ALLOCATORS.get(modId);
            if (allocator != null)
            {
                // Release the slot that was consumed during reserveId so the
                // caller gets another chance after fixing the conflict.
                allocator.releaseSlot();
            }
            Entry.logger().error("Slib network registration rolled back: {} -> {} (id={})", modId, packetName, id);
        }
    }

    static int stablePacketId(String modId, String packetName)
    {
        long h = fnv1a64(modId + '\u0000' + packetName);
        // Constrain id into [1, PACKET_ID_SPACE-1] so that 0 stays reserved.
        int id = Math.floorMod(h, PACKET_ID_SPACE);
        if (id == 0) id = 1;
        return id;
    }

    private static String packetKey(String modId, String packetName)
    {
        return modId + '\u0000' + packetName;
    }

    private static final long FNV1A64_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV1A64_PRIME = 0x100000001b3L;

    private static long fnv1a64(String s)
    {
        return fnv1a64Mix(FNV1A64_OFFSET_BASIS, s);
    }

    private static long fnv1a64Mix(long h, String s)
    {
        byte[] bytes = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (byte b : bytes)
        {
            h ^= (b & 0xFFL);
            h *= FNV1A64_PRIME;
        }
        return h;
    }

    /** Send a C2S packet from the client. */
    public static <T> void sendToServer(T message)
    {
        if (message == null) return;
        getInstance().sendToServer(message);
    }

    /** Send an S2C packet to a single player. */
    public static <T> void sendToPlayer(ServerPlayer player, T message)
    {
        if (player == null || message == null) return;
        getInstance().send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Send an S2C packet to every connected player.
     *
     * <p><b>DANGER:</b> there is no filter. A single call here will reach
     * every player on the server. Prefer {@link #sendToAll(Object, Predicate, ServerPlayer)}
     * with an explicit filter unless a server-wide broadcast is
     * truly intended (e.g. server-shutdown notices).</p>
     */
    public static <T> void sendToAll(T message)
    {
        if (message == null) return;
        getInstance().send(PacketDistributor.ALL.noArg(), message);
    }

    /**
     * Send an S2C packet to players matching the given filter. The server
     * is obtained from the supplied {@code anchor} player; Slib does not keep
     * a static server reference.
     *
     * @param message  the packet to send
     * @param filter   predicate evaluated per player; null is not accepted here
     * @param anchor   any ServerPlayer on the target {@code MinecraftServer}
     * @throws IllegalArgumentException if {@code filter} or {@code anchor} is null
     */
    public static <T> void sendToAll(T message, Predicate<ServerPlayer> filter,
                                     ServerPlayer anchor)
    {
        if (message == null) return;
        if (filter == null)
        {
            // Fail fast: a null filter must not silently behave as "no restriction".
            throw new IllegalArgumentException(
                    "filter must not be null for filtered sendToAll; " +
                    "use sendToAll(message) to broadcast to all players");
        }
        if (anchor == null)
        {
            throw new IllegalArgumentException(
                    "anchor must not be null for filtered sendToAll; pass any ServerPlayer from the same server to locate the player list");
        }
        if (anchor.m_20194_() == null) {
            throw new IllegalStateException(
                "anchor ServerPlayer has no server reference; cannot resolve player list");
        }
        SimpleChannel ch = getInstance();
        // Resolve the player list from the anchor's server.
        for (ServerPlayer player : anchor.m_20194_().m_6846_().m_11314_())
        {
            if (filter.test(player))
            {
                ch.send(PacketDistributor.PLAYER.with(() -> player), message);
            }
        }
    }

    /**
     * Send an entity-scoped S2C packet to every player currently tracking the entity. Common for entity behavior / animation sync.
     */
    public static <T> void sendToAllTracking(Supplier<Entity> trackerSource, T message)
    {
        if (trackerSource == null || message == null) return;
        Entity entity = trackerSource.get();
        if (entity == null) return;
        getInstance().send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
    }

    /** Same as {@link #sendToAllTracking} but also delivers to the entity itself if it's a player. */
    public static <T> void sendToAllTrackingAndSelf(Supplier<Entity> trackerSource, T message)
    {
        if (trackerSource == null || message == null) return;
        Entity entity = trackerSource.get();
        if (entity == null) return;
        getInstance().send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }

    /**
     * Send a chunk-scoped S2C packet to every player currently tracking the
     * given chunk. Does nothing if the chunk is not loaded.
     */
    public static <T> void sendToChunk(ServerLevel level, ChunkPos chunk, T message)
    {
        if (level == null || chunk == null || message == null) return;
        net.minecraft.world.level.chunk.LevelChunk lc = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
        if (lc == null) return;
        getInstance().send(PacketDistributor.TRACKING_CHUNK.with(() -> lc), message);
    }

    @FunctionalInterface
    public interface ServerPlayerHandler<T> extends Consumer<T>
    {
        void accept(T message, ServerPlayer sender);

        @Override
        default void accept(T message)
        {
            throw new UnsupportedOperationException("use accept(msg, player)");
        }
    }

    public interface Allocator
    {
        <T extends ClientToServerPacket> int registerClientToServer(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder, Consumer<T> handler);

        <T extends ClientToServerPacket> int registerClientToServer(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder, ServerPlayerHandler<T> handler);

        <T extends ServerToClientPacket> int registerServerToClient(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder, Consumer<T> handler);

        @SuppressWarnings("UnusedReturnValue")
        <T extends ClientToServerPacket> int registerClientToServer(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder,
                BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler);

        @SuppressWarnings("UnusedReturnValue")
        <T extends ServerToClientPacket> int registerServerToClient(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder,
                BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler);
    }

    public static final class ModAllocator implements Allocator
    {
        private final String modId;
        private final int base;
        private final java.util.concurrent.atomic.AtomicInteger used = new java.util.concurrent.atomic.AtomicInteger(0);
        // Per-key log throttle: max 1 entry per 5 seconds per key.
        // Prevents log-DoS from repeated malformed packets.
        private final java.util.concurrent.ConcurrentHashMap<String, Long> lastWarnNanos = new java.util.concurrent.ConcurrentHashMap<>();
        private static final long WARN_THROTTLE_NANOS = TimeUnit.SECONDS.toNanos(5);

        ModAllocator(String modId, int base)
        {
            this.modId = modId;
            this.base = base;
        }

        public String modId()
        {
            return modId;
        }

        public int base()
        {
            return base;
        }

        public int remaining()
        {
            return SLOTS_PER_MOD - used.get();
        }

        void consumeSlot()
        {
            used.incrementAndGet();
        }

        void releaseSlot()
        {
            // Guard: do NOT let slots underflow below 0.
            used.updateAndGet(v -> Math.max(0, v - 1));
        }

        boolean shouldLog(String key)
        {
            long now = System.nanoTime();
            Long last = lastWarnNanos.get(key);
            if (last != null && (now - last) < WARN_THROTTLE_NANOS)
            {
                return false;
            }
            lastWarnNanos.put(key, now);
            return true;
        }

        @Override
        public <T extends ClientToServerPacket> int registerClientToServer(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder, Consumer<T> handler)
        {
            return registerPacket(type, packetName(type, "C2S"), encoder, decoder,
                    NetworkDirection.PLAY_TO_SERVER, handler, null);
        }

        @Override
        public <T extends ClientToServerPacket> int registerClientToServer(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder, ServerPlayerHandler<T> handler)
        {
            return registerPacket(type, packetName(type, "C2S"), encoder, decoder,
                    NetworkDirection.PLAY_TO_SERVER, handler, null);
        }

        @Override
        public <T extends ServerToClientPacket> int registerServerToClient(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder, Consumer<T> handler)
        {
            return registerPacket(type, packetName(type, "S2C"), encoder, decoder,
                    NetworkDirection.PLAY_TO_CLIENT, handler, null);
        }

        @Override
        @SuppressWarnings("UnusedReturnValue")
        public <T extends ClientToServerPacket> int registerClientToServer(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder,
                BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler)
        {
            return registerPacket(type, packetName(type, "C2S"), encoder, decoder,
                    NetworkDirection.PLAY_TO_SERVER, null, unsafeHandler);
        }

        @Override
        @SuppressWarnings("UnusedReturnValue")
        public <T extends ServerToClientPacket> int registerServerToClient(
                Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder,
                BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler)
        {
            return registerPacket(type, packetName(type, "S2C"), encoder, decoder,
                    NetworkDirection.PLAY_TO_CLIENT, null, unsafeHandler);
        }

        // Exactly one of safeHandler / unsafeHandler must be non-null.
        @SuppressWarnings("UnusedReturnValue")
        private <T> int registerPacket(
                Class<T> type, String packetName,
                BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
                NetworkDirection expectedDirection,
                Consumer<T> safeHandler,
                BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler)
        {
            if (type == null) throw new IllegalArgumentException("type must not be null");
            if (encoder == null || decoder == null)
            {
                throw new IllegalArgumentException("encoder and decoder must not be null");
            }
            if ((safeHandler == null) == (unsafeHandler == null))
            {
                throw new IllegalArgumentException("exactly one packet handler must be provided");
            }
            int id = reserveId(modId, packetName);
            try
            {
                registerSafe(id, type, encoder, decoder, expectedDirection, safeHandler, unsafeHandler);
                commitId(modId, packetName, id);
                return id;
            }
            catch (RuntimeException | Error e)
            {
                // Roll back slot + reservation so the consumer can retry after fixing the registration conflict (duplicate type, handler bug, etc.).
                rollbackId(modId, packetName, id);
                throw e;
            }
        }

        private static String packetName(Class<?> type, String direction)
        {
            if (type == null) throw new IllegalArgumentException("type must not be null");
            return type.getSimpleName() + "[" + direction + "]";
        }

        private <T> void registerSafe(
                int id, Class<T> type,
                BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
                NetworkDirection expectedDirection,
                Consumer<T> safeHandler,
                BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler)
        {
            SimpleChannel channel = Network.getInstance();
            if (channel == null)
            {
                throw new IllegalStateException(
                        "Slib Network channel is null; call Network.bootstrap() before registering packets");
            }
            channel.messageBuilder(type, id, expectedDirection)
                    .encoder(encoder)
                    .decoder(decoder)
                    .consumerNetworkThread((msg, ctxSupplier) ->
                    {
                        NetworkEvent.Context ctx = ctxSupplier.get();
                        ctx.setPacketHandled(true);
                        try
                        {
                            if (ctx.getDirection() != expectedDirection)
                            {
                                if (shouldLog("dir:" + id))
                                {
                                    Entry.logger().warn(
                                            "Slib network direction mismatch for id={} ({}): expected={}, got={}",
                                            id, modId, expectedDirection, ctx.getDirection());
                                }
                                return;
                            }
                            if (expectedDirection == NetworkDirection.PLAY_TO_SERVER
                                    && ctx.getSender() == null)
                            {
                                if (shouldLog("sender:" + id))
                                {
                                    Entry.logger().warn(
                                            "Slib C2S packet id={} ({}) received without sender, dropping",
                                            id, modId);
                                }
                                return;
                            }
                            // Route the handler onto the main thread for
                            // world-touching side effects. Safe handlers are
                            // registered via the typed Consumer<T> /
                            // ServerPlayerHandler<T> overloads on the Allocator.
                            // Unsafe handlers still receive (msg, ctx) and
                            // manage their own threading.
                            if (safeHandler != null)
                            {
                                final ServerPlayer sender = ctx.getSender();
                                ctx.enqueueWork(() -> {
                                    try
                                    {
                                        if (expectedDirection == NetworkDirection.PLAY_TO_SERVER)
                                        {
                                            // C2S handlers need the sender player; abort if gone.
                                            if (sender == null || !sender.m_6084_()) return;
                                            if (safeHandler instanceof ServerPlayerHandler)
                                            {
                                                @SuppressWarnings("unchecked")
                                                ServerPlayerHandler<T> sph = (ServerPlayerHandler<T>) safeHandler;
                                                sph.accept(msg, sender);
                                            }
                                            else
                                            {
                                                safeHandler.accept(msg);
                                            }
                                        }
                                        else
                                        {
                                            // S2C: handler touches local client state; run on main thread via enqueueWork.
                                            safeHandler.accept(msg);
                                        }
                                    }
                                    catch (Throwable handlerError)
                                    {
                                        if (shouldLog("handler:" + id))
                                        {
                                            Entry.logger().error(
                                                    "Slib packet handler crashed for id={} ({}): {}",
                                                    id, modId, handlerError.getMessage(), handlerError);
                                        }
                                    }
                                });
                            }
                            else if (unsafeHandler != null)
                            {
                                // Unsafe handler: the consumer accepts
                                // responsibility for threading. Handler crash
                                // is still logged with throttle.
                                try
                                {
                                    unsafeHandler.accept(msg, ctxSupplier);
                                }
                                catch (Throwable unsafeError)
                                {
                                    if (shouldLog("unsafe:" + id))
                                    {
                                        Entry.logger().error(
                                                "Slib unsafe packet handler crashed for id={} ({}): {}",
                                                id, modId, unsafeError.getMessage(), unsafeError);
                                    }
                                }
                            }
                        }
                        catch (Throwable dispatchError)
                        {
                            if (shouldLog("dispatch:" + id))
                            {
                                Entry.logger().error(
                                        "Slib packet dispatch failed for id={} ({}): {}",
                                        id, modId, dispatchError.getMessage(), dispatchError);
                            }
                        }
                    })
                    .add();
        }
    }
}
