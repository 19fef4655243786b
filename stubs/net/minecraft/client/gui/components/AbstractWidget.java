// Stand-in for Minecraft 1.20.1 (not the game's code): a widget with bounds, flags, focus and a
// message, taking the mouse and keys the screen routes to it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class AbstractWidget {

    /** width. */
    protected int f_93618_;
    /** height. */
    protected int f_93619_;
    /** active. */
    public boolean f_93623_ = true;
    /** visible. */
    public boolean f_93624_ = true;
    /** isHovered. */
    protected boolean f_93622_;

    private int x;
    private int y;
    private Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** getX. */
    public int m_252754_() {
        return x;
    }

    /** getY. */
    public int m_252907_() {
        return y;
    }

    /** getWidth. */
    public int m_5711_() {
        return f_93618_;
    }

    /** getHeight. */
    public int m_93694_() {
        return f_93619_;
    }

    /** render: works out hover from the mouse, then draws the widget if it is visible. */
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) {
            f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
            // The game's widget also updates its tooltip after drawing; this stub keeps no
            // tooltip.
            m_87963_(gfx, mouseX, mouseY, partialTick);
        }
    }

    /** renderWidget. */
    protected abstract void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick);

    /** isHoveredOrFocused. */
    public boolean m_198029_() {
        return f_93622_ || m_93696_();
    }

    /** isFocused. */
    public boolean m_93696_() {
        return focused;
    }

    /** setFocused. */
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    /** setMessage. */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** getMessage. */
    public Component m_6035_() {
        return message;
    }

    /** isMouseOver. */
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && clicked(mouseX, mouseY);
    }

    private boolean clicked(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** mouseClicked: a left click inside an active, visible widget is its click. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && button == 0 && clicked(mouseX, mouseY)) {
            // Unlike the game's widget, this stub plays no click sound before the click.
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseReleased. */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseDragged. */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Always false here, where the game's widget, on a left-button drag, calls its drag
        // handler and returns true.
        return false;
    }

    /** mouseScrolled. */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** keyPressed. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped. */
    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    /** onClick. */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** onRelease. */
    public void m_7691_(double mouseX, double mouseY) {
    }

    /** updateWidgetNarration. */
    protected abstract void m_168797_(NarrationElementOutput output);

    /** createNarrationMessage. */
    protected MutableComponent m_5646_() {
        return m_168799_(m_6035_());
    }

    /** wrapDefaultNarrationMessage. */
    public static MutableComponent m_168799_(Component message) {
        return Component.m_237110_("gui.narrate.button", message);
    }

    /** defaultButtonNarrationText. */
    protected void m_168802_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_5646_());
        if (f_93623_) {
            output.m_169146_(NarratedElementType.USAGE, Component.m_237115_(
                    m_93696_() ? "narration.button.usage.focused" : "narration.button.usage.hovered"));
        }
    }
}
