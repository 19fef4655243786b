// Stand-in for Minecraft 1.20.1 (not the game's code): a number of one item.
package net.minecraft.world.item;

public final class ItemStack {

    private final int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.count = count;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return count <= 0;
    }
}
