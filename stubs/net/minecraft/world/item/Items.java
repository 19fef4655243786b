// Stand-in for Minecraft 1.20.1 (not the game's code): the items the project names.
package net.minecraft.world.item;

public final class Items {

    public static final Item f_42127_ = new Item("barrier");

    private Items() {}
}
