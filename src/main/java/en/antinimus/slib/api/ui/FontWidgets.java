/*
 * Builds and relabels stock vanilla buttons so their labels go through Fonts with the BUTTON role.
 * Every builder and create overload routes its label through buttonLabel, where a null string
 * becomes an empty literal. restyleButton rewrites an existing label in place, but leaves it alone
 * when it is empty, when Fonts reports a protected font, or when a walk over the component and its
 * siblings finds an icon code point.
 */
package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Helpers for stock vanilla buttons that should use SLib's UI font. */
public final class FontWidgets {
    private FontWidgets() {}

    public static Component buttonLabel(Component message) {
        return Fonts.force(message, Fonts.Role.BUTTON);
    }

    public static Component buttonLabel(String message) {
        return Fonts.literal(message == null ? "" : message, Fonts.Role.BUTTON);
    }

    public static Button.Builder button(Component message, Button.OnPress onPress) {
        return Button.m_253074_(buttonLabel(message), onPress);
    }

    public static Button.Builder button(String message, Button.OnPress onPress) {
        return Button.m_253074_(buttonLabel(message), onPress);
    }

    public static Button create(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        // Position and size are applied to the builder before build, so the button comes back
        // already laid out.
        return button(message, onPress).m_252987_(x, y, width, height).m_253136_();
    }

    public static Button create(int x, int y, int width, int height, String message, Button.OnPress onPress) {
        return button(message, onPress).m_252987_(x, y, width, height).m_253136_();
    }

    /** Re-label an existing button with SLib's UI font, leaving protected-font and icon labels alone. */
    public static void restyleButton(AbstractButton button) {
        if (button == null) return;
        Component message = button.m_6035_();
        // Empty labels are skipped so blank icon-only buttons keep their vanilla component.
        if (message == null || message.getString().isEmpty()) return;
        if (Fonts.containsProtectedFont(message) || containsIconCodepoints(message)) return;
        button.m_93666_(Fonts.force(message, Fonts.Role.BUTTON));
    }

    /** Set a stock button label while keeping SLib's UI font. */
    public static void setMessage(AbstractButton button, Component message) {
        if (button == null) return;
        button.m_93666_(buttonLabel(message));
    }

    public static void setMessage(AbstractButton button, String message) {
        if (button == null) return;
        button.m_93666_(buttonLabel(message));
    }

    private static boolean containsIconCodepoints(Component message) {
        if (message == null) return false;
        if (hasIconCodepoints(message.getString())) return true;
        // Each sibling is checked recursively, so nested icon text anywhere in the tree stops the
        // restyle.
        for (Component sibling : message.m_7360_()) {
            if (containsIconCodepoints(sibling)) return true;
        }
        return false;
    }

    private static boolean hasIconCodepoints(String text) {
        if (text == null || text.isEmpty()) return false;
        // Walks by code point, not by char, so a surrogate pair such as U+1F600 is tested as one
        // value.
        for (int i = 0; i < text.length();) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // The ranges are the private use areas and the symbol, dingbat and pictograph blocks.
            if (cp >= 0xE000 && cp <= 0xF8FF) return true;
            if (cp >= 0xF0000 && cp <= 0xFFFFD) return true;
            if (cp >= 0x100000 && cp <= 0x10FFFD) return true;
            if (cp >= 0x2600 && cp <= 0x27BF) return true;
            if (cp >= 0x1F300 && cp <= 0x1FAFF) return true;
        }
        return false;
    }
}
