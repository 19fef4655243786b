// Stand-in for Minecraft 1.20.1 (not the game's code): the layout of a vertex.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {

    public enum Mode {
        QUADS
    }

    private final List<String> elements;

    public VertexFormat(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }
}
