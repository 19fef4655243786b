/*
 * Decides whether a player may take privileged actions and builds denial messages. A player passes
 * if its own m_7500_ check or isOp succeeds. isOp first tries a direct check at level 2, then
 * falls back to the player's op-list entry with the same threshold of 2.
 */
package en.antinimus.slib.api.security;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.entity.player.Player;

public final class Permissions {

	public static final String DEFAULT_DENY_KEY = "slib.error.permission_denied";

	private Permissions() {}

	public static boolean isCreativeOrOp(Player player) {
		if (player == null) return false;
		return player.m_7500_() || isOp(player);
	}

	public static boolean isOp(Player player) {
		// Players that are not ServerPlayer instances never count as operators.
		if (!(player instanceof ServerPlayer serverPlayer)) return false;
		if (serverPlayer.m_20194_() == null) return false;
		if (serverPlayer.m_20310_(2)) return true;
		ServerOpListEntry entry = serverPlayer.m_20194_().m_6846_().m_11307_().m_11388_(serverPlayer.m_36316_());
		return entry != null && entry.m_11363_() >= 2;
	}

	/**
	 * Throws instead of messaging; the two-argument overload returns false and tells the player.
	 */
	public static void requireCreativeOrOp(Player player) {
		if (!isCreativeOrOp(player)) throw new SecurityException("Action requires creative or OP privileges");
	}

	public static Component denyMessage() {
		return Component.m_237115_(DEFAULT_DENY_KEY);
	}

	public static Component denyMessage(String translationKey) {
		// A null or empty key falls back to DEFAULT_DENY_KEY.
		if (translationKey == null || translationKey.isEmpty()) return denyMessage();
		return Component.m_237115_(translationKey);
	}

	public static boolean requireCreativeOrOp(Player player, String translationKey) {
		if (isCreativeOrOp(player)) return true;
		if (player instanceof ServerPlayer serverPlayer) {
			// Only server players receive the message; other players just get false.
			serverPlayer.m_5661_(denyMessage(translationKey), false);
		}
		return false;
	}
}
