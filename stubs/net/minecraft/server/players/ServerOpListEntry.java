// Stand-in for Minecraft 1.20.1 (not the game's code): one operator and their level.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class ServerOpListEntry {

    private final GameProfile profile;
    private final int level;

    public ServerOpListEntry(GameProfile profile, int level, boolean bypassesPlayerLimit) {
        this.profile = profile;
        this.level = level;
    }

    GameProfile profile() {
        return profile;
    }

    /** getLevel. */
    public int m_11363_() {
        return level;
    }
}
