package en.antinimus.slib.api.ux;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * <b>Keyboard shortcuts / hotkeys.</b>
 *
 * <p>Maps (modifiers, key) combos to handlers. Key events are passed in through
 * {@link #handle(int, int, int)}.
 */
public final class KeyboardShortcut {

    /** GLFW modifier bitmask values (mirrors GLFW_MOD_*). */
    public static final int MOD_NONE = 0;
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CTRL  = 2;
    public static final int MOD_ALT   = 4;
    public static final int MOD_SUPER = 8;

    /** GLFW action constants. */
    public static final int ACTION_RELEASE = 0;
    public static final int ACTION_PRESS   = 1;
    public static final int ACTION_REPEAT  = 2;

    /** (modifiers, key) → handler */
    private static final Map<Binding, Consumer<Press>> BINDINGS = new HashMap<>();
    private static final Set<Binding> REGISTERED = new HashSet<>();

    private KeyboardShortcut() {}

    // =========================================================================
    // Public API
    // =========================================================================

    /** Bind a shortcut. Returns a handle used by {@link #unbind(Binding)}. */
    public static Binding bind(int modifiers, int key, Consumer<Press> handler) {
        // A null handler is rejected here, so any null value seen later in handle() did not come
        // from bind().
        if (handler == null) throw new IllegalArgumentException("handler");
        // Modifiers are normalized before storing so they compare equal to the normalized event
        // mods in handle(). Binding the same combo again replaces the earlier handler.
        Binding b = new Binding(normalizeMods(modifiers), key);
        BINDINGS.put(b, handler);
        REGISTERED.add(b);
        return b;
    }

    /** Unbind a previously registered shortcut. No-op if not registered. */
    public static boolean unbind(Binding b) {
        if (b == null) return false;
        // REGISTERED mirrors the BINDINGS keys and only feeds registeredCount(). Keep the two
        // collections updated together.
        REGISTERED.remove(b);
        return BINDINGS.remove(b) != null;
    }

    /**
     * Looks up and invokes the handler matching a key event.
     * Returns {@code true} if a binding consumed the event, {@code false} if
     * the caller should continue propagation to other handlers.
     */
    public static boolean handle(int key, int action, int modifiers) {
        // Only an initial press can fire a binding. Repeats and releases always return false and
        // propagate.
        if (action != ACTION_PRESS) return false;
        // Snapshot so handlers may bind/unbind without breaking the iteration.
        List<Map.Entry<Binding, Consumer<Press>>> snapshot = new ArrayList<>(BINDINGS.entrySet());
        for (Map.Entry<Binding, Consumer<Press>> e : snapshot) {
            Binding b = e.getKey();
            // Each combo maps to at most one handler, so the first key and modifier match is the
            // only match.
            if (b.key != key) continue;
            if (b.modifiers != normalizeMods(modifiers)) continue;
            Consumer<Press> handler = e.getValue();
            if (handler != null) {
                // From this path the action is always ACTION_PRESS, so the handler sees isPress
                // true.
                handler.accept(new Press(b, action));
            }
            // The event counts as consumed once a combo matches, even when no handler is present.
            return true;
        }
        return false;
    }

    /** Normalize to only the known MOD_* bits. */
    public static int normalizeMods(int mods) {
        // Any bit other than the four MOD_* flags is dropped, including GLFW's lock-key flags 0x10
        // and 0x20. For example, 0x12 becomes MOD_CTRL (2), so Caps Lock does not block Ctrl
        // shortcuts.
        int out = 0;
        if ((mods & MOD_SHIFT) != 0) out |= MOD_SHIFT;
        if ((mods & MOD_CTRL)  != 0) out |= MOD_CTRL;
        if ((mods & MOD_ALT)   != 0) out |= MOD_ALT;
        if ((mods & MOD_SUPER) != 0) out |= MOD_SUPER;
        return out;
    }

    // =========================================================================
    // GLFW helpers
    // =========================================================================

    /** Convert our MOD_* form to a GLFW modifier bitmask. */
    public static int toGlfwMods(int mods) {
        int out = 0;
        if ((mods & MOD_SHIFT) != 0) out |= 0x0001; // GLFW_MOD_SHIFT
        if ((mods & MOD_CTRL)  != 0) out |= 0x0002; // GLFW_MOD_CONTROL
        if ((mods & MOD_ALT)   != 0) out |= 0x0004; // GLFW_MOD_ALT
        if ((mods & MOD_SUPER) != 0) out |= 0x0008; // GLFW_MOD_SUPER
        return out;
    }

    public static int fromGlfwMods(int mods) {
        return normalizeMods(mods);
    }

    /**
     * Convert a key name to a GLFW key code (value matches
     * {@code GLFW.GLFW_KEY_*}). Common names supported; returns {@code -1} if
     * unknown.
     */
    public static int fromGlfwKey(String name) {
        if (name == null) return -1;
        // Locale.ROOT keeps the upper-casing independent of the user's locale, so a name like
        // "tab" still matches.
        return switch (name.toUpperCase(Locale.ROOT)) {
            case "ESC", "ESCAPE" -> 256;
            case "ENTER", "RETURN" -> 257;
            case "TAB" -> 258;
            case "BKSP", "BACKSPACE" -> 259;
            case "INS", "INSERT" -> 260;
            case "DEL", "DELETE" -> 261;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            case "PGUP", "PAGE_UP" -> 266;
            case "PGDN", "PAGE_DOWN" -> 267;
            case "HOME" -> 268;
            case "END" -> 269;
            case "SPACE" -> 32;
            case "F1" -> 290;
            case "F2" -> 291;
            case "F3" -> 292;
            case "F4" -> 293;
            case "F5" -> 294;
            case "F6" -> 295;
            case "F7" -> 296;
            case "F8" -> 297;
            case "F9" -> 298;
            case "F10" -> 299;
            case "F11" -> 300;
            case "F12" -> 301;
            default -> {
                // A single letter or digit maps to its upper-case ASCII code, which is also its
                // GLFW key code. For example, "a" becomes 65.
                if (name.length() == 1) {
                    char c = Character.toUpperCase(name.charAt(0));
                    if (c >= 'A' && c <= 'Z') yield (int) c;
                    if (c >= '0' && c <= '9') yield (int) c;
                }
                yield -1;
            }
        };
    }

    // =========================================================================
    // Introspection
    // =========================================================================

    /** Human-readable modifier prefix: e.g. "Ctrl+Alt+Shift+". */
    public static String describeModifiers(int mods) {
        StringBuilder sb = new StringBuilder();
        // Prefixes always appear in the order Ctrl, Alt, Shift, Super, whatever the bit order. For
        // example, 7 gives "Ctrl+Alt+Shift+".
        if ((mods & MOD_CTRL)  != 0) sb.append("Ctrl+");
        if ((mods & MOD_ALT)   != 0) sb.append("Alt+");
        if ((mods & MOD_SHIFT) != 0) sb.append("Shift+");
        if ((mods & MOD_SUPER) != 0) sb.append("Super+");
        return sb.toString();
    }

    /** Reverse of {@link #fromGlfwKey(String)} for display. */
    public static String describeKey(int key) {
        // F1..F12 occupy the contiguous codes 290..301, so 290 - 289 gives "F1".
        if (key >= 290 && key <= 301) return "F" + (key - 289);
        if (key >= 'A' && key <= 'Z') return String.valueOf((char) key);
        if (key >= '0' && key <= '9') return String.valueOf((char) key);
        return switch (key) {
            case 256 -> "Esc";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 259 -> "Backspace";
            case 260 -> "Insert";
            case 261 -> "Delete";
            case 262 -> "Right";
            case 263 -> "Left";
            case 264 -> "Down";
            case 265 -> "Up";
            case 266 -> "Page Up";
            case 267 -> "Page Down";
            case 268 -> "Home";
            case 269 -> "End";
            case 32 -> "Space";
            default -> "Key" + key;
        };
    }

    /** Number of currently registered bindings (diagnostic). */
    public static int registeredCount() { return REGISTERED.size(); }

    /** Drop every registered binding. */
    public static void clearAll() {
        BINDINGS.clear();
        REGISTERED.clear();
    }

    // =========================================================================
    // Result types
    // =========================================================================

    /** Handle returned from {@link #bind}; used with {@link #unbind}. */
    public static final class Binding {
        final int modifiers;
        final int key;

        Binding(int modifiers, int key) {
            this.modifiers = modifiers;
            this.key = key;
        }

        public int modifiers() { return modifiers; }
        public int key()       { return key; }

        @Override
        public String toString() {
            return KeyboardShortcut.describeModifiers(modifiers)
                    + KeyboardShortcut.describeKey(key);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Binding b)) return false;
            return modifiers == b.modifiers && key == b.key;
        }

        @Override
        public int hashCode() {
            // Equal bindings hash equally because both fields feed the hash. For example, Ctrl+S
            // gives 2 * 31 + 83 = 145.
            return modifiers * 31 + key;
        }
    }

    /** Passed to a binding's handler when it fires. */
    public static final class Press {
        public final Binding binding;
        public final int action;
        public final boolean isPress;
        public final boolean isRelease;
        public final boolean isRepeat;

        Press(Binding binding, int action) {
            this.binding = binding;
            this.action = action;
            this.isPress   = action == ACTION_PRESS;
            this.isRelease = action == ACTION_RELEASE;
            this.isRepeat  = action == ACTION_REPEAT;
        }
    }
}
