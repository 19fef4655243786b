/*
 * Turns an edge side and a scope string into a string key, and uses that key both for the shared
 * open-intent set and for an animated factor held by AnimationRunner. open and close change the
 * intent and start an animation from the current factor toward 1 or 0. computeBounds scales the
 * panel's width or height by that factor, and render and trapsClick use those bounds. While a
 * drawer is closing, intent is already gone, so it still draws but no longer takes input. All
 * state lives in one static set and in the runner, so any caller using the same side and scope
 * sees the same drawer.
 */
package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Animation;
import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.ScissorClip;
import en.antinimus.slib.api.ui.Style;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Edge-anchored sliding panel driven by {@link AnimationRunner}. Bounds derive
 * from animation factor and edge intent; drawers trap clicks and keys only while open intent is set.
 * Escape closes an open drawer. The panel renders while the animation factor is above threshold.
 *
 * <p>Content is clipped via {@link ScissorClip}. Open intent uses a
 * stable {@link String} key ({@code slib:drawer:<side>:<scope>}) and animates width/height from zero.
 */
public final class Drawer {

    public enum Side { LEFT, RIGHT, TOP, BOTTOM }

    public record Bounds(int x, int y, int w, int h) {

        public boolean contains(int mx, int my) {
            // Half-open test: the right and bottom edges lie outside.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Concurrent set of keys whose drawer was last asked to open, shared by every side and scope.
     */
    private static final Set<String> OPEN_INTENT = ConcurrentHashMap.newKeySet();

    private Drawer() {
    }

    public static String animKey(Side side, String scope) {
        return id(side, scope);
    }

    public static int animId(Side side, String scope) {
        // Numeric form of the same key string, so two keys with equal hash codes share an id.
        return id(side, scope).hashCode();
    }

    public static boolean isOpenIntent(Side side, String scope) {
        return OPEN_INTENT.contains(id(side, scope));
    }

    public static boolean isOpen(Side side, String scope) {
        String key = id(side, scope);
        // Still true during a close animation, until the factor falls to 0.001 or below.
        return OPEN_INTENT.contains(key) || AnimationRunner.valueOr(key, 0.0) > 0.001;
    }

    public static boolean isVisible(Side side, String scope) {
        return isOpen(side, scope);
    }

    public static boolean blocksInput(Side side, String scope) {
        return isOpenIntent(side, scope);
    }

    public static void toggle(Side side, String scope, Style style, long durationMs) {
        String key = id(side, scope);
        if (OPEN_INTENT.contains(key)) {
            close(side, scope, style, durationMs);
        } else {
            open(side, scope, style, durationMs);
        }
    }

    public static void open(Side side, String scope, Style style, long durationMs) {
        String key = id(side, scope);
        OPEN_INTENT.add(key);
        // Starts from the current factor, so reversing a half-finished slide continues from where
        // it is instead of jumping.
        double cur = AnimationRunner.valueOr(key, 0.0);
        AnimationRunner.register(
                key, Animation.of(cur, 1.0, Math.max(1L, durationMs), style == null ? Style.GOLD.easing() : style.easing()));
    }

    public static void close(Side side, String scope, Style style, long durationMs) {
        String key = id(side, scope);
        OPEN_INTENT.remove(key);
        double cur = AnimationRunner.valueOr(key, 0.0);
        AnimationRunner.register(
                key, Animation.of(cur, 0.0, Math.max(1L, durationMs), style == null ? Style.GOLD.easing() : style.easing()));
    }

    public static Bounds computeBounds(Side side, String scope, int width, int height, int screenW, int screenH) {
        String key = id(side, scope);
        // With no animation registered the factor follows intent, giving 1.0 for open and 0.0 for
        // closed.
        double t = AnimationRunner.valueOr(key, OPEN_INTENT.contains(key) ? 1.0 : 0.0);
        // Keeps an opening drawer at least 2% in size so it is visible on its first frame.
        if (isOpenIntent(side, scope) && t < 0.02) t = 0.02;
        int x = 0;
        int y = 0;
        int w = screenW;
        int h = screenH;
        switch (side) {
            case LEFT -> {
                // Example: width 200, t 0.5 gives w 100; t 0 still gives 1, because sizes never
                // drop below one pixel.
                w = Math.max(1, (int) Math.round(width * Math.max(0.0, t)));
                h = screenH;
            }
            case RIGHT -> {
                w = Math.max(1, (int) Math.round(width * Math.max(0.0, t)));
                // Right and bottom drawers grow inward from the far edge, so x becomes screenW
                // minus w.
                x = screenW - w;
                h = screenH;
            }
            case TOP -> {
                h = Math.max(1, (int) Math.round(height * Math.max(0.0, t)));
                w = screenW;
            }
            case BOTTOM -> {
                h = Math.max(1, (int) Math.round(height * Math.max(0.0, t)));
                y = screenH - h;
                w = screenW;
            }
        }
        return new Bounds(x, y, w, h);
    }

    public static boolean trapsClick(Side side, String scope, int mouseX, int mouseY, int width, int height, int screenW, int screenH) {
        // Only the open intent counts, so clicks pass through a drawer that is sliding shut.
        if (!blocksInput(side, scope)) return false;
        return computeBounds(side, scope, width, height, screenW, screenH).contains(mouseX, mouseY);
    }

    public static boolean trapsKey(Side side, String scope) {
        return blocksInput(side, scope);
    }

    /** Escape closes an open drawer; returns true when the drawer traps the key. */
    public static boolean handleKey(Side side, String scope, int key, int action, int modifiers, Style style, long durationMs) {
        if (!blocksInput(side, scope)) return false;
        // While intent is set, every press is consumed, and key 256 also closes the drawer; other
        // actions are not consumed.
        if (action == KeyboardShortcut.ACTION_PRESS) {
            if (key == 256) close(side, scope, style, durationMs);
            return true;
        }
        return false;
    }

    public static void render(
            GuiGraphics gfx,
            Side side,
            String scope,
            int width,
            int height,
            int screenW,
            int screenH,
            Style style,
            Runnable contentRenderer) {
        // Adapts the Runnable to the bounds-taking overload, which ignores the bounds.
        render(gfx, side, scope, width, height, screenW, screenH, style, contentRenderer == null ? null : b -> contentRenderer.run());
    }

    public static void render(
            GuiGraphics gfx,
            Side side,
            String scope,
            int width,
            int height,
            int screenW,
            int screenH,
            Style style,
            Consumer<Bounds> contentRenderer) {
        if (gfx == null || side == null) return;
        Bounds bounds = computeBounds(side, scope, width, height, screenW, screenH);
        String key = id(side, scope);
        // Repeats computeBounds' factor rule so the skip below uses the same value the bounds were
        // built from.
        double t = AnimationRunner.valueOr(key, OPEN_INTENT.contains(key) ? 1.0 : 0.0);
        if (isOpenIntent(side, scope) && t < 0.02) t = 0.02;
        // Only a closed drawer whose animation has finished reaches this return, because open
        // intent keeps t at 0.02 or above.
        if (t <= 0.001) return;
        Style s = style == null ? Style.GOLD : style;
        int x = bounds.x;
        int y = bounds.y;
        int w = bounds.w;
        int h = bounds.h;

        Rounded.draw(gfx.m_280168_(), x, y, w, h, s.surfaceRadius(), s.surfaceColor());
        if (s.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h, s.surfaceRadius(), s.borderWidth(), s.borderColor());
        }

        if (contentRenderer != null) {
            ScissorClip.push(gfx, x, y, w, h);
            // pop sits in finally so the clip stack stays balanced even if the content renderer
            // throws.
            try {
                contentRenderer.accept(bounds);
            } finally {
                ScissorClip.pop(gfx);
            }
        }
    }

    private static String id(Side side, String scope) {
        // A null scope maps to "default"; Locale.ROOT keeps the lowercase key the same on every
        // default locale, for example "slib:drawer:left:inv".
        String s = scope == null ? "default" : scope;
        return "slib:drawer:" + side.name().toLowerCase(Locale.ROOT) + ":" + s;
    }
}
