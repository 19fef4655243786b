/*
 * Lays out and draws a horizontal row of equal-width rounded tabs inside a SafeArea, and maps a
 * mouse position back to a tab index. computeLayout is the single source of geometry. draw and
 * indexAt each call it, so hit-testing matches what was painted only when both get the same area,
 * label count and justify. Tab height, gap and radius come from Theme.
 */
package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class TabBar {

    public enum Justify { START, CENTER, END, DISTRIBUTE }

    /**
     * Geometry of one row: every tab steps by tabWidth + gap, and the remainder left by integer
     * division is added only to the last tab.
     */
    public static final class Layout {
        public final int startX;
        public final int tabWidth;
        public final int leftover;
        public final int gap;

        Layout(int startX, int tabWidth, int leftover, int gap) {
            this.startX = startX; this.tabWidth = tabWidth; this.leftover = leftover; this.gap = gap;
        }

        public int tabX(int index) { return startX + index * (tabWidth + gap); }
        /**
         * total must be the count the layout was built with, or the leftover lands on the wrong
         * tab.
         */
        public int tabWidthAt(int index, int total) {
            return tabWidth + (index == total - 1 ? leftover : 0);
        }
    }

    private TabBar() {}

    public static int measureHeight() {
        return Theme.TAB_HEIGHT;
    }

    public static Layout computeLayout(SafeArea area, int count, Justify justify) {
        if (count <= 0) return new Layout(area.x, 0, 0, 0);
        int gap = Math.max(0, Theme.TAB_GAP);
        int totalGaps = gap * (count - 1);
        // Gaps are reserved first. If the area is narrower than all the gaps together, tabs get
        // width zero rather than a negative width.
        int availableForTabs = Math.max(0, area.width - totalGaps);
        int tabW = availableForTabs / count;
        // Example: width 300, 3 tabs, gap 8 gives 16 for gaps and 284 for tabs, so tabW is 94 and
        // leftover is 2. The last tab is 96 wide, and the row ends 300 past area.x.
        int leftover = availableForTabs - tabW * count;

        int startX = area.x;
        int usedGaps = gap;
        int usedLeftover = leftover;
        // With the example above, free is 18, so gaps become 9 and the leftover becomes 0. A
        // single tab skips this branch and is placed as START.
        if (justify == Justify.DISTRIBUTE && count > 1) {
            int usedTabs = count * tabW;
            int free = Math.max(0, area.width - usedTabs);
            usedGaps = free / (count - 1);
            usedLeftover = free - usedGaps * (count - 1);
            startX = area.x;
        } else if (justify == Justify.CENTER) {
            // used equals the full width whenever the width covers the gaps, so CENTER then starts
            // at area.x. It shifts only when the gaps overflow: width 10 with 3 tabs starts 3
            // pixels left of area.x.
            int used = count * tabW + totalGaps + leftover;
            startX = area.x + (area.width - used) / 2;
        } else if (justify == Justify.END) {
            int used = count * tabW + totalGaps + leftover;
            startX = area.right() - used;
        }
        return new Layout(startX, tabW, usedLeftover, usedGaps);
    }

    public static void draw(GuiGraphics gfx, SafeArea area, Component[] labels, int activeIndex, Justify justify) {
        if (labels == null || labels.length == 0) return;
        Layout layout = computeLayout(area, labels.length, justify);
        int y = area.y;
        for (int i = 0; i < labels.length; i++) {
            int x = layout.tabX(i);
            int w = layout.tabWidthAt(i, labels.length);
            drawSingle(gfx, x, y, w, Theme.TAB_HEIGHT, Theme.TAB_RADIUS, labels[i], i == activeIndex);
        }
    }

    public static int indexAt(SafeArea area, Component[] labels, int activeIndex, Justify justify,
                              int mouseX, int mouseY) {
        if (labels == null || labels.length == 0) return -1;
        if (mouseY < area.y || mouseY >= area.y + Theme.TAB_HEIGHT) return -1;
        Layout layout = computeLayout(area, labels.length, justify);
        // Points that fall in a gap get through this check but match no tab, so they also return
        // -1.
        if (mouseX < layout.startX || mouseX >= area.right()) return -1;
        for (int i = 0; i < labels.length; i++) {
            int x = layout.tabX(i);
            int w = layout.tabWidthAt(i, labels.length);
            if (mouseX >= x && mouseX < x + w) return i;
        }
        return -1;
    }

    private static void drawSingle(GuiGraphics gfx, int x, int y, int w, int h, int radius,
                                   Component label, boolean active) {
        int baseFill, baseOutline, textColor;
        if (active) {
            baseFill    = Theme.TAB_ACTIVE_BG;
            baseOutline = Theme.TAB_OUTLINE;
            textColor   = Theme.TAB_ACTIVE_TEXT;
        } else {
            baseFill    = Theme.TAB_BASE;
            baseOutline = Theme.TAB_OUTLINE;
            textColor   = Theme.TAB_INACTIVE_TEXT;
        }

        if (baseOutline != 0) {
            // The outline is 2 pixels larger on each side, with its radius capped at half the
            // tab's shorter side. The fill drawn next covers its middle.
            int safeOut = Math.min(w, h) / 2;
            int outR = Math.min(radius + 2, safeOut);
            Rounded.draw(gfx.m_280168_(), x - 2, y - 2, w + 4, h + 4, outR, baseOutline);
        }
        Rounded.draw(gfx.m_280168_(), x, y, w, h, radius, baseFill);

        if (label != null) {
            // The label is shortened to 12 pixels less than the tab width, then centred both ways
            // on the tab.
            String text = Fonts.ellipsize(label.getString(), Math.max(0, w - 12), Fonts.Role.LABEL);
            int textWidth = Fonts.width(text, Fonts.Role.LABEL);
            int textX = x + (w - textWidth) / 2;
            int textY = y + (h - Fonts.lineHeight()) / 2;
            Fonts.draw(gfx, text, textX, textY, textColor, Fonts.Role.LABEL);
        }
    }
}
