// Stand-in for Minecraft 1.20.1 (not the game's code): a tree of styled text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {

    /** literal. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** translatable. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** translatable with arguments for its %s slots. */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** empty. */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** getStyle. */
    Style m_7383_();

    /** getSiblings. */
    List<Component> m_7360_();

    /** plainCopy: this text and style, without siblings. */
    MutableComponent m_6879_();
}
