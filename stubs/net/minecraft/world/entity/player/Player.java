// Stand-in for Minecraft 1.20.1 (not the game's code): a player, with their profile, game mode and
// the messages shown to them.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final GameProfile profile;
    private final List<Component> messages = new ArrayList<>();
    private boolean creative;

    protected Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.profile = profile;
    }

    /** getGameProfile. */
    public GameProfile m_36316_() {
        return profile;
    }

    /** isCreative. */
    public boolean m_7500_() {
        return creative;
    }

    /** Stand-in only: switches between creative and survival. */
    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /** displayClientMessage: kept, as nothing is drawn. */
    public void m_5661_(Component message, boolean overlay) {
        messages.add(message);
    }

    /** Stand-in only: what {@link #m_5661_} was given, oldest first. */
    public List<Component> messages() {
        return messages;
    }
}
