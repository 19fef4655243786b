// Stand-in for Minecraft 1.20.1 (not the game's code): the cursor, in framebuffer pixels.
package net.minecraft.client;

public class MouseHandler {

    private double x;
    private double y;

    /** Stand-in only: moves the cursor. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** xpos. */
    public double m_91589_() {
        return x;
    }

    /** ypos. */
    public double m_91594_() {
        return y;
    }
}
