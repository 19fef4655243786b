// Stand-in for Forge's networking (not Forge's code): names the clients a message goes to.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(ignored -> allPlayers());
    public static final PacketDistributor<Entity> TRACKING_ENTITY =
            new PacketDistributor<>(entity -> playersIn(entity.level(), entity));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>(entity -> {
                List<ServerPlayer> players = playersIn(entity.level(), entity);
                if (entity instanceof ServerPlayer self) {
                    players.add(self);
                }
                return players;
            });
    /**
     * Forge sends a chunk's messages only to players tracking that chunk; this stub picks every
     * player in the chunk's level.
     */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK =
            new PacketDistributor<>(chunk -> playersIn(chunk.m_62953_(), null));

    private final Function<T, List<ServerPlayer>> targets;

    private PacketDistributor(Function<T, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> targets.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> targets.apply(null));
    }

    private static List<ServerPlayer> allPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    /** Every player in the level but the one left out; all players in a level track its entities. */
    private static List<ServerPlayer> playersIn(Level level, Entity excluded) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : allPlayers()) {
            if (player != excluded && player.m_284548_() == level) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Forge's target sends the packet; this stub's target only reports who would receive it.
     */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /** Stand-in only: the clients the message reaches. */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
