// Stand-in for Minecraft 1.20.1 (not the game's code): where a widget puts what the narrator says.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {

    /** add. */
    void m_169146_(NarratedElementType type, Component contents);
}
