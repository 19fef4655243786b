// Stand-in for Minecraft 1.20.1 (not the game's code): the clipboard.
package net.minecraft.client;

public class KeyboardHandler {

    private String clipboard = "";

    /** getClipboard. */
    public String m_90876_() {
        return clipboard;
    }

    /** setClipboard. */
    public void m_90911_(String text) {
        this.clipboard = text;
    }
}
