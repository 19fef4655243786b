/*
 * Draws item stacks as GUI icons at any square size by scaling the 16-pixel item render. It can
 * also draw a count in the bottom-right corner using the bold font role. Null or empty stacks draw
 * nothing.
 */
package en.antinimus.slib.api.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Small shared item-icon helpers. */
public final class ItemIcon {
    private ItemIcon() {}

    public static void renderInto(GuiGraphics gfx, int x, int y, ItemStack item) {
        renderSizedInto(gfx, x, y, 16, item);
    }

    /** Renders an item icon into a logical square, scaling it from a 16x16 source. */
    public static void renderSizedInto(GuiGraphics gfx, int x, int y, int size, ItemStack item) {
        if (gfx == null || item == null || item.m_41619_()) return;
        // The native size is drawn directly, with no pose transform.
        if (size == 16) {
            gfx.m_280480_(item, x, y);
            return;
        }
        PoseStack stack = gfx.m_280168_();
        // Push and pop must stay paired, otherwise the translate and scale would apply to
        // everything drawn later. Size 24 gives scale 1.5, and size 8 gives 0.5.
        stack.m_85836_();
        float scale = size / 16f;
        stack.m_85837_(x, y, 0.0D);
        stack.m_85841_(scale, scale, 1f);
        gfx.m_280480_(item, 0, 0);
        stack.m_85849_();
    }

    public static void renderCountInto(final GuiGraphics gfx, final int x, final int y,
                                       final int size, final ItemStack item, final int count) {
        // Null or empty stacks and counts of 1 or less draw only the icon, with no number.
        if (gfx == null || item == null || item.m_41619_() || count <= 1) {
            renderSizedInto(gfx, x, y, size, item);
            return;
        }
        renderSizedInto(gfx, x, y, size, item);
        final Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        final String text = count > 99 ? "99+" : Integer.toString(count);
        final int countH = 8, tw = Fonts.width(text, Fonts.Role.BOLD);
        // Right-aligns the text 1 pixel inside the icon. ty assumes a fixed 8-pixel text height
        // and is clamped to y, so a size-8 icon, which would give y-1, starts at y.
        final int tx = x + size - tw - 1;
        int ty = y + size - countH - 1;
        if (ty < y) ty = y;
        Fonts.draw(gfx, text, tx, ty, 0xFFFFFFFF, Fonts.Role.BOLD);
    }

    public static ItemStack placeholder() {
        return new ItemStack(Items.f_42127_);
    }
}
