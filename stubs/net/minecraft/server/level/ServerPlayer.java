// Stand-in for Minecraft 1.20.1 (not the game's code): a player on the server, whose permission
// level comes from the server's operator list.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** serverLevel. */
    public ServerLevel m_284548_() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    @Override
    public boolean m_20310_(int level) {
        ServerOpListEntry op = server.m_6846_().m_11307_().m_11388_(m_36316_());
        return op != null && op.m_11363_() >= level;
    }
}
