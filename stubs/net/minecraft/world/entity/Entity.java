// Stand-in for Minecraft 1.20.1 (not the game's code): something in a level, with an id and a
// position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class Entity {

    public enum RemovalReason {
        DISCARDED
    }

    private final UUID uuid;
    private Level level;
    private double x;
    private double y;
    private double z;
    private RemovalReason removalReason;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    /** Stand-in only: the level the entity is in. */
    public Level level() {
        return level;
    }

    /** getServer; null off the server. */
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    /** getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** setPos. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** distanceToSqr. */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** isAlive. */
    public boolean m_6084_() {
        return !m_213877_();
    }

    /** isRemoved. */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** remove. */
    public void m_142687_(RemovalReason reason) {
        this.removalReason = reason;
        if (level != null) {
            level.players().remove(this);
        }
    }

    /** hasPermissions. */
    public boolean m_20310_(int level) {
        return false;
    }
}
