// Stand-in for Minecraft 1.20.1 (not the game's code): a number of one item.
package net.minecraft.world.item;

public final class ItemStack {

    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** getItem. */
    public Item m_41720_() {
        return item;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return item == Items.f_41852_ || count <= 0;
    }
}
