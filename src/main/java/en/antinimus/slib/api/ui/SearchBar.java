/*
 * Implements a single-line editable search field that keeps its text in a bounded buffer and
 * tracks a caret and a selection anchor. Clicks, drags and key events move the caret or change the
 * text. Every path that changes the text ends by firing onChange with the new query; setQuery
 * skips this when the value is unchanged. Rendering recomputes the horizontal scroll from the
 * caret each frame, then draws the selection, text and caret inside a scissor clip. Hover and
 * focus transitions are read from AnimationRunner under two ids that are unique to each instance.
 */
package en.antinimus.slib.api.ui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A compact single-line text search bar. Renders as a rounded
 * surface with a trailing magnifier glyph, hover and focus states
 * blended through {@link AnimationRunner}, click-to-focus, caret
 * rendering and standard edit shortcuts (Ctrl+A / Ctrl+C / Ctrl+V /
 * Ctrl+X, Backspace, Delete, Left / Right with Ctrl word jumps,
 * Home / End).
 *
 * <p>Input arrives through the usual widget hooks:</p>
 *
 * <ul>
 *   <li>{@link #m_6375_(double, double, int)} to acquire / drop focus</li>
 *   <li>{@link #m_7933_(int, int, int)} for editing and navigation
 *       keys while the bar has focus</li>
 *   <li>{@link #m_5534_(char, int)} for typed characters</li>
 * </ul>
 *
 * <p>The bar fires its {@code onChange} consumer whenever the text
 * changes.</p>
 */
public final class SearchBar extends AbstractWidget {

    /** Default maximum query length. */
    public static final int DEFAULT_MAX_LENGTH = 256;

    /**
     * Never null, because the constructor falls back to Style.GOLD, so render and the animation
     * setup can dereference it freely.
     */
    private final Style style;
    private final StringBuilder text = new StringBuilder();
    /**
     * Caret index into text, kept within 0..text.length() by setCursor and clampCursor.
     */
    private int cursor;
    /**
     * Other end of the selection; when it equals cursor nothing is selected, and the selected
     * range is the span between the two in either order.
     */
    private int selectionAnchor;
    private final String placeholder;
    private final Consumer<String> onChange;
    private final int maxLength;
    private boolean focused;
    /**
     * True only while a left-button press that started inside the bar is held, so drags outside a
     * press do not move the caret.
     */
    private boolean selecting;
    /**
     * Blink phase origin; each edit or caret move resets it so the caret shows solid for the next
     * half second.
     */
    private long caretNanos;
    /**
     * Pixel offset of the text run, updated in render so the caret stays inside the visible
     * window.
     */
    private int scrollX;
    /**
     * Made unique per instance by nextId, so several bars on one screen do not share animation
     * state.
     */
    private final String hoverAnimId;
    private final String focusAnimId;

    public SearchBar(Style style, int x, int y, int width, int height, String placeholder, Consumer<String> onChange) {
        this(style, x, y, width, height, placeholder, onChange, DEFAULT_MAX_LENGTH);
    }

    public SearchBar(Style style, int x, int y, int width, int height,
                     String placeholder, Consumer<String> onChange, int maxLength) {
        super(x, y, width, height, Component.m_237119_());
        Style resolvedStyle = style == null ? Style.GOLD : style;
        this.style = resolvedStyle;
        this.placeholder = placeholder == null ? "" : placeholder;
        this.onChange = onChange;
        // A maxLength of 0 or less becomes 1, so insert always has room for at least one character
        // in an empty bar.
        this.maxLength = Math.max(1, maxLength);
        this.hoverAnimId = AnimationRunner.nextId("slib:search:hover");
        this.focusAnimId = AnimationRunner.nextId("slib:search:focus");
        // Both animations start at rest at 0, so valueOr returns a real value before the first
        // hover or focus change.
        AnimationRunner.register(this.hoverAnimId, Animation.of(0, 0, resolvedStyle.animationMs(), resolvedStyle.easing()));
        AnimationRunner.register(this.focusAnimId, Animation.of(0, 0, 1, resolvedStyle.easing()));
        m_93666_(Component.m_237113_(this.placeholder));
    }

    // -- Public API -----------------------------------------------------

    public String query() {
        return text.toString();
    }

    /**
     * Sets the query string, clamping to {@link #maxLength} and
     * firing the change consumer only if the value actually changed.
     */
    public void setQuery(String q) {
        String next = q == null ? "" : q;
        // Over-long input is cut rather than rejected; for example, a 300-character string with
        // the default limit keeps its first 256 characters.
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        // Comparing contents first keeps a repeated identical setQuery from firing onChange or
        // moving the caret.
        if (!next.contentEquals(text)) {
            text.setLength(0);
            text.append(next);
            cursor = text.length();
            selectionAnchor = cursor;
            caretNanos = System.nanoTime();
            if (onChange != null) onChange.accept(query());
        }
    }

    /** Clears the query and returns the bar for chaining. */
    public SearchBar clear() {
        setQuery("");
        return this;
    }

    public Style style() { return style; }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public void m_93692_(boolean focus) {
        super.m_93692_(focus);
        // super runs before the early return so the base widget sees every call, while the
        // animation restarts only on a real change.
        if (focus == this.focused) return;
        this.focused = focus;
        if (focus) caretNanos = System.nanoTime(); else selecting = false;
        // Starting from the current animated value instead of 0 or 1 lets a reversal in
        // mid-transition continue smoothly from where it was.
        AnimationRunner.register(focusAnimId,
                Animation.of(AnimationRunner.valueOr(focusAnimId, focus ? 0 : 1),
                        focus ? 1 : 0, style.animationMs(), style.easing()));
    }

    // -- Input ----------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        // When either widget flag checked here is false, the bar gives up focus and lets the click
        // pass through.
        if (!this.f_93623_ || !this.f_93624_) {
            if (focused) m_93692_(false);
            return false;
        }
        boolean wasInside = m_5953_(mouseX, mouseY);
        if (wasInside) {
            m_93692_(true);
            boolean extend = Screen.m_96638_(); // shift held
            int pos = cursorFromMouse(mouseX);
            // With shift held, only the caret moves, so the anchor from earlier stays put and the
            // selection grows or shrinks.
            if (extend) {
                cursor = pos;
            } else {
                cursor = pos;
                selectionAnchor = pos;
            }
            selecting = true;
            caretNanos = System.nanoTime();
            return true;
        }
        // A left click outside the bar blurs it, so only one bar keeps the caret after clicking
        // elsewhere.
        if (focused) m_93692_(false);
        selecting = false;
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging moves only the caret; the anchor set by the press stays fixed, which forms the
        // drag selection.
        if (!focused || !selecting || button != 0) return false;
        cursor = cursorFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Clearing selecting before calling super ends the drag even if the release happens
        // outside the bar.
        selecting = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Translate a mouse X coordinate into a character index in the
     * current text by measuring each prefix and picking the nearest
     * character boundary.
     */
    private int cursorFromMouse(double mouseX) {
        // The 12-pixel padding must match textX in m_87963_, or clicks will land on the wrong
        // character.
        int textX = m_252754_() + 12; // padding-left
        // Adding scrollX maps the click into unscrolled text coordinates.
        double local = mouseX - textX + scrollX;
        int target = text.length();
        int previousWidth = 0;
        for (int i = 0; i <= text.length(); i++) {
            int w = Fonts.width(text.substring(0, i), Fonts.Role.BODY);
            // Snaps to the midpoint between neighbouring prefix widths; with widths 0, 6 and 12
            // for "ab", a local x of 4 first passes (6+12)/2 = 9 at i = 2, which gives index 1.
            // Clicks before the text give 0, and clicks past the end leave the text length.
            if (local <= (previousWidth + w) / 2.0) {
                target = Math.max(0, i - 1);
                break;
            }
            previousWidth = w;
        }
        return target;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!focused) return false;
        // Shift turns arrow, Home and End moves into selection changes by keeping the anchor.
        boolean select = Screen.m_96638_();
        boolean ctrl = Screen.m_96637_();
        // GLFW key codes: 259 backspace, 261 delete, 263 left, 262 right, 268 home, 269 end.
        if (keyCode == 259) {
            deleteSelectionOrBackspace();
            return true;
        }
        if (keyCode == 261) {
            deleteSelectionOrForward();
            return true;
        }
        if (keyCode == 263) {
            moveCursor(-1, select, ctrl);
            return true;
        }
        if (keyCode == 262) {
            moveCursor(1, select, ctrl);
            return true;
        }
        if (keyCode == 268) {
            setCursor(0, select);
            return true;
        }
        if (keyCode == 269) {
            setCursor(text.length(), select);
            return true;
        }
        // Shortcuts are checked only after the navigation keys, and unhandled keys return false so
        // the screen can still process them.
        if (ctrl) {
            switch (keyCode) {
                case 65 -> { // A
                    cursor = 0;
                    // The anchor at the end and the caret at 0 select everything; with a non-empty
                    // selection, the caret itself is not drawn.
                    selectionAnchor = text.length();
                    return true;
                }
                case 86 -> { // V
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc != null) {
                        String clip = mc.f_91068_.m_90876_();
                        if (clip != null) insert(clip);
                    }
                    return true;
                }
                case 67 -> { // C
                    String sel = selectedText();
                    if (!sel.isEmpty()) {
                        Minecraft mc = Minecraft.m_91087_();
                        if (mc != null) mc.f_91068_.m_90911_(sel);
                    }
                    return true;
                }
                case 88 -> { // X
                    String sel = selectedText();
                    if (!sel.isEmpty()) {
                        Minecraft mc = Minecraft.m_91087_();
                        if (mc != null) mc.f_91068_.m_90911_(sel);
                        // The selection is known to be non-empty here, so the backspace helper
                        // deletes exactly that range.
                        deleteSelectionOrBackspace();
                    }
                    return true;
                }
                default -> {}
            }
        }
        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!focused) return false;
        // Characters below 32 are control codes and are rejected here; insert filters them again
        // for pasted text.
        if (codePoint >= 32) {
            insert(String.valueOf(codePoint));
            return true;
        }
        return false;
    }

    // -- Editing ops ----------------------------------------------------

    /** Insert a string at the cursor, dropping newlines, tabs and other control characters. */
    private void insert(String s) {
        if (s == null || s.isEmpty()) return;
        StringBuilder cleaned = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') continue;
            if (c < 32) continue;
            cleaned.append(c);
        }
        if (cleaned.isEmpty()) return;
        int[] range = selectionRange();
        // Room left after the selection is replaced; for example, with limit 256, 250 characters
        // and 4 selected, available is 256 - 246 = 10, and longer input is truncated to that.
        int available = maxLength - (text.length() - (range[1] - range[0]));
        if (available <= 0) return;
        if (cleaned.length() > available) cleaned.setLength(available);
        text.replace(range[0], range[1], cleaned.toString());
        cursor = range[0] + cleaned.length();
        selectionAnchor = cursor;
        clampCursor();
        caretNanos = System.nanoTime();
        if (onChange != null) onChange.accept(query());
    }

    private void deleteSelectionOrBackspace() {
        // With no selection, backspace removes the character before the caret; at index 0 it does
        // nothing and fires no change.
        if (cursor == selectionAnchor) {
            if (cursor <= 0) return;
            text.deleteCharAt(cursor - 1);
            cursor--;
        } else {
            int[] range = selectionRange();
            text.delete(range[0], range[1]);
            cursor = range[0];
        }
        selectionAnchor = cursor;
        caretNanos = System.nanoTime();
        if (onChange != null) onChange.accept(query());
    }

    private void deleteSelectionOrForward() {
        if (cursor == selectionAnchor) {
            // Forward delete leaves the caret index unchanged, because the following characters
            // shift left into it.
            if (cursor >= text.length()) return;
            text.deleteCharAt(cursor);
        } else {
            int[] range = selectionRange();
            text.delete(range[0], range[1]);
            cursor = range[0];
        }
        selectionAnchor = cursor;
        caretNanos = System.nanoTime();
        if (onChange != null) onChange.accept(query());
    }

    private void moveCursor(int delta, boolean select, boolean wordJump) {
        // A word jump replaces the one-step move entirely.
        int target = cursor + delta;
        if (wordJump) {
            target = nextWordBoundary(cursor, delta);
        }
        setCursor(target, select);
    }

    /** Word-jump helper: hop to the next word start in the given direction. */
    private int nextWordBoundary(int from, int delta) {
        // In "foo bar" from 0, moving right skips "foo" to 3 and then the space to 4; moving left
        // from 7 skips "bar" back to 4.
        int i = from;
        int n = text.length();
        if (delta > 0) {
            // Skip the rest of the current word, then any whitespace
            // / punctuation.
            while (i < n && Character.isLetterOrDigit(text.charAt(i))) i++;
            while (i < n && !Character.isLetterOrDigit(text.charAt(i))) i++;
        } else {
            while (i > 0 && !Character.isLetterOrDigit(text.charAt(i - 1))) i--;
            while (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1))) i--;
        }
        return Math.max(0, Math.min(n, i));
    }

    private void setCursor(int pos, boolean select) {
        // Out-of-range targets, such as -1 from Left at the start, are clamped, so callers need
        // not check bounds.
        cursor = Math.max(0, Math.min(text.length(), pos));
        if (!select) selectionAnchor = cursor;
        caretNanos = System.nanoTime();
    }

    private void clampCursor() {
        cursor = Math.max(0, Math.min(text.length(), cursor));
        selectionAnchor = Math.max(0, Math.min(text.length(), selectionAnchor));
    }

    private int[] selectionRange() {
        // Normalizes the order, since the anchor may lie after the caret when selecting leftward.
        int start = Math.min(cursor, selectionAnchor);
        int end = Math.max(cursor, selectionAnchor);
        return new int[]{start, end};
    }

    private String selectedText() {
        int[] r = selectionRange();
        return text.substring(r[0], r[1]);
    }

    // -- Render ---------------------------------------------------------

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int w = m_5711_();
        int h = m_93694_();
        boolean hovered = m_198029_();
        double hoverProgress = updateAnim(hoverAnimId, hovered);
        // Falls back to the focus flag itself if the animation entry is missing.
        double focusProgress = AnimationRunner.valueOr(focusAnimId, focused ? 1 : 0);

        // Border blends toward the accent with focus; background is the surface tint.
        int borderColor = blend(style.borderColor(), style.accentColor(), focusProgress * 0.6);
        int bgColor = withAlpha(style.surfaceColor(), 240);
        Rounded.draw(gfx.m_280168_(), x, y, w, h, style.cornerRadius(), bgColor);
        if (style.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h, style.cornerRadius(),
                    style.borderWidth(), borderColor);
        }

        // Text layout: simple single-line region with padding.
        int textX = x + 12;
        int textY = y + (h - Fonts.lineHeight()) / 2 + 1;
        // For a 100-pixel bar, this gives 100 - 40 = 60 pixels of text, and it never drops below
        // 8.
        int textMaxW = Math.max(8, w - 12 - 28); // 28 reserves the magnifier area
        // Scroll the text so the caret stays in view.
        int caretW = Fonts.width(text.substring(0, Math.min(cursor, text.length())), Fonts.Role.BODY);
        // With the caret at 150 px, 60 px visible and scrollX 0, scrollX becomes 90, which puts
        // the caret at the right edge.
        if (caretW - scrollX > textMaxW) scrollX = caretW - textMaxW;
        if (caretW - scrollX < 0) scrollX = Math.max(0, caretW);
        int totalW = Fonts.width(text.toString(), Fonts.Role.BODY);
        // Text that fits resets the scroll, and longer text is clamped so no empty gap shows after
        // its end.
        if (totalW <= textMaxW) scrollX = 0; else if (scrollX > totalW - textMaxW) scrollX = totalW - textMaxW;
        int drawX = textX - scrollX;

        // Clip the text run to the search-bar interior so it can't
        // bleed past the right side when the user types past the
        // visible window.
        ScissorClip.push(gfx, textX - 1, y + 2, textMaxW + 2, h - 4);
        // The finally block pops the clip even if drawing throws, which keeps the scissor stack
        // balanced.
        try {
            // Selection highlight first (under the text).
            int[] sel = selectionRange();
            if (sel[0] != sel[1]) {
                // The highlight spans the pixel widths of the prefixes up to each selection end,
                // shifted by the scroll.
                int selX = drawX + Fonts.width(text.substring(0, sel[0]), Fonts.Role.BODY);
                int selEnd = drawX + Fonts.width(text.substring(0, sel[1]), Fonts.Role.BODY);
                gfx.m_280509_(selX, textY - 1, selEnd, textY + Fonts.lineHeight(Fonts.Role.BODY),
                        withAlpha(style.accentColor(), 0x66));
            }

            // The placeholder is drawn unscrolled; empty text has width 0, so scrollX is already 0
            // here.
            if (text.isEmpty()) {
                if (!placeholder.isEmpty()) {
                    Fonts.draw(gfx, placeholder, textX, textY, style.mutedTextColor(), Fonts.Role.MUTED);
                }
            } else {
                Fonts.draw(gfx, text.toString(), drawX, textY, style.textColor(), Fonts.Role.BODY);
            }

            // Caret.
            if (focused && sel[0] == sel[1]) {
                long now = System.nanoTime();
                // A zero timestamp means the caret was never reset, so the blink phase starts now.
                if (caretNanos == 0L) caretNanos = now;
                int caretX = drawX + caretW;
                // Integer division into 500 ms slots alternates shown and hidden, starting with
                // shown right after each reset.
                if (((now - caretNanos) / 500_000_000L) % 2 == 0L) {
                    int caretY = textY - 1;
                    gfx.m_280509_(caretX, caretY, caretX + 1, caretY + Fonts.lineHeight(Fonts.Role.BODY),
                            style.accentColor());
                }
            }
        } finally {
            ScissorClip.pop(gfx);
        }

        // Magnifier glyph on the right, lifted slightly with hover
        // progress.
        int glyphLift = (int) Math.round(style.hoverLift() * hoverProgress * 0.5);
        // Sits 14 px from the right edge, inside the 28 px kept free of text.
        int cx = x + w - 14;
        int cy = y + h / 2 - glyphLift;
        drawMagnifier(gfx, cx, cy, style.textColor());
    }

    private double updateAnim(String id, boolean hovered) {
        double target = hovered ? 1 : 0;
        double from = AnimationRunner.valueOr(id, 0);
        // The 0.001 tolerance treats near-equal values as settled, so no new animation is
        // registered.
        if (Math.abs(target - from) > 0.001) {
            Animation current = AnimationRunner.get(id);
            // Registers a new animation only when none is running toward this target, so hovering
            // does not restart it every frame.
            if (current == null || current.isFinished() || Math.abs(current.to() - target) > 0.001) {
                AnimationRunner.register(id, Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        return AnimationRunner.valueOr(id, target);
    }

    /**
     * Tiny magnifier — a circle of radius 4 and a 3-pixel handle,
     * composed from rounded primitives.
     */
    private void drawMagnifier(GuiGraphics gfx, int cx, int cy, int color) {
        // Circle: a translucent rounded fill with a 1-px border.
        int radius = 4;
        // A square with corner radius equal to half its side draws as a circle.
        Rounded.draw(gfx.m_280168_(), cx - radius, cy - radius, radius * 2, radius * 2, radius, withAlpha(color, 0x33));
        Rounded.drawOutline(gfx.m_280168_(), cx - radius, cy - radius, radius * 2, radius * 2, radius, 1, withAlpha(color, 0xAA));
        // Handle: two short rects at the lower right of the circle.
        int hx = cx + radius;
        int hy = cy + radius;
        int handleLen = 3;
        // A 3x1 bar and a 1x3 bar that meet at the circle's lower-right corner form the handle.
        gfx.m_280509_(hx, hy, hx + handleLen, hy + 1, color);
        gfx.m_280509_(hx, hy + 1, hx + 1, hy + handleLen, color);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        Component label = m_6035_();
        // Adds the current query after the label, such as "Search: iron", so screen readers hear
        // what is typed.
        Component value = text.isEmpty() ? label
                : Component.m_237113_(label.getString() + ": " + text);
        output.m_169146_(NarratedElementType.TITLE,
                AbstractWidget.m_168799_(value));
    }

    // ---- Helpers ----

    private static int withAlpha(int argb, int alpha) {
        // Replaces only the top byte; for example, 0x00112233 with alpha 240 becomes 0xF0112233.
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    private static int blend(int fromArgb, int toArgb, double t) {
        // t at or outside 0..1 returns an endpoint unchanged, including its alpha.
        if (t <= 0) return fromArgb;
        if (t >= 1) return toArgb;
        int ar = (fromArgb >>> 16) & 0xFF;
        int ag = (fromArgb >>> 8) & 0xFF;
        int ab = fromArgb & 0xFF;
        int br = (toArgb >>> 16) & 0xFF;
        int bg = (toArgb >>> 8) & 0xFF;
        int bb = toArgb & 0xFF;
        // Per-channel linear mix; for example, 0 to 255 at t = 0.5 rounds 127.5 up to 128.
        int rr = (int) Math.round(ar + (br - ar) * t);
        int rg = (int) Math.round(ag + (bg - ag) * t);
        int rb = (int) Math.round(ab + (bb - ab) * t);
        // Between the endpoints, the result is fully opaque whatever alpha the inputs had.
        return 0xFF000000 | (rr << 16) | (rg << 8) | rb;
    }
}
