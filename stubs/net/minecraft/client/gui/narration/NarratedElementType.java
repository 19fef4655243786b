// Stand-in for Minecraft 1.20.1 (not the game's code).
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    USAGE
}
