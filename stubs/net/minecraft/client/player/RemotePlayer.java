// Stand-in for Minecraft 1.20.1 (not the game's code): another player as this client sees them.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {

    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
