// Stand-in for Minecraft 1.20.1 (not the game's code): one laid-out line of styled text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {

    /** Stand-in only: the characters of the line. */
    String text();

    /** Stand-in only: the style the line is drawn with. */
    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override
            public String text() {
                return text;
            }

            @Override
            public Style style() {
                return style;
            }
        };
    }
}
