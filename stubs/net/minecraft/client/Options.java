// Stand-in for Minecraft 1.20.1 (not the game's code): the client options the project reads.
package net.minecraft.client;

public class Options {

    /** languageCode. */
    public String f_92075_ = "en_us";
}
