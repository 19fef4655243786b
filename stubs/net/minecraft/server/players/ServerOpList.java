// Stand-in for Minecraft 1.20.1 (not the game's code): the server's operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerOpList {

    private final Map<GameProfile, ServerOpListEntry> entries = new ConcurrentHashMap<>();

    /** get; null when the profile is not an operator. */
    public ServerOpListEntry m_11388_(GameProfile profile) {
        return entries.get(profile);
    }

    /** add. */
    public void m_11381_(ServerOpListEntry entry) {
        entries.put(entry.profile(), entry);
    }
}
