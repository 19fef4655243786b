// Stand-in for Minecraft 1.20.1 (not the game's code): a loaded chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk {

    private final Level level;

    public LevelChunk(Level level) {
        this.level = level;
    }

    /** getLevel. */
    public Level m_62953_() {
        return level;
    }
}
