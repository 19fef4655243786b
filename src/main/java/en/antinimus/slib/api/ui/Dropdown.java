package en.antinimus.slib.api.ui;

import java.util.Arrays;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Branded dropdown / select. Renders as a rounded pill header showing the current selection
 * with a chevron; opens a vertical list that the chevron flips to indicate. The open /
 * close animation runs on the {@link AnimationRunner}: the list height pops open using a
 * scissor clip and the chevron flips direction once the list is more than half open.
 *
 * <p>Usage:
 * <pre>{@code
 * Dropdown d = new Dropdown(Style.GOLD, x, y, 200, 20,
 *         new Component[]{ Component.literal("A"), Component.literal("B"), Component.literal("C") },
 *         0, idx -> selected = idx);
 * // forward keys / mouse from your screen.
 * }</pre>
 */
public final class Dropdown extends AbstractWidget {

    /** Cap on how many rows the open list shows before the user has to scroll. */
    public static final int DEFAULT_MAX_VISIBLE = 8;

    private final Style style;
    private final Component[] options;
    private final IntConsumer onChange;

    private int selectedIndex;
    private int highlightedIndex;
    private boolean open;
    private final int itemH;
    /**
     * Hard cap on how many rows show at once. The actual rendered count is further clamped
     * to the space available on the header's side that has more room, so the list never
     * runs off-screen — it scrolls instead.
     */
    private final int maxVisible;
    private int scrollRows;
    private boolean listAbove;
    /** Visible rows for the CURRENT open list (what animation + hit-testing use). Recomputed on open. */
    private int visibleRows;

    private final String openAnimId;
    private final String hoverAnimId;

    public Dropdown(Style style, int x, int y, int width, int height,
                    Component[] options, int initialIndex, IntConsumer onChange) {
        this(style, x, y, width, height, options, initialIndex, onChange, DEFAULT_MAX_VISIBLE);
    }

    public Dropdown(Style style, int x, int y, int width, int height,
                    Component[] options, int initialIndex, IntConsumer onChange, int maxVisible) {
        super(x, y, width, height, Component.m_237119_());
        this.style = style == null ? Style.GOLD : style;
        // Options are copied into a new array, so later writes to the caller's array do not change
        // this list.
        this.options = options == null ? new Component[0] : Arrays.copyOf(options, options.length);
        // Clamps the start index: with 3 options, 5 becomes 2 and -1 becomes 0. An empty list has
        // no selection (-1).
        this.selectedIndex = this.options.length == 0 ? -1 : Math.max(0, Math.min(this.options.length - 1, initialIndex));
        this.highlightedIndex = this.selectedIndex;
        this.onChange = onChange;
        this.itemH = height;
        // At least one row is always allowed, even for a maxVisible of zero or less.
        this.maxVisible = Math.max(1, maxVisible);
        this.visibleRows = Math.min(this.options.length, this.maxVisible);

        this.openAnimId = AnimationRunner.nextId("slib:dropdown:open");
        this.hoverAnimId = AnimationRunner.nextId("slib:dropdown:hover");
        // Registers a closed (0.0) open animation up front, so the first open starts from 0 and
        // not from a missing value.
        AnimationRunner.register(openAnimId, Animation.of(0.0, 0.0, 1L, this.style.easing()));
        AnimationRunner.register(hoverAnimId, Animation.of(0.0, 0.0, this.style.animationMs(), this.style.easing()));
        updateNarrationMessage();
    }

    public boolean isOpen() { return open; }

    public void setOpen(boolean newOpen) {
        if (newOpen == open) return;
        open = newOpen;
        if (newOpen) {
            // Recompute which side to open toward (and the row budget) before the open
            // animation starts, so it grows toward the correct value.
            ensureListPlacement();
            highlightedIndex = selectedIndex;
            // Clamp the old scroll offset to the new row budget first; ensureVisible then brings
            // the selected row into view.
            scrollRows = Math.max(0, Math.min(scrollRows, maxScrollRows()));
            ensureVisible(highlightedIndex);
        }
        double target = newOpen ? 1.0 : 0.0;
        // Starts from the current animated value, so reversing halfway through keeps going from
        // where the list is.
        double from = AnimationRunner.valueOr(openAnimId, newOpen ? 0.0 : 1.0);
        AnimationRunner.register(openAnimId, Animation.of(from, target, style.animationMs(), style.easing()));
    }

    public int selectedIndex() { return selectedIndex; }

