// Stand-in for Minecraft 1.20.1 (not the game's code): the players on a server.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {

    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerOpList ops = new ServerOpList();

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getOps. */
    public ServerOpList m_11307_() {
        return ops;
    }

    /** Stand-in only: a player joins and enters their level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().players().add(player);
    }

    /** remove: the player leaves their level and the server. */
    public void m_11286_(ServerPlayer player) {
        players.remove(player);
        player.m_284548_().players().remove(player);
    }
}
