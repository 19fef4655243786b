// Stand-in for Minecraft 1.20.1 (not the game's code): a tab-list entry.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class PlayerInfo {

    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    /** getProfile. */
    public GameProfile m_105312_() {
        return profile;
    }
}
