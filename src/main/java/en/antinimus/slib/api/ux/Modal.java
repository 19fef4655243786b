/*
 * Keeps a global stack of dialog layers and drives a shared backdrop fade and a panel fade through
 * two AnimationRunner entries under fixed ids. open pushes a layer and animates both toward 1;
 * close pops one layer and fades out only when the stack empties; closeAll empties it at once. The
 * popped top is held in closingSnapshot so it can still be painted while the fades run down. Each
 * frame renderBackdrop draws the dim overlay, then renderTop or renderDialog draws the panel.
 * Input blocking looks only at openIntent and the stack, never at animation progress.
 */
package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Animation;
import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.BlurBackground;
import en.antinimus.slib.api.ui.Fonts;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.Style;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Global modal dialog stack. Only intentional opens are blocked — exit
 * animations never eat background clicks.
 */
public final class Modal {

    /**
     * The same ids are used on every open and close, and each new animation starts from the value
     * currently read under its id, so reopening during a fade-out continues from where the fade
     * stands.
     */
    private static final String BACKDROP_ANIM_ID = "slib:modal:backdrop";
    private static final String PANEL_ANIM_ID = "slib:modal:panel";

    /**
     * Layers are added with addLast and read with peekLast, so the last entry is the visible top
     * dialog.
     */
    private static final Deque<Layer> STACK = new ArrayDeque<>();
    /** Kept until exit animations settle so the panel can fade out. */
    private static Layer closingSnapshot;
    /** Explicit “UI should be open” flag (never tied to fade-out). */
    private static volatile boolean openIntent;

    private Modal() {}

    /** Whether a modal is supposed to be open (blocks clicks). */
    public static boolean isOpenIntent() {
        return openIntent || !STACK.isEmpty();
    }

    /** {@code true} while open/close easing is still visible. */
    public static boolean isAnimating() {
        // A value above 0.001, or a still-running animation, counts as visible; close, closeAll
        // and the renderers use the same 0.001 threshold.
        return AnimationRunner.valueOr(BACKDROP_ANIM_ID, 0.0) > 0.001
                || AnimationRunner.valueOr(PANEL_ANIM_ID, 0.0) > 0.001
                || AnimationRunner.isActive(BACKDROP_ANIM_ID)
                || AnimationRunner.isActive(PANEL_ANIM_ID);
    }

    /** Convenience: open dim or exit fade still in progress. */
    public static boolean isOpen() {
        // Unlike blocksInput, this stays true through the exit fade.
        return isOpenIntent() || isAnimating();
    }

    public static boolean blocksInput() {
        // Animation state is ignored here, so a dialog that is fading out does not swallow input.
        return isOpenIntent();
    }

    public static int depth() { return STACK.size(); }

    public static Layer top() { return STACK.peekLast(); }

    public static void open() {
        // Uses the placeholder Component for title and body at 280x160, the same size renderTop
        // passes.
        open(Component.m_237119_(), Component.m_237119_(), 280, 160);
    }

    public static void open(Component title, Component body, int width, int height) {
        // Sizes are clamped to at least 120x80; a null title becomes the placeholder, but a null
        // body is kept and renderLayer then skips the body.
        Layer layer = new Layer(
                title == null ? Component.m_237119_() : title,
                body,
                Math.max(120, width),
                Math.max(80, height));
        STACK.addLast(layer);
        // A new open drops any pending exit snapshot, so the newly stacked layer is the one
        // painted.
        closingSnapshot = null;
        openIntent = true;
        Style s = Style.GOLD;
        // With 0.0 as the fallback, a reopen at backdrop value 0.4 animates 0.4 to 1.0 instead of
        // restarting at 0.
        double from = AnimationRunner.valueOr(BACKDROP_ANIM_ID, 0.0);
        AnimationRunner.register(BACKDROP_ANIM_ID,
                Animation.of(from, 1.0, s.animationMs(), s.easing()));
        double panelFrom = AnimationRunner.valueOr(PANEL_ANIM_ID, 0.0);
        AnimationRunner.register(PANEL_ANIM_ID,
                Animation.of(panelFrom, 1.0, s.animationMs(), s.easing()));
    }

