package en.antinimus.slib.api.ux;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered focus chain for keyboard navigation. Register components in the order they should be
 * tabbed; the manager routes Tab/Shift+Tab to advance through them.
 *
 * <p>Components integrate by implementing {@link Focusable}. The manager is the single source of
 * "currently focused component" and forwards other pressed keys to it.
 */
public final class FocusManager {

    public interface Focusable {

        default String focusId() {
            // Default ids depend on the identity hash; focusById picks the first match.
            return getClass().getName() + "@" + System.identityHashCode(this);
        }

        void onFocus(boolean focused);

        default boolean onKey(int key, int scanCode, int action, int modifiers) {
            return false;
        }
    }

    private final List<Focusable> order = new ArrayList<>();
    private int activeIndex = -1;
    private boolean wrapAround = true;

    /** Register a focusable in the chain. Order of registration drives Tab traversal. */
    public FocusManager register(Focusable f) {
        // Duplicates, by equals, are ignored.
        if (f != null && !order.contains(f)) {
            order.add(f);
            // The first focusable registered while nothing is active takes focus, including after
            // blur.
            if (activeIndex < 0) {
                activeIndex = order.size() - 1;
                f.onFocus(true);
            }
        }
        return this;
    }

    /**
     * Removes a focusable from traversal. When the active element is removed,
     * focus moves to the next logical slot (or clears when empty).
     */
    public boolean unregister(Focusable f) {
        int idx = order.indexOf(f);
        if (idx < 0) return false;
        boolean wasActive = idx == activeIndex;
        // The leaving element is told first, before removal shifts the indices.
        if (wasActive) f.onFocus(false);
        order.remove(idx);
        if (order.isEmpty()) {
            activeIndex = -1;
            return true;
        }
        // Removal before the active slot shifts it down one. If the active one left, the same
        // index now holds its successor, or the new last. Example: [a,b,c] with b active; removing
        // b focuses c.
        if (idx < activeIndex) {
            activeIndex--;
        } else if (wasActive) {
            if (activeIndex >= order.size()) {
                activeIndex = order.size() - 1;
            }
            if (activeIndex >= 0) {
                order.get(activeIndex).onFocus(true);
            }
        }
        return true;
    }

    /** Removes all focusables. Calls {@code onFocus(false)} on the active element first. */
    public void clear() {
        if (activeIndex >= 0 && activeIndex < order.size()) {
            order.get(activeIndex).onFocus(false);
        }
        order.clear();
        activeIndex = -1;
    }

    /** Number of focusables currently registered. */
    public int size() {
        return order.size();
    }

    public Focusable active() {
        if (activeIndex < 0 || activeIndex >= order.size()) return null;
        return order.get(activeIndex);
    }

    public boolean next() {
        if (order.isEmpty()) return false;
        // With nothing active (-1), next starts at index 0.
        int next = activeIndex + 1;
        if (next >= order.size()) {
            if (!wrapAround) return false;
            next = 0;
        }
        setActive(next);
        return true;
    }

    public boolean previous() {
        if (order.isEmpty()) return false;
        // With nothing active, -2 falls below 0 and wraps to the last, or fails without wrap.
        int prev = activeIndex - 1;
        if (prev < 0) {
            if (!wrapAround) return false;
            prev = order.size() - 1;
        }
        setActive(prev);
        return true;
    }

    public boolean focusFirst() {
        if (order.isEmpty()) return false;
        setActive(0);
        return true;
    }

    public boolean focusLast() {
        if (order.isEmpty()) return false;
        setActive(order.size() - 1);
        return true;
    }

    public boolean focusById(String id) {
        if (id == null) return false;
        for (int i = 0; i < order.size(); i++) {
            if (id.equals(order.get(i).focusId())) {
                setActive(i);
                return true;
            }
        }
        return false;
    }

    /** Clears active focus (passes {@code onFocus(false)} to current active). */
    public void blur() {
        if (activeIndex < 0 || activeIndex >= order.size()) {
            activeIndex = -1;
            return;
        }
        Focusable f = order.get(activeIndex);
        f.onFocus(false);
        activeIndex = -1;
    }

    /**
     * Routes a key press to Tab navigation or the active component. Returns true when the event was
     * consumed (caller should cancel default handling).
     */
    public boolean handleKey(int key, int scanCode, int action, int modifiers) {
        // Only GLFW presses are handled; repeats and releases return false.
        if (action != KeyboardShortcut.ACTION_PRESS) return false;
        int glfwTab = 258;
        if (key == glfwTab) {
            // Modifier bit 1 is Shift, so Shift+Tab moves back. Tab is reported consumed only when
            // next or previous succeeds; at an end without wrap it returns false.
            if ((modifiers & KeyboardShortcut.MOD_SHIFT) != 0) return previous();
            return next();
        }
        if (activeIndex < 0 || activeIndex >= order.size()) return false;
        Focusable f = order.get(activeIndex);
        return f.onKey(key, scanCode, action, modifiers);
    }

    private void setActive(int idx) {
        if (idx < 0 || idx >= order.size()) return;
        // Same index is a no-op, so focus callbacks do not repeat.
        if (idx == activeIndex) return;
        if (activeIndex >= 0 && activeIndex < order.size()) {
            order.get(activeIndex).onFocus(false);
        }
        activeIndex = idx;
        order.get(activeIndex).onFocus(true);
    }

    public void setWrapAround(boolean wrap) {
        this.wrapAround = wrap;
    }

    public boolean isWrapAround() {
        return wrapAround;
    }
}