    public void setSelected(int index) {
        // An out-of-range index is ignored and leaves the list open.
        if (index < 0 || index >= options.length) return;
        // Picking the index that is already selected fires no onChange but still closes the list.
        if (index != selectedIndex) {
            selectedIndex = index;
            highlightedIndex = index;
            updateNarrationMessage();
            if (onChange != null) onChange.accept(index);
        }
        setOpen(false);
    }

    public Style style() { return style; }

    /** Largest valid scroll offset (0 once everything fits). */
    private int maxScrollRows() { return Math.max(0, options.length - visibleRows); }

    /** Rows actually rendered for the current open state. */
    private int visibleRowCount() { return Math.min(options.length, visibleRows); }

    /** Height in px the list has been animated open to (at least 1px so it registers as open). */
    private int listPixelHeight(double openProgress) {
        int rows = visibleRowCount();
        // With 5 rows of 20px at progress 0.5 this is 50px. At progress 0 it is still 1px.
        return Math.max(1, (int) Math.round(rows * itemH * Math.max(0.0, Math.min(1.0, openProgress))));
    }

    /**
     * Decide which side the list goes on and how many rows fit in the space available on
     * that side. Opens toward whichever side has MORE room: a dropdown near the bottom opens
     * upward; one near the top opens downward. Anything beyond the budget is reached by scrolling.
     */
    private void ensureListPlacement() {
        Minecraft mc = Minecraft.m_91087_();
        // Uses a fixed fallback height when no window is available.
        int screenH = (mc == null || mc.m_91268_() == null) ? 240 : mc.m_91268_().m_85446_();
        // The 6px keeps a margin beyond the header and the 2px gap used by listTop.
        int belowSpace = Math.max(0, screenH - (m_252907_() + itemH + 6));
        int aboveSpace = Math.max(0, m_252907_() - 6);
        int belowRows = belowSpace / Math.max(1, itemH);
        int aboveRows = aboveSpace / Math.max(1, itemH);
        // A tie opens downward. For example, with screenH 240, header top 200 and itemH 20, below
        // fits 0 rows and above fits 9, so the list opens upward.
        listAbove = aboveRows > belowRows;
        int availableRows = listAbove ? aboveRows : belowRows;
        // Always at least one row, even when neither side has room for one; that row can then
        // overrun the screen edge.
        visibleRows = Math.max(1, Math.min(Math.min(options.length, maxVisible), availableRows));
        scrollRows = Math.max(0, Math.min(scrollRows, maxScrollRows()));
    }

