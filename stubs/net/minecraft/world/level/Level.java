// Stand-in for Minecraft 1.20.1 (not the game's code): a dimension with its game time and players.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class Level {

    public static final ResourceKey<Level> f_46428_ =
            ResourceKey.create(new ResourceLocation("minecraft", "overworld"));

    private final ResourceKey<Level> dimension;
    private final List<Player> players = new ArrayList<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** getGameTime. */
    public long m_46467_() {
        return gameTime;
    }

    /** Stand-in only: sets the game time, as a loaded save or a command would. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Stand-in only: one tick of the level's clock. */
    public void tickTime() {
        gameTime++;
    }

    /** dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getPlayerByUUID; null if no such player is in this level. */
    public Player m_46003_(UUID id) {
        for (Player player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Stand-in only: the players in this level. */
    public List<Player> players() {
        return players;
    }
}
