// Stand-in for Minecraft 1.20.1 (not the game's code): a text style; only the font is kept.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class Style {

    public static final Style f_131099_ = new Style(null);

    private final ResourceLocation font;

    private Style(ResourceLocation font) {
        this.font = font;
    }

    /** withFont. */
    public Style m_131150_(ResourceLocation font) {
        return new Style(font);
    }

    /** getFont; null when none is set. */
    public ResourceLocation m_131192_() {
        return font;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style other && Objects.equals(font, other.font);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(font);
    }
}
