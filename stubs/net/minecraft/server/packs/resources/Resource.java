// Stand-in for Minecraft 1.20.1 (not the game's code): one file in a resource pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {

    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }

    private final Opener opener;

    public Resource(Opener opener) {
        this.opener = opener;
    }

    /** open. */
    public InputStream m_215507_() throws IOException {
        return opener.open();
    }
}
