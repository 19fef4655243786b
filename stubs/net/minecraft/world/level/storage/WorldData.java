// Stand-in for Minecraft 1.20.1 (not the game's code): the save's data.
package net.minecraft.world.level.storage;

public interface WorldData {

    /** getLevelName. */
    String m_5462_();
}
