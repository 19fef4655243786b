// Stand-in for Minecraft 1.20.1 (not the game's code): a font where every character is 6 pixels
// wide, which measures and wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {

    /** Stand-in only: the advance of every character. */
    public static final int CHAR_WIDTH = 6;

    /** width. */
    public int m_92852_(FormattedText text) {
        return width(text.getString());
    }

    /** width. */
    public int m_92724_(FormattedCharSequence text) {
        return width(text.text());
    }

    /** split: greedy word wrap to the width; a word wider than a line is cut. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        Style style = text instanceof Component component ? component.m_7383_() : Style.f_131099_;
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    cut = perLine;
                }
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), style));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, style));
        }
        return lines;
    }

    private static int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }
}
