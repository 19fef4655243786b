/*
 * Holds the fixed English text of the warning screen as shared Component constants, plus a helper
 * that builds the per-report module line; WarningScreen reads these for its heading, wrapped
 * paragraphs and dismiss button.
 */
package en.antinimus.slib.sbs;

import net.minecraft.network.chat.Component;

final class WarningCopy {
    static final Component TITLE = Component.m_237113_("Warning!");

    static final Component BODY = Component.m_237113_(
        "We have detected a potential crash or runtime error. "
        + "To keep your game running, the affected module has been safely isolated."
    );

    static final Component DISCORD = Component.m_237113_(
        "Please visit our Discord server (link available on our Modrinth page) and "
        + "describe what you were doing before this issue occurred. If the problem "
        + "persists, attaching a short video recording would be highly appreciated "
        + "and help us fix it much faster!"
    );

    static final Component DISMISS = Component.m_237113_("Ignore and continue");

    /**
     * A null m still yields a line, because string concatenation turns it into the text "null".
     */
    static Component module(String m) {
        return Component.m_237113_("Affected module: " + m);
    }
}