    /** Top pixel of the open list area (above the header when opening upward). */
    private int listTop() {
        // Above the header the list ends 2px above its top, so its top is that point minus the
        // full row height.
        if (listAbove) return m_252907_() - 2 - visibleRowCount() * itemH;
        return m_252907_() + itemH + 2;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        if (open) {
            int idx = indexAt(mouseY);
            if (idx >= 0) {
                setSelected(idx);
                return;
            }
        }
        setOpen(!open);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the primary button acts, and only while the widget is active and visible.
        if (button != 0 || !f_93623_ || !f_93624_) return false;
        if (open) {
            double openProgress = AnimationRunner.valueOr(openAnimId, 1.0);
            int listTop = listTop();
            int listH = listPixelHeight(openProgress);
            boolean inHeader = mouseX >= m_252754_() && mouseX <= m_252754_() + m_5711_()
                    && mouseY >= m_252907_() && mouseY <= m_252907_() + itemH;
            // Clicks do not reach the list until it is more than 5% open, so a click during the
            // first frames of opening falls through.
            boolean inList = openProgress > 0.05
                    && mouseX >= m_252754_() && mouseX <= m_252754_() + m_5711_()
                    && mouseY >= listTop && mouseY < listTop + listH;
            if (inList) {
                int idx = indexAt(mouseY);
                // A click inside the list area is consumed even when it hits no row.
                if (idx >= 0) setSelected(idx);
                return true;
            }
            if (inHeader) {
                setOpen(false);
                return true;
            }
            // A click outside closes the list but returns false, so the same click can still reach
            // other widgets.
            setOpen(false);
            return false;
        }
        if (mouseX >= m_252754_() && mouseX <= m_252754_() + m_5711_()
                && mouseY >= m_252907_() && mouseY <= m_252907_() + m_93694_()) {
            setOpen(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scroll the option list with the wheel while open — only when the cursor is over the
        // open list. Returns true only when the offset actually moved.
        if (!open || !f_93623_ || !f_93624_) return false;
        double openProgress = AnimationRunner.valueOr(openAnimId, 1.0);
        int listTop = listTop();
        int listH = listPixelHeight(openProgress);
        boolean over = mouseX >= m_252754_() && mouseX <= m_252754_() + m_5711_()
                && mouseY >= listTop && mouseY < listTop + listH;
        if (!over) return false;
        int previous = scrollRows;
        if (delta > 0) scrollRows = Math.max(0, scrollRows - 1);
        else if (delta < 0) scrollRows = Math.min(maxScrollRows(), scrollRows + 1);
        return scrollRows != previous;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) return false;
        // Escape is checked before the focus test, so an open list closes even without focus.
        if (keyCode == 256 /* ESCAPE */ && open) {
            setOpen(false);
            return true;
        }
        // Other keys act only while the widget has focus or the list is open.
        if (!m_93696_() && !open) return false;
        if (keyCode == 257 /* ENTER */ || keyCode == 335 /* KP_ENTER */ || keyCode == 32 /* SPACE */) {
            if (open) {
                if (highlightedIndex >= 0) setSelected(highlightedIndex);
                else setOpen(false);
            } else {
                setOpen(true);
            }
            return true;
        }
        if (keyCode == 264 /* DOWN */) {
            if (!open) setOpen(true);
            else if (options.length > 0) {
                // With no highlight (-1), Down moves to row 0. It stops at the last option.
                int next = Math.min(options.length - 1, Math.max(-1, highlightedIndex) + 1);
                highlightedIndex = next;
                ensureVisible(next);
            }
            return true;
        }
        if (keyCode == 265 /* UP */) {
            if (!open) setOpen(true);
            else if (options.length > 0) {
                // With no highlight, Up lands on row 0. It stops at the first option.
                int next = Math.max(0, (highlightedIndex < 0 ? 1 : highlightedIndex) - 1);
                highlightedIndex = next;
                ensureVisible(next);
            }
            return true;
        }
        return false;
    }

    /** Adjust the scroll offset just enough that {@code index} is inside the visible window. */
    private void ensureVisible(int index) {
        // With 8 visible rows, scroll 0 and index 10, the offset becomes 3, so the highlighted row
        // is the last one shown.
        if (index < scrollRows) scrollRows = index;
        else if (index >= scrollRows + visibleRows) scrollRows = index - visibleRows + 1;
        scrollRows = Math.max(0, Math.min(maxScrollRows(), scrollRows));
    }

    private int indexAt(double mouseY) {
        int listY = listTop();
        if (mouseY < listY) return -1;
        double openProgress = AnimationRunner.valueOr(openAnimId, open ? 1.0 : 0.0);
        int listH = listPixelHeight(openProgress);
        // Rows the animation has not revealed yet cannot be hit.
        if (mouseY >= listY + listH) return -1;
        int local = (int) ((mouseY - listY) / itemH);
        // Offset by the scroll offset — only the rendered window maps to indices.
        int idx = scrollRows + local;
        // The last index that is both rendered and valid; the pointer can never reach rows outside
        // this window.
        int maxIdx = Math.min(options.length, scrollRows + visibleRowCount()) - 1;
        if (idx < scrollRows || idx > maxIdx) return -1;
        return idx;
    }

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int w = m_5711_();
        int h = m_93694_();
        boolean hovered = m_198029_();
        updateHover(hovered);

        double openProgress = AnimationRunner.valueOr(openAnimId, open ? 1.0 : 0.0);

        // Header
        int baseFill = open ? withAlpha(style.accentColor(), 0x33) : style.surfaceColor();
        int baseOutline = open ? style.accentColor() : style.borderColor();
        Rounded.draw(gfx.m_280168_(), x, y, w, h, style.cornerRadius(), baseFill);
        if (style.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h, style.cornerRadius(),
                    style.borderWidth(), baseOutline);
        }

        Component selectedLabel = (selectedIndex >= 0 && selectedIndex < options.length)
                ? options[selectedIndex] : Component.m_237119_();
        // The selected entry itself may be null; then no header text is drawn.
        if (selectedLabel != null) {
            int tx = x + 12;
            int ty = y + (h - Fonts.lineHeight(Fonts.Role.BODY)) / 2 + 1;
            String label = Fonts.ellipsize(selectedLabel.getString(), Math.max(0, w - 40), Fonts.Role.BODY);
            Fonts.draw(gfx, label, tx, ty, style.textColor(), Fonts.Role.BODY);
        }

        // Chevron at the right edge; flips direction as the list opens.
        int cx = x + w - 14;
        int cy = y + h / 2;
        drawChevron(gfx, cx, cy, openProgress, style.textColor());

        if (openProgress <= 0.001 || options.length == 0) return;

