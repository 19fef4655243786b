/*
 * Gates player actions on the server with a level identity check, a distance check and two
 * per-player timing windows keyed by UUID. tryAcquire runs these in order: level, distance, rate
 * window, cooldown window. Each window is checked and updated in one ConcurrentHashMap.compute
 * call. A cooldown rejection undoes the rate stamp made by the same call. markRefreshed stamps
 * both windows directly, and maybeCleanup periodically drops stale entries. Each instance
 * registers itself with Registry when built, and dispose unregisters it.
 */
package en.antinimus.slib.api.security;

import en.antinimus.slib.api.bootstrap.Registry;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PacketGuard {

	public static final int DEFAULT_RATE_LIMIT_TICKS = 2;

	public static final int DEFAULT_GAME_TIME_COOLDOWN_TICKS = 5;

	public static final double DEFAULT_MAX_DISTANCE = 64.0;

	@Deprecated
	public static final double DEFAULT_MAX_DISTANCE_SQ = 64.0;

	public static final int DEFAULT_CLEANUP_INTERVAL_TICKS = 12_000;

	public static final int DEFAULT_STALE_TICKS = 24_000;

	private final int rateLimitTicks;
	private final int gameTimeCooldownTicks;
	/**
	 * Stored squared and compared with the value the player returns, e.g. the default 64 becomes
	 * 4096.
	 */
	private final double maxDistanceSq;
	private final int cleanupIntervalTicks;
	private final int staleTicks;

	/**
	 * Time of the last accepted action per player, read and written by both tryAcquire and
	 * allowsRateTick.
	 */
	private final Map<UUID, Long> lastActionTick = new ConcurrentHashMap<>();

	private final Map<UUID, Long> lastCooldownGameTime = new ConcurrentHashMap<>();

	/**
	 * -1 means no sweep has run yet, so the first maybeCleanup call with a positive interval
	 * always sweeps.
	 */
	private final AtomicLong lastCleanupGameTime = new AtomicLong(-1L);

	private final String ownerTag;

	public PacketGuard() {
		this("default", DEFAULT_RATE_LIMIT_TICKS, DEFAULT_GAME_TIME_COOLDOWN_TICKS, DEFAULT_MAX_DISTANCE, DEFAULT_CLEANUP_INTERVAL_TICKS, DEFAULT_STALE_TICKS);
	}

	public PacketGuard(int rateLimitTicks, int gameTimeCooldownTicks, double maxDistance) {
		this("default", rateLimitTicks, gameTimeCooldownTicks, maxDistance, DEFAULT_CLEANUP_INTERVAL_TICKS, DEFAULT_STALE_TICKS);
	}

	public PacketGuard(String ownerTag, int rateLimitTicks, int gameTimeCooldownTicks, double maxDistance) {
		this(ownerTag, rateLimitTicks, gameTimeCooldownTicks, maxDistance, DEFAULT_CLEANUP_INTERVAL_TICKS, DEFAULT_STALE_TICKS);
	}

	public PacketGuard(String ownerTag, int rateLimitTicks, int gameTimeCooldownTicks, double maxDistance, int cleanupIntervalTicks, int staleTicks) {
		this.ownerTag = ownerTag == null ? "default" : ownerTag;
		this.rateLimitTicks = Math.max(0, rateLimitTicks);
		this.gameTimeCooldownTicks = Math.max(0, gameTimeCooldownTicks);
		// NaN or infinite distances fall back to 64; a negative distance becomes 0.
		double clampedDistance = NumberSanitizer.isFinite(maxDistance) ? Math.max(0.0, maxDistance) : DEFAULT_MAX_DISTANCE;
		this.maxDistanceSq = clampedDistance * clampedDistance;
		this.cleanupIntervalTicks = Math.max(0, cleanupIntervalTicks);
		// Uses the raw cleanupIntervalTicks argument as a floor, e.g. (12000, 100) stores 12000.
		this.staleTicks = Math.max(cleanupIntervalTicks, staleTicks);
		// The constructor registers every instance, so each one needs dispose to be unregistered.
		Registry.registerPacketGuard(this);
	}

	public String ownerTag() {
		return ownerTag;
	}

	public int rateLimitTicks() {
		return rateLimitTicks;
	}

	public int gameTimeCooldownTicks() {
		return gameTimeCooldownTicks;
	}

	public double maxDistanceSq() {
		return maxDistanceSq;
	}

	/**
	 * Rate check only, with a caller-supplied time; it shares lastActionTick with tryAcquire, so
	 * an action accepted on either path counts against the other.
	 */
	public boolean allowsRateTick(ServerPlayer player, long now) {
		if (player == null) return false;
		if (rateLimitTicks <= 0) return true;
		UUID id = player.m_20148_();
		// A one-slot array carries the result out of the lambda, and compute keeps the check and
		// the stamp atomic for each key.
		Boolean[] allow = {null};
		lastActionTick.compute(id, (k, previous) -> {
			// Example: with rateLimitTicks 2 and previous 100, now=101 is rejected and 102 is
			// accepted and recorded; a rejection keeps previous, so retries do not extend the
			// window.
			if (previous != null && (now - previous) < rateLimitTicks) {
				allow[0] = Boolean.FALSE;
				return previous;
			}
			allow[0] = Boolean.TRUE;
			return now;
		});
		return Boolean.TRUE.equals(allow[0]);
	}

	public boolean isWithinDistance(ServerPlayer player, BlockPos target) {
		if (player == null || target == null) return false;
		// Measures to the centre of the block by adding 0.5 to each coordinate.
		return player.m_20275_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5) <= maxDistanceSq;
	}

	public boolean isWithinDistance(ServerPlayer player, double x, double y, double z) {
		if (player == null) return false;
		if (!NumberSanitizer.isFiniteTriple(x, y, z)) return false;
		return player.m_20275_(x, y, z) <= maxDistanceSq;
	}

	public Decision tryAcquire(ServerPlayer player, ServerLevel level, BlockPos targetPos) {
		if (player == null) return Decision.reject("player is null");
		if (level == null) return Decision.reject("level is null");
		if (player.m_284548_() != level) return Decision.reject("player and target are in different dimensions");
		// A null targetPos skips the distance check entirely.
		if (targetPos != null && !isWithinDistance(player, targetPos)) return Decision.reject("too far from target");
		// gt is the time recorded in both maps and returned in the allowing Decision.
		long gt = level.m_46467_();
		UUID id = player.m_20148_();
		if (rateLimitTicks > 0) {
			Boolean[] rateOk = {null};
			lastActionTick.compute(id, (k, previous) -> {
				if (previous != null && (gt - previous) < rateLimitTicks) {
					rateOk[0] = Boolean.FALSE;
					return previous;
				}
				rateOk[0] = Boolean.TRUE;
				return gt;
			});
			if (!Boolean.TRUE.equals(rateOk[0])) return Decision.reject("rate limited");
		}
		if (gameTimeCooldownTicks > 0) {
			Boolean[] cdOk = {null};
			lastCooldownGameTime.compute(id, (k, previous) -> {
				if (previous != null && (gt - previous) < gameTimeCooldownTicks) {
					cdOk[0] = Boolean.FALSE;
					return previous;
				}
				cdOk[0] = Boolean.TRUE;
				return gt;
			});
			if (!Boolean.TRUE.equals(cdOk[0])) {
				// Roll back the rate tick recorded above so a rejected attempt does not count
				if (rateLimitTicks > 0) {
					// Removes the entry only if it still holds this call's gt; the key is dropped,
					// not reset to its earlier value, so the next attempt passes the rate check.
					lastActionTick.compute(id, (k, previous) -> previous != null && previous == gt ? null : previous);
				}
				return Decision.reject("cooldown active");
			}
		}
		// Cleanup is attempted only on the accepted path and in markRefreshed.
		maybeCleanup(gt);
		return Decision.allow(gt);
	}

	/**
	 * Stamps both windows unconditionally, so any tryAcquire inside either window afterwards is
	 * rejected; returns the stamped time, or -1 for null input.
	 */
	public long markRefreshed(ServerPlayer player, ServerLevel level) {
		if (player == null || level == null) return -1L;
		long gt = level.m_46467_();
		UUID id = player.m_20148_();
		lastCooldownGameTime.put(id, gt);
		lastActionTick.put(id, gt);
		maybeCleanup(gt);
		return gt;
	}

	/**
	 * -1 when the id is null or unknown, as in lastRateTick.
	 */
	public long lastCooldownGameTime(UUID playerId) {
		if (playerId == null) return -1L;
		Long value = lastCooldownGameTime.get(playerId);
		return value == null ? -1L : value;
	}

	public long lastRateTick(UUID playerId) {
		if (playerId == null) return -1L;
		Long value = lastActionTick.get(playerId);
		return value == null ? -1L : value;
	}

	public void clearPlayer(UUID id) {
		if (id == null) return;
		lastActionTick.remove(id);
		lastCooldownGameTime.remove(id);
	}

	public void clearAll() {
		lastActionTick.clear();
		lastCooldownGameTime.clear();
	}

	public int trackedPlayers() {
		// Union of both key sets, because a player can be in only one map, e.g. after the rate
		// rollback.
		HashSet<UUID> tracked = new HashSet<>(lastActionTick.keySet());
		tracked.addAll(lastCooldownGameTime.keySet());
		return tracked.size();
	}

	public void maybeCleanup(long currentGameTime) {
		if (cleanupIntervalTicks <= 0) return;
		long last = lastCleanupGameTime.get();
		// Example: interval 12000 with the last sweep at 10000 skips at 21999 and sweeps at 22000.
		if (last >= 0L && currentGameTime - last < cleanupIntervalTicks) return;
		// Only the caller whose compareAndSet succeeds sweeps; concurrent callers return.
		if (!lastCleanupGameTime.compareAndSet(last, currentGameTime)) return;
		// With the default staleTicks at time 30000, the cutoff is 6000, and entries stamped
		// before 6000 are removed.
		long cutoff = currentGameTime - staleTicks;
		lastActionTick.entrySet().removeIf(e -> e.getValue() < cutoff);
		lastCooldownGameTime.entrySet().removeIf(e -> e.getValue() < cutoff);
	}

	public void dispose() {
		clearAll();
		Registry.unregisterPacketGuard(this);
	}

	/**
	 * Immutable result of tryAcquire; a rejection always carries gameTime -1 and a non-null
	 * reason.
	 */
	public static final class Decision {

		private final boolean allowed;
		private final String reason;
		private final long gameTime;

		private Decision(boolean allowed, String reason, long gameTime) {
			this.allowed = allowed;
			this.reason = reason;
			this.gameTime = gameTime;
		}

		public static Decision allow(long gameTime) {
			return new Decision(true, "ok", gameTime);
		}

		public static Decision reject(String reason) {
			return new Decision(false, reason == null ? "unspecified" : reason, -1L);
		}

		public boolean allowed() {
			return allowed;
		}

		public String reason() {
			return reason;
		}

		public long gameTime() {
			return gameTime;
		}
	}
}
