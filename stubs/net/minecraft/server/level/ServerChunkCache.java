// Stand-in for Minecraft 1.20.1 (not the game's code): the chunks a server level has loaded.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {

    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: the chunk if it is loaded, else null. */
    public LevelChunk m_7131_(int x, int z) {
        return loaded.get(key(x, z));
    }

    /** getChunk: loads the chunk when asked to. */
    public LevelChunk m_62227_(int x, int z, boolean load) {
        return load ? loaded.computeIfAbsent(key(x, z), k -> new LevelChunk(level)) : m_7131_(x, z);
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
