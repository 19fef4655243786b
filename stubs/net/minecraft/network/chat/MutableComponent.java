// Stand-in for Minecraft 1.20.1 (not the game's code): literal or translated text, its style and
// its siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.locale.Language;

/**
 * Literal text, or a translation key whose template is looked up in Language on every getString,
 * followed by appended siblings.
 */
public class MutableComponent implements Component {

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** setStyle. */
    public MutableComponent m_130948_(Style style) {
        this.style = style;
        return this;
    }

    /** append. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public MutableComponent m_6879_() {
        return new MutableComponent(literal, key, args).m_130948_(style);
    }

    /** Stand-in only: the translation key, or null for literal text. */
    public String getKey() {
        return key;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    private String ownText() {
        if (key == null) {
            return literal;
        }
        String template = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int from = 0;
        // Only bare %s slots are filled here; the game also reads %1$s positions and the %%
        // escape.
        for (int at = template.indexOf("%s"); at >= 0; at = template.indexOf("%s", from)) {
            out.append(template, from, at);
            Object arg = next < args.length ? args[next++] : "";
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            from = at + 2;
        }
        return out.append(template.substring(from)).toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