    public static void close() {
        // Nothing stacked, flagged or fading: calling close again does nothing.
        if (STACK.isEmpty() && !openIntent && !isAnimating()) {
            return;
        }
        if (!STACK.isEmpty()) {
            // The popped layer is kept so the panel can still be painted during its fade-out.
            closingSnapshot = STACK.removeLast();
        }
        if (STACK.isEmpty()) {
            openIntent = false;
            Style s = Style.GOLD;
            // The fallback 1.0 means that, with no value to read, the fade-out starts from fully
            // visible.
            double backdropFrom = AnimationRunner.valueOr(BACKDROP_ANIM_ID, 1.0);
            double panelFrom = AnimationRunner.valueOr(PANEL_ANIM_ID, 1.0);
            // Everything is already invisible, so the opening fades are stopped and the snapshot
            // is dropped now; no fade will clear it later.
            if (backdropFrom <= 0.001 && panelFrom <= 0.001) {
                AnimationRunner.cancel(BACKDROP_ANIM_ID);
                AnimationRunner.cancel(PANEL_ANIM_ID);
                closingSnapshot = null;
                return;
            }
            AnimationRunner.register(BACKDROP_ANIM_ID,
                    Animation.of(backdropFrom, 0.0, s.animationMs(), s.easing()));
            AnimationRunner.register(PANEL_ANIM_ID,
                    Animation.of(panelFrom, 0.0, s.animationMs(), s.easing()));
        } else {
            // Layers remain, so the new top is shown at once: the popped layer is not painted, the
            // backdrop is left as is, and only the panel is eased back toward 1.
            openIntent = true;
            closingSnapshot = null;
            Style s = Style.GOLD;
            double cur = AnimationRunner.valueOr(PANEL_ANIM_ID, 1.0);
            AnimationRunner.register(PANEL_ANIM_ID,
                    Animation.of(cur, 1.0, s.animationMs(), s.easing()));
        }
    }

    public static void closeAll() {
        if (STACK.isEmpty() && !openIntent && !isAnimating()) {
            return;
        }
        if (!STACK.isEmpty()) {
            // Only the top layer is kept for the fade-out; lower layers are dropped without being
            // painted again.
            closingSnapshot = STACK.peekLast();
        }
        STACK.clear();
        openIntent = false;
        Style s = Style.GOLD;
        double backdropFrom = AnimationRunner.valueOr(BACKDROP_ANIM_ID, 1.0);
        double panelFrom = AnimationRunner.valueOr(PANEL_ANIM_ID, 1.0);
        if (backdropFrom <= 0.001 && panelFrom <= 0.001) {
            AnimationRunner.cancel(BACKDROP_ANIM_ID);
            AnimationRunner.cancel(PANEL_ANIM_ID);
            closingSnapshot = null;
            return;
        }
        AnimationRunner.register(BACKDROP_ANIM_ID,
                Animation.of(backdropFrom, 0.0, s.animationMs(), s.easing()));
        AnimationRunner.register(PANEL_ANIM_ID,
                Animation.of(panelFrom, 0.0, s.animationMs(), s.easing()));
    }