        // Recompute the open list placement from the CURRENT position each frame — the widget
        // can move while the list is open, and a stale header rect would pop the list into
        // empty space. On static screens this yields the same result every frame.
        ensureListPlacement();

        int listY = listTop();
        // Reveal the list by scissor-clipping it, from its top edge, to the animated pixel height.
        int fullListH = visibleRowCount() * itemH;
        int listH = listPixelHeight(openProgress);
        int start = scrollRows;
        int end = Math.min(options.length, start + visibleRowCount());
        ScissorClip.push(gfx, x, listY, w, listH);
        try {
            // The background is drawn at full height and only clipped, so opening reveals the list
            // and does not stretch it.
            Rounded.draw(gfx.m_280168_(), x, listY, w, fullListH, style.cornerRadius(), style.surfaceColor());
            if (style.borderWidth() > 0) {
                Rounded.drawOutline(gfx.m_280168_(), x, listY, w, fullListH,
                        style.cornerRadius(), style.borderWidth(), style.borderColor());
            }
            for (int i = start; i < end; i++) {
                int row = i - start;
                int itemY = listY + row * itemH;
                boolean isHovered = mouseX >= x && mouseX <= x + w
                        && mouseY >= itemY && mouseY < itemY + itemH;
                // While open, the keyboard highlight is shown. While closing, the marked row goes
                // back to the committed selection.
                boolean isSelected = i == (open ? highlightedIndex : selectedIndex);
                int rowFill = isSelected ? withAlpha(style.accentColor(), 0x33)
                        : (isHovered ? withAlpha(style.accentColor(), 0x18) : 0);
                // A fill of 0 means the row gets no background.
                if (rowFill != 0) {
                    Rounded.draw(gfx.m_280168_(), x + 2, itemY, w - 4, itemH - 2,
                            Math.max(0, style.cornerRadius() - 2), rowFill);
                }
                int color = isSelected ? style.accentColor() : style.textColor();
                String label = Fonts.ellipsize(options[i] == null ? "" : options[i].getString(),
                        Math.max(0, w - 24), Fonts.Role.BODY);
                Fonts.draw(gfx, label, x + 12,
                        itemY + (itemH - Fonts.lineHeight(Fonts.Role.BODY)) / 2 + 1,
                        color, Fonts.Role.BODY);
            }
        } finally {
            // Pop in finally so the clip stack stays balanced even if drawing a row throws.
            ScissorClip.pop(gfx);
        }
    }

    private double updateHover(boolean hovered) {
        double target = hovered ? 1.0 : 0.0;
        double from = AnimationRunner.valueOr(hoverAnimId, 0.0);
        if (Math.abs(target - from) > 0.001) {
            Animation current = AnimationRunner.get(hoverAnimId);
            // Re-registers only when the target changes or the last animation has finished, so a
            // running fade is not restarted every frame.
            if (current == null || current.isFinished() || Math.abs(current.to() - target) > 0.001) {
                AnimationRunner.register(hoverAnimId,
                        Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        return AnimationRunner.valueOr(hoverAnimId, target);
    }

    private void drawChevron(GuiGraphics gfx, int cx, int cy, double progress, int color) {
        // Draw a small five-row wedge that flips vertically once progress passes 0.5.
        int a = (color >>> 24) & 0xff;
        // A colour with zero alpha is treated as opaque, so plain RGB values still show.
        if (a == 0) a = 0xff;
        // The chevron never fades below 35% alpha. For alpha 255, a closed chevron gets 89.
        int aScaled = Math.max(0, Math.min(255, (int) Math.round(a * Math.max(0.35, progress))));
        int col = (aScaled << 24) | (color & 0xffffff);

        int dir = progress > 0.5 ? -1 : 1;
        int lastRow = 4;
        for (int i = 0; i <= lastRow; i++) {
            // Rows are 3, 5, …, 11px wide. They start one row off the centre, and dir decides
            // whether the narrow tip points up or down.
            int rowY = cy + dir * (i - 1);
            int halfWidth = Math.max(1, i + 1);
            gfx.m_280509_(cx - halfWidth, rowY, cx + halfWidth + 1, rowY + 1, col);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }

    private void updateNarrationMessage() {
        // A null option is narrated as an empty message.
        Component selected = (selectedIndex >= 0 && selectedIndex < options.length && options[selectedIndex] != null)
                ? options[selectedIndex] : Component.m_237119_();
        m_93666_(selected);
    }

    /**
     * Replaces only the alpha byte: 0xFFAA8800 with 0x33 gives 0x33AA8800.
     */
    private static int withAlpha(int argb, int alpha) { return (argb & 0x00ffffff) | ((alpha & 0xff) << 24); }
}
