// Stand-in for Minecraft 1.20.1 (not the game's code): instead of drawing, records each fill, text
// and item at its transformed position, with the scissor in force.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {

    private final PoseStack pose = new PoseStack();
    private final List<Fill> fills = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
    }

    /** pose. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        Vector3f from = at(x1, y1);
        Vector3f to = at(x2, y2);
        fills.add(new Fill(Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y), color,
                RenderSystem.getScissor()));
    }

    /** flush: every fill and text is recorded at once, so nothing is left batched. */
    public void m_280262_() {
    }

    /** drawString; returns the x after the text. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, text.getString(), text.m_7383_().m_131192_(), x, y, color, shadow);
    }

    /** drawString; returns the x after the text. */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, text.text(), text.style().m_131192_(), x, y, color, shadow);
    }

    /** renderItem: a 16 by 16 icon at (x, y) in the current pose. */
    public void m_280480_(ItemStack stack, int x, int y) {
        Vector3f corner = at(x, y);
        Vector3f far = at(x + 16, y + 16);
        items.add(new Item(stack, Math.round(corner.x), Math.round(corner.y), Math.round(far.x - corner.x)));
    }

    private int text(Font font, String text, ResourceLocation fontId, int x, int y, int color, boolean shadow) {
        Vector3f at = at(x, y);
        texts.add(new Text(text, Math.round(at.x), Math.round(at.y), color, shadow, fontId, RenderSystem.getScissor()));
        return x + text.codePointCount(0, text.length()) * Font.CHAR_WIDTH + (shadow ? 1 : 0);
    }

    private Vector3f at(int x, int y) {
        return pose.m_85850_().m_252922_().transformPosition(x, y, 0, new Vector3f());
    }

    /** Stand-in only: the recorded fills, texts and items. */
    public List<Fill> fills() {
        return fills;
    }

    public List<Text> texts() {
        return texts;
    }

    public List<Item> items() {
        return items;
    }

    public record Fill(int x1, int y1, int x2, int y2, int color, int[] scissor) {}

    public record Text(String text, int x, int y, int color, boolean shadow, ResourceLocation font, int[] scissor) {}

    public record Item(ItemStack stack, int x, int y, int size) {}
}