    /**
     * Dims the screen. Only draws at {@code alpha > 0}.
     */
    public static void renderBackdrop(GuiGraphics gfx) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || gfx == null) return;
        // While open, or while the panel is above 0.001, the larger of the panel and backdrop
        // values wins; panelT's 0.02 floor makes the dim show even before the animations rise.
        double t = panelT();
        if (t <= 0.001 && !isOpenIntent()) {
            t = AnimationRunner.valueOr(BACKDROP_ANIM_ID, 0.0);
        } else {
            t = Math.max(t, AnimationRunner.valueOr(BACKDROP_ANIM_ID, openIntent ? 1.0 : 0.0));
        }
        if (t <= 0.001) {
            // Once nothing is visible and no modal is open, the exit snapshot is released here as
            // well.
            if (!isOpenIntent()) closingSnapshot = null;
            return;
        }
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        // Dim alpha is 150 * t clamped to 0..200; t = 0.5 gives 75 and t = 1 gives 150.
        int alpha = Math.max(0, Math.min(200, (int) Math.round(150 * t)));
        BlurBackground.renderDimOverlay(gfx, screenW, screenH, alpha);
    }

    /**
     * Draws the active (or exiting) dialog panel; the given content is only
     * used when the stack is empty and no exit snapshot is fading out.
     */
    public static void renderDialog(GuiGraphics gfx, Component title, Component body,
                                    int width, int height) {
        // The caller's content is painted only if resolvePaintLayer finds neither a stacked layer
        // nor a fading snapshot.
        Layer layer = resolvePaintLayer(title, body, width, height);
        if (layer == null) return;
        renderLayer(gfx, layer.title, layer.body, layer.width, layer.height);
    }

    /**
     * Dialog from the top of the stack, or a {@link #closingSnapshot}
     * while exit easing plays. Safe to call every frame after the backdrop.
     */
    public static void renderTop(GuiGraphics gfx) {
        // Passing null content means nothing is painted when the stack is empty and no snapshot is
        // fading.
        Layer layer = resolvePaintLayer(null, null, 280, 160);
        if (layer == null) return;
        renderLayer(gfx, layer.title, layer.body, layer.width, layer.height);
    }

    private static Layer resolvePaintLayer(Component title, Component body, int width, int height) {
        // Preference order: the top of the stack, then the fading snapshot, then a temporary layer
        // built from the caller's content, clamped like open's.
        if (!STACK.isEmpty()) {
            return STACK.peekLast();
        }
        if (closingSnapshot != null && isAnimating()) {
            return closingSnapshot;
        }
        if (title == null && body == null) return null;
        if (!isOpenIntent() && !isAnimating()) {
            return null;
        }
        return new Layer(
                title == null ? Component.m_237119_() : title,
                body,
                Math.max(120, width),
                Math.max(80, height));
    }

    private static double panelT() {
        // The panel value falls back to the backdrop value, then to 0.0.
        double anim = AnimationRunner.valueOr(PANEL_ANIM_ID,
                AnimationRunner.valueOr(BACKDROP_ANIM_ID, 0.0));
        // Keep a visible minimum while a modal is intended to be open.
        if (isOpenIntent() && anim < 0.02) return Math.max(anim, 0.02);
        return anim;
    }

    private static void renderLayer(GuiGraphics gfx, Component title, Component body,
                                    int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || gfx == null) return;
        double t = panelT();
        if (t <= 0.001) {
            if (!isOpenIntent()) closingSnapshot = null;
            return;
        }

        Style style = Style.GOLD;
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        int w = Math.max(120, width);
        int h = Math.max(80, height);
        // The panel grows from 92% to 100% of its size; at t = 0.5 the scale is 0.96, so a width
        // of 280 draws as round(268.8) = 269, centred by the next lines.
        double scale = 0.92 + 0.08 * Math.min(1.0, t);
        int drawW = (int) Math.round(w * scale);
        int drawH = (int) Math.round(h * scale);
        int x = (screenW - drawW) / 2;
        int y = (screenH - drawH) / 2;
        // Opacity is full slightly before the animation ends, since t * 1.15 reaches 1 near t =
        // 0.87; t = 0.5 gives round(146.6) = 147.
        int alpha = Math.max(0, Math.min(255, (int) Math.round(255 * Math.min(1.0, t * 1.15))));
        // Each style colour keeps its RGB and takes the shared alpha in the top byte.
        int surface = (alpha << 24) | (style.surfaceColor() & 0x00FFFFFF);
        int border = (alpha << 24) | (style.borderColor() & 0x00FFFFFF);
        int text = (alpha << 24) | (style.textColor() & 0x00FFFFFF);
        int muted = (alpha << 24) | (style.mutedTextColor() & 0x00FFFFFF);

        Rounded.draw(gfx.m_280168_(), x, y, drawW, drawH,
                style.surfaceRadius(), surface);
        if (style.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, drawW, drawH,
                    style.surfaceRadius(), style.borderWidth(), border);
        }

        if (title != null) {
            int titleX = x + 24;
            int titleY = y + 20;
            Fonts.draw(gfx, title, titleX, titleY, text, Fonts.Role.TITLE);
        }
        if (body != null) {
            int bodyX = x + 24;
            int bodyY = y + 44;
            // Text sits 24 px in from each side, so the wrap width is drawW - 48, never below 40.
            int maxTextW = Math.max(40, drawW - 48);
            /* Wrap body at the dialog inset; lines that would run past the
            bottom of the panel are dropped. */
            for (String line : wrap(body.getString(), maxTextW)) {
                Fonts.draw(gfx, line, bodyX, bodyY, muted, Fonts.Role.BODY);
                // Each line advances by the BODY line height plus 2, at least 12 px.
                bodyY += Math.max(12, Fonts.lineHeight(Fonts.Role.BODY) + 2);
                if (bodyY > y + drawH - 20) break;
            }
        }
    }

    public static boolean trapsClick(int mouseX, int mouseY) {
        // Mouse coordinates are ignored; every click is trapped while input is blocked.
        return blocksInput();
    }

    public static boolean trapsKey() {
        return blocksInput();
    }

    public static boolean handleKey(int key, int action, int modifiers) {
        // While blocked, every press is consumed and release or repeat falls through; 256 is the
        // code KeyboardShortcut maps from "ESC", and it closes one layer.
        if (blocksInput() && action == KeyboardShortcut.ACTION_PRESS) {
            if (key == 256) {
                close();
                return true;
            }
            return true;
        }
        return false;
    }

    /** Word-wrap by rendered pixel width so dialog text never overflows. */
    private static String[] wrap(String text, int maxWidthPx) {
        // Null or empty text yields no lines.
        if (text == null || text.isEmpty()) return new String[0];
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so blank lines, including trailing ones,
        // survive as empty entries.
        for (String paragraph : text.split("\\n", -1)) {
            if (paragraph.isEmpty()) {
                out.add("");
                continue;
            }
            String remaining = paragraph;
            while (!remaining.isEmpty()) {
                int fit = 0;
                int n = remaining.length();
                // Measures ever longer prefixes and keeps the longest whose rendered width fits;
                // this is one width call per character for each line produced.
                for (int i = 1; i <= n; i++) {
                    if (Fonts.width(remaining.substring(0, i), Fonts.Role.BODY) > maxWidthPx) break;
                    fit = i;
                }
                // At least one character per line, so a glyph wider than the box still makes
                // progress and the loop ends.
                if (fit <= 0) fit = 1;
                if (fit < remaining.length()) {
                    // When the text must break, it backs up to the last space at or before fit;
                    // for "hello world" with fit 8 the space at 5 gives "hello" and a remainder of
                    // "world". A space at index 0 is ignored, since it would give an empty line.
                    int space = remaining.lastIndexOf(' ', fit);
                    if (space > 0) fit = space;
                }
                out.add(remaining.substring(0, fit).trim());
                remaining = remaining.substring(fit).trim();
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * Snapshot of one dialog's content and size; open and resolvePaintLayer clamp the size, and
     * renderLayer clamps it again.
     */
    public static final class Layer {
        public final Component title;
        public final Component body;
        public final int width;
        public final int height;

        Layer(Component title, Component body, int width, int height) {
            this.title = title;
            this.body = body;
            this.width = width;
            this.height = height;
        }
    }
}
