// Stand-in for Minecraft 1.20.1 (not the game's code): the client's connection, with the tab list.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClientPacketListener {

    private final Map<UUID, PlayerInfo> playerInfos = new ConcurrentHashMap<>();

    /** getPlayerInfo; null for an unknown player. */
    public PlayerInfo m_104949_(UUID id) {
        return playerInfos.get(id);
    }

    /** Stand-in only: a player joins the tab list. */
    public void addPlayerInfo(PlayerInfo info) {
        playerInfos.put(info.m_105312_().getId(), info);
    }
}
