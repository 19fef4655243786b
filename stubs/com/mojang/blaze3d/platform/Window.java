// Stand-in for Minecraft 1.20.1 (not the game's code): the game window's sizes; no window opens.
package com.mojang.blaze3d.platform;

public final class Window {

    private final int framebufferWidth;
    private final int framebufferHeight;
    private double guiScale;

    public Window(int framebufferWidth, int framebufferHeight, double guiScale) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.guiScale = guiScale;
    }

    /** Stand-in only: the scale the options would set. */
    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    /** getGuiScale. */
    public double m_85449_() {
        return guiScale;
    }

    /** getWidth: framebuffer pixels. */
    public int m_85441_() {
        return framebufferWidth;
    }

    /** getHeight: framebuffer pixels. */
    public int m_85442_() {
        return framebufferHeight;
    }

    /** getGuiScaledWidth. */
    public int m_85445_() {
        return scaled(framebufferWidth);
    }

    /** getGuiScaledHeight. */
    public int m_85446_() {
        return scaled(framebufferHeight);
    }

    private int scaled(int pixels) {
        return guiScale <= 0 ? pixels : (int) Math.ceil(pixels / guiScale);
    }
}
