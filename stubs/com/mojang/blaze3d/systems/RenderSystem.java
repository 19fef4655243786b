// Stand-in for Minecraft 1.20.1 (not the game's code): keeps the render state that is set, so it
// can be read back; no GL calls are made.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {

    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static ShaderInstance shader;
    private static boolean blend;
    private static int[] blendFunc = {1, 0, 1, 0};
    private static boolean cull = true;
    private static boolean depthTest;
    private static int[] scissor;

    private RenderSystem() {}

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /** Stand-in only. */
    public static boolean isBlendEnabled() {
        return blend;
    }

    public static void defaultBlendFunc() {
        // SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ZERO
        blendFuncSeparate(770, 771, 1, 0);
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        blendFunc = new int[] {srcRgb, dstRgb, srcAlpha, dstAlpha};
    }

    /** Stand-in only: source and destination factors, colour then alpha. */
    public static int[] getBlendFunc() {
        return blendFunc.clone();
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    /** Stand-in only. */
    public static boolean isCullEnabled() {
        return cull;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    /** Stand-in only. */
    public static boolean isDepthTestEnabled() {
        return depthTest;
    }

    /** Framebuffer pixels, origin bottom-left. */
    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public static void disableScissor() {
        scissor = null;
    }

    /** Stand-in only: x, y, width and height of the scissor, or null when it is off. */
    public static int[] getScissor() {
        return scissor == null ? null : scissor.clone();
    }
}
