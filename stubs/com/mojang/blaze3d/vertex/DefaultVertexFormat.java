// Stand-in for Minecraft 1.20.1 (not the game's code): the vertex layouts the project draws with.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {

    /** POSITION_COLOR. */
    public static final VertexFormat f_85815_ = new VertexFormat(List.of("Position", "Color"));
    /** POSITION_COLOR_TEX. */
    public static final VertexFormat f_85818_ = new VertexFormat(List.of("Position", "Color", "UV0"));

    private DefaultVertexFormat() {}
}
